package com.mivorio.dev641680.app723642;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class Radio259601Test {
	private TestStationServer server;
	private AndroidHost host;

	@Before
	public void setUp() throws Exception {
		server = new TestStationServer().playlist("radio259601.pls", "radio259601");
		AndroidHost.playable(TestStationServer.BASE + "radio259601", 60000);
		host = new AndroidHost();
	}

	@After
	public void tearDown() {
		server.close();
	}

	@Test
	public void opensFromTheLauncherExpandsItsArraysSavesThePlaylistAndLoadsItAgain() throws Exception {
		Activity station = host.openFromLauncher("Radio 259601");
		host.settle();

		assertListed(station, "Radio 259601 live", TestStationServer.BASE + "radio259601");
		File saved = new File(station.getFilesDir(), "Radio259601_playlist.json");
		String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).split("\n", 2)[1];
		assertEquals(TestStationServer.BASE + "radio259601",
				new JSONObject(json).getJSONArray("items").getJSONObject(0).getString("uri"));
		assertEquals(1, server.hits("radio259601.pls"));

		station.finish();
		Activity again = host.openFromLauncher("Radio 259601");
		host.settle();
		assertListed(again, "Radio 259601 live", TestStationServer.BASE + "radio259601");
		assertEquals(1, server.hits("radio259601.pls"));
	}

	private static void assertListed(Activity station, String title, String uri) {
		PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) station.findViewById(R.id.recycler)).getAdapter();
		assertEquals(1, adapter.getItemCount());
		AudioItem item = (AudioItem) adapter.getItem(0);
		assertEquals(title, item.title);
		assertEquals(uri, item.uri);
	}
}
