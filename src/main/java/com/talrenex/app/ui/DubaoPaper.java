/*
 * Shows the day's newspaper as page images stored on disk, turned one at a time in a CurlView.
 * onCreate lists the image files in the folder for the shared date, sorts them and keeps their
 * paths in sl. The bitmap provider and the full-screen viewer both read sl through the CurlView's
 * current index. A background task fetches the date when none is stored and appends section titles
 * to dList, which the title popup shows. The current page index is handed across configuration
 * changes through onRetainNonConfigurationInstance.
 */
package com.talrenex.app.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import com.app.cqcb.activity.R;
import com.talrenex.app.bean.FilePath;
import com.talrenex.app.bean.URLs;
import com.talrenex.app.common.StaticVariable;
import com.talrenex.app.common.SyncHttp;
import com.talrenex.app.widget.CurlView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 读报
 *
 */
public class DubaoPaper extends Activity {
	private LinearLayout dubaoPaper;
	/**
	 * Shown in place of dubaoPaper when the page folder cannot be listed.
	 */
	private LinearLayout dubaoException;
	/**
	 * Page image paths in sorted order; position i is the page the CurlView draws at index i.
	 */
	private List<String> sl = new ArrayList<String>();
	/**
	 * Appended to by the background task while the UI thread reads it; the copy-on-write list lets
	 * each read iterate a snapshot.
	 */
	private List<HashMap<String, String>> dList = new CopyOnWriteArrayList<HashMap<String, String>>();
	private PhotoViewAttacher mAttacher;

	/**
	 * Decode options shared by the page provider and the full-screen view, set once in onCreate.
	 */
	private BitmapFactory.Options opts = new BitmapFactory.Options();
	/**
	 * Screen size in pixels from getMetrics, used for the title popup offset and the zoom
	 * attacher.
	 */
	private int PM_X, PM_Y;// 分辨率
	private CurlView mCurlView;
	private PopupWindow listpo, fullPo;
	private ImageView mImageView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dubaopaper);
		getMetrics();// 获取当前分辨率

		dubaoPaper = (LinearLayout) findViewById(R.id.dubaopaper_linearLayout);
		dubaoException = (LinearLayout) findViewById(R.id.dubaopaper_exception);

		// Applies to every decode that uses opts, so pages and the full-screen image are both
		// subsampled.
		opts.inSampleSize = 3;

		// Starts at page 0 on a fresh launch; after a configuration change it is the Integer
		// returned by onRetainNonConfigurationInstance.
		int index = 0;
		if (getLastNonConfigurationInstance() != null) {
			index = (Integer) getLastNonConfigurationInstance();
		}
		mCurlView = (CurlView) findViewById(R.id.curl);
		mCurlView.setBitmapProvider(new BitmapProvider());
		mCurlView.setSizeChangedObserver(new SizeChangedObserver());
		mCurlView.setCurrentIndex(index);
		mCurlView.setBackgroundColor(0xFF202830);

		try {
			// The folder name is the date with hyphens removed, so "yyyy-MM-dd" becomes
			// "yyyyMMdd". If DUBAODATE is still null here, replaceAll throws and the exception
			// layout is shown. The task started below fetches the date only after this listing,
			// and then recreates the screen to list the pages again.
			File dir = new File(FilePath.dubaoimage + "/"
					+ StaticVariable.DUBAODATE.replaceAll("-", ""));
			// listFiles returns null when the folder does not exist, and Arrays.asList then
			// throws, which also lands in the catch below.
			List<File> fileslist = Arrays.asList(dir.listFiles());
			// Directories sort first, then files by String.compareTo on the name, so page order
			// needs equal-width numbers: "p02" sorts before "p10", but "p2" sorts after "p10".
			Collections.sort(fileslist, new Comparator<File>() {
				public int compare(File o1, File o2) {
					if (o1.isDirectory() && o2.isFile())
						return -1;
					if (o1.isFile() && o2.isDirectory())
						return 1;
					return o1.getName().compareTo(o2.getName());
				}
			});

			for (File f : fileslist) {
				System.out.println(f.getName());
				// The full path is stored so the provider and the full-screen view can decode it
				// directly.
				sl.add(f.getPath());
			}
		} catch (Exception e) {
			dubaoPaper.setVisibility(View.GONE);
			dubaoException.setVisibility(View.VISIBLE);
		}

		Button fullButton = (Button) findViewById(R.id.all);
		fullButton.setOnClickListener(new FullScreeOnClickListener());

		Button titleButton = (Button) findViewById(R.id.cell);
		titleButton.setOnClickListener(new TitleListOnClickListener());

		// The task records at construction whether a date existed, so it must be created after the
		// listing above has used that date.
		DubaoAsynTask dtask = new DubaoAsynTask();
		dtask.execute();

		Button textversionButton = (Button) findViewById(R.id.textversion);
		// This button and the back button close the screen with the same slide-out to the right.
		textversionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.none, R.anim.push_right_out);
			}
		});
		Button backButton = (Button) findViewById(R.id.back);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.none, R.anim.push_right_out);
			}
		});
		// Counted on every creation, including after the task recreates the screen.
		MobclickAgent.onEvent(this,"dubaoimage_list");
	}

	private void getMetrics() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		PM_X = dm.widthPixels;
		PM_Y = dm.heightPixels;
	}

	@Override
	public void onPause() {
		super.onPause();
		mCurlView.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		mCurlView.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The index comes back from getLastNonConfigurationInstance in the next onCreate.
		return mCurlView.getCurrentIndex();
	}

	/**
	 * Bitmap provider.
	 */
	private class BitmapProvider implements CurlView.BitmapProvider {

		/**
		 * Draws page index onto a white width by height bitmap, inside a 7-pixel margin and a
		 * 3-pixel grey frame, scaled to fit with its aspect ratio kept and centred.
		 */
		@Override
		public Bitmap getBitmap(int width, int height, int index) {
			Bitmap bitmap = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(0xFFFFFFFF);
			Canvas canvas = new Canvas(bitmap);
			// The file is decoded again on each call; index stays below getBitmapCount, which is
			// sl's size.
			Drawable d = new BitmapDrawable(BitmapFactory.decodeFile(
					sl.get(index), opts));

			int margin = 7;
			int border = 3;
			Rect r = new Rect(margin, margin, width - margin, height - margin);

			// Example: width 600, height 1000 gives r 586 by 986; imageWidth is 580, and a
			// 1000x1500 image gets imageHeight 870, which fits under 980, so the width is kept.
			int imageWidth = r.width() - (border * 2);
			int imageHeight = imageWidth * d.getIntrinsicHeight()
					/ d.getIntrinsicWidth();
			// If the height does not fit, the height is fixed and the width follows instead: a
			// 1000x2000 image first gives 1160, above 980, so it becomes 980 high and 490 wide.
			if (imageHeight > r.height() - (border * 2)) {
				imageHeight = r.height() - (border * 2);
				imageWidth = imageHeight * d.getIntrinsicWidth()
						/ d.getIntrinsicHeight();
			}

			// r.width() and r.height() are read before their edges change. For 580x870 in 586x986,
			// left stays 7 and right becomes 593, while top moves to 62 and bottom to 938.
			r.left += ((r.width() - imageWidth) / 2) - border;
			r.right = r.left + imageWidth + border + border;
			r.top += ((r.height() - imageHeight) / 2) - border;
			r.bottom = r.top + imageHeight + border + border;

			Paint p = new Paint();
			p.setColor(0xFFC0C0C0);
			// The grey rectangle is filled first, then r shrinks by the border so the image covers
			// all but a 3-pixel grey edge.
			canvas.drawRect(r, p);
			r.left += border;
			r.right -= border;
			r.top += border;
			r.bottom -= border;

			d.setBounds(r);
			d.draw(canvas);

			return bitmap;
		}

		@Override
		public int getBitmapCount() {
			// Zero when the folder listing failed.
			return sl.size();
		}
	}

	/**
	 * Reads the server's ret code and, when it is 0, appends one map per readpaperlist entry to
	 * dList. Returns 1 on a network or parse failure; entries added before a failure stay in
	 * dList.
	 */
	public int getDubaoData(String url) {
		int ret = 1;
		try {
			String data = SyncHttp.httpGet(url, "");
			JSONObject jsonObject = new JSONObject(data);
			ret = jsonObject.getInt("ret");
			if (ret == 0) {
				JSONObject dataJson = jsonObject.getJSONObject("data");
				JSONArray list = dataJson.getJSONArray("readpaperlist");
				for (int j = 0; j < list.length(); j++) {
					JSONObject readObject = (JSONObject) list.opt(j);
					HashMap<String, String> hashMap = new HashMap<String, String>();
					// Title shown in the popup, as "Alias: versionname".
					hashMap.put("versionname", readObject.getString("Alias")
							+ ": " + readObject.getString("versionname"));
					String read = readObject.getString("classimg");
					// String.replace changes every occurrence, so "/pic/brief_1.jpg" becomes
					// "/bigpic/pdf_1.jpg".
					read = read.replace("pic", "bigpic");
					read = read.replace("brief", "pdf");
					hashMap.put("classimg", read);
					// Each call appends; dList is never cleared here.
					dList.add(hashMap);
				}
			}
		} catch (UnknownHostException e) {
			ret = 1;
		} catch (Exception e) {
			ret = 1;
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 读报异步加载
	 */
	class DubaoAsynTask extends AsyncTask<Object, Integer, Object> {
		// Whether onCreate had the date to list the pages with.
		private final boolean listed = StaticVariable.DUBAODATE != null
				&& !StaticVariable.DUBAODATE.equals("");

		@Override
		protected void onPostExecute(Object result) {
			// Recreates only when the date was missing at listing time and has since been stored,
			// and not if the screen is already closing.
			if (!listed && StaticVariable.DUBAODATE != null && !isFinishing()) {
				recreate();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected Integer doInBackground(Object... params) {
			try {

				// The fetched date is kept in the static field, so a later task in the same
				// process skips this request.
				if (StaticVariable.DUBAODATE == null
						|| StaticVariable.DUBAODATE.equals("")) {
					String dubaoDate = SyncHttp.httpGet(URLs.dubaoDateUrl, "");
					JSONObject jsonObject = new JSONObject(dubaoDate);
					JSONArray dateJSONArray = jsonObject
							.getJSONArray("data");

					StaticVariable.DUBAODATE = (String) dateJSONArray.opt(0);
				}
				// The date goes into the query with its hyphens, unlike the folder name.
				getDubaoData(URLs.dubaoUrl + "?date="
						+ StaticVariable.DUBAODATE);
			} catch (Exception e) {

			}
			return 1;
		}
	}

	private class SizeChangedObserver implements CurlView.SizeChangedObserver {
		@Override
		public void onSizeChanged(int w, int h) {
			// Wider than tall uses view mode 2 with margins of .1 and .05; square or taller uses
			// mode 1 with no margins.
			if (w > h) {

				mCurlView.setViewMode(2);
				mCurlView.setMargins(.1f, .05f, .1f, .05f);

			} else {

				mCurlView.setViewMode(1);
				mCurlView.setMargins(.0f, .0f, .0f, .0f);
			}
		}
	}

	private class TitleListOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			LayoutInflater mLayoutInflater = DubaoPaper.this
					.getLayoutInflater();
			View woLayout = mLayoutInflater.inflate(
					R.layout.dubaoimage_titlelist, null);

			// The popup is built only on the first click and reused afterwards, with the list
			// that it shows.
			if (listpo == null)
				listpo = new PopupWindow(woLayout, LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT, true);
			listpo.setBackgroundDrawable(new BitmapDrawable());
			listpo.setFocusable(true);
			// Anchored below the cell button, shifted right by the screen width and down one
			// pixel.
			listpo.showAsDropDown(findViewById(R.id.cell), PM_X, 1);

			// Looked up in the popup's own content, because after the first click woLayout is
			// inflated but never shown.
			ListView listView = (ListView) listpo.getContentView()
					.findViewById(R.id.titlelist);

			// A copy: the task may still be adding titles.
			SimpleAdapter adapter = new SimpleAdapter(DubaoPaper.this,
					new ArrayList<HashMap<String, String>>(dList),
					R.layout.dubaoimagelist_item, new String[] { "versionname" },
					new int[] { R.id.title });
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapt, View view,
						int pos, long id) {
					// The row position is used directly as a page index in sl's sorted order.
					mCurlView.setCurrentIndex(pos);
					listpo.dismiss();
				}
			});
		}
	}

	private class FullScreeOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			LayoutInflater mLayoutInflater = DubaoPaper.this
					.getLayoutInflater();
			View woLayout = mLayoutInflater.inflate(
					R.layout.dubaoimage_fullscree, null);
			// A new full-screen popup and layout are built on every click.
			fullPo = new PopupWindow(woLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
			fullPo.setBackgroundDrawable(new BitmapDrawable());
			fullPo.showAtLocation((View) DubaoPaper.this.findViewById(R.id.dubao),
					Gravity.CENTER, 0, 0);

			mImageView = (ImageView) woLayout.findViewById(R.id.iv_photo);
			mAttacher = new PhotoViewAttacher(mImageView, PM_X / 2, PM_Y / 2);

			// Decoded at a third of its size, as the pages are, since a full scan can run out
			// of memory.
			mImageView.setImageBitmap(BitmapFactory.decodeFile(sl
					.get(mCurlView.getCurrentIndex()), opts));

			Button backButton = (Button) woLayout.findViewById(R.id.back);
			backButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Checked so a tap after the popup has closed does nothing.
					if (fullPo.isShowing())
						fullPo.dismiss();
				}
			});

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
		overridePendingTransition(R.anim.none, R.anim.push_right_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and closes the screen with the slide-out.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.none, R.anim.push_right_out);
			return true;
		}
		// Any other key goes on to the default handling.
		return super.onKeyDown(keyCode, event);
	}
}
