package com.mivorio.dev641680.app723642;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start command (see README), not a test: runs the launcher under Robolectric and prints what
 * it lists; with -Dtap=NAME (a title or class name) taps that entry and prints the screen opened.
 * A station screen plays from the stand-in stream server (stubs/streamserver) on localhost:8000.
 * Surefire runs it only when named: mvn -B -q test -Dtest=LauncherStart [-Dtap=About]
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStart {

	@Test
	public void start() throws Exception {
		// The host's part: the services that screens start and bind run, and any stream plays.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
		AndroidHost host = new AndroidHost();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView) home.findViewById(android.R.id.list);
		ListAdapter entries = list.getAdapter();
		String[] classNames = home.getResources().getStringArray(R.array.activity_000_classes);
		System.out.println("== " + home.getTitle());
		String tap = System.getProperty("tap", "");
		int tapped = -1;
		for (int i = 0; i < entries.getCount(); i++) {
			System.out.println((i + 1) + ". " + entries.getItem(i));
			if (tap.equals(entries.getItem(i)) || tap.equals(classNames[i])) {
				tapped = i;
			}
		}
		if (tap.isEmpty()) {
			return;
		}
		if (tapped == -1) {
			System.out.println("No entry " + tap);
			return;
		}
		shadowOf(list).performItemClick(tapped);
		Intent intent = shadowOf(home).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		host.settle();
		View content = screen.getWindow().getDecorView().findViewById(android.R.id.content);
		content.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		content.layout(0, 0, 480, 800);
		System.out.println("== " + screen.getTitle());
		print(content);
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).length() > 0) {
			System.out.println(((TextView) view).getText());
		} else if (view.getContentDescription() != null && view.isClickable()) {
			System.out.println("[" + view.getContentDescription() + "]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
