/*
 * Checks the launcher list and the About screen it opens. The first test taps the first entry,
 * About, and builds About59210 from the recorded intent. It then checks the screen's texts and
 * that the website link is visible while the Facebook one is gone. The second test calls openUrl
 * directly: a web URL starts an ACTION_VIEW with that data, and an intent URI that nothing handles
 * starts nothing and shows a toast.
 */
package com.mivorio.dev641680.app723642;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void launcherListsAboutAndOpensItWithItsTexts() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView) home.findViewById(android.R.id.list);
		assertEquals("About", list.getAdapter().getItem(0));

		// The tap only records the intent on the shadow; the activity is built from that intent
		// below.
		shadowOf(list).performItemClick(0);
		Intent intent = shadowOf(home).getNextStartedActivity();
		About59210 about = Robolectric.buildActivity(About59210.class, intent).setup().get();

		assertEquals("About", about.getTitle().toString());
		assertShown(about, R.id.name, "Radio");
		assertShown(about, R.id.title, "Stations to listen to");
		assertShown(about, R.id.description, "Radio plays the stations listed on its start screen.");
		assertEquals(View.VISIBLE, about.findViewById(R.id.aboutUsWebsite).getVisibility());
		assertEquals(View.GONE, about.findViewById(R.id.aboutUsFacebook).getVisibility());
	}

	@Test
	public void openUrlViewsAWebUrlAndToastsAnIntentUriThatNothingHandles() {
		About59210 about = Robolectric.buildActivity(About59210.class).setup().get();

		about.openUrl("https://www.example.com/radio");
		Intent view = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://www.example.com/radio"), view.getData());

		// This intent URI names a package and scheme that no installed app has, so nothing can
		// handle it.
		String uri = "intent://radio#Intent;scheme=nothing;package=no.such.app;end";
		about.openUrl(uri);
		assertEquals(null, shadowOf(about).getNextStartedActivity());
		assertEquals("Could not open " + uri, ShadowToast.getTextOfLatestToast());
	}

	/**
	 * isShown also needs every ancestor to be visible, so text inside a hidden parent fails.
	 */
	private static void assertShown(About59210 about, int id, String text) {
		TextView view = (TextView) about.findViewById(id);
		assertEquals(text, view.getText().toString());
		assertTrue(view.isShown());
	}
}
