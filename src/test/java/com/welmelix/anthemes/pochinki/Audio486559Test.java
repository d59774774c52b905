package com.welmelix.anthemes.pochinki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** The first screen, run with its real services; the intents it starts are handed to them here. */
@RunWith(RobolectricTestRunner.class)
public class Audio486559Test {

	private static final String SONG = "http://127.0.0.1:9/song.mp3"; // never fetched: tags are shadowed
	private Application app;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private Audio486559 activity;
	private final List<Intent> started = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		audioService = Robolectric.buildService(AudioService.class).create().get();
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		bindTo(new Intent("com.welmelix.anthemes.pochinki.audio.action.START", null, app, AudioService.class), audioService);
		bindTo(new Intent(app, AudioCacheService.class), cacheService);
		activity = Robolectric.buildActivity(Audio486559.class).setup().get();
		pump();
	}

	private void bindTo(Intent intent, android.app.Service service) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, service.getClass()), service.onBind(intent));
	}

	/** Runs the main looper and hands each started intent to the manager or the player. */
	private void pump() {
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) return;
			String target = intent.getComponent().getClassName();
			if (target.equals(Audio486559_PlaylistManager.class.getName())) {
				Robolectric.buildIntentService(Audio486559_PlaylistManager.class).create().get().onHandleIntent(intent);
			} else if (target.equals(AudioService.class.getName())) {
				audioService.onStartCommand(intent, 0, 1);
			} else {
				started.add(intent);
			}
		}
	}

	private Intent startedFor(Class<?> service) {
		for (Intent intent : started) if (intent.getComponent().getClassName().equals(service.getName())) return intent;
		return null;
	}

	private List<String> rowTitles() {
		RecyclerView list = activity.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title_text)).getText().toString());
		}
		return titles;
	}

	/** Builds the row's context menu as a long press does, and picks the entry with this title. */
	private void pickContextEntry(int position, int titleId) throws Exception {
		ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
				.getConstructor(android.content.Context.class).newInstance(activity);
		activity.onCreateItemContextMenu(menu, position);
		MenuItem entry = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleId))) entry = menu.getItem(i);
		}
		assertNotNull(activity.getString(titleId), entry);
		activity.onContextItemSelected(entry);
		pump();
	}

	private int addRemoteSong() {
		Playlist playlist = Audio486559_PlaylistManager.getCurrentPlaylist();
		playlist.items.add(new AudioItem(SONG, "Song", "A remote song", AudioItem.TrackType.FILE));
		return playlist.size() - 1;
	}

	@Test
	public void opensWithItsTitleTracksAndControls() {
		assertEquals("Anthems", activity.getSupportActionBar().getTitle().toString());
		assertEquals("Tone A", rowTitles().get(0));
		assertTrue(rowTitles().contains("Tone C"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void tappingARowPlaysItThroughTheService() {
		rowTitles();
		((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performClick();
		pump();
		assertTrue(audioService.isPlaying());
		assertEquals("Tone A", audioService.getCurrentItem().title);
		assertTrue(((TextView) activity.findViewById(R.id.track_title)).getText().toString().contains("Tone A"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void sharesTheRowsTrack() throws Exception {
		pickContextEntry(0, R.string.audio_context_menu_share);
		Intent send = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to Tone A", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shuffleAndRepeatChoicesAreKeptAndShown() {
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
		assertEquals("SHUFFLE", app.getSharedPreferences("com.welmelix.anthemes.pochinki.AudioActivity", 0)
				.getString("PLAYLIST_MODE", null));
		activity.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
	}

	@Test
	public void ringtoneRequestAsksForStorageThenStartsTheService() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		pickContextEntry(0, R.string.audio_context_menu_notification_sound);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		assertNull(startedFor(SetRingtoneService.class));
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
		pump();
		Intent request = startedFor(SetRingtoneService.class);
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, request.getIntExtra("com.welmelix.anthemes.pochinki.SetRingtoneService.RINGTONE_TYPE", -1));
		assertEquals("Tone A", ((AudioItem) request.getParcelableExtra("com.welmelix.anthemes.pochinki.SetRingtoneService.AUDIO_ITEM")).title);
	}

	@Test
	public void trackInfoDialogShowsTheFileTags() throws Exception {
		int song = addRemoteSong();
		DataSource source = DataSource.toDataSource(SONG, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Someone");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		pickContextEntry(song, R.string.audio_context_menu_track_info);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Song", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Someone", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("1999", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
		assertEquals("A remote song", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void downloadEntryQueuesTheRemoteSongInTheCache() throws Exception {
		int song = addRemoteSong();
		pickContextEntry(song, R.string.audio_context_menu_download_to_cache);
		assertTrue(cacheService.isTracked(SONG));
		assertTrue(cacheService.isPending(SONG));
	}
}
