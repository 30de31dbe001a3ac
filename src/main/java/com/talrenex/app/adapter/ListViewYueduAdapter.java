/*
 * Shows a list of News items in two row styles chosen by getState. State 3 uses recommendResource
 * with only a title and an image. Other states use listitemResource with a title, summary and
 * time, plus an image for state 2. A fresh view is inflated on each call, and BitmapManager loads
 * any image.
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
import com.talrenex.app.bean.News;
import com.talrenex.app.common.BitmapManager;

import java.util.List;

/**
 * 阅读Adapter
 * 
 */
public class ListViewYueduAdapter extends BaseAdapter {

	// 全局Context
	private Context context;

	// 视图容器
	private LayoutInflater listContainer;

	// ListView显示的布局
	private int listitemResource;

	// 推荐布局显示的布局
	private int recommendResource;

	private List<News> listItems;

	private BitmapManager bmpManager;

	public ListViewYueduAdapter(Context context, List<News> yueduData,
			int recommendResource, int listitemResource) {
		this.context = context;
		listContainer = LayoutInflater.from(context);
		this.listitemResource = listitemResource;
		this.recommendResource = recommendResource;
		this.listItems = yueduData;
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
		News yd = listItems.get(position);
		ListItemView listItemView = null;
		// For example, state 2 gets the full row plus the image; any other state except 3 gets the
		// full row with the image left as the layout sets it.
		if (yd.getState() != 3) {
			convertView = listContainer.inflate(listitemResource, null);
			listItemView = new ListItemView();
			listItemView.content = (TextView) convertView
					.findViewById(R.id.yuedu_content);
			listItemView.title = (TextView) convertView
					.findViewById(R.id.yuedu_title);
			listItemView.flag = (ImageView) convertView
					.findViewById(R.id.yuedu_image);
			listItemView.time = (TextView) convertView
					.findViewById(R.id.yuedu_time);
			convertView.setTag(listItemView);

			listItemView.title.setText(yd.getTitle());
			listItemView.content.setText(yd.getSummary());
			listItemView.title.setTag(yd);
			listItemView.time.setText(yd.getTime());
			// Clicked items show a grey title.
			if (yd.isIsclicked()) {
				listItemView.title.setTextColor(0xff808080);
			}

			if (yd.getState() == 2) {
				listItemView.flag.setVisibility(View.VISIBLE);
				bmpManager.loadBitmap(yd.getImgurl(), listItemView.flag);
				listItemView.flag.setTag(yd);
			}

		} else {
			// 推荐条目
			convertView = listContainer.inflate(recommendResource, null);
			// Recommend rows never get the holder set as the view's tag, and their image is loaded
			// for any URL, including an empty one.
			listItemView = new ListItemView();
			listItemView.title = (TextView) convertView
					.findViewById(R.id.yuedu_title);
			listItemView.flag = (ImageView) convertView
					.findViewById(R.id.yuedu_image);
			listItemView.title.setText(yd.getTitle());
			listItemView.title.setTag(yd);
			bmpManager.loadBitmap(yd.getImgurl(), listItemView.flag);
			listItemView.flag.setTag(yd);
		}
		return convertView;
	}

	/**
	 * Holder for a row's views; recommend rows fill only title and flag.
	 */
	static class ListItemView { // 自定义控件集合
		public TextView content;
		public TextView title;
		public TextView time;
		public ImageView flag;
	}
}
