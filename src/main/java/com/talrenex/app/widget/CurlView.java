/*
 * Keeps a cache of page bitmaps keyed by index. drawPages fills it lazily from the provider. It is
 * emptied whenever the provider, view mode, margins or size change, because the cached bitmaps are
 * sized for the old layout. onDraw draws the current pages and, during a drag, the neighbouring
 * set one width away. onTouchEvent turns the finger into dragX and commits a turn on release, and
 * setCurrentIndex then frees pages far from the new index. onPause frees every bitmap while the
 * screen is hidden.
 */
package com.talrenex.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the pages of a BitmapProvider, one (view mode 1) or two side by side (view mode 2), inside
 * margins given as fractions of the view. A horizontal swipe drags the pages and, past a quarter
 * of the width, turns to the next or previous ones.
 */
public class CurlView extends View {

	public interface BitmapProvider {
		Bitmap getBitmap(int width, int height, int index);

		int getBitmapCount();
	}

	public interface SizeChangedObserver {
		void onSizeChanged(int width, int height);
	}

	private BitmapProvider bitmapProvider;
	private SizeChangedObserver sizeChangedObserver;
	/**
	 * Index of the first page shown; in view mode 2 it is the left page.
	 */
	private int currentIndex;
	/**
	 * Number of pages shown at once, which is also the step of one turn.
	 */
	private int viewMode = 1;
	/**
	 * Fractions of the view's width and height, so left 0.1 on a 1000 px view leaves 100 px.
	 */
	private final RectF margins = new RectF();
	// Pages drawn at the current page size, by index.
	private final SparseArray<Bitmap> pages = new SparseArray<Bitmap>();
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	/**
	 * downX is where the touch began. dragX is the current horizontal shift: 0 when idle, negative
	 * toward the next pages.
	 */
	private float downX, dragX;

	public CurlView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBitmapProvider(BitmapProvider provider) {
		bitmapProvider = provider;
		// Pages from the old provider are recycled so they are never drawn for the new one.
		clearPages();
	}

	public void setSizeChangedObserver(SizeChangedObserver observer) {
		sizeChangedObserver = observer;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
		// Frees cached bitmaps far from the new index and keeps the neighbours for the next drag.
		dropFarPages();
		invalidate();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setViewMode(int mode) {
		viewMode = mode;
		clearPages();
	}

	public void setMargins(float left, float top, float right, float bottom) {
		margins.set(left, top, right, bottom);
		clearPages();
	}

	/**
	 * Recycles all cached pages; they are fetched again on the next draw.
	 */
	public void onPause() {
		clearPages();
	}

	public void onResume() {
		invalidate();
	}

	private void clearPages() {
		// Recycled bitmaps must leave the cache at once, because drawing a recycled bitmap throws.
		for (int i = 0; i < pages.size(); i++)
			pages.valueAt(i).recycle();
		pages.clear();
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The cached pages were sized for the old dimensions, so all of them are dropped before
		// the observer hears of the new size.
		clearPages();
		if (sizeChangedObserver != null)
			sizeChangedObserver.onSizeChanged(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmapProvider == null)
			return;
		drawPages(canvas, currentIndex, dragX);
		// A drag to the left reveals the next set from the right edge: at width 800 and dragX
		// -200, the next pages start at 600.
		if (dragX < 0)
			drawPages(canvas, currentIndex + viewMode, dragX + getWidth());
		else if (dragX > 0)
			drawPages(canvas, currentIndex - viewMode, dragX - getWidth());
	}

	/** Draws the viewMode pages from index, shifted by offsetX. */
	private void drawPages(Canvas canvas, int index, float offsetX) {
		float left = getWidth() * margins.left;
		float top = getHeight() * margins.top;
		// Width 1000 with margins of 0.05 on each side in mode 2 gives pages 450 px wide.
		int pageWidth = (int) (getWidth() * (1 - margins.left - margins.right) / viewMode);
		int pageHeight = (int) (getHeight() * (1 - margins.top - margins.bottom));
		for (int k = 0; k < viewMode; k++) {
			int i = index + k;
			// An index outside the provider's range leaves its slot blank, so an odd last page in
			// mode 2 shows alone.
			if (i < 0 || i >= bitmapProvider.getBitmapCount())
				continue;
			Bitmap page = pages.get(i);
			if (page == null) {
				// Each index is fetched once at the current size and kept until it is cleared or
				// dropped.
				page = bitmapProvider.getBitmap(pageWidth, pageHeight, i);
				pages.put(i, page);
			}
			canvas.drawBitmap(page, left + k * pageWidth + offsetX, top, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			// Drags are blocked at the ends. There is no left drag when the next set would start
			// at or past the count, and no right drag from index 0.
			dragX = event.getX() - downX;
			if (dragX < 0 && currentIndex + viewMode >= bitmapProvider.getBitmapCount()
					|| dragX > 0 && currentIndex == 0)
				dragX = 0;
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Releasing past a quarter of the width turns the page: at width 800, dragX below -200
			// moves forward by viewMode. Going back never goes below 0, and shorter drags snap
			// back.
			if (dragX < -getWidth() / 4)
				setCurrentIndex(currentIndex + viewMode);
			else if (dragX > getWidth() / 4)
				setCurrentIndex(Math.max(0, currentIndex - viewMode));
			dragX = 0;
			invalidate();
			break;
		}
		return true;
	}

	/** Keeps only the pages next to the current ones. */
	private void dropFarPages() {
		// Walks from the end so that removeAt does not shift entries not yet checked.
		for (int i = pages.size() - 1; i >= 0; i--) {
			// In mode 1 at index 5, pages 3 to 7 stay and all others are recycled.
			if (Math.abs(pages.keyAt(i) - currentIndex) > 2 * viewMode) {
				pages.valueAt(i).recycle();
				pages.removeAt(i);
			}
		}
	}
}
