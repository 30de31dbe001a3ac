// Small working replacement for an image zoom library (the served one has no such constructor):
// pinch and double tap zoom the ImageView's image, a drag moves it, all through its matrix.
package uk.co.senab.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class PhotoViewAttacher {
	/**
	 * Zoom stops at four times the fitted size; PhotoView's default maximum scale is 3.
	 */
	private static final float MAX_ZOOM = 4f;
	private final ImageView view;
	private final int centerX, centerY;
	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaler;
	private final GestureDetector gestures;
	private Drawable fitted;
	private float baseScale = 1;
	// The screen centre in the view's coordinates.
	private float px, py;

	/**
	 * centerX, centerY: the point on the screen the image is centred on while it is smaller than the
	 * view along an axis (the caller passes half the screen's size: its middle). Once the view has
	 * its image, the image is fitted into the view.
	 */
	public PhotoViewAttacher(ImageView imageView, int centerX, int centerY) {
		view = imageView;
		this.centerX = centerX;
		this.centerY = centerY;
		view.setScaleType(ImageView.ScaleType.MATRIX);
		view.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
			if (view.getDrawable() != null && view.getDrawable() != fitted && view.getWidth() > 0) {
				fitted = view.getDrawable();
				fit();
			}
		});
		scaler = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		// There is no fling: the image stops where the drag ends, while PhotoView keeps it moving.
		gestures = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				matrix.postTranslate(-dx, -dy);
				apply();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// A double tap only toggles between the fitted size and twice it; PhotoView steps
				// through its minimum, medium and maximum scales.
				if (scale() > baseScale * 1.01f) {
					fit();
				} else {
					zoom(2, e.getX(), e.getY());
				}
				return true;
			}
		});
		view.setOnTouchListener((v, event) -> {
			if (fitted == null) {
				return false;
			}
			scaler.onTouchEvent(event);
			gestures.onTouchEvent(event);
			return true;
		});
	}

	private void fit() {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		px = centerX - at[0];
		py = centerY - at[1];
		int dw = fitted.getIntrinsicWidth(), dh = fitted.getIntrinsicHeight();
		baseScale = Math.min((float) view.getWidth() / dw, (float) view.getHeight() / dh);
		matrix.setScale(baseScale, baseScale);
		apply();
	}

	private float scale() {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/** Scales by factor about (x, y), kept between the fitted size and MAX_ZOOM times it. */
	private void zoom(float factor, float x, float y) {
		float s = scale();
		factor = Math.max(baseScale / s, Math.min(factor, baseScale * MAX_ZOOM / s));
		matrix.postScale(factor, factor, x, y);
		apply();
	}

	/** Keeps the image over the view (or centred on the screen's middle when smaller) and shows it. */
	private void apply() {
		RectF r = new RectF(0, 0, fitted.getIntrinsicWidth(), fitted.getIntrinsicHeight());
		matrix.mapRect(r);
		matrix.postTranslate(shift(r.left, r.right, view.getWidth(), px), shift(r.top, r.bottom, view.getHeight(), py));
		view.setImageMatrix(matrix);
	}

	private static float shift(float lo, float hi, float size, float centre) {
		if (hi - lo <= size) {
			return centre - (lo + hi) / 2;
		}
		if (lo > 0) {
			return -lo;
		}
		return hi < size ? size - hi : 0;
	}
}
