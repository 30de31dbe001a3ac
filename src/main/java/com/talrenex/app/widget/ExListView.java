/*
 * Keeps a header view outside the list's children. It is measured along with the list, laid out in
 * configureHeader and drawn last in dispatchDraw. configureHeader runs on every layout and scroll.
 * It maps the first visible flat position to a group and child and asks the adapter whether to
 * show the header and at what alpha. The adapter also stores each group's open status, which the
 * expand and collapse listeners feed and a tap on the header reads. A gesture that starts on the
 * header never reaches the rows.
 */
package com.talrenex.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.app.cqcb.activity.R;

/**
 * ExpandableListView that pins the open group's header (layout group_header) at the top while its
 * children scroll by; the next group's row pushes it up. Its adapter says when, through
 * ExListHeaderAdapter. Tapping the pinned header collapses or expands that group.
 */
public class ExListView extends ExpandableListView implements AbsListView.OnScrollListener,
		ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener {

	public interface ExListHeaderAdapter {
		/** 0: no header, 1: header at the top, 2: header pushed up by the next group. */
		int getQQHeaderState(int groupPosition, int childPosition);

		void configureQQHeader(View headerView, int groupPosition, int childPosition, int alpha);

		void setGroupClickStatus(int groupPosition, int status);

		int getGroupClickStatus(int groupPosition);
	}

	/**
	 * Values returned by getQQHeaderState; any other value hides the header.
	 */
	private static final int HEADER_VISIBLE = 1, HEADER_PUSHED_UP = 2;

	private View headerView;
	/**
	 * headerVisible is set again on each configure. headerTouched holds for the whole gesture that
	 * began on the header.
	 */
	private boolean headerVisible, headerTouched;
	private ExListHeaderAdapter headerAdapter;

	public ExListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// this is passed as parent only for the layout params; false keeps the header out of the
		// child list.
		headerView = LayoutInflater.from(context).inflate(R.layout.group_header, this, false);
		// The list listens to itself, so an OnScrollListener set later takes this one's place and
		// the header stops following the scroll.
		setOnScrollListener(this);
		setOnGroupExpandListener(this);
		setOnGroupCollapseListener(this);
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		super.setAdapter(adapter);
		// Any adapter set here must also implement ExListHeaderAdapter, or the cast throws
		// ClassCastException.
		headerAdapter = (ExListHeaderAdapter) adapter;
	}

	public void onGroupExpand(int groupPosition) {
		// 1 marks a group as open and 0 as closed; dispatchTouchEvent reads these values.
		headerAdapter.setGroupClickStatus(groupPosition, 1);
	}

	public void onGroupCollapse(int groupPosition) {
		headerAdapter.setGroupClickStatus(groupPosition, 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Gives the header a measured height before configureHeader needs one.
		measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		configureHeader(getFirstVisiblePosition());
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		configureHeader(firstVisibleItem);
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	private void configureHeader(int flatPosition) {
		// There is nothing to pin before an adapter is set or rows exist; headerVisible keeps its
		// last value.
		if (headerAdapter == null || getChildCount() == 0)
			return;
		// Flat positions count group and child rows together. The packed value splits them, with
		// child -1 for a group row.
		long packed = getExpandableListPosition(flatPosition);
		int group = getPackedPositionGroup(packed);
		int child = getPackedPositionChild(packed);
		int state = headerAdapter.getQQHeaderState(group, child);
		headerVisible = state == HEADER_VISIBLE || state == HEADER_PUSHED_UP;
		if (!headerVisible)
			return;
		int height = headerView.getMeasuredHeight();
		int y = 0;
		int alpha = 255;
		int bottom = getChildAt(0).getBottom();
		// With a 60 px header and the first row's bottom at 30, y is -30 and alpha 127, so the
		// header slides up and fades as the next group arrives.
		if (state == HEADER_PUSHED_UP && bottom < height) {
			y = bottom - height;
			alpha = 255 * bottom / height;
		}
		headerAdapter.configureQQHeader(headerView, group, child, alpha);
		// The header has no parent to lay it out again when its text changes.
		headerView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		// Laid out at the top of the list, shifted by y when pushed up.
		headerView.layout(0, y, headerView.getMeasuredWidth(), y + height);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Drawn after the rows so it covers the first one.
		if (headerVisible)
			drawChild(canvas, headerView, getDrawingTime());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Decided on the down event only, so a gesture begun on the header stays with it even if
		// the finger leaves the header.
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
			headerTouched = headerVisible && ev.getY() <= headerView.getBottom();
		if (!headerTouched)
			return super.dispatchTouchEvent(ev);
		// Toggles only when the finger lifts while still over the header. The group is the one
		// under the first visible row.
		if (ev.getAction() == MotionEvent.ACTION_UP && ev.getY() <= headerView.getBottom()) {
			int group = getPackedPositionGroup(getExpandableListPosition(getFirstVisiblePosition()));
			if (headerAdapter.getGroupClickStatus(group) == 1)
				collapseGroup(group);
			else
				expandGroup(group);
			// Scrolls so that the toggled group's row comes to the top.
			setSelectedGroup(group);
		}
		// Every event of a header gesture is consumed, so the rows below never see it.
		return true;
	}
}
