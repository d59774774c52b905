/*
 * Describes one playable track and moves it between components as a Parcelable. writeToParcel
 * writes the public fields in a fixed order, and CREATOR reads them back in that same order, with
 * the type enum sent by name. The predicates classify a track by its type and its url prefix.
 * isSameAs and same compare two tracks by type and url only, ignoring the display fields.
 */
package com.welmelix.anthemes.pochinki;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist: an asset, a remote file or a live stream. Parcelable, so the screens
 * can hand it to services and keep it in their saved state.
 */
public class AudioItem implements Parcelable
{
	/** Where a track comes from; read from a screen's track_types array (see Playlist). */
	public enum TrackType
	{
		ASSET, FILE, STREAM, PLAYLIST;

		public boolean isStream() {
			return this == STREAM;
		}
	}

	public String url;
	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
	public TrackType type;

	public AudioItem(String url, String title, String description, TrackType type) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** A placeholder used when the service is on another playlist. */
	public static AudioItem empty() {
		// Empty strings rather than nulls keep isRemote false and let isSameAs compare urls
		// without a null case.
		return new AudioItem("", "", "", TrackType.FILE);
	}

	/** A remote file (not a stream) that the cache can download. */
	public boolean isDownloadable() {
		return type == TrackType.FILE && isRemote();
	}

	/** The url is a web address, so it is worth sharing or showing. */
	public boolean isRemote() {
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	public boolean isSameAs(AudioItem other) {
		// Titles and other metadata are ignored: two FILE items with the same url are the same
		// even when their titles differ.
		return other != null && type == other.type && (url == null ? other.url == null : url.equals(other.url));
	}

	public static boolean same(AudioItem a, AudioItem b) {
		// Two nulls count as the same; a null and a non-null item never do.
		return a == null ? b == null : a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(title);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(description);
		// type must be non-null here, because name() is called on it.
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The constructor takes url and title, the first two strings written. description and
			// type are set after artist, album and year, so the reads follow the write order
			// exactly.
			AudioItem item = new AudioItem(in.readString(), in.readString(), null, null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.description = in.readString();
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
