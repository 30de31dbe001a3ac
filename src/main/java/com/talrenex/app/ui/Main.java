/*
 * Runs the main screen: a footer radio bar shows one of five frames (Gundong, Dubao, Huodong,
 * Yuedu, Mokou) and hides the rest, while the title bar swaps weather, download and reader
 * controls. Lists load on background threads that post a Message to a per-list Handler on the UI
 * thread: what holds the item count or -1, obj the data or AppException, arg1 the action and arg2
 * the data kind. handleLvData and handleLvYueduData merge that data into the backing lists, and
 * then the handler updates the footer text and paging tags. Yuedu columns are built at runtime
 * from a Part list. Dubao data loads through an AsyncTask, and its zip can be downloaded and
 * unpacked.
 */
package com.talrenex.app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.StrictMode;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.cqcb.activity.R;
import com.talrenex.app.AppContext;
import com.talrenex.app.AppException;
import com.talrenex.app.adapter.ListViewDubaoAdapter;
import com.talrenex.app.adapter.ListViewGunDongAdapter;
import com.talrenex.app.adapter.ListViewHuodongAdapter;
import com.talrenex.app.adapter.ListViewYueduAdapter;
import com.talrenex.app.adapter.YueduPaperViewAdatper;
import com.talrenex.app.async.AsyncWeather;
import com.talrenex.app.bean.AsynTaskTool;
import com.talrenex.app.bean.FilePath;
import com.talrenex.app.bean.Huodong;
import com.talrenex.app.bean.HuodongList;
import com.talrenex.app.bean.News;
import com.talrenex.app.bean.NewsList;
import com.talrenex.app.bean.Page;
import com.talrenex.app.bean.Part;
import com.talrenex.app.bean.PartList;
import com.talrenex.app.bean.URLs;
import com.talrenex.app.common.Constants;
import com.talrenex.app.common.DensityUtil;
import com.talrenex.app.common.ImageUtils;
import com.talrenex.app.common.NetImageViewCache;
import com.talrenex.app.common.SharePreNames;
import com.talrenex.app.common.StaticVariable;
import com.talrenex.app.common.StringUtils;
import com.talrenex.app.common.SyncHttp;
import com.talrenex.app.common.UIHelper;
import com.talrenex.app.common.ZipFiles;
import com.talrenex.app.widget.ExListView;
import com.talrenex.app.widget.NewDataToast;
import com.talrenex.app.widget.PullToRefreshListView;
import com.talrenex.service.UpdateService;
import com.umeng.analytics.MobclickAgent;
import com.zxing.activity.CaptureActivity;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds on BaseActivity, whose setView and setTitleBar lay out the screen and whose
 * HandleTitleBarEvent receives title-bar button presses; most fields are found or created once
 * during onCreate and then read by the listeners and handlers registered there.
 */
public class Main extends BaseActivity {
	/**
	 * Preferences holding the reader's saved column list under the key "list"; loadLvPartData
	 * reads it to choose between the saved columns and the server's list.
	 */
	private SharedPreferences category;

	private PullToRefreshListView lvGundong, lvHuodong;
	/**
	 * Created in initFrameListViewData; loader threads post their results to these, so every list
	 * change they cause happens on the UI thread.
	 */
	private Handler lvGundongHandler, lvHuodongHandler, lvPartHandler;
	private View lvGundong_footer, lvHuodong_footer;
	private TextView lvGundong_foot_more, lvHuodong_foot_more;
	private ProgressBar lvGundong_foot_progress, lvHuodong_foot_progress;
	private ListViewGunDongAdapter lvGunDongAdapter;
	private ListViewHuodongAdapter lvHuodongAdapter;
	/**
	 * Backing lists shared by reference with their adapters, so handleLvData changes them in place
	 * and the handler then calls notifyDataSetChanged to redraw.
	 */
	private List<News> lvGundongData = new ArrayList<News>();
	private List<Huodong> lvHuodongData = new ArrayList<Huodong>();
	/**
	 * Columns from the latest part load; getPartHandler walks it in order to build one pager page
	 * and one radio button per entry.
	 */
	private List<Part> lvPartData = new ArrayList<Part>();
	/**
	 * These parallel lists are indexed by a column's order: entry i of each belongs to the column
	 * whose Part has order i, because initYueduListView appends exactly one entry per column in
	 * that order.
	 */
	private List<List<News>> lvYueDuDataList = new ArrayList<List<News>>();
	private List<PullToRefreshListView> lvYueDuList = new ArrayList<PullToRefreshListView>();
	private List<Handler> lvHandlerList=new ArrayList<Handler>();
	private List<View> lvYuedu_footerList = new ArrayList<View>();
	private List<TextView> lvYuedu_foot_moreList = new ArrayList<TextView>();
	private List<ProgressBar> lvYuedu_foot_progressList = new ArrayList<ProgressBar>();

	/**
	 * Catalog ids passed to the loaders; each loader thread posts its result only if the matching
	 * field still equals the catalog it was started with.
	 */
	private int curGundongCatelog = 1;
	private int curHuodongCatelog = 1;
	private int curPartCatelog = 1;
	private int curYueduCatelog = 2;
	/**
	 * Running count of Gundong items received, reset on reload and increased on each load-more;
	 * dividing by the page size of 20 gives the next page, e.g. 40 items gives 40/20 + 1 = page 3.
	 */
	private int lvGundongSumData;
	private int lvHuodongSumData;
	/**
	 * One Page per Yuedu column, at the column's order, holding that column's running item count
	 * in the same way lvGundongSumData does for Gundong.
	 */
	private List<Page> lvYueduSumDataList=new ArrayList<Page>();
	private HorizontalScrollView hscroll;// 滑动条
	private ViewPager yuedu_pager;// YueduPaperView pager
	private YueduPaperViewAdatper yueduPaperAdatper;// YueduPaperView pager adapter
	/**
	 * Pages of yuedu_pager: a viewpaper_first placeholder, then one page per column, then a
	 * viewpaper_end placeholder, so the column with order i sits at pager position i + 1.
	 */
	private ArrayList<View> paperViews = new ArrayList<View>();// YueduPaperView//当前游览的页面
	/**
	 * One radio button per column in order, kept in step with the children added to radioGroup.
	 */
	private ArrayList<RadioButton>radioViews=new ArrayList<RadioButton>();
	private RadioGroup radioGroup;
	private RadioButton fbDubao, fbHudong, fbMokou, fbYuedu, fbGundong;
	private Button mokou_Button,refresh_button;
	private TextView mToday;
	private LinearLayout frame_gundongLayout;
	private RelativeLayout download_relative,frame_mokouLayout,frame_dubaoLayout,refresh_relative,refresh_progress_relative;
	private RelativeLayout dubaoimage_relative;
	private LinearLayout frame_huodongLayout, frame_yueduLayout;
	private RelativeLayout advert_layout;
	private ProgressBar download_progressbar,refresh_progressbar;
	private AppContext appContext;
	private RelativeLayout weather_relative;
	private ImageView weather_image;
	private TextView weather_text;
	private Bitmap advert_bitmap;
	/**
	 * Which tab is showing: 0 Dubao, 1 Gundong, 2 Yuedu, 3 Huodong, 4 Mokou. It starts at 1
	 * because Gundong is the tab checked at start, and the advert close button reads it.
	 */
	private int currentPage=1;
	/**
	 * Becomes true once initYueduListView has created the per-column handlers; until then a pager
	 * page change starts no load, as lvHandlerList may still be empty.
	 */
	boolean isInit=false;
	private ExListView lvDubao;
	private ListViewDubaoAdapter lvDubaoAdapter;
	/**
	 * Raw Dubao data, filled by getDubaoData on DubaoAsynTask's background thread and turned into
	 * groups and childs later on the UI thread.
	 */
	private List<HashMap<String, Object>> dList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Adapter data for the Dubao expandable list: one map per group keyed "versionname", and for
	 * each group a list of child maps keyed "title", "url", "Alias", "id" and "time".
	 */
	private List<Map<String, String>> groups = new ArrayList<Map<String, String>>();
	private List<List<Map<String, String>>> childs = new ArrayList<List<Map<String, String>>>();
	/**
	 * Static, so it outlives this activity; true once a package has been unpacked or the folder
	 * for the current date is found, and it decides whether the Dubao tab shows the reader icon or
	 * the download button.
	 */
	public static boolean isdownload=false;
	/**
	 * Front-page details parsed from "readpapertopic" by getDubaoData; a click on group 0 reads
	 * "url", "Alias", "title" and "id" from it.
	 */
	private HashMap<String,String> titleimageHashMap=new HashMap<String,String>();
	private ImageView dubao_ts;
	/**
	 * Lets the Dubao download hint appear on Dubao tab clicks until the first 6-second timer runs,
	 * after which it stays hidden.
	 */
	public boolean isshowts=true;
	/**
	 * Sets the screen up in a fixed sequence and then registers the Wi-Fi receiver, which
	 * onDestroy removes again.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		category = getSharedPreferences(SharePreNames.CATEGORY, Context.MODE_PRIVATE);
		// The thread policy only logs disk and network use on the main thread, while the VM policy
		// ends the process when a leaked SQLite object is detected.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork()
				.penaltyLog().build());

		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
				.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
				.build());
		appContext = (AppContext) getApplication(); 
		// A missing connection is only reported here; every load below still starts and reports
		// its own failure.
		if (!appContext.isNetWorkConnected()) {
			UIHelper.ToastMessage(this, R.string.network_not_connected);
		}
		// initFootBar's listeners read advert_layout set by initAdvert and header views set by
		// initHeadView, and initDubaoView attaches listeners to those header views, so these calls
		// must keep this sequence.
		initHeadView();
		initAdvert();
		initMain();
		initFootBar();
		initFrameButton();
		initFrameListView();
		initUpdate();
		setBrocastReceiver();
	}
	

	/**
	 * The action string is the value of WifiManager.NETWORK_STATE_CHANGED_ACTION, so of the
	 * receiver's three branches only the network-state one matches this filter.
	 */
	private void setBrocastReceiver(){
		IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.STATE_CHANGE");
        this.registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration made in onCreate, so the receiver cannot call dubaoDownLoad
		// after this activity is gone.
		unregisterReceiver(receiver);
		super.onDestroy();
	}
    @Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// When StaticVariable.ischoose is set, the Yuedu columns are rebuilt: the flag is cleared
		// first so this runs once per change, the per-column lists, pages and radio buttons are
		// emptied, and a fresh part load lets getPartHandler add them again.
		if(StaticVariable.ischoose){
			StaticVariable.ischoose=false;
			lvYueDuDataList.clear();
			lvYueDuList.clear();
			lvHandlerList.clear();
			lvYueduSumDataList.clear();
			lvPartData.clear();
			paperViews.clear();
			radioViews.clear();
			radioGroup.removeAllViews();
			// paperViews must start with the placeholder again so that the column with order i
			// once more lands on pager position i + 1.
			paperViews.add(getLayoutInflater().inflate(R.layout.viewpaper_first,
					null));
			loadLvPartData(curPartCatelog, 1, lvPartHandler, 1);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
    
	/**
	 * Puts the weather view into the title bar and keeps its child views for the tab listeners,
	 * then starts two tasks: DataAsynTask fetches today's date text for the title, and
	 * AsyncWeather fills the weather icon and text.
	 */
	private void initHeadView() {
		setView(R.layout.main,R.drawable.titlebar_bg);
		View weatherView=LayoutInflater.from(this).inflate(R.layout.weather_main_layout, null);
		setTitleBar(0,getString(R.string.title_text),weatherView);
		 weather_relative=(RelativeLayout)weatherView.findViewById(R.id.weather_relative);
		 weather_image=(ImageView)weatherView.findViewById(R.id.weather_image);
		 weather_text=(TextView)weatherView.findViewById(R.id.weather_text);
		 download_relative=(RelativeLayout)weatherView.findViewById(R.id.download_relative);
		 dubaoimage_relative=(RelativeLayout)weatherView.findViewById(R.id.dubaoimage_relative);
		 // Looked up in the activity layout, not in weatherView, unlike the header views above.
		 dubao_ts=(ImageView)findViewById(R.id.dubao_ts);
		 DataAsynTask mTask=new DataAsynTask();
			// The AsynTaskTool carries the URL and a type tag; DataAsynTask's onProgressUpdate
			// acts only on the type "today".
			AsynTaskTool att=new AsynTaskTool();
			att.setUrl(URLs.todayUrl);
			att.setType("today");
			att.setView(mToday);
			mTask.execute(att);
			AsyncWeather aWeather=new AsyncWeather();
			aWeather.execute(weather_image,weather_text,this);
			
			weather_relative.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					UIHelper.showWeather(Main.this);
				}
			});
	}

	/**
	 * Shows a cached advert banner from the welcome preferences' "second_img" value, a
	 * "|"-separated pair of image path and optional link, and wires the close button.
	 */
	private void initAdvert() {
		SharedPreferences sp = getSharedPreferences(SharePreNames.WELCOME,Context.MODE_PRIVATE);
		// Splitting an empty value gives one empty element, so pathValue[0] always exists, while
		// pathValue[1] exists only when a "|" was stored.
		final String[] pathValue=sp.getString("second_img", "").split("\\|");	
		final String imgPath="http://media.example:8000/us/"+pathValue[0];
		// The image is read only from the local cache folder, under the name NetImageViewCache
		// derives from its URL; nothing is downloaded here, so an uncached image leaves
		// advert_bitmap null and the banner hidden.
		NetImageViewCache cache=NetImageViewCache.getInstance();
		String AbsPath=cache.isCacheFileIsExit()+"/"+cache.changeUrlToName(imgPath);
		advert_bitmap=ImageUtils.getBitMap(AbsPath);
		advert_layout = (RelativeLayout) findViewById(R.id.advert_layout);
		if(advert_bitmap==null){
			advert_layout.setVisibility(View.GONE);
		}else{	
			ImageView iv_advert=(ImageView) advert_layout.findViewById(R.id.iv_advert);
			iv_advert.setBackgroundDrawable(new BitmapDrawable(advert_bitmap));
			iv_advert.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A value without a link gives a one-element array, so the tap then does
					// nothing.
					if(pathValue.length>1){
						Uri uri=Uri.parse(pathValue[1]);
						Intent it=new Intent(Intent.ACTION_VIEW,uri);
						startActivity(it);
					}
					
				}
			});			
			// Gundong is the starting tab, so the starting visibility follows its flag.
			if(Constants.ADVERT_DUJIA_FLAG){
				advert_layout.setVisibility(View.VISIBLE);
			}else{
				advert_layout.setVisibility(View.GONE);
			}						
			
		}
		Button btn=(Button) findViewById(R.id.btn_close_advert);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clears the flag for the tab now showing, so returning to that tab keeps the
				// banner hidden; Yuedu (2) has no case because its tab always hides the banner.
				switch(currentPage){
					case 0:Constants.ADVERT_DUBAO_FLAG=false;break;
					case 1:Constants.ADVERT_DUJIA_FLAG=false;break;
					case 3:Constants.ADVERT_HUODONG_FLAG=false;break;
					case 4:Constants.ADVERT_MOKOU_FLAG=false;break;
					
				}
				Constants.ADVERT_DUJIA_FLAG=false;
				advert_layout.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Leaves only the Gundong frame visible, matching the footer button that initFootBar checks at
	 * start.
	 */
	private void initMain() {
		frame_gundongLayout = (LinearLayout) findViewById(R.id.frame_gundong);
		frame_mokouLayout = (RelativeLayout) findViewById(R.id.frame_mokou);
		frame_huodongLayout = (LinearLayout) findViewById(R.id.frame_huodong);
		frame_yueduLayout = (LinearLayout) findViewById(R.id.frame_yuedu);
		frame_dubaoLayout=(RelativeLayout)findViewById(R.id.frame_dubao);
		frame_huodongLayout.setVisibility(View.GONE);
		frame_mokouLayout.setVisibility(View.GONE);
		frame_yueduLayout.setVisibility(View.GONE);
		frame_dubaoLayout.setVisibility(View.GONE);
	}

	/**
	 * Every footer listener follows one pattern: check its button, log an analytics event, show
	 * its own frame and hide the other four, set the header controls and currentPage, and show the
	 * advert only when that tab's flag is on and a cached bitmap exists.
	 */
	private void initFootBar() {
		fbDubao = (RadioButton) findViewById(R.id.main_footer_dubao);
		fbGundong = (RadioButton) findViewById(R.id.main_footer_gundong);
		fbHudong = (RadioButton) findViewById(R.id.main_footer_huodong);
		fbYuedu = (RadioButton) findViewById(R.id.main_footer_yuedu);
		fbMokou = (RadioButton) findViewById(R.id.main_footer_mokou);
		// The starting tab is checked and logged here directly, since no click happens for it.
		fbGundong.setChecked(true);
		MobclickAgent.onEvent(this, "gundong_list");
		fbGundong.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fbGundong.setChecked(true);
				MobclickAgent.onEvent(Main.this, "gundong_list");
				frame_gundongLayout.setVisibility(View.VISIBLE);
				frame_mokouLayout.setVisibility(View.GONE);
				frame_huodongLayout.setVisibility(View.GONE);
				frame_yueduLayout.setVisibility(View.GONE);
				frame_dubaoLayout.setVisibility(View.GONE);
				download_relative.setVisibility(View.GONE);
				weather_relative.setVisibility(View.VISIBLE);
				dubaoimage_relative.setVisibility(View.GONE);
				currentPage=1;
				if(Constants.ADVERT_DUJIA_FLAG
						&&advert_bitmap!=null){
					advert_layout.setVisibility(View.VISIBLE);
				}else{
					advert_layout.setVisibility(View.GONE);
				}
			}

		});
		
		fbDubao.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				appContext.isNetWorkConnected();
					if(Constants.ADVERT_DUBAO_FLAG
							&&advert_bitmap!=null){
						advert_layout.setVisibility(View.VISIBLE);
					}else{
						advert_layout.setVisibility(View.GONE);
					}	
					currentPage=0;
					fbDubao.setChecked(true);
					MobclickAgent.onEvent(Main.this, "dubaono_list");
					frame_dubaoLayout.setVisibility(View.VISIBLE);
					frame_gundongLayout.setVisibility(View.GONE);
					frame_mokouLayout.setVisibility(View.GONE);
					frame_yueduLayout.setVisibility(View.GONE);
					frame_huodongLayout.setVisibility(View.GONE);
					weather_relative.setVisibility(View.GONE);
					// isdownload picks the header control: the reader icon once a package is
					// unpacked, else the download button with its hint.
					if(isdownload){
						dubaoimage_relative.setVisibility(View.VISIBLE);
						download_relative.setVisibility(View.GONE);
					}else{
						download_relative.setVisibility(View.VISIBLE);
						dubaoimage_relative.setVisibility(View.GONE);
						// Each click while isshowts is still true posts another 6000 ms timer; the
						// first one to run hides the hint and clears the flag.
						if(isshowts){
							dubao_ts.setVisibility(View.VISIBLE);
							Handler handler=new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									dubao_ts.setVisibility(View.GONE);
									isshowts=false;
								}
							}, 6000);
						}
					}
			}

		});
		
		fbHudong.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fbHudong.setChecked(true);
				MobclickAgent.onEvent(Main.this, "huodong_list");
				frame_huodongLayout.setVisibility(View.VISIBLE);
				frame_gundongLayout.setVisibility(View.GONE);
				frame_mokouLayout.setVisibility(View.GONE);
				frame_yueduLayout.setVisibility(View.GONE);
				frame_dubaoLayout.setVisibility(View.GONE);
				download_relative.setVisibility(View.GONE);
				weather_relative.setVisibility(View.VISIBLE);
				dubaoimage_relative.setVisibility(View.GONE);
				currentPage=3;
				// Every Huodong tab click reloads page 1 with action 1, which replaces the list
				// instead of appending to it.
				loadLvHuodongData(curHuodongCatelog, 1, lvHuodongHandler, 1);
				
				if(Constants.ADVERT_HUODONG_FLAG
						&&advert_bitmap!=null){
					advert_layout.setVisibility(View.VISIBLE);
				}else{
					advert_layout.setVisibility(View.GONE);
				}	
			}

		});
		
		fbYuedu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fbYuedu.setChecked(true);
				MobclickAgent.onEvent(Main.this, "yuedu_list");
				frame_yueduLayout.setVisibility(View.VISIBLE);
				frame_huodongLayout.setVisibility(View.GONE);
				frame_gundongLayout.setVisibility(View.GONE);
				frame_mokouLayout.setVisibility(View.GONE);
				frame_dubaoLayout.setVisibility(View.GONE);
				download_relative.setVisibility(View.GONE);
				weather_relative.setVisibility(View.VISIBLE);
				dubaoimage_relative.setVisibility(View.GONE);
				currentPage=2;
				// Yuedu has no advert flag of its own, so the banner is always hidden on this tab.
				advert_layout.setVisibility(View.GONE);
			}

		});
		
		fbMokou.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fbMokou.setChecked(true);
				MobclickAgent.onEvent(Main.this, "mokou_list");
				frame_mokouLayout.setVisibility(View.VISIBLE);
				frame_gundongLayout.setVisibility(View.GONE);
				frame_huodongLayout.setVisibility(View.GONE);
				frame_yueduLayout.setVisibility(View.GONE);
				frame_dubaoLayout.setVisibility(View.GONE);
				download_relative.setVisibility(View.GONE);
				weather_relative.setVisibility(View.VISIBLE);
				dubaoimage_relative.setVisibility(View.GONE);
				if(Constants.ADVERT_MOKOU_FLAG
						&&advert_bitmap!=null){
					advert_layout.setVisibility(View.VISIBLE);
				}else{
					advert_layout.setVisibility(View.GONE);
				}	
				currentPage=4;
			}

		});
	}

	/**
	 * The Mokou button opens the scanner activity with request code 0; its result comes back
	 * through onActivityResult.
	 */
	private void initFrameButton() {
		mokou_Button=(Button)findViewById(R.id.mk_btn);
		download_progressbar=(ProgressBar)findViewById(R.id.download_progressbar);
		mokou_Button.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent openCameraIntent = new Intent(Main.this,CaptureActivity.class);
				startActivityForResult(openCameraIntent, 0);
			}
		});
	}

	/**
	 * The list views must exist before initFrameListViewData wraps them in handlers, and
	 * initPartView must create the pager and its adapter before any part result can add pages to
	 * them.
	 */
	private void initFrameListView() {
		
		// 初始化主页listView
		initGundongListView();
		initHuodongListView();
		initPartView();
		initFrameListViewData();
		initDubaoView();
	}

	private void initFrameListViewData() {
		// Both handlers use a page size of 20, the same divisor the scroll listeners use to pick
		// the next page.
		lvGundongHandler = this.getLvHandler(lvGundong, lvGunDongAdapter, lvGundong_foot_more, lvGundong_foot_progress, 20);
		lvHuodongHandler = this.getLvHandler(lvHuodong, lvHuodongAdapter, lvHuodong_foot_more, lvHuodong_foot_progress, 20);
		lvPartHandler=getPartHandler();
		 
		// The first load runs only while the Gundong list is empty; it also starts the column load
		// that builds the Yuedu pages.
		if (lvGundongData.isEmpty()) {
			
			loadLvGundongData(curGundongCatelog, 1, lvGundongHandler, 1);
			loadLvPartData(curPartCatelog, 1, lvPartHandler, 1);

		}
	}

	// 初始化"滚动"listview
	private void initGundongListView() {
		// Wires the Gundong list: an adapter over lvGundongData, a footer showing load-more
		// status, pull-to-refresh, and a scroll listener that pages in more items.
		lvGunDongAdapter = new ListViewGunDongAdapter(this, lvGundongData,
				R.layout.gundong_listitem);
		lvGundong_footer = getLayoutInflater().inflate(
				R.layout.listview_footer, null);
		lvGundong_foot_more = (TextView) lvGundong_footer
				.findViewById(R.id.listview_foot_more);
		lvGundong_foot_progress = (ProgressBar) lvGundong_footer
				.findViewById(R.id.listview_foot_progress);
		lvGundong = (PullToRefreshListView) findViewById(R.id.frame_listview_gundong);
		lvGundong.addFooterView(lvGundong_footer);// 添加底部视图 必须在setAdapter前
		lvGundong.setAdapter(lvGunDongAdapter);
		// Refresh reloads page 1 with action 2, which replaces the list and toasts how many items
		// are new.
		lvGundong.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				loadLvGundongData(curGundongCatelog, 1, lvGundongHandler, 2);
			}
		});	
		lvGundong.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Forwarded so the pull-to-refresh list keeps its own scroll handling.
				lvGundong.onScrollStateChanged(view, scrollState);
				// 数据为空不需要监听下面
				if (lvGundongData.isEmpty())
					return;
				// 判断是否滚动到底部
				boolean scrollEnd = false;
				try {
					if (view.getPositionForView(lvGundong_footer) == view
							.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
				}

				// The tag holds the paging state described on getLvHandler; only state 1 may start
				// another load.
				int scrollState2 = StringUtils
						.toInt(lvGundong.getTag());
				if (scrollEnd && scrollState2 == 1) {
					// Setting 2 at once keeps further scroll events from requesting the same page
					// until the handler sets the tag again.
					lvGundong.setTag(2);
					lvGundong_foot_more
							.setText(R.string.load_ing);
					lvGundong_foot_progress.setVisibility(View.VISIBLE);
					// With 20 items loaded, 20/20 + 1 asks for page 2.
					int pageIndex = lvGundongSumData / 20;
					loadLvGundongData(curGundongCatelog, pageIndex + 1,
							lvGundongHandler, 3);
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lvGundong.onScroll(view, firstVisibleItem,
						visibleItemCount, totalItemCount);
			}
		});

		lvGundong.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is the list's top row, so data rows start at 1 and the data index
				// used below is position - 1.
				if (position == 0 || view == lvGundong_footer)
					return;

				News news;
				if (view instanceof TextView) {
					news =  (News) view.getTag();
				} else {
					TextView tv = (TextView) view
							.findViewById(R.id.gundong_listitem_title);
					news =   (News) tv.getTag();
				}
				if (news == null)
					return;
				// The clicked flag is kept on the data item, while the grey colour below changes
				// only the row view now on screen.
				lvGundongData.get(position - 1).setIsclicked(true);
				TextView titleView=(TextView) view
						.findViewById(R.id.gundong_listitem_title);
				titleView.setTextColor(0xff5a5a5a);
				// The detail screen receives the section name through the head title.
				news.setHeadtitle("滚动");
				UIHelper.showDetail(view.getContext(), news);
			}
		});
	}

	// 初始化“活动”listview
	private void initHuodongListView() {
		// Wired the same way as the Gundong list over lvHuodongData, with the same tag-based
		// paging; item clicks open the activity content screen.
		lvHuodongAdapter = new ListViewHuodongAdapter(this, lvHuodongData,
				R.layout.huodong_listitem);
		lvHuodong_footer = getLayoutInflater().inflate(
				R.layout.listview_footer, null);
		lvHuodong_foot_more = (TextView) lvHuodong_footer
				.findViewById(R.id.listview_foot_more);
		lvHuodong_foot_progress = (ProgressBar) lvHuodong_footer
				.findViewById(R.id.listview_foot_progress);
		lvHuodong = (PullToRefreshListView) findViewById(R.id.frame_listview_huodong);
		lvHuodong.addFooterView(lvHuodong_footer);// 添加底部视图 必须在setAdapter前
		
		lvHuodong.setAdapter(lvHuodongAdapter);
		lvHuodong.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				// Refresh reloads page 1 with action 2, replacing the list and toasting the number
				// of new items.
				loadLvHuodongData(curHuodongCatelog, 1, lvHuodongHandler, 2);
			}
		});	
		
		lvHuodong.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				lvHuodong.onScrollStateChanged(view, scrollState);
				// 数据为空不需要监听下面
				if (lvHuodongData.isEmpty())
					return;
				// 判断是否滚动到底部
				boolean scrollEnd = false;
				try {
					if (view.getPositionForView(lvHuodong_footer) == view
							.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
				}

				int scrollState2 = StringUtils.toInt(lvHuodong
						.getTag());
				if (scrollEnd && scrollState2 == 1) {
					// Blocks repeat requests until the handler sets the tag back.
					lvHuodong.setTag(2);
					lvHuodong_foot_more.setText(R.string.load_ing);
					lvHuodong_foot_progress.setVisibility(View.VISIBLE);
					// Same arithmetic as Gundong: 40 items loaded asks for page 3.
					int pageIndex = lvHuodongSumData / 20;
					loadLvHuodongData(curHuodongCatelog, pageIndex + 1,
							lvHuodongHandler, 3);
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lvHuodong.onScroll(view, firstVisibleItem,
						visibleItemCount, totalItemCount);
			}
		});
		lvHuodong.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is the top row, not a data row.
				if (position == 0 || view == lvHuodong_footer)
					return;
				Huodong hd;
				if (view instanceof TextView) {
					hd = (Huodong) view.getTag();
				} else {
					TextView tv = (TextView) view
							.findViewById(R.id.huodong_title);
					hd = (Huodong) tv.getTag();
				}
				if (hd == null)
					return;
				
				UIHelper.showHuodongContent(view.getContext(), hd);
			}
		});
	}



	// 初始化“悦读”listview
	private void initYueduListView() {
		// Wires each column list created by getPartHandler and appends its state at index i of
		// each parallel list, so a column's order, its handler's order and its slots agree.
		for (int i = 0; i < lvYueDuList.size(); i++) {
			final PullToRefreshListView lvYuedu = lvYueDuList.get(i);
			final List<News> lvYueDuData = new ArrayList<News>();
			
			final ListViewYueduAdapter lvYueduAdapter=new ListViewYueduAdapter(this, lvYueDuData,R.layout.yuedu_image,R.layout.yuedu_listitem);

			final View lvYuedu_footer = getLayoutInflater().inflate(
					R.layout.listview_footer, null);
			final TextView lvYuedu_foot_more = (TextView) lvYuedu_footer
					.findViewById(R.id.listview_foot_more);
			final ProgressBar lvYuedu_foot_progress = (ProgressBar) lvYuedu_footer
					.findViewById(R.id.listview_foot_progress);

			lvYuedu.addFooterView(lvYuedu_footer);// 添加底部视图 必须在setAdapter前

			lvYuedu.setAdapter(lvYueduAdapter);
			
			// The handler keeps i so its results go to this column's data list and Page.
			final Handler lvYueduHandler = this.getLvYueduHandler(lvYuedu, lvYueduAdapter,
					lvYuedu_foot_more, lvYuedu_foot_progress, 20,i);
			lvYuedu_footerList.add(lvYuedu_footer);
			lvYuedu_foot_moreList.add(lvYuedu_foot_more);
			lvYuedu_foot_progressList.add(lvYuedu_foot_progress);
			lvHandlerList.add(lvYueduHandler);
			lvYueDuDataList.add(lvYueDuData);
			Page page=new Page();
			lvYueduSumDataList.add(page);
			// The column id comes from the Part set as this list's tag in getPartHandler and is
			// passed to every load for this list.
			final String classid=((Part)lvYuedu.getTag()).getPid();
			final int pagerNum=i;
			lvYuedu.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
				public void onRefresh() {
					loadLvYueduData(curYueduCatelog, 1, lvYueduHandler, 2,classid);
				}
			});
			
			
			lvYuedu.setOnScrollListener(new AbsListView.OnScrollListener() {
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					lvYuedu.onScrollStateChanged(view, scrollState);
					// 数据为空不需要监听下面
					if (lvYueDuData.isEmpty())
						return;
					// 判断是否滚动到底部
					boolean scrollEnd = false;
					try {
						if (view.getPositionForView(lvYuedu_footer) == view
								.getLastVisiblePosition())
							scrollEnd = true;
					} catch (Exception e) {
					}
					// Paging here needs only the footer to be the last visible row; a page
					// requested twice adds nothing the second time, since handleLvYueduData
					// appends only items whose id is not already present.
					if (scrollEnd) {
						
						lvYuedu_foot_more.setText(R.string.load_ing);
						lvYuedu_foot_progress.setVisibility(View.VISIBLE);
						// With 40 items in this column, 40/20 + 1 asks for page 3.
						int pageIndex = lvYueduSumDataList.get(pagerNum).getPageSum()/ 20;
						loadLvYueduData(curYueduCatelog, pageIndex + 1,
								lvYueduHandler, 3,classid);
						
					}
				}

				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					lvYuedu.onScroll(view, firstVisibleItem,
							visibleItemCount, totalItemCount);
					
				}
			});
				
				lvYuedu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (position == 0 || view == lvYuedu_footer)
							return;
						
						News news;
						if (view instanceof TextView) {
							news =  (News) view.getTag();
						} else {
							
							TextView tv = (TextView) view
									.findViewById(R.id.yuedu_title);
							news =   (News) tv.getTag();
							
						}
						if (news == null)											
							return;
					
						// Index position - 1 matches the top row skipped above.
						lvYueDuData.get(position-1).setIsclicked(true);
						TextView titleView=(TextView) view
								.findViewById(R.id.yuedu_title);
						titleView.setTextColor(0xff5a5a5a);
						news.setHeadtitle("悦读");
						UIHelper.showDetail(view.getContext(), news);
					}
				
				});
			
			// Loads page 1 of the first column with action 1, then sets isInit so later pager
			// changes may start loads.
			loadLvYueduData(curYueduCatelog, 1, lvHandlerList.get(0), 1,((Part) lvYueDuList.get(0)
					.getTag()).getPid());
			isInit=true;
		}
	}
	// 初始化部分 part
	private void initPartView() {
		// Sets up the Yuedu pager holding only the first placeholder; the column pages are added
		// later by getPartHandler.
		try{
			
			radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
			paperViews.add(getLayoutInflater().inflate(
					R.layout.viewpaper_first, null));
			hscroll = (HorizontalScrollView) this
					.findViewById(R.id.horizontalScrollView);
			yuedu_pager = (ViewPager) this.findViewById(R.id.yuedu_pager);
			yueduPaperAdatper = new YueduPaperViewAdatper(this, paperViews);
			yuedu_pager.setAdapter(yueduPaperAdatper);
			Log.w("Main","-------------------"+paperViews.size());
			
			yuedu_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int pos) {
					try{
					
					// 首尾为占位页，选中时跳回相邻的栏目页
					int size=paperViews.size()-1;
					// With three columns paperViews holds five views and size is 4: selecting 0
					// jumps to 1 and selecting 4 jumps to 3. With no columns the list is first and
					// end only, size is 1, and the guard keeps position 0.
					if(pos==0&&size>1){
						yuedu_pager.setCurrentItem(1);
					}
					if(pos==size){
						yuedu_pager.setCurrentItem(size-1);
					}
					// The strip of 55 dp radio buttons scrolls so the selected one sits near its
					// left edge, e.g. position 3 scrolls to 110 dp in pixels; positions 0 and 1
					// scroll to the start.
					if(pos>1){
						
						hscroll.smoothScrollTo(getDip2Px(55)*pos-getDip2Px(55),0);
						
					}else{
						
						hscroll.smoothScrollTo(0, 0);
						
					}
					// Only column positions have a radio button, at index pos - 1.
					if(pos>=1&&pos<size){
						radioViews.get(pos-1).setChecked(true);
						changeRadioTextColor(pos-1);
						if(isInit)
						loadLvYueduData(curYueduCatelog, 1,lvHandlerList.get(pos-1), 1,((Part) lvYueDuList.get(pos-1).getTag()).getPid());
					}
					
					}catch(Exception e){
						e.printStackTrace();
					}
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}

				@Override
				public void onPageScrollStateChanged(int arg0) {

				}
			});	
			
		}catch(Exception e){
			e.printStackTrace();
		}
	
		
	}
	
	//初始化读报页面
	private void initDubaoView(){
		// Seeds one placeholder group and child so the list has content before the first Dubao
		// load finishes.
		for (int i = 1; i <= 1; i++) {
			Map<String, String> group=new HashMap<String, String>();
			group.put("g", "数据加载中" + i);
			groups.add(group);
			List<Map<String, String>> child=new ArrayList<Map<String, String>>();
			for (int j = 0; j < 1; j++) {
				Map<String, String> childdata=new HashMap<String, String>();
				childdata.put("c", "数据加载中" + i + "-" + j);
				child.add(childdata);
			}
			childs.add(child);
		}			
		refresh_relative=(RelativeLayout)findViewById(R.id.refresh_relative);
		refresh_button=(Button)findViewById(R.id.refresh);
		refresh_progressbar=(ProgressBar)findViewById(R.id.refresh_progressbar);
		refresh_progress_relative=(RelativeLayout)findViewById(R.id.refresh_progress_relative);
		lvDubao=(ExListView)findViewById(R.id.home_expandableListView);
		// The adapter reads groups and childs by reference, drawing group rows from "versionname"
		// and child rows from "title", so rebuilding those lists and notifying is enough to
		// refresh it.
		lvDubaoAdapter=new ListViewDubaoAdapter(this, lvDubao, groups, R.layout.group, new String[] { "versionname" }, new int[] { R.id.groupto }, childs, 
				R.layout.child, new String[] {"title" }, new int[] { R.id.childto }, titleimageHashMap);	
		lvDubao.setAdapter(lvDubaoAdapter);
		// Starts the first Dubao load; DubaoAsynTask hands its result back through
		// onProgressUpdate.
		DubaoAsynTask dTask=new DubaoAsynTask();
		dTask.execute();
		refresh_button.setOnClickListener(new View.OnClickListener() {
			
			
			public void onClick(View v) {
				
				// Retry starts a new task and swaps the button for a progress view;
				// onProgressUpdate shows the button again on success and on failure.
				DubaoAsynTask dTask1=new DubaoAsynTask();
				dTask1.execute();
				refresh_button.setVisibility(View.GONE);
				refresh_progress_relative.setVisibility(View.VISIBLE);
			}
		});
		lvDubao.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				boolean handled = false;
				// Group 0 is the front-page entry: the click is consumed by returning true, so the
				// group does not expand, and the article opens only when titleimageHashMap has a
				// non-empty id.
				if(groupPosition==0){
					parent.collapseGroup(groupPosition);
					parent.setClickable(false);
					News news=new News();					
					news.setUrl(titleimageHashMap.get("url"));
					news.setHeadtitle(titleimageHashMap.get("Alias"));
					news.setTitle(titleimageHashMap.get("title"));
					news.setNid(titleimageHashMap.get("id"));
					if (news.getNid() != null && !news.getNid().equals(""))
						UIHelper.showDetail(Main.this, news);
					handled=true;	
				}
					return handled;
			}
			
			
		});
		lvDubao.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Reads the child map straight from childs, the same data the adapter shows, so
				// the positions match; returning false leaves the default click handling in place.
				HashMap<String,String> childData=(HashMap<String, String>) childs.get(groupPosition).get(childPosition);
				News news=new News();
				news.setNid(childData.get("id"));
				news.setHeadtitle(childData.get("Alias"));
				news.setTitle(childData.get("title"));
				news.setUrl(childData.get("url"));
				news.setTime(childData.get("time"));
				UIHelper.showDetail(Main.this, news);
					
				return false;
			}
		});
		download_relative.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Without a connection only a toast appears and no dialog opens.
				if (!appContext.isNetWorkConnected()) {
					UIHelper.ToastMessage(Main.this, R.string.network_not_connected);
				}
				else{
					 Dialog dialog = new AlertDialog.Builder(Main.this)
		             .setTitle(StaticVariable.DUBAODATE+" 读报数据")
		             .setMessage("下载数据(数据包较大，建议使用wifi模式下载)")
		             .setPositiveButton("下载", new DialogInterface.OnClickListener() {
		            	 
		                 public void onClick(DialogInterface dialog, int whichButton) {
		                	 // Confirming starts the download at once; the dialog shows the
		                	 // current paper date in its title.
		                	 dubaoDownLoad();
		                 }
		             })
		             .setNeutralButton("取消",  new DialogInterface.OnClickListener() {
		                 public void onClick(DialogInterface dialog, int whichButton) {
		                 }
		             })
		             .create();
		             dialog.show(); 
				}
			}
		});
		dubaoimage_relative.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The reader icon opens the paper view for the unpacked package.
				UIHelper.showDubaoPaper(Main.this);
			}
		});
	}
	
	/**
	 * Resolves both paths with getCanonicalPath, which removes ".." parts and follows links, then
	 * compares prefixes. The separator is appended so a sibling sharing the prefix does not match:
	 * base /data/zip accepts /data/zip/a.zip but not /data/zipx/a.zip. Any IOException counts as
	 * outside.
	 */
	private static boolean isInsideFolder(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	private void dubaoDownLoad(){
		// The date comes with the paper's list; before that there is no paper to download.
		if(StaticVariable.DUBAODATE==null){
			return;
		}
		// A date written YYYY-MM-DD loses its dashes, so the package is named YYYYMMDD.zip both on
		// the server and on the card.
		String url=URLs.dubaoImageUrl+StaticVariable.DUBAODATE.replaceAll("-", "")+".zip";
		String zipFolder="/mnt/sdcard/cqcb/dubao/zip/";
		String zipPath=zipFolder+StaticVariable.DUBAODATE.replaceAll("-", "")+".zip";
		// The built path must stay inside the zip folder before anything is written; otherwise no
		// download starts.
		if(!isInsideFolder(new File(zipFolder), new File(zipPath))){
			return;
		}
		FinalHttp fh=new FinalHttp();
		fh.download(url, zipPath, true, new AjaxCallBack<File>(){
			@Override
			public void onLoading(long count, long current) {
				// Percent done, e.g. 512 of 2048 bytes gives 512*100/2048 = 25.
				download_progressbar.setProgress((int)(current*100/count));
				super.onLoading(count, current);
			}
			@Override
			public void onStart() {
				 NewDataToast.makeText(Main.this, "下载中,完成后点击右上角图标阅读", false).show();
				 // The download button stays unclickable until success or failure sets it back, so
				 // a second tap cannot start another download meanwhile.
				 download_relative.setClickable(false);
				super.onStart();
			}
			@Override
			public void onSuccess(File t) {
				try {
					UIHelper.ToastMessage(Main.this, "下载完成,处理中...");
					// Cutting the last four characters removes ".zip", so the package unpacks into
					// a folder of the same base name under FilePath.dubaoimage, the folder
					// DubaoAsynTask looks for.
					String dir=FilePath.dubaoimage+"/"+t.getName().substring(0,t.getName().length()-4);
					File filedir=new File(dir);
					int res;
					// A folder outside FilePath.dubaoimage is neither created nor written, and
					// counts as a failure with res 1.
					if(isInsideFolder(new File(FilePath.dubaoimage), filedir)){
						if(!filedir.exists()){
							filedir.mkdirs();
						}
						ZipFiles zip=new ZipFiles();
						res=zip.upZipFile(t , dir);
					}else{
						res=1;
					}
					// A result of 0 from upZipFile is taken as success; any other value shows the
					// error toast.
					if(res==0){
						UIHelper.ToastMessage(Main.this, R.string.download_success,Toast.LENGTH_LONG);
					}else{
						UIHelper.ToastMessage(Main.this, R.string.download_err2,Toast.LENGTH_LONG);
					}				
					super.onSuccess(t);
					// The reader icon is shown only while the dubao frame is on screen. Otherwise the
					// next dubao tab click shows it through isdownload.
					if(frame_dubaoLayout.getVisibility()==View.VISIBLE){
						dubaoimage_relative.setVisibility(View.VISIBLE);
					}
					download_relative.setVisibility(View.GONE);
					download_progressbar.setVisibility(View.GONE);
					download_relative.setClickable(true);
					isdownload=true;
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(Throwable t, String strMsg) {
				// The button becomes clickable again so the user can retry.
				UIHelper.ToastMessage(Main.this, R.string.download_err);
				download_relative.setClickable(true);
				super.onFailure(t, strMsg);
			}
			
		});
	}
	/**
	 * Offers an update at most once per day when the server version is newer. The day key is the
	 * text before the first space of the locale date string, stored before the dialog shows, so a
	 * dismissed prompt stays away until that key changes.
	 */
	private void initUpdate(){
		if (appContext.localVersion < appContext.version.getServerVersion()) {

			Calendar calendar = Calendar.getInstance();
			String date=calendar.getTime().toLocaleString();
			SharedPreferences sp = this.getSharedPreferences(SharePreNames.UPDATE,
					Context.MODE_PRIVATE);
			String  spdate=sp.getString("updatetime", "");
			if(spdate.equals(date.split(" ")[0])){
				return;
			}
			else{
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("updatetime",date.split(" ")[0]).commit();
			}
			AlertDialog.Builder alert = new AlertDialog.Builder(Main.this);
			alert.setTitle("软件升级")
					.setMessage("发现新版本,建议立即更新使用!")
					.setPositiveButton("更新",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent updateIntent = new Intent(
											Main.this, UpdateService.class);
									updateIntent.putExtra(
											"app_name",
											Main.this.getResources()
													.getString(
															R.string.app_name));
									// The update service receives the app name in the "app_name"
									// extra.
									Main.this.startService(updateIntent);

								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
			alert.create().show();
		}
	}
	/**
	 * listview数据处理接口
	 * listview的tag: 1:可加载更多 2:加载中 3:已全部加载 4:无数据
	 */
	private Handler getLvHandler(final PullToRefreshListView lv,final BaseAdapter adapter,final TextView more,final ProgressBar progress,final int pageSize){
		// Handles one loader result on the UI thread: merges the data first, then sets the list
		// tag and footer text by comparing the item count with pageSize.
		return new Handler(){
			public void handleMessage(Message msg) {
				if(msg.what >= 0){
					handleLvData(msg.what,msg.obj,msg.arg2,msg.arg1);
					
					// Fewer items than pageSize marks the last page, e.g. 13 of 20 sets tag 3;
					// exactly 20 sets tag 1 to allow another page; a count above pageSize changes
					// neither tag nor text.
					if( msg.what < pageSize){
						lv.setTag(3);
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_full);
					}else if(msg.what == pageSize){
						lv.setTag(1);
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_more);
					}
				}else if(msg.what == -1){
					//有异常--显示加载出错 & 弹出错误消息
					lv.setTag(1);
					// The tag is reset to 1 above so the next scroll to the end retries; the toast
					// text comes from the AppException itself.
					more.setText(R.string.load_error);
					((AppException)msg.obj).makeToast(Main.this);
				}
				// An empty adapter overrides the branches above with tag 4, and the scroll
				// listeners return early on empty data, so no paging starts.
				if(adapter.getCount()==0){
					lv.setTag(4);
					more.setText(R.string.load_empty);
				}
				progress.setVisibility(ProgressBar.GONE);
				// Action 2 (refresh) ends the pull state with a time label and action 4 ends it
				// without one; both jump back to the top.
				if(msg.arg1==2){
					lv.onRefreshComplete(getString(R.string.pull_to_refresh_update)+new Date().toLocaleString());
					lv.setSelection(0);
				}else if(msg.arg1==4){					
					lv.onRefreshComplete();
					lv.setSelection(0);
				}
			}
		};
	}
	
	/**
	 * On a part result, builds one pager page and radio button per column, closes the pager with
	 * the end placeholder, selects the first column and wires the lists; an error only shows its
	 * toast.
	 */
	private Handler getPartHandler(){
		return new Handler(){
			public void handleMessage(Message msg) {
				if(msg.what >= 0){
					handleLvData(msg.what,msg.obj,msg.arg2,msg.arg1);		
					for(int i=0;i<lvPartData.size();i++){
						Part part=lvPartData.get(i);	
						// Storing the index as the Part's order ties the radio button, the pager
						// position (order + 1) and the parallel-list slot to one another.
						part.setOrder(i);
						View view=getLayoutInflater().inflate(R.layout.yuedu_paper,null);
						PullToRefreshListView pl=(PullToRefreshListView)view.findViewById(R.id.yuedu_list_pager);
						pl.setTag(part);
						lvYueDuList.add(pl);
						paperViews.add(view);
						RadioButton rb=new RadioButton(Main.this,null,0,R.style.yuedu_radioButton);
						// The 55 dp width is the same step onPageSelected uses to scroll the
						// strip.
						rb.setWidth(getDip2Px(55));
						rb.setHeight(getDip2Px(33));
						rb.setGravity(Gravity.CENTER);
						rb.setText(part.getName());
						rb.setTextSize(17);
						rb.setTextColor(0x33333333);
						rb.setBackgroundResource(R.drawable.part_selecter);
						rb.setTag(part);
						rb.setOnClickListener(new View.OnClickListener(){
							public void onClick(View v) {
								Part part=(Part)v.getTag();
								RadioButton rb=(RadioButton)v;
								rb.setChecked(true);
								changeRadioTextColor(part.getOrder());
								// order + 1 skips the leading placeholder page.
								yuedu_pager.setCurrentItem(part.getOrder()+1);
								loadLvYueduData(curYueduCatelog, 1,lvHandlerList.get(part.getOrder()), 1,((Part) lvYueDuList.get(part.getOrder()).getTag()).getPid());
							}
						});
						radioViews.add(rb);
						radioGroup.addView(rb);
						
					}
					// The closing placeholder goes after every column page, keeping it at the last
					// pager position.
					paperViews.add(getLayoutInflater().inflate(
							R.layout.viewpaper_end, null));
					yueduPaperAdatper.notifyDataSetChanged();
					if(radioViews.size()>0){
						radioViews.get(0).setChecked(true);
					}
					changeRadioTextColor(0);
					// Position 1 shows the first column. On the first build isInit is still false,
					// so onPageSelected starts no load and initYueduListView loads the first
					// column itself.
					yuedu_pager.setCurrentItem(1);
					initYueduListView();
				}
				else if(msg.what == -1){
					((AppException)msg.obj).makeToast(Main.this);
				}
			}
		};
	}
	
	private Handler getLvYueduHandler(final PullToRefreshListView lv,final BaseAdapter adapter,final TextView more,final ProgressBar progress,final int pageSize,final int order){
		// Same flow as getLvHandler, without list tags, and with order so the data goes to this
		// column's list and Page.
		return new Handler(){
			public void handleMessage(Message msg) {
				if(msg.what >= 0){
					handleLvYueduData(msg.what,msg.obj,msg.arg2,msg.arg1,order);		
					if(msg.what < pageSize){
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_full);
					}else if(msg.what == pageSize){
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_more);
					}
				}else if(msg.what == -1){
			
					more.setText(R.string.load_error);
					((AppException)msg.obj).makeToast(Main.this);
				}
				if(adapter.getCount()==0){
					
					more.setText(R.string.load_empty);
				}
				progress.setVisibility(ProgressBar.GONE);
				if(msg.arg1==2){
					lv.onRefreshComplete(getString(R.string.pull_to_refresh_update)+new Date().toLocaleString());
					lv.setSelection(0);
				}else if(msg.arg1==4){					
					lv.onRefreshComplete();
					lv.setSelection(0);
				}
			}
		};
	}

	
	// 下载滚动栏数据
	private void loadLvGundongData(final int catalog, final int pageIndex,
			final Handler handler, final int action) {
		// Fetches off the UI thread; actions 2 and 3 pass true as the refresh flag to AppContext.
		new Thread() {
			public void run() {
				Message msg = new Message();
				boolean isRefresh = false;
				if (action == 2
						|| action == 3)
					isRefresh = true;
				try {

					NewsList list = appContext.getGundongList(catalog,
							pageIndex, isRefresh);
					// The page size reported by the list is the count getLvHandler compares with
					// 20.
					msg.what = list.getPageSize();
					msg.obj = list;
				} catch (AppException e) {
					e.printStackTrace();
					// -1 with the exception tells the handler to show the error state and toast.
					msg.what = -1;
					msg.obj = e;
				}
				msg.arg1 = action;
				// 4 selects the Gundong case in handleLvData.
				msg.arg2 = 4;
				if (curGundongCatelog == catalog) {
					
					handler.sendMessage(msg);
					
				}
			}
		}.start();
	}



	// 下载活动栏数据
	private void loadLvHuodongData(final int catalog, final int pageIndex,
			final Handler handler, final int action) {
		// Same flow as loadLvGundongData, for the Huodong list.
		new Thread() {
			public void run() {
				Message msg = new Message();
				boolean isRefresh = false;
				if (action == 2
						|| action == 3)
					isRefresh = true;
				try {
					HuodongList list = appContext.getHuodongList(catalog,
							pageIndex, isRefresh, "74");
					// The list's item count becomes the count compared with the page size.
					msg.what = list.getHuodongCount();
					msg.obj = list;
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				msg.arg1 = action;
				// 6 selects the Huodong case in handleLvData.
				msg.arg2 = 6;
				if (curHuodongCatelog == catalog) {

					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	private void loadLvPartData(final int catalog, final int pageIndex,
			final Handler handler, final int action) {
		new Thread() {
			public void run() {
				Message msg = new Message();
				boolean isRefresh = false;
				if (action == 2
						|| action == 3)
					isRefresh = true;
				try {
					PartList list = null;
					// 已保存的栏目为"id-名称"以逗号分隔
					String partsText = category.getString("list", "");
					String[] parts = partsText.split(",");
					// With nothing saved, the server's columns are shown and also kept in
					// StaticVariable.partList.
					if(partsText==null||partsText.equals("")){
						
						list = appContext.getPartList(catalog,
								pageIndex, isRefresh, "2");
						StaticVariable.partList=list;
					}else{
						list=new PartList();
						list.setPartCount(parts.length);
						List<Part> pList=new ArrayList<Part>();
						// Each saved entry splits on "-": "12-Sports" gives pid "12" and name
						// "Sports"; anything after a second "-" is dropped.
						for (int i = 0; i < parts.length; i++) {
							Part part = new Part();
							part.setPid(parts[i].split("-")[0]);
							part.setName(parts[i].split("-")[1]);
							pList.add(part);
						}
						list.setPartlist(pList);
						// Saved columns take precedence for display, even when the server list,
						// still fetched into StaticVariable.partList, cannot be had.
						try {
							StaticVariable.partList = appContext.getPartList(catalog,
									pageIndex, isRefresh, "2");
						} catch (AppException e) {
							e.printStackTrace();
						}
					}

					// The column count is what getPartHandler checks against 0 to tell data from
					// an error.
					msg.what = list.getPartCount();

					msg.obj = list;
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				msg.arg1 = action;
				// 7 selects the column case in handleLvData.
				msg.arg2 = 7;
				if (curPartCatelog == catalog) {
					handler.sendMessage(msg);
				}
			}
		}.start();
	}
	
	private void loadLvYueduData(final int catalog, final int pageIndex,
			final Handler handler, final int action,final String classid) {
		// Same flow as loadLvGundongData, with classid choosing the column whose list is fetched.
		new Thread() {
			public void run() {
				Message msg = new Message();
				boolean isRefresh = false;
				if (action == 2
						|| action == 3)
					isRefresh = true;
				try {

					NewsList list = appContext.getYueduList(catalog,
								pageIndex, isRefresh,classid);
					msg.what = list.getPageSize();
					msg.obj = list;
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				msg.arg1 = action;
				// 8 selects the only case in handleLvYueduData.
				msg.arg2 = 8;
				
				if (curYueduCatelog == catalog) {
					handler.sendMessage(msg);
				}
			}
		}.start();
	}
	/**
	 * 数据列表数据提取
	 * 
	 * @param what
	 *            获取数据的数量
	 * @param obj
	 *            数据列表
	 * @param objtype
	 *            4:滚动 6:活动 7:栏目
	 * @param actiontype
	 *            1:首次加载 2:刷新 3:加载更多 4:切换栏目
	 */
	private void handleLvData(int what, Object obj, int objtype,
			int actiontype) {
		// Actions 1, 2 and 4 replace the list; action 3 appends to it.
		switch (actiontype) {
		case 1:
		case 2:
		case 4:
			int newdata = 0;
			switch (objtype) {
			case 4:// 滚动
				NewsList noticeList1 = (NewsList) obj;
				lvGundongSumData = what;
				// A refresh counts fetched items whose id is not in the current list: current ids
				// {1,2,3} and fetched {2,3,4,5} give 2; an empty current list counts all `what`
				// items.
				if (actiontype == 2) {
					if (lvGundongData.size() > 0) {
						for (News notice1 : noticeList1.getNewslist()) {
							boolean b = false;
							for (News notice2 : lvGundongData) {
								if (notice1.getNid().equals(notice2.getNid())) {
									b = true;
									break;
								}
							}
							if (b == false)
								newdata++;
						}
					} else {
						newdata = what;
					}
				}
				// Replacement comes after counting because the count compares with the old
				// contents.
				lvGundongData.clear();// 先清除原有数据
				lvGundongData.addAll(noticeList1.getNewslist());
				break;
				
			case 6:// 活动
				HuodongList loadnoticeList1 = (HuodongList) obj;
				lvHuodongSumData = what;
				if (actiontype == 2) {
					if (lvHuodongData.size() > 0) {
						for (Huodong notice1 : loadnoticeList1
								.getHuodonglist()) {
							boolean b = false;
							for (Huodong notice2 : lvHuodongData) {
								if (notice1.getHid().equals(notice2.getHid())) {
									b = true;
									break;
								}
							}
							if (b == false)
								newdata++;
						}
					} else {
						newdata = what;
					}
				}
				lvHuodongData.clear();
				lvHuodongData.addAll(loadnoticeList1.getHuodonglist());
				break;
				
			case 7:// 栏目
				PartList loadnoticeList2 = (PartList) obj;
				// Columns are only replaced here; building pages from them is left to
				// getPartHandler.
				lvPartData.clear();
				lvPartData.addAll(loadnoticeList2.getPartlist());
				break;
			}
			// A refresh always shows a toast: the number of new items, with sound as the app
			// setting says, or the silent no-new-data message.
			if (actiontype == 2) {
				if (newdata > 0) {
					NewDataToast.makeText(
							this,
									getString(
											R.string.new_data_toast_message,
											newdata), appContext.isAppSound())
							.show();
				} else {
					NewDataToast.makeText(this,
									getString(R.string.new_data_toast_none),
									false).show();
				}
			}
			break;
		case 3:
			switch (objtype) {
			case 4:// 滚动
				NewsList noticeList3 = (NewsList) obj;
				// Load more adds `what` to the running count and appends only items whose id is
				// not already present, so a page overlapping the last one adds no duplicates.
				lvGundongSumData += what;
				if (lvGundongData.size() > 0) {
					for (News notice1 : noticeList3.getNewslist()) {
						boolean b = false;
						for (News notice2 : lvGundongData) {
							if (notice1.getNid().equals(notice2.getNid())) {
								b = true;
								break;
							}
						}
						if (b == false)
							lvGundongData.add(notice1);
					}
				} else {
					lvGundongData.addAll(noticeList3.getNewslist());
				}
				break;
			case 6:// 活动
				HuodongList loadnoticeList3 = (HuodongList) obj;
				lvHuodongSumData += what;
				if (lvHuodongData.size() > 0) {
					for (Huodong notice1 : loadnoticeList3.getHuodonglist()) {
						boolean b = false;
						for (Huodong notice2 : lvHuodongData) {
							if (notice1.getHid().equals(notice2.getHid())) {
								b = true;
								break;
							}
						}
						if (b == false)
							lvHuodongData.add(notice1);
					}
				} else {
					lvHuodongData.addAll(loadnoticeList3.getHuodonglist());
				}
				break;
			}
			break;
		}
	}
	
	private void handleLvYueduData(int what, Object obj, int objtype,
			int actiontype,int order) {
		// Same rules as handleLvData, applied to the column's list and Page picked by order.
		switch (actiontype) {
		case 1:
		case 2:
		case 4:
			int newdata = 0;
			switch (objtype) {
			case 8:// 悦读
					
				NewsList noticeList1 = (NewsList) obj;
				Page page=lvYueduSumDataList.get(order);
				List<News> lvYuedData=lvYueDuDataList.get(order);
				// Replacing the list also resets the column's running count to this page's count.
				page.setPageSum(what);
				if (actiontype == 2) {
					if (lvYuedData.size() > 0) {
						for (News notice1 : noticeList1.getNewslist()) {
							boolean b = false;
							for (News notice2 : lvYuedData) {
								
								if (notice1.getNid().equals(notice2.getNid())) {
									b = true;
									break;
								}
							}
							if (b == false)
								newdata++;
						}
					} else {
						newdata = what;
						
					}
				}
				lvYuedData.clear();// 先清除原有数据
				lvYuedData.addAll(noticeList1.getNewslist());
				break;
			}
			if (actiontype == 2) {
				if (newdata > 0) {
					NewDataToast.makeText(
							this,
									getString(
											R.string.new_data_toast_message,
											newdata), appContext.isAppSound())
							.show();
				} else {
					NewDataToast.makeText(this,
									getString(R.string.new_data_toast_none),
									false).show();
				}
			}
			break;
		case 3:
			switch (objtype) {
			case 8:// 悦读
				NewsList noticeList3 = (NewsList) obj;
				
				Page page=lvYueduSumDataList.get(order);
				List<News> lvYuedData=lvYueDuDataList.get(order);
				// Load more adds this page's count to the column's running total, which the scroll
				// listener divides by 20.
				page.setPageSum(page.getPageSum()+what);
				if (lvYuedData.size() > 0) {
					for (News notice1 : noticeList3.getNewslist()) {
						boolean b = false;
						for (News notice2 : lvYuedData) {
							if (notice1.getNid().equals(notice2.getNid())) {
								b = true;
								break;
							}
						}
						if (b == false)
							lvYuedData.add(notice1);
						
					}
				} else {
					lvYuedData.addAll(noticeList3.getNewslist());
				}
				break;
			}
			break;
		}
	}
	

	  @Override  
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
	        super.onActivityResult(requestCode, resultCode, data);  
	        // Only RESULT_OK is handled; a cancelled scan does nothing.
	        if (resultCode == RESULT_OK) {  
	            Bundle bundle = data.getExtras();  
	           String scanResult = bundle.getString("result");
	            Uri uri = Uri.parse(bundle.getString("result").trim());  
	            if(scanResult.startsWith("http://")||scanResult.startsWith("https://")){
	            	 Intent intent = new Intent(Intent.ACTION_VIEW, uri); 
		             startActivity(intent); 
	            }else{
	            	 Uri smsUri=Uri.parse("smsto:");
	        		 Intent intent = new Intent(Intent.ACTION_SENDTO,smsUri);
	        		 intent.putExtra("sms_body", scanResult);
	        		 startActivity(intent);
	            }
	        }  
	    }  

			/**
			 * Back runs UIHelper.Exit and menu opens SoftSetup, the same screen title-bar button 0
			 * opens.
			 */
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				// Back and menu are consumed; any other key goes on to the default handling.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					UIHelper.Exit(this);
				} else if (keyCode == KeyEvent.KEYCODE_MENU) {
					UIHelper.showContent(this, SoftSetup.class);
				} else {
					return super.onKeyDown(keyCode, event);
				}
				return true;
			}
				
			
			/**
			 * Converts dp to pixels with DensityUtil for this screen's density.
			 */
			private int getDip2Px(float dip){
				return DensityUtil.dip2px(this,dip);
			}
			/**
			 * Colours index i red and all others black; an index out of range, such as -1, leaves
			 * every button black.
			 */
			private void changeRadioTextColor(int i){
				for(int j=0;j<radioViews.size();j++){
					RadioButton rb=radioViews.get(j);
					if(j==i){
						rb.setTextColor(0xffff0000);
					}else{
						rb.setTextColor(0xff000000);
					}
				}
			}
			
		/**
		 * Runs on DubaoAsynTask's background thread: fetches the JSON for one date and rebuilds
		 * dList and titleimageHashMap. Returns the server's ret, where 0 means success, or 1 on
		 * any exception.
		 */
		public int getDubaoData(List<HashMap<String,Object>> dList,String url){
			int retCode=0;
			try {
				// Cleared first, so a failed or rejected fetch leaves it empty.
				dList.clear();
				String data=SyncHttp.httpGet(url, "");
				JSONObject jsonObject=new JSONObject(data);
				int ret=jsonObject.getInt("ret");
				retCode=ret;
				if(ret==0){
					JSONObject dataObject=jsonObject.getJSONObject("data");
					JSONArray banlist=dataObject.getJSONArray("readpaperlist");
					for (int i = 0; i < banlist.length(); i++) {
						JSONObject banObject = (JSONObject) banlist.opt(i);
						HashMap<String,Object> banMap=new HashMap<String,Object>();
						// The group label joins alias and edition name as "Alias: versionname".
						banMap.put("versionname", banObject.get("Alias")+": "+banObject.get("versionname"));
						// Each edition map holds a one-element "list" whose entry keeps the
						// articles under its own "list", the nesting DubaoAsynTask walks.
						List<HashMap<String,Object>> banList=new ArrayList<HashMap<String,Object>>();
						HashMap<String,Object> banInfo=new HashMap<String,Object>();
						banInfo.put("id", banObject.get("id"));
						banInfo.put("Alias", banObject.get("Alias"));
						banInfo.put("versionname", banObject.get("versionname"));
						JSONArray bblist=banObject.getJSONArray("data");
						List<HashMap<String,Object>> bbList=new ArrayList<HashMap<String,Object>>();
						for (int j = 0; j < bblist.length(); j++) {
							JSONObject bbObject = (JSONObject) bblist.opt(j);
							HashMap<String,Object> bbInfo=new HashMap<String,Object>();
							bbInfo.put("id", bbObject.get("id"));
							bbInfo.put("title", bbObject.get("title"));
							bbInfo.put("url", bbObject.get("url"));
							bbInfo.put("time", bbObject.get("time"));
							// The edition alias is copied into each article so a child click can
							// pass it on as the head title.
							bbInfo.put("Alias", banObject.get("Alias"));
							bbList.add(bbInfo);
						}
						banInfo.put("list", bbList);
						banList.add(banInfo);
						banMap.put("list", banList);
						dList.add(banMap);
					}
					JSONObject jstitle=dataObject.getJSONObject("readpapertopic");
					
					// An empty topic leaves a placeholder title with an empty id, which the
					// group-0 listener treats as not clickable, and returns early.
					if(jstitle.length()==0){
						//返回数据没有报头信息,显示当前位置提示,且不能点击
						titleimageHashMap.put("title", StaticVariable.DUBAODATE+"头版: 暂时没有图片");
						titleimageHashMap.put("img", "");
						titleimageHashMap.put("url", "");
						titleimageHashMap.put("id", "");
						return retCode;
					}
					titleimageHashMap.put("title", StaticVariable.DUBAODATE+"头版: "+(String) jstitle.get("title"));
					titleimageHashMap.put("img", (String) jstitle.get("img"));
					titleimageHashMap.put("url", (String) jstitle.get("url"));
					titleimageHashMap.put("Alias", "头版主图");
					titleimageHashMap.put("id", jstitle.getString("id"));
				}	
			} catch (UnknownHostException e) {
				// An unknown host gives 1 like any other failure, without a stack trace.
				retCode=1;
			} catch (Exception e) {
				e.printStackTrace();
				retCode=1;
			}
			
			return retCode;
		}
		

		/**
		 * Logs Wi-Fi and network changes; the only action taken is calling dubaoDownLoad when the
		 * network state becomes CONNECTED, without the confirmation dialog.
		 */
		private BroadcastReceiver receiver=new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent
						.getAction())) {
					int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
							0);
					switch (state) {
					case WifiManager.WIFI_STATE_ENABLED:
						Log.e("APActivity", "WIFI_STATE_ENABLED");
 						break;
					case WifiManager.WIFI_STATE_ENABLING:
						Log.e("APActivity", "WIFI_STATE_ENABLING");
						break;
					case WifiManager.WIFI_STATE_DISABLING:
						Log.e("APActivity", "WIFI_STATE_DISABLING");
						break;
					case WifiManager.WIFI_STATE_DISABLED:
						Log.e("APActivity", "WIFI_STATE_DISABLED");
						break;
					default:
						break;
					}
				}

				if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent
						.getAction())) {
					Parcelable parcelableExtra = intent
							.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
					if (null != parcelableExtra) {
						NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
						State networkState = networkInfo.getState();
						switch (networkState) {
						case CONNECTING:
						Log.e("APActivity", "CONNECTING");
							break;
						case CONNECTED:
						Log.e("APActivity", "CONNECTED");
						// dubaoDownLoad returns at once while DUBAODATE is still null.
						dubaoDownLoad();
							break;
						case SUSPENDED:
						Log.e("APActivity", "SUSPENDED");
							break;
						case DISCONNECTED:
						Log.e("APActivity", "DISCONNECTED");
							break;
						case DISCONNECTING:
						Log.e("APActivity", "DISCONNECTING");
							break;
						case UNKNOWN:
						Log.e("APActivity", "UNKNOWN");
							break;
						default:
							break;
						}
					}

				}
				
				// This branch only logs the connection details.
				if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent
						.getAction())){
					NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

				 	if(info!=null){
			        String strinfo="info.getTypeName() : " + info.getTypeName()+"\n";
				            strinfo+="getSubtypeName() : " + info.getSubtypeName()+"\n";
				            strinfo+="getState() : " + info.getState()+"\n";
				            strinfo+="getDetailedState() : " + info.getDetailedState().name()+"\n";
				            strinfo+="getDetailedState() : " + info.getExtraInfo()+"\n";
				            strinfo+="getType() : " + info.getType();
				            Log.e("APActivity", strinfo);
				 	}

				}
				
			}
		};
		
		/**
		 * Loads Dubao data in the background and passes the result code as the progress value so
		 * onProgressUpdate can apply it on the UI thread: 0 success, a non-zero ret or 1 from
		 * getDubaoData, 2 on an exception here.
		 */
		class DubaoAsynTask extends AsyncTask<Object, Integer, Object>{
			@Override
			protected void onProgressUpdate(Integer... values) {
				// On success, groups and childs are rebuilt from dList and the retry panel is
				// hidden if it was showing.
				if(values[0]==0){
					groups.clear();
					childs.clear();
					if(refresh_relative.getVisibility()==View.VISIBLE){
						refresh_relative.setVisibility(View.GONE);
						refresh_progress_relative.setVisibility(View.GONE);
						refresh_button.setVisibility(View.VISIBLE);
					}
					// Editions whose label ends with "广告" get neither group nor children.
					for (HashMap<String, Object> banner:dList) {
						if(((String)banner.get("versionname")).endsWith("广告"))
							continue;
						Map<String, String> group=new HashMap<String, String>();
						group.put("versionname", (String) banner.get("versionname"));
						groups.add(group);
						List<HashMap<String,Object>> banList=(List<HashMap<String, Object>>) banner.get("list");
						List<Map<String, String>> child=new ArrayList<Map<String, String>>();
						for (HashMap<String, Object> banInfo:banList){
							List<HashMap<String, Object>> bbList=(List<HashMap<String, Object>>) banInfo.get("list");
							for (HashMap<String,Object> bbInfo:bbList) {							
								Map<String, String> childdata=new HashMap<String, String>();
								childdata.put("title", (String) bbInfo.get("title"));
								childdata.put("url", (String) bbInfo.get("url"));
								childdata.put("Alias", (String) bbInfo.get("Alias"));
								// The JSON id arrives as an Integer and is stored as its decimal
								// text, e.g. 305 becomes "305".
								childdata.put("id", Integer.toString((Integer) bbInfo.get("id")));
								childdata.put("time", (String) bbInfo.get("time"));
								child.add(childdata);
							}
						}
						childs.add(child);
					}	
					lvDubaoAdapter.notifyDataSetChanged();
					// A folder for this date means the package is already unpacked, so the Dubao
					// tab will show the reader icon.
					File dir=new File(FilePath.dubaoimage+"/"+StaticVariable.DUBAODATE.replaceAll("-", ""));
					if(dir.exists()){
						isdownload=true;
					}
				}else{
					// Any non-zero code shows the retry panel with its button.
					refresh_relative.setVisibility(View.VISIBLE);
					refresh_progress_relative.setVisibility(View.GONE);
					refresh_button.setVisibility(View.VISIBLE);
				}
				super.onProgressUpdate(values);
			}
			
			@Override
			protected Integer doInBackground(Object... params) {
				try {
					// The date is fetched only once, as the first element of "data", and kept in
					// the static field for later loads and for dubaoDownLoad.
					if (StaticVariable.DUBAODATE == null||StaticVariable.DUBAODATE.equals("")) {
						String dubaoDate = SyncHttp.httpGet(URLs.dubaoDateUrl, "");
						JSONObject DubaoDate = new JSONObject(dubaoDate);
						JSONArray array = DubaoDate.getJSONArray("data");
						StaticVariable.DUBAODATE = (String) array.opt(0);
					}
					int retCode=getDubaoData(dList,URLs.dubaoUrl+"?date="+StaticVariable.DUBAODATE);
					publishProgress(retCode);
				} catch (Exception e) {
					e.printStackTrace();
					// 2 shows the retry panel the same way as a failed fetch.
					publishProgress(2);
				}
				return 1;
			}
			
		}
		/**
		 * Button 0 opens SoftSetup; other ids are ignored.
		 */
		@Override
		protected void HandleTitleBarEvent(int buttonId) {
			switch(buttonId){
				case 0:UIHelper.showContent(this, SoftSetup.class);break;
			}
		}
		

/**
 * Fetches the URL held in an AsynTaskTool on a background thread and, for type "today", sets the
 * activity title from the JSON reply in onProgressUpdate.
 */
class DataAsynTask extends AsyncTask<Object,Object,Object>{

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		try {
			AsynTaskTool att=(AsynTaskTool)values[0];
			if(att.getType().equals("today")){
				JSONObject js=new JSONObject(att.getRes());
				// The title becomes "year.month.day week" built from the four JSON fields.
				String today=js.getString("year")+"."+js.getString("month")+"."+js.getString("day")+" "+js.getString("week");
				setTitle(today);
			}
		} catch (Exception e) {
		}
		
		super.onProgressUpdate(values);
	}

	@Override
	protected Integer doInBackground(Object... params) {
		try {
			AsynTaskTool att=(AsynTaskTool)params[0];
			// The reply text is stored on the same AsynTaskTool so onProgressUpdate can parse it
			// on the UI thread.
			String data=SyncHttp.httpGet(att.getUrl(), null);
			att.setRes(data);
			publishProgress(att);
		} catch (Exception e) {
			// A failure publishes 0; the cast in onProgressUpdate then throws and its empty catch
			// leaves the title unchanged.
			publishProgress(0);
			e.printStackTrace();
		}
		
		return 1;
	}
	
}
}
