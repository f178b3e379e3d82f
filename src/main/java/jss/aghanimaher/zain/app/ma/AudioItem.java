/*
 * Describes one track and carries it between the screen and the service as a Parcelable. Its
 * source decides how the track is opened: an asset name is read from the app's assets, and
 * anything else is handed to the player as a URL. Only a non-live network URL counts as
 * downloadable. There are two identity checks: equals compares URL, title, description and source,
 * while isSameTrack compares only the URLs, trimmed, without trailing slashes and ignoring case.
 */
package jss.aghanimaher.zain.app.ma;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

/**
 * One track of a playlist: an asset of the app, a file on a server or a live stream.
 */
public final class AudioItem implements Parcelable {
	/**
	 * Where a track comes from, named in the track types array as "asset", "url" or "live".
	 */
	public enum Source {
		ASSET, URL, LIVE_STREAM;

		public boolean isLive() {
			return this == LIVE_STREAM;
		}

		static Source fromType(String type) {
			if ("live".equalsIgnoreCase(type)) {
				return LIVE_STREAM;
			}
			// Any other value, including null or an unknown word, falls back to ASSET.
			return "url".equalsIgnoreCase(type) ? URL : ASSET;
		}
	}

	/**
	 * A single shared instance, so empty() returns the same object every time; its location is -1.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Source.URL, -1);

	String title;
	String description;
	String url;
	String artist;
	String album;
	String year;
	/** Position of the item in its playlist. */
	int location;
	Source source;

	AudioItem(String url, String title, String description, Source source, int location) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.source = source;
		this.location = location;
	}

	static AudioItem empty() {
		return EMPTY;
	}

	/** True for a web URL; an asset name is not one. */
	boolean hasUrl() {
		return URLUtil.isNetworkUrl(url);
	}

	boolean isDownloadable() {
		return hasUrl() && !source.isLive();
	}

	boolean isLocalAsset() {
		return source == Source.ASSET;
	}

	static String normalizeUrl(String url) {
		String result = url == null ? "" : url.trim();
		while (result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	static boolean isSameTrack(AudioItem a, AudioItem b) {
		return a == b || (a != null && b != null && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url)));
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return ObjectUtils.equal(url, other.url) && ObjectUtils.equal(title, other.title)
				&& ObjectUtils.equal(description, other.description) && source == other.source;
	}

	@Override
	public int hashCode() {
		// Uses only url and title, a subset of what equals compares, so equal items always hash
		// alike.
		return (url == null ? 0 : url.hashCode()) * 31 + (title == null ? 0 : title.hashCode());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(source.name());
		out.writeInt(location);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Constructor arguments are read in the order url, title, description, source,
			// location, then artist, album and year, matching writeToParcel.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()), in.readInt());
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
