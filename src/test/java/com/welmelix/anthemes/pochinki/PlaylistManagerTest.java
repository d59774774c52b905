/*
 * Drives Audio486587_PlaylistManager by calling onHandleIntent directly with actions built from
 * the manager's own prefix. setUp creates the service, registers a local receiver that appends
 * each listed broadcast to broadcasts in arrival order, and installs an empty playlist with a
 * known id as the manager's static current playlist, which SAVE writes and LOAD replaces. handle
 * runs one action, idles the main looper so local broadcasts arrive, and returns the last
 * broadcast's name. The last test repeats an EXPAND against every screen's manager class, found by
 * reflection, while an AudioService waits for the playlist.
 */
package com.welmelix.anthemes.pochinki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Audio486587_PlaylistManager driven through its intents: EXPAND (with save), SAVE, LOAD, CANCEL. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String P = Audio486587_PlaylistManager.getPrefix();
	/**
	 * Extras carry this one prefix for every screen's manager, unlike actions and broadcasts,
	 * which start with each manager's own prefix.
	 */
	private static final String E = "com.welmelix.anthemes.pochinki.PlaylistManager.extra.";
	private static final String FILE = "Audio486587_playlist.json";

	private Audio486587_PlaylistManager manager;
	private final List<Intent> broadcasts = new ArrayList<Intent>();

	@Before
	public void setUp() {
		manager = Robolectric.buildIntentService(Audio486587_PlaylistManager.class).create().get();
		record(broadcasts, P, "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
		Playlist.Expander shell = new Playlist.Expander(manager);
		// LOAD reports this id back as the PLAYLIST_ID extra, which shows the loaded file holds
		// the saved shell.
		shell.playlistId = "Audio486587/playlist";
		Audio486587_PlaylistManager.setCurrentPlaylist(shell.build());
	}

	/** Adds each broadcast a manager with this prefix sends under these names to the list. */
	private void record(List<Intent> into, String prefix, String... names) {
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : names) {
			filter.addAction(prefix + "broadcast." + name);
		}
		LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				into.add(intent);
			}
		}, filter);
	}

	private String handle(String action, Intent intent) {
		intent.setAction(P + "action." + action);
		manager.onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		// Strips P plus "broadcast.", so P + "broadcast.PLAYLIST_SAVED" gives "PLAYLIST_SAVED";
		// earlier broadcasts from the same action stay in the list, and with none recorded get(-1)
		// throws.
		return broadcasts.get(broadcasts.size() - 1).getAction().substring(P.length() + "broadcast.".length());
	}

	private Intent expandIntent() {
		// Resource ids of the screen's four parallel arrays; SAVE_AFTER_EXPANDING makes the EXPAND
		// also write FILE.
		return new Intent().putExtra(E + "FILES_RES_ID", R.array.Audio486587_track_files)
				.putExtra(E + "TITLES_RES_ID", R.array.Audio486587_track_titles)
				.putExtra(E + "DESCRIPTIONS_RES_ID", R.array.Audio486587_track_descriptions)
				.putExtra(E + "TRACK_TYPES_RES_ID", R.array.Audio486587_track_types)
				.putExtra(E + "FILENAME", FILE).putExtra(E + "SAVE_AFTER_EXPANDING", true);
	}

	private Intent loadIntent(long maxAge) {
		// Files older than maxAge are refused as stale; the tests show that 0 accepts a file of
		// any age.
		return new Intent().putExtra(E + "FILENAME", FILE).putExtra(E + "MAX_AGE_MILLISECS", maxAge);
	}

	@Test
	public void expandSavesAndLoadsThePlaylist() {
		// One EXPAND sends two broadcasts: PLAYLIST_EXPANDED first, then PLAYLIST_SAVED, which
		// handle returns.
		assertEquals("PLAYLIST_SAVED", handle("EXPAND", expandIntent()));
		assertEquals(P + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
		assertEquals(PlaylistStatus.SAVED, Audio486587_PlaylistManager.readStatus(manager));
		assertEquals(3, Audio486587_PlaylistManager.getCurrentPlaylist().size());
		assertTrue(new File(manager.getFilesDir(), FILE).exists());

		// Clearing the static playlist means the three tracks asserted below can only have come
		// from the file.
		Audio486587_PlaylistManager.setCurrentPlaylist(null);
		assertEquals("PLAYLIST_LOADED", handle("LOAD", loadIntent(60000L)));
		assertEquals("Audio486587/playlist", broadcasts.get(broadcasts.size() - 1).getStringExtra(E + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, Audio486587_PlaylistManager.readStatus(manager));
		assertEquals("tone_c.wav", Audio486587_PlaylistManager.getCurrentPlaylist().getUrl(2));
	}

	@Test
	public void loadRejectsAStaleFileAndReportsAMissingOne() throws Exception {
		// Before any SAVE there is no file, so the first broadcast is NOT_LOADED with status
		// NOT_FOUND.
		assertEquals("PLAYLIST_NOT_LOADED", handle("LOAD", loadIntent(60000L)));
		assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(E + "STATUS"));

		handle("SAVE", new Intent().putExtra(E + "FILENAME", FILE));
		File file = new File(manager.getFilesDir(), FILE);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// Backdates the save by 120 s, past the 60 s limit of the next LOAD, which then reports
		// STALE; the same file still loads with a limit of 0.
		json.put("savedAtMillis", System.currentTimeMillis() - 120000L);
		try (FileWriter out = new FileWriter(file)) {
			out.write(json.toString());
		}
		assertEquals("PLAYLIST_NOT_LOADED", handle("LOAD", loadIntent(60000L)));
		assertEquals(PlaylistStatus.STALE, Audio486587_PlaylistManager.readStatus(manager));
		assertEquals("PLAYLIST_LOADED", handle("LOAD", loadIntent(0L)));
	}

	@Test
	public void cancelTurnsALaterLoadIntoCancelledLoading() {
		handle("SAVE", new Intent().putExtra(E + "FILENAME", FILE));
		// CANCEL goes through onStartCommand, the path startService takes, not through
		// onHandleIntent; the following LOAD then ends in ERROR with status CANCELLED_LOADING.
		manager.onStartCommand(new Intent(P + "action.CANCEL"), 0, 1);
		assertEquals("ERROR", handle("LOAD", loadIntent(0L)));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio486587_PlaylistManager.readStatus(manager));
	}

	/**
	 * Each screen's manager, on an EXPAND: a player waiting for the playlist gets the expanded one; after
	 * a CANCEL, the EXPAND is reported once, as cancelled.
	 */
	@Test
	public void everyManagerHandsOnTheExpandedPlaylistAndReportsACancelledExpandOnce() throws Exception {
		AppHost.boot();
		// Every source reports a 1000 ms duration and no preparation delay, so the player can
		// prepare any track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		AudioService player = AppHost.service(AudioService.class);
		try {
			for (String screen : new String[] {"Audio486559", "Audio486569", "Audio486576", "Audio486582", "Audio486585",
					"Audio486586", "Audio486587"}) {
				String prefix = "com.welmelix.anthemes.pochinki." + screen + ".PlaylistManager.";
				Class<? extends IntentService> type = Class.forName("com.welmelix.anthemes.pochinki." + screen + "_PlaylistManager")
						.asSubclass(IntentService.class);
				Field current = null; // the manager's static playlist
				// Keeps the last Playlist-typed field declared; a class without one leaves current
				// null, and the test fails at setAccessible.
				for (Field field : type.getDeclaredFields()) {
					if (field.getType() == Playlist.class) current = field;
				}
				current.setAccessible(true);
				Playlist.Expander shell = new Playlist.Expander(manager);
				shell.playlistId = screen + "/playlist";
				current.set(null, shell.build());
				// PLAY names a playlist id and a PendingIntent to the screen's manager service, so
				// the player is left waiting for that playlist.
				player.onStartCommand(new Intent("com.welmelix.anthemes.pochinki.audio.action.PLAY")
						.putExtra("com.welmelix.anthemes.pochinki.extra.PLAYLIST_ID", shell.playlistId)
						.putExtra("com.welmelix.anthemes.pochinki.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(manager, 1, new Intent(manager, type), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
				Intent expand = new Intent(prefix + "action.EXPAND");
				for (String part : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
					// For example, TRACK_TYPES lowercases to track_types and loses its track_
					// prefix, giving Audio486559_track_types, while FILES gives
					// Audio486559_track_files.
					String array = screen + "_track_" + part.toLowerCase().replace("track_", "");
					expand.putExtra(E + part + "_RES_ID", manager.getResources().getIdentifier(array, "array", manager.getPackageName()));
				}
				Robolectric.buildIntentService(type, expand).create().handleIntent();
				shadowOf(Looper.getMainLooper()).idle();
				// The player holds the same object, not an equal one: the very playlist the
				// manager put in its static field.
				assertSame(screen, current.get(null), player.getPlaylist());
				assertEquals(screen, 3, player.getPlaylist().size());

				List<Intent> errors = new ArrayList<Intent>();
				record(errors, prefix, "ERROR");
				// CANCEL reaches this new service before its EXPAND runs, and exactly one ERROR
				// with CANCELLED_EXPANDING has to follow.
				IntentServiceController<? extends IntentService> cancelled = Robolectric.buildIntentService(type, expand).create();
				cancelled.get().onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
				cancelled.handleIntent();
				shadowOf(Looper.getMainLooper()).idle();
				assertEquals(screen, 1, errors.size());
				assertEquals(screen, "CANCELLED_EXPANDING", errors.get(0).getStringExtra(E + "STATUS"));
			}
		} finally {
			AppHost.shutdown();
		}
	}
}
