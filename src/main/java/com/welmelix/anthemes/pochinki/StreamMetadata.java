/*
 * Plain holder filled field by field by the metadata tasks and read by the screens; counts default
 * to zero and tags to null.
 */
package com.welmelix.anthemes.pochinki;

/**
 * The one result of every metadata task: the stats of a Shoutcast-style live stream, or the tags
 * (artist, album, year) of an asset or remote file.
 */
public class StreamMetadata
{
	/**
	 * Built once with zero counts, an empty title and null tags; empty() hands out this same
	 * object every time, so it is never a fresh copy.
	 */
	private static final StreamMetadata EMPTY = new StreamMetadata();

	String streamTitle = "";
	// != 0 means the stream is online
	int online;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	String artist;
	String album;
	String year;

	/** The shared "no metadata" instance; callers compare with ==. */
	static StreamMetadata empty()
	{
		return EMPTY;
	}

	/** The current song title of the stream, never null. */
	String getStreamTitle()
	{
		return streamTitle == null ? "" : streamTitle;
	}
}
