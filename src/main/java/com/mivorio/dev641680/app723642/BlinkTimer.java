package com.mivorio.dev641680.app723642;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread from start() until stop(), such as the blink
 * of the elapsed time while playback is paused.
 */
final class BlinkTimer {
	private static final long INTERVAL_MILLIS = 500L;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	BlinkTimer(final Runnable task) {
		tick = new Runnable() {
			@Override
			public void run() {
				// stop() can run after this tick was already queued; the flag keeps a stopped
				// timer from running the task or posting itself again.
				if (running) {
					task.run();
					handler.postDelayed(this, INTERVAL_MILLIS);
				}
			}
		};
	}

	void start() {
		// A second start() would otherwise begin a second chain of ticks.
		if (!running) {
			running = true;
			handler.postDelayed(tick, INTERVAL_MILLIS);
		}
	}

	void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
