/*
 * Linear layout that paints a scrim drawable over the system window insets, drawn after its
 * children. Drawing stays disabled until fitSystemWindows stores a copy of the insets; it then
 * enables drawing if a drawable exists, consumes the insets and posts a redraw. draw paints
 * full-width top and bottom bands, then left and right bands limited to the space between them, so
 * no corner overlaps. For example, a 100×200 view with top 24, bottom 48 and right 10 gets a right
 * band of (90,24,100,152).
 */
package com.mivorio.dev641680.app723642;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that draws a scrim drawable over the system window insets.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
	private Drawable scrimDrawable;
	private Rect systemInsets;
	private Rect tempBounds = new Rect();
	private InsetsCallback insetsCallback;

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}


	private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
		// Reuses the frame layout's styleable and reads only index 0, which holds the scrim
		// drawable.
		final TypedArray array = context.obtainStyledAttributes(attrs, StyleableAttrs.SlidingPanelStyleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (array == null) return;
		scrimDrawable = array.getDrawable(0);
		array.recycle();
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
			// Setting the callback while attached lets an animated drawable invalidate this view;
			// clearing it on detach removes that link.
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
		// The scroll offset is undone here, so the bands stay at the window edges while the
		// content scrolls.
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
		// When no drawable was set, drawing stays off, even though the insets are still consumed.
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
