/*
 * Deletes one path on a background thread and reports the outcome to the optional callback on the
 * main thread.
 */
package jss.aghanimaher.zain.app.ma;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file given to execute(path) off the main thread and hands the callback true when
 * the file is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onResult(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// A missing or empty path reports false without touching the disk.
		if (paths == null || paths.length == 0 || paths[0] == null || paths[0].length() == 0) {
			return Boolean.FALSE;
		}
		File file = new File(paths[0]);
		// Also true when delete fails because the file was already absent; false only if the file
		// still exists afterwards.
		return Boolean.valueOf(file.delete() || !file.exists());
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (callback != null) callback.onResult(result != null && result.booleanValue());
	}
}
