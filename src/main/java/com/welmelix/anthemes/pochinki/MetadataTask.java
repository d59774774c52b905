/*
 * Gives the track-info AsyncTasks a common base: each takes a parameter of type P and produces a
 * StreamMetadata. A subclass points a MediaMetadataRetriever at its source and then calls readTags
 * to copy the three tags out.
 */
package com.welmelix.anthemes.pochinki;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info lookups that the screens run and cancel: file tags (AssetMetadataTask,
 * RemoteTrackInfoTask) and live stream stats (ShoutcastMetadataTask).
 */
abstract class MetadataTask<P> extends AsyncTask<P, Void, StreamMetadata>
{
	/** Reads artist, album and year from the retriever's data source, then releases it. */
	static StreamMetadata readTags(MediaMetadataRetriever retriever) throws IOException
	{
		try
		{
			StreamMetadata tags = new StreamMetadata();
			tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			return tags;
		}
		finally
		{
			// release runs in finally, so the retriever is freed even when extractMetadata throws,
			// and it cannot be used again after this call.
			retriever.release();
		}
	}
}
