/*
 * Background service that loads, expands and saves a playlist, handling one queued intent at a
 * time on the IntentService worker thread. Each action records its progress through setStatus,
 * which keeps the volatile status field and a shared-preferences copy in step, so static helpers
 * such as isExpanding can read the state without a service instance. A loaded or expanded playlist
 * is kept in the static currentPlaylist, which EXPAND and SAVE then read, so a LOAD (or a
 * setCurrentPlaylist call) has to come first. Results go out as local broadcasts, and
 * BROADCAST_ERROR carries the status name. A CANCEL intent is acted on in onStartCommand, before
 * the worker thread sees it, by flagging the running loader and expander.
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

public class Audio486586_PlaylistManager extends IntentService
{
   private static final String ACTION_LOAD = "com.welmelix.anthemes.pochinki.Audio486586.PlaylistManager.action.LOAD";
   public static final String ACTION_EXPAND = "com.welmelix.anthemes.pochinki.Audio486586.PlaylistManager.action.EXPAND";
   private static final String ACTION_SAVE = "com.welmelix.anthemes.pochinki.Audio486586.PlaylistManager.action.SAVE";
   private static final String ACTION_CANCEL = "com.welmelix.anthemes.pochinki.Audio486586.PlaylistManager.action.CANCEL";
   private static final String BROADCAST_ERROR = "com.welmelix.anthemes.pochinki.Audio486586.PlaylistManager.broadcast.ERROR";
   public static final String BROADCAST_PLAYLIST_LOADED = "com.welmelix.anthemes.pochinki.Audio486586.PlaylistManager.broadcast.PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.welmelix.anthemes.pochinki.Audio486586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_PLAYLIST_EXPANDED = "com.welmelix.anthemes.pochinki.Audio486586.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED = "com.welmelix.anthemes.pochinki.Audio486586.PlaylistManager.broadcast.PLAYLIST_SAVED";
   public static final String EXTRA_FILENAME = "com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILENAME";
   static final String EXTRA_FILES_RES_ID = "com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILES_RES_ID";
   static final String EXTRA_TITLES_RES_ID = "com.welmelix.anthemes.pochinki.PlaylistManager.extra.TITLES_RES_ID";
   static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welmelix.anthemes.pochinki.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   static final String EXTRA_TRACK_TYPES_RES_ID = "com.welmelix.anthemes.pochinki.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welmelix.anthemes.pochinki.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   public static final String EXTRA_PLAYLIST_ID = "com.welmelix.anthemes.pochinki.PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_STATUS = "com.welmelix.anthemes.pochinki.PlaylistManager.extra.STATUS";
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.welmelix.anthemes.pochinki.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String PREF_NAME = "com.welmelix.anthemes.pochinki.Audio486586.PlaylistManager";
   private static final String PREF_STATUS = "STATUS";
   /**
    * Shared by every instance of this service: a successful load or expand sets it, and EXPAND and
    * SAVE read it, so it carries a playlist from one intent to the next.
    */
   private static Playlist currentPlaylist = null;
   
   /**
    * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy
    * read them on the main thread to cancel work.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.Expander expander;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set only by a CANCEL intent in onStartCommand; the LOAD and EXPAND branches check it to
    * report a cancelled result.
    */
   private volatile boolean cancelled;
   
   /**
    * Obtained in onCreate; every broadcast in this class goes through it, so nothing here may send
    * before onCreate has run.
    */
   private LocalBroadcastManager broadcastManager;
   
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent i = new Intent(ACTION_LOAD, null, context, Audio486586_PlaylistManager.class);
      i.putExtra(EXTRA_FILENAME, filename);
      // A maximum age of 0 skips the age check in loadPlaylist, so a load started from this intent
      // accepts a file of any age.
      i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      
      return i;
   }
   
   /**
    * Returns null on cancel, stop, staleness or error. Status is set for staleness, success, a
    * failed loader and exceptions, but left unchanged when the loader was cancelled.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
   {
      Playlist p = null;
      PlaylistStatus error = null;
      
      loader = new Playlist.PlaylistLoader();
      if (loader != null)
      {
         try
         {
            // The time is taken before the load, so age is measured from when loading began rather
            // than when it finished.
            long now = System.currentTimeMillis();
            loader.load(this, filename);

            if (!loader.isCancelled()
                  && !loader.hasFailed())
            {
               // check the age of the file if time limit is set
               if (maxAgeMillisecs > 0)
               {
                  // A negative age means the saved timestamp lies after now. Example: with a limit
                  // of 86,400,000 and a file saved 90,000,000 ms before now, age is 90,000,000,
                  // which is over the limit, so STALE is set and null is returned before any
                  // playlist is built.
                  long age = (now - loader.savedAtMillis) ;
                  if (age < 0 || age > maxAgeMillisecs)
                  {
                     setStatus(PlaylistStatus.STALE);
                     return null;
                  }
               }
               
               p = loader.getPlaylist(this);
               setStatus(PlaylistStatus.FRESH);
               
               // AudioService is told about the new playlist before onHandleIntent sends
               // BROADCAST_PLAYLIST_LOADED.
               AudioService.onPlaylistLoaded(p);
            }
            else if (loader.hasFailed())
            {
               error = PlaylistStatus.ERROR_LOADING;
            }
         }
         catch (FileNotFoundException e)
         {
            // Java requires this subclass catch to come before the IOException one; it reports a
            // missing file as NOT_FOUND rather than ERROR_LOADING.
            error = PlaylistStatus.NOT_FOUND;
         }
         catch (IOException e)
         {
            e.printStackTrace();
            error = PlaylistStatus.ERROR_LOADING;
         }
         
         if (error != null)
         {
            // There was an error
            setStatus(error);
         }
      }
      
      return p;
   }

   static PlaylistStatus readStatus(ContextWrapper wrapper)
   {
      // Stays UNKNOWN when no status has been written yet.
      PlaylistStatus type = PlaylistStatus.UNKNOWN;
      
      SharedPreferences pref = wrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
      if (pref != null
            && pref.contains(PREF_STATUS))
      {
         String name = pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
         // setStatus stores the enum name, so valueOf maps the stored string back to its constant.
         type = PlaylistStatus.valueOf(name);
      }
      
      return type;
   }
   
   public static String getPrefix()
   {
      // Appends a dot to the preferences name, giving a key prefix within this class's namespace.
      return PREF_NAME + ".";
   }

   static void setCurrentPlaylist(Playlist p)
   {
      currentPlaylist = p;
   }
   
   private void savePlaylist(Playlist p, String filename)
   {
      // Verify that they provided a file name and that there
      // is something to save
      if (p == null 
            || filename == null
            || "".equals(filename))
      {
         // The status is set before broadcastError because the error intent carries the current
         // status name.
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }
      setStatus(PlaylistStatus.SAVING);
      
      // The loader is rebuilt around the playlist to be saved and kept in the field so a CANCEL
      // can reach it; onDestroy leaves it running while the status is SAVING.
      loader = new Playlist.PlaylistLoader(p);
      if (loader != null)
      {
         try
         {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            
            // Let listeners know we saved the results
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_SAVED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_FILENAME, filename);
            // The saved broadcast carries only the filename, not the playlist id.
            broadcastManager.sendBroadcast(i);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
         }
      }
   }
   
   private void setStatus(PlaylistStatus s)
   {
      status = s;
      
      // The field serves this instance; the preferences copy is what readStatus and the static
      // status checks see.
      SharedPreferences pref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
      if (pref != null)
      {
         SharedPreferences.Editor edit = pref.edit();
         if (edit != null)
         {
            edit.putString(PREF_STATUS, s.name());
            // commit writes synchronously on the calling thread, so a readStatus call made after
            // setStatus returns already sees the new value.
            edit.commit();
         }
      }
   }
   
   private void broadcastError(String filename, String playlistID)
   {
      Intent i = new Intent();
      i.setAction(BROADCAST_ERROR);
      i.addCategory(Intent.CATEGORY_DEFAULT);
      // Relies on the status having been set first; every caller in this class calls setStatus
      // just before this.
      i.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
      {
         i.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistID != null)
      {
         i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
      }
      
      broadcastManager.sendBroadcast(i);
   }
   
   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }
   
   static boolean isExpanding(ContextWrapper wrapper)
   {
      // Reads the persisted status, so the result reflects the last setStatus from any instance
      // and stays as written after the service stops.
      return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
   }
   
   static boolean isLoadingOrExpanding(ContextWrapper wrapper)
   {
      PlaylistStatus status = readStatus(wrapper);
      return (status == PlaylistStatus.LOADING 
            || status == PlaylistStatus.EXPANDING);
   }
   
   static boolean isSavingOrExpanding(ContextWrapper wrapper)
   {
      PlaylistStatus status = readStatus(wrapper);
      return (status == PlaylistStatus.SAVING 
            || status == PlaylistStatus.EXPANDING);
   }
   
	public Audio486586_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio486586_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
	   super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
      // stop a running load or save unless the playlist is being saved
      if (status != PlaylistStatus.SAVING
            && loader != null
            && (loader.isLoading()
                  || loader.isSaving()))
      {
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      // An expansion that has started or is running is cancelled whatever the status is.
      if (expander != null
            && (expander.isStarted()
                  || expander.isRunning()))
      {
         expander.cancel();
      }
      
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			// Runs on the worker thread, one intent at a time, so a LOAD, EXPAND and SAVE sent
			// together run in the order they were sent.
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is written before the filename is checked, so isLoadingOrExpanding
				// reports true from this point even when the name is empty.
				setStatus(PlaylistStatus.LOADING);
			   final String filename = intent.getStringExtra(EXTRA_FILENAME);
			   // Without the extra, the limit is 1000*60*60*24 = 86,400,000 ms, one day;
			   // createLoadIntent sends 0 instead, which turns the check off.
			   final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)(1000 * 60 * 60 * 24));
			   if (filename == null
			         || "".equals(filename))
			   {
			      setStatus(PlaylistStatus.ERROR_LOADING);
			      this.broadcastError(filename, null);
			   }
			   else
			   {
			      Playlist p = this.loadPlaylist(filename, maxAgeMillisecs);
			      // Cancellation is checked before the result, so a playlist returned just before
			      // a CANCEL arrived is neither broadcast as loaded nor stored in currentPlaylist.
			      if (this.cancelled
			            || (loader != null
			            && loader.isCancelled())
			            || (expander != null
			            && expander.isCancelled()))
			      {
			         setStatus(PlaylistStatus.CANCELLED_LOADING);
			         this.broadcastError(filename, null);
			      }
			      else if (p != null)
			      {
			         // Send a broadcast so clients know they can access the playlist
			         Intent i = new Intent();
			         i.setAction(BROADCAST_PLAYLIST_LOADED);
			         i.addCategory(Intent.CATEGORY_DEFAULT);
			         // Saves the playlist where the static access is an option during service binding 
			         setCurrentPlaylist(p);
			         i.putExtra(EXTRA_FILENAME, filename);
			         i.putExtra(EXTRA_PLAYLIST_ID, p.id);
			         broadcastManager.sendBroadcast(i);
			      }
			      else
			      {
			         // Send a broadcast so clients know they can't access the playlist
			         Intent i = new Intent();
			         i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			         i.addCategory(Intent.CATEGORY_DEFAULT);
			         // Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
			         i.putExtra(EXTRA_STATUS, status.name());
			         i.putExtra(EXTRA_FILENAME, filename);
			         broadcastManager.sendBroadcast(i);
			      }
			   }
			}
			else if (ACTION_EXPAND.equals(action))
			{
            // EXPANDING is written even when there is no current playlist; that case ends in
            // ERROR_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist p = getCurrentPlaylist();
			   String playlistID = null;
            Playlist expanded = null;
            if (p != null)
            {
               String[] filesArray = null;
               String[] titlesArray = null;
               String[] descriptionsArray = null;
               String[] trackTypesArray = null;
               playlistID = p.id;
               
               // Each resource id falls back to 0 when its extra is absent, and the value is
               // passed to getStringArray as it is.
               int resID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               
               String filename  = intent.getStringExtra(EXTRA_FILENAME);
               
               // Saving needs the flag and a filename that is not empty.
               boolean doSave = filename != null && !"".equals(filename) 
                     && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               
               // A CANCEL that arrived before this point ends the expand without touching
               // resources; later cancels are caught by the expander.isCancelled check below.
               if (this.cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, p.id);
                  return;
               }
               else if (p != null)
               {
                  // Set up access to the resources that may expand the playlist
                  Resources resources = this.getResources();
                  if (resources != null)
                  {
                     // The expander is stored in the field before expand runs, so onStartCommand
                     // or onDestroy can cancel it mid-expansion.
                     expander = new Playlist.Expander(p.id, p.name);
                     filesArray = resources.getStringArray(resID);
                     titlesArray = resources.getStringArray(titlesResID);
                     descriptionsArray = resources.getStringArray(descsResID);
                     trackTypesArray = resources.getStringArray(trackTypesResID);
                     
                     if (expander != null)
                     {
                        // Expand the playlist with the tracks defined by the given resources
                        expander.source          = p.source;
                        expander.description          = p.description;
                        expander.category            = p.category;
                        expander.version           = p.version;
                        // The constructor supplied the id and name, and source, description,
                        // category and version were copied from p above; the four arrays supply
                        // the tracks.
                        expanded = expander.expand(filesArray, titlesArray, descriptionsArray, 
                              trackTypesArray).build();
                     }
                  }
               }
               
               // A cancelled expander counts as cancelled even if build returned a playlist.
               if (expander != null
                     && expander.isCancelled())
               {
                  // was cancelled mid-expanding
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistID);
               }
               else if (expanded != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  
                  AudioService.onPlaylistExpanded(expanded);
                  
                  // Send a broadcast so clients know they can access the expanded playlist
                  if (expanded != null)
                  {
                     Intent i = new Intent();
                     i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     i.addCategory(Intent.CATEGORY_DEFAULT);
                     // The expanded playlist replaces currentPlaylist, so a later SAVE intent
                     // saves the expanded version.
                     setCurrentPlaylist(expanded);
                     i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                     broadcastManager.sendBroadcast(i);
                  }
                  
                  // Saving follows the EXPANDED broadcast, so the status moves from EXPANDED to
                  // SAVING and then to SAVED or ERROR_SAVING.
                  if (doSave)
                  {
                     // Save the expanded playlist to the given file
                     this.savePlaylist(expanded, filename);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistID);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, playlistID);
            }
			}
			else if (ACTION_SAVE.equals(action))
			{
			   // SAVING is set here and again inside savePlaylist, unless the playlist or filename
			   // is missing, in which case ERROR_SAVING replaces it.
			   setStatus(PlaylistStatus.SAVING);
			   Playlist currentPlaylist = getCurrentPlaylist();
	         final String filename = intent.getStringExtra(EXTRA_FILENAME);
	         savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
			   // Cancelling is handled in onStartCommand
			}
		}
	}

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_CANCEL.equals(action))
         {
            // onStartCommand runs on the main thread as the intent arrives, while onHandleIntent
            // may still be busy with an earlier intent, so cancellation takes effect here rather
            // than waiting in the queue.
            cancelled = true;
            if (loader != null)
            {
               // The loader state is set directly; loadPlaylist then sees isCancelled and leaves
               // the status for onHandleIntent to set to CANCELLED_LOADING.
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
               expander.cancel();
            }
            stopSelf();
         }
      }
      // The CANCEL intent is still passed on and queued; the worker thread does nothing with it.
      return super.onStartCommand(intent, flags, startId);
   }
}
