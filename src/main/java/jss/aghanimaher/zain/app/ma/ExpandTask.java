/*
 * Subclasses implement doInBackground and deliver; onPostExecute is final, so the cancel check
 * cannot be skipped.
 */
package jss.aghanimaher.zain.app.ma;

import android.os.AsyncTask;

/**
 * Common base of the track info tasks the screen keeps as infoTask: it works in the background,
 * hands its result on the main thread and hands nothing once it is cancelled.
 */
abstract class ExpandTask<Params, Result> extends AsyncTask<Params, Void, Result> {
	@Override
	protected final void onPostExecute(Result result) {
		// A task cancelled after its background work finished still has its result dropped here.
		if (!isCancelled()) {
			deliver(result);
		}
	}

	/** Called on the main thread with the result of a task that was not cancelled. */
	abstract void deliver(Result result);
}
