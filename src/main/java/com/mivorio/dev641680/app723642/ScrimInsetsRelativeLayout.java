/*
 * Relative layout that covers the system window insets with a scrim drawable painted above its
 * children. fitSystemWindows keeps a copy of the insets, returns true so they are consumed here,
 * enables drawing only when a drawable exists, and posts a redraw. draw fills the top and bottom
 * bands across the full width and the left and right bands only between them, so corners are
 * painted once. For example, with width 100, height 200, top 24, bottom 48 and left 10, the left
 * band is (0,24,10,152).
 */
package com.mivorio.dev641680.app723642;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that draws a scrim drawable over the system window insets.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
	private Drawable scrimDrawable;
	private Rect systemInsets;
	private Rect tempBounds = new Rect();
	private InsetsCallback insetsCallback;

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}


	private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
		// Reads only index 0 of the frame layout's styleable, and that entry supplies the
		// drawable.
		final TypedArray array = context.obtainStyledAttributes(attrs, StyleableAttrs.SlidingPanelStyleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (array == null) return;
		scrimDrawable = array.getDrawable(0);
		array.recycle();
		// Drawing is skipped until insets have been received.
		setWillNotDraw(true);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			// The callback is active only while attached, so an animated scrim invalidates this
			// view only when it is on screen.
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		final int w = getWidth();
		final int h = getHeight();

		if (systemInsets == null || scrimDrawable == null) {
			return;
		}

		final int save = canvas.save();
		// Translating by the scroll offset pins the scrim bands to the visible window edges.
		canvas.translate(getScrollX(), getScrollY());
		tempBounds.set(0, 0, w, systemInsets.top);
		scrimDrawable.setBounds(tempBounds);
		scrimDrawable.draw(canvas);

		tempBounds.set(0, h- systemInsets.bottom, w, h);
		scrimDrawable.setBounds(tempBounds);
		scrimDrawable.draw(canvas);

		tempBounds.set(0, systemInsets.top, systemInsets.left, h- systemInsets.bottom);
		scrimDrawable.setBounds(tempBounds);
		scrimDrawable.draw(canvas);

		tempBounds.set(w- systemInsets.right, systemInsets.top,w, h- systemInsets.bottom);
		scrimDrawable.setBounds(tempBounds);
		scrimDrawable.draw(canvas);

		canvas.restoreToCount(save);
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		systemInsets = new Rect(insets);
		// Without a drawable there is nothing to paint, so drawing stays off while the insets are
		// still consumed.
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}

	public void setOnInsetsCallback(InsetsCallback callback) {
		insetsCallback = callback;
	}

	public interface InsetsCallback {
	}
}
