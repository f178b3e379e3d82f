/*
 * A mutable record of one cached download that AudioCacheMap stores and copies. A new one starts
 * at status NONE, not downloaded, size 0 and an empty path.
 */
package jss.aghanimaher.zain.app.ma;

/**
 * One entry of the download cache.
 */
public final class CacheItem {
	public enum Status {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	public Status status = Status.NONE;
	/** True once the file at filePath holds the whole download. */
	public boolean downloaded;
	public int size;
	public String filePath = "";

	static CacheItem empty() {
		return new CacheItem();
	}
}
