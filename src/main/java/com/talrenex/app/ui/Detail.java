/*
 * Shows one news article passed in the launching intent as a serialized News. A background task
 * fetches the article page with Jsoup, pulls the title, time, source and body out of the HTML, and
 * renders the body as Spanned text whose images are downloaded and scaled to screen width. A
 * second task puts the comment count on the right title button. The screen also adds or removes
 * the article in a local favorite table keyed by title, shares it, shows an advert only if its
 * image is already cached, and maps double tap to full screen and horizontal flings to closing or
 * opening comments.
 */
package com.talrenex.app.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.app.cqcb.activity.R;
import com.talrenex.app.bean.News;
import com.talrenex.app.bean.URLs;
import com.talrenex.app.common.AsyncImageLoader;
import com.talrenex.app.common.Constants;
import com.talrenex.app.common.DBHelper;
import com.talrenex.app.common.ImageUtils;
import com.talrenex.app.common.NetImageViewCache;
import com.talrenex.app.common.SharePreNames;
import com.talrenex.app.common.SyncHttp;
import com.talrenex.app.common.UIHelper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Detail extends BaseActivity {
    private TextView tvTitle;
    private TextView tvTime;
    private TextView tvLy;
    private TextView tvContent;
    private ViewSwitcher detail_viewswitcher;
    private LinearLayout progress_linearLayout;
    private LinearLayout load_err_Linearlayout;
    private Button btnRight;
    private Button detail_fenxiang;//分享
    private CheckBox detail_shouchang;//收藏

    private EditText detail_editbox;//评论
    private RelativeLayout detail_relative_footer;
    private ScrollView detail_scrollview;

    private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();

    private News news;
    private GestureDetector gd;
    private SQLiteDatabase db;
    /**
     * True while a favorite row with this article's title exists. It is set from the query in
     * initView and flipped only after a delete or insert finishes without SQLException, so the
     * checkbox handler knows which of the two to run next.
     */
    private boolean issc;
    private Button refreshButton;
    /**
     * Key handed to UMServiceFactory.getUMSocialService when the share button is clicked.
     */
    private String descript = "Android";
    /**
     * Current full-screen state. The double-tap handler flips it first and then applies the state
     * it now holds, so the screen starts windowed.
     */
    private boolean isFullScreen;

    private LinearLayout layout_Detail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setView(R.layout.detail, R.drawable.detail_title_bg);
        btnRight = new Button(this);
        btnRight.setTextColor(getResources().getColor(R.color.white));
        btnRight.setBackgroundResource(R.drawable.detail_title_right);
        setTitleBar(R.drawable.detail_back_selector, "", btnRight);

        // The launching intent must carry a News under "news". Everything after this line reads
        // news, including the favorite query, the comment-count URL, the parse task and every
        // click handler.
        news = (News) getIntent().getSerializableExtra("news");
        setTitle("晨报" + news.getHeadtitle());
        setTitleTextColor(getResources().getColor(R.color.detail_title_color));

        // Views must be bound before the advert, data and click setup touch them. initView also
        // starts the comment-count task.
        initView();
        initAdvert();
        initViewData();
        initOnClick();
        regOnDoubleEvent();
		
		/*友盟统计*/
        MobclickAgent.onEvent(this, "newsDetail");
    }

    /**
     * Parts of the stored advert string after splitting on '|'. It is a field so the click
     * listener can read the target when it fires later.
     */
    private String[] pathValue;

    /**
     * 初始化广告
     */
    private void initAdvert() {
        SharedPreferences pre = this.getSharedPreferences(SharePreNames.WELCOME, MODE_PRIVATE);
        String path = pre.getString("fource_img", "");

        // The pipe is escaped because split takes a regex. For example "a.jpg|target" gives
        // ["a.jpg", "target"], while "a.jpg" gives one element, so clicks do nothing.
        pathValue = path.split("\\|");//pathValue[1]是URL

        String imgPath = "http://wk.news.example:8000/us/" + pathValue[0];
        NetImageViewCache cache = NetImageViewCache.getInstance();
        // Only the local cache file is read and nothing is downloaded here. If the image was not
        // cached earlier, the bitmap is null and the advert stays hidden.
        String AbsPath = cache.isCacheFileIsExit() + "/" + cache.changeUrlToName(imgPath);
        Bitmap bitmap = ImageUtils.getBitMap(AbsPath);

        final RelativeLayout advert_layout = (RelativeLayout) findViewById(R.id.advert_layout);

        if (bitmap == null) {
            advert_layout.setVisibility(View.GONE);
        } else {
            ImageView iv_advert = (ImageView) advert_layout.findViewById(R.id.iv_advert);
            iv_advert.setBackgroundDrawable(new BitmapDrawable(bitmap));
            iv_advert.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (pathValue.length > 1) {
                        Uri uri = Uri.parse(pathValue[1]);
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(it);
                    }
                }
            });

            // This is a static flag shared by every detail screen in the process. Once the close
            // button clears it, later screens hide the advert even when its image is cached.
            if (Constants.ADVERT_DETAIL_FLAG) {
                advert_layout.setVisibility(View.VISIBLE);
            } else {
                advert_layout.setVisibility(View.GONE);
            }
        }

        // The close button is wired even when the advert layout is already hidden.
        Button btn = (Button) findViewById(R.id.btn_close_advert);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Constants.ADVERT_DETAIL_FLAG = false;
                advert_layout.setVisibility(View.GONE);
            }
        });
    }

    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTime = (TextView) findViewById(R.id.tvTime);
        tvContent = (TextView) findViewById(R.id.tvContent);
        tvLy = (TextView) findViewById(R.id.tvLy);
        load_err_Linearlayout = (LinearLayout) findViewById(R.id.load_err_Linearlayout);
        detail_viewswitcher = (ViewSwitcher) findViewById(R.id.detail_viewswitcher);
        detail_scrollview = (ScrollView) findViewById(R.id.detail_scrollview);
        progress_linearLayout = (LinearLayout) findViewById(R.id.progress_linearlayout);
        detail_relative_footer = (RelativeLayout) findViewById(R.id.detail_relative_footer);
        detail_editbox = (EditText) findViewById(R.id.detail_editbox);
        detail_fenxiang = (Button) findViewById(R.id.detail_fenxiang);
        detail_shouchang = (CheckBox) findViewById(R.id.detail_shouchang);

        refreshButton = (Button) findViewById(R.id.refresh);

        // Retries after a failed load. It starts a fresh parse task and swaps the error panel for
        // the progress panel. The "" argument is never read, because doInBackground always fetches
        // news.getUrl().
        refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NewsAsyncTask task = new NewsAsyncTask();
                task.execute("");
                load_err_Linearlayout.setVisibility(View.GONE);
                progress_linearLayout.setVisibility(View.VISIBLE);
            }
        });

        //判断是否已经收藏过
        db = DBHelper.getInstance(this).getReadableDatabase();
        // Any matching row marks the article as saved. The loop sets the pressed icon and issc
        // once per row, so several rows have the same effect as one.
        Cursor result = db.rawQuery("select * from favorite where title = ?",
                new String[]{String.valueOf(news.getTitle())});
        result.moveToFirst();
        while (!result.isAfterLast()) {
            detail_shouchang.setButtonDrawable(R.drawable.collect_button_press);
            issc = true;
            result.moveToNext();
        }
        result.close();
        // The readable handle is closed as soon as the flag is known. Each favorite click opens
        // its own writable handle.
        db.close();

        //显示评论数
        DetailAsynTask dTask = new DetailAsynTask();
        System.out.println(URLs.pinglunDetailUrl + "?page=1&pageSize=1&nid=" + news.getNid());
        // Requests page 1 with a page size of 1 only to read the total comment count from the
        // response.
        dTask.execute(URLs.pinglunDetailUrl + "?page=1&pageSize=1&nid=" + news.getNid());
    }

    private void initOnClick() {
        detail_editbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.showPinglun(Detail.this, news);
            }
        });

        // Same action as title-bar button 1 and a left fling: open the comment list for this
        // article.
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.pinglunList(Detail.this, news);
            }
        });

        //分享开始，启动友盟分享平台
        detail_fenxiang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared text is the article title, then its URL, then a fixed suffix. No
                // image is attached.
                final UMSocialService controller = UMServiceFactory
                        .getUMSocialService(descript,
                                RequestType.SOCIAL);
                controller.setShareContent(news.getTitle() + " " + news.getUrl() + "  @示例日报");
                controller.setShareImage(null);
                controller.openShare(Detail.this, false);
            }
        });

        //收藏
        detail_shouchang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // issc chooses between delete and insert. On SQLException a toast reports the
                // failure and both issc and the icon keep their old values.
                if (issc) {
                    try {
                        db = DBHelper.getInstance(Detail.this).getWritableDatabase();
                        String sql = "delete from favorite where title = ?";
                        // Deletes by title, so every row with this title is removed, not just one.
                        db.execSQL(sql, new Object[]{String.valueOf(news.getTitle())});
                        db.close();
                        issc = false;
                        detail_shouchang.setButtonDrawable(R.drawable.collect_button);
                        UIHelper.ToastMessage(Detail.this, R.string.shouchang_cancel_success);
                    } catch (SQLException e) {
                        UIHelper.ToastMessage(Detail.this, R.string.shouchang_cancel_err);
                    }
                } else {
                    // Stores nid, title, url, and the article time as date. Only title is used by
                    // the existence check and the delete.
                    ContentValues content = new ContentValues();
                    content.put("nid", news.getNid());
                    content.put("title", news.getTitle());
                    content.put("url", news.getUrl());
                    content.put("date", news.getTime());
                    try {
                        db = DBHelper.getInstance(Detail.this).getWritableDatabase();
                        db.insert("favorite", null, content);
                        db.close();
                        issc = true;
                        detail_shouchang.setButtonDrawable(R.drawable.collect_button_press);
                        UIHelper.ToastMessage(Detail.this, R.string.shouchang_success);
                    } catch (SQLException e) {
                        UIHelper.ToastMessage(Detail.this, R.string.shouchang_err);
                    }
                }
            }
        });

    }

    private void initViewData() {
        try {
            NewsAsyncTask task = new NewsAsyncTask();
            // Any exception while starting the task is swallowed, leaving the screen as set up so
            // far.
            task.execute(news.getUrl());
        } catch (Exception e) {

        }
    }


    /**
     * Loads and parses the article page. The progress panel shows while it runs, and then the
     * content or the error panel replaces it.
     */
    class NewsAsyncTask extends AsyncTask<String, Integer, News> {
        @Override
        protected News doInBackground(String... urls) {
            Document doc;
            News newsDetail = null;
            try {
                Log.e("TAG", "+++++++++++++" + news.getUrl());
                // The URL always comes from news, not from the execute argument.
                doc = Jsoup.connect(news.getUrl()).get();
                newsDetail = new News();
                // Each field is set only when its element is found, so a missing part leaves that
                // News field at its default.
                Element elemtTitle = doc.getElementById("title");
                if (elemtTitle != null) {
                    newsDetail.setTitle(elemtTitle.text());
                }
                // Only ltitle tags with a name attribute are read. name "sj" fills the time and
                // "ly" fills the summary, which is shown as the source. Other names are ignored.
                Elements sjAndLy = doc.select("ltitle[name]");
                if (sjAndLy != null && sjAndLy.size() > 0) {
                    for (Element element : sjAndLy) {
                        if (element.attr("name").equals("sj"))
                            newsDetail.setTime(element.text());
                        else if (element.attr("name").equals("ly"))
                            newsDetail.setSummary(element.text());
                    }
                }
                // Only the first div.mobiletext is used. Html.fromHtml calls imgGetter
                // synchronously for each img tag, so every image download runs here on the
                // background thread rather than the UI thread.
                Elements contents = doc.select("div.mobiletext");
                if (contents != null && contents.size() > 0) {
                    newsDetail.setBody(Html.fromHtml(contents.get(0).html(), imgGetter, null));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // This is null only when the fetch threw IOException before the News was created. A
            // page without a matching div gives a News with a null body instead.
            return newsDetail;
        }

        @Override
        protected void onPostExecute(News result) {
            // A null result means the fetch failed, so only the error panel replaces the progress
            // panel.
            if (result == null) {
                progress_linearLayout.setVisibility(View.GONE);
                load_err_Linearlayout.setVisibility(View.VISIBLE);
            } else {
                progress_linearLayout.setVisibility(View.GONE);
                detail_viewswitcher.setVisibility(View.VISIBLE);
                // With no body, the switcher becomes visible together with the error panel, and
                // the text views keep whatever they held before.
                if (result.getBody() == null) {
                    load_err_Linearlayout.setVisibility(View.VISIBLE);
                } else {
                    tvContent.setText(result.getBody());
                    tvTime.setText(result.getTime());
                    tvTitle.setText(result.getTitle());
                    tvLy.setText("新闻来源:" + result.getSummary());
                }
            }
        }

        /**
         * Hides earlier content while loading, which matters when the refresh button runs the task
         * again.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            progress_linearLayout.setVisibility(View.VISIBLE);
            detail_viewswitcher.setVisibility(View.GONE);
        }

    }

    //评论数
    class DetailAsynTask extends AsyncTask<Object, Integer, Object> {

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            btnRight.setText(values[0].toString());
            super.onProgressUpdate(values);
        }

        /**
         * Runs the comment-count request. The count travels back through publishProgress so that
         * onProgressUpdate can write it on the UI thread. The returned 1 is not used.
         */
        @Override
        protected Integer doInBackground(Object... params) {
            try {
                String data = SyncHttp.httpGet((String) params[0], null);
                JSONObject js = new JSONObject(data).getJSONObject("data");
                // data.totalnum must come out of JSONObject as an Integer. A network, parse or
                // cast failure lands in the catch, and the button then shows 0.
                publishProgress((Integer) js.get("totalnum"));
            } catch (Exception e) {
                publishProgress(0);
                e.printStackTrace();
            }

            return 1;
        }

    }

    //手势
    private void regOnDoubleEvent() {
        // The detector only sees events because dispatchTouchEvent forwards each one to it, so gd
        // must exist before the first touch. onCreate builds it at the end.
        gd = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Flipping first means the branch below applies the new state. After an odd number
                // of taps the screen is full-screen, with the title bar and footer hidden.
                isFullScreen = !isFullScreen;
                if (!isFullScreen) {
                    WindowManager.LayoutParams params = getWindow().getAttributes();
                    // FLAG_FULLSCREEN is cleared through the window attributes and
                    // FLAG_LAYOUT_NO_LIMITS is dropped with it, so the status bar and the normal
                    // content bounds come back together.
                    params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    getWindow().setAttributes(params);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                    setTitleViewHide(1);
                    detail_relative_footer.setVisibility(View.VISIBLE);
                } else {
                    WindowManager.LayoutParams params = getWindow().getAttributes();
                    params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    getWindow().setAttributes(params);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                    setTitleViewHide(0);
                    detail_relative_footer.setVisibility(View.GONE);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                                   float velocityX, float velocityY) {
                // A mostly horizontal swipe of more than 200 px in either direction counts. For
                // example, x moving 100→350 with y drifting by 50 closes the screen, and 350→100
                // opens the comment list. A drift of 200 px or more in y does neither.
                if (e1.getX() + 200 < e2.getX() && Math.abs(e1.getY() - e2.getY()) < 200) {
                    finish();
                    overridePendingTransition(R.anim.none, R.anim.push_right_out);
                } else if (e1.getX() - 200 > e2.getX() && Math.abs(e1.getY() - e2.getY()) < 200) {
                    UIHelper.pinglunList(Detail.this, news);
                }
                return true;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every event goes to the detector before normal dispatch, so flings and double taps are
        // seen even over the scroll view. The super result is still returned so that scrolling and
        // clicks keep working.
        gd.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        // Back closes the screen; any other key goes on to the default handling.
        if (keycode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.none, R.anim.push_right_out);
            return true;
        }
        return super.onKeyDown(keycode, event);
    }

    /**
     * Supplies a drawable for each img tag while the body is converted. It runs on the parse
     * task's thread and blocks on the network for each image.
     */
    Html.ImageGetter imgGetter = new Html.ImageGetter() {
        public Drawable getDrawable(String source) {
            Drawable drawable = null;
            // The check uses the text after the last dot and is case-sensitive. "a/b.gif" gets the
            // placeholder without any fetch, "a/b.GIF" is downloaded, and a source with no dot is
            // compared as a whole.
            String type = source.substring(source.lastIndexOf(".") + 1, source.length());
            if (type.equals("gif")) {
                drawable = getResources().getDrawable(R.drawable.list_head_default_image);
            } else {
                if (source.startsWith("/")) {
                    source = "http://app1.news.example" + source;
                }
                try {
                    URL url = new URL(source);
                    Object content = url.getContent();
                    // getContent opens the resource only to check that something comes back. It is
                    // closed if Closeable, and a second stream is opened for decoding.
                    if (content instanceof Closeable) ((Closeable) content).close();
                    if (content != null) {
                        try (InputStream in = new URL(source).openStream()) {
                            drawable = Drawable.createFromStream(in, "image.png");
                        }
                    } else {
                        drawable = getResources().getDrawable(R.drawable.list_head_default_image);
                    }
                    // The decoded drawable must be a BitmapDrawable. Its bitmap is rescaled only
                    // to get a screen-width size for the bounds, so the drawable keeps its own
                    // bitmap and is drawn stretched to that size. Any exception on the way,
                    // including a null bitmap from setBitmapAttr, ends in the placeholder at its
                    // intrinsic size.
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                    Bitmap bm = setBitmapAttr(bitmapDrawable.getBitmap());
                    drawable.setBounds(0, 0, bm.getWidth(), bm.getHeight());
                } catch (Exception e) {
                    drawable = getResources().getDrawable(R.drawable.list_head_default_image);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                }
            }
            return drawable;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the same exit animation as the back key, the title bar and the fling close paths.
        overridePendingTransition(R.anim.none, R.anim.push_right_out);
    }

    /**
     * Scales a bitmap to the full screen width and keeps its aspect ratio. It returns the new
     * bitmap, or null if creation threw. Only the returned bitmap's size is used, by imgGetter.
     */
    public Bitmap setBitmapAttr(Bitmap bitmap) {
        Bitmap tarBmp = null;
        // Resetting the density to the default makes getWidth and getHeight report raw pixel sizes
        // for the ratio below.
        bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        int bmpW = bitmap.getWidth();
        int bmpH = bitmap.getHeight();
        Display display = getWindowManager().getDefaultDisplay();
        int screenWidth = display.getWidth();
        int scaleW = screenWidth;
        // Integer arithmetic truncates. For example, a 400×300 image on a 1080 px wide screen gets
        // 1080×300/400 = 810 px, while a 0-width bitmap would divide by zero.
        int tarHeigth = scaleW * bmpH / bmpW;
        try {
            Bitmap scaleBmp = Bitmap.createScaledBitmap(bitmap, scaleW, tarHeigth, true);
            tarBmp = Bitmap.createBitmap(scaleBmp, 0, 0, scaleW, tarHeigth);
            // At screen width the scaled bitmap is the source itself, which stays on show.
            if (scaleBmp != null && scaleBmp != bitmap && scaleBmp != tarBmp && !scaleBmp.isRecycled()) scaleBmp.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tarBmp;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng session tracking. It is paired with the call in onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void HandleTitleBarEvent(int buttonId) {
        // 0 closes with the slide-out animation. 1 opens the comment list, the same as btnRight
        // and a left fling. Any other id is ignored.
        switch (buttonId) {
            case 0:
                finish();
                overridePendingTransition(R.anim.none, R.anim.push_right_out);
                break;
            case 1:
                UIHelper.pinglunList(Detail.this, news);
                break;
        }
    }
}
