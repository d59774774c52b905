/*
 * doInBackground points a MediaMetadataRetriever at the first URL and reads its tags through
 * readTags, recording the message of any failure. onPostExecute then sends either that error or
 * the tags to the callback.
 */
package com.welmelix.anthemes.pochinki;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file by its URL and hands them to the callback on the main
 * thread.
 */
class RemoteTrackInfoTask extends MetadataTask<String>
{
	private final TrackInfoCallback callback;
	private String error;

	RemoteTrackInfoTask(TrackInfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected StreamMetadata doInBackground(String... urls)
	{
		try
		{
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		}
		catch(Exception e)
		{
			// String.valueOf turns a null message into "null", so every failure leaves error
			// non-null and takes the onError branch.
			error = String.valueOf(e.getMessage());
			return null;
		}
	}

	@Override
	protected void onPostExecute(StreamMetadata tags)
	{
		if(error != null)
		{
			callback.onError(error);
		}
		else
		{
			callback.onTrackInfo(tags);
		}
	}
}
