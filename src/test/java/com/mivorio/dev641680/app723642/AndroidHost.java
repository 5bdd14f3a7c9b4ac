package com.mivorio.dev641680.app723642;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The part of Android that Robolectric leaves to the test: it creates the services that the app
 * starts and binds, hands them the intents, and waits for their worker threads, the AsyncTasks and
 * the main looper. MediaPlayer plays only the stream addresses registered with playable().
 */
final class AndroidHost {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	private final List<Intent> bindIntents = new ArrayList<Intent>();
	/**
	 * Grows with every start across all services, as the system gives each onStartCommand a fresh
	 * id.
	 */
	private int startId;

	/** Readies the app's two bound services for the intents that the screens bind them with. */
	AndroidHost() {
		// Cleared first so that receivers from an earlier test do not get this test's broadcasts.
		forgetLocalBroadcasts();
		// Robolectric matches binds by intent, so this must equal the screens' bind intent in its
		// action and component.
		bindable(new Intent(AudioService.ACTION_START, null, app, AudioService.class));
		bindable(new Intent(app, AudioCacheService.class));
	}

	/**
	 * LocalBroadcastManager is one per process and keeps the receivers of the screens that an
	 * earlier test left open; a new process starts without them.
	 */
	static void forgetLocalBroadcasts() {
		try {
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private void bindable(Intent intent) {
		bindIntents.add(intent);
		Service service = service(serviceClass(intent));
		// onBind runs once here, after the service is created. Its binder is the one that every
		// bind with this intent gets.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
	}

	/** Lets MediaPlayer play the address, as a stream of the given length. */
	static void playable(String uri, int durationMillis) {
		// The second argument 0 is the preparation delay, so prepare completes at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		// There is one instance per service class, created on first use, as Android keeps one
		// running instance.
		Service service = services.get(type);
		if (service == null) {
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return (T) service;
	}

	/** Opens the launcher and taps the entry with the given title; returns the screen it opened. */
	Activity openFromLauncher(String title) throws ClassNotFoundException {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView) home.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Items are compared with equals, so the adapter must hold the title strings
			// themselves as items.
			if (title.equals(list.getAdapter().getItem(i))) {
				shadowOf(list).performItemClick(i);
				Intent intent = shadowOf(home).getNextStartedActivity();
				// The screen is built from the started intent, so it receives that intent's
				// extras.
				return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class), intent).setup().get();
			}
		}
		throw new AssertionError("The launcher does not list " + title);
	}

	/** Runs everything the app has set going until nothing is left to run. */
	void settle() {
		// A wall-clock limit of 10 s turns a loop that never goes quiet into a failure instead of
		// a hang.
		long deadline = System.currentTimeMillis() + 10000;
		int quietRounds = 0;
		// Three quiet rounds in a row are required, since a worker may post to the main looper
		// just after a check found it idle.
		while (quietRounds < 3) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("The app did not settle");
			}
			boolean busy = startServices();
			shadowOf(Looper.getMainLooper()).idle();
			// Checked after idle(): work still queued, a pending AsyncTask or a busy IntentService
			// keeps the round busy.
			busy |= !shadowOf(Looper.getMainLooper()).isIdle() || workersBusy();
			quietRounds = busy ? 0 : quietRounds + 1;
			if (busy) {
				try {
					// The short sleep gives background threads time to progress before the next
					// round.
					Thread.sleep(10);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		}
	}

	private boolean startServices() {
		boolean started = false;
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
				intent = shadowOf(app).getNextStartedService()) {
			if (!isBindIntent(intent)) {
				service(serviceClass(intent)).onStartCommand(intent, 0, ++startId);
				started = true;
			}
		}
		return started;
	}

	/** Robolectric lists a bind among the started services; Android starts nothing for it. */
	private boolean isBindIntent(Intent intent) {
		for (Intent bind : bindIntents) {
			if (bind.filterEquals(intent)) {
				return true;
			}
		}
		return false;
	}

	private static Class<? extends Service> serviceClass(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** True while an IntentService works on an intent or an AsyncTask runs; stopped services end. */
	private boolean workersBusy() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// A completed count below the task count means a task is queued or running. Both counts
		// are only approximate, which is another reason settle waits for several quiet rounds.
		boolean busy = pool.getCompletedTaskCount() < pool.getTaskCount();
		for (Iterator<Service> it = services.values().iterator(); it.hasNext(); ) {
			Service service = it.next();
			if (service instanceof IntentService) {
				// Only an idle service is ended, so an intent still being handled is never cut
				// short.
				if (!shadowOf(looperOf((IntentService) service)).isIdle()) {
					busy = true;
				} else if (shadowOf(service).isStoppedBySelf()) {
					// onDestroy is called by hand and the instance is removed through the
					// iterator. The next start then creates a new service, as Android would.
					service.onDestroy();
					it.remove();
				}
			}
		}
		return busy;
	}

	private static Looper looperOf(IntentService service) {
		try {
			// IntentService keeps its worker looper in this private field.
			Field field = IntentService.class.getDeclaredField("mServiceLooper");
			field.setAccessible(true);
			return (Looper) field.get(service);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
