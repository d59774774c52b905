/*
 * Robolectric tests for the Audio486586 screen on the booted app host, driving the real playlist
 * manager and services. Context entries are chosen by their displayed title through
 * AppHost.pickContextEntry. That helper declares Exception, so every test using it does too.
 * Tracks are appended directly to the manager's current playlist. The tests cover playback and the
 * control buttons, share and alarm requests, shuffle and repeat through indicators and the options
 * menu, track info from file tags, download queuing, and recreation in landscape. tearDown takes
 * the screen through its lifecycle before the host shuts down.
 */
package com.welmelix.anthemes.pochinki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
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

/** The Audio486586 screen launched on the test host with its real manager and services, one test per job. */
@RunWith(RobolectricTestRunner.class)
public class Audio486586Test {

	private static final String SONG = "http://127.0.0.1:1/song.mp3"; // never fetched: tags are shadowed

	private ActivityController<Audio486586> controller;
	private Audio486586 activity;
	private AudioService player;

	@Before
	public void setUp() {
		// Every source reports 60000 ms with no preparation delay, which the seek bar maximum must
		// match once a track plays.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		AppHost.boot();
		player = AppHost.service(SoundboardService.class);
		controller = AppHost.launch(Audio486586.class);
		activity = controller.get();
	}

	/** The LocalBroadcastManager outlives the test: its receivers go with the screen and services. */
	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		AppHost.shutdown();
	}

	private View row(int position) {
		return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
	}

	/** Builds the row's context menu as a long press does, and picks the entry with this title. */
	private void pickContextEntry(int position, int titleId) throws Exception {
		// Matching by resource string keeps the tests independent of the screen's menu group
		// numbers.
		AppHost.pickContextEntry(activity, position, activity.getString(titleId));
	}

	/** A remote file joins the playlist the screen shows. */
	private int addRemoteSong() {
		// The song goes straight into the playlist the screen shows, with no broadcast. It returns
		// its index, which is 3 after the three tone rows.
		Playlist playlist = Audio486586_PlaylistManager.getCurrentPlaylist();
		playlist.items.add(new AudioItem(SONG, "Song", "A remote song", AudioItem.TrackType.FILE));
		return playlist.size() - 1;
	}

	@Test
	public void opensWithItsTitleTracksAndControls() {
		assertEquals("Soundboard", activity.getSupportActionBar().getTitle().toString());
		assertEquals("Tone A", ((TextView) row(0).findViewById(R.id.title_text)).getText().toString());
		assertEquals("Tone C", ((TextView) row(2).findViewById(R.id.title_text)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void tapPlaysTheTrackAndTheControlsFollow() {
		// Row 0 plays Tone A. The play button must then be GONE and the seek bar sized to the
		// 60000 ms duration.
		row(0).performClick();
		AppHost.settle();
		assertTrue(player.isPlaying());
		assertEquals("Tone A", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(60000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
		activity.findViewById(R.id.pause).performClick();
		AppHost.settle();
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shareSendsTheRowsTrack() throws Exception {
		pickContextEntry(1, R.string.audio_context_menu_share);
		// The share is read from the activity's started-activity queue, and its text names row 1's
		// track, Tone B.
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to Tone B", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shuffleAndRepeatIndicatorsApplyAndTheMenuIsChecked() {
		activity.findViewById(R.id.indicator_shuffle).performClick();
		activity.findViewById(R.id.indicator_repeat).performClick();
		// Shuffle is checked on the manager's current playlist rather than in stored preferences,
		// and repeat on the player.
		assertEquals(Playlist.ShuffleMode.SHUFFLE, Audio486586_PlaylistManager.getCurrentPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		// A blank MenuBuilder filled from the real options-menu resource lets onPrepareOptionsMenu
		// set every check mark.
		MenuBuilder menu = new MenuBuilder(activity);
		activity.getMenuInflater().inflate(R.menu.soundboard_list_options_menu, menu);
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		// The menu is prepared again after the click, because the check marks reflect state read
		// at preparation time.
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void ringtoneRequestStartsTheService() throws Exception {
		// Mounted storage and the storage permission are both in place before the alarm entry is
		// picked, so the request reaches the ringtone service.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		pickContextEntry(0, R.string.audio_context_menu_alarm_sound);
		Intent request = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
		String extra = "com.welmelix.anthemes.pochinki.SetRingtoneService.";
		assertEquals(SetRingtoneService.class.getName(), request.getComponent().getClassName());
		assertEquals(RingtoneManager.TYPE_ALARM, request.getIntExtra(extra + "RINGTONE_TYPE", -1));
		assertEquals("tone_a.wav", ((AudioItem) request.getParcelableExtra(extra + "AUDIO_ITEM")).url);
	}

	@Test
	public void trackInfoShowsTheFileTagsAndHidesEmptyFields() throws Exception {
		int song = addRemoteSong();
		// Only the artist tag is registered, so the album heading must be GONE. The description
		// comes from the item itself.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SONG), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Someone");
		pickContextEntry(song, R.string.audio_context_menu_track_info);
		AppHost.settle();
		Dialog dialog = shadowOf(activity).getDialogById(2);
		assertTrue(dialog.isShowing());
		assertEquals("Song", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Someone", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
		assertEquals("A remote song", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void downloadEntryIsOfferedAndQueuesTheFile() throws Exception {
		int song = addRemoteSong();
		pickContextEntry(song, R.string.audio_context_menu_download_to_cache);
		assertTrue(AppHost.service(AudioCacheService.class).isPending(SONG));
	}

	/** In landscape the list scrolls; turning the device half round recreates the screen and keeps landscape. */
	@Test
	@Config(qualifiers = "land")
	public void recreationKeepsTrackInfoTitleAndListPosition() throws Exception {
		// The track-info dialog is opened for the appended song, whose index is then handed to
		// AppHost both to scroll and turn and to check what was kept.
		int song = addRemoteSong();
		pickContextEntry(song, R.string.audio_context_menu_track_info);
		AppHost.settle();
		AppHost.playScrollAndTurn(activity, song);

		// recreate runs state saving and restoring, so showingTrackInfo and trackTitle must come
		// back in the new instance.
		activity = controller.recreate().get();
		AppHost.settle();
		assertTrue(activity.showingTrackInfo);
		assertEquals("Song", activity.trackTitle);
		AppHost.titleListAndTrackInfoKept(activity, song);
	}
}
