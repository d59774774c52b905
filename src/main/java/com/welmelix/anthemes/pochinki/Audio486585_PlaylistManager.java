/*
 * Runs playlist work on the IntentService worker thread. A LOAD intent reads a playlist file and
 * checks its age. EXPAND builds a larger playlist from the current one plus four string-array
 * resources. SAVE writes a playlist to a file. Each step records a PlaylistStatus both in a field
 * and in private SharedPreferences, where the static is* helpers read it, and reports its outcome
 * as a local broadcast. A cancel intent handled on the main thread in onStartCommand sets flags
 * that the worker checks after each stage.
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

public class Audio486585_PlaylistManager extends IntentService {
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welmelix.anthemes.pochinki.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.welmelix.anthemes.pochinki.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.welmelix.anthemes.pochinki.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welmelix.anthemes.pochinki.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.welmelix.anthemes.pochinki.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.welmelix.anthemes.pochinki.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.welmelix.anthemes.pochinki.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_EXPANDED_BROADCAST = "com.welmelix.anthemes.pochinki.Audio486585.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_LOADED_BROADCAST = "com.welmelix.anthemes.pochinki.Audio486585.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.welmelix.anthemes.pochinki.Audio486585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_BROADCAST = "com.welmelix.anthemes.pochinki.Audio486585.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PREFERENCES_FILENAME = "com.welmelix.anthemes.pochinki.Audio486585.PlaylistManager";
    private static final String PREFERENCES_KEY_STATUS = "STATUS";
    private static final String ERROR_BROADCAST = "com.welmelix.anthemes.pochinki.Audio486585.PlaylistManager.broadcast.ERROR";
    /**
     * Shared by every instance and by callers of getCurrentPlaylist and setCurrentPlaylist. It is
     * replaced after a successful LOAD or EXPAND and keeps its value after the service stops.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These volatile fields are shared between the main thread (onStartCommand, onDestroy) and the
     * worker thread (onHandleIntent), and volatile makes each write visible to the other thread.
     * Once cancelled is true it stays true for this instance, so later LOAD or EXPAND intents on
     * it report a cancelled status.
     */
    private volatile boolean cancelled;
    private volatile Playlist.Expander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Starts as UNKNOWN for each instance, while the persisted copy read by getStatus keeps an
     * earlier instance's value until the first setStatus call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String CANCEL_LOAD_OR_EXPAND = "com.welmelix.anthemes.pochinki.Audio486585.PlaylistManager.action.CANCEL";
    private static final String EXPAND = "com.welmelix.anthemes.pochinki.Audio486585.PlaylistManager.action.EXPAND";
    private static final String LOAD = "com.welmelix.anthemes.pochinki.Audio486585.PlaylistManager.action.LOAD";
    private static final String SAVE = "com.welmelix.anthemes.pochinki.Audio486585.PlaylistManager.action.SAVE";

    public Audio486585_PlaylistManager() {
        super("Audio486585_PlaylistManager");
    }

    /**
     * Builds a LOAD intent for the given file with a max age of 0, which turns off the age check
     * in loadPlaylist.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(LOAD, null, context, Audio486585_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the file through a new PlaylistLoader kept in this.loader so onStartCommand and
     * onDestroy can cancel it. It returns a playlist, after handing it to AudioService, only when
     * the load neither failed nor was cancelled and the age check passes. Otherwise it returns
     * null, with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader was
     * cancelled without failing.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before the load so reading time doesn't count toward the age. For example,
                // with maxAgeMs 86400000 and savedAtMillis 90000000 ms before this moment, ageMs
                // is 90000000, and the result is STALE.
                long millisecs = System.currentTimeMillis();
                this.loader.load(this, playlistFilename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long ageMs = millisecs - this.loader.savedAtMillis;
                    // A positive maxAgeMs rejects playlists that are too old or dated in the future
                    if (maxAgeMs > 0 && (ageMs < 0 || ageMs > maxAgeMs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex2) {
                ex2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Lets any component query the last status without binding to the service. A missing key gives
     * UNKNOWN. A stored string that is not a PlaylistStatus constant name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        return (preferences == null || !preferences.contains(PREFERENCES_KEY_STATUS)) ? status : PlaylistStatus.valueOf(preferences.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Every action and broadcast string in this class starts with this prefix. The EXTRA_ keys and
     * the preferences name do not.
     */
    public static String getActionPrefix() {
        return "com.welmelix.anthemes.pochinki.Audio486585.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a playlist and a filename that is not empty. If either is missing, or save throws
     * IOException, it ends in ERROR_SAVING and an error broadcast whose filename may be null. On
     * success the status becomes SAVED and PLAYLIST_SAVED carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in this.loader, where onDestroy leaves it alone because the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(PLAYLIST_SAVED_BROADCAST);
                // Every category on an intent must appear in a receiver's IntentFilter, so
                // receivers of this class's broadcasts must list DEFAULT.
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a getStatus call from another component sees the new value
     * as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Puts the current status name in the broadcast, so the failure status must be set before this
     * call. The filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than this.status, so they work with no
     * service running. A status left by an instance destroyed mid-task stays until the next
     * setStatus.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        // Service runs onCreate before any intent arrives, so every broadcast in this class can
        // use broadcastManager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.Service
    public void onDestroy() {
        // Runs on the main thread while the worker may still be inside load or save. The loader is
        // marked cancelled only when the status is not SAVING, so a save that is under way is left
        // to finish.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isStarted() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        // Intents arrive on one worker thread, one at a time in arrival order, so a SAVE queued
        // after an EXPAND saves the expanded currentPlaylist. Cancel intents may also reach here
        // but match no branch.
        if (intent != null) {
            String action = intent.getAction();
            if (LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A LOAD intent without this extra falls back to 86400000 ms, which is 24 hours.
                long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(playlistFilename, maxAgeMs);
                // Cancellation is checked before the result. A playlist that loaded, and that
                // loadPlaylist already passed to AudioService, is still reported as
                // CANCELLED_LOADING and is not stored in currentPlaylist.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                } else if (playlist == null) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    // This is STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                } else if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // Stored before the broadcast, so a receiver that calls getCurrentPlaylist
                    // gets this playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                    return;
                } else {
                    return;
                }
            }
            if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever currentPlaylist holds, so it needs an earlier LOAD or
                // setCurrentPlaylist. With none, it ends in ERROR_EXPANDING with no playlist id.
                Playlist playlist2 = currentPlaylist;
                if (playlist2 != null) {
                    String playlistId = playlist2.id;
                    // Each id must name a string-array resource. A missing extra leaves 0, and
                    // getStringArray throws Resources.NotFoundException for an id it cannot find.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String savePlaylistName = intent.getStringExtra(EXTRA_FILENAME);
                    // Needs both the flag and a filename that is not empty.
                    boolean saveAfterExpand = (savePlaylistName == null || "".equals(savePlaylistName) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) ? false : true;
                    Playlist expandedPlaylist = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist2.id);
                        return;
                    } else if (playlist2 != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and name and
                            // copies its source, version, description and category before expand
                            // and build produce the result.
                            this.expander = new Playlist.Expander(playlist2.id, playlist2.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.source = playlist2.source;
                                this.expander.version = playlist2.version;
                                this.expander.description = playlist2.description;
                                this.expander.category = playlist2.category;
                                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // If the expander was cancelled the outcome is CANCELLED_EXPANDING, even when
                    // build returned a playlist. Otherwise a null result gives ERROR_EXPANDING.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist. currentPlaylist is replaced
                            // only after this.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                                expandedIntent.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = expandedPlaylist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                this.broadcastManager.sendBroadcast(expandedIntent);
                            }
                            // The status then moves from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING, under the name from EXTRA_FILENAME.
                            if (saveAfterExpand) {
                                savePlaylist(expandedPlaylist, savePlaylistName);
                                return;
                            }
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if (SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. A null currentPlaylist or a missing
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
        }
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (CANCEL_LOAD_OR_EXPAND.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
