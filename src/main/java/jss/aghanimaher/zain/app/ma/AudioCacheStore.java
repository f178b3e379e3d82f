/*
 * Declares the cache operations that the player code works against; AudioCacheMap implements them.
 * In that implementation, entries are looked up by the exact URL string. The listener is told only
 * of status changes, never of size, path or downloaded changes.
 */
package jss.aghanimaher.zain.app.ma;

/**
 * A store of cache entries keyed by the URL they were downloaded from.
 */
public interface AudioCacheStore {
	/** Told of each change of an entry's status. */
	interface Listener {
		void onStatusChanged(String fromUri, CacheItem.Status status);
	}

	String getCacheDirectory();

	CacheItem getItem(String fromUri);

	void setSize(String fromUri, int size);

	void setItem(String fromUri, int size, CacheItem.Status status);

	void setFilePath(String fromUri, String filePath);

	void setStatus(String fromUri, CacheItem.Status status);

	void setDownloaded(String fromUri, boolean downloaded);

	void setListener(Listener listener);

	boolean contains(String fromUri);

	/** True for an entry whose file has been downloaded. */
	boolean isCached(String fromUri);

	CacheItem.Status getStatus(String fromUri);

	String getFilePath(String fromUri);

	String getFileName(String filePath);

	/** A path in the cache directory for the file of this URL. */
	String generatePath(String fromUri);
}
