/*
 * Touch events drive a four-state machine: done, pull, release and refreshing. A downward drag
 * while row 0 is on screen pulls the header into view, and letting go past its full height calls
 * the listener. A negative top padding equal to the header's height hides it, and shrinking that
 * padding reveals it. changeState switches arrow, spinner, text and padding together. The list
 * stays in the refreshing state until the caller calls onRefreshComplete.
 */
package com.talrenex.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.cqcb.activity.R;

/**
 * ListView whose row 0 is a header that is pulled down to refresh. Callers that set their own
 * OnScrollListener forward onScroll/onScrollStateChanged to it.
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * DONE hides the header, PULL and RELEASE show it under the finger, and REFRESHING holds it
	 * fully open.
	 */
	private static final int DONE = 0, PULL = 1, RELEASE = 2, REFRESHING = 3;
	// Finger travel is divided by this to give the header's pull.
	private static final int RATIO = 2;

	private View headView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private TextView tipsTextView, lastUpdatedTextView;
	/**
	 * Measured once in the constructor with no limits. It is both the pull needed to refresh and
	 * the padding that hides the header.
	 */
	private int headHeight;
	private int state = DONE;
	/**
	 * First visible adapter position; 0 means the header row is at the top.
	 */
	private int firstItemIndex;
	/**
	 * True while a gesture that can pull the header is being tracked from startY.
	 */
	private boolean recording;
	private int startY;
	private OnRefreshListener refreshListener;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headView = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_head, this, false);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
		int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		headView.measure(spec, spec);
		headHeight = headView.getMeasuredHeight();
		// Not selectable, so taps on the header are not reported as item clicks.
		addHeaderView(headView, null, false);
		setOnScrollListener(this);
		// Hides the header and sets its first text.
		changeState(DONE);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		firstItemIndex = firstVisibleItem;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (firstItemIndex == 0) {
				recording = true;
				startY = y;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// A gesture that began mid-list starts tracking once it has scrolled row 0 into view.
			if (!recording && firstItemIndex == 0) {
				recording = true;
				startY = y;
			}
			if (recording && state != REFRESHING) {
				// With an 80 px header and the finger 200 px below startY, pull is 100. That is at
				// least 80, so the state is RELEASE, and a top padding of 20 shows the header with
				// 20 px to spare.
				int pull = (y - startY) / RATIO;
				// Moving back above the start hides the header again and lets the list scroll
				// normally.
				if (pull <= 0) {
					if (state != DONE)
						changeState(DONE);
					break;
				}
				// Keeps the list at its top so the pull moves the header, not the rows.
				setSelection(0);
				changeState(pull >= headHeight ? RELEASE : PULL);
				headView.setPadding(0, pull - headHeight, 0, 0);
				// Consumed so the list does not also scroll under the pull.
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			recording = false;
			// A pull short of the header's height is dropped. Only RELEASE calls the listener,
			// once per gesture.
			if (state == PULL) {
				changeState(DONE);
			} else if (state == RELEASE) {
				changeState(REFRESHING);
				if (refreshListener != null)
					refreshListener.onRefresh();
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	public void onRefreshComplete(String lastUpdated) {
		lastUpdatedTextView.setText(lastUpdated);
		lastUpdatedTextView.setVisibility(View.VISIBLE);
		onRefreshComplete();
	}

	public void onRefreshComplete() {
		changeState(DONE);
	}

	private void changeState(int newState) {
		// A repeated state is skipped so the views are not reset on every move. DONE always
		// applies again so the hiding padding is restored.
		if (newState == state && newState != DONE)
			return;
		state = newState;
		arrowImageView.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
		progressBar.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		// The arrow flips over once letting go would refresh.
		arrowImageView.setRotation(state == RELEASE ? 180 : 0);
		switch (state) {
		case RELEASE:
			tipsTextView.setText(R.string.pull_to_refresh_release_label);
			break;
		case REFRESHING:
			tipsTextView.setText(R.string.pull_to_refresh_refreshing_label);
			// Zero padding shows the whole header while refreshing.
			headView.setPadding(0, 0, 0, 0);
			break;
		default:
			tipsTextView.setText(R.string.pull_to_refresh_pull_label);
			if (state == DONE)
				headView.setPadding(0, -headHeight, 0, 0);
		}
	}
}
