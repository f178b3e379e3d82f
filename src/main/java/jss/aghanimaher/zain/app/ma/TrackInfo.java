/*
 * Holds the artist, album and title tags of one track. The tags are read from a
 * MediaMetadataRetriever whose data source the caller has already set. The class also releases
 * that retriever.
 */
package jss.aghanimaher.zain.app.ma;

import android.media.MediaMetadataRetriever;

/**
 * Tags of one track; a tag the file does not have is null.
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String description;

	TrackInfo(String artist, String album, String description) {
		this.artist = artist;
		this.album = album;
		this.description = description;
	}

	/**
	 * Reads the tags of the retriever's data source. It has no comment key, so the title is the
	 * description.
	 */
	static TrackInfo read(MediaMetadataRetriever retriever) {
		return new TrackInfo(
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
	}

	/**
	 * Any exception from release is swallowed, so callers can use this during cleanup without a
	 * try block of their own.
	 */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (Exception e) {
			// Nothing left to free.
		}
	}
}
