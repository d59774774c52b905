/*
 * Asks a live stream's own server for its stats page and turns the comma list inside the page body
 * into a StreamMetadata. doInBackground does the request and the parsing on the worker thread.
 * Each failure is reported to the listener at once with a code, and the shared empty instance is
 * returned in its place. onPostExecute then hands whatever came back to the same listener. The
 * listener is set at construction and is the task's only state, and onError has an empty default,
 * so a caller may implement onMetadata alone.
 */
package com.welmelix.anthemes.pochinki;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the Shoutcast-style stats page (/7.html on the stream's host and port) of a live stream.
 * Its body holds "current listeners,status,peak,max,unique listeners,bitrate,song title". A page
 * that is not such a page, or a failed request, reaches the listener's onError; the listener then
 * gets StreamMetadata.empty() through onMetadata on the main thread.
 */
class ShoutcastMetadataTask extends MetadataTask<String>
{
	/** The page has no HTML body. */
	static final int ERROR_NOT_HTML = -1;
	/** The request failed. */
	static final int ERROR_IO = -2;
	/** The body is not the seven stats fields. */
	static final int ERROR_NOT_STATS = -3;

	/**
	 * Two-step contract: onError may fire during the background work, and onMetadata follows later
	 * with the result.
	 */
	interface PlayerListener
	{
		void onMetadata(StreamMetadata metadata);

		/**
		 * Called on the worker thread. url is the stream whose stats page failed; code is
		 * ERROR_NOT_HTML, ERROR_IO, ERROR_NOT_STATS or the HTTP status of the page.
		 */
		default void onError(String url, int code)
		{
		}
	}

	private final PlayerListener listener;

	ShoutcastMetadataTask(PlayerListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected StreamMetadata doInBackground(String... urls)
	{
		// Only the first argument is used; an empty array throws ArrayIndexOutOfBoundsException.
		String url = urls[0];
		String page;
		try
		{
			URL stream = new URL(url);
			URL stats = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection)stats.openConnection();
			// Shoutcast servers send the stream itself, not the page, to clients that are not browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Both waits are capped at 15 seconds; a timeout arrives as an IOException and is
			// reported as ERROR_IO.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try
			{
				// Any status but 200, for example 404, is passed to onError as the code itself, so
				// server codes never collide with the negative codes.
				int status = connection.getResponseCode();
				if(status != HttpURLConnection.HTTP_OK)
				{
					listener.onError(url, status);
					return StreamMetadata.empty();
				}
				// read closes the stream itself, and the disconnect below runs on every path,
				// including the early return above.
				page = read(connection.getInputStream());
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch(IOException e)
		{
			listener.onError(url, ERROR_IO);
			return StreamMetadata.empty();
		}
		// The code starts at the earliest failure and is raised to ERROR_NOT_STATS once a body is
		// found, so the single report below names the furthest step reached.
		int code = ERROR_NOT_HTML;
		// Tags are matched case-insensitively in the lowered copy, while the fields are cut from
		// the original page so the title keeps its case.
		String lower = page.toLowerCase();
		int start = lower.indexOf("<body>");
		// Searching from start finds a closing tag after the opening one; with no opening tag
		// start is -1 and the check below rejects the page.
		int end = lower.indexOf("</body>", start);
		if(start >= 0 && end > start)
		{
			code = ERROR_NOT_STATS;
			// Adding 6 skips "<body>". The limit of 7 splits at the first six commas only, so
			// "5,1,10,100,3,128,Hit, Live" yields the title "Hit, Live" rather than an eighth
			// field.
			String[] fields = page.substring(start + 6, end).trim().split(",", 7);
			if(fields.length == 7)
			{
				try
				{
					StreamMetadata metadata = new StreamMetadata();
					// Each numeric field is trimmed first, so spaces around commas are accepted;
					// one non-number anywhere abandons the whole result.
					metadata.currentListeners = Integer.parseInt(fields[0].trim());
					metadata.online = Integer.parseInt(fields[1].trim());
					metadata.peakListeners = Integer.parseInt(fields[2].trim());
					metadata.maxListeners = Integer.parseInt(fields[3].trim());
					metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
					metadata.bitrate = Integer.parseInt(fields[5].trim());
					metadata.streamTitle = fields[6].trim();
					return metadata;
				}
				catch(NumberFormatException e)
				{
					// falls through to the error below
				}
			}
		}
		listener.onError(url, code);
		return StreamMetadata.empty();
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata)
	{
		listener.onMetadata(metadata);
	}

	private static String read(InputStream in) throws IOException
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// A stats page is small; a server that streams audio instead is cut off.
			for(int n; out.size() < 65536 && (n = in.read(buffer)) > 0; )
			{
				// The size check runs before each read, so the text may pass 65536 bytes by less
				// than one 4096-byte buffer.
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		}
		finally
		{
			in.close();
		}
	}
}
