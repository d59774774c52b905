/*
 * Each intent is handled on the IntentService worker thread, one at a time. onHandleIntent reads
 * the item, folder and sound type from extras keyed with PREFIX and calls setSound, treating any
 * IOException or RuntimeException as a failure. setSound copies the bytes into a public directory,
 * registers the file with the media store again, and sets and checks the default. The outcome is
 * then broadcast locally and toasted from the main thread.
 */
package com.welmelix.anthemes.pochinki;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm: copies it (an asset, in the
 * playlist folder when given, or a remote file) into the matching public directory of external
 * storage, registers it with the media store and makes it the default of its type. Broadcasts
 * RINGTONE_SET or ERROR locally and toasts the outcome.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Prefix of the extra keys and of the two broadcast actions, e.g. PREFIX + "RINGTONE_SET".
	 */
	static final String PREFIX = "com.welmelix.anthemes.pochinki.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null) return;
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// Any type other than alarm or notification, including a missing extra, is handled as a
		// ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound :
			type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
		boolean ok = false;
		// Streams have no file to copy, so they, like items with no URL, go straight to the ERROR
		// broadcast.
		if(item != null && item.url != null && !item.type.isStream())
		{
			try
			{
				setSound(item, folder, type);
				ok = true;
			}
			catch(IOException | RuntimeException e)
			{
				ok = false;
			}
		}
		// For every non-null intent exactly one of the two actions is broadcast, so a listener
		// waiting for the result always gets one.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + (ok ? "RINGTONE_SET" : "ERROR")));
		final String message = (ok ? getString(R.string.sound_set_as, item.title, typeName) :
			getString(R.string.unable_to_set_sound, typeName));
		// onHandleIntent runs off the main thread, so the toast is posted to the main looper.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void setSound(AudioItem item, String folder, int type) throws IOException
	{
		String directory = (type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
			type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
		// Alarms, notifications and ringtones each go to their own public directory, which is
		// created when absent.
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		if(!dir.isDirectory() && !dir.mkdirs()) throw new IOException("No directory " + dir);
		String name = Uri.parse(item.url).getLastPathSegment();
		if(name == null || name.length() == 0) throw new IOException("No file name in " + item.url);
		File file = new File(dir, name);

		InputStream in;
		HttpURLConnection connection = null;
		// Assets open relative to the playlist folder when one is given, so folder "tones" with
		// url "bell.ogg" opens "tones/bell.ogg". Anything else is fetched over HTTP and must
		// answer 200.
		if(item.isAsset()) in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
		else
		{
			connection = (HttpURLConnection)new URL(item.url).openConnection();
			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.url);
			in = connection.getInputStream();
		}
		try
		{
			OutputStream out = new FileOutputStream(file);
			try
			{
				byte[] buffer = new byte[8192];
				for(int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			// This runs even when the copy throws, and it closes the source before the media store
			// is touched.
			in.close();
			if(connection != null) connection.disconnect();
		}

		String path = file.getAbsolutePath();
		String extension = MimeTypeMap.getFileExtensionFromUrl(name);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		// Only the flag of the chosen sound type is true, and IS_MUSIC is false, so the file is
		// not marked as music.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		// A sound set before from the same file is registered again, not twice.
		getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
		Uri uri = getContentResolver().insert(contentUri, values);
		if(uri == null) throw new IOException("Not registered: " + path);

		// The system ignores a uri it cannot resolve to an audio type, so the result is checked.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		if(!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type)))
			throw new IOException("Default not set: " + uri);
	}
}
