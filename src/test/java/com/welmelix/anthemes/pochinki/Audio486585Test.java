package com.welmelix.anthemes.pochinki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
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
import org.robolectric.shadows.util.DataSource;

/** Audio486585 as the app joins it: its playlist manager, the bound SoundboardService and cache. */
@RunWith(RobolectricTestRunner.class)
public class Audio486585Test {

	private static final String P = "com.welmelix.anthemes.pochinki.";
	private final List<Intent> started = new ArrayList<>();
	private Application app;
	private SoundboardService player;
	private AudioCacheService cache;
	private Audio486585 activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		player = Robolectric.buildService(SoundboardService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + "soundboard.action.START", null, app, SoundboardService.class),
				new ComponentName(app, SoundboardService.class), player.onBind(new Intent()));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
		activity = Robolectric.buildActivity(Audio486585.class).setup().get();
		run();
	}

	@After
	public void tearDown() {
		cache.onDestroy();
		AudioCacheService.putCache("audio_cache.dat", null);
	}

	/** Hands the started services their intents, as the system would, until none is left. */
	private void run() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String target = intent.getComponent().getClassName();
			if (target.equals(Audio486585_PlaylistManager.class.getName())) {
				Robolectric.buildIntentService(Audio486585_PlaylistManager.class, intent).create().handleIntent();
			} else if (target.equals(SoundboardService.class.getName())) {
				player.onStartCommand(intent, 0, 1);
			} else {
				started.add(intent);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private Intent startedFor(Class<?> service) {
		for (Intent intent : started) {
			if (intent.getComponent().getClassName().equals(service.getName())) return intent;
		}
		throw new AssertionError(service.getSimpleName() + " was not started");
	}

	private View row(int position) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Long-presses a row and picks the context-menu entry of the given group. */
	private void select(int position, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				assertTrue(activity.onContextItemSelected(menu.getItem(i)));
				run();
				return;
			}
		}
		throw new AssertionError("no context entry of group " + group);
	}

	/** Makes one remote file the screen's playlist, as an expanded playlist reaches it. */
	private String showRemoteTrack() {
		String url = "http://127.0.0.1:9/remote.mp3";
		Playlist list = new Playlist.Expander("remote", "remote").build();
		list.items.add(new AudioItem(url, "Remote", "Far away", AudioItem.TrackType.FILE));
		Audio486585_PlaylistManager.setCurrentPlaylist(list);
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "Audio486585.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
		run();
		return url;
	}

	@Test
	public void opensWithTitleTracksAndControlsAndRefreshes() {
		assertEquals(app.getString(R.string.Audio486585_activity_title), activity.getSupportActionBar().getTitle());
		assertEquals("Tone A", text(row(0), R.id.title_text));
		assertEquals("Tone B", text(row(1), R.id.title_text));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertTrue(new File(app.getFilesDir(), "Audio486585_playlist.json").exists());

		assertTrue(new File(app.getFilesDir(), "Audio486585_playlist.json").delete());
		MenuItem refresh = new MenuBuilder(activity).add(0, R.id.refresh, 0, "");
		activity.onOptionsItemSelected(refresh);
		run();
		assertTrue(new File(app.getFilesDir(), "Audio486585_playlist.json").exists());
	}

	@Test
	public void tapPlaysTheTrackAndTheControlsFollow() {
		row(0).performClick();
		run();
		System.out.println("DBG state=" + player.getState() + " pl=" + player.getPlaylist().folder + "/" + player.getPlaylist().getItem(0).url + " " + player.getPlaylist().getItem(0).type + " started=" + started + " title=" + text(activity.getWindow().getDecorView(), R.id.track_title));
		assertTrue(player.isPlaying());
		assertEquals(0, player.getPlaylist().getCurrentIndex());
		assertEquals("Tone A", text(activity.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		assertEquals(1000, seekBar.getMax());
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
		assertEquals(500, player.getPosition());

		activity.findViewById(R.id.pause).performClick();
		run();
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void rowShareSendsTheListeningToText() {
		select(0, 4);
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(app.getString(R.string.listening_to, "Tone A"), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shuffleAndRepeatFollowIndicatorAndMenu() {
		activity.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("SHUFFLE", app.getSharedPreferences(P + "SoundBoardActivity", 0).getString("PLAYLIST_MODE", null));
		assertEquals(1f, activity.findViewById(R.id.indicator_shuffle).getAlpha(), 0f);

		MenuBuilder menu = new MenuBuilder(activity);
		activity.getMenuInflater().inflate(R.menu.soundboard_list_options_menu, menu);
		activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertEquals("ALL_TRACKS", app.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));

		activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void ringtoneRequestPassesThePermissionsAndReachesTheService() {
		ShadowEnvironment.setExternalStorageState("mounted");
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		select(0, 1);
		Intent request = startedFor(SetRingtoneService.class);
		assertEquals(1, request.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
		assertEquals("Tone A", ((AudioItem) request.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
	}

	@Test
	public void trackInfoDialogShowsTheFileTags() {
		String url = showRemoteTrack();
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Someone");
		select(0, 6);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		View info = dialog.findViewById(R.id.scrollview).getRootView();
		assertEquals("Remote", text(info, R.id.title_text));
		assertEquals("Someone", text(info, R.id.artist_text));
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
		assertEquals("Far away", text(info, R.id.description_text));
	}

	@Test
	public void downloadEntryHandsTheTrackToTheCache() {
		String url = showRemoteTrack();
		select(0, 12);
		assertEquals(url, startedFor(FileDownloader.class).getStringExtra(P + "extra.FROM_URI"));
	}
}
