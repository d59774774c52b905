/*
 * Launches the Audio486569 soundboard screen through AppHost with SoundboardService and the cache
 * service run for real. Tests drive rows, controls, indicators and context entries and check the
 * service state, the started intents, the menu checks and the track-info dialog. One test serves a
 * local stats page to check stream stats and that a page which is not stats is fetched once and
 * not again. setUp boots the host before launching, and tearDown destroys the screen before the
 * services.
 */
package com.welmelix.anthemes.pochinki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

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

/** Audio486569 as the launcher opens it, with its services run by the test host. */
@RunWith(RobolectricTestRunner.class)
public class Audio486569Test {

	/**
	 * Prefix shared by the intent extra names checked below.
	 */
	private static final String P = "com.welmelix.anthemes.pochinki.";
	/**
	 * Port 1 is never contacted, because its tags are shadowed.
	 */
	private static final String SONG = "http://127.0.0.1:1/song.mp3";
	private ActivityController<Audio486569> controller;
	private Audio486569 activity;

	@Before
	public void setUp() {
		// Every source lasts 1000 ms, so the 500 seek below lands midway.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		AppHost.boot();
		controller = AppHost.launch(Audio486569.class);
		activity = controller.get();
	}

	/** The LocalBroadcastManager outlives the test: its receivers go with the screen and services. */
	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		AppHost.shutdown();
	}

	private RecyclerView list() {
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Measuring and laying out at 480x800 makes the adapter bind view holders, so
		// findViewHolderForAdapterPosition finds rows.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Picks the row's context-menu entry with this title, as the screen builds the menu. */
	private void select(int position, String title) {
		AppHost.pickContextEntry(activity, position, title);
	}

	/**
	 * Appended after the three tones, so the remote file is row 3.
	 */
	private void addRemoteFile() {
		Audio486569_PlaylistManager.getPlaylist().items.add(
				new AudioItem(SONG, "Song", "A remote song", AudioItem.TrackType.FILE));
	}

	@Test
	public void opensWithItsExpandedTrackList() {
		assertEquals("Soundboard", activity.getSupportActionBar().getTitle());
		RecyclerView list = list();
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals("Tone C", text(list.findViewHolderForAdapterPosition(2).itemView, R.id.title_text));
		// Launching saves the playlist, which leaves the SAVED status and its JSON file behind.
		assertEquals(PlaylistStatus.SAVED, Audio486569_PlaylistManager.getStatus(activity));
		assertTrue(activity.getFileStreamPath("Audio486569_playlist.json").exists());
	}

	@Test
	public void tappingARowPlaysItAndTheControlsFollow() {
		list().findViewHolderForAdapterPosition(1).itemView.performClick();
		AppHost.settle();
		AudioService service = AppHost.service(SoundboardService.class);
		assertTrue(service.isPlaying());
		assertEquals("Tone B", text(activity.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		activity.findViewById(R.id.pause).performClick();
		AppHost.settle();
		assertTrue(service.isPaused());
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// fromUser true makes the change count as a user seek.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
		AppHost.settle();
		assertEquals(500, service.getPosition());
		// Stop is picked from the options menu, not a button.
		shadowOf(activity).clickMenuItem(R.id.stop);
		AppHost.settle();
		assertTrue(service.isStopped());
	}

	@Test
	public void shareSendsTheListeningText() {
		select(1, "Share");
		assertEquals("Listening to Tone B", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shuffleAndRepeatApplyAndShowInTheMenu() {
		activity.findViewById(R.id.indicator_shuffle).performClick();
		// One tap on the repeat indicator gives ONE_TRACK.
		activity.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, Audio486569_PlaylistManager.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, AppHost.service(SoundboardService.class).getRepeatMode());
		// A freshly inflated menu shows whether onPrepareOptionsMenu sets the checks from the
		// current modes.
		MenuBuilder menu = new MenuBuilder(activity);
		activity.getMenuInflater().inflate(R.menu.soundboard_list_options_menu, menu);
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void ringtoneRequestReachesSetRingtoneService() {
		// Granting first skips the permission request, so the entry starts the service at once.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		select(0, "Set as notification sound");
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
		// 2 is RingtoneManager.TYPE_NOTIFICATION.
		assertEquals(2, intent.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
		assertEquals("Tone A", intent.<AudioItem>getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM").title);
	}

	@Test
	public void trackInfoShowsTheFileTagsAndHidesEmptyFields() {
		addRemoteFile();
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SONG), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SONG), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		select(3, "Track info");
		AppHost.settle();
		View info = shadowOf(activity).getDialogById(2).getWindow().getDecorView();
		assertEquals("Song", text(info, R.id.title_text));
		assertEquals("Tone Maker", text(info, R.id.artist_text));
		assertEquals("1999", text(info, R.id.year_text));
		// No album tag is shadowed, so the album field is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
		assertEquals("A remote song", text(info, R.id.description_text));
	}

	@Test
	public void liveStreamShowsItsStatsAndABadStatsPageIsNotAskedForAgain() throws Exception {
		// Counts requests across threads; only the first gets a real stats page.
		AtomicInteger requests = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Later requests get "none", which has no body and fails as not HTML.
			byte[] page = (requests.getAndIncrement() == 0 ? "<html><body>5,1,10,100,3,128,Hit</body></html>" : "none").getBytes();
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try {
			// The server answers every path, so the stats page asked for at /7.html on this host
			// and port is served.
			Audio486569_PlaylistManager.getPlaylist().items.add(new AudioItem("http://127.0.0.1:"
					+ server.getAddress().getPort() + "/live", "Live", "A stream", AudioItem.TrackType.STREAM));
			// the stats page, then a page that is none, then the item's own fields without a request
			for (boolean stats : new boolean[] {true, false, false}) {
				select(3, "Track info");
				AppHost.settle();
				View info = shadowOf(activity).getDialogById(2).getWindow().getDecorView();
				// The title ends with Hit only when the stats page was parsed.
				assertEquals(stats, text(info, R.id.title_text).endsWith("Hit"));
				assertEquals(stats ? View.VISIBLE : View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
				// Robolectric prepares a kept dialog only when it creates it; Android does so on every show.
				activity.removeDialog(2);
			}
			// Two requests for three shows: after the page that was not stats, the item's own
			// fields are used without a request.
			assertEquals(2, requests.get());
		} finally {
			// Stopping with 0 closes the server at once, even when an assertion failed.
			server.stop(0);
		}
	}

	@Test
	public void downloadEntryAsksTheBoundCacheServiceForTheFile() {
		addRemoteFile();
		select(3, "Download");
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// The download goes to FileDownloader with the file's URL as its source.
		assertEquals(FileDownloader.class.getName(), intent.getComponent().getClassName());
		assertEquals(SONG, intent.getStringExtra(P + "extra.FROM_URI"));
	}

	/** In landscape the list scrolls; turning the device half round recreates the screen and keeps landscape. */
	@Test
	@Config(qualifiers = "land")
	public void recreationKeepsTrackInfoTitleAndListPosition() {
		addRemoteFile();
		select(3, "Track info");
		AppHost.settle();
		AppHost.playScrollAndTurn(activity, 3);

		activity = controller.recreate().get();
		AppHost.settle();
		// The flag and name saved across recreation show the dialog is due again with the same
		// track.
		assertTrue(activity.trackDialogPending);
		assertEquals("Song", activity.trackName);
		AppHost.titleListAndTrackInfoKept(activity, 3);
	}
}
