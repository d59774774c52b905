/*
 * Runs a background worker that loads, expands and saves one shared playlist, driven by action
 * intents whose names all start with getPrefix(). Each LOAD, EXPAND or SAVE intent is handled in
 * turn on the IntentService worker thread by onHandleIntent, which sets the result in the static
 * currentPlaylist and reports it through local broadcasts. EXPAND and SAVE both work on whatever
 * currentPlaylist holds, so a LOAD or setCurrentPlaylist call must come first. Each step writes a
 * PlaylistStatus to private SharedPreferences, so the static readStatus helpers can query progress
 * without a service instance. A CANCEL intent is caught on the main thread in onStartCommand,
 * which flags the running loader or expander before the queue reaches it.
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

/**
 * Subclass of IntentService: intents are queued and handled one at a time off the main thread,
 * while onStartCommand and onDestroy run on the main thread.
 */
public class Audio486587_PlaylistManager extends IntentService {

    /**
     * Set by a CANCEL intent on the main thread and checked by the worker between steps; volatile
     * makes the write visible across threads.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last value given to setStatus, so that broadcasts can carry it without reading
     * the preferences back.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load or save, so a cancel always reaches the most recent loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Expander expander;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance and is shared by the LOAD, EXPAND and SAVE
     * handlers and by the static accessors.
     */
    private static Playlist currentPlaylist;

    public Audio486587_PlaylistManager() {

        super("Audio486587_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String assetName) {

        Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Audio486587_PlaylistManager.class);
        intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILENAME", assetName);
        // A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
        // onHandleIntent would use its one-day default.
        intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


    /**
     * Loads a Playlist based on the file name given
     *
     * @param assetName The name of the file the playlist is read from
     */
    private Playlist loadPlaylist(String assetName, long maxAgeMillis) {

        // The loader is stored in the field before load() so that onStartCommand and onDestroy can
        // mark it cancelled while it runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {
                // The time is taken before loading, so a slow load does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                Playlist resultPlaylist = null;

                // Load the definition of the playlist =====================================
                loader.load(this, assetName);
                // A cancel is reported by onHandleIntent. An error sets ERROR_LOADING, and that
                // value is what PLAYLIST_NOT_LOADED carries.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Loading was cancelled or had an error: get out NOW
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // Reject the playlist if it is older than the allowed maximum age
                long ageMillis = now - loader.savedAtMillis;
                // A negative age means the saved time is in the future, which is also rejected.
                // For example, with a max of 86400000 ms, a playlist saved 90000000 ms ago gives
                // STALE.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Create a Playlist object =================================================
                resultPlaylist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // Called before the method returns, so it runs before currentPlaylist is updated
                // and the LOADED broadcast is sent.
                AudioService.onPlaylistLoaded(resultPlaylist);

                return resultPlaylist;

            } catch (FileNotFoundException fnfEx) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Used to ask the state of loading/saving/expanding (STATIC);
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        // Returns UNKNOWN when no status has been stored yet. valueOf throws if the stored text is
        // not the name of a constant.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.welmelix.anthemes.pochinki.Audio486587.PlaylistManager", MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }


    /**
     * Shared prefix of the action and broadcast names; intent extras use their own literal keys.
     */
    public static String getPrefix() {

        return "com.welmelix.anthemes.pochinki.Audio486587.PlaylistManager.";
    }

    /**
     * May return null until a LOAD succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }


    static void setCurrentPlaylist(Playlist value) {

        currentPlaylist = value;
    }

    static boolean isExpanding(ContextWrapper context) {

        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {

        PlaylistStatus status = Audio486587_PlaylistManager.readStatus(context);
        // EXPANDING also counts as loading, and isSaving treats it as saving too, because an
        // expansion may end with a save.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {

        PlaylistStatus status = Audio486587_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private void savePlaylist(Playlist aStoredPlaylist, String aStoredFileName) {

        // A null playlist or an empty name skips straight to the error report at the end.
        if (aStoredPlaylist != null && aStoredFileName != null && !"".equals(aStoredFileName)) {
            // ...and write the Playlist to it
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(aStoredPlaylist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, aStoredFileName);
                // On success the method returns early, which skips the ERROR_SAVING path below; an
                // IOException falls through to it.
                setStatus(PlaylistStatus.SAVED);

                // Let listeners know that the playlist was saved
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILENAME", aStoredFileName);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;

            } catch (IOException ioEx) {
                ioEx.printStackTrace();
            }
        }
        // Reached when an argument is invalid or the write throws.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(aStoredFileName, null);
    }

    /**
     * Persists the status to the global Shared Preferences
     */
    private void setStatus(PlaylistStatus newStatus) {

        // The field is set before the preferences, so broadcastError called right after reports
        // the new value.
        status = newStatus;
        SharedPreferences sp = getSharedPreferences("com.welmelix.anthemes.pochinki.Audio486587.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so a later readStatus from another component sees
                // this value.
                ed.commit();
            }
        }
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Every broadcast goes through this manager, so they stay inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is left alone, so destroying the service does not cut off a write.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled even when it has only been started and is not yet running.
        if (expander != null && (expander.isRunning() || expander.isStarted())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called by the framework when a command is sent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            Resources resources;

            //region =============== Load ===================================================================
            if ((getPrefix() + "action.LOAD").equals(action)) {
                String assetName;
                long maxAgeMillis;

                // LOADING is written before the file name is checked, so a missing name moves from
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                assetName = intent.getStringExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILENAME");
                // Falls back to 86400000 ms (24 hours) when the extra is absent. createLoadIntent
                // always sets 0, which disables the check.
                maxAgeMillis = intent.getLongExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if (assetName != null && !"".equals(assetName)) {
                    Playlist loadedPlaylist = loadPlaylist(assetName, maxAgeMillis);

                    // Also catches an expander left cancelled by an earlier EXPAND intent, so a
                    // later load can be reported as cancelled too.
                    if (cancelled // if the load was cancelled from afar we should break out immediately
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(assetName, null);
                        return;
                    }

                    if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            // Let listeners know that a playlist was loaded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only after a successful, uncancelled
                            // load.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILENAME", assetName);
                            broadcastIntent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        return;

                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILENAME", assetName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                }
                // Reached only when the file name is null or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(assetName, null);
            } // end load
            //endregion

            //region =============== Expand =================================================================
            else if ((getPrefix() + "action.EXPAND").equals(action)) {
                int filesId, titleDotsId, descriptionsDotsId, typesDotsId;
                String saveFileName;
                boolean saveAfterExpansion;

                // EXPANDING makes isLoading and isSaving both return true until a later status
                // replaces it.
                setStatus(PlaylistStatus.EXPANDING);

                //region fetch extras for reference ========================================================
                Playlist syncPlaylist = currentPlaylist;
                // The expansion works on a reference to the current playlist, so a later change to
                // currentPlaylist does not affect it.
                if (syncPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = syncPlaylist.id;

                // Each resource id defaults to 0 when its extra is missing, and the four ids are
                // used only if the cancel check below does not stop the run first.
                filesId = intent.getIntExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILES_RES_ID", 0);
                titleDotsId = intent.getIntExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsDotsId = intent.getIntExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                typesDotsId = intent.getIntExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                saveFileName = intent.getStringExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILENAME");
                // Saving needs the flag and a file name that is not empty.
                saveAfterExpansion = (saveFileName == null || "".equals(saveFileName)
                        ? false
                        : intent.getBooleanExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
                );

                //endregion
                // There is a current playlist to expand...
                Playlist expandedPlaylist = null;
                // This catches a cancel that arrived before expansion starts; one that arrives
                // during expand() is caught by the isCancelled check below.
                if (cancelled) {
                    // The cancel is the outcome: it is reported once, here
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, syncPlaylist.id);
                    return;
                } else if (syncPlaylist != null && (resources = getResources()) != null) {
                    // The new expander goes into the field before expand() runs, so onStartCommand
                    // can cancel it while it works.
                    expander = new Playlist.Expander(syncPlaylist.id, syncPlaylist.name);
                    if (expander != null) {
                        // Use the expand params to expand the tracks parsed from the loaded playlist
                        String[] fileNames = resources.getStringArray(filesId);
                        String[] trackTitles = resources.getStringArray(titleDotsId);
                        String[] descriptions = resources.getStringArray(descriptionsDotsId);
                        String[] trackTypes = resources.getStringArray(typesDotsId);

                        // The metadata is copied from the source playlist, so the expanded
                        // playlist keeps the same description, version, source and category.
                        expander.description = syncPlaylist.description;
                        expander.version = syncPlaylist.version;
                        expander.source = syncPlaylist.source;
                        expander.category = syncPlaylist.category;
                        expandedPlaylist = expander.expand(fileNames, trackTitles, descriptions, trackTypes).build();
                    }
                }

                // A cancel during expand() takes precedence, even if a playlist was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist, and is called before currentPlaylist is
                    // replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        // Let listeners know that the playlist was expanded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast, so receivers that
                        // call getCurrentPlaylist get the expanded version.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs on the same worker thread, so status moves from EXPANDED
                    // through SAVING to SAVED or ERROR_SAVING.
                    if (saveAfterExpansion) {
                        savePlaylist(expandedPlaylist, saveFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            //endregion

            //region =============== Save ===================================================================
            else if ((getPrefix() + "action.SAVE").equals(action)) {
                String storedFileName;

                setStatus(PlaylistStatus.SAVING);

                storedFileName = intent.getStringExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILENAME");

                // The save always writes the current shared playlist; the intent supplies only the
                // file name.
                Playlist storedPlaylist = currentPlaylist;
                if (storedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(storedFileName, null);
                    return;
                }
                // An empty or missing file name is checked inside savePlaylist, which reports
                // ERROR_SAVING.
                savePlaylist(storedPlaylist, storedFileName);
            }
            //endregion

            //region =============== Cancel =================================================================
            else if ((getPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
            //endregion
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers must call setStatus before this
     * method to report the right error.
     */
    private void broadcastError(String assetName, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.STATUS", status.name());
        if (assetName != null) {
            broadcastIntent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILENAME", assetName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // A CANCEL acts here, at once, instead of waiting in the queue behind the intent it is
            // meant to stop.
            if ((getPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels the loader and expander again unless
                // a save is in progress.
                stopSelf();
            }
        }
        // The super call still queues the CANCEL intent, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
