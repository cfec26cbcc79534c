/*
 * Posts one delayed finish of the activity on the main looper each time onResume runs, and
 * withdraws it on onPause or shutdown.
 */
package com.dalrino.android.camera;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Closes the capture screen when it has stayed open for five minutes without being paused.
 */
public final class IdleTimer {

	/**
	 * 5 × 60 × 1000 = 300000 ms.
	 */
	private static final long IDLE_DELAY_MS = 5 * 60 * 1000L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable finishRunnable;

	public IdleTimer(final Activity activity) {
		finishRunnable = new Runnable() {
			@Override
			public void run() {
				activity.finish();
			}
		};
	}

	public void onResume() {
		// Any earlier pending finish is removed first, so repeated resumes leave one timer that
		// counts from now.
		handler.removeCallbacks(finishRunnable);
		handler.postDelayed(finishRunnable, IDLE_DELAY_MS);
	}

	public void onPause() {
		handler.removeCallbacks(finishRunnable);
	}

	public void shutdown() {
		handler.removeCallbacks(finishRunnable);
	}
}
