/*
 * Reads a track's tags in the background from the slice of an asset file that the descriptor marks
 * by start offset and length, then passes the result, possibly null, to the handler in deliver.
 * The retriever and the descriptor are released on every path, so starting the task hands the
 * descriptor over to it.
 */
package jss.aghanimaher.zain.app.ma;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track; a file it cannot read gives null.
 */
final class FileInfoTask extends ExpandTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoHandler handler;

	FileInfoTask(TrackInfoHandler handler) {
		this.handler = handler;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
		AssetFileDescriptor fd = fds.length > 0 ? fds[0] : null;
		if (fd == null) {
			return null;
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			TrackInfo.release(retriever);
			try {
				fd.close();
			} catch (IOException e) {
				// Already closed.
			}
		}
	}

	@Override
	void deliver(TrackInfo info) {
		handler.onTrackInfo(info);
	}
}
