/*
 * Persists a cache map handed in as a parcelable extra, on the IntentService worker thread. It
 * writes the map to a ".part" file and then renames that file over the target. A missing name or
 * map, a write failure or a failed rename all produce ERROR and leave the previous file as it was.
 * The reply always carries the requested file name.
 */
package jss.aghanimaher.zain.app.ma;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Writes the AudioCacheMap of extra AUDIO_CACHE to the app's private file extra FILENAME and
 * broadcasts SAVED, or ERROR when it cannot. The old file is replaced only by a complete one.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String fileName = intent.getStringExtra("jss.aghanimaher.zain.app.ma.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("jss.aghanimaher.zain.app.ma.extra.AUDIO_CACHE");
		String result = "ERROR";
		if (fileName != null && fileName.length() > 0 && cache != null) {
			// The stream is written under a second name so a half-written file never sits at
			// fileName; e.g. cache.bin stays cache.bin.part until complete.
			String partName = fileName + ".part";
			try {
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(partName, Context.MODE_PRIVATE)));
				try {
					cache.write(out);
				} finally {
					out.close();
				}
				File file = getFileStreamPath(fileName);
				// The rename is what publishes the new file; if it fails, the catch below removes
				// the part file.
				if (!getFileStreamPath(partName).renameTo(file)) throw new IOException("Unable to write " + file);
				result = "SAVED";
			} catch (IOException | IllegalArgumentException e) {
				// IllegalArgumentException: a name with a path separator.
				deleteFile(partName);
			}
		}
		Intent broadcast = new Intent("jss.aghanimaher.zain.app.ma.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.setPackage(getPackageName());
		broadcast.putExtra("jss.aghanimaher.zain.app.ma.extra.FILENAME", fileName);
		sendBroadcast(broadcast);
	}
}
