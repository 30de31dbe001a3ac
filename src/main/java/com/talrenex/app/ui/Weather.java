/*
 * Screen that shows a six-day forecast list. onCreate binds WeatherAdapter and starts
 * AsyncWeather. AsyncWeather fetches the forecast JSON off the UI thread with SyncHttp and hands
 * the raw text to onProgressUpdate through publishProgress. On the UI thread, onProgressUpdate
 * parses the text, rebuilds the static list com.talrenex.app.bean.Weather.wearthList as six
 * String[6] rows and notifies the adapter. The helpers getImg and getWeek turn icon codes into
 * drawable ids and step the weekday for each following row.
 */
package com.talrenex.app.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;

import com.app.cqcb.activity.R;
import com.talrenex.app.adapter.WeatherAdapter;
import com.talrenex.app.bean.URLs;
import com.talrenex.app.common.SpecifiedDate;
import com.talrenex.app.common.SyncHttp;
import com.talrenex.app.widget.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 天气
 */
public class Weather extends BaseActivity {
	//天气listview
	private PullToRefreshListView weather_listview;
	
	//天气adapter
	private WeatherAdapter wAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.weather, R.drawable.titlebar_bg);
		setTitleBar(R.drawable.back_selector, "", null);
		setTitle("天气");
		weather_listview = (PullToRefreshListView)findViewById(R.id.frame_listview_weather);
		wAdapter = new WeatherAdapter(this);
		weather_listview.setAdapter(wAdapter);
		// The forecast is fetched once per onCreate; nothing else in this class starts another
		// AsyncWeather.
		AsyncWeather aw = new AsyncWeather();
		aw.execute();
		
		// The refresh callback only ends the pull indicator and leaves the list data as it is.
		weather_listview.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				weather_listview.onRefreshComplete();
			}
		});
	}
	
	/**
	 * Back closes the screen; any other key goes on to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			// Applies the slide-out animation for this back-key exit.
			overridePendingTransition(R.anim.none,
					R.anim.push_right_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Asks for the same slide-out animation again as the activity is destroyed.
		overridePendingTransition(R.anim.none,
				R.anim.push_right_out);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Id 0 finishes the screen without the explicit animation the back key uses.
	 */
	protected void HandleTitleBarEvent(int buttonId) {
		switch (buttonId) {
		case 0:
			finish();
			break;
		}
	}
	
	/**
	 * Only doInBackground and onProgressUpdate do work here; the pre and post hooks just call
	 * super.
	 */
	class AsyncWeather extends AsyncTask<Object, Object, Object> {
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Runs on the UI thread because doInBackground calls publishProgress, so changing the list
		 * and the adapter here is allowed. values[0] is the response body.
		 */
		protected void onProgressUpdate(Object... values) {
			try {
				String data = (String)values[0] ;
				JSONObject js = new JSONObject(data);
				JSONObject weather = js.getJSONObject("weatherinfo");
				String city = weather.getString("city");
				String week = weather.getString("week");
				// date_y has the form Y年M月D日. Splitting on 年 gives [Y, "M月D日"], then 月 gives [M,
				// "D日"], then 日 gives [D].
				String date = weather.getString("date_y") ;
				String[] t1 = date.split("年");
				String[] t2 = t1[1].split("月");
				String[] t3 = t2[1].split("日");
				// GregorianCalendar months are zero-based, so M - 1 is passed; for example, month
				// 5 becomes calendar month 4.
				Calendar calendar = new GregorianCalendar(Integer.parseInt(t1[0]),Integer.parseInt(t2[0])-1,Integer.parseInt(t3[0]));
				Date d = calendar.getTime();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				// The yyyy-MM-dd string is the base date that getSpecifiedDayAfter offsets by 0 to
				// 5 for the six rows.
				String specifiedDay = sdf.format(d);
				// The static list is cleared first, so the size check below always passes on the
				// UI thread and the list never holds more than six rows.
				com.talrenex.app.bean.Weather.wearthList.clear();
				if(com.talrenex.app.bean.Weather.wearthList.size() == 0){
						 // Row layout: [0] city, [1] temperature, [2] weekday name, [3] date
						 // string, [4] drawable id as a decimal string, [5] icon title.
						 String[] day1=new String[6];//	1
						 String[] day2=new String[6];//	2
						 String[] day3=new String[6];//	3
						 String[] day4=new String[6];// 4
						 String[] day5=new String[6];// 5
						 String[] day6=new String[6];// 6
						 day1[0]=city;
						 day1[1]=weather.getString("temp1");
						 day1[2]=week;
						 day1[3]=SpecifiedDate.getSpecifiedDayAfter(specifiedDay,0);
						 // Only the first day uses img1 with ishead true, which selects the h
						 // drawables. The later days read img3, img5 and so on up to img11 with
						 // the d drawables.
						 day1[4] = Integer.toString(getImg(weather.getString("img1"),true));
						 day1[5]=weather.getString("img_title1");
						 // week moves forward after each row, so the next row gets the following
						 // weekday.
						 week = getWeek(week);
						 com.talrenex.app.bean.Weather.wearthList.add(day1);
						 
						 day2[0]=city;
						 day2[1]=weather.getString("temp2");
						 day2[2]=week;
						 day2[3]=SpecifiedDate.getSpecifiedDayAfter(specifiedDay,1);
						 day2[4] = Integer.toString(getImg(weather.getString("img3"),false));
						 day2[5]=weather.getString("img_title3");
						 week = getWeek(week);
						 com.talrenex.app.bean.Weather.wearthList.add(day2);

						 day3[0]=city;
						 day3[1]=weather.getString("temp3");
						 day3[2]=week;
						 day3[3]=SpecifiedDate.getSpecifiedDayAfter(specifiedDay,2);
						 day3[4] = Integer.toString(getImg(weather.getString("img5"),false));
						 day3[5]=weather.getString("img_title5");
						 week = getWeek(week);
						 com.talrenex.app.bean.Weather.wearthList.add(day3);

						 day4[0]=city;
						 day4[1]=weather.getString("temp4");
						 day4[2]=week;
						 day4[3]=SpecifiedDate.getSpecifiedDayAfter(specifiedDay,3);
						 day4[4] = Integer.toString(getImg(weather.getString("img7"),false));
						 day4[5]=weather.getString("img_title7");
						 week = getWeek(week);
						 com.talrenex.app.bean.Weather.wearthList.add(day4);

						 day5[0]=city;
						 day5[1]=weather.getString("temp5");
						 day5[2]=week;
						 day5[3]=SpecifiedDate.getSpecifiedDayAfter(specifiedDay,4);
						 day5[4] = Integer.toString(getImg(weather.getString("img9"),false));
						 day5[5]=weather.getString("img_title9");
						 week = getWeek(week);
						 com.talrenex.app.bean.Weather.wearthList.add(day5);

						 day6[0]=city;
						 day6[1]=weather.getString("temp6");
						 day6[2]=week;
						 day6[3]=SpecifiedDate.getSpecifiedDayAfter(specifiedDay,5);
						 day6[4] = Integer.toString(getImg(weather.getString("img11"),false));
						 day6[5]=weather.getString("img_title11");
						 week = getWeek(week);
						 com.talrenex.app.bean.Weather.wearthList.add(day6);
						 
						 // The adapter is notified once, after all six rows are in the list.
						 wAdapter.notifyDataSetChanged();
					 }
				
		    } catch (JSONException e) {
				// A missing key stops the fill partway: rows already added stay in the list, and
				// notifyDataSetChanged is not reached.
				e.printStackTrace();
			}
			super.onProgressUpdate(values);
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				// Any failure here is only printed and nothing is published, so the static list
				// keeps whatever it held before.
				String data = SyncHttp.httpGet(URLs.weatherUrl , null);
				publishProgress(data);
			}catch(Exception e) {
				e.printStackTrace();
			}
			return 1;
		}
		
		/**
		 * Maps an icon code to a drawable id. "99" leaves the result at 0. Codes 0 to 31 pick the
		 * matching h or d drawable, and any other integer falls back to h00 or d00. For example,
		 * "7" with ishead true gives R.drawable.h07.
		 */
		public int getImg(String img,boolean ishead){
			int res = 0 ;
			if(ishead){
				if (!img.equals("99")) {
					switch(Integer.parseInt(img)){
					case 0:
						res = R.drawable.h00;
						break;
					case 1:
						res = R.drawable.h01;
						break;
					case 2:
						res = R.drawable.h02;
						break;
					case 3:
						res = R.drawable.h03;
						break;
					case 4:
						res = R.drawable.h04;
						break;
					case 5:
						res = R.drawable.h05;
						break;
					case 6:
						res = R.drawable.h06;
						break;
					case 7:
						res = R.drawable.h07;
						break;
					case 8:
						res = R.drawable.h08;
						break;
					case 9:
						res = R.drawable.h09;
						break;
					case 10:
						res = R.drawable.h10;
						break;
					case 11:
						res = R.drawable.h11;
						break;
					case 12:
						res = R.drawable.h12;
						break;
					case 13:
						res = R.drawable.h13;
						break;
					case 14:
						res = R.drawable.h14;
						break;
					case 15:
						res = R.drawable.h15;
						break;
					case 16:
						res = R.drawable.h16;
						break;
					case 17:
						res = R.drawable.h17;
						break;
					case 18:
						res = R.drawable.h18;
						break;
					case 19:
						res = R.drawable.h19;
						break;
					case 20:
						res = R.drawable.h20;
						break;
					case 21:
						res = R.drawable.h21;
						break;
					case 22:
						res = R.drawable.h22;
						break;
					case 23:
						res = R.drawable.h23;
						break;
					case 24:
						res = R.drawable.h24;
						break;
					case 25:
						res = R.drawable.h25;
						break;
					case 26:
						res = R.drawable.h26;
						break;
					case 27:
						res = R.drawable.h27;
						break;
					case 28:
						res = R.drawable.h28;
						break;
					case 29:
						res = R.drawable.h29;
						break;
					case 30:
						res = R.drawable.h30;
						break;
					case 31:
						res = R.drawable.h31;
						break;
					default:
						res = R.drawable.h00;
						break;
				}}}	else{
					// The same mapping as above, but over the d drawables.
					if (!img.equals("99")) {
						switch(Integer.parseInt(img)){
						case 0:
							res = R.drawable.d00;
							break;
						case 1:
							res = R.drawable.d01;
							break;
						case 2:
							res = R.drawable.d02;
							break;
						case 3:
							res = R.drawable.d03;
							break;
						case 4:
							res = R.drawable.d04;
							break;
						case 5:
							res = R.drawable.d05;
							break;
						case 6:
							res = R.drawable.d06;
							break;
						case 7:
							res = R.drawable.d07;
							break;
						case 8:
							res = R.drawable.d08;
							break;
						case 9:
							res = R.drawable.d09;
							break;
						case 10:
							res = R.drawable.d10;
							break;
						case 11:
							res = R.drawable.d11;
							break;
						case 12:
							res = R.drawable.d12;
							break;
						case 13:
							res = R.drawable.d13;
							break;
						case 14:
							res = R.drawable.d14;
							break;
						case 15:
							res = R.drawable.d15;
							break;
						case 16:
							res = R.drawable.d16;
							break;
						case 17:
							res = R.drawable.d17;
							break;
						case 18:
							res = R.drawable.d18;
							break;
						case 19:
							res = R.drawable.d19;
							break;
						case 20:
							res = R.drawable.d20;
							break;
						case 21:
							res = R.drawable.d21;
							break;
						case 22:
							res = R.drawable.d22;
							break;
						case 23:
							res = R.drawable.d23;
							break;
						case 24:
							res = R.drawable.d24;
							break;
						case 25:
							res = R.drawable.d25;
							break;
						case 26:
							res = R.drawable.d26;
							break;
						case 27:
							res = R.drawable.d27;
							break;
						case 28:
							res = R.drawable.d28;
							break;
						case 29:
							res = R.drawable.d29;
							break;
						case 30:
							res = R.drawable.d30;
							break;
						case 31:
							res = R.drawable.d31;
							break;
						default:
							res = R.drawable.d00;
							break;
					}}
					
				}
			return res;
		}
		
		/**
		 * Returns the weekday after the given Chinese weekday name, wrapping 星期日 to 星期一. Any other
		 * input gives an empty string, and an empty string then stays empty for every later row.
		 */
		public String getWeek(String week){
			String w = "";
			if(week.equals("星期一")){
				w = "星期二";
			}else if(week.equals("星期二")){
				w = "星期三";
			}else if(week.equals("星期三")){
				w = "星期四";
			}else if(week.equals("星期四")){
				w = "星期五";
			}else if(week.equals("星期五")){
				w = "星期六";
			}else if(week.equals("星期六")){
				w = "星期日";
			}else if(week.equals("星期日")){
				w = "星期一";
			}
			return w ;
		}
	}
	
	
}
