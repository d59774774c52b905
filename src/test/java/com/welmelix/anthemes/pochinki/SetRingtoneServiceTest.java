/*
 * Runs SetRingtoneService's onHandleIntent on a created service for an AudioItem and a ringtone
 * type, then checks what it leaves behind. That covers the sound copied into the public directory
 * for that type, a row registered with the media provider, the default ringtone uri for the type,
 * the local broadcasts sent and the toast. MediaStoreProvider takes the media authority and
 * records each inserted row, and the receiver in setUp keeps each broadcast's name without the
 * prefix.
 */
package com.welmelix.anthemes.pochinki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	private static final String PREFIX = "com.welmelix.anthemes.pochinki.SetRingtoneService.";
	private final List<String> events = new ArrayList<>();
	private Application app;

	/** The media store as far as the service uses it: it registers rows and knows their type. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Static so the test can read what the service inserted; onCreate, run by
		 * setupContentProvider in every setUp, empties it.
		 */
		static final List<ContentValues> rows = new ArrayList<>();
		static Uri inserted;
		@Override public boolean onCreate() { rows.clear(); return true; }
		@Override public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// Ids count rows, so the first insert returns the uri with /1 appended; inserted keeps
			// the latest one for the default-ringtone check.
			return inserted = ContentUris.withAppendedId(uri, rows.size());
		}
		/**
		 * Every uri reports the same type, whatever file it names.
		 */
		@Override public String getType(Uri uri) { return "audio/x-wav"; }
		/**
		 * These change nothing and query returns a null cursor, so any such step in the service
		 * finds nothing.
		 */
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// media is MediaStore's authority, so the service's MediaStore uris resolve to this
		// provider.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				events.add(intent.getAction().substring(PREFIX.length()));
			}
		}, filter);
	}

	private void setSound(String url, AudioItem.TrackType type, int ringtoneType) {
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(url, "Tone", null, type))
				.putExtra(PREFIX + "RINGTONE_TYPE", ringtoneType);
		// Called directly on the created service, so the work finishes before idle; idling then
		// delivers the local broadcasts posted to the main looper.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void assetBecomesTheDefaultAlarm() throws Exception {
		setSound("tone_a.wav", AudioItem.TrackType.ASSET, RingtoneManager.TYPE_ALARM);

		// The asset is copied byte for byte into the public Alarms directory under its own file
		// name.
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "tone_a.wav");
		byte[] asset;
		try (InputStream in = app.getAssets().open("tone_a.wav")) { asset = in.readAllBytes(); }
		assertArrayEquals(asset, Files.readAllBytes(file.toPath()));
		ContentValues row = MediaStoreProvider.rows.get(0);
		assertEquals(file.getAbsolutePath(), row.getAsString("_data"));
		assertTrue(row.getAsBoolean("is_alarm"));
		// The default alarm is the uri the provider returned for the new row.
		assertEquals(MediaStoreProvider.inserted, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		assertEquals(List.of("RINGTONE_SET"), events);
		// The toast names the item by its title.
		assertEquals("Tone is now the alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void remoteFileBecomesTheDefaultNotificationSound() throws Exception {
		byte[] body = {1, 2, 3, 4};
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/sounds/ping.wav", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
		});
		server.start();
		try {
			// The file name comes from the url's last path segment, ping.wav, and the file lands
			// in the Notifications directory.
			setSound("http://127.0.0.1:" + server.getAddress().getPort() + "/sounds/ping.wav",
					AudioItem.TrackType.FILE, RingtoneManager.TYPE_NOTIFICATION);
		} finally {
			// The download happens inside onHandleIntent, so the server can stop once setSound
			// returns.
			server.stop(0);
		}
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);
		assertArrayEquals(body, Files.readAllBytes(new File(dir, "ping.wav").toPath()));
		assertTrue(MediaStoreProvider.rows.get(0).getAsBoolean("is_notification"));
		assertEquals(List.of("RINGTONE_SET"), events);
	}

	@Test
	public void missingAssetEndsInError() {
		setSound("missing.wav", AudioItem.TrackType.ASSET, RingtoneManager.TYPE_ALARM);
		assertEquals(List.of("ERROR"), events);
		// A missing asset sends only ERROR and leaves the default alarm unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
