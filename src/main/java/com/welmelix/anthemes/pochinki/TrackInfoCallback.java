/*
 * Callback for the tag-reading tasks; by default an error is reported as a null result, so an
 * implementer may handle onTrackInfo alone.
 */
package com.welmelix.anthemes.pochinki;

/**
 * Receives the tags read by AssetMetadataTask and RemoteTrackInfoTask, on the main thread.
 */
interface TrackInfoCallback
{
	/** info is null when nothing could be read. */
	void onTrackInfo(StreamMetadata info);

	/** The file could not be read. Unless overridden, the dialog is shown without tags. */
	default void onError(String message)
	{
		onTrackInfo(null);
	}
}
