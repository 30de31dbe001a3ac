/*
 * Shows comments from listItems, each with an author, content and date. getView reuses
 * convertView: the first time a row is built, its TextViews are looked up once and kept in a
 * ListItemView tag. Later calls read that tag back and only rebind the text.
 */
package com.talrenex.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.app.cqcb.activity.R;
import com.talrenex.app.bean.Pinglun;

import java.util.List;

/**
 * 评论Adapter
 * 
 */

public class ListViewPinglunAdapter extends BaseAdapter {

	// 全局Context
	private Context context;

	// 视图容器
	private LayoutInflater listContainer;

	private int resource;

	private List<Pinglun> listItems;

	public ListViewPinglunAdapter(Context context, List<Pinglun> lvPinglunData,
			int resource) {
		this.context = context;
		listContainer = LayoutInflater.from(context);
		this.resource = resource;
		this.listItems = lvPinglunData;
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
		ListItemView listItemView = null;
		// The cast assumes any recycled view was created by this branch, so its tag holds a
		// ListItemView.
		if (convertView == null) {
			convertView = listContainer.inflate(resource, null);
			listItemView = new ListItemView();
			listItemView.username = (TextView) convertView
					.findViewById(R.id.pinglun_listitem_author);
			listItemView.content = (TextView) convertView
					.findViewById(R.id.pinglun_listitem_content);
			listItemView.time = (TextView) convertView
					.findViewById(R.id.pinglun_listitem_date);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		// The text is rebound on every call, so a reused row never shows the previous comment.
		Pinglun pl = listItems.get(position);
		listItemView.username.setText(pl.getUsername());
		listItemView.content.setText(pl.getContent());
		listItemView.time.setText(pl.getTime());
		return convertView;
	}

	static class ListItemView {
		public TextView username;
		public TextView time;
		public TextView content;
	}
}
