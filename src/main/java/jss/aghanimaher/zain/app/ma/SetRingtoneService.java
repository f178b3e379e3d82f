package jss.aghanimaher.zain.app.ma;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to the
 * MediaStore's audio and makes it the default sound of its type. Broadcasts RINGTONE_SET (with
 * RINGTONE_URI and RINGTONE_TYPE) or ERROR (with MESSAGE).
 */
public class SetRingtoneService extends IntentService {
	static final String EXTRA_AUDIO_ITEM = "jss.aghanimaher.zain.app.ma.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "jss.aghanimaher.zain.app.ma.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "jss.aghanimaher.zain.app.ma.SetRingtoneService.RINGTONE_TYPE";
	static final String EXTRA_RINGTONE_URI = "jss.aghanimaher.zain.app.ma.SetRingtoneService.RINGTONE_URI";
	static final String EXTRA_MESSAGE = "jss.aghanimaher.zain.app.ma.SetRingtoneService.MESSAGE";
	static final String ACTION_RINGTONE_SET = "jss.aghanimaher.zain.app.ma.SetRingtoneService.RINGTONE_SET";
	static final String ACTION_ERROR = "jss.aghanimaher.zain.app.ma.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
		String directory = directoryFor(type);
		if (directory == null) {
			sendError("Invalid ringtone type: " + type);
			return;
		}
		if (item == null || item.url == null || item.url.length() == 0) {
			sendError("No track to set");
			return;
		}
		if (item.source.isLive()) {
			sendError("A live stream cannot be set: " + item.url);
			return;
		}
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			sendError("No writable external storage");
			return;
		}
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
			sendError("Unable to create " + dir);
			return;
		}

		File file = new File(dir, fileName(item.url));
		String mimeType;
		try {
			mimeType = copy(item, folder, file);
		} catch (IOException e) {
			file.delete();
			sendError("Unable to copy " + item.url + ": " + e.getMessage());
			return;
		}

		String path = file.getAbsolutePath();
		// The public folders are on the primary external volume.
		Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		if (item.artist != null) {
			values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		}
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri uri;
		try {
			// An earlier copy of the same file is replaced, not listed twice.
			getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
			uri = getContentResolver().insert(contentUri, values);
			if (uri == null) {
				sendError("Unable to add " + path + " to the media store");
				return;
			}
			// Throws SecurityException without write-settings access.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (SecurityException | IllegalArgumentException e) {
			sendError("Unable to set " + path + ": " + e.getMessage());
			return;
		}

		Intent i = new Intent(ACTION_RINGTONE_SET);
		i.putExtra(EXTRA_RINGTONE_URI, uri.toString());
		i.putExtra(EXTRA_RINGTONE_TYPE, type);
		sendBroadcast(i);
	}

	/** The public folder of a RingtoneManager type; null for any other value. */
	static String directoryFor(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return Environment.DIRECTORY_RINGTONES;
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return null;
		}
	}

	/** The last segment of the url's path, without query or fragment. */
	static String fileName(String url) {
		String name = url;
		int end = name.length();
		int query = name.indexOf('?');
		int fragment = name.indexOf('#');
		if (query >= 0) {
			end = query;
		}
		if (fragment >= 0 && fragment < end) {
			end = fragment;
		}
		name = name.substring(0, end);
		while (name.endsWith("/")) {
			name = name.substring(0, name.length() - 1);
		}
		name = name.substring(name.lastIndexOf('/') + 1);
		return name.length() > 0 ? name : "ringtone";
	}

	/** Copies the track's audio into file; returns its MIME type. */
	private String copy(AudioItem item, String folder, File file) throws IOException {
		String mimeType = null;
		InputStream in;
		HttpURLConnection http = null;
		if (item.isLocalAsset()) {
			String asset = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
			in = getAssets().open(asset);
		} else {
			URLConnection connection = new URL(item.url).openConnection();
			connection.setRequestProperty("Accept", "audio/*");
			if (connection instanceof HttpURLConnection) {
				http = (HttpURLConnection) connection;
				int code = http.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					http.disconnect();
					throw new IOException("HTTP " + code);
				}
			}
			String contentType = connection.getContentType();
			if (contentType != null && contentType.startsWith("text/")) {
				if (http != null) {
					http.disconnect();
				}
				throw new IOException("not audio: " + contentType);
			}
			// Other types (application/octet-stream ...) leave the type to the file's extension.
			if (contentType != null && (contentType.startsWith("audio/") || contentType.startsWith("application/ogg"))) {
				mimeType = contentType;
			}
			in = connection.getInputStream();
		}
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
			if (http != null) {
				http.disconnect();
			}
		}
		if (mimeType != null) {
			int semicolon = mimeType.indexOf(';');
			return semicolon >= 0 ? mimeType.substring(0, semicolon).trim() : mimeType;
		}
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		if (dot >= 0) {
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
		}
		return mimeType != null ? mimeType : "audio/*";
	}

	private void sendError(String message) {
		Intent i = new Intent(ACTION_ERROR);
		i.putExtra(EXTRA_MESSAGE, message);
		sendBroadcast(i);
	}
}
