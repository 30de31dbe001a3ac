/*
 * A drag starts in onInterceptTouchEvent when a press lands on an enabled row's handle. That row
 * is snapshotted into a bitmap and the adapter is told through drag. onTouchEvent then moves the
 * item in the adapter as the finger crosses rows and scrolls near the edges. It ends the drag with
 * drop. dispatchDraw paints the see-through snapshot at the finger, over the rows. A non-null
 * dragBitmap marks a drag in progress.
 */
package com.talrenex.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.app.cqcb.activity.R;
import com.talrenex.app.adapter.DragListViewAdapter;

/**
 * ListView of a DragListViewAdapter: an item picked up by its handle (drag_list_item_image)
 * follows the finger and takes the place of the rows it passes, also across a group header.
 */
public class DragListView extends ListView {

	private Bitmap dragBitmap;
	private final Paint dragPaint = new Paint();
	/**
	 * Adapter position the dragged item holds right now; it is updated after each move.
	 */
	private int dragPosition;
	/**
	 * dragY is the finger's y. offsetY is how far into the row it was pressed, so the snapshot
	 * keeps the same grip.
	 */
	private int dragY, offsetY;

	public DragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Alpha 180 of 255 draws the floating row partly see-through.
		dragPaint.setAlpha(180);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) ev.getX(), y = (int) ev.getY();
			int position = pointToPosition(x, y);
			if (position != INVALID_POSITION && getAdapter().isEnabled(position)) {
				// Child views are indexed from the first visible row, not from the start of the
				// adapter.
				View row = getChildAt(position - getFirstVisiblePosition());
				View handle = row.findViewById(R.id.drag_list_item_image);
				// Only the handle's horizontal span counts; a press elsewhere in the row falls
				// through to normal list handling.
				if (x >= handle.getLeft() && x <= handle.getRight()) {
					dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(),
							Bitmap.Config.ARGB_8888);
					row.draw(new Canvas(dragBitmap));
					dragPosition = position;
					dragY = y;
					offsetY = y - row.getTop();
					((DragListViewAdapter) getAdapter()).drag(position);
					// Returning true sends the rest of the gesture to onTouchEvent.
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragBitmap == null)
			return super.onTouchEvent(ev);
		DragListViewAdapter adapter = (DragListViewAdapter) getAdapter();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			dragY = (int) ev.getY();
			int to = pointToPosition(getWidth() / 2, dragY);
			// Nothing goes above the first header.
			if (to > 0 && to != dragPosition) {
				adapter.move(dragPosition, to);
				dragPosition = to;
			}
			int h = getHeight();
			// In the top or bottom sixth, each move scrolls the list by a tenth of its height, so
			// 120 px on a 1200 px list.
			if (dragY < h / 6)
				smoothScrollBy(-h / 10, 100);
			else if (dragY > h * 5 / 6)
				smoothScrollBy(h / 10, 100);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Clearing the snapshot ends the drag before the adapter places the item.
			dragBitmap = null;
			adapter.drop();
			invalidate();
			break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (dragBitmap != null)
			canvas.drawBitmap(dragBitmap, 0, dragY - offsetY, dragPaint);
	}
}
