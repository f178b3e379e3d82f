/*
 * Runs as an IntentService, so each load happens on its worker thread, one intent at a time. It
 * reads the file with AudioCacheMap.read and always answers with exactly one broadcast, restricted
 * to this package. The file name is echoed in both outcomes so a receiver can match the reply to
 * its request.
 */
package jss.aghanimaher.zain.app.ma;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the AudioCacheMap saved in the app's private file extra FILENAME and broadcasts LOADED with
 * it in extra AUDIO_CACHE, or ERROR when the file is missing or cannot be read.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String fileName = intent.getStringExtra("jss.aghanimaher.zain.app.ma.extra.FILENAME");
		AudioCacheMap cache = null;
		if (fileName != null && fileName.length() > 0) {
			try {
				// openFileInput opens the name inside the app's private files directory. A missing
				// file throws FileNotFoundException, which is an IOException, so it ends as ERROR.
				DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
				try {
					cache = AudioCacheMap.read(in);
				} finally {
					in.close();
				}
			} catch (IOException | IllegalArgumentException e) {
				// IllegalArgumentException: a name with a path separator.
				cache = null;
			}
		}
		Intent broadcast = new Intent("jss.aghanimaher.zain.app.ma.AudioCacheLoader.broadcast." + (cache != null ? "LOADED" : "ERROR"));
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.setPackage(getPackageName());
		broadcast.putExtra("jss.aghanimaher.zain.app.ma.extra.FILENAME", fileName);
		if (cache != null) broadcast.putExtra("jss.aghanimaher.zain.app.ma.extra.AUDIO_CACHE", cache);
		sendBroadcast(broadcast);
	}
}
