/*
 * Lists weather entries held in the static Weather.wearthList, each a String array. Position 0
 * becomes a header with city, wd, week, date, icon and weather text. Later positions use a smaller
 * row with week, date, wd and icon. Each call inflates a new view.
 */
package com.talrenex.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.cqcb.activity.R;
import com.talrenex.app.bean.Weather;

public class WeatherAdapter extends BaseAdapter {
	
	private Context context = null;
	
	public WeatherAdapter(Context context){
		this.context=context;
	}
	
	@Override
	public int getCount() {
		return Weather.wearthList.size();
	}

	@Override
	public Object getItem(int position) {
		return Weather.wearthList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater=LayoutInflater.from(context);
		View view=null;
		// Index layout: 0 city, 1 wd, 2 week, 3 date, 4 a drawable resource id as a decimal
		// string, 5 weather text. The header reads all six, and the other rows read indexes 1 to
		// 4.
		String[] ws=Weather.wearthList.get(position);
		if(position==0){
			view=inflater.inflate(R.layout.weather_header, null);
			TextView city=(TextView)view.findViewById(R.id.city);
			
			TextView wd=(TextView)view.findViewById(R.id.wd);
			TextView week=(TextView)view.findViewById(R.id.week);
			
			TextView date=(TextView)view.findViewById(R.id.date);
			TextView weather_text=(TextView)view.findViewById(R.id.weather_text);
			ImageView weather_image=(ImageView)view.findViewById(R.id.weather_image);
			city.setText(ws[0]);
			wd.setText(ws[1]);
			week.setText(ws[2]);
			date.setText(ws[3]);
			weather_text.setText(ws[5]);
			// Integer.parseInt throws NumberFormatException if ws[4] is not a decimal integer.
			Bitmap bitmap=BitmapFactory.decodeResource(context.getResources(), Integer.parseInt(ws[4]));
			weather_image.setImageBitmap(bitmap);
		}else{
			view=inflater.inflate(R.layout.weather_list, null);
			TextView week=(TextView)view.findViewById(R.id.week);
			TextView date=(TextView)view.findViewById(R.id.date);
			TextView wd=(TextView)view.findViewById(R.id.wd);
			ImageView weather_image=(ImageView)view.findViewById(R.id.weather_image);
			week.setText(ws[2]);
			date.setText(ws[3]);
			wd.setText(ws[1]);
			Bitmap bitmap=BitmapFactory.decodeResource(context.getResources(), Integer.parseInt(ws[4]));
			weather_image.setImageBitmap(bitmap);
		}
		return view;
	}

}
