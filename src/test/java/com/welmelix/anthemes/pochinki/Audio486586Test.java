package com.welmelix.anthemes.pochinki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio486586 as the launcher opens it. The intents it starts are handed on: its playlist manager
 * and the bound SoundboardService run them, the others are kept in started.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio486586Test {

	private static final String P = "com.welmelix.anthemes.pochinki.";
	private final List<Intent> started = new ArrayList<>();
	private Application app;
	private SoundboardService service;
	private Audio486586 activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		service = Robolectric.buildService(SoundboardService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, SoundboardService.class), service.onBind(new Intent()));
		Intent cache = new Intent(app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
				Robolectric.buildService(AudioCacheService.class).create().get().onBind(cache));
		activity = Robolectric.buildActivity(Audio486586.class).setup().get();
		run();
	}

	private void run() {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			String name = intent.getComponent().getClassName();
			if (name.equals(Audio486586_PlaylistManager.class.getName()))
				Robolectric.buildIntentService(Audio486586_PlaylistManager.class).create().get().onHandleIntent(intent);
			else if (name.equals(SoundboardService.class.getName())) service.onStartCommand(intent, 0, 1);
			else started.add(intent);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private RecyclerView list() {
		RecyclerView list = activity.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	/** The row's context menu as the screen builds it; items are found by their titles. */
	private RoboMenu contextMenu(int position) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateItemContextMenu((ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {ContextMenu.class},
				(proxy, method, args) -> method.getName().startsWith("setHeader") ? proxy : method.invoke(menu, args)), position);
		return menu;
	}

	private void select(int position, String title) {
		activity.onContextItemSelected(contextMenu(position).findMenuItem(title));
		run();
	}

	/** A remote file appended to the list the screen shows. */
	private String addRemoteFile() {
		String url = "http://127.0.0.1:1/song.mp3";
		Audio486586_PlaylistManager.getCurrentPlaylist().items.add(
				new AudioItem(url, "Song", "A remote song", AudioItem.TrackType.FILE));
		return url;
	}

	@Test
	public void opensWithItsTitleTrackListAndControls() {
		assertEquals("Soundboard", activity.getSupportActionBar().getTitle());
		RecyclerView list = list();
		assertEquals(3, list.getAdapter().getItemCount());
		TextView title = list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.title_text);
		assertEquals("Tone C", title.getText().toString());
		assertNotNull(activity.findViewById(R.id.seekbar));
	}

	@Test
	public void tappingARowPlaysItAndTheControlsFollow() {
		list().findViewHolderForAdapterPosition(0).itemView.performClick();
		run();
		System.out.println("DBG state=" + service.getState() + " pl=" + service.getPlaylist() + " started=" + started + " text=" + service.getNowPlayingText());
		assertTrue(service.isPlaying());
		assertEquals("Tone A", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(1000, ((android.widget.SeekBar) activity.findViewById(R.id.seekbar)).getMax());
		activity.findViewById(R.id.pause).performClick();
		run();
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shareSendsTheListeningText() {
		select(1, "Share");
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to Tone B", send.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(activity).clickMenuItem(R.id.share);
		assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to"));
	}

	@Test
	public void shuffleAndRepeatApplyAndShowInTheMenu() {
		activity.findViewById(R.id.indicator_shuffle).performClick();
		activity.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, Audio486586_PlaylistManager.getCurrentPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		MenuBuilder menu = new MenuBuilder(activity);
		activity.getMenuInflater().inflate(R.menu.soundboard_list_options_menu, menu);
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void ringtoneRequestReachesSetRingtoneService() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		select(0, "Set as alarm sound");
		Intent intent = started.get(started.size() - 1);
		assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
		assertEquals(4, intent.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
		assertEquals("Tone A", intent.<AudioItem>getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM").title);
	}

	@Test
	public void trackInfoShowsTheFileTagsAndHidesEmptyFields() {
		String url = addRemoteFile();
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		select(3, "Track info");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Song", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Tone Maker", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
		assertEquals("A remote song", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void downloadEntryAsksTheCacheServiceForTheFile() {
		String url = addRemoteFile();
		select(3, "Download");
		Intent intent = started.get(started.size() - 1);
		assertEquals(FileDownloader.class.getName(), intent.getComponent().getClassName());
		assertEquals(url, intent.getStringExtra(P + "extra.FROM_URI"));
	}
}
