/*
 * Holds a Handler bound to the creating thread's looper and a runnable that runs the task, then
 * reposts itself every 500 ms. Callers start it with a post and stop it with removeCallbacks.
 */
package jss.aghanimaher.zain.app.ma;

import android.os.Handler;

/**
 * Runs a task every interval on its own handler, from the first post until its callbacks are
 * removed.
 */
final class Blinker {
	final Handler handler = new Handler();
	final int interval = 500;
	boolean blinking;
	final Runnable runnable;

	Blinker(final Runnable task) {
		runnable = new Runnable() {
			@Override
			public void run() {
				task.run();
				handler.postDelayed(this, interval);
			}
		};
	}
}
