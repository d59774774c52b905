/*
 * Tests AudioService and its SoundboardService subclass through their binders and start intents.
 * AppHost.boot creates the services, and the shadow player reports every source as one second
 * long, so moving the main looper clock 1100 ms ends a track. A receiver records, in order, the
 * STATE extra of each state broadcast, or ERROR for a broadcast without one. Tests give a service
 * an asset playlist, send play, pause, stop, next and previous actions, and compare the recorded
 * states, the current index and the player state.
 */
package com.welmelix.anthemes.pochinki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.welmelix.anthemes.pochinki.Playlist.RepeatMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String EXTRA = "com.welmelix.anthemes.pochinki.extra.";
	/**
	 * For a single play this holds Preparing and then Playing.
	 */
	private final List<String> events = new ArrayList<>();
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AppHost.boot(); // the players bind the download cache
		// Every data source the shadow player is given plays for one second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		IntentFilter filter = new IntentFilter("com.welmelix.anthemes.pochinki.broadcast.STATE_CHANGED");
		filter.addAction("com.welmelix.anthemes.pochinki.broadcast.ERROR");
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String state = intent.getStringExtra(EXTRA + "STATE");
				// A broadcast without a STATE extra is recorded as ERROR.
				events.add(state != null ? state : "ERROR");
			}
		}, filter);
	}

	/** The LocalBroadcastManager outlives the test: the services' receivers go with them. */
	@After
	public void tearDown() {
		AppHost.shutdown();
	}

	private static Playlist playlist(String id, String... files) {
		// Builds an empty playlist using the id for both arguments, then adds one ASSET item per
		// file name, with the name also used as title, so getNowPlayingText returns for example
		// tone_b.wav.
		Playlist playlist = new Playlist.Expander(id, id).build();
		for (String file : files) playlist.items.add(new AudioItem(file, file, null, AudioItem.TrackType.ASSET));
		return playlist;
	}

	private <T extends AudioService> T bind(Class<T> type) {
		T created = AppHost.service(type); // created by boot, destroyed in tearDown
		@SuppressWarnings("unchecked")
		ServiceBinder<T> binder = (ServiceBinder<T>) created.onBind(new Intent());
		// Tests drive whatever the binder's serviceReference yields, so a binder that does not
		// lead back to the service fails every test.
		return binder.serviceReference.get();
	}

	private void send(AudioService service, String action, int index) {
		// Actions that take no track get index -1 in these tests; the player type is always 1
		// here.
		Intent intent = new Intent(action).putExtra(EXTRA + "TRACK_INDEX", index).putExtra(EXTRA + "PLAYER_TYPE", 1);
		service.onStartCommand(intent, 0, 1);
		// Idling runs the preparation and broadcasts the shadow player has posted, so the events
		// are in place before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void finishTrack() {
		// 1100 ms is just past the 1000 ms every source lasts, so each call lets the playing track
		// complete once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	@Test
	public void playsPausesResumesAndStopsAnAssetTrack() {
		AudioService service = bind(SoundboardService.class);
		service.setPlaylist(playlist("p", "tone_a.wav", "tone_b.wav"));
		send(service, service.getPlayAction(), 1);
		assertEquals(Arrays.asList("Preparing", "Playing"), events);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertEquals("tone_b.wav", service.getNowPlayingText());
		assertEquals(1000, service.getDuration());

		send(service, service.getPauseAction(), -1);
		send(service, service.getPlayAction(), 1);
		send(service, service.getStopAction(), -1);
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), events);
		// A stopped service reports position -1.
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void endOfTrackFollowsTheRepeatMode() {
		AudioService service = bind(AudioService.class);
		Playlist playlist = playlist("p", "tone_a.wav", "tone_b.wav");
		service.setPlaylist(playlist);
		send(service, service.getPlayAction(), 1);

		// ONE_TRACK replays index 1, ALL_TRACKS wraps from the last track to 0, and with OFF the
		// next end moves from 0 to 1, after which the end of the last track stops playback.
		service.setRepeatMode(RepeatMode.ONE_TRACK);
		finishTrack();
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		finishTrack();
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(RepeatMode.OFF);
		finishTrack();
		assertEquals(1, playlist.getCurrentIndex());
		finishTrack();
		assertTrue(service.isStopped());
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		AudioService service = bind(AudioService.class);
		Playlist playlist = playlist("p", "tone_a.wav", "tone_b.wav", "tone_c.wav");
		// The repeat mode is set on the playlist before setPlaylist, so the service has to take it
		// from there.
		playlist.repeatMode = RepeatMode.ALL_TRACKS;
		service.setPlaylist(playlist);
		send(service, service.getPlayAction(), 0);
		// With ALL_TRACKS, previous from 0 wraps to the last index, 2, and next from 2 wraps to 0;
		// with OFF, previous at 0 stays at 0 and next from the last track stops.
		send(service, service.getPrevAction(), -1);
		assertEquals(2, playlist.getCurrentIndex());
		send(service, service.getNextAction(), -1);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(RepeatMode.OFF);
		send(service, service.getPrevAction(), -1);
		assertEquals(0, playlist.getCurrentIndex());
		send(service, service.getPlayAction(), 2);
		send(service, service.getNextAction(), -1);
		assertTrue(service.isStopped());
	}

	@Test
	public void missingAssetEndsInError() {
		AudioService service = bind(AudioService.class);
		service.setPlaylist(playlist("p", "missing.wav"));
		send(service, service.getPlayAction(), 0);
		// Only ERROR is recorded, with no Preparing state before it, and the service ends stopped.
		assertEquals(Arrays.asList("ERROR"), events);
		assertTrue(service.isStopped());
	}

	@Test
	public void cacheAutoplayLoadsItsPlaylistAndPlaysTheTrack() {
		AudioService service = bind(AudioService.class);
		service.setPlaylist(playlist("other", "tone_a.wav"));
		Intent load = new Intent(app, Audio486559_PlaylistManager.class);
		// The PLAY intent names a playlist id other than the current one and carries a
		// PendingIntent that starts Audio486559_PlaylistManager.
		Intent play = new Intent("com.welmelix.anthemes.pochinki.audio.action.PLAY")
				.putExtra(EXTRA + "TRACK_INDEX", 1)
				.putExtra(EXTRA + "PLAYLIST_ID", "saved")
				.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
		// Clearing first makes the manager the next started service the assertion sees.
		shadowOf(app).clearStartedServices(); // the binds the players made
		// Instead of playing, the service fires the load intent and stays stopped.
		service.onStartCommand(play, 0, 1);
		assertEquals(Audio486559_PlaylistManager.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(service.isStopped());

		Playlist saved = playlist("saved", "tone_a.wav", "tone_c.wav");
		// onPlaylistLoaded is static; once the main looper idles, the service must hold that exact
		// object, at the requested index 1, and be playing.
		AudioService.onPlaylistLoaded(saved);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(saved, service.getPlaylist());
		assertEquals(1, saved.getCurrentIndex());
		assertTrue(service.isPlaying());
	}
}
