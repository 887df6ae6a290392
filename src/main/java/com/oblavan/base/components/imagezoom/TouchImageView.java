package com.oblavan.base.components.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An image panned with one finger and zoomed with two, through its image matrix. A touch that
 * does not move is a tap: its view position goes to lastClickPos and the click listener runs.
 */
public class TouchImageView extends ImageView {

	public TouchImageViewDelegate delegate;
	public PointF lastClickPos;

	/** Moves below this many pixels still count as a tap. */
	static final float TAP_SLOP = 10;

	Matrix matrix = new Matrix();
	Matrix restoreMatrix;
	boolean waitingLayout = false;

	PointF start = new PointF();
	PointF last = new PointF();
	float lastDistance;
	boolean dragged;

	public TouchImageView(Context context, Matrix restoreMatrix) {
		super(context);
		this.restoreMatrix = restoreMatrix;
		setScaleType(ScaleType.MATRIX);
	}

	/**
	 * Sets the bitmap; it is fitted in the view (or given the restored matrix) once the view has
	 * its size.
	 */
	public void setBitmapWaitingLayout(Bitmap bitmap) {
		setImageBitmap(bitmap);
		waitingLayout = true;
		if (getWidth() > 0 && getHeight() > 0) {
			initialMatrix();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (waitingLayout && w > 0 && h > 0) {
			// once laid out: the image matrix applies and the markers have their size
			post(new Runnable() {
				public void run() {
					initialMatrix();
				}
			});
		}
	}

	protected void initialMatrix() {
		waitingLayout = false;
		if (restoreMatrix != null) {
			matrix.set(restoreMatrix);
		}
		else if (getDrawable() != null) {
			RectF image = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
			matrix.setRectToRect(image, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		}
		updated();
	}

	protected void updated() {
		setImageMatrix(matrix);
		invalidate();
		if (delegate != null) {
			delegate.touchImageViewUpdated();
		}
	}

	static float distance(MotionEvent event) {
		return PointF.length(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				start.set(event.getX(), event.getY());
				last.set(start);
				dragged = false;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				lastDistance = distance(event);
				last.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				dragged = true;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// The finger left on the screen goes on panning from where it is.
				int index = event.getActionIndex() == 0 ? 1 : 0;
				last.set(event.getX(index), event.getY(index));
				break;
			case MotionEvent.ACTION_MOVE:
				if (event.getPointerCount() >= 2) {
					float d = distance(event);
					float mx = (event.getX(0) + event.getX(1)) / 2;
					float my = (event.getY(0) + event.getY(1)) / 2;
					matrix.postTranslate(mx - last.x, my - last.y);
					if (lastDistance > 0) {
						matrix.postScale(d / lastDistance, d / lastDistance, mx, my);
					}
					lastDistance = d;
					last.set(mx, my);
					updated();
				}
				else {
					if (PointF.length(event.getX() - start.x, event.getY() - start.y) > TAP_SLOP) {
						dragged = true;
					}
					if (dragged) {
						matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
						last.set(event.getX(), event.getY());
						updated();
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (!dragged) {
					lastClickPos = new PointF(event.getX(), event.getY());
					performClick();
				}
				break;
		}
		return true;
	}
}
