/*
 * Drives an expandable list where group 0 is a header built from titleimageHashMap and the other
 * groups use the constructor's layouts plus an expand/collapse icon. As an
 * ExListView.ExListHeaderAdapter it reports a header state for each position through
 * getQQHeaderState, fills the header view with the group's "versionname" in configureQQHeader, and
 * keeps per-group click status in groupStatusMap. Expanding a group collapses the others.
 */
package com.talrenex.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.app.cqcb.activity.R;
import com.talrenex.app.common.BitmapManager;
import com.talrenex.app.widget.ExListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListViewDubaoAdapter extends SimpleExpandableListAdapter implements
		ExListView.ExListHeaderAdapter {

	private Context context;

	private ExListView listView;

	// 组点击状态Map，按组位置记录点击状态，默认为0
	private HashMap<Integer, Integer> groupStatusMap = new HashMap<Integer, Integer>();

	private BitmapManager bmpManager;

	/**
	 * Header data for group 0; getGroupView reads its "title" and "img" keys and treats an empty
	 * map as a failed load.
	 */
	private HashMap<String, String> titleimageHashMap;

	public ListViewDubaoAdapter(
			Context context,
			ExListView listView,
			List<? extends Map<String, ?>> groupData,
			int groupLayout,
			String[] groupFrom,
			int[] groupTo,
			List<? extends List<? extends Map<String, ?>>> childData,
			int childLayout, String[] childFrom, int[] childTo,
			HashMap<String, String> titleimageHashMap) {
		super(context, groupData, groupLayout, groupFrom, groupTo, childData,
				childLayout, childFrom, childTo);
		this.context = context;
		this.listView = listView;
		this.titleimageHashMap = titleimageHashMap;
		bmpManager = new BitmapManager(context, BitmapFactory.decodeResource(
				context.getResources(), R.drawable.list_head_default_image));
	}

	/**
	 * Returns 0, 1 or 2. With group 3 holding 4 children, childPosition 3 gives 2 and
	 * childPosition 1 gives 1. A group with no children and childPosition -1 matches childCount -
	 * 1, so it gives 2 before the collapsed check is reached.
	 */
	@Override
	public int getQQHeaderState(int groupPosition, int childPosition) {
		// 第一个分组始终为0
		int headerState = 0;
		// 说明不是第一个分区空点
		if (groupPosition != 0) {
			// 获取分区的长度，注意由于groupPosition是从0开始的，所以不需要+1
			int childCount = getChildrenCount(groupPosition);
			// childPosition是从0开始的，也不需要-1。判断是不是最后一个child的位置
			if (childPosition == childCount - 1) {
				headerState = 2;
			} else if (childPosition == -1
					&& !listView.isGroupExpanded(groupPosition)) {
				// 已经收缩，不适应QQ效果
				headerState = 0;
			} else {
				// 在中间，显示
				headerState = 1;
			}
		}
		return headerState;
	}

	/**
	 * Runs after a group expands. While the list reports groupPosition as expanded, every other
	 * index is collapsed, which leaves only that group open.
	 */
	@Override
	public void onGroupExpanded(int groupPosition) {
		// 这个方法实现的是展开一项时，其他的项都是收缩起来的
		for (int i = 0; i < getGroupCount(); i++) {
			if (groupPosition != i) {
				// i != groupPosition时，将组全部收缩
				if (listView.isGroupExpanded(groupPosition))
					listView.collapseGroup(i);
			}
		}
	}

	/**
	 * childPosition and alpha are not used here, and the cast assumes group maps hold String
	 * values.
	 */
	@Override
	public void configureQQHeader(View headerView, int groupPosition,
			int childPosition, int alpha) {

		// 根据groupPosition获取分组的数据
		@SuppressWarnings("unchecked")
		Map<String, String> groupData = (Map<String, String>) getGroup(groupPosition);
		TextView textView = (TextView) headerView.findViewById(R.id.groupto);
		textView.setText(groupData.get("versionname"));
	}

	@Override
	public void setGroupClickStatus(int groupPosition, int status) {
		groupStatusMap.put(groupPosition, status);
	}

	@Override
	public int getGroupClickStatus(int groupPosition) {
		if (groupStatusMap.containsKey(groupPosition)) {
			return groupStatusMap.get(groupPosition);
		} else {
			return 0;
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// Group 0 ignores convertView and inflates a fresh dubao_header view on each call.
		if (groupPosition == 0) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.dubao_header, null);
			RelativeLayout dubao_header_relative = (RelativeLayout) convertView
					.findViewById(R.id.dubao_header_relative);
			RelativeLayout dubao_header_defaultrelative = (RelativeLayout) convertView
					.findViewById(R.id.dubao_header_defaultrelative);
			TextView title = (TextView) convertView
					.findViewById(R.id.dubao_title);
			// An empty map shows a network error message in place of the title.
			if (titleimageHashMap.size() == 0) {
				title.setText("网络异常，请检查网络!");
			} else {
				title.setText(titleimageHashMap.get("title"));
			}
			ImageView imageView = (ImageView) convertView
					.findViewById(R.id.dubao_imagetitle);
			// With no image URL the default layout is shown and the normal one is hidden;
			// otherwise BitmapManager loads the URL into the image view.
			if (titleimageHashMap.size() == 0
					|| titleimageHashMap.get("img").equals("")) {
				imageView.setBackgroundResource(R.drawable.list_head_default_image);
				dubao_header_defaultrelative.setVisibility(View.VISIBLE);
				dubao_header_relative.setVisibility(View.GONE);
			} else {
				bmpManager.loadBitmap(titleimageHashMap.get("img"), imageView);
			}

		} else {
			// Other groups get the icon for their expanded state, then the superclass binds the
			// groupFrom data into this view.
			View view = LayoutInflater.from(context).inflate(R.layout.group,
					null);
			ImageView iv = (ImageView) view.findViewById(R.id.groupIcon);
			if (isExpanded) {
				iv.setImageResource(R.drawable.btn_browser2);
			} else {
				iv.setImageResource(R.drawable.btn_browser);
			}
			convertView = super.getGroupView(groupPosition, isExpanded, view,
					parent);
		}

		return convertView;
	}

}
