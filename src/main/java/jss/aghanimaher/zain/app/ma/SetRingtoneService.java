/*
 * Handles one request at a time on the IntentService worker. It checks the intent, opens the track
 * from assets or the network, writes a copy into the public folder for the ringtone type,
 * registers the copy as audio in the media store and makes it the default sound of that type. open
 * reports the MIME type through a one-element array, and the file name and the store entry both
 * use that type. Any failure after the checks removes the new entry and file and sends a single
 * ERROR broadcast; success broadcasts the new entry's URI.
 */
package jss.aghanimaher.zain.app.ma;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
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
 * MediaStore's audio and makes it the default sound of its type. From Android 10 the file is
 * written through the media store (scoped storage), before that directly. Broadcasts RINGTONE_SET (with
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
		// A missing type reads as 0, which directoryFor rejects like any value other than the
		// three RingtoneManager types.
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

		String name = fileName(item.url);
		// One-element array used as an out-parameter: open fills it, and open never returns while
		// it is still null.
		String[] mimeType = new String[1];
		InputStream in;
		try {
			in = open(item, folder, name, mimeType);
		} catch (IOException e) {
			sendError("Unable to read " + item.url + ": " + e.getMessage());
			return;
		}

		// The name gets the extension of its type, as the media store would give it.
		MimeTypeMap map = MimeTypeMap.getSingleton();
		String extension = map.getExtensionFromMimeType(mimeType[0]);
		// When the name's own extension does not map to the type, the type's extension is
		// appended: "track" with a type whose extension is "mp3" becomes "track.mp3". A name
		// without a dot is compared whole.
		if (extension != null && !mimeType[0].equals(map.getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()))) {
			name += "." + extension;
		}
		ContentResolver resolver = getContentResolver();
		// The public folders are on the primary external volume.
		Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType[0]);
		if (item.artist != null) {
			values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		}
		// Exactly one of the three flags is true, matching the requested type.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri uri = null;
		try {
			try {
				// Runs before writing, so the new file and entry replace a copy with the same name
				// instead of sitting beside it.
				removeEarlierCopy(resolver, collection, file, directory);
				if (Build.VERSION.SDK_INT >= 29) {
					// Scoped storage: the media store places the file in the folder and the app
					// writes it through the store while it is pending.
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
					// The entry stays pending, hidden from other apps, until the copy finishes and
					// IS_PENDING goes back to 0.
					values.put(MediaStore.MediaColumns.IS_PENDING, 1);
					uri = insert(resolver, collection, values);
					copy(in, resolver.openOutputStream(uri, "w"));
					ContentValues done = new ContentValues();
					done.put(MediaStore.MediaColumns.IS_PENDING, 0);
					resolver.update(uri, done, null, null);
				} else {
					File dir = file.getParentFile();
					if (!dir.isDirectory() && !dir.mkdirs()) {
						throw new IOException("unable to create " + dir);
					}
					copy(in, new FileOutputStream(file));
					// DATA and SIZE are added only after the copy, because the file's length is
					// known only then; before Android 10 the store is told where the file already
					// lies.
					values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
					values.put(MediaStore.MediaColumns.SIZE, file.length());
					uri = insert(resolver, collection, values);
				}
			} finally {
				// The source stream is closed on every path here, while copy closes only its
				// output.
				in.close();
			}
			// Throws SecurityException without write-settings access.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | SecurityException | IllegalArgumentException e) {
			// The entry, when one was inserted, and the file are both removed so that a failed
			// attempt leaves no partial ringtone behind; deleting a file that was never written
			// does nothing.
			try {
				if (uri != null) {
					resolver.delete(uri, null, null);
				}
			} catch (SecurityException ignored) {
				// The entry stays; the error below is what counts.
			}
			file.delete();
			sendError("Unable to set " + name + " as " + directory + ": " + e.getMessage());
			return;
		}

		Intent i = new Intent(ACTION_RINGTONE_SET);
		// uri is non-null here: both branches go through insert, which throws instead of returning
		// null.
		i.putExtra(EXTRA_RINGTONE_URI, uri.toString());
		i.putExtra(EXTRA_RINGTONE_TYPE, type);
		sendBroadcast(i);
	}

	private static Uri insert(ContentResolver resolver, Uri collection, ContentValues values) throws IOException {
		Uri uri = resolver.insert(collection, values);
		if (uri == null) {
			throw new IOException("the media store did not add it");
		}
		return uri;
	}

	/** Setting the same track again replaces its entry and file instead of adding a second one. */
	private static void removeEarlierCopy(ContentResolver resolver, Uri collection, File file, String directory) {
		// Before Android 10 entries are matched by absolute path; from Android 10 they are matched
		// by relative folder and display name, for example "Ringtones/" and "song.mp3".
		String selection = MediaStore.MediaColumns.DATA + "=?";
		String[] args = {file.getAbsolutePath()};
		if (Build.VERSION.SDK_INT >= 29) {
			selection = MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?";
			args = new String[]{directory + "/", file.getName()};
		}
		Cursor cursor = resolver.query(collection, new String[]{BaseColumns._ID}, selection, args, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					resolver.delete(ContentUris.withAppendedId(collection, cursor.getLong(0)), null, null);
				}
			} finally {
				cursor.close();
			}
		}
		file.delete();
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
		// Only a '#' that comes before the '?' moves the end, since a '#' after it is already cut
		// off.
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

	/** Opens the track's audio and puts its MIME type in mimeType[0]. */
	private InputStream open(AudioItem item, String folder, String name, String[] mimeType) throws IOException {
		InputStream in;
		if (item.isLocalAsset()) {
			// Asset tracks are looked up under the folder: folder "music" with url "a.mp3" opens
			// "music/a.mp3".
			String asset = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
			in = getAssets().open(asset);
		} else {
			URLConnection connection = new URL(item.url).openConnection();
			connection.setRequestProperty("Accept", "audio/*");
			if (connection instanceof HttpURLConnection) {
				int code = ((HttpURLConnection) connection).getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					((HttpURLConnection) connection).disconnect();
					throw new IOException("HTTP " + code);
				}
			}
			String contentType = connection.getContentType();
			if (contentType != null) {
				// Parameters are dropped: "Audio/MPEG; charset=x" becomes "audio/mpeg".
				contentType = contentType.split(";")[0].trim().toLowerCase();
				// Other types (application/octet-stream ...) leave the type to the name's extension.
				if (contentType.startsWith("audio/") || contentType.equals("application/ogg")) {
					mimeType[0] = contentType;
				} else if (contentType.startsWith("text/")) {
					if (connection instanceof HttpURLConnection) {
						((HttpURLConnection) connection).disconnect();
					}
					throw new IOException("not audio: " + contentType);
				}
			}
			in = connection.getInputStream();
		}
		int dot = name.lastIndexOf('.');
		// For assets, and for remote tracks without a usable Content-Type, the type comes from the
		// name's extension.
		if (mimeType[0] == null && dot >= 0) {
			mimeType[0] = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
		}
		if (mimeType[0] == null) {
			// The stream is closed before throwing, since the caller gets no stream to close.
			in.close();
			throw new IOException("unknown audio type");
		}
		return in;
	}

	/**
	 * Closes out on every path but leaves in to the caller; a null out, which openOutputStream may
	 * return, fails as an IOException.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		if (out == null) {
			throw new IOException("no output");
		}
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
		}
	}

	private void sendError(String message) {
		Intent i = new Intent(ACTION_ERROR);
		i.putExtra(EXTRA_MESSAGE, message);
		sendBroadcast(i);
	}
}
