/*
 * Frame layout that paints a scrim drawable over the areas covered by system window insets, on top
 * of its children. fitSystemWindows stores a copy of the insets, consumes them by returning true,
 * turns drawing on only if a drawable was configured, and schedules a redraw. draw then fills four
 * bands: the top and bottom bands span the full width, and the left and right bands fill only the
 * space between them, so no corner is painted twice. For example, on a 100×200 view with top 24
 * and bottom 48 the bands are (0,0,100,24) and (0,152,100,200), while zero side insets give empty
 * side bands.
 */
package com.mivorio.dev641680.app723642;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that draws a scrim drawable over the system window insets.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
	private Drawable scrimDrawable;
	private Rect systemInsets;
	private Rect tempBounds = new Rect();
	private InsetsCallback insetsCallback;

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}

	private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
		// Only index 0 of the styleable is read, and it supplies the scrim drawable.
		final TypedArray array = context.obtainStyledAttributes(attrs, StyleableAttrs.SlidingPanelStyleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (array == null) return;
		scrimDrawable = array.getDrawable(0);
		array.recycle();
		// Drawing stays off until insets arrive, because until then there is nothing to paint.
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
			// The callback lets an animated scrim invalidate this view; it is set only while
			// attached and cleared on detach.
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		final int w = getWidth();
		final int h = getHeight();

		if (systemInsets != null && scrimDrawable != null) {
			int drawCount = canvas.save();
			// Moving the canvas by the scroll offset keeps the scrim fixed to the visible window
			// edges instead of scrolling with the content.
			canvas.translate(getScrollX(), getScrollY());
			tempBounds.set(0, 0, w, systemInsets.top);
			scrimDrawable.setBounds(tempBounds);
			scrimDrawable.draw(canvas);
			tempBounds.set(0, h - systemInsets.bottom, w, h);
			scrimDrawable.setBounds(tempBounds);
			scrimDrawable.draw(canvas);
			tempBounds.set(0, systemInsets.top, systemInsets.left, h - systemInsets.bottom);
			scrimDrawable.setBounds(tempBounds);
			scrimDrawable.draw(canvas);
			tempBounds.set(w - systemInsets.right, systemInsets.top, w, h - systemInsets.bottom);
			scrimDrawable.setBounds(tempBounds);
			scrimDrawable.draw(canvas);
			canvas.restoreToCount(drawCount);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		systemInsets = new Rect(insets);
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
