/*
 * Checks when ScrimInsetsFrameLayout draws. With an insetForeground color, it starts with
 * willNotDraw set and clears it once fitSystemWindows gets insets. Without that attribute, it
 * keeps not drawing. Frame gives the tests access to the protected fitSystemWindows.
 */
package com.mivorio.dev641680.app723642;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScrimInsetsLayoutTest {

	/**
	 * fitSystemWindows is protected, so this subclass exposes it through fit.
	 */
	private static class Frame extends ScrimInsetsFrameLayout {
		Frame(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		boolean fit(Rect insets) {
			return fitSystemWindows(insets);
		}
	}

	@Test
	public void scrimFromTheAttributeTurnsDrawingOnOnceInsetsArrive() {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.insetForeground, "#80000000").build();
		Frame frame = new Frame(RuntimeEnvironment.getApplication(), attrs);
		assertTrue(frame.willNotDraw());
		// fit must report the insets as handled.
		assertTrue(frame.fit(new Rect(0, 72, 0, 144)));
		assertFalse(frame.willNotDraw());
	}

	@Test
	public void withoutAScrimNothingIsDrawn() {
		Frame frame = new Frame(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
		frame.fit(new Rect(0, 72, 0, 144));
		assertTrue(frame.willNotDraw());
	}
}
