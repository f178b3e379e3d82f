/*
 * Fetches a URL's metadata with MediaMetadataRetriever on an AsyncTask thread, then hands the
 * result to the handler on the main thread unless the task was cancelled.
 */
package jss.aghanimaher.zain.app.ma;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the tags of a track on a server; a URL it cannot read gives null.
 */
final class CacheInfoTask extends ExpandTask<String, TrackInfo> {
	private final TrackInfoHandler handler;

	CacheInfoTask(TrackInfoHandler handler) {
		this.handler = handler;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		String url = urls.length > 0 ? urls[0] : null;
		if (url == null || url.length() == 0) {
			return null;
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Accept", "audio/*");
			retriever.setDataSource(url, headers);
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// The retriever is released through TrackInfo.release in every path, including after a
			// failure.
			TrackInfo.release(retriever);
		}
	}

	@Override
	void deliver(TrackInfo info) {
		handler.onTrackInfo(info);
	}
}
