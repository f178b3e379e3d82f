/*
 * Holds one snapshot of a stream server's status figures in package-visible final fields. A single
 * shared instance with zero counts and an empty description stands for "nothing known".
 */
package jss.aghanimaher.zain.app.ma;

/**
 * What a SHOUTcast server tells of its stream on its status page.
 */
final class StreamMetadata {
	private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

	/** Non-zero while the server has a source. */
	final int online;
	final int currentListeners;
	final int uniqueListeners;
	final int peakListeners;
	final int maxListeners;
	/** In kbit/s. */
	final int bitrate;
	private final String description;

	/**
	 * The arguments do not follow the field order. currentListeners comes before online, and
	 * uniqueListeners is fifth, so callers must match this order and not the order of the fields.
	 */
	StreamMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
				   int uniqueListeners, int bitrate, String description) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		// Null becomes "", which is why getDescription never returns null.
		this.description = description != null ? description : "";
	}

	/** The shared instance that stands for no metadata. */
	static StreamMetadata empty() {
		return EMPTY;
	}

	/** The song title; never null. */
	String getDescription() {
		return description;
	}
}
