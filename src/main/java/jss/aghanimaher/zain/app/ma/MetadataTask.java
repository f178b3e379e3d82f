/*
 * Fetches and parses a SHOUTcast status page in the background. doInBackground stores the stream
 * URL and an error code in fields that deliver reads later, so deliver must follow the same task's
 * doInBackground. A failed fetch sets ERROR_NO_ANSWER. A fetched page that parse rejects sets
 * ERROR_NOT_STATUS, and so does a reply other than 200 OK, because fetch then gives null. deliver
 * always ends with onMetadata, and calls onError first when there is no result.
 */
package jss.aghanimaher.zain.app.ma;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's SHOUTcast server for its status page (/7.html on the stream's host and
 * port) and hands what it says. A page it cannot read is reported with the stream URL, code -1
 * (no answer) or -3 (not a status line), and then the empty metadata.
 */
final class MetadataTask extends ExpandTask<String, StreamMetadata> {
	interface Callback {
		void onMetadata(StreamMetadata metadata);

		void onError(String error, int code);
	}

	static final int ERROR_NO_ANSWER = -1;
	static final int ERROR_NOT_STATUS = -3;
	private static final int TIMEOUT = 10000;
	private static final int MAX_PAGE = 16384;

	private final Callback callback;
	private String streamUrl;
	private int error;

	MetadataTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected StreamMetadata doInBackground(String... urls) {
		streamUrl = urls.length > 0 ? urls[0] : null;
		String page;
		try {
			page = fetch(streamUrl);
		} catch (IOException | RuntimeException e) {
			error = ERROR_NO_ANSWER;
			return null;
		}
		StreamMetadata metadata = parse(page);
		if (metadata == null) {
			error = ERROR_NOT_STATUS;
		}
		return metadata;
	}

	@Override
	void deliver(StreamMetadata metadata) {
		if (metadata == null) {
			callback.onError(streamUrl, error);
			metadata = StreamMetadata.empty();
		}
		callback.onMetadata(metadata);
	}

	/** The status page of the server of the stream, or null for an answer that is not 200 OK. */
	private static String fetch(String streamUrl) throws IOException {
		URL stream = new URL(streamUrl);
		URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
		HttpURLConnection connection = (HttpURLConnection) status.openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// SHOUTcast serves the status page to browsers only; others get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				// Stops once at least MAX_PAGE bytes are held; the size is checked before each
				// read, so the last read can add up to one more buffer.
				while (out.size() < MAX_PAGE && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Reads the line "current listeners,status,peak,max,unique,bitrate,song title" in the body of
	 * a status page; null for any other page. The song title may itself hold commas.
	 */
	static StreamMetadata parse(String page) {
		if (page == null) {
			return null;
		}
		String lower = page.toLowerCase(java.util.Locale.US);
		int start = lower.indexOf("<body");
		// A start of -1 still searches from the beginning, since indexOf treats a negative start
		// as 0; the check below rejects that case.
		int end = lower.indexOf("</body>", start);
		// Moves start to the '>' that closes the body tag, so attributes inside the tag are
		// skipped.
		if (start < 0 || end < 0 || (start = lower.indexOf('>', start)) < 0 || start > end) {
			return null;
		}
		String line = page.substring(start + 1, end).replaceAll("<[^>]*>", "").trim();
		// The limit of 7 keeps every comma of the song title in the last part:
		// "3,1,10,100,5,128,A, B" gives the song "A, B".
		String[] parts = line.split(",", 7);
		if (parts.length != 7) {
			return null;
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < 6; i++) {
				numbers[i] = Integer.parseInt(parts[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		String song = parts[6].replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&#39;", "'").replace("&amp;", "&").trim();
		return new StreamMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], song);
	}
}
