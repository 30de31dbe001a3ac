/*
 * Opens the Weather screen from Main's title bar and checks its list against the same weather feed
 * fetched here directly: the city and text in the head, then six day rows with temperature,
 * weekday, date and icon. The weather bean's static wearthList is cleared first, so the screen
 * fetches fresh data instead of reusing kept data. A synthetic pull-down gesture then checks the
 * refresh header's labels.
 */
package com.talrenex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.cqcb.activity.R;
import com.talrenex.app.AppTestBase;
import com.talrenex.app.bean.URLs;
import com.talrenex.app.common.SyncHttp;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Main's title-bar weather opens the Weather screen with six days. */
public class WeatherTest extends AppTestBase {
	/**
	 * Monday is index 0, so (week + i) % 7 wraps past Sunday: from 星期六 (5), the day with i = 3 is
	 * (5 + 3) % 7 = 1, 星期二.
	 */
	private static final List<String> WEEK = Arrays.asList("星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日");

	@Test
	public void titleBarWeatherListsSixDays() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.weather_relative).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(Weather.class.getName(), next.getComponent().getClassName());
		com.talrenex.app.bean.Weather.wearthList.clear();
		ActivityController<Weather> c = Robolectric.buildActivity(Weather.class, next).setup();
		Weather screen = c.get();
		ListView list = screen.findViewById(R.id.frame_listview_weather);
		// 7 children are the pull-to-refresh header at 0 and six day rows; child 1 is both the
		// head and today's row.
		waitFor(() -> list.getChildCount() == 7);

		JSONObject w = new JSONObject(SyncHttp.httpGet(URLs.weatherUrl, null)).getJSONObject("weatherinfo");
		// date_y holds year, month and day separated by 年, 月 and 日, so splitting on those
		// characters gives the three numbers.
		String[] ymd = w.getString("date_y").split("[年月日]");
		LocalDate day = LocalDate.of(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]));
		int week = WEEK.indexOf(w.getString("week"));
		View head = list.getChildAt(1);
		assertEquals(w.getString("city"), text(head, R.id.city));
		assertEquals(w.getString("img_title1"), text(head, R.id.weather_text));
		for (int i = 0; i < 6; i++) {
			View row = list.getChildAt(i + 1);
			assertEquals(w.getString("temp" + (i + 1)), text(row, R.id.wd));
			assertEquals(WEEK.get((week + i) % 7), text(row, R.id.week));
			assertEquals(day.plusDays(i).format(DateTimeFormatter.ISO_LOCAL_DATE), text(row, R.id.date));
			// today's icon from the h set, the later days' from the d set
			String icon = String.format(i == 0 ? "h%02d" : "d%02d", w.getInt("img" + (2 * i + 1)));
			ImageView image = row.findViewById(R.id.weather_image);
			// Compares the drawable resource id that the shown bitmap was decoded from.
			assertEquals(screen.getResources().getIdentifier(icon, "drawable", screen.getPackageName()),
					shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromResId());
		}

		TextView tips = list.findViewById(R.id.head_tipsTextView);
		long t = SystemClock.uptimeMillis();
		// A move from y 10 to y 400 pulls the header past the point where releasing would refresh,
		// so the release label shows.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 400, 0));
		assertEquals(screen.getString(R.string.pull_to_refresh_release_label), tips.getText().toString());
		// After the finger lifts, the header is back to the pull label with its progress bar
		// hidden.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, 400, 0));
		assertEquals(screen.getString(R.string.pull_to_refresh_pull_label), tips.getText().toString());
		assertEquals(View.GONE, list.findViewById(R.id.head_progressBar).getVisibility());
		backCloses(c);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
