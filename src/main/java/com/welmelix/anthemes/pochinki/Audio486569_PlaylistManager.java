/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in private shared preferences, so the static getStatus, isLoading, isSaving and
 * isExpanding helpers can read progress without a service instance. The loaded or expanded
 * playlist is held in a static field that getPlaylist and setPlaylist share with other code, and
 * EXPAND works on whatever that field holds, so a LOAD or setPlaylist must come first. A CANCEL
 * intent is acted on in onStartCommand, on the main thread, by flagging the running loader or
 * expander.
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

public class Audio486569_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any single service instance; onHandleIntent replaces it after a
     * successful load or expansion, and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns these in loadPlaylist, savePlaylist and EXPAND
     * while onStartCommand and onDestroy read them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Expander expander;
    /**
     * Set only by a CANCEL in onStartCommand; the LOAD and EXPAND branches check it to choose the
     * cancel path.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError sends this value, not
     * the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio486569_PlaylistManager() {
        super("Audio486569_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service; its maximum age of 0 turns the age check in
     * loadPlaylist off.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.welmelix.anthemes.pochinki.Audio486569.PlaylistManager.action.LOAD", null, context, Audio486569_PlaylistManager.class);
        intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the read is cancelled, fails, or the file is stale, missing or unreadable.
     * On cancel no status is set, so it stays LOADING until onHandleIntent reports the cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // The clock is read before the file is loaded, so the time spent reading does not
                // add to the age.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example with the 86400000 ms default: a file saved 90000000 ms before the
                    // read has age > maxAgeMillis and is STALE; a saved time later than now gives
                    // a negative age, also STALE.
                    long age = currentTimeMillis - this.loader.savedAtMillis;
                    // a non-positive maximum age accepts any saved playlist
                    if (maxAgeMillis <= 0 || !(age < 0 || age > maxAgeMillis)) {
                        playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist in
                        // currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.welmelix.anthemes.pochinki.Audio486569.PlaylistManager", Context.MODE_PRIVATE);
        // With no stored value UNKNOWN is returned. setStatus stores name(), so valueOf maps the
        // string back to the same constant; a string that is not a constant name would make
        // valueOf throw IllegalArgumentException.
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Prefix of the action and broadcast strings used here, such as this prefix plus action.LOAD;
     * the extra keys use a different prefix without Audio486569.
     */
    public static String getActionPrefix() {
        return "com.welmelix.anthemes.pochinki.Audio486569.PlaylistManager.";
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING without creating
        // a loader; the error broadcast carries the filename only when it is not null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is stored before the write so isSaving reports true to other components while the
        // file is written.
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.welmelix.anthemes.pochinki.Audio486569.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILENAME", filename);
                // PLAYLIST_SAVED is sent only after save returns without an IOException, when the
                // status is already SAVED.
                this.broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        // commit writes synchronously, so once this returns a getStatus call elsewhere in the
        // process sees the new value.
        SharedPreferences sharedPreferences = getSharedPreferences("com.welmelix.anthemes.pochinki.Audio486569.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", playlistStatus.name());
                edit.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.welmelix.anthemes.pochinki.Audio486569.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // Reads the status field, so setStatus must come first; every caller here does that, which
        // puts the matching ERROR_ or CANCELLED_ constant in the STATUS extra.
        intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.STATUS", this.status.name());
        // Both extras are optional: expand errors pass at most the playlist id, load and save
        // errors only the filename.
        if (filename != null) {
            intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus current = getStatus(contextWrapper);
        // EXPANDING also counts as loading, and likewise in isSaving, so during an expansion both
        // isLoading and isSaving return true.
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus current = getStatus(contextWrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left running; otherwise a loader still loading
        // or saving is marked CANCELLED when the service is destroyed.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isStarted() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.welmelix.anthemes.pochinki.Audio486569.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading is true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILENAME");
                // Without the extra a saved playlist older than 86400000 ms (24 hours) is rejected
                // as STALE.
                long maxAgeMillis = intent.getLongExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist;
                playlist = loadPlaylist(filename, maxAgeMillis);
                // A CANCEL may arrive on the main thread while loadPlaylist runs, so all three
                // cancel signals are checked after it returns; a cancelled load is reported as
                // CANCELLED_LOADING even if a playlist was read.
                if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.welmelix.anthemes.pochinki.Audio486569.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent2.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist is set before the broadcast so a receiver calling
                            // getPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            intent2.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILENAME", filename);
                            intent2.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(intent2);
                            return;
                        }
                        return;
                    }
                    // The status sent is STALE, NOT_FOUND or ERROR_LOADING.
                    Intent intent3 = new Intent();
                    intent3.setAction("com.welmelix.anthemes.pochinki.Audio486569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent3.addCategory("android.intent.category.DEFAULT");
                    intent3.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.STATUS", this.status.name());
                    intent3.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(intent3);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;

            } else if ("com.welmelix.anthemes.pochinki.Audio486569.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist left by an earlier LOAD or setPlaylist; with
                // none the request ends as ERROR_EXPANDING with no id in the broadcast.
                Playlist playlist2 = currentPlaylist;
                Playlist playlist;
                if (playlist2 != null) {
                    String playlistId = playlist2.id;
                    // Each of these four ids must name a string array resource; the arrays are
                    // passed to expand in the order files, titles, descriptions, track types.
                    int intExtra = intent.getIntExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILES_RES_ID", 0);
                    int intExtra2 = intent.getIntExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int intExtra3 = intent.getIntExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int intExtra4 = intent.getIntExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILENAME");
                    // Saving needs a filename that is not empty.
                    boolean saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL that arrived before this point stops the request before any
                    // resources are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist2.id);
                        playlist = null;
                        return;
                    } else if (playlist2 == null) {
                        playlist = null;
                    } else {
                        Resources resources = getResources();
                        playlist = null;
                        if (resources != null) {
                            // The expander starts from the current playlist's id and name and
                            // copies its description, source, version and category, while the
                            // track data comes from the four arrays.
                            this.expander = new Playlist.Expander(playlist2.id, playlist2.name);
                            if (this.expander != null) {
                                String[] stringArray = resources.getStringArray(intExtra);
                                String[] stringArray2 = resources.getStringArray(intExtra2);
                                String[] stringArray3 = resources.getStringArray(intExtra3);
                                String[] stringArray4 = resources.getStringArray(intExtra4);
                                this.expander.description = playlist2.description;
                                this.expander.source = playlist2.source;
                                this.expander.version = playlist2.version;
                                this.expander.category = playlist2.category;
                                playlist = this.expander.expand(stringArray, stringArray2, stringArray3, stringArray4).build();
                            }
                        }
                    }
                    // Checked again after expand because a CANCEL during expansion cancels the
                    // expander from the main thread.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist. currentPlaylist is
                            // replaced with it before the broadcast.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent intent4 = new Intent();
                                intent4.setAction("com.welmelix.anthemes.pochinki.Audio486569.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                intent4.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = playlist;
                                intent4.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.broadcastManager.sendBroadcast(intent4);
                            }
                            // The save runs after PLAYLIST_EXPANDED is sent and moves the status
                            // on to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                                return;
                            }
                            return;
                        }
                        // A missing Resources object or a null result from build ends here as
                        // ERROR_EXPANDING.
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
            } else if ("com.welmelix.anthemes.pochinki.Audio486569.PlaylistManager.action.SAVE".equals(action)) {
                // currentPlaylist may be null or the filename missing; savePlaylist then ends with
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILENAME"));
                return;
            } else if ("com.welmelix.anthemes.pochinki.Audio486569.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread when the intent arrives, before it is queued, so it can
        // stop a request the worker thread is still handling.
        if (intent != null && "com.welmelix.anthemes.pochinki.Audio486569.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued here; onHandleIntent matches it but does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
