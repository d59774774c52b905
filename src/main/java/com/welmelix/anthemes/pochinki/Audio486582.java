/*
 * Runs a soundboard screen that lists audio tracks and plays, caches, shares or sets them as
 * system sounds through a bound playback service, a bound cache service and a set-ringtone
 * service. If the track resources are not expandable, the playlist is built straight from resource
 * arrays in onCreate. Otherwise a playlist manager service loads or expands it and reports back by
 * local broadcasts, and PlaylistManagerReceiver swaps the result in and hands it to the playback
 * service. The fields playlist, audioService and cacheService are shared by nearly every handler
 * and may each be null, so most methods test them first. onStart binds the services and registers
 * the receivers, and onStop undoes both. onServiceConnected reconciles the activity's playlist
 * with the service's and starts any requested auto-play.
 */
package com.welmelix.anthemes.pochinki;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelix.anthemes.pochinki.CacheItem.CacheState;
import com.welmelix.anthemes.pochinki.Playlist.AdvanceReason;
import com.welmelix.anthemes.pochinki.Playlist.Expander;
import com.welmelix.anthemes.pochinki.Playlist.PlaylistSource;
import com.welmelix.anthemes.pochinki.Playlist.RepeatMode;
import com.welmelix.anthemes.pochinki.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Audio file soundboard.
 */

public class Audio486582 extends AndromoActivity implements
		View.OnClickListener, AudioListAdapter.ItemClickListener,
		AudioListAdapter.ItemLongClickListener
	{
	/**
	 * ID used for requesting WRITE_SETTINGS permission.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Dialog IDs.
	static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Shown while a track's metadata is fetched; onPrepareDialog starts the fetch when this ID is
	 * prepared, and showTrackInfo removes the dialog once the result is in.
	 */
	static final int PROGRESS_DIALOG = 3;

	// Index of the first track.
	private static final int FIRST_TRACK = 0;

	// Context menu group IDs; the first three also serve as permission request codes.
	// Set as ringtone.
	private static final int RINGTONE_MENU_SET_RINGTONE = 1;
	// Set as notification sound.
	private static final int RINGTONE_MENU_SET_NOTIFICATION_SOUND = 2;
	// Set as alarm sound.
	private static final int RINGTONE_MENU_SET_ALARM_SOUND = 3;
	// Share.
	private static final int SHARE_MENU_SHARE = 4;
	// Show track info.
	private static final int MAIN_MENU_TRACK_INFO = 6;
	// Download to cache, then play.
	private static final int MAIN_MENU_START_CACHED = 11;
	// Download to cache.
	private static final int MAIN_MENU_DOWNLOAD_TO_CACHE = 12;
	// Cancel download.
	private static final int MAIN_MENU_CANCEL_DOWNLOAD = 13;
	// Play.
	private static final int MAIN_MENU_PLAY = 14;
	// Play.
	private static final int MAIN_MENU_START_LIVE = 15;
	// Pause.
	private static final int MAIN_MENU_PAUSE = 16;
	// Stop.
	private static final int MAIN_MENU_STOP = 17;
	// Reset progress.
	private static final int MAIN_MENU_RESET_PROGRESS = 18;
	// Delete cache.
	private static final int MAIN_MENU_DELETE_CACHE = 19;

	// The service to which we're bound.
	private AudioService audioService;

	// The receiver for Audio service broadcasts.
	private AudioServiceReceiver audioServiceReceiver;

	// Whether we're bound to the service.
	private boolean serviceBound = false;

	// Whether we've started the service.
	private boolean serviceStarted = false;

	// The cache service to which we're bound.
	private AudioCacheService cacheService;

	// Whether we're bound to the cache service.
	private boolean cacheBound;

	// Whether to allow setting as ringtone.
	private boolean allowRingtone = true;

	// Whether to allow setting as notification sound.
	private boolean allowNotification = true;

	// Whether to allow setting as alarm.
	private boolean allowAlarm = true;

	// Whether to allow sharing audio items.
	private boolean allowShare = true;

	// Whether to show share action.
	private boolean showShareAction = true;

	/**
	 * The view inflated for TRACK_INFO_DIALOG in onCreateDialog; onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll view's offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog, saved with the instance state and reapplied
	 * by onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the track info dialog. showTrackInfo sets these on the main thread, they are saved
	 * and restored with the instance state, and an empty or null value hides the matching section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info is being fetched. It is set before PROGRESS_DIALOG is shown, read by
	 * onPrepareDialog, saved as a parcelable, and cleared when the fetch finishes, is cancelled or
	 * the activity is destroyed.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata task, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	MetadataTask infoTask;
	/**
	 * True while the track info dialog is up; it also picks the one-day or zero maximum age for
	 * the playlist load in onCreate.
	 */
	boolean showingTrackInfo;
	/**
	 * A stream URL equal to this value skips the metadata fetch and shows empty metadata. It is
	 * volatile, so a write made on any thread is seen by the main thread that reads it in
	 * isNewHtml.
	 */
	volatile String lastBadHtml;

    // UI elements.
    private TextView trackTitleView;
	/**
	 * Found on first use by setCurrentTimeText; the blink runnable toggles its visibility while
	 * playback is paused.
	 */
	private TextView currentTimeView;

    // Background color for the toolbar.
    private int toolbarColor;

    // The displayed text after the track title.
    private String statusText;

	/**
	 * Found on first use by updatePlayerState and cleared in onStop, so a later call looks it up
	 * again. Its maximum is the track duration, and progress is in the same units as the service
	 * position.
	 */
	private SeekBar seekBar;

    // The playlist we manage.
    private Playlist playlist;

	// Whether the playlist contains resources that are expanded at runtime.
	private boolean playlistExpandable;

	// Whether to auto-start play on playlist load.
	private boolean autoStartPending;

    // Whether a configuration change is in progress.
    private boolean configurationChanging;

    // The recycler view.
    protected RecyclerView recyclerView;

    // The layout manager
    protected LinearLayoutManager layoutManager;

	// The refresh button (in the context of an active app bar)
	private MenuItem refreshItem;

	// Whether to start progress updates when action item is ready.
	private boolean progressPending;

	// Whether we have a refresh action.
	private boolean needRefreshAction;

	// Audio player type.
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One toast is reused by setRepeatMode, so a quick second change replaces the shown text
	 * instead of queueing another toast.
	 */
	private Toast toast = null;

	// The app name resource ID.
	int appResId = -1;

	private int textColor = -536870913;

	private int secondaryTextColor = -536870913;

	/**
	 * The menu group (1 to 3) and list position of a set-as-sound request that waits on a
	 * permission; -1 in both means nothing is pending. They survive the permission dialogs and the
	 * trip to Settings, and they are cleared once the request is done or declined.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;

	/**
	 * Runs a set-as-sound request once storage write permission is held, otherwise asks for it and
	 * leaves the request pending. The type doubles as the permission request code, so
	 * onRequestPermissionsResult can tell which sound type to set.
	 */
	private void setWithPermission(int type, int position)
		{
		pendingType = type;
		pendingPosition = position;

		// Write settings permission has already been checked by the caller; this is the second
		// gate, for writing the audio file to external storage.
		int ringtonePermissionCheck =
				ContextCompat.checkSelfPermission(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (ringtonePermissionCheck != PackageManager.PERMISSION_GRANTED)
			{
			// When the platform says an explanation is due, the explanation dialog comes first and
			// the system request is sent only if the user taps OK.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
				DialogInterface.OnClickListener onClickListener =
						new DialogInterface.OnClickListener()
							{
		    				@Override
		    			    public void onClick(DialogInterface dialog, int which)
								{
		    				switch(which)
		    					{
		    					case DialogInterface.BUTTON_POSITIVE:
		    						{
		    						// The request code is pendingType (1, 2 or 3), which
		    						// onRequestPermissionsResult maps back to ringtone,
		    						// notification or alarm.
		    						ActivityCompat.requestPermissions(
		    								Audio486582.this,
		    								new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
		    								pendingType);
		    						break;
		    						}

		    					// Cancel, and any other button, drop the pending request so a
		    					// later grant does not act on it.
		    					case DialogInterface.BUTTON_NEGATIVE:
		    					default:
		    						{
		    						pendingType = -1;
		    						pendingPosition = -1;
		    						break;
		    						}
		    					}
		    				}
							};

	    		// Dismissing the dialog without a button (back key or outside tap) drops the
	    		// pending request the same way Cancel does.
	    		DialogInterface.OnCancelListener onCancelListener =
						new DialogInterface.OnCancelListener()
		    			{
		    			@Override
		    			public void onCancel(DialogInterface dialog)
		    				{
		    				pendingType = -1;
		    				pendingPosition = -1;
		    				}
		    			};

				showPermissionDialog(getString(R.string.file_save_permission_request),
						onClickListener, onCancelListener);
				}
			else
				{
				// No explanation needed, so ask at once; type and pendingType are equal here.
				ActivityCompat.requestPermissions(
						this,
						new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
				}
			// With permission missing, nothing is set now; onRequestPermissionsResult finishes the
			// job with pendingPosition.
			return;
			}

		// Only the three sound groups lead to an action; any other type falls through and just
		// clears the pending state.
		switch(type)
			{
			case RINGTONE_MENU_SET_RINGTONE: {setAsSound(position, RingtoneManager.TYPE_RINGTONE); break;}
			case RINGTONE_MENU_SET_NOTIFICATION_SOUND: {setAsSound(position, RingtoneManager.TYPE_NOTIFICATION); break;}
			case RINGTONE_MENU_SET_ALARM_SOUND: {setAsSound(position, RingtoneManager.TYPE_ALARM); break;}
			default: break;
			}

		// Cleared after a direct run, so a later permission result or return from Settings cannot
		// repeat this request.
		pendingType = -1;
		pendingPosition = -1;
		}

	// Whether the activity is in the first run mode.
	private static boolean firstRun = true;

	/**
	 * A checker for the status of the parent activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Delay (in milliseconds) between progress updates.
    private static final long CURRENT_TRACK_RUNNABLE_DELAY = 1000L;

	// Handler for main thread.
	private final Handler mainHandler = new Handler();

	// Previous display orientation.
	private int displayRotation = -1;

	// The track to play automatically when the list is loaded.
	private int autoPlayTrack = -1;

	// The playlist manager receiver.
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Set ringtone receiver.
	private SetRingtoneReceiver setRingtoneReceiver;

	// Local broadcast manager.
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * A receiver for the status of the Audio service.
	 */
    public class AudioServiceReceiver extends BroadcastReceiver
		{
		/**
		 * Every broadcast is ignored unless the service is playing this activity's playlist, so
		 * events for another playlist never touch this list or its controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
			{
            String action = intent.getAction();
       		if (!isPlayingPlaylist())
       			return;

            // A state change redraws every row (play and cache marks), refreshes the music
            // controls and starts a cache sync so cache states follow the player.
            if ("com.welmelix.anthemes.pochinki.broadcast.STATE_CHANGED".equals(action))
				{
	        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    		if (adapter != null)
	    			adapter.notifyDataSetChanged();
	    		updatePlayerState();
	    		syncCache();
				}
            else if ("com.welmelix.anthemes.pochinki.broadcast.POSITION_CHANGED".equals(action))
				{
        		if (seekBar != null)
        			{
        			// A missing position extra counts as 0, so the bar and time fall back to the
        			// start.
        			int pos = intent.getIntExtra("com.welmelix.anthemes.pochinki.extra.SEEK_POSITION", 0);
	        		seekBar.setProgress(pos);
	        		setCurrentTimeText(TimeFormatter.format(pos));
        			}
				}
            else if ("com.welmelix.anthemes.pochinki.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            	{
	            }
            else if ("com.welmelix.anthemes.pochinki.broadcast.TRACK_CHANGED".equals(action))
            	{
            	}
            else if ("com.welmelix.anthemes.pochinki.broadcast.ERROR".equals(action))
				{
	    		// Error text replaces the track title line; a null message leaves the line as it
	    		// is.
	    		String message = intent.getStringExtra("com.welmelix.anthemes.pochinki.extra.ERROR_MESSAGE");
	    		if (message != null)
	    			setStatusText(message);
	            }
			}
    	}

    /**
     * A receiver for the status of the Audio Cache service.
     */
     public class AudioCacheServiceReceiver extends BroadcastReceiver
 		{
 		@Override
 		public void onReceive(Context context, Intent intent)
 			{
 			}
     	}

    /**
     * The receiver for handling set ringtone events.
     */
     public class SetRingtoneReceiver extends BroadcastReceiver
 		{
 		@Override
 		public void onReceive(Context context, Intent intent)
 			{
 			String action = intent.getAction();
 			if ("com.welmelix.anthemes.pochinki.SetRingtoneService.RINGTONE_SET".equals(action))
 				{
 				}
 			else if ("com.welmelix.anthemes.pochinki.SetRingtoneService.ERROR".equals(action))
 				{
 				}
 			}
     	}

     /**
      * The playlist manager receiver.
      */
      public class PlaylistManagerReceiver extends BroadcastReceiver
  		{
		  @Override
		  public void onReceive(Context context, Intent intent)
  			{
  			String action = intent.getAction();
            // A saved playlist file was loaded. Both this branch and PLAYLIST_EXPANDED take the
            // result from the manager's static slot, not from the intent.
            if ("com.welmelix.anthemes.pochinki.Audio486582.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            	{
            	// Computed before the playlist field is replaced, because the comparison must use
            	// the old list. It is true when the service has no playlist yet or holds one that
            	// is the same as ours.
            	boolean playing = (audioService != null && (audioService.getPlaylist() == null ||
            			audioService.getPlaylist().isSameAs(playlist)));
            	// The user's current repeat and shuffle preferences override whatever modes the
            	// loaded file carried.
            	RepeatMode repeatMode = getRepeatMode();
            	ShuffleMode shuffleMode = getShuffleMode();
            	Playlist loadedPlaylist = Audio486582_PlaylistManager.getLoadedPlaylist();
            	if (loadedPlaylist != null)
            		{
            		playlist = loadedPlaylist;
            		playlist.repeatMode = repeatMode;
            		playlist.shuffleMode = shuffleMode;
            		// Lets the service keep its current track and position when it already plays
            		// an equivalent list.
            		syncServicePlaylist(playlist);

            		updateList();
            		// Written back at once, so the file carries the modes just applied.
            		savePlaylistToFile();

                    // The service gets the new list only if it was idle or already on this
                    // playlist, so a different playlist it is playing is left alone.
                    if (playing)
                    	{
						audioService.setPlaylist(playlist);
                    	audioService.playerType = 1;
                    	}
            		}
            	}
            else if ("com.welmelix.anthemes.pochinki.Audio486582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            	{
            	// No usable saved file (missing or older than the given maximum age), so the list
            	// is rebuilt from the resource arrays.
            	expandPlaylist();
            	}
            else if ("com.welmelix.anthemes.pochinki.Audio486582.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            	{
            	// Same handover as PLAYLIST_LOADED without a save here, since expandPlaylist asks
            	// the manager to save after expanding.
            	boolean playing = (audioService != null && (audioService.getPlaylist() == null ||
            			audioService.getPlaylist().isSameAs(playlist)));
            	RepeatMode repeatMode = getRepeatMode();
            	ShuffleMode shuffleMode = getShuffleMode();
            	Playlist loadedPlaylist = Audio486582_PlaylistManager.getLoadedPlaylist();
            	if (loadedPlaylist != null)
            		{
            		playlist = loadedPlaylist;
            		playlist.repeatMode = repeatMode;
            		playlist.shuffleMode = shuffleMode;
            		syncServicePlaylist(playlist);

            		updateList();

                    if (playing)
                    	{
						audioService.setPlaylist(playlist);
                    	audioService.playerType = 1;
                    	}
            		}
            	// Runs even when no playlist came back, so the spinner started by expandPlaylist
            	// stops.
            	stopRefreshIndicator();
            	}
            else if ("com.welmelix.anthemes.pochinki.Audio486582.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            	{
            	}
            else if ("com.welmelix.anthemes.pochinki.Audio486582.PlaylistManager.broadcast.ERROR".equals(action))
            	{
            	// The status is sent by name; PlaylistStatus.valueOf throws
            	// IllegalArgumentException for a name it does not know.
            	String statusName = intent.getStringExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.STATUS");
            	if (statusName != null)
            		{
            		PlaylistStatus status = PlaylistStatus.valueOf(statusName);
            		switch (status)
            			{
            			case ERROR_LOADING:
            			case ERROR_SAVING:
            				break;
            			// Only an expansion failure stops the spinner, since only expansion starts
            			// it; load and save errors are ignored here.
            			case ERROR_EXPANDING:
            				stopRefreshIndicator();
            				break;
						default:
							break;
            			}
            		}
            	}
  			}
  		}

	/**
	 * Hands a freshly loaded playlist to the service, keeping the service's current
	 * track and position where the playlists match.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
		{
		// Nothing happens without both a service and a new list. If the service has no list, the
		// new one is handed over as is.
		if (audioService != null && newPlaylist != null)
			{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
				{
				Playlist.prepareNavigation();
				// If the service list matches ours, the index and position already agree and only
				// the player state is copied. Otherwise the new list must at least be the same
				// playlist as the service's, or the service is left untouched by the return below.
				if (!serviceList.matches(playlist))
					{
					if (!serviceList.isSameAs(newPlaylist))
						return;

					int index = serviceList.getCurrentIndex();
					// The service index is trusted only while the item at that index is the
					// service's current item. Otherwise the current item is looked up in the new
					// list, first as an item and then by URL; for example, a current item that
					// moved from index 3 to 5 is found at 5.
					if (index == -1 || !AudioItem.same(serviceList.getItem(index), audioService.getCurrentItem()))
						{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
							{
							// First try to match by item, then by URL.
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOf(currentItem.url);
							}
						else
							index = -1;
						}

					// -1 and out-of-range results leave the new list's own current index in place.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
					}

				// Preserve current position.
				newPlaylist.playerState = audioService.getState();
				}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
			}
		}

	// Defines callbacks for service binding, passed to bindService()
	private ServiceConnection serviceConnection = new ServiceConnection()
		{
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
			{
			// The binder holds a reference to the service instance; the same connection is used
			// for SoundboardService in onStart and for the play action's service in playTrack.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

	        if (playlist != null && audioService != null)
	        	{
	        	// Handle playlist if not empty; e.g., service may have been running
	        	// before activation.
	        	Playlist audioServicePlaylist = audioService.getPlaylist();

	        	// A service started earlier may already hold a list. If that list is the same as
	        	// ours, its instance is adopted so activity, adapter and service share one copy
	        	// and one current index.
	        	if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
					{
					if (playlist.isSameAs(audioServicePlaylist))
						{
						// Playlist in service is same as one in activity; use single (service's) copy.
						playlist = audioServicePlaylist;
						audioService.playerType = 1;
						// Auto-advance is turned off whenever this activity hands over or adopts a
						// list, so playback stops after each sound rather than running on to the
						// next.
						audioService.setAutoAdvance(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
	        	else
	            	{
	        		// No playlist in service; set service playlist to activity playlist.
					audioService.setPlaylist(playlist);
		        	audioService.playerType = 1;
		        	audioService.setAutoAdvance(false);
	            	}

                // An explicit AutoPlayTrack wins over auto-start of the first track, and the
                // return keeps both from running.
                updatePlayerState();
                if (autoPlayTrack >= 0)
                	{
        			playTrack(autoPlayTrack);
        			autoPlayTrack = -1;
        			autoStartPending = false;
        			return;
                	}
                if (autoStartPending)
					{
					playTrack(FIRST_TRACK);
        			autoStartPending = false;
					}
	        	}
	        }

        @Override
        public void onServiceDisconnected(ComponentName className)
			{
            serviceBound = false;
			}
		};

	/**
	 * The audio item cache service listener.
	 */
	private AudioCacheListener cacheListener;

    // Defines callbacks for cache service binding, passed to bindService()
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
		{
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
			{
			// The shared cache records are restored before this activity's own cache file goes
			// through mergeAndDelete, and the sync runs only after both steps, against the
			// resulting records.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.restore("audio_cache.dat");
            cacheService.mergeAndDelete("Audio486582_cache.dat");
            syncCache();
			}

        @Override
        public void onServiceDisconnected(ComponentName className)
			{
            // The cacheService reference stays set; onStop clears it together with the bound flag.
            cacheBound = false;
            cacheListener = null;
			}
		};

	// Track the visibility state of the blinking component.
	private boolean blinkVisible = false;

	// Toggles the visibility of the current time view.
	private BlinkHandler blinkHandler = new BlinkHandler(
	new Runnable()
		{
		@Override
		public void run()
			{
	   		if (currentTimeView != null)
	   			{
	   			currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
	   			blinkVisible = !blinkVisible;
	   			}
			}
	   }
	);

    /**
     * Updates the UI based on the current position; reschedules itself while playing.
     */
    private Runnable progressUpdater = new Runnable()
		{
		@Override
		public void run()
			{
			// Runs only with a service and a seek bar. A position of -1 means no position, so the
			// time shows 0:00. The runnable posts itself again every 1000 ms while playing, which
			// ends the chain when playback stops.
			if (audioService != null)
				if (seekBar != null)
					{
					int pos = audioService.getPosition();

					if (pos != -1)
						{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
						}
					else
						{
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
						}

					// Keep updating until stopped.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, CURRENT_TRACK_RUNNABLE_DELAY);
					}
			}
		};

    /**
     * Returns the text for the current track.
     *
     * @param item The audio item considered to be currently playing.
     * @return The currently playing text.
     */
    private String getListeningText(AudioItem item)
		{
		// Builds "title (album, artist, year)" using only the non-empty parts. For example title
		// "Anthem", no album, artist "Choir", year "1990" gives "Anthem (Choir, 1990)". A remote
		// item adds its URL after a space, and an item without a title uses its URL alone.
		String text = "";
        if (item != null)
			{
            String title = item.title;
            if (title != null && title.length() > 0)
				{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				text = title;
				if (hasAlbum || hasArtist || hasYear)
					{
					text += " (";

					if (hasAlbum)
						{
						text += album;
						if (hasArtist)
							text += ", " + artist;
						if (hasYear)
							text += ", " + year;
						}
					else if (hasArtist)
						{
						text += artist;
						if (hasYear)
							text += ", " + year;
						}
					else if (hasYear)
						{
						text += year;
						}
					text += ")";
					}

				if (item.isRemote())
					{
					if (text.length() > 0)
						text += " ";
					text += item.url;
					}
            	}
            else
		    	{
                String url = item.url;
			    if (url != null && url.length() > 0)
				    {
                    text = item.url;
			    	}
		    	}
			}

		// An empty text stays empty, so callers fall back to the app name.
		return text.length() == 0 ? text : getString(R.string.listening_to, text);
		}

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxAge The maximum age in milliseconds for the playlist file.
     */
    private void loadPlaylist(long maxAge)
     	{
		// Results come back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
		// broadcasts. The file name must match the one used by savePlaylistToFile and
		// expandPlaylist.
		Intent intent = new Intent("com.welmelix.anthemes.pochinki.Audio486582.PlaylistManager.action.LOAD", null,
				this, Audio486582_PlaylistManager.class);
    	intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILENAME", "Audio486582_playlist.json");
    	intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
   		startService(intent);
     	}

	/**
	 * Creates and displays the track info dialog.
	 *
	 * @param item The track for which to display info.
	 * @param metadata Metadata for the track, or <code>null</code> if none available.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
		{
		// May be called from a metadata task callback, so the shared fields are cleared at once
		// and all dialog work is posted to the main thread.
		infoTask = null;
		trackInfoItem = null;
		if (mainHandler != null)
			{
			mainHandler.post(new Runnable()
				{
				@Override
				public void run()
					{
		            // The progress dialog is removed, not just dismissed, so the next request gets
		            // a new one from onCreateDialog.
		            removeDialog(PROGRESS_DIALOG);

					String shoutcast = "";
					// StreamMetadata.empty() is compared by identity, as the "no metadata" value.
					if (metadata != null && metadata != StreamMetadata.empty())
						{
						String crlf = System.getProperty("line.separator");
						// With a stream title present, the dialog title becomes the track title, a
						// blank line, then the stream title.
						trackInfoTitle = metadata.getStreamTitle().length() > 0 ?
								item.title + crlf + crlf + metadata.getStreamTitle() :
								item.title;

						// Any non-zero online value counts as online. The listener, peak, maximum
						// and bitrate lines follow, one per line separator.
						shoutcast = getString(metadata.online != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline) + crlf +
								getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners) + crlf +
								getString(R.string.metadata_peak_listeners,
								metadata.peakListeners) + crlf +
								getString(R.string.metadata_max_listeners,
								metadata.maxListeners) + crlf +
								getString(R.string.metadata_bitrate,
								metadata.bitrate);
						}
					else
						{
						trackInfoTitle = item.title;
						}

					// Album, artist and year are cleared, so onPrepareDialog hides those sections
					// for this dialog.
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
		    		// A new dialog always opens at the top; only a restored one uses a saved
		    		// offset.
		    		trackInfoScrollY = 0;
		    		showingTrackInfo = true;
		    		// showDialog leads to onPrepareDialog, which copies the fields above into the
		    		// views, so they must be set before this call.
		    		showDialog(TRACK_INFO_DIALOG);
		            isNewHtml(item.url);
					}
				});
			}
		}

	/**
	 * Set player repeat mode and display a toast message with the specified message,
	 * if not <code>null</code> or empty.
	 *
	 * @param repeatMode the repeat mode.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message)
		{
		// The mode goes to the service and the playlist, then the indicators read it back from the
		// preference. The preference is written after updateIndicators, so the indicators show the
		// stored value rather than the new one.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
   		if (playlist != null)
   			playlist.repeatMode = repeatMode;
   		updateIndicators();

   		SharedPreferences prefs = getSharedPreferences("com.welmelix.anthemes.pochinki.SoundBoardActivity",
   				Context.MODE_PRIVATE);
   		if (prefs != null)
   			{
   			SharedPreferences.Editor editor = prefs.edit();
   			if (editor != null)
   				{
   				editor.putString("REPEAT_MODE", repeatMode.name());
   				// commit writes synchronously, so getRepeatMode sees the new value as soon as this
   				// returns.
   				editor.commit();
   				}
   			}

   		if (message != null && message.length() > 0)
			{
   	        if (message != null && message.length() > 0)
   	        	{
   				// Show message
   				if (toast == null)
   					{
    				toast = Toast.makeText(Audio486582.this, "", Toast.LENGTH_SHORT);
   					}
   				if (toast != null)
   					{
   					toast.setText(message);
   					toast.show();
   					}
   	        	}
			}
		}

	/**
	 * Sets the shuffle mode of the playlist (a new play order when shuffling), keeps it in the
	 * PLAYLIST_MODE preference that getShuffleMode reads, and shows the message if any.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message)
		{
		// Each switch to SHUFFLE makes a new order; SEQUENTIAL only changes the flag.
		if (playlist != null)
			{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
			}
		// Written with commit, so getShuffleMode (and updateIndicators just after) see the new
		// value at once.
		getSharedPreferences("com.welmelix.anthemes.pochinki.SoundBoardActivity", Context.MODE_PRIVATE)
				.edit().putString("PLAYLIST_MODE", shuffleMode.name()).commit();
		updateIndicators();
		if (message != null)
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}

	/**
	 * Shows the shuffle and repeat modes on their indicators: amber when on, grey when off.
	 */
	private void updateIndicators()
		{
		// Both indicators read the stored preferences through the getters, not the playlist
		// fields.
		ImageView view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null)
			view.setColorFilter(getShuffleMode() == ShuffleMode.SHUFFLE ? 0xFFFFC107 : 0xFF9E9E9E);
		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
			{
			RepeatMode repeatMode = getRepeatMode();
			// ONE_TRACK swaps the icon to the repeat-one image, while OFF and ALL_TRACKS share the
			// plain repeat icon and differ only in tint.
			view.setImageResource(repeatMode == RepeatMode.ONE_TRACK ?
					R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
			view.setColorFilter(repeatMode != RepeatMode.OFF ? 0xFFFFC107 : 0xFF9E9E9E);
			}
		}

	/**
	 * Shows the service's state in the music controls: the title, play or pause, the seek bar
	 * and time (updated each second while playing), and the time blinking while paused.
	 */
	private void updatePlayerState()
		{
		// Playback is shown only when the service plays this playlist; with another playlist the
		// controls show play, and the seek bar is disabled.
		boolean current = isPlayingPlaylist();
		boolean playing = current && audioService.isPlaying();
		findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
		findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		seekBar.setEnabled(current);
		if (current && audioService.hasCurrentTrack())
			{
			setStatusText(audioService.getNowPlayingText());
			// A negative duration from the service is clamped to 0, which keeps the bar's maximum
			// valid.
			seekBar.setMax(Math.max(audioService.getDuration(), 0));
			}
		if (current)
			{
			// Pending updater posts are removed before the immediate run, so only one chain of
			// 1000 ms updates exists at a time.
			seekBar.removeCallbacks(progressUpdater);
			progressUpdater.run();
			}
		// Blinking starts once on entering the paused state; the running flag keeps repeated calls
		// from posting it twice.
		if (current && audioService.isPaused())
			{
			if (!blinkHandler.running)
				{
				blinkHandler.handler.postDelayed(blinkHandler.runnable, blinkHandler.delayMillis);
				blinkHandler.running = true;
				}
			}
		else if (blinkHandler.running)
			{
			blinkHandler.handler.removeCallbacks(blinkHandler.runnable);
			blinkHandler.running = false;
			blinkVisible = false;
			if (currentTimeView != null)
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}

	/**
	 * Reconciles the cache records with the playlist and the player in the background, replacing
	 * a sync still running.
	 */
	private void syncCache()
		{
		// Both the cache service and a playlist are needed. A sync still running is cancelled, and
		// a new task is made because an AsyncTask can be executed only once.
		if (cacheService == null || playlist == null)
			return;
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		// The task reads the activity through this field, so it must be set before execute.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
		}

    /**
     * Display a permission explanation dialog.
     *
     * @param message The message to show.
     * @param clickListener The click listener for the dialog.
     * @param cancelListener The cancel listener for the dialog.
     */
    private void showPermissionDialog(String message,
    		DialogInterface.OnClickListener clickListener,
    		DialogInterface.OnCancelListener cancelListener)
    	{
        // Both buttons share one click listener, which tells them apart by the button constant it
        // receives.
        new AlertDialog.Builder(this)
        		.setMessage(message)
        		.setPositiveButton(android.R.string.ok, clickListener)
        		.setNegativeButton(android.R.string.cancel, clickListener)
        		.setOnCancelListener(cancelListener)
        		.create()
        		.show();
   	    }

    /**
     * Determines whether the specified URL is not the same as the last bad one.
     * @param url The URL to check.
     * @return Whether the URL is not the same as the last bad one.
     */
    private boolean isNewHtml(String url)
    	{
        // Null never counts as new. A URL equal to lastBadHtml is skipped, and a null lastBadHtml
        // lets every non-null URL through.
        return url != null && !url.equals(lastBadHtml);
    	}

	/**
	 * Asks the user to grant the write settings permission in the Settings screen.
	 * The pending type and position are used when returning from it.
	 */
	private void requestWriteSettingsPermission(int type, int position)
		{
		// The pending values are kept while the user is in Settings, and onActivityResult uses
		// them when the user comes back.
		pendingType = type;
		pendingPosition = position;

		DialogInterface.OnClickListener clickListener =
				new DialogInterface.OnClickListener()
					{
					@Override
					public void onClick(DialogInterface dialog, int which)
						{
						switch(which)
							{
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								{
								pendingType = -1;
								pendingPosition = -1;
								break;
								}

							// Opens the system screen where the user grants this package the right
							// to modify settings. Code 50 keeps its result apart from the
							// permission request codes 1 to 3.
							case DialogInterface.BUTTON_POSITIVE:
								{
								Intent intent =
										new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.welmelix.anthemes.pochinki"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
								}
							}
						}
					};

	  	DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener()
			  			{
		  		  		@Override
		  		  		public void onCancel(DialogInterface dialog)
		  		  			{
		  		  			pendingType = -1;
		  		  			pendingPosition = -1;
		  		  			}
		  		  		};

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				clickListener, cancelListener);
		}

	/**
	 * Sets the status text displayed adjacent to the current track name.
	 */
	private void setStatusText(String status)
		{
		// Stored so onSaveInstanceState can keep it across recreation, even when the title view is
		// not found.
		this.statusText = status;
		if (trackTitleView == null)
			trackTitleView = ((TextView)findViewById(R.id.track_title));
		if (trackTitleView != null)
			trackTitleView.setText(status);
		}

	/**
	 * Sets the current playback time text.
	 */
	private void setCurrentTimeText(String text)
		{
		if (currentTimeView == null)
			currentTimeView = ((TextView)findViewById(R.id.time_current));
		if (currentTimeView != null)
			currentTimeView.setText(text);
		}

	/**
	 * Whether the named cached file exists.
	 */
	private boolean cachedFileExists(String fileName)
		{
		// A cached file only counts while the cache service is bound. The file name is used as a
		// path as is.
		return cacheService != null && fileName != null && fileName.length() > 0 &&
				new File(fileName).exists();
		}

	/**
	 * Play the specified track.
	 */
	private void playTrack(int itemIndex)
		{
        // The playlist's current index moves even when nothing can be played, so the list shows
        // the selection.
        if (playlist != null)
        	playlist.setCurrentIndex(itemIndex);

        AudioItem item = null;
   		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
   		if (adapter != null)
   			item = (AudioItem)adapter.getItem(itemIndex);

		// The play request is sent only with a service and an item at that adapter position. It
		// carries the index, and the service receives our playlist with auto-advance off first.
		if (item != null && audioService != null)
			{
			audioService.setPlaylist(playlist);
	        audioService.playerType = 1;
	        audioService.setAutoAdvance(false);
	    	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    	intent.putExtra("com.welmelix.anthemes.pochinki.extra.TRACK_INDEX", itemIndex);
	        startService(intent);

			// Cleared so the next setStatusText looks the title view up again.
			trackTitleView = null;
	    	// If not yet bound, binding uses the play intent and serviceStarted records that a
	    	// bind is outstanding, which onStop later undoes.
	    	if (!serviceBound)
				{
		    	serviceStarted = true;
		        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}

	/**
	 * Sets the selected item as a sound of the specified type.
	 *
	 * @param position			The position of the item, in the current playlist.
	 * @param ringtoneType		The sound type.
	 */
	private void setAsSound(int position, int ringtoneType)
		{
		// The checks run in order: storage mounted, playlist present, valid item, not a stream,
		// and for ringtones a phone-capable device. Each failure shows its own long toast and
		// stops.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
			{
			if (playlist != null)
	        	{
            	AudioItem item = null;
            	if (playlist.isValidIndex(position))
            		item = playlist.getItem(position);

            	if (item != null)
					{
					if (item.type.isStream())
						{
				  	   	// Warn user that stream-only URLs can't be used as sounds.
			    		Toast.makeText(Audio486582.this,
			    				getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
			    				Toast.LENGTH_LONG).show();
						return;
						}

		    		// Only ringtones need telephony; notification and alarm sounds are allowed on
		    		// devices without it.
		    		if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
	    				{
    				   	// Warn user that Wi-Fi devices can't be used as phones.
	    				Toast.makeText(Audio486582.this,
	    					R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		    			return;
		    			}

	        		// The item, the playlist folder and the RingtoneManager type go to
	        		// SetRingtoneService, which does the actual work.
	        		Intent intent = new Intent(Audio486582.this, SetRingtoneService.class);
			    	intent.putExtra("com.welmelix.anthemes.pochinki.SetRingtoneService.AUDIO_ITEM", item);
			    	intent.putExtra("com.welmelix.anthemes.pochinki.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			    	intent.putExtra("com.welmelix.anthemes.pochinki.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			    	startService(intent);
					}
            	else
            		Toast.makeText(Audio486582.this,
            		R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        	}
			else
				Toast.makeText(Audio486582.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		else
			Toast.makeText(Audio486582.this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}

	/**
	 * Returns the name of the sound type.
	 *
	 * @param ringtoneType The sound type.
	 *
	 * @return The name of the sound type.
	 */
	private String getSoundTypeName(int ringtoneType)
		{
		// Only the three RingtoneManager types used in this activity are accepted; any other value
		// throws IllegalArgumentException.
		switch (ringtoneType)
			{
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			}
		}

	/**
	 * Returns the name of the event.
	 *
	 * @return The name of the event.
	 */
	private static String getEventName()
		{
		// Returns "soundboard_event".
		return "Soundboard".toLowerCase() + "_event";
		}

	/**
     * Expands this activity's playlist from its resources and saves it afterwards.
     */
    private void expandPlaylist()
    	{
    	// A playlist shell with this activity's ID, source, current modes and class name is stored
    	// in the manager's static slot before the service starts.
    	Intent intent = new Intent("com.welmelix.anthemes.pochinki.Audio486582.PlaylistManager.action.EXPAND", null,
    			getApplicationContext(), Audio486582_PlaylistManager.class);

		Expander builder = new Expander(this);
		builder.playlistId = "Audio486582/playlist_918524_797311_486582";
		builder.source = PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
		Audio486582_PlaylistManager.setLoadedPlaylist(builder.build());

        // The four resource arrays (files, titles, descriptions, types) are passed by ID. With the
        // save flag set, the manager also writes the expanded list to the same file that
        // loadPlaylist reads.
        intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILES_RES_ID",
        		R.array.Audio486582_track_files);
        intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.TITLES_RES_ID",
        		R.array.Audio486582_track_titles);
        intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        		R.array.Audio486582_track_descriptions);
        intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        		R.array.Audio486582_track_types);
		intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILENAME", "Audio486582_playlist.json");
		intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
		startRefreshIndicator();
    	}

    /**
     * Updates the list.
     */
    void updateList()
    	{
        // The adapter is created on the first call and reused afterwards, with only its playlist
        // swapped.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            {
	    	recyclerView.setAdapter(new AudioListAdapter(this,
					this, this, playlist, R.layout.audio_list_row_audio486582));
            }
        else
        	{
        	AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        	if (adapter != null)
        		adapter.setPlaylist(playlist);
        	}

		// The list scrolls back to the item saved by saveListIndex, or to the top (0) if nothing
		// was saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
        	{
			int prevIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(prevIndex);
        	}

        // Start the track after the adapter has been updated.
        if (playlist != null && audioService != null)
        	{
            // Auto-play starts only if the service is stopped, or paused on a different playlist.
            // For example, a service paused on this same playlist is left paused and the requested
            // track is dropped.
            if (autoPlayTrack >= 0)
            	{
            	boolean currentGroup = playlist.isSameAs(audioService.getPlaylist());
            	if (audioService.isStopped() ||
            			(audioService.isPaused() && !currentGroup))
            		playTrack(autoPlayTrack);
            	autoPlayTrack = -1;
            	}
            else if (!autoStartPending)
            	{
            	return;
            	}
        	else
				{
            	boolean currentGroup = playlist.isSameAs(audioService.getPlaylist());
            	if (audioService.isStopped() ||
            			(audioService.isPaused() && !currentGroup))
            		playTrack(FIRST_TRACK);
				}
    		autoStartPending = false;
        	}
    	}

    /**
     * Returns the player repeat mode setting.
     * @return The repeat mode.
     */
    private RepeatMode getRepeatMode()
    	{
    	// Reads REPEAT_MODE from the shared soundboard preferences with OFF as the default.
    	// RepeatMode.valueOf throws for an unknown stored name rather than returning null.
    	RepeatMode repeatMode = null;
   		SharedPreferences prefs = getSharedPreferences("com.welmelix.anthemes.pochinki.SoundBoardActivity",
   				Context.MODE_PRIVATE);
		if (prefs != null)
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		if (repeatMode == null)
			{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = RepeatMode.OFF;
			}
    	return repeatMode;
    	}

    /**
     * Returns the shuffle mode setting.
     * @return The shuffle mode.
     */
    private ShuffleMode getShuffleMode()
    	{
    	// Reads PLAYLIST_MODE with SEQUENTIAL as the default, from the same preference file that
    	// setShuffleMode writes.
    	ShuffleMode shuffleMode = ShuffleMode.valueOf(getSharedPreferences(
    			"com.welmelix.anthemes.pochinki.SoundBoardActivity", Context.MODE_PRIVATE)
    			.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null)
			{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
    	return shuffleMode;
    	}

    /**
     * Saves current list position.
     */
    private void saveListIndex()
    	{
    	// Stores the first fully visible row, or 0 when none is fully visible, in this activity's
    	// own preferences, where updateList reads it back.
    	if (layoutManager != null)
    		{
	        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
	        if (position == RecyclerView.NO_POSITION)
	            position = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	    	if (prefs != null)
	    		{
	    		SharedPreferences.Editor editor = prefs.edit();
	    		if (editor != null)
	    			{
	     			editor.putInt("listIndex", position);
	    			editor.commit();
	    			}
	    		}
    		}
    	}

    /**
     * Returns whether the playlist managed by this activity is being played.
     *
     * @return Whether the playlist is being played.
     */
    private boolean isPlayingPlaylist()
    	{
    	// The common test for "this screen owns playback": it needs a service, a playlist, and the
    	// service's playlist being the same as ours.
    	return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    	}

	/**
	 * Returns whether the app can modify system settings. On platforms before
	 * Marshmallow, returns true.
	 */
    private boolean canWriteSettings()
    	{
		// Before Android 6.0 (API 23) the right to modify settings is granted at install, so no
		// runtime check is needed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				Settings.System.canWrite(this) : true;
    	}

    /**
     * Returns whether the device is capable of acting as a phone.
     *
     * @return Whether the device is capable of acting as a phone.
     */
	private boolean isPhoneCapable()
		{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as phone capable, so only a reported PHONE_TYPE_NONE
		// blocks ringtones.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

    /**
     * Starts the refresh indicator, or marks it to be started once the action item exists.
     */
	private void startRefreshIndicator()
		{
		// Before the options menu exists there is no refresh item, so the request is recorded in
		// progressPending and onCreateOptionsMenu starts the spinner later.
		boolean progress = false;
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		else
			progress = true;
		progressPending = progress;
		}

	/**
	 * Stops the refresh indicator.
	 */
	void stopRefreshIndicator()
		{
		// Clearing progressPending keeps a later menu creation from bringing back a stopped
		// spinner.
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);

		progressPending = false;
		}

	/**
	 * Saves current playlist to file.
	 */
	private void savePlaylistToFile()
		{
    	// The current playlist goes through the manager's static slot, not the intent, so it must
    	// be set before startService.
    	Intent intent = new Intent("com.welmelix.anthemes.pochinki.Audio486582.PlaylistManager.action.SAVE", null,
    			this, Audio486582_PlaylistManager.class);
    	intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILENAME", "Audio486582_playlist.json");

    	Audio486582_PlaylistManager.setLoadedPlaylist(playlist);

    	startService(intent);
		}

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		// The layout comes from setContentView(), called by the base class, so the views found
		// below must exist by the time super.onCreate returns.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio486582_activity_title);

		// The music controls are inflated into their stub; this activity handles their clicks.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
			{
			stub.setLayoutResource(R.layout.music_controls);
			stub.inflate();
			}
		// Each of the seven control IDs must exist in the inflated controls, since the result of
		// findViewById is used without a null check.
		for (int viewId : new int[] {R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next,
				R.id.indicator_shuffle, R.id.indicator_repeat})
			findViewById(viewId).setOnClickListener(this);
		updateIndicators();
		((SeekBar)findViewById(R.id.seekbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
				{
				// Only a drag by the user seeks, and only while the service plays this playlist.
				if (fromUser && isPlayingPlaylist())
					{
					audioService.seekTo(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {}
			});

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The app-name resource is resolved only once; the share actions use it as a fallback when
		// there is no track text.
		if (appResId == -1)
			appResId = ResourceHelper.getDefaultTitleId(this);

		// True if the track info dialog was showing or a metadata fetch was under way when the
		// state was saved; it picks a zero maximum age for the load below.
		boolean restoringTrackInfo;
		if (savedInstanceState != null)
			{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// The keys here must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setStatusText(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			}
		else
			restoringTrackInfo = false;

		Intent intent = getIntent();
		if (intent != null)
			{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
		// The auto-start flag is reset on each creation, so only an AutoPlayTrack extra can start
		// playback automatically.
		autoStartPending = false;

		// If the manager is already loading or expanding, no new request is sent; its broadcast
		// delivers the list instead.
		if (!Audio486582_PlaylistManager.isLoadingOrExpanding(this))
			{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio486582_track_types,
					R.array.Audio486582_track_files);
			if (playlistExpandable)
				{
				needRefreshAction = true;
				// A saved playlist younger than one day (86400000 ms = 24 × 60 × 60 × 1000) is
				// accepted normally; while track info is being restored the maximum age is 0.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
				}
			else
				{
				// A non-expandable playlist is built synchronously from the resource arrays, so
				// the list fills with no broadcast round trip.
				Expander builder = new Expander(this);
				builder.playlistId = "Audio486582/playlist_918524_797311_486582";
				Expander trackBuilder = builder.loadResources(this, R.array.Audio486582_track_files,
						R.array.Audio486582_track_titles, R.array.Audio486582_track_descriptions,
						R.array.Audio486582_track_types);
				trackBuilder.source = PlaylistSource.MANUAL;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.className = getClass().getName();
				playlist = trackBuilder.build();
				updateList();
				}
			}
		else
			{
			// On recreation the expandable flags came from the bundle, so they are recomputed only
			// on a fresh start.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio486582_track_types, R.array.Audio486582_track_files);
			if (Audio486582_PlaylistManager.isExpanding(this))
				startRefreshIndicator();
			}

		// Hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// This rotation is the baseline that onPause compares against.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		}

	@Override
    public boolean onCreateOptionsMenu(Menu menu)
		{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		// The share item is forced into the app bar with its own icon, or removed when the share
		// action is off.
		if (showShareAction)
			{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
				{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
					{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
					}
				}
			}
		else
			menu.removeItem(R.id.share);

		// The refresh item is kept only for expandable playlists; a spinner requested before the
		// menu existed is started now.
		if (needRefreshAction)
			{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
				startRefreshIndicator();
			}
		else
			{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
			}

		return super.onCreateOptionsMenu(inflater, menu, false);
		}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
		{
		// Checks the menu entries that match the stored modes, so the menu follows changes made
		// through the indicators.
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null)
			{
			SubMenu repeatSubMenu = repeatMenu.getSubMenu();
			if (repeatSubMenu != null)
				{
				RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode)
					{
					case ONE_TRACK: {id = R.id.repeat_mode_single; break;}
					case ALL_TRACKS: {id = R.id.repeat_mode_all; break;}
					default: break;
					}
				MenuItem repeatItem = repeatSubMenu.findItem(id);
				if (repeatItem != null)
					repeatItem.setChecked(true);
				}
			}

		MenuItem shuffleItem = menu.findItem(getShuffleMode() == ShuffleMode.SHUFFLE ?
				R.id.shuffle_mode_on : R.id.shuffle_mode_off);
		if (shuffleItem != null)
			shuffleItem.setChecked(true);

		return super.onPrepareOptionsMenu(menu);
		}

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    	{
        boolean handled = false;
        int id = item.getItemId();

        switch (id)
        	{
			// The list position is saved before re-expanding, so updateList can scroll back to it
			// once PLAYLIST_EXPANDED arrives.
			case R.id.refresh:
            	// Save list position and refresh the playlist.
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
				handled = true;
            	break;

			case R.id.stop:
        	    if (audioService != null)
        	    	{
	    		    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        	    	}
        		handled = true;
                break;

			case R.id.goto_current_track:
		    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			   	handled = true;
                break;

        	case R.id.share:
        		{
        		// The share text comes from the service's now-playing text, skipped if it equals
        		// the no_track string, plus the URL for a remote item. Without a current service
        		// track, the playlist's current item is used, and with no text at all the app
        		// name.
        		String text = "";
        		if (audioService != null && audioService.hasCurrentTrack())
	        		{
	        		String statusText = audioService.getNowPlayingText();
	        		if (statusText != null && statusText.length() > 0 &&
	        				!statusText.equals(getString(R.string.no_track)))
	        			text = getString(R.string.listening_to, statusText);

	    			AudioItem audioItem = audioService.getCurrentItem();
	    			if (audioItem != null && audioItem.isRemote())
	    				{
	    				if (text.length() > 0) text += " ";
	    				text += audioItem.url;
	    				}
	        		}
        		else if (playlist != null && playlist.getCurrentIndex() != -1)
        			{
	        		text = getListeningText(playlist.getCurrentItem());
        			}

			    String listeningTo = text.length() == 0 ?
			    		getString(R.string.listening_to, ResourceHelper.getAppName(this, appResId)) :
			    		text;

			    Intent sendIntent = new Intent(Intent.ACTION_SEND);
			    sendIntent.setType("text/plain");
			    sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(sendIntent);

			   	handled = true;
                break;
        		}

			// Repeat changes are handled only when a playlist exists; otherwise the item falls
			// through to super.
			case R.id.repeat_mode_all:
            	if (playlist != null)
            		{
            		setRepeatMode(RepeatMode.ALL_TRACKS, null);
            		handled = true;
            		}
                break;
			case R.id.repeat_mode_single:
            	if (playlist != null)
            		{
            		setRepeatMode(RepeatMode.ONE_TRACK, null);
            		handled = true;
            		}
                break;
			case R.id.repeat_mode_off:
            	if (playlist != null)
            		{
            		setRepeatMode(RepeatMode.OFF, null);
            		handled = true;
            		}
                break;
			// The shuffle cases leave handled false, so the item is also passed to
			// super.onOptionsItemSelected.
			case R.id.shuffle_mode_off:
				{
				ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
            	break;
				}
			case R.id.shuffle_mode_on:
				{
				ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
            	break;
				}
			default:
				break;
        	}

        if (!handled)
        	if (super.onOptionsItemSelected(item))
        		handled = true;

        return handled;
		}

	/**
	 * Initializes new content ad.
	 */
	@Override
    public void onDelayedAdLoad()
		{
     	super.onDelayedAdLoad();

     	AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		}

    @Override
    public boolean onContextItemSelected(MenuItem item)
       	{
       	// Entries added in onCreateItemContextMenu use the list position as item ID and the action
       	// as group ID; an ID of -1 marks an ad entry.
       	int id = item.getItemId();

       	// Check if this item is an ad before allowing any operation.
       	if (id == -1)
       		return super.onContextItemSelected(item);

        int categoryId = item.getGroupId();

        // Track info records the item and shows the progress dialog; onPrepareDialog then starts
        // the fetch.
        if (categoryId == MAIN_MENU_TRACK_INFO)
        	{
        	if (playlist != null)
        		{
        		AudioItem audioItem = playlist.getItem(id);
        		if (audioItem != null)
        			{
        			trackInfoItem = audioItem;
        			showDialog(PROGRESS_DIALOG);
        			}
        		}
        	return true;
        	}

        switch (categoryId)
        	{
        	// Each sound type first needs the right to modify settings (through Settings), then
        	// storage write permission in setWithPermission. A disabled type is still consumed.
        	case RINGTONE_MENU_SET_RINGTONE:
				if (allowRingtone)
					{
		       		if (canWriteSettings())
		    			setWithPermission(RINGTONE_MENU_SET_RINGTONE, id);
		       		else
		       			requestWriteSettingsPermission(RINGTONE_MENU_SET_RINGTONE, id);
					}
				return true;

        	case RINGTONE_MENU_SET_NOTIFICATION_SOUND:
				if (allowNotification)
					{
			   		if (canWriteSettings())
						setWithPermission(RINGTONE_MENU_SET_NOTIFICATION_SOUND, id);
			   		else
		       			requestWriteSettingsPermission(RINGTONE_MENU_SET_NOTIFICATION_SOUND, id);
					}
				return true;

        	case RINGTONE_MENU_SET_ALARM_SOUND:
				if (allowAlarm)
					{
			   		if (canWriteSettings())
						setWithPermission(RINGTONE_MENU_SET_ALARM_SOUND, id);
			   		else
		       			requestWriteSettingsPermission(RINGTONE_MENU_SET_ALARM_SOUND, id);
					}
				return true;

        	case SHARE_MENU_SHARE:
        		{
				if (allowShare)
					{
		            Intent intent = null;
		            if (playlist != null)
		            	{
		            	AudioItem audioItem = playlist.getItem(id);
		            	if (audioItem != null)
		            		{
		            		String text = getListeningText(audioItem);
		            		String listeningTo = text.length() == 0 ?
		       		    	    getString(R.string.listening_to, ResourceHelper.getAppName(this, appResId)) :
		       		    	    text;
		       		        intent = new Intent(Intent.ACTION_SEND);
		       		        intent.setType("text/plain");
		       		        intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
		            		}
		            	else
		        		    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		            	}
		            else
		        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

		            if (intent != null)
		            	startActivity(intent);
					}
				return true;
        		}

			// Downloads a non-stream, downloadable item and plays it when done. A PendingIntent to
			// AudioService carries the index, player type 1, playlist ID, manager prefix, title,
			// and a nested PendingIntent that reloads the saved playlist.
			case MAIN_MENU_START_CACHED:
		        if (playlist != null)
				    {
			        AudioItem audioItem = playlist.getItem(id);
		            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream())
                        {
    	           	  	// The two PendingIntents use separate generated request codes, so the
    	           	  	// reload and play intents are not merged into one by the system.
    	           	  	int requestId = NotificationIdGenerator.next();
       			       	Playlist currentPlaylist = playlist;
       			       	String trackTitle = audioItem.title;

    			   		// Play the track once the cache download is complete.
    			   		Intent playCacheService = new Intent("com.welmelix.anthemes.pochinki.audio.action.PLAY",
    			   				null, this, AudioService.class);
    			   		playCacheService.putExtra("com.welmelix.anthemes.pochinki.extra.TRACK_INDEX", id);
    			   		playCacheService.putExtra("com.welmelix.anthemes.pochinki.extra.PLAYER_TYPE", 1);
    			   		if (currentPlaylist != null)
    			   			playCacheService.putExtra("com.welmelix.anthemes.pochinki.extra.PLAYLIST_ID",
    			   					currentPlaylist.id);
    			   		playCacheService.putExtra("com.welmelix.anthemes.pochinki.extra.PLAYLIST_MANAGER_PREFIX",
    			   				Audio486582_PlaylistManager.getActionPrefix());
    			   		if (trackTitle != null && !trackTitle.isEmpty())
    			   			playCacheService.putExtra("com.welmelix.anthemes.pochinki.extra.TITLE", trackTitle);

    			   		Intent loadIntent = Audio486582_PlaylistManager.buildLoadIntent(this,
    			   				"Audio486582_playlist.json");
    			   		playCacheService.putExtra("com.welmelix.anthemes.pochinki.extra.PLAYLIST_LOAD_INTENT",
    			   				PendingIntent.getService(this, NotificationIdGenerator.next(), loadIntent, 0));

    			   		PendingIntent playCacheIntent = PendingIntent.getService(this, requestId,
    			   				playCacheService, 0);
    			   		if (playCacheIntent != null)
    			   			{
    			   			// A bound cache service gets the call directly; otherwise the download
    			   			// is started by intent with autoplay on and the play PendingIntent
    			   			// attached.
    			   			if (cacheService != null)
    			   				{
    			   				cacheService.download(audioItem.url, false, true, playCacheIntent);
    			   				}
    			   			else
    			   				{
    			   				Intent cacheServiceIntent = new Intent(
    			   						"com.welmelix.anthemes.pochinki.AudioCache.action.DOWNLOAD", null,
    			   						getApplicationContext(), AudioCacheService.class);
    			   				cacheServiceIntent.putExtra("com.welmelix.anthemes.pochinki.extra.FROM_URI", audioItem.url);
    			   				cacheServiceIntent.putExtra("com.welmelix.anthemes.pochinki.extra.AUTOPLAY", true);
    			   				cacheServiceIntent.putExtra("com.welmelix.anthemes.pochinki.extra.AUTOPLAY_INTENT",
    			   						playCacheIntent);
    			   				startService(cacheServiceIntent);
    			   				}
    			   			getEventName();
    			   			getActivityTitleForAnalytics();
    			   			return true;
    			   			}

    			   		Toast.makeText(this, R.string.error_unable_to_start_audio_service,
    			   				Toast.LENGTH_LONG).show();
    			   		return true;
                        }
				    }
				return true;

			case MAIN_MENU_DOWNLOAD_TO_CACHE:
				if (playlist != null)
					{
					AudioItem audioItem = playlist.getItem(id);
					// Same eligibility as the cached play above; the download is just stored, with
					// autoplay off when sent by intent.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream())
						{
						if (cacheService != null)
							{
							cacheService.downloadCache(audioItem.url);
							return true;
							}
						Intent cacheServiceIntent = new Intent(
								"com.welmelix.anthemes.pochinki.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						cacheServiceIntent.putExtra("com.welmelix.anthemes.pochinki.extra.FROM_URI", audioItem.url);
						cacheServiceIntent.putExtra("com.welmelix.anthemes.pochinki.extra.AUTOPLAY", false);
						startService(cacheServiceIntent);
						return true;
						}
					}
				return true;

			case MAIN_MENU_CANCEL_DOWNLOAD:
				// Cancelling needs the bound service; without it the item is consumed and nothing
				// happens.
				if (playlist != null && cacheService != null)
					{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
						{
						cacheService.cancelDownload(audioItem.url);
						return true;
						}
					}
				return true;

			case MAIN_MENU_PLAY:
			case MAIN_MENU_START_LIVE:
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			case MAIN_MENU_PAUSE:
				// Pause and stop act only on the track that the service is currently playing from
				// this playlist; other rows are ignored.
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
					{
					audioService.playerType = 1;
					audioService.setAutoAdvance(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
					}
				return true;

			case MAIN_MENU_STOP:
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
					{
					audioService.playerType = 1;
					audioService.setAutoAdvance(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
					}
				return true;

			case MAIN_MENU_RESET_PROGRESS:
				if (audioService != null && playlist != null)
					{
					boolean updated = false;
					// The current track also seeks to 0 in the player. Otherwise only the cached
					// progress is reset, which needs the bound cache service.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
						{
						audioService.playerType = 1;
						audioService.setAutoAdvance(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress(playlist.getUrl(id), 0);
						updated = true;
						}
					else if (cacheService != null)
						{
						cacheService.setProgress(playlist.getUrl(id), 0);
						updated = true;
						}

					if (updated)
						{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							{
							adapter.notifyDataSetChanged();
							return true;
							}
						}
					}
				return true;

			case MAIN_MENU_DELETE_CACHE:
				if (playlist != null)
					{
					// Deletion goes to the bound cache service if present, otherwise by a DELETE
					// intent for the item's URL.
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
						{
						if (cacheService != null)
							{
							cacheService.deleteCache(audioItem.url);
							return true;
							}
						Intent cacheServiceIntent = new Intent(
								"com.welmelix.anthemes.pochinki.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						cacheServiceIntent.putExtra("com.welmelix.anthemes.pochinki.extra.FROM_URI", audioItem.url);
						startService(cacheServiceIntent);
						return true;
						}
					}
				return true;

			default:
				return super.onContextItemSelected(item);
        	}
       	}

    @Override
    public void onItemClick(int position)
    	{
        // Negative positions (no row) are ignored.
        if (position < 0)
        	return;

    	playTrack(position);

    	getEventName();
    	getActivityTitleForAnalytics();
    	}

	@Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    	{
        // Every entry below uses the row position as its item ID, which onContextItemSelected uses
        // to look up the item.
        if (playlist == null || !playlist.isValidIndex(position))
        	return;

        AudioItem item = playlist.getItem(position);
        if (item != null)
        	{
        	menu.setHeaderTitle(item.title);
        	menu.add(MAIN_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        	}
        else
        	menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Allow setting audio item as ringtone only if phone is capable.
		if (allowRingtone && isPhoneCapable())
		    menu.add(RINGTONE_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

 		if (allowNotification)
  	    	menu.add(RINGTONE_MENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

 		if (allowAlarm)
 			menu.add(RINGTONE_MENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

  		if (allowShare)
  			menu.add(SHARE_MENU_SHARE, position, 0, R.string.audio_context_menu_share);

		// Playback and download entries, offered where onContextItemSelected acts on them.
		if (item != null)
			{
			// Current means the service plays this playlist and this row is its current track.
			// Pause and stop appear only then and when the service is not stopped.
			boolean current = isPlayingPlaylist() && playlist.isCurrentIndex(position);
			boolean cached = cacheService != null && cacheService.isCached(item.url);
			if (item.type.isStream())
				menu.add(MAIN_MENU_START_LIVE, position, 0, R.string.audio_context_menu_start_live);
			else
				menu.add(MAIN_MENU_PLAY, position, 0, R.string.audio_context_menu_play);
			if (current && !audioService.isStopped())
				{
				menu.add(MAIN_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
				menu.add(MAIN_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
				}
			if (current || cached)
				menu.add(MAIN_MENU_RESET_PROGRESS, position, 0, R.string.audio_context_menu_reset_progress);
			// Cache entries are exclusive: a cached item offers delete, a pending download offers
			// cancel, and a downloadable non-stream item offers cached play and download.
			if (cached)
				menu.add(MAIN_MENU_DELETE_CACHE, position, 0, R.string.audio_context_menu_delete_cache);
			else if (cacheService != null && cacheService.isPending(item.url))
				menu.add(MAIN_MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
			else if (item.isDownloadable() && !item.type.isStream())
				{
				menu.add(MAIN_MENU_START_CACHED, position, 0, R.string.audio_context_menu_start_cached);
				menu.add(MAIN_MENU_DOWNLOAD_TO_CACHE, position, 0, R.string.audio_context_menu_download_to_cache);
				}
			}
    	}

    @Override
    protected String getActivityTypeForAnalytics()
    	{
    	return "Soundboard";
    	}

    @Override
    protected String getActivityTitleForAnalytics()
    	{
    	return getString(R.string.Audio486582_activity_title);
    	}

    @Override
    public String[] getParentClassNamesArray()
    	{
    	return getResources().getStringArray(R.array.activity_000_classes);
	   	}

	@Override
	public void onBackPressed()
		{
		super.onBackPressed();
		}

    @Override
    public void onClick(View v)
		{
		// Play hands the whole playlist to the service and plays its current index, or 0 when
		// there is no playlist.
		if (v != null)
			{
			int id = v.getId();
			if (id == R.id.play)
		    	{
	    	    if (audioService != null)
	            	{
	    		    audioService.setPlaylist(playlist);
			        audioService.playerType = 1;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.welmelix.anthemes.pochinki.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : FIRST_TRACK);
					intent.putExtra("com.welmelix.anthemes.pochinki.extra.PLAYER_TYPE", 1);
					startService(intent);

                	getEventName();
                	getActivityTitleForAnalytics();
	            	}
		    	}
			else if (id == R.id.pause)
		    	{
	    	    if (audioService != null)
	            	{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	            	}
		    	}
			else if (id == R.id.stop)
		    	{
				if (audioService != null)
					{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
		    	}
			else if (id == R.id.prev)
		    	{
				// While the service plays this playlist, previous and next go to the service.
				// Otherwise only the playlist's selection moves and the rows are redrawn.
				if (isPlayingPlaylist())
					{
			    	startService(new Intent(audioService.getPrevAction(), null, this,
	    	    			audioService.getClass()));
					}
				else
					{
					if (playlist != null)
						{
						playlist.previous();
		        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        		if (adapter != null)
		        			adapter.notifyDataSetChanged();
						}
               		else
               			Toast.makeText(Audio486582.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
		    	}
			else if (id == R.id.next)
		    	{
				if (isPlayingPlaylist())
					{
			    	startService(new Intent(audioService.getNextAction(), null, this,
	    	    			audioService.getClass()));
					}
				else
					{
					if (playlist != null)
						{
						playlist.advance(AdvanceReason.MANUAL);
		        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        		if (adapter != null)
		        			adapter.notifyDataSetChanged();
						}
               		else
               			Toast.makeText(Audio486582.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
		    	}
			else if (id == R.id.indicator_shuffle)
				{
				// The toast text is picked from the mode before the toggle; for example SEQUENTIAL
				// becomes SHUFFLE with the "shuffle is on" text.
				String toastText = "";
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
		           	toastText = getString(R.string.audio_shuffle_is_on);
				else
		           	toastText = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(getShuffleMode() == ShuffleMode.SEQUENTIAL ?
						ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL, toastText);
			   	}
       		else if (id == R.id.indicator_repeat)
				{
				String toastText = "";
				RepeatMode repeatMode = getRepeatMode();
			   	// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			   	switch (repeatMode)
					{
					case OFF:
						{
						repeatMode = RepeatMode.ONE_TRACK;
		            	toastText = getString(R.string.repeating_current_song);
						break;
						}

					case ONE_TRACK:
						{
						repeatMode = RepeatMode.ALL_TRACKS;
		            	toastText = getString(R.string.repeating_all_songs);
						break;
						}

					case ALL_TRACKS:
						{
						repeatMode = RepeatMode.OFF;
		            	toastText = getString(R.string.repeat_is_off);
						break;
						}

					default:
						return;
					}

		    	setRepeatMode(repeatMode, toastText);
				}
			}
		}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		// Coming back from Settings, a granted right resumes the pending request through
		// setWithPermission, which still checks storage permission; a denial drops it.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
		    if (canWriteSettings()) {
		        if (pendingType != -1 && pendingPosition != -1)
		        	setWithPermission(pendingType, pendingPosition);
		    	}
		    else {
		        pendingType = -1;
				pendingPosition = -1;
		    	}
			}

		super.onActivityResult(requestCode, resultCode, data);
		}

	@Override
	protected void onStart()
		{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

	   	// Bind to the Audio service.
	   	if (!serviceBound && !serviceStarted)
	   		{
	   		serviceStarted = true;
		   	Intent serviceIntent = new Intent("com.welmelix.anthemes.pochinki.soundboard.action.START", null,
		   			this, SoundboardService.class);
		   	serviceIntent.putExtra("com.welmelix.anthemes.pochinki.extra.PLAYER_TYPE", 1);
       	    bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	   		}
	   	// The result of bindService is stored as cacheBound, so a failed bind is tried again on
	   	// the next onStart.
	   	if (!cacheBound)
	   		cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
	   				Context.BIND_AUTO_CREATE);

        // Start listening for local Audio service broadcast messages.
		if (audioServiceReceiver == null)
			{
			// Each receiver is registered only while its field is null, and onStop unregisters it
			// and sets the field back to null, which keeps the pairs matched.
			IntentFilter filter = new IntentFilter("com.welmelix.anthemes.pochinki.broadcast.STATE_CHANGED");
			filter.addAction("com.welmelix.anthemes.pochinki.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("com.welmelix.anthemes.pochinki.broadcast.POSITION_CHANGED");
        	filter.addAction("com.welmelix.anthemes.pochinki.broadcast.TRACK_CHANGED");
			filter.addAction("com.welmelix.anthemes.pochinki.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            	localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}

        // Start listening for local SetRingtone broadcast messages.
		if (setRingtoneReceiver == null)
			{
			IntentFilter filter = new IntentFilter("com.welmelix.anthemes.pochinki.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.welmelix.anthemes.pochinki.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            	localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}

        // Start listening for local PlaylistManager broadcast messages.
		if (playlistManagerReceiver == null)
			{
			IntentFilter filter = new IntentFilter(
					"com.welmelix.anthemes.pochinki.Audio486582.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.welmelix.anthemes.pochinki.Audio486582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.welmelix.anthemes.pochinki.Audio486582.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.welmelix.anthemes.pochinki.Audio486582.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.welmelix.anthemes.pochinki.Audio486582.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            	localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

	/**
	 * Synchronizes cache states with the playlist.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Brings the cache records in line with the playlist and the player off the main thread,
	 * reporting in its result whether any record changed.
	 */
	final class CacheSyncTask extends AsyncTask
		{
		/**
		 * Set by syncCache before execute; the background work reads the activity's fields through
		 * it directly.
		 */
		Audio486582 activity;

	    @Override
		protected final Object doInBackground(Object[] params)
			{
			Playlist currentPlaylist = activity.playlist;
    	    boolean cacheChanged = false;
    	    if (currentPlaylist != null && activity.cacheService != null)
    	    	{
    	    	// The cache-enabled and connectivity flags are read once per run and used for
    	    	// every item.
    	    	boolean useApplicationCache = NetworkState.isCacheEnabled();
    	    	boolean canDownloadNow = NetworkState.isConnected();

				if (activity.audioService != null)
    	    		{
    	    		// With the service on another list, AudioItem.empty() is compared instead, and
    	    		// itemCurrent is acted on only together with currentList.
    	    		boolean currentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
    	    		AudioItem currentItem = currentList ? activity.audioService.getCurrentItem() :
    	    				AudioItem.empty();
    				int size = activity.playlist.size();
    	    		for (int n = 0; n < size && !isCancelled(); ++n)
    	    			{
    	    			AudioItem item = activity.playlist.getItem(n);
    	    			if (item == null)
    	    				continue;

    	    			String url = item.url;
    					boolean itemCurrent = item.isSameAs(currentItem);

    	    			if (activity.cacheService.isTracked(url))
    	    				{
    	    				CacheItem cacheItem = activity.cacheService.getItem(url);

    	    				// A persisted item without a usable app copy is no longer persisted.
    	    				if (cacheItem.persisted)
    	    					{
        	    				if (!(useApplicationCache && activity.cachedFileExists(cacheItem.fileName)))
        	    		    		{
        	    					activity.cacheService.setPersisted(url, false);
        	    		    		cacheChanged = true;
        	    		    		}
    	    		    		}
    	    				else if (cacheItem.state == CacheState.DOWNLOADED)
     	    		    		{
    	    		    		if (useApplicationCache && activity.cachedFileExists(cacheItem.fileName))
    	    		    			activity.cacheService.setPersisted(url, true);
    	    		    		else
    	    		    			activity.cacheService.setState(url, CacheState.NONE);
                                cacheChanged = true;
    	    		    		}

    	    				CacheState state = cacheItem.state;
	    	    			// Queued downloads start only when connected, and only for
	    	    			// downloadable, non-stream items.
	    	    			if (canDownloadNow && state == CacheState.QUEUED)
	    	    				{
	    	    				if (item.isDownloadable() && !item.type.isStream())
	    	    					activity.cacheService.downloadCache(item.url);
	    	    				}
	    					else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) &&
	    							(!currentList || !itemCurrent))
	    	    				{
	    	    				// Item is not current, so it's stopped.
	    						activity.cacheService.setState(url, CacheState.STOPPED);
	    						cacheChanged = true;
	    	    				}
    	    				}

    					// The current item's record follows the player: STREAMING or PLAYING while
    					// playing, PAUSED while paused. In any other state the record is left
    					// unchanged.
    					if (currentList && itemCurrent)
    						{
    						CacheState playState;
    						if (activity.audioService.isPlaying())
        						{
        						if (activity.audioService.isStreaming())
        							playState = CacheState.STREAMING;
        						else
        							playState = CacheState.PLAYING;
        						}
    						else
    							{
    							if (!activity.audioService.isPaused())
    								continue;
    							playState = CacheState.PAUSED;
    							}
    						activity.cacheService.setState(url, playState);
    						cacheChanged = true;
    						}
    	        		}
    	    		}
    	    	else
    	    		{
    				// Without a service, only the persisted and downloaded rules run; no download
    				// is started and no play state is set.
    				int size = activity.playlist.size();
    	    		for (int n = 0; n < size && !isCancelled(); ++n)
    	    			{
    	    			AudioItem item = activity.playlist.getItem(n);
        			    if (item == null)
        				    continue;

    	    			String url = item.url;
    	    			if (activity.cacheService.isTracked(url))
    	    				{
    	    				CacheItem cacheItem = activity.cacheService.getItem(url);

    	    				if (cacheItem.persisted)
    	    					{
        	    				if (useApplicationCache && activity.cachedFileExists(cacheItem.fileName))
        	    					continue;
    	    					activity.cacheService.setPersisted(url, false);
    	    		    		}
    	    				else
    	    					{
    	    					if (cacheItem.state != CacheState.DOWNLOADED)
    	    						continue;
    	    					if (useApplicationCache && activity.cachedFileExists(cacheItem.fileName))
    	    						activity.cacheService.setPersisted(url, true);
    	    					else
    	    						activity.cacheService.setState(url, CacheState.NONE);
    	    					}
    	    				cacheChanged = true;
    	    				}
    	        	    }
    	    		}
    	    	}

            return cacheChanged;
			}

        @Override
		protected final void onPostExecute(Object result)
	        {
            // Runs on the main thread. The rows are redrawn only if the task was not cancelled and
            // some record changed.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null)
        		{
        		RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            	if (adapter != null)
            		adapter.notifyDataSetChanged();
        		}
            }

        @Override
		protected final void onCancelled()
            {
            }
		}

	@Override
	protected void onStop()
		{
		super.onStop();

		// An expandable playlist is saved on each stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio486582_PlaylistManager.isSavingOrExpanding(this))
			{
	    	savePlaylistToFile();
			}

    	// Stop synchronizing cache.
        if (cacheSyncTask != null)
	        {
       		// The sync is cancelled so it stops reading the services that are unbound next.
       		cacheSyncTask.cancel(true);
       		cacheSyncTask = null;
            }

    	// Unbind from the Audio service.
        // A bind still waiting for its connection, or left by a disconnect, is undone too.
        if (serviceBound || serviceStarted)
			{
            // Unbinds whenever a bind was made, even if the connection never arrived, so the bind
            // from onStart or playTrack is always undone.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarted = false;
			}
        // cacheService is cleared, so the context menu actions fall back to starting the cache
        // service by intent.
        if (cacheBound)
        	{
        	unbindService(cacheServiceConnection);
        	cacheBound = false;
        	cacheService = null;
        	}

		// Stop listening for local Audio broadcast messages.
		if (audioServiceReceiver != null)
			{
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
			}

		// Stop listening for local SetRingtone broadcast messages.
		if (setRingtoneReceiver != null)
			{
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
			}

		// Stop listening for local PlaylistManager broadcast messages.
		if (playlistManagerReceiver != null)
			{
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
			}

		// View references are dropped here and looked up again on next use.
		trackTitleView = null;
        seekBar = null;

		// Also clears progressPending, so a stop during expansion leaves no spinner to restore.
		stopRefreshIndicator();
		}

	@Override
	protected void onRestart()
		{
		super.onRestart();

		// On return, an expanded status triggers a new expansion and a saved status reloads the
		// file with the one-day maximum age.
		if (playlistExpandable)
			{
			AdManager.refresh();
			PlaylistStatus status = Audio486582_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				{
				expandPlaylist();
				return;
				}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
			}
		}

	@Override
    public Object onRetainCustomNonConfigurationInstance()
        {
        // Called when the instance is retained for a configuration change, after onPause has reset
        // the flag, so onDestroy sees true and does not stop playback.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
        }

	@Override
	protected void onUserLeaveHint()
		{
    	// Leaving by user action (for example the Home key) stops playback unless a configuration
    	// change is in progress.
    	if (audioService != null && !configurationChanging && audioService.isPlaying())
        	{
    	    startService(new Intent(audioService.getStopAction(), null, this,
    	    		audioService.getClass()));
        	}
    	}

    @Override
    protected void onPause()
		{
		super.onPause();

		// Stop playback if playing and the display hasn't rotated.
	  	if (audioService != null && audioService.isPlaying())
	    	{
		    Display display =
		    		((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		    if (display != null && displayRotation == display.getRotation())
		    	{
	    		startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
		    	}
	    	}

		// The list position is saved on every pause so updateList can restore it.
		saveListIndex();

        // Reset changing-configurations flag.
        configurationChanging = false;
    	}

    @Override
    protected void onResume()
    	{
    	super.onResume();
    	}

    @Override
    public void onSaveInstanceState(Bundle outState)
    	{
        super.onSaveInstanceState(outState);
		// Keys match those read in onCreate; the item is written only while a fetch is under way.
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// stored value is not updated.
		if (showingTrackInfo && trackInfoView != null)
			{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
				{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
    	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
		{
    	super.onRestoreInstanceState(savedInstanceState);
		}

    @Override
	protected Dialog onCreateDialog(int id)
		{
		switch (id)
			{
			case TRACK_INFO_DIALOG:
				{
				// The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
				// its children.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
							{
							// OK and cancel both clear the flag, so a later save does not restore
							// the dialog.
							showingTrackInfo = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
						@Override
						public void onCancel(DialogInterface dialog)
							{
							showingTrackInfo = false;
							}
						})
					.create();
				}

			case PROGRESS_DIALOG:
				{
		        ProgressDialog progressDialog = new ProgressDialog(this);
		        progressDialog.setMessage(getString(R.string.getting_track_info));
		        progressDialog.setIndeterminate(true);

		        // Cancelling stops the running fetch and removes the dialog so the next request
		        // builds a fresh one.
		        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		        	{
					@Override
		            public void onCancel(DialogInterface dialog)
						{
		            	if (infoTask != null)
			    			{
			    			infoTask.cancel(true);
			    			infoTask = null;
	    					trackInfoItem = null;
	    					removeDialog(PROGRESS_DIALOG);
			    			}
		            	}
        		});
		        return progressDialog;
				}

			default:
				return super.onCreateDialog(id);
			}
        }

    @Override
	protected void onPrepareDialog(int id, Dialog dialog)
		{
		super.onPrepareDialog(id, dialog);

		// Each of the five sections shows or hides its heading, divider and text together,
		// depending on whether its value is non-empty; an empty title shows the track_has_no_title
		// text.
		if (id == TRACK_INFO_DIALOG)
			{
			if (showingTrackInfo && trackInfoView != null)
				{
				TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (view != null)
					{
					view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
					}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				view = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (view != null)
						{
						view.setText(trackInfoArtist);
						view.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
					}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				view = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (view != null)
						{
						view.setText(trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
					}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				view = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (view != null)
						{
						view.setText(trackInfoYear);
						view.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
					}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (view != null)
						{
						view.setText(trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
					}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				view = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (view != null)
						{
						view.setText(trackInfoDescription);
						view.setVisibility(View.VISIBLE);
						// Scroll to saved position.
   		        		final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
   		        		if (scrollView != null)
   		        			scrollView.post(new Runnable()
		        				{
    	 		                @Override
    	 	                    public void run()
    	 		                	{
            		        		scrollView.scrollTo(0, trackInfoScrollY);
    	 		                	}
    	 			            });
						}
					}
				else
					{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
					}
				}
			}
		else if (id == PROGRESS_DIALOG)
			{
			// The fetch depends on the item type: streams get Shoutcast metadata unless the URL
			// equals lastBadHtml, assets are read from their file, and anything else is fetched
			// remotely. Each callback ends up in showTrackInfo.
			final AudioItem item = trackInfoItem;
			if (item != null)
				{
				if (item.type.isStream())
					{
					// Stream; get Shoutcast metadata.
					if (isNewHtml(item.url))
						{
						trackInfoItem = item;

						Audio486582PlayerListener callback = new Audio486582PlayerListener(this, item);
						ShoutcastMetadataTask task = new ShoutcastMetadataTask(callback);
						infoTask = task;
						task.execute(new String[] {item.url});
						return;
						}

					// A stream whose URL matches the last bad one shows the dialog with empty
					// metadata and no fetch.
					showTrackInfo(item, StreamMetadata.empty());
					return;
					}

				trackInfoItem = item;
				Audio486582TrackInfoCallback callback = new Audio486582TrackInfoCallback(this, item);

				if (item.isAsset())
					{
					// Asset; read metadata from the asset file.
					AssetMetadataTask task = new AssetMetadataTask(callback);
					infoTask = task;

    				try
    					{
    					String url = item.url;
    					String folder = playlist.folder;
    			    	// The asset path is the playlist folder joined to the URL, for example
    			    	// folder "sounds" and URL "a.mp3" give "sounds/a.mp3"; an empty or null
    			    	// folder uses the URL alone.
    			    	String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						return;
	    				}
					catch (IOException e)
						{
						e.printStackTrace();
						infoTask = null;
						trackInfoItem = null;

						if (mainHandler != null)
							mainHandler.post(new Audio486582ShowInfoRunnable(this, item));
						return;
						}
					}

				// Remote file; get metadata from the server.
				RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
				infoTask = task;
				task.execute(new String[] {item.url});
				return;
				}

			// With no item recorded, an error runnable is posted instead of a fetch.
			if (mainHandler != null)
				mainHandler.post(new Audio486582ErrorRunnable(this));
			}
		}

	@Override
    protected boolean isDetailActivity()
    	{
	    return false;
    	}

	@Override
    protected boolean isToolbarEnabled()
    	{
	    return true;
    	}

    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor)
		{
		// A color of -1 is ignored, keeping the previous toolbar color.
		if (color != -1)
			{
			toolbarColor = color;
			}
		}

	@Override
    protected boolean getHandleCustomWindowColor()
    	{
		return false;
    	}

	@Override
	protected boolean isParentReachable()
		{
		return parentChecker.isReachable(this, "material");
		}

    @Override
    protected void setContentView()
    	{
        setContentView(R.layout.audio_main);
    	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults)
		{
		// Codes 1 to 3 are the sound types sent by setWithPermission; an empty result array (a
		// cancelled request) counts as denied.
		switch (requestCode)
			{
			case RINGTONE_MENU_SET_RINGTONE:
				{
				// If the request is canceled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				break;
				}

			case RINGTONE_MENU_SET_NOTIFICATION_SOUND:
				{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
				}

			case RINGTONE_MENU_SET_ALARM_SOUND:
				{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				break;
				}

			default:
				{
				super.onRequestPermissionsResult(requestCode,
						permissions, grantResults);
				break;
				}
			}

		// The pending request is cleared after every result, whether granted or not, so it cannot
		// run twice.
		pendingType = -1;
		pendingPosition = -1;
		}

   	@Override
	protected void onDestroy()
		{
		// Playback stops on destroy unless a configuration change retained the instance; the
		// metadata task is cancelled and the service reference dropped.
		if (audioService != null && !configurationChanging && audioService.isPlaying())
        	{
            // Stop audio playing.
    	    startService(new Intent(audioService.getStopAction(), null, this,
    	    		audioService.getClass()));
        	}
		if (infoTask != null)
			{
			infoTask.cancel(true);
			infoTask = null;
			}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	   	}
 }
