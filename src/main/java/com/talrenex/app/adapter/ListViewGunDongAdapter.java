/*
 * Shows a list of News items, each with a title, time, summary and an optional image fetched
 * through BitmapManager. getView inflates the row layout on every call and fills it from
 * listItems. A bracketed lead-in in the summary is colored red, and items already clicked get a
 * grey title.
 */
package com.talrenex.app.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.cqcb.activity.R;
import com.talrenex.app.bean.News;
import com.talrenex.app.common.BitmapManager;

import java.util.List;

/**
 * 滚动新闻Adapter
 * 
 */
public class ListViewGunDongAdapter extends BaseAdapter {

	// 全局Context
	private Context context;

	// 视图容器
	private LayoutInflater listContainer;

	// ListView显示的布局
	private int resource;

	private List<News> listItems;

	private BitmapManager bmpManager;

	public ListViewGunDongAdapter(Context context, List<News> gunDongData,
			int resource) {
		this.context = context;
		listContainer = LayoutInflater.from(context);
		this.resource = resource;
		this.listItems = gunDongData;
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
		News gd = listItems.get(position);
		// A new view is inflated for each row instead of reusing convertView, so any state left on
		// a recycled view is discarded.
		convertView = listContainer.inflate(resource, null);
		ListItemView listItemView = new ListItemView();
		listItemView.content = (TextView) convertView
				.findViewById(R.id.gundong_listitem_content);
		listItemView.title = (TextView) convertView
				.findViewById(R.id.gundong_listitem_title);
		listItemView.time = (TextView) convertView
				.findViewById(R.id.gundong_time);
		listItemView.flag = (ImageView) convertView
				.findViewById(R.id.gundong_listitem_image);
		convertView.setTag(listItemView);

		// Clicked items get a grey title; others keep the layout's default color.
		if (gd.isIsclicked()) {
			listItemView.title.setTextColor(0xff5a5a5a);
		}

		listItemView.time.setText(gd.getTime());
		listItemView.title.setText(gd.getTitle());

		String content = gd.getSummary();
		SpannableStringBuilder ssb = new SpannableStringBuilder(content);
		// Colors from the first 【 through the first 】 after it, inclusive, hence the +1. For
		// "【快讯】abc" the span is 0 to 4; a 】 before the first 【 is skipped.
		if (content.indexOf("【") >= 0 && content.indexOf("】", content.indexOf("【")) >= 0) {
			ssb.setSpan(
					new ForegroundColorSpan(Color.parseColor("#B40001")),
					content.indexOf("【"),
					content.indexOf("】", content.indexOf("【")) + 1,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			listItemView.content.setText(ssb);
		} else {
			listItemView.content.setText(content);
		}
		// The News object is kept in the title view's tag and, when an image is shown, in the
		// image view's tag as well.
		listItemView.title.setTag(gd);
		// An empty image URL leaves flag at the layout's own visibility; a non-empty one makes it
		// visible and loads the bitmap into it.
		if (!gd.getImgurl().equals("")) {
			listItemView.flag.setVisibility(View.VISIBLE);
			bmpManager.loadBitmap(gd.getImgurl(), listItemView.flag);
			listItemView.flag.setTag(gd);
		}
		return convertView;
	}

	/**
	 * Holder for a row's views, stored as the row's tag. Because rows are always re-inflated, the
	 * tag is written but never read in this adapter.
	 */
	static class ListItemView { // 自定义控件集合
		public TextView content;
		public TextView title;
		public TextView time;
		public ImageView flag;
	}

}
