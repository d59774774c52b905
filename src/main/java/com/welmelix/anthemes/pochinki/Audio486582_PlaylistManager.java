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

/** This class manages the loading, saving and expanding of playlists of type <code>Playlist</code><p/>
 */
public class Audio486582_PlaylistManager extends IntentService {
	/** The one (and only!) currently loaded playlist */
	private static Playlist loadedPlaylist = null;

	/** This object holds the current status, which can only ever be one of the possible states
	 * defined by the enum <code>PlaylistStatus</code>
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Set this to <code>true</code> to cancel the loading, saving or expanding process */
	private volatile boolean cancelled = false;

	/** This loader object does the heavy-lifting of loading and saving the playlist's contents */
	private volatile Playlist.PlaylistLoader loader = null;

	/** This expander object does the heavy-lifting of expanding the playlist */
	private volatile Playlist.Expander expander = null;

	private LocalBroadcastManager broadcastManager;

	/** Creates an <code>Intent</code> to tell the PlaylistManager to load a playlist from the specified file */
	static Intent buildLoadIntent(Context context, final String filename) {
		Intent i = new Intent(Action.LOAD, null, context, Audio486582_PlaylistManager.class);
		i.putExtra(Extra.FILENAME, filename);
		// A max age of 0 turns the age check off. Without this extra, onHandleIntent would use its
		// one-day default instead.
		i.putExtra(Extra.MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * The Action and Broadcast names are built from this prefix. The Extra keys are literal
	 * strings with a different prefix, so changing this does not change them.
	 */
	public static String getActionPrefix() {
		return "com.welmelix.anthemes.pochinki.Audio486582.PlaylistManager.";
	}

	static class Action {
		/** Tells the <code>PlaylistManager</code> to load a playlist. *Must* supply a filename as an extra
		 * using {@link Extra#FILENAME}. An optional {@link Extra#MAX_AGE_MILLISECS max age} for the
		 * playlist can also be supplied.
		 * */
		static final String LOAD = getActionPrefix() + "action.LOAD";

		/** Tells the <code>PlaylistManager</code> to expand a <i>loaded</i> playlist. For this to be
		 * successful, the playlist <i>must</i> have been loaded prior to sending this command. The
		 * playlist expansion data (ie. files, titles, descriptions and track types) is read from the
		 * string array resources given as {@link Extra extras} to the <code>Intent</code>.
		 */
		static final String EXPAND = getActionPrefix() + "action.EXPAND";

		/** Tells the <code>PlaylistManager</code> to save a loaded playlist with the specified filename */
		static final String SAVE = getActionPrefix() + "action.SAVE";

		/** Tells the <code>PlaylistManager</code> to cancel the current operation */
		static final String CANCEL = getActionPrefix() + "action.CANCEL";
	}

	static class Extra {
		/** The name of the file containing the saved playlist. Used by load and save actions */
		static final String FILENAME = "com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILENAME";

		/** The number of milliseconds for which a loaded playlist is considered to be valid. If the
		 * playlist is older than this it is treated as stale and not used. A value of 0 disables
		 * this check.
		 */
		static final String MAX_AGE_MILLISECS = "com.welmelix.anthemes.pochinki.PlaylistManager.extra.MAX_AGE_MILLISECS";

		/** A string array resource containing a list of the names of each of the files that the
		 * playlist will contain. Used by the expand action */
		static final String FILES_RES_ID = "com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILES_RES_ID";

		/** A string array resource containing a list of the titles for each file that the
		 * playlist will contain. Used by the expand action */
		static final String TITLES_RES_ID = "com.welmelix.anthemes.pochinki.PlaylistManager.extra.TITLES_RES_ID";

		/** A string array resource containing a list of the descriptions for each file that the
		 * playlist will contain. Used by the expand action */
		static final String DESCRIPTIONS_RES_ID = "com.welmelix.anthemes.pochinki.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

		/** A string array resource containing a list of the track types for each file that the
		 * playlist will contain. Used by the expand action */
		static final String TRACK_TYPES_RES_ID = "com.welmelix.anthemes.pochinki.PlaylistManager.extra.TRACK_TYPES_RES_ID";

		/** Tells the PlaylistManager to save the playlist after expanding it, using the file given
		 * by {@link Extra#FILENAME} */
		static final String SAVE_AFTER_EXPANDING = "com.welmelix.anthemes.pochinki.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

		/** The ID of the playlist. Sent back as an extra in broadcasts */
		static final String PLAYLIST_ID = "com.welmelix.anthemes.pochinki.PlaylistManager.extra.PLAYLIST_ID";

		/** The status of the playlist. Sent back as an extra in broadcasts */
		static final String STATUS = "com.welmelix.anthemes.pochinki.PlaylistManager.extra.STATUS";
	}

	static class Broadcast {
		static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
		static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
		static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
		static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
		static final String ERROR = getActionPrefix() + "broadcast.ERROR";
	}

	/**
	 * Returns null when the load is cancelled, has errors, is stale, is not found or fails. The
	 * cancelled path returns without setting a status, so the status is whatever the caller last
	 * set; errors set ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			PlaylistStatus status;
			try {
				// The time is taken before loading, so the age is measured from the moment the
				// load started.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					if (this.loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// if we have a max age then check if the playlist is too old, and return null if it is.
				if (maxAgeMillisecs > 0) {
					// For example, with the one-day default of 86,400,000 ms, a playlist whose
					// loadedTime is 90,000,000 ms before now is STALE. A negative age, meaning
					// loadedTime is later than now, is also STALE.
					long age = now - this.loader.savedAtMillis;
					// check if the playlist is too old
					if (age < 0 || age > maxAgeMillisecs) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				playlist = this.loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told only on a fresh load, not when the load is stale, not found
				// or fails.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}
		return playlist;
	}

	/**
	 * The status is read from the preferences that setStatus writes, so any context can query it
	 * without a service instance. The file name and the "STATUS" key must match setStatus. Enum
	 * valueOf throws if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.welmelix.anthemes.pochinki.Audio486582.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/** This method allows you to check whether or not the PlaylistManager is <i>currently</i>
	 * in expanding mode or not.
	 * @param context   The context to get the status
	 * @return true     If the PlaylistManager is currently expanding, false otherwise
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/** This method allows you to check whether or not the PlaylistManager is <i>currently</i>
	 * in loading or expanding mode or not.
	 * @param context   The context to get the status
	 * @return true     If the PlaylistManager is currently loading/expanding, false otherwise
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/** This method allows you to check whether or not the PlaylistManager is <i>currently</i>
	 * in saving or expanding mode or not.
	 * @param context   The context to get the status
	 * @return true     If the PlaylistManager is currently saving/expanding, false otherwise
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/** Gets the loaded playlist from the static variable */
	static Playlist getLoadedPlaylist() {
		return Audio486582_PlaylistManager.loadedPlaylist;
	}

	/** Sets the loaded playlist in the static variable. Do <i>not</i> use this to save the playlist,
	 * since that is achieved differently.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		Audio486582_PlaylistManager.loadedPlaylist = playlist;
	}

	/** Saves the playlist to the given file and broadcasts the result */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename all fall through to ERROR_SAVING
		// and an error broadcast, the same as an IOException does.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// now broadcast the details
				Intent intent = new Intent();
				intent.setAction(Broadcast.PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Extra.FILENAME, filename);
				this.broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The in-memory field is updated first, so broadcastError can read it. commit() writes
	 * synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.welmelix.anthemes.pochinki.Audio486582.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Broadcast.ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extra.STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(Extra.FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Extra.PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	public Audio486582_PlaylistManager() {
		super("Audio486582_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not marked cancelled here. The expander is cancelled whether
		// it is expanding or saving.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isStarted() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Action.LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Extra.FILENAME);
				// The default is 24 × 60 × 60 × 1000 = 86,400,000 ms. It applies only when the
				// extra is absent.
				long maxAgeMillisecs = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, 24L*60*60*1000); // 1 day
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// if loading or expanding was cancelled we don't want to send load event broadcasts
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
									(this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						// broadcast the details
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(Broadcast.PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// save the playlist in the static variable and don't broadcast it
							Audio486582_PlaylistManager.loadedPlaylist = playlist;
							loadedIntent.putExtra(Extra.FILENAME, filename);
							loadedIntent.putExtra(Extra.PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(Broadcast.PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers learn why the load failed from this status. It can be STALE,
						// NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra(Extra.STATUS, this.status.name());
						notLoadedIntent.putExtra(Extra.FILENAME, filename);
						this.broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (Action.EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works only on the playlist already held in the static field. With none,
				// it ends in ERROR_EXPANDING with no playlist ID.
				Playlist localPlaylist = Audio486582_PlaylistManager.loadedPlaylist;
				String playlistId = localPlaylist != null ? localPlaylist.id : null;
				Playlist playlist = null;
				if (localPlaylist != null) {
					// All four IDs must name string-array resources. An absent extra reads as 0.
					int filesResId = intent.getIntExtra(Extra.FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Extra.FILENAME);
					// Saving needs the flag and a filename that is not empty.
					boolean saveAfterExpanding = filename != null && !"".equals(filename) &&
									intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false);
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, localPlaylist.id);
						return;
					} else if (localPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							this.expander = new Playlist.Expander(localPlaylist.id, localPlaylist.name);
							if (this.expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// The source and the dates and version are copied over so the
								// expanded playlist keeps the loaded playlist's metadata.
								this.expander.source = localPlaylist.source;

								this.expander.description = localPlaylist.description;
								this.expander.version = localPlaylist.version;
								this.expander.category = localPlaylist.category;

								playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The cancel check comes before the result check, so a cancelled expansion is
					// never reported as EXPANDED or as ERROR_EXPANDING.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							// broadcast the details
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(Broadcast.PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// save the playlist in the static variable and don't broadcast it
							Audio486582_PlaylistManager.loadedPlaylist = playlist;
							expandedIntent.putExtra(Extra.PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(expandedIntent);
						}
						// Saving happens only after the EXPANDED broadcast and the static field
						// update. Its own status then replaces EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Action.SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getLoadedPlaylist();
				savePlaylist(playlist, intent.getStringExtra(Extra.FILENAME));
			} else if (Action.CANCEL.equals(action)) {
				// do nothing - cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * IntentService handles intents one at a time on a worker thread, so a queued CANCEL would run
	 * only after the current job. This method runs as each intent is started, so it can set the
	 * volatile flags that the running job reads.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (Action.CANCEL.equals(action)) {
				// Nothing in this class resets this flag. It stays true for later intents until
				// the service instance is destroyed.
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any loader or expander that is still
				// active.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
