/*
 * Plays the tracks of one Playlist in a background service and mirrors its state to the screens
 * through local broadcasts. Intents whose action starts with getActionPrefix() reach
 * onStartCommand and are dispatched to play, pause, stop, previous or next. startTrack builds a
 * new MediaPlayer for each track and prepares it asynchronously; the MediaPlayer callbacks then
 * start playback, step the playlist on completion or report errors. A PLAY for a playlist the
 * service does not hold waits in pendingPlaylistId until a manager delivers that playlist through
 * the static services list.
 */
package com.welmelix.anthemes.pochinki;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.welmelix.anthemes.pochinki.Playlist.AdvanceReason;
import com.welmelix.anthemes.pochinki.Playlist.RepeatMode;
import com.welmelix.anthemes.pochinki.Playlist.ShuffleMode;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the playlist it is given with a MediaPlayer: assets through their file descriptors, remote
 * files from their downloaded copy when AudioCacheService holds one, else remote files and streams
 * by url. Commands arrive as intents (getPlayAction() and the other getters),
 * the state goes out as local broadcasts (STATE_CHANGED, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * POSITION_CHANGED, ERROR) that the screens mirror.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
	MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
	/**
	 * Preparing covers both a prepareAsync in flight and a paused, still unprepared track that was
	 * asked to play. onPrepared only starts playback while the state is still Preparing.
	 */
	public enum PlaybackState {Preparing, Playing, Paused, Stopped}

	static final String BROADCAST = "com.welmelix.anthemes.pochinki.broadcast.";
	static final String EXTRA = "com.welmelix.anthemes.pochinki.extra.";

	/** The screens' player type, set before each command and carried by STATE_CHANGED. */
	public int playerType;

	/** The running services, told of playlists that the managers load or expand. */
	private static final List<AudioService> services = new CopyOnWriteArrayList<AudioService>();

	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer player;
	/**
	 * prepared is true only from onPrepared for the current player until the next releasePlayer,
	 * and it gates every call that needs a prepared MediaPlayer.
	 */
	private boolean prepared;
	/** The current track comes over the network. */
	private boolean streaming;
	private AudioCacheService cacheService;
	/**
	 * cacheService stays null until the bind completes, so a track started before then is played
	 * from its url.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheService = null;
		}
	};
	private String nowPlayingText = "";

	/**
	 * Whether a track waiting for its playlist (the cache's autoplay) still starts when the
	 * playlist arrives. The screens clear it before their own commands.
	 */
	private boolean autoAdvance;
	/**
	 * pendingPlaylistId is non-null only while a PLAY waits for its playlist. pendingIndex is the
	 * TRACK_INDEX that PLAY asked for, where -1 means the current track.
	 */
	private String pendingPlaylistId;
	private int pendingIndex = -1;

	/** The prefix of the intent actions this service answers. */
	protected String getActionPrefix()
	{
		// A subclass can override the prefix; onStartCommand ignores any action that does not
		// start with it.
		return "com.welmelix.anthemes.pochinki.audio.action.";
	}

	public String getPlayAction() { return getActionPrefix() + "PLAY"; }
	public String getPauseAction() { return getActionPrefix() + "PAUSE"; }
	public String getStopAction() { return getActionPrefix() + "STOP"; }
	public String getPrevAction() { return getActionPrefix() + "PREV"; }
	public String getNextAction() { return getActionPrefix() + "NEXT"; }

	/** Called by the playlist managers on their worker thread once a playlist file is loaded. */
	public static void onPlaylistLoaded(Playlist playlist)
	{
		deliver(playlist);
	}

	/** Called by the playlist managers on their worker thread once a playlist is expanded. */
	public static void onPlaylistExpanded(Playlist playlist)
	{
		deliver(playlist);
	}

	private static void deliver(final Playlist playlist)
	{
		if(playlist == null) return;
		// Posting to the main looper makes playlistArrived run on the main thread, like
		// onStartCommand, rather than on the manager's worker thread.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				// A copy-on-write list lets onCreate and onDestroy add or remove services while
				// this loop iterates.
				for(AudioService service : services) service.playlistArrived(playlist);
			}
		});
	}

	/** Starts the track that waited for this playlist, unless a screen's command came first. */
	private void playlistArrived(Playlist loaded)
	{
		// Playlists other than the awaited one are ignored.
		if(pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id)) return;
		int index = pendingIndex;
		// The wait is cleared before autoAdvance is checked. A screen command that cleared
		// autoAdvance therefore cancels the autoplay for good, and a later arrival of the same
		// playlist does nothing.
		pendingPlaylistId = null;
		if(!autoAdvance) return;
		autoAdvance = false;
		setPlaylist(loaded);
		play(index);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		services.add(this);
		// BIND_AUTO_CREATE creates the cache service if it is not running; onDestroy releases the
		// binding.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy()
	{
		services.remove(this);
		unbindService(cacheConnection);
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = (intent != null ? intent.getAction() : null);
		if(action == null || !action.startsWith(getActionPrefix())) return START_NOT_STICKY;
		// Without a PLAYER_TYPE extra, the previous playerType is kept.
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		String command = action.substring(getActionPrefix().length());
		if("PLAY".equals(command)) onPlayIntent(intent);
		else if("PAUSE".equals(command)) pause();
		else if("STOP".equals(command))
		{
			stop();
			// STOP also ends the service after releasing the player.
			stopSelf();
		}
		else if("PREV".equals(command))
		{
			if(playlist != null && playlist.size() > 0)
			{
				// PREV and NEXT move the playlist's index first, then startTrack plays whatever
				// index it landed on. A missing or empty playlist makes both of them no-ops.
				playlist.previous();
				startTrack(playlist.getCurrentIndex());
			}
		}
		else if("NEXT".equals(command))
		{
			if(playlist != null && playlist.size() > 0)
			{
				playlist.advance(AdvanceReason.MANUAL);
				startTrack(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * PLAY from a screen plays TRACK_INDEX of the service's playlist. The cache's autoplay also names
	 * the playlist (PLAYLIST_ID); when the service holds another one, it has the manager load it
	 * (PLAYLIST_LOAD_INTENT) and plays the track when the manager hands the playlist over.
	 */
	private void onPlayIntent(Intent intent)
	{
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
		String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		// A PLAY without PLAYLIST_ID, or for the playlist already held, plays directly.
		if(playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
		{
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
			String title = intent.getStringExtra(EXTRA + "TITLE");
			if(title != null) setNowPlayingText(title);
			try
			{
				// A missing load intent is handled like a cancelled one: the wait is cleared and
				// ERROR is broadcast. With no TITLE extra, that error uses the no-playlist
				// message.
				if(loadIntent == null) throw new PendingIntent.CanceledException();
				pendingPlaylistId = playlistId;
				pendingIndex = index;
				autoAdvance = true;
				loadIntent.send();
			}
			catch(PendingIntent.CanceledException e)
			{
				pendingPlaylistId = null;
				fail(title);
			}
			return;
		}
		play(index);
	}

	/** Resumes the paused track at index, or starts it; -1 means the current track. */
	private void play(int index)
	{
		if(playlist == null || playlist.size() == 0)
		{
			fail(null);
			return;
		}
		int current = playlist.getCurrentIndex();
		// A negative index means the current track, or track 0 when none is current. For example,
		// play(-1) with current index 3 resumes or restarts track 3.
		if(index < 0) index = (current >= 0 ? current : 0);
		// Resuming only applies to the same track while Paused with a player still held. If that
		// player has not finished preparing, switching back to Preparing lets onPrepared start it.
		if(index == current && state == PlaybackState.Paused && player != null)
		{
			if(prepared)
			{
				player.start();
				setState(PlaybackState.Playing);
			}
			else setState(PlaybackState.Preparing);
			return;
		}
		// An out-of-range index falls back to track 0 instead of failing.
		startTrack(playlist.isValidIndex(index) ? index : 0);
	}

	private void startTrack(int index)
	{
		AudioItem item = (playlist != null ? playlist.getItem(index) : null);
		// The old player is released first, so any late callbacks from it fail the mp != player
		// checks.
		releasePlayer();
		if(item == null)
		{
			setState(PlaybackState.Stopped);
			return;
		}
		// The index is stored before TRACK_CHANGED, so a receiver calling getCurrentItem sees the
		// new track.
		playlist.setCurrentIndex(index);
		sendLocal(new Intent(BROADCAST + "TRACK_CHANGED"));
		setNowPlayingText(titleOf(item));
		MediaPlayer mp = new MediaPlayer();
		mp.setOnPreparedListener(this);
		mp.setOnCompletionListener(this);
		mp.setOnErrorListener(this);
		mp.setOnSeekCompleteListener(this);
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try
		{
			streaming = false;
			if(item.isAsset())
			{
				String folder = playlist.folder;
				// Asset urls are relative to the playlist's folder when it has one. For example,
				// folder music and url one.mp3 open music/one.mp3.
				String path = (folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
				AssetFileDescriptor afd = getAssets().openFd(path);
				try
				{
					mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
				finally
				{
					// The descriptor is closed right after setDataSource returns, and also when it
					// throws.
					afd.close();
				}
			}
			else
			{
				String source = localCopyOf(item);
				// streaming is true only when no cached copy exists, so a downloaded remote file
				// counts as local.
				streaming = (source == null);
				mp.setDataSource(streaming ? item.url : source);
			}
			// player is assigned only once the data source is set, so a failure above leaves
			// player null.
			player = mp;
			setState(PlaybackState.Preparing);
			// Preparing is set before prepareAsync so that onPrepared starts playback. A pause in
			// the meantime turns the state into Paused, and the prepared track then waits.
			mp.prepareAsync();
		}
		catch(Exception e)
		{
			mp.release();
			player = null;
			// fail uses the title that setNowPlayingText just stored, so the error names this
			// track.
			fail(nowPlayingText);
		}
	}

	/** The path of the remote file's downloaded copy in the cache, null when there is none. */
	private String localCopyOf(AudioItem item)
	{
		// A null result makes startTrack play the url over the network. A tracked url whose file
		// no longer exists also falls back this way.
		if(cacheService == null || item.type.isStream() || !cacheService.isTracked(item.url)) return null;
		File copy = new File(cacheService.getLocalPath(item.url));
		return (copy.isFile() ? copy.getPath() : null);
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// Callbacks from a player that was already released or replaced are ignored.
		if(mp != player) return;
		prepared = true;
		if(state == PlaybackState.Preparing)
		{
			mp.start();
			setState(PlaybackState.Playing);
		}
	}

	/** At the end of a track the playlist steps on by its repeat and shuffle modes; no next track stops. */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if(mp != player || playlist == null) return;
		// advance picks the next index by the repeat and shuffle modes. If that index has no item,
		// startTrack's null-item path sets Stopped.
		playlist.advance(AdvanceReason.COMPLETED);
		startTrack(playlist.getCurrentIndex());
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		if(mp == player)
		{
			releasePlayer();
			fail(nowPlayingText);
		}
		// Returning true marks the error as handled, so the MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp)
	{
		if(mp != player) return;
		Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
		// The reported position is read once the seek has completed.
		intent.putExtra(EXTRA + "SEEK_POSITION", getPosition());
		sendLocal(intent);
	}

	private void pause()
	{
		// Only a Playing player is paused in the MediaPlayer. A Preparing one is just marked
		// Paused, so onPrepared will not start it.
		if(state == PlaybackState.Playing && player != null) player.pause();
		if(state == PlaybackState.Playing || state == PlaybackState.Preparing) setState(PlaybackState.Paused);
	}

	private void stop()
	{
		releasePlayer();
		// No STATE_CHANGED is sent when the service is already stopped.
		if(state != PlaybackState.Stopped) setState(PlaybackState.Stopped);
	}

	private void releasePlayer()
	{
		if(player != null)
		{
			player.release();
			player = null;
		}
		// prepared is reset even when there is no player, which keeps hasCurrentTrack false.
		prepared = false;
	}

	/** Broadcasts ERROR for the named track (or the playlist) and stops. */
	private void fail(String title)
	{
		// A null or empty title means no track can be named, as when play finds no playlist, so
		// the no-playlist message is used.
		String message = (title == null || title.length() == 0 ? getString(R.string.error_no_playlist) :
			getString(R.string.unable_to_play_track, title));
		Intent intent = new Intent(BROADCAST + "ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		sendLocal(intent);
		// stop releases the player, so every error leaves the service Stopped.
		stop();
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		// Every state change carries the playerType of the latest command.
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		sendLocal(intent);
	}

	private void setNowPlayingText(String text)
	{
		nowPlayingText = text;
		Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
		sendLocal(intent);
	}

	private static String titleOf(AudioItem item)
	{
		// Falls back to the url when the title is null or empty.
		return (item.title != null && item.title.length() > 0 ? item.title : item.url);
	}

	private void sendLocal(Intent intent)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	public PlaybackState getState()
	{
		return state;
	}

	public AudioItem getCurrentItem()
	{
		return (playlist != null ? playlist.getCurrentItem() : null);
	}

	/** A track is prepared, so title, position and duration are known. */
	public boolean hasCurrentTrack()
	{
		return player != null && prepared;
	}

	public String getNowPlayingText()
	{
		return nowPlayingText;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	/** The current track comes over the network rather than from the assets or the download cache. */
	public boolean isStreaming()
	{
		// streaming keeps its last value after the player is released, hence the player check.
		return player != null && streaming;
	}

	/** The service is idle, so an autoplay may start. */
	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	public RepeatMode getRepeatMode()
	{
		// Without a playlist or a set mode, the reported mode is OFF.
		return (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF);
	}

	public void setRepeatMode(RepeatMode repeatMode)
	{
		if(playlist != null) playlist.repeatMode = repeatMode;
	}

	public ShuffleMode getShuffleMode()
	{
		// Without a playlist or a set mode, the reported mode is SEQUENTIAL.
		return (playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL);
	}

	public void setAutoAdvance(boolean autoAdvance)
	{
		this.autoAdvance = autoAdvance;
	}

	public void seekTo(int ms)
	{
		if(hasCurrentTrack()) player.seekTo(ms);
	}

	/** The position in ms, -1 when unknown. */
	public int getPosition()
	{
		return (hasCurrentTrack() ? player.getCurrentPosition() : -1);
	}

	/** The duration in ms, -1 when unknown (e.g. a live stream). */
	public int getDuration()
	{
		int duration = (hasCurrentTrack() ? player.getDuration() : -1);
		// A duration of zero or less, as a live stream can report, becomes -1.
		return (duration > 0 ? duration : -1);
	}
}
