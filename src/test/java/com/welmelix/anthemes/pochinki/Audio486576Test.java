/*
 * Robolectric tests that boot the app host, launch the Audio486576 screen against the real
 * playlist manager and SoundboardService, and drive it through row taps, context-menu picks and
 * options-menu clicks. setUp clears the manager's current playlist, then boots the host, fetches
 * the player and launches the screen, so every test starts from whatever playlist the boot
 * provides. tearDown takes the screen through pause, stop and destroy before the host is shut
 * down. AppHost.settle sits between each action and the assertions that depend on its outcome.
 */
package com.welmelix.anthemes.pochinki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The Audio486576 screen launched on the test host with its real manager and services, one test per job. */
@RunWith(RobolectricTestRunner.class)
public class Audio486576Test {

	/**
	 * The address serves only as a key: its tags are registered under DataSource.toDataSource of
	 * this exact string, so the playlist item and the metadata lookup must use identical text.
	 */
	private static final String SONG = "http://127.0.0.1:1/song.mp3"; // never fetched: tags are shadowed

	private Application app;
	private ActivityController<Audio486576> controller;
	private Audio486576 activity;
	private SoundboardService player;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Every source the shadow player opens reports a 1000 ms duration and no preparation
		// delay, so playback can start without real media.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The manager's playlist is held at class level, so it is cleared here to keep one test's
		// playlist from leaking into the next.
		Audio486576_PlaylistManager.setCurrentPlaylist(null);
		AppHost.boot();
		player = AppHost.service(SoundboardService.class);
		controller = AppHost.launch(Audio486576.class);
		activity = controller.get();
	}

	@After
	public void tearDown() {
		// The screen is wound down through its own lifecycle before the host goes, so its teardown
		// runs while the services it talks to still exist.
		controller.pause().stop().destroy();
		AppHost.shutdown();
	}

	/** The manager hands over a playlist holding one remote file, as after a LOAD. */
	private void loadRemotePlaylist(String url) {
		// A named playlist with one FILE item stands in for the result of a load.
		Playlist playlist = new Playlist.Expander("Audio486576/playlist_918524_797311_486576", "Remote").build();
		playlist.items.add(new AudioItem(url, "Song", "A remote song", AudioItem.TrackType.FILE));
		// The playlist is set on the manager before the broadcast, so anything reacting to
		// PLAYLIST_LOADED reads the new playlist, not the old one.
		Audio486576_PlaylistManager.setCurrentPlaylist(playlist);
		LocalBroadcastManager.getInstance(app).sendBroadcast(
				new Intent(Audio486576_PlaylistManager.INTENT_ACTION_PLAYLIST_LOADED));
		AppHost.settle();
	}

	/**
	 * The menu item's id carries the row position and its group id picks the action. For example,
	 * select(4, 2) is the share entry for the third row, which the share test expects to send
	 * "Tone C".
	 */
	private void select(int group, int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
	}

	private String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void opensWithItsTitleExpandedTracksAndControls() {
		assertEquals("Soundboard", activity.getSupportActionBar().getTitle().toString());
		RecyclerView list = activity.findViewById(R.id.recycler);
		// getChildAt counts laid-out children, so index 2 is the third row only while the list is
		// unscrolled.
		assertEquals("Tone C", text(list.getChildAt(2), R.id.title_text));
		assertEquals(PlaylistStatus.SAVED, Audio486576_PlaylistManager.getStatus(app));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void tapPlaysTheTrackAndPauseFollows() {
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Index 1 is the second row, so the now-playing title should read "Tone B" and the pause
		// button should replace play.
		list.getChildAt(1).performClick();
		AppHost.settle();
		assertTrue(player.isPlaying());
		assertEquals("Tone B", text(activity.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

		activity.findViewById(R.id.pause).performClick();
		AppHost.settle();
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shareSendsTheChosenRow() {
		select(4, 2);
		assertEquals("Listening to Tone C",
				shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shuffleAndRepeatFollowIndicatorsAndMenu() {
		// One click on each indicator from the default state gives SHUFFLE and ONE_TRACK. Shuffle
		// is checked through the stored preference, and repeat through the player.
		activity.findViewById(R.id.indicator_shuffle).performClick();
		activity.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		assertEquals("SHUFFLE", app.getSharedPreferences("com.welmelix.anthemes.pochinki.SoundBoardActivity",
				Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
		// The options-menu entry must override the repeat mode the indicator set a moment earlier.
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
	}

	@Test
	public void ringtoneEntryStartsTheRingtoneService() {
		// Both the storage permission and mounted external storage are set before the pick, so the
		// request can reach the ringtone service.
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// On this screen, group 3 on row 0 asks for an alarm sound.
		select(3, 0);
		Intent request = shadowOf(app).peekNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), request.getComponent().getClassName());
		assertEquals(RingtoneManager.TYPE_ALARM,
				request.getIntExtra("com.welmelix.anthemes.pochinki.SetRingtoneService.RINGTONE_TYPE", -1));
	}

	@Test
	public void trackInfoShowsTheFileTagsAndHidesEmptyFields() {
		loadRemotePlaylist(SONG);
		// Tags are registered after the playlist load but before the pick. Only artist and year
		// are set, so the album stays empty and its heading must be GONE.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SONG),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SONG),
				MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		select(6, 0);
		AppHost.settle();
		// Dialog id 2 is the track-info dialog opened by group 6.
		Dialog dialog = shadowOf(activity).getDialogById(2);
		assertTrue(dialog.isShowing());
		View root = dialog.getWindow().getDecorView();
		assertEquals("Song", text(root, R.id.title_text));
		assertEquals("Tone Maker", text(root, R.id.artist_text));
		assertEquals("2020", text(root, R.id.year_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
	}

	@Test
	public void downloadEntryIsOfferedAndAFinishedDownloadCanBeDeleted() throws Exception {
		// The server is stopped in the finally block, so a failed assertion does not leave the
		// socket bound for later tests.
		HttpServer server = AppHost.serveSong();
		try {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			String url = AppHost.songUrl(server);
			loadRemotePlaylist(url);
			// The group ids offered in the first row's context menu. The failure message prints
			// the whole list.
			List<Integer> groups = AppHost.contextGroups(activity, 0);
			assertTrue(groups.toString(), groups.containsAll(List.of(11, 12)));

			// Group 12 on row 0 starts the download, which AppHost then follows through to caching
			// and deletion.
			select(12, 0);
			AppHost.downloadIsCachedAndDeleted(activity, url);
		} finally {
			server.stop(0);
		}
	}

	/** In landscape the list scrolls; turning the device half round recreates the screen and keeps landscape. */
	@Test
	@Config(qualifiers = "land")
	public void recreationKeepsTrackInfoTitleAndListPosition() {
		// The appended song lands at position 3, after the three tone rows. That is the index
		// select(6, 3) and both AppHost checks use.
		Audio486576_PlaylistManager.getCurrentPlaylist().items.add(
				new AudioItem(SONG, "Song", "A remote song", AudioItem.TrackType.FILE));
		select(6, 3);
		AppHost.settle();
		AppHost.playScrollAndTurn(activity, 3);

		// recreate saves and restores instance state, so trackDialogPending and trackName must
		// survive the round trip rather than be rebuilt from the playlist.
		activity = controller.recreate().get();
		AppHost.settle();
		assertTrue(activity.trackDialogPending);
		assertEquals("Song", activity.trackName);
		AppHost.titleListAndTrackInfoKept(activity, 3);
	}
}
