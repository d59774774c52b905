/*
 * Launches the Audio486559 screen through AppHost, with the real AudioService, cache service and
 * playlist manager. Each test then drives the screen as a user would (row taps, context entries,
 * menu items, a permission answer or a recreation) and checks what reached the player, the started
 * activities and services, or the dialog. Playback runs on Robolectric's media player, which is
 * given a fixed duration, and tags come from shadowed metadata, so no test needs real audio. setUp
 * must boot the host before launching, and tearDown must destroy the screen before shutting the
 * services down.
 */
package com.welmelix.anthemes.pochinki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The Audio486559 screen launched on the test host with its real manager and services, one test per job. */
@RunWith(RobolectricTestRunner.class)
public class Audio486559Test {

	private static final String SONG = "http://127.0.0.1:1/song.mp3"; // never fetched: tags are shadowed

	private Application app;
	private ActivityController<Audio486559> controller;
	private Audio486559 activity;
	private AudioService player;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Every data source reports a 60-second duration, so any row can be prepared and played.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		AppHost.boot();
		// Taken before the launch so it is the same instance the screen binds.
		player = AppHost.service(AudioService.class);
		controller = AppHost.launch(Audio486559.class);
		activity = controller.get();
	}

	/** The LocalBroadcastManager outlives the test: its receivers go with the screen and services. */
	@After
	public void tearDown() {
		// The screen goes first, so it unbinds before its services are destroyed.
		controller.pause().stop().destroy();
		AppHost.shutdown();
	}

	private String rowTitle(int position) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		// getChildAt takes an attached child index, which matches the row position only while the
		// list is at the top.
		return ((TextView) list.getChildAt(position).findViewById(R.id.title_text)).getText().toString();
	}

	/** Builds the row's context menu as a long press does, and picks the entry with this title. */
	private void pickContextEntry(int position, int titleId) throws Exception {
		AppHost.pickContextEntry(activity, position, activity.getString(titleId));
	}

	/** A remote file joins the playlist the screen shows. */
	private int addRemoteSong() {
		Playlist playlist = Audio486559_PlaylistManager.getCurrentPlaylist();
		// Appended to the live playlist, so its index is the old size, for example 3 after the
		// three tones.
		playlist.items.add(new AudioItem(SONG, "Song", "A remote song", AudioItem.TrackType.FILE));
		return playlist.size() - 1;
	}

	@Test
	public void opensWithItsTitleTracksAndControls() {
		assertEquals("Anthems", activity.getSupportActionBar().getTitle().toString());
		assertEquals("Tone A", rowTitle(0));
		assertEquals("Tone C", rowTitle(2));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void tapPlaysTheTrackAndPauseFollows() {
		((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1).performClick();
		// Settle delivers the play start the tap recorded to AudioService.
		AppHost.settle();
		assertTrue(player.isPlaying());
		assertEquals("Tone B", player.getCurrentItem().title);
		assertEquals("Tone B", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shareSendsTheRowsTrack() throws Exception {
		// Row 2 is Tone C, so the share text names it.
		pickContextEntry(2, R.string.audio_context_menu_share);
		Intent send = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to Tone C", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shuffleAndRepeatChoicesAreKeptAndShown() {
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		// The shuffle choice is stored in this preferences file under PLAYLIST_MODE.
		assertEquals("SHUFFLE", app.getSharedPreferences("com.welmelix.anthemes.pochinki.AudioActivity",
				Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
		// Tapping the repeat indicator moves the mode on from ONE_TRACK to ALL_TRACKS.
		activity.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
	}

	@Test
	public void ringtoneRequestAsksForStorageThenStartsTheService() throws Exception {
		// Mounted storage lets the request go on to the permission check.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		pickContextEntry(0, R.string.audio_context_menu_notification_sound);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		// Without the permission only the request is made, so no service start is recorded yet.
		assertNull(shadowOf(app).peekNextStartedService());

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Request code 2 with result 0, which is PERMISSION_GRANTED.
		activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
		Intent request = shadowOf(app).peekNextStartedService();
		String extra = "com.welmelix.anthemes.pochinki.SetRingtoneService.";
		assertEquals(SetRingtoneService.class.getName(), request.getComponent().getClassName());
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, request.getIntExtra(extra + "RINGTONE_TYPE", -1));
		// Row 0's item refers to tone_a.wav.
		assertEquals("tone_a.wav", ((AudioItem) request.getParcelableExtra(extra + "AUDIO_ITEM")).url);
	}

	@Test
	public void trackInfoShowsTheFileTagsAndHidesEmptyFields() throws Exception {
		int song = addRemoteSong();
		DataSource source = DataSource.toDataSource(SONG);
		// Only artist and year are given; the missing album is what the dialog should hide.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Someone");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		pickContextEntry(song, R.string.audio_context_menu_track_info);
		// Settle lets the tag task's result reach the main thread and fill the dialog.
		AppHost.settle();
		Dialog dialog = shadowOf(activity).getDialogById(2);
		assertTrue(dialog.isShowing());
		assertEquals("Song", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Someone", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("1999", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
		assertEquals("A remote song", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void downloadEntryIsOfferedAndQueuesTheFile() throws Exception {
		int song = addRemoteSong();
		pickContextEntry(song, R.string.audio_context_menu_download_to_cache);
		// The download is pending at once, before any settle delivers its start.
		assertTrue(AppHost.service(AudioCacheService.class).isPending(SONG));
	}

	/** In landscape the list scrolls; turning the device half round recreates the screen and keeps landscape. */
	@Test
	@Config(qualifiers = "land")
	public void recreationKeepsTrackInfoTitleAndListPosition() throws Exception {
		int song = addRemoteSong();
		pickContextEntry(song, R.string.audio_context_menu_track_info);
		AppHost.settle();
		// The song's index is both the row to scroll to and the list position checked after
		// recreation.
		AppHost.playScrollAndTurn(activity, song);

		// recreate destroys and rebuilds the activity with its saved state; the rebuilt instance
		// replaces the old one for the checks.
		activity = controller.recreate().get();
		AppHost.settle();
		assertTrue(activity.showingTrackInfo);
		assertEquals("Song", activity.trackInfoTitle);
		AppHost.titleListAndTrackInfoKept(activity, song);
	}
}
