/*
 * Drives the Audio486587 screen end to end under Robolectric. setUp boots AppHost, launches the
 * activity and installs a media info provider that records every data source a player is given and
 * reports each one as 1000 ms long. Tests act through list rows, context and options menus and
 * control views, and call AppHost.settle so queued service and broadcast work completes. They then
 * check the screen together with the service AppHost hands back. Several tests append a remote
 * track after the three expanded tones, so it sits at row 3; tearDown takes the activity down
 * before AppHost.shutdown.
 */
package com.welmelix.anthemes.pochinki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Audio486587 as the launcher opens it, with its services run by the test host. */
@RunWith(RobolectricTestRunner.class)
public class Audio486587Test {

	/**
	 * Package prefix that tests join to extra and action names when building or reading intents.
	 */
	private static final String P = "com.welmelix.anthemes.pochinki.";
	private Application app;
	private ActivityController<Audio486587> controller;
	private Audio486587 activity;
	/** What the players were given to play, latest last. */
	private final List<DataSource> sources = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The provider runs whenever a shadow player gets a source, so the last entry in sources
		// is what was played most recently; the 1000 ms duration is what tappingARow later reads
		// back as the seek bar maximum.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sources.add(source);
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
		AppHost.boot();
		// The controller is kept because recreate and tearDown both need it, not only the activity
		// it returns.
		controller = AppHost.launch(Audio486587.class);
		activity = controller.get();
	}

	/** The LocalBroadcastManager outlives the test: its receivers go with the screen and services. */
	@After
	public void tearDown() {
		// The activity goes through pause, stop and destroy before the services are shut down.
		controller.pause().stop().destroy();
		AppHost.shutdown();
	}

	private AudioService service() {
		return AppHost.service(SoundboardService.class);
	}

	private RecyclerView list() {
		RecyclerView list = activity.findViewById(R.id.recycler);
		// RecyclerView creates view holders only during layout, so each call measures and lays out
		// at a fixed 480 by 800 before findViewHolderForAdapterPosition can return a row; calling
		// it again after a refresh lays out the new adapter contents.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	private String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Picks the row's context-menu entry with this title, as the screen builds the menu. */
	private void select(int position, String title) {
		AppHost.pickContextEntry(activity, position, title);
	}

	/** A remote file appended to the list the screen shows. */
	private String addRemoteFile() {
		// Tests that only need a remote entry use this fixed loopback url; downloadAndPlay passes
		// the url of a running server instead.
		return addRemoteFile("http://127.0.0.1:1/song.mp3");
	}

	private String addRemoteFile(String url) {
		// Adds straight to the manager's current playlist object; with the three expanded tones
		// already there, the new item lands at index 3, which is why callers address it as row 3.
		Audio486587_PlaylistManager.getCurrentPlaylist().items.add(
				new AudioItem(url, "Song", "A remote song", AudioItem.TrackType.FILE));
		return url;
	}

	@Test
	public void opensWithTheExpandedTrackListAndRefreshExpandsAgain() {
		assertEquals("Soundboard", activity.getSupportActionBar().getTitle());
		RecyclerView list = list();
		// The launch shows the expanded list of three tones, rows 0 to 2, with Tone C last.
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals("Tone C", text(list.findViewHolderForAdapterPosition(2).itemView, R.id.title_text));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		Playlist before = Audio486587_PlaylistManager.getCurrentPlaylist();
		// Refresh must replace the playlist object, leave it marked SAVED and expand to the same
		// three rows; list() is called again so the layout reflects the new adapter data.
		shadowOf(activity).clickMenuItem(R.id.refresh);
		AppHost.settle();
		assertNotSame(before, Audio486587_PlaylistManager.getCurrentPlaylist());
		assertEquals(PlaylistStatus.SAVED, Audio486587_PlaylistManager.readStatus(activity));
		assertEquals(3, list().getAdapter().getItemCount());
	}

	@Test
	public void tappingARowPlaysItAndTheControlsFollow() {
		// Row 1 is Tone B; the click goes through the row view as a tap would, and settle lets the
		// service prepare and report back before the controls are checked.
		list().findViewHolderForAdapterPosition(1).itemView.performClick();
		AppHost.settle();
		assertTrue(service().isPlaying());
		assertEquals("Tone B", text(activity.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// 1000 matches the duration the media info provider reports for every source.
		assertEquals(1000, seekBar.getMax());
		activity.findViewById(R.id.pause).performClick();
		AppHost.settle();
		assertTrue(service().isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		// The listener is called with fromUser true, as a drag would call it, so the screen passes
		// the 500 ms position on to the paused service.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
		AppHost.settle();
		assertEquals(500, service().getPosition());
		shadowOf(activity).clickMenuItem(R.id.stop);
		AppHost.settle();
		assertTrue(service().isStopped());
	}

	@Test
	public void shareSendsTheListeningText() {
		// The context-menu entry and the options-menu item each start one send activity;
		// getNextStartedActivity takes them in that order, so the first check reads the row's
		// intent and the second reads the menu's.
		select(1, "Share");
		assertEquals("Listening to Tone B", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(activity).clickMenuItem(R.id.share);
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to"));
	}

	@Test
	public void shuffleAndRepeatApplyAndShowInTheMenu() {
		// One shuffle click turns shuffle on; two repeat clicks from the launch state land on
		// ALL_TRACKS, which is read from the service rather than from the playlist.
		activity.findViewById(R.id.indicator_shuffle).performClick();
		activity.findViewById(R.id.indicator_repeat).performClick();
		activity.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, Audio486587_PlaylistManager.getCurrentPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		assertEquals(1f, activity.findViewById(R.id.indicator_shuffle).getAlpha(), 0f);
		// A menu is inflated by hand and passed to onPrepareOptionsMenu so that the checked states
		// it sets can be read directly; the same menu is prepared again after shuffle is switched
		// off.
		MenuBuilder menu = new MenuBuilder(activity);
		activity.getMenuInflater().inflate(R.menu.soundboard_list_options_menu, menu);
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		// The indicator is fully opaque while its mode is on and drawn at 0.4 alpha once the mode
		// is off.
		assertEquals(0.4f, activity.findViewById(R.id.indicator_shuffle).getAlpha(), 0f);
	}

	@Test
	public void ringtoneRequestReachesSetRingtoneService() {
		// The storage permission and mounted external storage are set up before the entry is
		// picked, since the test expects SetRingtoneService to start under those conditions.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		select(0, "Set as alarm sound");
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
		assertEquals(4, intent.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
		// The row's AudioItem travels as a parcelable, so its title identifies the row 0 tone; the
		// type extra is compared with the number the alarm entry sends.
		assertEquals("Tone A", intent.<AudioItem>getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM").title);
	}

	@Test
	public void trackInfoShowsTheFileTagsAndHidesEmptyFields() {
		String url = addRemoteFile();
		// Only an artist tag is registered for the url's data source, so the dialog shows it,
		// hides the album field that has no tag, and takes the title and description from the
		// AudioItem itself.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		select(3, "Track info");
		AppHost.settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Song", text(dialog.getWindow().getDecorView(), R.id.title_text));
		assertEquals("Tone Maker", text(dialog.getWindow().getDecorView(), R.id.artist_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
		assertEquals("A remote song", text(dialog.getWindow().getDecorView(), R.id.description_text));
	}

	@Test
	public void downloadEntryAsksTheBoundCacheServiceForTheFile() {
		String url = addRemoteFile();
		select(3, "Download");
		// Choosing Download starts FileDownloader with the row's url in the FROM_URI extra.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(FileDownloader.class.getName(), intent.getComponent().getClassName());
		assertEquals(url, intent.getStringExtra(P + "extra.FROM_URI"));
	}

	/** "Download and play" waits for the download; the player then plays the downloaded copy, not the url. */
	@Test
	public void downloadAndPlayPlaysTheDownloadedCopy() throws Exception {
		// AppHost.serveSong starts a real HTTP server; the finally block stops it even when an
		// assertion fails.
		HttpServer server = AppHost.serveSong();
		try {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			String url = addRemoteFile(AppHost.songUrl(server));
			// the manager saves the list, so the player can load it when the download is done
			app.startService(new Intent(Audio486587_PlaylistManager.getPrefix() + "action.SAVE", null, app,
					Audio486587_PlaylistManager.class).putExtra(P + "PlaylistManager.extra.FILENAME", "Audio486587_playlist.json"));
			AppHost.settle();
			select(3, "Download and play");
			AppHost.settle();
			AudioService player = AppHost.service(AudioService.class);
			assertTrue(player.isPlaying());
			// The item keeps its remote url while the player's last data source is the local path
			// the cache service reports, so playback does not stream.
			assertEquals(url, player.getCurrentItem().url);
			String copy = AppHost.service(AudioCacheService.class).getLocalPath(url);
			assertEquals(DataSource.toDataSource(copy), sources.get(sources.size() - 1));
			assertFalse(player.isStreaming());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aRemoteFileThatIsNotDownloadedPlaysFromItsUrl() {
		String url = addRemoteFile();
		// onItemClick is called directly with row 3, skipping the view click; with no local copy
		// the last data source is the url itself and the service reports streaming.
		activity.onItemClick(3);
		AppHost.settle();
		assertTrue(service().isPlaying());
		assertEquals(DataSource.toDataSource(url), sources.get(sources.size() - 1));
		assertTrue(service().isStreaming());
	}

	/** In landscape the list scrolls; turning the device half round recreates the screen and keeps landscape. */
	@Test
	@Config(qualifiers = "land")
	public void recreationKeepsTrackInfoTitleAndListPosition() {
		addRemoteFile();
		select(3, "Track info");
		AppHost.settle();
		// AppHost plays, scrolls and turns the screen around row 3 before recreation; the track
		// info dialog opened above must still be showing afterwards.
		AppHost.playScrollAndTurn(activity, 3);

		// recreate hands back a new activity instance, so the field is reassigned before the
		// checks read its state.
		activity = controller.recreate().get();
		AppHost.settle();
		assertTrue(activity.showingTrackInfo);
		assertEquals("Song", activity.trackInfoTitle);
		AppHost.titleListAndTrackInfoKept(activity, 3);
	}
}
