/*
 * Robolectric tests for the Audio486582 screen, run on the booted app host with its real playlist
 * manager and SoundboardService. Broadcast and service actions are built from the prefix the
 * manager reports, so the tests follow that prefix rather than fixed strings. Each test launches a
 * fresh screen after setUp clears the loaded playlist. It then acts through row clicks, direct
 * handler calls, menu items and context groups, and checks visible views, player state, stored
 * preferences and queued intents. tearDown winds the screen down before shutting the host.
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
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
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

/** The Audio486582 screen launched on the test host with its real manager and services, one test per job. */
@RunWith(RobolectricTestRunner.class)
public class Audio486582Test {

	/**
	 * Read once per class. Every action string in the tests is this prefix plus a suffix, such as
	 * "broadcast.PLAYLIST_LOADED" or "action.EXPAND".
	 */
	private static final String P = Audio486582_PlaylistManager.getActionPrefix();
	private static final String SONG = "http://127.0.0.1:1/song.mp3"; // never fetched: tags are shadowed

	private Application app;
	private ActivityController<Audio486582> controller;
	private Audio486582 activity;
	private SoundboardService player;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// A 1000 ms duration with no preparation delay, so the seek bar maximum checked later
		// should equal 1000.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The manager's loaded playlist is class-level state, so it is cleared before boot to stop
		// it carrying over between tests.
		Audio486582_PlaylistManager.setLoadedPlaylist(null);
		AppHost.boot();
		player = AppHost.service(SoundboardService.class);
		controller = AppHost.launch(Audio486582.class);
		activity = controller.get();
	}

	/** The LocalBroadcastManager outlives the test: its receivers go with the screen and services. */
	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		AppHost.shutdown();
	}

	/** The manager hands over a playlist holding one remote file, as after a LOAD. */
	private void loadRemotePlaylist(String url) {
		Playlist playlist = new Playlist.Expander("Audio486582/playlist_918524_797311_486582", "Remote").build();
		playlist.items.add(new AudioItem(url, "Song", "A remote song", AudioItem.TrackType.FILE));
		// The playlist is in place before the broadcast goes out, so the screen's reaction sees
		// it.
		Audio486582_PlaylistManager.setLoadedPlaylist(playlist);
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "broadcast.PLAYLIST_LOADED"));
		AppHost.settle();
	}

	/**
	 * The group id selects the action and the item id the row. For example, select(4, 2) shares
	 * the third row and select(1, 0) asks for a ringtone for the first.
	 */
	private void select(int group, int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
	}

	/**
	 * Indexes attached child views, which match adapter positions only while the list is
	 * unscrolled.
	 */
	private String rowTitle(int position) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		return ((TextView) list.getChildAt(position).findViewById(R.id.title_text)).getText().toString();
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so two calls in a row read two
	 * separate shares in the order they were sent.
	 */
	private String sharedText() {
		return shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void opensWithItsTitleTracksAndControlsAndRefreshExpandsAgain() {
		assertEquals("Soundboard", activity.getSupportActionBar().getTitle().toString());
		assertEquals(List.of("Tone A", "Tone B", "Tone C"), List.of(rowTitle(0), rowTitle(1), rowTitle(2)));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(PlaylistStatus.SAVED, Audio486582_PlaylistManager.readStatus(app));

		shadowOf(activity).clickMenuItem(R.id.refresh);
		// peek leaves the service request queued, which only tests that refresh asks for an
		// expand, not what the expand produces.
		assertEquals(P + "action.EXPAND", shadowOf(app).peekNextStartedService().getAction());
	}

	@Test
	public void tapPlaysTheTrackAndPauseFollows() {
		RecyclerView list = activity.findViewById(R.id.recycler);
		list.getChildAt(1).performClick();
		AppHost.settle();
		assertTrue(player.isPlaying());
		// Row 1 becomes the playlist's current index, and the seek bar maximum follows the 1000 ms
		// duration set in setUp.
		assertEquals(1, player.getPlaylist().getCurrentIndex());
		assertEquals("Tone B", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(1000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());

		activity.findViewById(R.id.pause).performClick();
		AppHost.settle();
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shareSendsWhatIsPlayingAndTheChosenRow() {
		// onItemClick(0) starts Tone A directly. The options-menu share then sends what is
		// playing, while select(4, 2) sends the chosen row's track, whatever is playing.
		activity.onItemClick(0);
		AppHost.settle();
		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals("Listening to Tone A", sharedText());
		select(4, 2);
		assertEquals("Listening to Tone C", sharedText());
	}

	@Test
	public void shuffleAndRepeatFollowIndicatorsAndMenuWithCheckMarks() {
		activity.findViewById(R.id.indicator_shuffle).performClick();
		activity.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		assertEquals("SHUFFLE", app.getSharedPreferences("com.welmelix.anthemes.pochinki.SoundBoardActivity",
				Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));

		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		// A PopupMenu supplies an empty Menu. onCreateOptionsMenu fills it and
		// onPrepareOptionsMenu sets the checks from the current state: shuffle off from the menu
		// click, and repeat single from the indicator click earlier.
		Menu menu = new PopupMenu(activity, activity.findViewById(R.id.recycler)).getMenu();
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void ringtoneEntryStartsTheRingtoneService() {
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// On this screen group 1 is the ringtone entry, so the request carries TYPE_RINGTONE and
		// row 0's item, "tone_a.wav".
		select(1, 0);
		Intent request = shadowOf(app).peekNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), request.getComponent().getClassName());
		String extra = "com.welmelix.anthemes.pochinki.SetRingtoneService.";
		assertEquals("tone_a.wav", ((AudioItem) request.getParcelableExtra(extra + "AUDIO_ITEM")).url);
		assertEquals(RingtoneManager.TYPE_RINGTONE, request.getIntExtra(extra + "RINGTONE_TYPE", -1));
	}

	@Test
	public void trackInfoShowsTheFileTagsAndHidesEmptyFields() {
		// Only the artist tag is registered, so the album heading must be GONE while title and
		// artist show.
		loadRemotePlaylist(SONG);
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SONG),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		select(6, 0);
		AppHost.settle();
		Dialog dialog = shadowOf(activity).getDialogById(2);
		assertTrue(dialog.isShowing());
		assertEquals("Song", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Tone Maker", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
	}

	@Test
	public void downloadEntryIsOfferedAndAFinishedDownloadCanBeDeleted() throws Exception {
		HttpServer server = AppHost.serveSong();
		try {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			String url = AppHost.songUrl(server);
			loadRemotePlaylist(url);
			List<Integer> groups = AppHost.contextGroups(activity, 0);
			// On this screen the track-info group 6 must be offered alongside 11 and 12.
			assertTrue(groups.toString(), groups.containsAll(List.of(6, 11, 12)));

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
		// The song is added directly to the loaded playlist at position 3, after the three tones,
		// with no broadcast.
		Audio486582_PlaylistManager.getLoadedPlaylist().items.add(
				new AudioItem(SONG, "Song", "A remote song", AudioItem.TrackType.FILE));
		select(6, 3);
		AppHost.settle();
		AppHost.playScrollAndTurn(activity, 3);

		activity = controller.recreate().get();
		AppHost.settle();
		// The open track-info state and its title are fields that must come back from the
		// recreated instance.
		assertTrue(activity.showingTrackInfo);
		assertEquals("Song", activity.trackInfoTitle);
		AppHost.titleListAndTrackInfoKept(activity, 3);
	}
}
