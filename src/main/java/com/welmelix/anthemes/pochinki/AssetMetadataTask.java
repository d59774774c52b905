package com.welmelix.anthemes.pochinki;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset file and hands them to the callback on the main thread.
 */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor>
{
	private final TrackInfoCallback callback;
	private String error;

	AssetMetadataTask(TrackInfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected StreamMetadata doInBackground(AssetFileDescriptor... files)
	{
		AssetFileDescriptor file = files[0];
		try
		{
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return readTags(retriever);
		}
		catch(Exception e)
		{
			error = String.valueOf(e.getMessage());
			return null;
		}
		finally
		{
			try
			{
				file.close();
			}
			catch(Exception ignored)
			{
			}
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
