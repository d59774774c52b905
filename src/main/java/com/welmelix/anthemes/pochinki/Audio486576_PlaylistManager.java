/*
 * Runs playlist load, expand and save commands on a background worker. It keeps one playlist in a
 * static field, stores a status value in shared preferences and reports each outcome through local
 * broadcasts. onHandleIntent dispatches the commands: loadPlaylist and savePlaylist drive a
 * Playlist.PlaylistLoader, and the expand branch builds a new playlist from the current one plus
 * four string-array resources using Playlist.Expander. Cancel intents are caught in
 * onStartCommand, so they can cancel the loader or expander while another command is still
 * running. Other components read progress through getStatus and its helpers, which read the stored
 * preference rather than the instance field.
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

public class Audio486576_PlaylistManager extends IntentService {

  /**
   * Static, so it outlives any one service instance. A successful load or expand replaces it, as
   * does setCurrentPlaylist, and the expand and save commands read it.
   */
  private static Playlist currentPlaylist = null;
  /**
   * In-memory copy of the last setStatus value, which sendError and the not-loaded broadcast read.
   * It is volatile because onDestroy reads it on the main thread while the worker thread writes
   * it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds the latest loader, replaced by every load and save, so onStartCommand and onDestroy on
   * the main thread can mark it cancelled.
   */
  private volatile Playlist.PlaylistLoader loader = null;
  /**
   * Holds the latest expander, kept after its expansion ends, so a later load also checks whether
   * it was cancelled.
   */
  private volatile Playlist.Expander expander = null;
  private LocalBroadcastManager broadcastManager = null;

  /**
   * Set by a cancel intent and never cleared by this class, so any later load or expand handled by
   * the same instance reports a cancelled status.
   */
  private volatile boolean cancelled;

  // Receives commands
  public static final String INTENT_ACTION_CANCEL =
  "com.welmelix.anthemes.pochinki.Audio486576.PlaylistManager.action.CANCEL";
  public static final String INTENT_ACTION_LOAD =
  "com.welmelix.anthemes.pochinki.Audio486576.PlaylistManager.action.LOAD";
  public static final String INTENT_ACTION_EXPAND =
  "com.welmelix.anthemes.pochinki.Audio486576.PlaylistManager.action.EXPAND";
  public static final String INTENT_ACTION_SAVE =
  "com.welmelix.anthemes.pochinki.Audio486576.PlaylistManager.action.SAVE";
  public static final String INTENT_EXTRA_FILENAME =
  "com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILENAME";
  public static final String INTENT_EXTRA_MAX_AGE_MILLISECS =
  "com.welmelix.anthemes.pochinki.PlaylistManager.extra.MAX_AGE_MILLISECS";

  // Broadcasts status
  public static final String INTENT_ACTION_ERROR =
  "com.welmelix.anthemes.pochinki.Audio486576.PlaylistManager.broadcast.ERROR";
  public static final String INTENT_ACTION_PLAYLIST_LOADED =
  "com.welmelix.anthemes.pochinki.Audio486576.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String INTENT_ACTION_PLAYLIST_NOT_LOADED =
  "com.welmelix.anthemes.pochinki.Audio486576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String INTENT_ACTION_PLAYLIST_EXPANDED =
  "com.welmelix.anthemes.pochinki.Audio486576.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String INTENT_ACTION_PLAYLIST_SAVED =
  "com.welmelix.anthemes.pochinki.Audio486576.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String INTENT_EXTRA_STATUS =
  "com.welmelix.anthemes.pochinki.PlaylistManager.extra.STATUS";
  public static final String INTENT_EXTRA_PLAYLIST_ID =
  "com.welmelix.anthemes.pochinki.PlaylistManager.extra.PLAYLIST_ID";

  public static final String INTENT_EXTRA_FILES_RES_ID =
  "com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILES_RES_ID";
  public static final String INTENT_EXTRA_TITLES_RES_ID =
  "com.welmelix.anthemes.pochinki.PlaylistManager.extra.TITLES_RES_ID";
  public static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID =
  "com.welmelix.anthemes.pochinki.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String INTENT_EXTRA_TRACK_TYPES_RES_ID =
  "com.welmelix.anthemes.pochinki.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  public static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING =
  "com.welmelix.anthemes.pochinki.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Every command and broadcast action above starts with this prefix; the extra keys do not.
   */
  private static final String ACTION_PREFIX =
  "com.welmelix.anthemes.pochinki.Audio486576.PlaylistManager.";

  // Name of the shared preferences file holding the status
  private static final String PREFS_FILE_NAME =
  "com.welmelix.anthemes.pochinki.Audio486576.PlaylistManager";

  /**
   * Key under which the PlaylistStatus constant name is stored.
   */
  private static final String STATUS_PREF = "STATUS";

  public Audio486576_PlaylistManager() {
    super("Audio486576_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness test in loadPlaylist, because that test requires a
   * positive limit, so the file loads whatever its age.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(INTENT_ACTION_LOAD, null, context, Audio486576_PlaylistManager.class);
    intent.putExtra(INTENT_EXTRA_FILENAME, filename);
    intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, (long)0);
    return intent;
  }

  /**
   * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancelled
   * loader leaves the status at LOADING; a failed one sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before the load, so age is measured from when the request started.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long age = now - loader.savedAtMillis;
          // With the one-day default of 86,400,000 ms, a file saved 90,000,000 ms before now gives
          // age > max, so the status becomes STALE and null is returned. A negative age, meaning a
          // save time later than now, is also treated as stale.
          if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist here, before onHandleIntent stores it in
            // currentPlaylist and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Static and backed by preferences, so any ContextWrapper can query it. A missing key gives
   * UNKNOWN. A stored string that is not a constant name makes valueOf throw
   * IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(STATUS_PREF)) {
        status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, status.name()));
      }
    }
    return status;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Lets other code set the playlist that the next expand or save works on.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
    // broadcast.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replacing the loader lets a cancel intent reach the save. onDestroy, however, leaves it
      // alone while the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(INTENT_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
        // Returning here skips the error path below; an IOException falls through to it.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendError(filename, null);
  }

  /**
   * The field is written first, then the preference. commit writes synchronously, so a getStatus
   * call made after this returns sees the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(STATUS_PREF, status.name());
        editor.commit();
      }
    }
  }

  /**
   * The status extra carries whatever setStatus stored last. The filename and playlist id are
   * added only when non-null: load and save pass a filename, expand passes an id.
   */
  private void sendError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(INTENT_ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(INTENT_EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(INTENT_EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here and also as saving in isSaving, so a caller sees an expansion
   * as both.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast path uses this manager, and IntentService calls onCreate before any intent
    // is handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Cancel activity if not already saving & using this object
    if (status != PlaylistStatus.SAVING && loader != null &&
      (loader.isLoading() || loader.isSaving())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null &&
      (expander.isStarted() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (INTENT_ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
        // Defaults to one day when the extra is absent; createLoadIntent passes 0 instead.
        long maxAgeMillis = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
        if (filename != null && !"".equals(filename)) {
          Playlist p = loadPlaylist(filename, maxAgeMillis);
          // The load counts as cancelled if the flag is set, the loader was cancelled, or a
          // leftover expander from an earlier expand was cancelled. CANCELLED_LOADING then
          // replaces the LOADING status that a cancelled loader leaves behind.
          if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
            if (p != null) {
              if (p != null) {
                Intent intent2 = new Intent();
                intent2.setAction(INTENT_ACTION_PLAYLIST_LOADED);
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                // Assigned before the broadcast, so receivers calling getCurrentPlaylist get this
                // playlist.
                currentPlaylist = p;
                intent2.putExtra(INTENT_EXTRA_FILENAME, filename);
                intent2.putExtra(INTENT_EXTRA_PLAYLIST_ID, p.id);
                broadcastManager.sendBroadcast(intent2);
              }
            } else {
              Intent intent2 = new Intent();
              intent2.setAction(INTENT_ACTION_PLAYLIST_NOT_LOADED);
              intent2.addCategory(Intent.CATEGORY_DEFAULT);
              // The status tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
              intent2.putExtra(INTENT_EXTRA_STATUS, status.name());
              intent2.putExtra(INTENT_EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(intent2);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendError(filename, null);
          }
        } else {
          // A missing or empty filename fails without creating a loader.
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendError(filename, null);
        }
      } else if (INTENT_ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion always starts from the playlist held in the static field, so a load or
        // setCurrentPlaylist must come first.
        Playlist basePlaylist = currentPlaylist;
        Playlist playlist = null;
        if (basePlaylist != null) {
          final String basePlaylistId = basePlaylist.id;
          // The four resource IDs come from extras and must each name a string array; all four
          // arrays are passed to the expander together.
          final int filesResId =
            intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
          final int titlesResId =
            intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId =
            intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId =
            intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
          boolean hasFilename = filename != null && !"".equals(filename);
          boolean saveAfterExpanding =
            intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
          // The cancel flag is checked once here, before any resource arrays are read.
          if (cancelled) {
            // Skip loading resources
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendError(null, basePlaylist.id);
            return;
          } else if (basePlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The id and name go through the constructor; description, version, source and
              // category are copied from the base playlist below.
              expander = new Playlist.Expander(basePlaylist.id, basePlaylist.name);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.Expander playlistExpander = expander;
                playlistExpander.description = basePlaylist.description;
                playlistExpander.version = basePlaylist.version;
                playlistExpander.source = basePlaylist.source;
                playlistExpander.category = basePlaylist.category;
                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Cancellation is checked after expand returns, so a cancel arriving during expansion
          // reports CANCELLED_EXPANDING even if a playlist was built.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendError(null, basePlaylistId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is given the expanded playlist before currentPlaylist is replaced by it.
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
              Intent intent2 = new Intent();
              intent2.setAction(INTENT_ACTION_PLAYLIST_EXPANDED);
              intent2.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              intent2.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(intent2);
            }
            // Saving needs both the flag and a non-empty filename. savePlaylist then replaces
            // EXPANDED with SAVING and then SAVED or ERROR_SAVING.
            if (hasFilename && saveAfterExpanding) {
              // Save the expanded playlist
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendError(null, basePlaylistId);
          }
        } else {
          // No current playlist, so the error carries neither a filename nor an id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendError(null, null);
        }
      } else if (INTENT_ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
        // A null current playlist or a missing filename ends in ERROR_SAVING inside savePlaylist.
        savePlaylist(currentPlaylist, filename);
      } else if (INTENT_ACTION_CANCEL.equals(action)) {
        // Handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (INTENT_ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // The cancel intent is still passed to super and queued, where onHandleIntent ignores it.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
