/*
 * Robolectric tests for the Audio486585 screen on the booted app host with its real manager and
 * services. Unlike the group-number helpers elsewhere, context entries are picked by their
 * displayed title through AppHost.pickContextEntry, so the tests do not depend on group ids.
 * Tracks are added straight to the manager's current playlist, and the helper returns their index.
 * The tests cover refresh re-saving the playlist file, seeking, the shuffle and repeat check
 * marks, and track info for files and live streams, including a local HTTP server that counts
 * stats requests. They also cover rotation restoring dialog fields, now-playing title and scroll
 * position, and queuing a download.
 */
package com.welmelix.anthemes.pochinki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Surface;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The Audio486585 screen launched on the test host with its real manager and services, one test per job. */
@RunWith(RobolectricTestRunner.class)
public class Audio486585Test {

	private static final String SONG = "http://127.0.0.1:1/song.mp3"; // never fetched: tags are shadowed
	private static final String PREFS = "com.welmelix.anthemes.pochinki.SoundBoardActivity";

	private Application app;
	private ActivityController<Audio486585> controller;
	private Audio486585 activity;
	private AudioService player;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Every source reports 60000 ms with no preparation delay, so the seek bar spans 60000 and
		// a seek to 30000 lands mid-track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		AppHost.boot();
		player = AppHost.service(SoundboardService.class);
		controller = AppHost.launch(Audio486585.class);
		activity = controller.get();
	}

	/** The LocalBroadcastManager outlives the test: its receivers go with the screen and services. */
	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		AppHost.shutdown();
	}

	/**
	 * A laid-out child index, equal to the adapter position only while the list is unscrolled.
	 */
	private View row(int position) {
		return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Builds the row's context menu as a long press does, and picks the entry with this title. */
	private void pickContextEntry(int position, int titleId) {
		// The entry is found by its resource string, so the test keeps working if the screen
		// renumbers its menu groups.
		AppHost.pickContextEntry(activity, position, activity.getString(titleId));
	}

	/** A remote track joins the playlist the screen shows. */
	private int addRemoteTrack(String url, AudioItem.TrackType type) {
		// The track is appended to the playlist object the screen shows, with no broadcast. The
		// returned index is size minus one, so the first track added after the three tones is 3.
		Playlist playlist = Audio486585_PlaylistManager.getCurrentPlaylist();
		playlist.items.add(new AudioItem(url, "Song", "A remote song", type));
		return playlist.size() - 1;
	}

	@Test
	public void opensWithItsTitleTracksAndControls() {
		assertEquals(activity.getString(R.string.Audio486585_activity_title), activity.getSupportActionBar().getTitle().toString());
		assertEquals("Tone A", text(row(0), R.id.title_text));
		assertEquals("Tone C", text(row(2), R.id.title_text));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void refreshExpandsAndSavesThePlaylistAgain() {
		// delete must succeed, which proves startup had already written the file. Its return after
		// refresh shows refresh both expands and saves.
		File saved = new File(app.getFilesDir(), "Audio486585_playlist.json");
		assertTrue(saved.delete());
		shadowOf(activity).clickMenuItem(R.id.refresh);
		AppHost.settle();
		assertTrue(saved.exists());
		assertEquals("Tone B", text(row(1), R.id.title_text));
	}

	@Test
	public void tapPlaysTheTrackAndTheControlsFollow() {
		row(1).performClick();
		AppHost.settle();
		assertTrue(player.isPlaying());
		assertEquals("Tone B", text(activity.findViewById(R.id.music_controls), R.id.track_title));
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		assertEquals(60000, seekBar.getMax());
		// The listener is invoked as a user drag would (fromUser true). The check uses >= because
		// playback may have moved past 30000 by the time the position is read.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		AppHost.settle();
		assertTrue(player.getPosition() >= 30000);

		activity.findViewById(R.id.pause).performClick();
		AppHost.settle();
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shareSendsTheRowsTrack() {
		pickContextEntry(2, R.string.audio_context_menu_share);
		Intent send = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(activity.getString(R.string.listening_to, "Tone C"), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shuffleAndRepeatAreKeptAndShown() {
		activity.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("SHUFFLE", app.getSharedPreferences(PREFS, 0).getString("PLAYLIST_MODE", null));
		// The shuffle indicator is drawn fully opaque once shuffle is on.
		assertEquals(1f, activity.findViewById(R.id.indicator_shuffle).getAlpha(), 0f);
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

		// The real options-menu resource is inflated into a blank MenuBuilder, so
		// onPrepareOptionsMenu finds every item whose check it sets.
		MenuBuilder menu = new MenuBuilder(activity);
		activity.getMenuInflater().inflate(R.menu.soundboard_list_options_menu, menu);
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		// The menu is prepared again after the click, because the check marks come from state read
		// at preparation time.
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void ringtoneRequestReachesTheService() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		pickContextEntry(0, R.string.audio_context_menu_ringtone);
		Intent request = shadowOf(app).peekNextStartedService();
		String extra = "com.welmelix.anthemes.pochinki.SetRingtoneService.";
		assertEquals(SetRingtoneService.class.getName(), request.getComponent().getClassName());
		// The ringtone type is compared as a raw int, and the item must be row 0's.
		assertEquals(1, request.getIntExtra(extra + "RINGTONE_TYPE", -1));
		assertEquals("tone_a.wav", ((AudioItem) request.getParcelableExtra(extra + "AUDIO_ITEM")).url);
	}

	@Test
	public void trackInfoShowsTheFileTagsAndHidesEmptyFields() {
		int song = addRemoteTrack(SONG, AudioItem.TrackType.FILE);
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SONG), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Someone");
		pickContextEntry(song, R.string.audio_context_menu_track_info);
		AppHost.settle();
		Dialog dialog = shadowOf(activity).getDialogById(2);
		assertTrue(dialog.isShowing());
		assertEquals("Song", text(dialog.getWindow().getDecorView(), R.id.title_text));
		assertEquals("Someone", text(dialog.getWindow().getDecorView(), R.id.artist_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
		// The description comes from the AudioItem itself, not from the file tags.
		assertEquals("A remote song", text(dialog.getWindow().getDecorView(), R.id.description_text));
	}

	@Test
	public void liveStreamShowsItsStatsAndABadStatsPageIsNotAskedForAgain() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		// Port 0 lets the system choose a free port, which is read back through getAddress when
		// the stream URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The counter decides the body: request 0 gets a page whose last comma field is "Hit",
			// and every later request gets "no stats".
			String text = requests.getAndIncrement() == 0 ? "<html><body>5,1,10,100,3,128,Hit</body></html>" : "no stats";
			byte[] page = text.getBytes(StandardCharsets.UTF_8);
			// The exact body length is declared, so the client reads a complete, fixed-length
			// response.
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try {
			int stream = addRemoteTrack("http://127.0.0.1:" + server.getAddress().getPort() + "/stream", AudioItem.TrackType.STREAM);
			// the stats page, then a page that is none, then no request at all
			for (boolean stats : new boolean[] {true, false, false}) {
				pickContextEntry(stream, R.string.audio_context_menu_track_info);
				AppHost.settle();
				Dialog dialog = shadowOf(activity).getDialogById(2);
				// Only the first showing has a stats page, so only then does the title end with
				// "Hit" and the stats view show.
				assertEquals(stats, text(dialog.getWindow().getDecorView(), R.id.title_text).endsWith("Hit"));
				assertEquals(stats ? View.VISIBLE : View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
				// Robolectric prepares a kept dialog only when it creates it; Android does so on every show.
				activity.removeDialog(2);
			}
			// Three showings but two requests: after a page that held no stats, the screen does
			// not ask that stream again.
			assertEquals(2, requests.get());
		} finally {
			server.stop(0);
		}
	}

	/** A rotation: the track-info fields, the now-playing title and the list's top row come back. */
	@Test
	public void rotationKeepsTrackInfoTitleAndListPosition() {
		// Playing Tone B first gives a now-playing title to check after rotation.
		row(1).performClick();
		int song = addRemoteTrack(SONG, AudioItem.TrackType.FILE);
		// Twenty more tracks make the list long enough to scroll. updateListView makes the screen
		// show them.
		for (int i = 0; i < 20; i++) addRemoteTrack(SONG + i, AudioItem.TrackType.FILE);
		activity.updateListView();
		pickContextEntry(song, R.string.audio_context_menu_track_info);
		AppHost.settle();
		activity.layoutManager.scrollToPosition(15);
		// After scrollToPosition, a short idle lets layout run, so the first fully visible row
		// reflects the scroll.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a layout frame
		int top = activity.layoutManager.findFirstCompletelyVisibleItemPosition();
		// A top row above 0 proves the list really scrolled. Otherwise the final comparison would
		// pass trivially.
		assertTrue(top > 0);
		// The display is rotated before recreate, so the new instance is built in the turned
		// orientation.
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		activity = controller.recreate().get();
		AppHost.settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(activity.showingTrackInfo);
		assertEquals("Song", activity.trackInfoTitle);
		assertEquals("A remote song", activity.trackInfoDescription);
		assertEquals("Tone B", text(activity.findViewById(R.id.music_controls), R.id.track_title));
		// The restored instance must show the same first fully visible row as before the rotation.
		assertEquals(top, activity.layoutManager.findFirstCompletelyVisibleItemPosition());
	}

	@Test
	public void downloadEntryIsOfferedAndQueuesTheFile() {
		int song = addRemoteTrack(SONG, AudioItem.TrackType.FILE);
		pickContextEntry(song, R.string.audio_context_menu_download_to_cache);
		// isPending checks that the URL was queued with the cache service, without waiting for a
		// download.
		assertTrue(AppHost.service(AudioCacheService.class).isPending(SONG));
	}
}
