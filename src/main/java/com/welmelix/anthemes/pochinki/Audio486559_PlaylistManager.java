/*
 * IntentService that loads, expands and saves a Playlist on its worker thread in response to LOAD,
 * EXPAND and SAVE intents, while a CANCEL intent is handled at once in onStartCommand on the main
 * thread. Each step records a PlaylistStatus both in a field and in shared preferences, and the
 * static getStatus, isLoading, isSaving and isExpanding helpers read it back. Outcomes are
 * announced through local broadcasts. The loaded or expanded playlist is kept in a static field;
 * EXPAND and SAVE work on whatever it holds, so they need a prior LOAD or setCurrentPlaylist.
 */
package com.welmelix.anthemes.pochinki;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio486559_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance; written by a successful load or expand and by
	 * setCurrentPlaylist, and read by EXPAND, SAVE and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read and write these fields.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.Expander playlistExpander;
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate, so every broadcast relies on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio486559_PlaylistManager() {
		super("Audio486559_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * MAX_AGE 0 turns off the staleness check in loadPlaylist; an intent lacking that extra gets
	 * the default of 86400000 ms, which is one day.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent("com.welmelix.anthemes.pochinki.Audio486559.PlaylistManager.action.LOAD", null, context,
				Audio486559_PlaylistManager.class);
		intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the playlist or null, setting status on the way: FRESH on success, STALE when too
	 * old, NOT_FOUND for a missing file, and ERROR_LOADING on failure or IOException. A cancelled
	 * load sets no status here. AudioService is notified only on success.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist playlist = null;
		// Stored in the field before load() runs, so a CANCEL arriving during the load can mark
		// this loader cancelled.
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			try {
				final long now = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);
				// A cancelled or failed open returns null. A failure is ERROR_LOADING; a cancel is
				// reported by onHandleIntent.
				if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
					if (this.playlistLoader.hasFailed()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// The time is taken before the load, so the age covers the time the file spent
				// saved. With a one-day limit, an age of exactly 86400000 still passes because
				// only age > max is stale; a negative age also counts as stale.
				final long age = now - this.playlistLoader.savedAtMillis;
				if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = this.playlistLoader.getPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
				return playlist;
			}
			catch (IOException e2) {
				e2.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted value rather than the instance field, so any component can query it;
	 * UNKNOWN when nothing was ever stored. valueOf throws if the stored text is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences("com.welmelix.anthemes.pochinki.Audio486559.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", status.name()));
		}
		return status;
	}

	/**
	 * Matches the start of the action and broadcast names; extra keys use a shorter prefix without
	 * Audio486559.
	 */
	public static String getPrefix() {
		return "com.welmelix.anthemes.pochinki.Audio486559.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Audio486559_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends the same way as an IOException:
	 * ERROR_SAVING plus an ERROR broadcast carrying the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader == null) {
				return;
			}
			try {
				this.playlistLoader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction("com.welmelix.anthemes.pochinki.Audio486559.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILENAME", filename);
				this.broadcastManager.sendBroadcast(intent);
				return;
			}
			catch (IOException ex2) {
				ex2.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, (String) null);
	}

	/**
	 * commit() writes synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		final SharedPreferences preferences = this.getSharedPreferences("com.welmelix.anthemes.pochinki.Audio486559.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is whatever status holds now, so callers must call setStatus before this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.welmelix.anthemes.pochinki.Audio486559.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return Audio486559_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		boolean expanding = false;
		if (status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}

	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		boolean loading = false;
		// EXPANDING counts as loading here, and isSaving also counts it as saving.
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			loading = true;
		}
		return loading;
	}

	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		boolean saving = false;
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			saving = true;
		}
		return saving;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is marked cancelled only when the status is not SAVING and the loader is
		// still loading or saving.
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isLoading() || this.playlistLoader.isSaving())) {
			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.playlistExpander != null && (this.playlistExpander.isStarted() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.welmelix.anthemes.pochinki.Audio486559.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILENAME");
				final long maxAgeMilliSecs = intent
						.getLongExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = this.loadPlaylist(filename, maxAgeMilliSecs);
					// Any of three cancellation sources (the service flag, the loader's state or
					// the expander's state) turns the result into CANCELLED_LOADING with an ERROR
					// broadcast, even if a playlist was loaded.
					if (!this.cancelled && (this.playlistLoader == null || !this.playlistLoader.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent intent2 = new Intent();
								intent2.setAction("com.welmelix.anthemes.pochinki.Audio486559.PlaylistManager.broadcast.PLAYLIST_LOADED");
								intent2.addCategory("android.intent.category.DEFAULT");
								// The static field is set before the broadcast, so receivers can
								// fetch the playlist through getCurrentPlaylist.
								Audio486559_PlaylistManager.currentPlaylist = playlist;
								intent2.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILENAME", filename);
								intent2.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								this.broadcastManager.sendBroadcast(intent2);
							}
						}
						else {
							// A null result that was not cancelled reports the status loadPlaylist
							// left, such as STALE, NOT_FOUND or ERROR_LOADING.
							final Intent intent2 = new Intent();
							intent2.setAction("com.welmelix.anthemes.pochinki.Audio486559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							intent2.addCategory("android.intent.category.DEFAULT");
							intent2.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.STATUS", this.status.name());
							intent2.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILENAME", filename);
							this.broadcastManager.sendBroadcast(intent2);
						}
					}
					else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, (String) null);
					}
				}
				else {
					// A missing or empty filename never reaches loadPlaylist.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, (String) null);
				}
			}
			else if ("com.welmelix.anthemes.pochinki.Audio486559.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = Audio486559_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// All four array ids must be supplied; with the default 0, getStringArray
					// throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String expandedPlaylistFileName = intent.getStringExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILENAME");
					// Saving needs a non-empty filename and the SAVE_AFTER_EXPANDING flag.
					final boolean saveAfterExpanding = expandedPlaylistFileName != null && !"".equals(expandedPlaylistFileName) && intent
							.getBooleanExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					// The service flag is checked only once, before expansion. A cancel during
					// expand() is seen afterwards through the expander's own state.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError((String) null, playlist.id);
						return;
					}
					else if (playlist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// Assigned to the field before expand() runs, so CANCEL or onDestroy
							// can cancel it midway; the playlist's descriptive fields are copied
							// onto it.
							this.playlistExpander = new Playlist.Expander(playlist.id, playlist.name);
							if (this.playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.playlistExpander.description = playlist.description;
								this.playlistExpander.source = playlist.source;
								this.playlistExpander.version = playlist.version;
								this.playlistExpander.category = playlist.category;
								expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation wins over a playlist that was built anyway.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError((String) null, playlistId);
					}
					else if (expandedPlaylist != null) {
						// After the EXPANDED broadcast, an optional save moves the status on to
						// SAVING and then to SAVED or ERROR_SAVING, with its own broadcast.
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent intent3 = new Intent();
							intent3.setAction("com.welmelix.anthemes.pochinki.Audio486559.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent3.addCategory("android.intent.category.DEFAULT");
							Audio486559_PlaylistManager.currentPlaylist = expandedPlaylist;
							intent3.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(intent3);
						}
						if (saveAfterExpanding) {
							this.savePlaylist(expandedPlaylist, expandedPlaylistFileName);
						}
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError((String) null, playlistId);
					}
				}
				else {
					// EXPAND with no current playlist reports an error that carries no filename or
					// playlist id.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError((String) null, (String) null);
				}
			}
			else if ("com.welmelix.anthemes.pochinki.Audio486559.PlaylistManager.action.SAVE".equals(action)) {
				// Saves the static current playlist; when that is null, savePlaylist reports
				// ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(Audio486559_PlaylistManager.currentPlaylist,
						intent.getStringExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILENAME"));
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.welmelix.anthemes.pochinki.Audio486559.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.playlistLoader != null) {
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
