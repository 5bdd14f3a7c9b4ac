/*
 * Tests AudioCacheService under Robolectric against a local HttpServer on the loopback address.
 * The server serves a small audio/mpeg body, an HTML body, and a 3 MiB body that pauses after 2
 * MiB until the test lets it go on. Each test binds the service directly and starts downloads on
 * it. It then calls settle, which hands each started-service intent to one controller per service
 * class and idles every looper until no start is left pending. putCache with null runs before each
 * binding, as the tests do whenever a new service must read the index anew.
 */
package com.mivorio.dev641680.app723642;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * The tests compare only these bytes, together with the audio/mpeg type the server sends with
	 * them.
	 */
	private static final byte[] SONG = "ID3 not really an mp3, but audio/mpeg all the same".getBytes();
	private static final int MIB = 1024 * 1024;

	/**
	 * Opens once /slow.mp3 has flushed its first 2 MiB, so the test knows the download is in
	 * progress.
	 */
	private final CountDownLatch slowStarted = new CountDownLatch(1);
	/**
	 * Holds back the last MiB until the test counts it down, or until 10 seconds pass.
	 */
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	// One instance per service class, as Android keeps them.
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Rises across every start, so each onStartCommand gets a new id, as the system hands out.
	 */
	private int startId;
	private Application app;
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		// LocalBroadcastManager is one per process and may still hold receivers that earlier tests
		// registered.
		AndroidHost.forgetLocalBroadcasts();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Runs AsyncTasks on the calling thread, so their background work is done when execute
		// returns. Only the results posted to the main looper remain for settle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AudioCacheService.putCache("audio_cache.dat", null);

		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/song.mp3", exchange -> reply(exchange, "audio/mpeg", SONG));
		server.createContext("/page.mp3", exchange -> reply(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
		// Sends 2 MiB of 3, then waits for the test before sending the rest.
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// Declares 3 MiB but sends 2 MiB first, so a cancel can land in the middle of the
			// transfer.
			exchange.sendResponseHeaders(200, 3 * MIB);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[2 * MIB]);
				out.flush();
				slowStarted.countDown();
				slowRelease.await(10, TimeUnit.SECONDS);
				out.write(new byte[MIB]);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		});
		// A cached pool lets a blocked /slow.mp3 handler wait without holding up other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		// Lets any /slow.mp3 handler still waiting finish its body before the server stops.
		slowRelease.countDown();
		for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
		server.stop(0);
	}

	private static void reply(HttpExchange exchange, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	// Hands each intent that the app passed to startService to its service, as the system does.
	private void deliverStartedServices() throws ClassNotFoundException {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// The service class comes from the intent's explicit component.
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			ServiceController<? extends Service> controller = services.get(type);
			// Only the first start of a class creates the service; later starts reuse it, so its
			// state lasts across commands.
			if (controller == null) {
				controller = Robolectric.buildService(type, intent).create();
				services.put(type, controller);
			}
			controller.withIntent(intent).startCommand(0, ++startId);
		}
	}

	// Runs the started services, their worker threads and the broadcasts until nothing is left.
	private void settle() throws ClassNotFoundException {
		// Repeats because running loopers can call startService again. Worker loopers go first and
		// the main looper last, so results posted by the workers are also handled.
		do {
			deliverStartedServices();
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
			}
			shadowOf(Looper.getMainLooper()).idle();
		} while (shadowOf(app).peekNextStartedService() != null);
	}

	// Binds the cache service the way a station does and opens the shared index.
	@SuppressWarnings("unchecked")
	private AudioCacheService bindCacheService() throws ClassNotFoundException {
		// Stored in services so that tearDown destroys it and later intents for the cache service
		// reach this same instance.
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		services.put(AudioCacheService.class, controller);
		// The binder exposes the service through serviceReference, as it does for a station that
		// binds it.
		ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) controller.get()
				.onBind(new Intent(app, AudioCacheService.class));
		AudioCacheService service = binder.serviceReference.get();
		service.setCurrentFile("audio_cache.dat");
		settle();
		return service;
	}

	@Test
	public void aDownloadIsCachedAndIndexedAndANewServiceLoadsTheIndexAgain() throws Exception {
		AudioCacheService service = bindCacheService();
		String url = base + "/song.mp3";
		assertTrue(service.startDownload(url, false, false, null));
		settle();

		String path = service.getEntryPath(url);
		assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isCached(url));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);
		// Asked again, the file is already there, and the service leaves the foreground at once.
		assertTrue(service.startDownload(url, false, false, null));
		assertTrue(shadowOf(service).isForegroundStopped());

		// As after a restart: the service goes and the next one reads the index from app storage.
		services.remove(AudioCacheService.class).destroy();
		settle();
		// Cleared as in setUp, so the new service reads the index that the old one saved.
		AudioCacheService.putCache("audio_cache.dat", null);
		AudioCacheService again = bindCacheService();
		assertTrue(again.isCached(url));
		assertEquals(path, again.getEntryPath(url));
	}

	@Test
	public void aStationsOwnIndexIsMergedIntoTheSharedOneAndThenDeleted() throws Exception {
		// An earlier run cached a file under the station's own index and saved it on the switch.
		AudioCacheService service = bindCacheService();
		// Downloading under the station's index and then switching back leaves
		// Radio259601_cache.dat in the files directory, which the assertion below checks.
		service.setCurrentFile("Radio259601_cache.dat");
		settle();
		String url = base + "/song.mp3";
		service.startDownload(url, false, false, null);
		settle();
		service.setCurrentFile("audio_cache.dat");
		settle();
		File stationIndex = new File(app.getFilesDir(), "Radio259601_cache.dat");
		assertTrue(stationIndex.exists());
		services.remove(AudioCacheService.class).destroy();
		settle();
		AudioCacheService.putCache("audio_cache.dat", null);
		AudioCacheService.putCache("Radio259601_cache.dat", null);

		AudioCacheService again = bindCacheService();
		assertFalse(again.isCached(url));
		// Once merged, the shared index knows the url, and the station's file is deleted.
		again.mergeAdditionalCache("Radio259601_cache.dat");
		settle();
		assertTrue(again.isCached(url));
		assertFalse(stationIndex.exists());
	}

	@Test
	public void aDownloadServedAsHtmlIsRefused() throws Exception {
		AudioCacheService service = bindCacheService();
		final List<String> errors = new ArrayList<>();
		// A broadcast matches only if every one of its categories is in the filter, so adding
		// DEFAULT also lets a broadcast that carries it through.
		IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.AudioCache.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// In this broadcast the FILE extra carries the error text, as the assertion below
				// shows.
				errors.add(intent.getStringExtra("com.mivorio.dev641680.app723642.extra.FILE"));
			}
		}, filter);
		String url = base + "/page.mp3";
		service.startDownload(url, false, false, null);
		settle();

		// Exactly one error arrived, and the item is marked ERROR with neither its final nor its
		// temporary file left behind.
		assertEquals("[Unacceptable content-type.]", errors.toString());
		assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
		assertFalse(new File(service.getEntryPath(url)).exists());
		assertFalse(new File(service.getTempPath(url)).exists());
	}

	@Test
	public void aCancelledDownloadLeavesNoFile() throws Exception {
		AudioCacheService service = bindCacheService();
		String url = base + "/slow.mp3";
		service.startDownload(url, false, false, null);
		// Only delivers the start, with no full settle while the server is paused, and then waits
		// until 2 MiB have gone out.
		deliverStartedServices();
		assertTrue(slowStarted.await(10, TimeUnit.SECONDS));

		// The cancel arrives while the server is paused after 2 MiB; releasing the last MiB
		// afterwards lets the download end.
		service.cancelDownload(url);
		deliverStartedServices();
		slowRelease.countDown();
		settle();

		assertFalse(new File(service.getEntryPath(url)).exists());
		assertFalse(new File(service.getTempPath(url)).exists());
		assertFalse(service.isCached(url));
		// CANCELLED keeps a cancelled download apart from a failed one, which the HTML test sees
		// as ERROR.
		assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url).state);
	}

	@Test
	public void deletingAnItemRemovesItsFileAndItsCachedMark() throws Exception {
		AudioCacheService service = bindCacheService();
		String url = base + "/song.mp3";
		service.startDownload(url, false, false, null);
		settle();
		String path = service.getEntryPath(url);
		assertTrue(new File(path).exists());

		// deleteCache returns true here, and afterwards the item stays known in state READY rather
		// than disappearing from getCacheItem.
		assertTrue(service.deleteCache(url));
		settle();

		assertFalse(new File(path).exists());
		assertFalse(service.isCached(url));
		assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
	}
}
