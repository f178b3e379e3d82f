/*
 * Keeps download cache entries in a URL-keyed map guarded by the object's own lock, so download
 * and playback code can update and read it from different threads. Setters create a missing entry
 * through entry(). Reads return copies or defaults rather than the stored objects. A status change
 * is the only update that notifies the listener. The same entries are written in two formats: a
 * versioned binary stream for the saver and loader services, and a Parcel for intent extras.
 */
package jss.aghanimaher.zain.app.ma;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache: entries by URL, their files in the app's directory on external storage.
 * The listener is told of each status change; it is not parcelled or saved.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
	/** A shared empty map; it ignores every change. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private static final int FILE_VERSION = 1;
	private static final String PACKAGE = "jss.aghanimaher.zain.app.ma";

	/**
	 * LinkedHashMap keeps insertion order, so write and writeToParcel emit entries in the order
	 * their URLs were first set.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private transient AudioCacheStore.Listener listener;

	public AudioCacheMap() {
	}

	/**
	 * Android/data/<package>/cache on external storage, the path Context.getExternalCacheDir()
	 * gives; no storage permission is needed there from API 19. It needs no Context, so a map made
	 * in a field initializer or read from a parcel has it too (Robolectric's Environment points
	 * external storage at a temporary directory).
	 */
	@Override
	public String getCacheDirectory() {
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + PACKAGE + "/cache");
		return dir.getAbsolutePath();
	}

	/** A copy of the entry, or an empty one. */
	@Override
	public synchronized CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// A copy is returned so callers cannot change a stored entry without the lock. A missing
		// URL yields status NONE, not downloaded, size 0 and an empty path.
		CacheItem copy = CacheItem.empty();
		if (item != null) {
			copy.status = item.status;
			copy.downloaded = item.downloaded;
			copy.size = item.size;
			copy.filePath = item.filePath;
		}
		return copy;
	}

	@Override
	public void setSize(String fromUri, int size) {
		synchronized (this) {
			CacheItem item = entry(fromUri);
			if (item == null) return;
			item.size = size;
		}
	}

	@Override
	public void setItem(String fromUri, int size, CacheItem.Status status) {
		// These are two steps, each under its own lock, so another thread may see the new size
		// before the new status; only the status step notifies.
		setSize(fromUri, size);
		setStatus(fromUri, status);
	}

	@Override
	public void setFilePath(String fromUri, String filePath) {
		synchronized (this) {
			CacheItem item = entry(fromUri);
			if (item == null) return;
			// A null path is stored as "", which keeps write from passing null to writeUTF.
			item.filePath = filePath != null ? filePath : "";
		}
	}

	@Override
	public void setStatus(String fromUri, CacheItem.Status status) {
		AudioCacheStore.Listener l;
		synchronized (this) {
			CacheItem item = entry(fromUri);
			// An unchanged status returns early, so the listener hears only real changes; e.g.
			// setting DOWNLOADING twice notifies once.
			if (item == null || status == null || item.status == status) return;
			item.status = status;
			// The listener is read under the lock, so the call below goes to the one that was
			// current when the status changed.
			l = listener;
		}
		// Told outside the lock, since the listener sends broadcasts.
		if (l != null) l.onStatusChanged(fromUri, status);
	}

	@Override
	public void setDownloaded(String fromUri, boolean downloaded) {
		synchronized (this) {
			CacheItem item = entry(fromUri);
			if (item == null) return;
			item.downloaded = downloaded;
		}
	}

	@Override
	public synchronized void setListener(AudioCacheStore.Listener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized boolean contains(String fromUri) {
		return fromUri != null && items.containsKey(fromUri);
	}

	@Override
	public synchronized boolean isCached(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null && item.downloaded;
	}

	@Override
	public synchronized CacheItem.Status getStatus(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null ? item.status : CacheItem.Status.NONE;
	}

	@Override
	public synchronized String getFilePath(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null ? item.filePath : "";
	}

	@Override
	public String getFileName(String filePath) {
		// Only the last name is returned, e.g. "/a/b/song.mp3" gives "song.mp3".
		return filePath != null ? new File(filePath).getName() : "";
	}

	/**
	 * The URL's last path segment (query and fragment dropped, unsafe characters replaced) after
	 * a hash of the whole URL, so two URLs ending in the same name get different files and the
	 * extension stays for the player.
	 */
	@Override
	public String generatePath(String fromUri) {
		String url = fromUri != null ? fromUri : "";
		String name = url.replaceAll("[?#].*$", "");
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		// An empty name, or one like ".mp3", gets an "audio" prefix so the file has a base name
		// and does not start with a dot.
		if (name.length() == 0 || name.startsWith(".")) name = "audio" + name;
		// %08x prints the int hash as at least eight hex digits; a negative hash prints as its
		// two's complement, e.g. -1 as ffffffff.
		return new File(getCacheDirectory(), String.format("%08x_%s", url.hashCode(), name)).getAbsolutePath();
	}

	/** The entry for a URL, made when missing; null for no URL or the shared EMPTY map. */
	private CacheItem entry(String fromUri) {
		// EMPTY is shared, so refusing it here is what makes every setter a no-op on it.
		if (fromUri == null || fromUri.length() == 0 || this == EMPTY) return null;
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(fromUri, item);
		}
		return item;
	}

	/* Persistence, used by AudioCacheSaver and AudioCacheLoader */

	synchronized void write(DataOutputStream out) throws IOException {
		// The format is the version, the count, then for each entry its URL, status name,
		// downloaded flag, size and path; read must consume the fields in the same order.
		out.writeInt(FILE_VERSION);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeUTF(e.getKey());
			out.writeUTF(item.status.name());
			out.writeBoolean(item.downloaded);
			out.writeInt(item.size);
			out.writeUTF(item.filePath);
		}
	}

	static AudioCacheMap read(DataInputStream in) throws IOException {
		// A file of any other version is rejected as an IOException, which the loader reports as
		// ERROR.
		if (in.readInt() != FILE_VERSION) throw new IOException("Unknown cache file version");
		AudioCacheMap map = new AudioCacheMap();
		int count = in.readInt();
		for (int i = 0; i < count; ++i) {
			String url = in.readUTF();
			CacheItem item = CacheItem.empty();
			try {
				// A status name that is not in the enum becomes an IOException instead of escaping
				// as IllegalArgumentException.
				item.status = CacheItem.Status.valueOf(in.readUTF());
			} catch (IllegalArgumentException e) {
				throw new IOException("Unknown cache status", e);
			}
			item.downloaded = in.readBoolean();
			item.size = in.readInt();
			item.filePath = in.readUTF();
			// A map read from a file starts with no listener.
			map.items.put(url, item);
		}
		return map;
	}

	/* Parcelable */

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel out, int flags) {
		// Same field order as write, but without the version; createFromParcel reads the fields
		// back in this order, and the listener is not carried.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeString(e.getKey());
			out.writeString(item.status.name());
			out.writeInt(item.downloaded ? 1 : 0);
			out.writeInt(item.size);
			out.writeString(item.filePath);
		}
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			int count = in.readInt();
			for (int i = 0; i < count; ++i) {
				String url = in.readString();
				CacheItem item = CacheItem.empty();
				item.status = CacheItem.Status.valueOf(in.readString());
				item.downloaded = in.readInt() != 0;
				item.size = in.readInt();
				item.filePath = in.readString();
				map.items.put(url, item);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
