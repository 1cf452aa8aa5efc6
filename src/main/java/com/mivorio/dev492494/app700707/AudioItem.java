package com.mivorio.dev492494.app700707;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable, so it can be kept in a Bundle and sent as a broadcast
 * extra.
 */
public class AudioItem implements Parcelable {

	/**
	 * Where a track comes from: ASSET is a file in the app's assets (url is its path there),
	 * REMOTE a file on a server, LIVE a live stream (both with a network URL).
	 */
	public enum Source {
		/**
		 * CREATOR restores the source with valueOf on its name, so renaming a constant breaks
		 * items already parcelled.
		 */
		ASSET, REMOTE, LIVE;

		public boolean isLive() {
			return (this == LIVE);
		}
	}

	public String title;
	public String description;
	public String url;
	public String artist;
	public String album;
	public String year;
	public Source source;

	public AudioItem(String url, String title, String description, Source source) {
		this.url = url;
		this.title = title;
		this.description = description;
		// A null source becomes ASSET.
		this.source = (source != null) ? source : Source.ASSET;
	}

	/**
	 * Empty url and title, so it matches only another item with the same empty values.
	 */
	static AudioItem emptyItem() {
		return new AudioItem("", "", "", Source.ASSET);
	}

	public boolean isAsset() {
		return (source == Source.ASSET);
	}

	/**
	 * True for items played from a network URL (remote files and live streams).
	 */
	public boolean isRemote() {
		return ((source == Source.REMOTE) || (source == Source.LIVE));
	}

	/**
	 * Live streams show their URL beside the title (in the shared now-playing text).
	 */
	public boolean showsUrl() {
		return source.isLive();
	}

	/**
	 * Same url and title.
	 */
	public boolean isSameAs(AudioItem other) {
		// Description, source and tags are ignored; two null urls count as equal.
		return (other != null) && equal(url, other.url) && equal(title, other.title);
	}

	/**
	 * Two nulls count as the same item; a null and a non-null one never do.
	 */
	static boolean isSameItem(AudioItem a, AudioItem b) {
		if ((a == null) || (b == null)) {
			return (a == b);
		}
		return a.isSameAs(b);
	}

	private static boolean equal(String a, String b) {
		return (a == null) ? (b == null) : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// CREATOR reads in this order, and source must not be null here.
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(source.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so url, title and description are read in
			// the order they were written.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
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
