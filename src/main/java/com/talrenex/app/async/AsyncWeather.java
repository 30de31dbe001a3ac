/*
 * Fetches the weather JSON on a background thread and, back on the UI thread, writes today's
 * temperature into the TextView and the matching icon into the ImageView. The views arrive as the
 * first two execute arguments and are kept in fields between the two steps.
 */
package com.talrenex.app.async;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.cqcb.activity.R;
import com.talrenex.app.bean.URLs;
import com.talrenex.app.common.SyncHttp;

import org.json.JSONObject;

/**
 * 标题栏天气: execute(ImageView, TextView, Context) fetches the forecast and shows today's icon
 * (img1, in the h set as on the Weather screen's first row) and temperature (temp1).
 */
public class AsyncWeather extends AsyncTask<Object, Object, String> {
	private ImageView image;
	private TextView text;

	@Override
	protected String doInBackground(Object... params) {
		// The casts need params[0] to be the ImageView and params[1] the TextView; any other order
		// throws ClassCastException on the background thread.
		image = (ImageView) params[0];
		text = (TextView) params[1];
		try {
			return SyncHttp.httpGet(URLs.weatherUrl, null);
		} catch (Exception e) {
			// Any failure returns null, which onPostExecute treats as nothing to show.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Leaves the views as they are when the fetch or the answer fails.
	 */
	@Override
	protected void onPostExecute(String data) {
		if (data == null) {
			return;
		}
		try {
			JSONObject weather = new JSONObject(data).getJSONObject("weatherinfo");
			// The temperature is set before the icon is parsed, so a bad img1 still leaves the new
			// temperature on screen.
			text.setText(weather.getString("temp1"));
			// "99" has no icon; codes 0 to 31 name h00 to h31, whose ids public.xml keeps in a row,
			// and any other code shows h00, as Weather.getImg does.
			String img = weather.getString("img1");
			if (!img.equals("99")) {
				// A non-numeric img1 throws here and is caught below, leaving the old icon.
				int code = Integer.parseInt(img);
				image.setImageResource(R.drawable.h00 + (code >= 0 && code <= 31 ? code : 0));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
