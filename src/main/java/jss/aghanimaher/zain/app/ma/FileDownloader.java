/*
 * Downloads files one intent at a time on the IntentService worker. It streams the body into
 * TO_PATH plus ".part" and renames that file onto TO_PATH at the end. Cancellation uses a per-URI
 * flag in the static running map: a CANCEL sets the flag from onStartCommand on the main thread
 * while the worker is still reading, and the read loop checks it before each chunk. Every outcome
 * is broadcast with FROM_URI; DOWNLOADING, CANCELLED and DOWNLOADED add TO_PATH, DOWNLOADED adds
 * AUTOPLAY, and ERROR adds a message.
 */
package jss.aghanimaher.zain.app.ma;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads extra FROM_URI to extra TO_PATH (GET, with extra ACCEPT_HEADER as Accept) and reports
 * through FileDownloader broadcasts: DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. A response
 * whose Content-Type is in extra UNACCEPTABLE_MIME_TYPES is an ERROR. The file is written beside
 * TO_PATH and moved there only when complete.
 */
public class FileDownloader extends IntentService {
	private static final String EXTRA = "jss.aghanimaher.zain.app.ma.extra.";
	private static final String BROADCAST = "jss.aghanimaher.zain.app.ma.FileDownloader.broadcast.";
	static final String ACTION_CANCEL = "jss.aghanimaher.zain.app.ma.FileDownloader.action.CANCEL";

	/**
	 * Cancel flags of the downloads now running, by URI. Static, because a CANCEL may reach another
	 * instance than the one downloading.
	 */
	private static final Map<String, AtomicBoolean> running = new ConcurrentHashMap<String, AtomicBoolean>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here on the main thread, because the worker is busy with the download.
		// The queued CANCEL later reaches onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Cancelling a URI with no running download does nothing.
			cancel(intent.getStringExtra(EXTRA + "FROM_URI"));
		}
		// super still queues the intent, so onHandleIntent sees the CANCEL as well.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// Also cancels here, for a host that hands the CANCEL to a worker of its own.
			cancel(intent.getStringExtra(EXTRA + "FROM_URI"));
			return;
		}
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		// Without a URI the intent is dropped with no broadcast; without a path, an ERROR is sent.
		if (fromUri == null || fromUri.length() == 0) return;
		if (toPath == null || toPath.length() == 0) {
			broadcastError(fromUri, "No file to write " + fromUri + " to");
			return;
		}
		AtomicBoolean cancelled = new AtomicBoolean(false);
		// The flag is registered before connecting, so a CANCEL that arrives during the connect is
		// seen at the loop's first check.
		running.put(fromUri, cancelled);
		try {
			download(intent, fromUri, toPath, cancelled);
		} finally {
			// remove(key, value) takes out only this download's flag, leaving any later one for
			// the same URI.
			running.remove(fromUri, cancelled);
		}
	}

	private static void cancel(String fromUri) {
		AtomicBoolean cancelled = fromUri != null ? running.get(fromUri) : null;
		if (cancelled != null) cancelled.set(true);
	}

	private void download(Intent intent, String fromUri, String toPath, AtomicBoolean cancelled) {
		File target = new File(toPath);
		File part = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setRequestMethod("GET");
			// 15 s to connect and 30 s per read; a timeout throws SocketTimeoutException, an
			// IOException, and ends as ERROR.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null && accept.length() > 0) connection.setRequestProperty("Accept", accept);

			int code = connection.getResponseCode();
			// Only 2xx counts as success; e.g. a 404 gives an ERROR whose message starts "HTTP
			// 404", and nothing is written.
			if (code < 200 || code >= 300) {
				broadcastError(fromUri, "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
				return;
			}
			String type = connection.getContentType();
			// Parameters are cut off and the case is lowered, e.g. "Text/HTML; charset=UTF-8"
			// compares as "text/html"; with no Content-Type it compares as "".
			String mime = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (unacceptable != null) {
				for (String u : unacceptable) {
					// Each listed type is trimmed and lowered the same way, so the match is exact
					// apart from case and surrounding spaces.
					if (u != null && mime.equals(u.trim().toLowerCase(Locale.US))) {
						broadcastError(fromUri, "Unacceptable content type " + mime + ": " + fromUri);
						return;
					}
				}
			}

			// DOWNLOADING is sent only after the status and type checks pass.
			Intent downloading = broadcast("DOWNLOADING", fromUri);
			downloading.putExtra(EXTRA + "TO_PATH", toPath);
			sendBroadcast(downloading);

			InputStream in = connection.getInputStream();
			OutputStream out = new BufferedOutputStream(new FileOutputStream(part));
			try {
				byte[] buffer = new byte[8192];
				int n;
				// The flag is checked before each read, so a cancel takes effect after the current
				// chunk or the current blocked read.
				while (!cancelled.get() && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			// A cancel that lands after the last read still discards the file.
			if (cancelled.get()) {
				part.delete();
				Intent broadcast = broadcast("CANCELLED", fromUri);
				broadcast.putExtra(EXTRA + "TO_PATH", toPath);
				sendBroadcast(broadcast);
				return;
			}
			// The old target is removed first so the rename can take its place.
			if (target.exists()) target.delete();
			if (!part.renameTo(target)) throw new IOException("Unable to write " + toPath);

			Intent downloaded = broadcast("DOWNLOADED", fromUri);
			downloaded.putExtra(EXTRA + "TO_PATH", toPath);
			downloaded.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
			sendBroadcast(downloaded);
		} catch (IOException | RuntimeException e) {
			// Any failure, including a failed rename, removes the partial file and reports
			// e.toString() as the message.
			part.delete();
			broadcastError(fromUri, e.toString());
		} finally {
			// Disconnects in every path, including the early returns above.
			if (connection != null) connection.disconnect();
		}
	}

	private Intent broadcast(String name, String fromUri) {
		Intent broadcast = new Intent(BROADCAST + name);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Kept inside this app: only its own (not exported) receivers take it.
		broadcast.setPackage(getPackageName());
		broadcast.putExtra(EXTRA + "FROM_URI", fromUri);
		return broadcast;
	}

	private void broadcastError(String fromUri, String message) {
		Intent broadcast = broadcast("ERROR", fromUri);
		broadcast.putExtra(EXTRA + "ERROR_MESSAGE", message);
		sendBroadcast(broadcast);
	}
}
