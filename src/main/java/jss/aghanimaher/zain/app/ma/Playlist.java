/*
 * Holds a screen's tracks with the current one, the shuffle order and the repeat rules, and moves
 * through them on manual or end-of-track advances. Playlists come from the Builder or the
 * Expander, which both fill items through setItems, or from JSON that a Store has loaded.
 * Store.write emits the same keys that the Store constructor reads, so the two must change
 * together. shuffleOrder is a permutation of item indexes; it is followed only in SHUFFLE mode and
 * only while its size matches items, and otherwise positions are item indexes.
 */
package jss.aghanimaher.zain.app.ma;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The screen's tracks with their current track, shuffle order and repeat rules. Its id is the
 * key "folder/name": the folder is where the asset tracks are in the app's assets.
 */
public final class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** MANUAL: the user asked for the next track; TRACK_ENDED: the playing track ended. */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	/** AUTOMATIC: the next track follows when one ends; MANUAL: playback stops at each end. */
	public enum AutoPolicy { AUTOMATIC, MANUAL }

	/**
	 * Shared by all playlists and created lazily by warmUp; reshuffle calls warmUp first, so it is
	 * never used while null.
	 */
	private static Random random;

	String id;
	String name;
	int version;
	String defaultType;
	String basePath;
	String options;
	String folder;
	String className;
	List<AudioItem> items = new ArrayList<AudioItem>();
	List<Integer> shuffleOrder = new ArrayList<Integer>();
	AutoPolicy autoPolicy = AutoPolicy.AUTOMATIC;
	ShuffleMode initialShuffle = ShuffleMode.SEQUENTIAL;
	RepeatMode initialRepeat = RepeatMode.OFF;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	boolean resumeOnPlay;
	int lastPlayedIndex = -1;
	AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	/**
	 * -1 means no current track; setCurrentIndex accepts only indexes of existing items.
	 */
	private int currentIndex = -1;

	private Playlist(String id, String name) {
		this.id = id;
		// Splits at the first slash: "music/Rock" gives folder "music" and name "Rock"; "Rock"
		// gives folder "" and name "Rock"; "/Rock" gives folder "" because a slash at 0 marks no
		// folder.
		int slash = id == null ? -1 : id.indexOf('/');
		this.folder = slash > 0 ? id.substring(0, slash) : "";
		this.name = name != null ? name : (slash >= 0 ? id.substring(slash + 1) : id);
	}

	/** The playlist that a store has read. */
	Playlist(Store store, Context context) {
		// optString gives "" for a missing name, so a loaded playlist keeps an empty name rather
		// than one derived from the id.
		this(store.json.optString("id"), store.json.optString("name"));
		JSONObject json = store.json;
		version = json.optInt("version");
		defaultType = json.optString("defaultType", null);
		basePath = json.optString("basePath", null);
		options = json.optString("options", null);
		folder = json.optString("folder", folder);
		className = json.optString("className", null);
		// Missing keys keep the defaults above; a saved name that is not a constant makes valueOf
		// throw IllegalArgumentException.
		autoPolicy = AutoPolicy.valueOf(json.optString("autoPolicy", autoPolicy.name()));
		initialShuffle = ShuffleMode.valueOf(json.optString("initialShuffle", initialShuffle.name()));
		initialRepeat = RepeatMode.valueOf(json.optString("initialRepeat", initialRepeat.name()));
		shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
		repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
		resumeOnPlay = json.optBoolean("resumeOnPlay");
		lastPlayedIndex = json.optInt("lastPlayedIndex", -1);
		JSONArray array = json.optJSONArray("items");
		for (int n = 0; array != null && n < array.length(); n++) {
			JSONObject o = array.optJSONObject(n);
			// Each item gets its position n as index, and ASSET as source when none is saved.
			AudioItem item = new AudioItem(o.optString("url"), o.optString("title"), o.optString("description"),
					AudioItem.Source.valueOf(o.optString("source", AudioItem.Source.ASSET.name())), n);
			item.artist = o.optString("artist", null);
			item.album = o.optString("album", null);
			item.year = o.optString("year", null);
			items.add(item);
		}
		array = json.optJSONArray("shuffleOrder");
		for (int n = 0; array != null && n < array.length(); n++) {
			shuffleOrder.add(array.optInt(n));
		}
		// An order whose size does not match the items is rebuilt, and it is shuffled when the
		// loaded mode is SHUFFLE.
		if (shuffleOrder.size() != items.size()) {
			resetOrder();
		}
		// A saved currentIndex is used as written; without one it is 0, or -1 when there are no
		// items.
		currentIndex = json.optInt("currentIndex", items.isEmpty() ? -1 : 0);
	}

	/**
	 * Replaces all items, rebuilds the order and points at the first track. A null files array
	 * gives no items, and missing titles, descriptions or types become "".
	 */
	private void setItems(String[] files, String[] titles, String[] descriptions, String[] types) {
		items = new ArrayList<AudioItem>();
		int count = files == null ? 0 : files.length;
		for (int n = 0; n < count; n++) {
			items.add(new AudioItem(files[n], at(titles, n), at(descriptions, n), AudioItem.Source.fromType(at(types, n)), n));
		}
		resetOrder();
		currentIndex = items.isEmpty() ? -1 : 0;
	}

	private static String at(String[] array, int n) {
		// Null or shorter arrays give "" for the positions they lack, so the four arrays need not
		// be the same length.
		return array != null && n < array.length ? array[n] : "";
	}

	/**
	 * Builds the identity order 0..n-1 and shuffles it when the mode is SHUFFLE, so shuffleMode
	 * must be set before this runs.
	 */
	private void resetOrder() {
		shuffleOrder = new ArrayList<Integer>();
		for (int n = 0; n < items.size(); n++) {
			shuffleOrder.add(n);
		}
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			reshuffle();
		}
	}

	/** Makes the shared random source ready before playlists are compared or shuffled. */
	static synchronized void warmUp() {
		if (random == null) {
			random = new Random();
		}
	}

	/** A new order for SHUFFLE mode. */
	void reshuffle() {
		warmUp();
		// An order of the wrong size is first replaced by 0..n-1, so the result is always a
		// permutation of the current item indexes.
		if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
			shuffleOrder = new ArrayList<Integer>();
			for (int n = 0; n < items.size(); n++) {
				shuffleOrder.add(n);
			}
		}
		Collections.shuffle(shuffleOrder, random);
	}

	/** Whether the screen's saved playlist file exists. */
	static boolean isSaved(Context context) {
		return context.getFileStreamPath(Audio224213.PLAYLIST_DATA_FILENAME).exists();
	}

	boolean isSameAs(Playlist other) {
		// Only ids are compared; two playlists without an id are never the same.
		return other != null && id != null && id.equals(other.id);
	}

	int size() {
		return items.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	boolean canPlay(int index) {
		String url = urlAt(index);
		return url != null && url.length() > 0;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	AudioItem getItem() {
		return getItem(currentIndex);
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	String urlAt(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	/** Position of the current track in the order that the shuffle mode follows. */
	private int orderPosition() {
		// Without a usable order the position is the item index itself. A current index that is
		// missing from the order gives -1, so the next advance starts at the first entry of the
		// order.
		if (shuffleMode != ShuffleMode.SHUFFLE || shuffleOrder == null || shuffleOrder.size() != items.size()) {
			return currentIndex;
		}
		return shuffleOrder.indexOf(currentIndex);
	}

	private int indexAt(int position) {
		if (shuffleMode != ShuffleMode.SHUFFLE || shuffleOrder == null || shuffleOrder.size() != items.size()) {
			return position;
		}
		return shuffleOrder.get(position);
	}

	/**
	 * Moves to the next track. A manual advance always moves on, wrapping at the end. At a track's
	 * end ONE_TRACK stays on it, ALL_TRACKS wraps, OFF ends after the last; false when playback
	 * ends.
	 */
	boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// An ended track under the MANUAL policy stops playback; ONE_TRACK replays it by leaving
		// currentIndex unchanged.
		if (reason == AdvanceReason.TRACK_ENDED) {
			if (autoPolicy == AutoPolicy.MANUAL) {
				return false;
			}
			if (repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
				return true;
			}
		}
		// Example with three items in SHUFFLE order [2, 0, 1]: current item 0 is at position 1, so
		// the next track is item 1. From item 1 at position 2, position 3 is past the end: an
		// ended track with OFF stops, and anything else wraps to position 0, item 2.
		int position = orderPosition() + 1;
		if (position >= items.size()) {
			if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
				return false;
			}
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/** Moves to the previous track, wrapping to the last. */
	boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		// Position 0 wraps to the last position, and so does -1 for a track missing from the
		// order; repeat mode and auto policy play no part here.
		int position = orderPosition() - 1;
		currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
		return true;
	}

	/**
	 * Collects settings and track arrays; build copies them into a new playlist whose live shuffle
	 * and repeat modes start from the initial ones, and whose id, folder and name come from key.
	 */
	public static final class Builder {
		public enum Source { RESOURCES }

		String key;
		Source source;
		AutoPolicy autoPolicy = AutoPolicy.AUTOMATIC;
		ShuffleMode initialShuffle = ShuffleMode.SEQUENTIAL;
		RepeatMode initialRepeat = RepeatMode.OFF;
		String className;
		private String[] files, titles, descriptions, types;

		public Builder(Context context) {
		}

		void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
		}

		Playlist build() {
			Playlist playlist = new Playlist(key, null);
			playlist.autoPolicy = autoPolicy;
			playlist.initialShuffle = initialShuffle;
			playlist.initialRepeat = initialRepeat;
			// The live modes are set before setItems because resetOrder shuffles according to
			// shuffleMode.
			playlist.shuffleMode = initialShuffle;
			playlist.repeatMode = initialRepeat;
			playlist.className = className;
			playlist.setItems(files, titles, descriptions, types);
			return playlist;
		}
	}

	/** Reads and writes a playlist as JSON in the app's private files. */
	static final class Store {
		enum State { LOADING, SAVING, COMPLETED, FAILED, CANCELLED }

		/**
		 * Volatile, so a change made on another thread is seen by the read loop in load between
		 * reads.
		 */
		volatile State state;
		long timestamp;
		JSONObject json;
		private Playlist playlist;

		Store() {
		}

		Store(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		void load(Context context, String filename) throws IOException {
			state = State.LOADING;
			InputStream in = context.openFileInput(filename);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// Cancellation is checked after every read; a cancelled load returns without
				// parsing and leaves json as it was.
				for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
					bytes.write(buffer, 0, n);
				}
				if (isCancelled()) {
					return;
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				// A file without a timestamp fails the same way as malformed JSON: the state
				// becomes FAILED and an IOException is thrown.
				timestamp = json.getLong("timestamp");
				state = State.COMPLETED;
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException("Unreadable playlist file " + filename, e);
			} finally {
				in.close();
			}
		}

		/** Writes the playlist and the time it is saved. */
		void write(DataOutputStream out) throws IOException {
			try {
				JSONObject json = new JSONObject();
				json.put("timestamp", System.currentTimeMillis());
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("version", playlist.version);
				// putOpt leaves out null values, so the reader's optString(key, null) gives null
				// back for them.
				json.putOpt("defaultType", playlist.defaultType);
				json.putOpt("basePath", playlist.basePath);
				json.putOpt("options", playlist.options);
				json.putOpt("folder", playlist.folder);
				json.putOpt("className", playlist.className);
				json.put("autoPolicy", playlist.autoPolicy.name());
				json.put("initialShuffle", playlist.initialShuffle.name());
				json.put("initialRepeat", playlist.initialRepeat.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("resumeOnPlay", playlist.resumeOnPlay);
				json.put("lastPlayedIndex", playlist.lastPlayedIndex);
				json.put("currentIndex", playlist.currentIndex);
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject o = new JSONObject();
					o.put("url", item.url);
					o.put("title", item.title);
					o.put("description", item.description);
					o.put("source", item.source.name());
					o.putOpt("artist", item.artist);
					o.putOpt("album", item.album);
					o.putOpt("year", item.year);
					items.put(o);
				}
				json.put("items", items);
				json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
				// The stream is written but neither flushed nor closed here; the caller owns it.
				out.write(json.toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
	}

	/** Builds a playlist's items from the track arrays. */
	static final class Expander {
		enum State { PENDING, RUNNING, COMPLETED, CANCELLED }

		volatile State state = State.PENDING;
		int version;
		String defaultType;
		String basePath;
		String options;
		private final String id;
		private final String name;
		private Playlist playlist;

		Expander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (isCancelled()) {
				return this;
			}
			state = State.RUNNING;
			Playlist result = new Playlist(id, name);
			result.version = version;
			result.defaultType = defaultType;
			result.basePath = basePath;
			result.options = options;
			result.setItems(files, titles, descriptions, types);
			// A cancel that arrives during setItems drops the finished playlist, so getPlaylist
			// stays null and the state stays CANCELLED.
			if (!isCancelled()) {
				playlist = result;
				state = State.COMPLETED;
			}
			return this;
		}

		/** The expanded playlist; null when cancelled or not run. */
		Playlist getPlaylist() {
			return playlist;
		}

		void cancel() {
			state = State.CANCELLED;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}
}
