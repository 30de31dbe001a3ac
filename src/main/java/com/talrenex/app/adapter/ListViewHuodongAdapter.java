/*
 * Shows a list of Huodong entries, each with a date, a shortened title and an image loaded by
 * BitmapManager. Each getView call inflates a fresh row from imageResource and fills it from
 * listItems.
 */
package com.talrenex.app.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.cqcb.activity.R;
import com.talrenex.app.bean.Huodong;
import com.talrenex.app.common.BitmapManager;
import com.talrenex.app.common.StringUtils;

import java.util.List;

/**
 * 活动Adapter
 * 
 */
public class ListViewHuodongAdapter extends BaseAdapter {

	// 全局Context
	private Context context;

	// 视图容器
	private LayoutInflater listContainer;

	// ListView显示的布局
	private int imageResource;

	private List<Huodong> listItems;

	private BitmapManager bmpManager;

	public ListViewHuodongAdapter(Context context, List<Huodong> huodongData,
			int imageResource) {
		this.context = context;
		listContainer = LayoutInflater.from(context);
		this.imageResource = imageResource;
		this.listItems = huodongData;
		bmpManager = new BitmapManager(context, BitmapFactory.decodeResource(
				context.getResources(), R.drawable.list_item_default_image));
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Huodong hd = listItems.get(position);
		// convertView is replaced by a new inflation on every call.
		convertView = listContainer.inflate(imageResource, null);
		ListItemView listItemView = new ListItemView();
		listItemView.title = (TextView) convertView
				.findViewById(R.id.huodong_title);
		listItemView.time = (TextView) convertView
				.findViewById(R.id.huodong_time);
		listItemView.flag = (ImageView) convertView
				.findViewById(R.id.huodong_image);
		convertView.setTag(listItemView);

		// The raw time goes through StringUtils.toCNDate before it is displayed.
		String time = StringUtils.toCNDate(hd.getTime());
		listItemView.time.setText(time);
		String title = hd.getTitle();
		// Titles longer than 12 characters are cut to 12 and given an ellipsis: a 15-character
		// title shows its first 12 characters plus "...", 15 characters in all. A title of exactly
		// 12 characters is left as it is.
		if (title.length() > 12) {
			title = title.substring(0, 12) + "...";
		}
		listItemView.title.setText(title);

		listItemView.title.setTag(hd);
		// With an empty image URL no load is started, and the image view keeps whatever the layout
		// defines.
		if (!hd.getImgUrl().equals("")) {
			bmpManager.loadBitmap(hd.getImgUrl(), listItemView.flag);
			listItemView.flag.setTag(hd);
		}
		return convertView;
	}

	static class ListItemView { // 自定义控件集合
		public TextView address;
		public TextView title;
		public TextView time;
		public ImageView flag;
	}

}
