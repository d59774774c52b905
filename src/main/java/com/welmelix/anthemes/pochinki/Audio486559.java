/*
 * An Android screen that lists a fixed set of audio tracks defined in resource arrays, plays them
 * through a bound AudioService and manages local copies through a bound AudioCacheService. onStart
 * binds both services and registers three local broadcast receivers. From then on, service and
 * playlist-manager broadcasts drive the seek bar, title, play and pause buttons and list redraws,
 * and onStop undoes each of those steps. The playlist is either built straight from resources or,
 * when expandable, loaded, expanded and saved by Audio486559_PlaylistManager, which hands its
 * result back through a static current playlist plus a broadcast. Shuffle and repeat modes persist
 * in shared preferences and are pushed to both the activity's playlist and the service's.
 * Long-press menu choices are routed by group id to ringtone setting (gated by write-settings and
 * storage permissions), sharing, track info dialogs and cache actions.
 */
package com.welmelix.anthemes.pochinki;

import android.Manifest;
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
import android.graphics.PorterDuff;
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
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelix.anthemes.pochinki.Playlist.AdvanceReason;
import com.welmelix.anthemes.pochinki.Playlist.PlaylistSource;
import com.welmelix.anthemes.pochinki.Playlist.RepeatMode;
import com.welmelix.anthemes.pochinki.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for its own control buttons and as both item listeners of the
 * AudioListAdapter it creates in refreshPlaylistAdapter.
 */
public class Audio486559 extends AndromoActivity implements View.OnClickListener,
	AudioListAdapter.ItemClickListener, AudioListAdapter.ItemLongClickListener
{
	/**
	 * Initial value of every per-feature flag below (ringtone, notification, alarm, share and
	 * share menu); nothing in this class assigns those flags afterwards.
	 */
	private static boolean defaultEnabled = true;

	/**
	 * Static, so all instances share one checker; only isParentReachable consults it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Last primary swatch colour from onToolbarSwatchReady, also painted as the music controls
	 * background.
	 */
	private int toolbarColor;
	/**
	 * Kept in step with the title view by setTrackTitle and saved across recreation as StatusText;
	 * the receivers compare it with the no_track string to decide whether a stop should blank the
	 * title.
	 */
	private String statusText; // track title or status message

	/**
	 * Stores the request before anything else, because the grant may arrive later in
	 * onRequestPermissionsResult. Without storage access the user is asked, with an explanation
	 * first when Android asks for one. With access already granted, setAsRingtone runs at once.
	 * requestCode must be 1, 2 or 3, and position is the playlist index from the context
	 * menu.
	 */
	private void requestRingtonePermission(int requestCode, int position)
	{
		// Set pending request in case of a result
		pendingRequestCode = requestCode;
		// The type field holds the playlist position, not a ringtone type; -1 in both fields means
		// no request is pending.
		pendingRequestType = position;

		// On devices that grant this at install time the check reports granted, so the else branch
		// runs at once.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			// True when the user refused before without asking not to be asked again, so an
			// explanation dialog comes first.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// showConfirmDialog wires this one listener to both OK and Cancel, so the switch
				// below tells them apart by button id.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch(which)
							{
								// The pending fields stay set here so onRequestPermissionsResult
								// knows which type and position to apply.
								case DialogInterface.BUTTON_POSITIVE:
									// Request permission with the pending request code, so
									// onRequestPermissionsResult() can finish the request.
									ActivityCompat.requestPermissions(
										Audio486559.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
									break;
								// Cancel clears the pending request, so a later permission result
								// or settings return has nothing to finish.
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingRequestType = -1;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						// Dismissing with back or an outside touch counts as a refusal too.
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingRequestType = -1;
						}
					}
				);
			}
			else
			{
				// Request permission with the same request code, so
				// onRequestPermissionsResult() can finish the request.
				ActivityCompat.requestPermissions(
					this,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			}
		}
		else
		{
			// If permission has already been granted, just call
			// setAsRingtone() directly.
			switch(requestCode)
			{
				// Codes 1 to 3 are the context menu group ids for ringtone, notification sound and
				// alarm sound; any other code sets nothing but still clears the pending state.
				case 1:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Cleared here because no asynchronous result will follow on this path.
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * Asks the user to grant system-settings write access by opening the system screen for this
	 * package. The request code and position are stored first; onActivityResult with
	 * REQ_CHANGE_SETTING checks canWriteSettings again and, if access was granted, resumes with
	 * requestRingtonePermission using them. Unlike the storage path, the explanation dialog is
	 * shown every time, with no rationale check.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		// Set pending request in case of a result
		pendingRequestCode = requestCode;
		pendingRequestType = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch(which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							// Literal value of Settings.ACTION_MANAGE_WRITE_SETTINGS; because it
							// starts for a result, onActivityResult runs whatever the user chooses
							// there.
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							// The package URI opens the settings screen on this app's own entry
							// instead of the full list.
							intent.setData(Uri.parse("package:com.welmelix.anthemes.pochinki"));
							startActivityForResult(intent, REQ_CHANGE_SETTING);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRequestType = -1;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingRequestType = -1;
				}
			}
		);
	}

	/**
	 * Handles broadcasts from Audio486559_PlaylistManager. The manager passes the playlist itself
	 * through its static getCurrentPlaylist rather than the intent, so each handler reads it from
	 * there. A failed load starts an expansion from resources; a loaded or expanded result
	 * replaces the activity's playlist while keeping the shuffle and repeat modes the user chose.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, final Intent intent)
		{
			Audio486559 activity = Audio486559.this;

			String action = intent.getAction();

			if("com.welmelix.anthemes.pochinki.Audio486559.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{ // action
				// Taken before the playlist is replaced: true when the service has no playlist or
				// one that isSameAs the old activity playlist, so the service can be switched to
				// the new object below without replacing a different playlist it is playing.
				boolean serviceUpdated = (activity.audioService != null &&
					(activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().isSameAs(activity.playlist))); // false if service has a different playlist
				// Modes are read from preferences first because the loaded playlist carries
				// whatever modes it was saved with, and those are overwritten next.
				RepeatMode repeatMode = activity.getRepeatMode();
				ShuffleMode shuffleMode = activity.getShuffleMode();
				Playlist playlist = Audio486559_PlaylistManager.getCurrentPlaylist();
				if(playlist != null)
				{
					activity.playlist = playlist;
					activity.playlist.repeatMode = repeatMode;
					activity.playlist.shuffleMode = shuffleMode;

					// Lets updateServicePlaylist copy the service's current index and player state
					// onto the new playlist before the service is pointed at it.
					activity.updateServicePlaylist(activity.playlist);

					activity.refreshPlaylistAdapter();

					activity.updateShuffleIndicator(activity.getShuffleMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());

					// Saved again so the stored file records the current shuffle and repeat
					// settings.
					activity.savePlaylist(); // save with new settings
					if(serviceUpdated)
					{
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.playerType = 0;
					}
					// Reconnects seek bar and title to the service; if the service sits paused on
					// this playlist, the current time starts blinking.
					activity.refreshPlayerState();
					if(activity.audioService != null && activity.isServicePlayingPlaylist() &&
						activity.audioService.getState() == AudioService.PlaybackState.Paused)
					{
						activity.startTitleBlink();
					}
				}
			}
			else if("com.welmelix.anthemes.pochinki.Audio486559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{ // action
				// No usable saved playlist, so it is rebuilt from the resource arrays; the outcome
				// arrives as PLAYLIST_EXPANDED or ERROR.
				activity.expandPlaylist();
			}
			else if("com.welmelix.anthemes.pochinki.Audio486559.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{ // action
				// Same steps as the loaded case, but with no save here, because expandPlaylist
				// asks the manager to save after expanding; the refresh spinner stops whether or
				// not a playlist came back.
				boolean serviceUpdated = (activity.audioService != null &&
					(activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().isSameAs(activity.playlist))); // false if service has a different playlist
				RepeatMode repeatMode = activity.getRepeatMode();
				ShuffleMode shuffleMode = activity.getShuffleMode();
				Playlist playlist = Audio486559_PlaylistManager.getCurrentPlaylist();
				if(playlist != null)
				{
					activity.playlist = playlist;
					activity.playlist.repeatMode = repeatMode;
					activity.playlist.shuffleMode = shuffleMode;

					activity.updateServicePlaylist(activity.playlist);

					activity.refreshPlaylistAdapter();

					activity.updateShuffleIndicator(activity.getShuffleMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());

					if(serviceUpdated)
					{
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.playerType = 0;
					}
				}
				activity.hideRefreshProgress();
			}
			else if("com.welmelix.anthemes.pochinki.Audio486559.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{ // action
			}
			else if("com.welmelix.anthemes.pochinki.Audio486559.PlaylistManager.broadcast.ERROR".equals(action))
			{ // action
				// The status arrives as the PlaylistStatus constant's name, turned back into the
				// enum by valueOf.
				String statusName = intent.getStringExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.STATUS");
				if(statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status)
					{
						// Only an expansion failure needs handling: it ends the refresh spinner
						// started by expandPlaylist.
						case ERROR_EXPANDING:
							activity.hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, final Intent intent)
		{
		}
	}

	/**
	 * Mirrors AudioService playback broadcasts into the player controls. It acts only while the
	 * service's playlist isSameAs this activity's, so playback of another playlist never moves
	 * this screen's seek bar or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			Audio486559 activity = Audio486559.this;

			String action = intent.getAction();

			// Only pay attention to broadcasts from currently selected audio player
			if(!activity.isServicePlayingPlaylist()) return;

			if("com.welmelix.anthemes.pochinki.broadcast.STATE_CHANGED".equals(action))
			{
				// The state travels as the PlaybackState constant's name.
				String stateName = intent.getStringExtra("com.welmelix.anthemes.pochinki.extra.STATE");
				switch(AudioService.PlaybackState.valueOf(stateName))
				{
					// A new track is loading: show its text, show the pause button, stop any pause
					// blink and zero the time display.
					case Preparing:
						if(activity.audioService != null) activity.setTrackTitle(activity.audioService.getNowPlayingText());
						activity.updatePlayControls(true);
						activity.stopTitleBlink();
						if(activity.seekBar != null) activity.seekBar.setProgress(0);
						activity.setCurrentTimeText("0:00");
						break;
					case Playing:
						activity.refreshPlayerState();
						activity.updatePlayControls(true);
						activity.stopTitleBlink();
						break;
					// The current time blinks while paused; startTitleBlink does nothing if a
					// blink is already running.
					case Paused:
						activity.updatePlayControls(false);
						activity.startTitleBlink();
						break;
					case Stopped:
						// onStop clears the seek bar field, so it is looked up again before
						// resetting.
						if(activity.seekBar == null) activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
						if(activity.seekBar != null) activity.seekBar.setProgress(0);
						activity.setCurrentTimeText("0:00");
						activity.updatePlayControls(false);
						activity.stopTitleBlink();
						// A stop blanks the title unless it already shows the no-track text, which
						// is left in place.
						if(activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
							activity.setTrackTitle("");
						break;
				}

				// The list is redrawn on every state change so rows reflecting the service state
				// stay current.
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) adapter.notifyDataSetChanged();
			}
			else if("com.welmelix.anthemes.pochinki.broadcast.POSITION_CHANGED".equals(action))
			{
				if(activity.seekBar != null)
				{
					// Position is in the same unit as the seek bar maximum, which
					// refreshPlayerState sets from getDuration; TimeFormatter turns it into the
					// display text.
					final int seekPosition = intent.getIntExtra("com.welmelix.anthemes.pochinki.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPosition);
					activity.setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if("com.welmelix.anthemes.pochinki.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.welmelix.anthemes.pochinki.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// With no text, show the default "no track" title.
				String statusText = intent.getStringExtra("com.welmelix.anthemes.pochinki.extra.NOW_PLAYING_TEXT");
				if(statusText == null || statusText.length() == 0)
					statusText = activity.getString(R.string.no_track);
				else
				{
					// When the service is stopped and the current title is not the no-track text,
					// the title is blanked instead of showing the new text, matching the Stopped
					// branch above.
					if(activity.audioService != null &&
						activity.audioService.getState() == AudioService.PlaybackState.Stopped &&
						activity.statusText != null &&
						!activity.statusText.equals(activity.getString(R.string.no_track))) statusText = "";
				}
				activity.setTrackTitle(statusText);
			}
			else if("com.welmelix.anthemes.pochinki.broadcast.ERROR".equals(action))
			{
				// A broadcast without a message leaves the title unchanged.
				String errorMessage = intent.getStringExtra("com.welmelix.anthemes.pochinki.extra.ERROR_MESSAGE");
				if(errorMessage != null)
					activity.setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Registered in onStart for SetRingtoneService's success and error broadcasts; neither branch
	 * changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.welmelix.anthemes.pochinki.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.welmelix.anthemes.pochinki.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Background pass that reconciles AudioCacheService records with files on disk and with the
	 * audio service's real playback state, for every item of the activity playlist. It reads the
	 * activity's fields directly, so activity must be set before execute, as cacheConnection does.
	 * The result says whether any record changed, and only then is the list redrawn. Both loops
	 * stop early once the task is cancelled, which onStop does.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by cacheConnection right after construction and before execute.
		 */
		Audio486559 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			boolean needUpdate = false;

			// Without a playlist or a connected cache service nothing is checked and the result is
			// false.
			if(playlist != null && activity.audioCacheService != null)
			{
				// Flag from NetworkState.isCacheEnabled; a tracked item keeps or gains its
				// persisted mark only while this is true and its local file exists.
				boolean wifiOnly = NetworkState.isCacheEnabled();
				boolean online = NetworkState.isConnected();
				if(activity.audioService != null)
				{
					// active means the service is playing this playlist; otherwise activeItem is
					// AudioItem.empty() and the item comparison below uses that.
					boolean active = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem activeItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int numItems = activity.playlist.size();
					for(int i = 0; i < numItems && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item == null) continue;
						String url = item.url;
						boolean isActive = item.isSameAs(activeItem);
						if(activity.audioCacheService.isTracked(url))
						{
							// Make sure any persisted items still have their local file
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							// Example: a persisted item whose file was deleted, or any persisted
							// item while the flag is off, loses its persisted mark.
							if(cacheItem.persisted)
							{
								if(!(wifiOnly && activity.localFileExists(cacheItem.fileName)))
								{
									activity.audioCacheService.setPersisted(url, false);
									needUpdate = true;
								}
							}
							else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A downloaded but unpersisted item becomes persisted when the
								// flag is on and its file exists; otherwise its state is reset to
								// NONE, and either way the list needs a redraw.
								if(wifiOnly && activity.localFileExists(cacheItem.fileName))
								{
									activity.audioCacheService.setPersisted(url, true);
								}
								else
								{
									activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
								}
								needUpdate = true;
							}

							// Start queued downloads when online, and clear playing or streaming
							// states of items that are not the active track.
							CacheItem.CacheState state = cacheItem.state;
							// Items that are live streams or not downloadable stay queued.
							if(online && state == CacheItem.CacheState.QUEUED)
							{
								if(item.isDownloadable() && !item.type.isStream())
									activity.audioCacheService.downloadCache(item.url);
							}
							else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
								(!active || !isActive))
							{
								// Playing and streaming marks remain only on the service's current
								// item; any other item, or every item when the service plays
								// another playlist, becomes STOPPED.
								activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
								needUpdate = true;
							}
						} // isTracked

						// If the playlist is active and this item is the current track, ensure
						// that its state matches the audio service.
						if(active && isActive)
						{
							// Also runs for untracked items and overrides any state set above for
							// the current track; when the service is neither playing nor paused
							// nothing changes here.
							if(activity.audioService.isPlaying())
							{
								if(activity.audioService.isStreaming())
									activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
								else
									activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
								needUpdate = true;
							}
							else if(activity.audioService.isPaused())
							{
								activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
								needUpdate = true;
							}
						}
					}
				}
				else
				{
					// No audio service is connected yet, so only the file checks run and playback
					// marks are left as they are.
					int numItems = activity.playlist.size();
					for(int i = 0; i < numItems && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item == null) continue;
						String url = item.url;
						if(activity.audioCacheService.isTracked(url))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							if(cacheItem.persisted)
							{
								if(!(wifiOnly && activity.localFileExists(cacheItem.fileName)))
								{
									activity.audioCacheService.setPersisted(url, false);
									needUpdate = true;
								}
							}
							else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if(wifiOnly && activity.localFileExists(cacheItem.fileName))
								{
									activity.audioCacheService.setPersisted(url, true);
								}
								else
								{
									activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
								}
								needUpdate = true;
							}
						}
					}
				}
			}

			return needUpdate;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// The untyped AsyncTask passes the result as Object, so it is cast back to the Boolean
			// from doInBackground.
			Boolean needUpdate = (Boolean)result;
			if(!isCancelled() && needUpdate && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled() {}
	}

	/**
	 * Binds the current playlist to the list, creating the adapter on the first call and replacing
	 * its playlist afterwards, then scrolls to the row saved by savePlaylistState. It then starts
	 * any pending autoplay: an AutoPlayTrack index first, else track 0 when autoPlayPending is
	 * set. Playback starts only when the service is stopped, or paused on a different playlist, so
	 * a track already paused on this playlist is not restarted.
	 */
	void refreshPlaylistAdapter()
	{
		if(recyclerView == null) return;

		if(recyclerView.getAdapter() == null)
		{
			// Created only on the first call; later calls reuse it through setPlaylist.
			recyclerView.setAdapter(new AudioListAdapter(this, this, this,
				playlist, R.layout.audio_list_row_audio486559));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if(adapter != null) adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			// Defaults to the top of the list; getPreferences is the per-activity file, separate
			// from the getPrefs file that holds the modes.
			int listIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}

		// Start playing a pending autoplay track.
		if(playlist != null && audioService != null)
		{
			// Example: launched with AutoPlayTrack 2 while the service is stopped, track 2 plays
			// and the index is cleared so a later refresh does not play it again.
			if(autoPlayTrack >= 0)
			{
				boolean matches = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() ||
					(audioService.isPaused() && !matches))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if(autoPlayPending)
			{
				boolean matches = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() ||
					(audioService.isPaused() && !matches))
					playTrack(0);
			}
			else
			{
				return; // otherwise return before clearing pending flag
			}
			// Reached after either autoplay branch, whether or not a track actually started.
			autoPlayPending = false;
		}
	}

	/**
	 * Builds share text for an item. With a title: "Song (Album, Artist, 1999)", dropping empty
	 * fields, e.g. "Song (Artist)" or just "Song". A remote item gets a space and its url
	 * appended. Without a title the url alone is used. The result is wrapped in listening_to,
	 * unless the inner text is empty: then it stays empty.
	 */
	private String describeItem(AudioItem item)
	{
		String dialogMessage = "";
		if(item != null)
		{
			String name = item.title;
			if(name != null && name.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				dialogMessage = name;

				if(hasAlbum || hasArtist || hasYear)
				{
					dialogMessage = dialogMessage + " (";
					if(hasAlbum)
					{
						dialogMessage = dialogMessage + album;
						if(hasArtist)
						{
							dialogMessage = dialogMessage + ", " + artist;
						}
						if(hasYear)
						{
							dialogMessage = dialogMessage + ", " + year;
						}
					}
					else if(hasArtist)
					{
						dialogMessage = dialogMessage + artist;
						if(hasYear)
						{
							dialogMessage = dialogMessage + ", " + year;
						}
					}
					else if(hasYear)
					{
						dialogMessage = dialogMessage + year;
					}
					dialogMessage = dialogMessage + ")";
				}
				// The url is appended only on this titled path; an untitled item already uses the
				// url alone.
				if(item.isRemote())
				{
					if(dialogMessage.length() > 0)
					{
						dialogMessage = dialogMessage + " ";
					}
					dialogMessage = dialogMessage + item.url;
				}
			}
			else
			{
				String uri = item.url; // default in case item does not have a name

				if(uri != null && uri.length() > 0)
				{
					dialogMessage = item.url;
				}
			}
		}
		// listening_to takes the text as its format argument.
		return dialogMessage.length() == 0 ? dialogMessage : getString(R.string.listening_to, dialogMessage);
	}

	/**
	 * Named preference file that holds the shuffle and repeat settings; list position lives in the
	 * separate per-activity file.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.welmelix.anthemes.pochinki.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved preference wins, with OFF as its default; the playlist, service and OFF fallbacks
	 * apply only when no preferences object is returned.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if(repeatMode == null)
		{
			if(playlist != null) repeatMode = playlist.repeatMode;
			else if(audioService != null) repeatMode = audioService.getRepeatMode();
			else repeatMode = RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		ShuffleMode shuffleMode = null;

		if(prefs != null)
		{
			shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		if(shuffleMode == null)
		{
			if(playlist != null) shuffleMode = playlist.shuffleMode;
			else if(audioService != null) shuffleMode = audioService.getShuffleMode();
			else shuffleMode = ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Shows an OK/Cancel dialog; both buttons call the same listener, which must switch on the
	 * button id, while back or an outside touch calls cancelListener instead.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
		final DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create();
		dialog.show();
	}

	/**
	 * Runs each time the options menu is about to show, so the check marks follow the currently
	 * saved modes rather than the state at inflation.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{

		// Set check marks on shuffle mode and repeat mode
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if(menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if(subMenu != null)
			{
				ShuffleMode shuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL is shown as shuffle on.
				int itemId = (shuffleMode == ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				menuItem = subMenu.findItem(itemId);
				if(menuItem != null) menuItem.setChecked(true);
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if(menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if(subMenu != null)
			{
				RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch(repeatMode)
				{
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				menuItem = subMenu.findItem(itemId);
				if(menuItem != null) menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles share, mode, refresh, current-track and stop items. The shuffle items, and repeat
	 * items when there is no playlist, still go to the superclass after acting; the result is true
	 * when either this method or the superclass handled the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		int itemId = item.getItemId();

		switch(itemId)
		{
			case R.id.share:
			{
				// Prefers the service's now-playing text with a remote item's url appended, then
				// the activity playlist's current item, then a generic line naming the app.
				String selectedTrack = "";
				if(audioService != null && audioService.hasCurrentTrack())
				{
					String name = audioService.getNowPlayingText();
					// The no-track placeholder is never shared as a title.
					if(name != null && name.length() > 0 &&
						!name.equals(getString(R.string.no_track)))
						selectedTrack = getString(R.string.listening_to, name);
					AudioItem audioItem = audioService.getCurrentItem();
					if(audioItem != null && audioItem.isRemote())
					{
						if(selectedTrack.length() > 0)
						{
							selectedTrack = selectedTrack + " ";
						}
						selectedTrack = selectedTrack + audioItem.url;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					selectedTrack = describeItem(playlist.getCurrentItem());
				}

				if(selectedTrack.length() == 0)
				{
					selectedTrack = getString(R.string.listening_to,
						ResourceHelper.getAppName(this, defaultTitleId));
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, selectedTrack);
				startActivity(sendIntent);
				break;
			}
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if(playlist != null) setRepeatMode(RepeatMode.OFF, null);
				else handled = false;
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) setRepeatMode(RepeatMode.ONE_TRACK, null);
				else handled = false;
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) setRepeatMode(RepeatMode.ALL_TRACKS, null);
				else handled = false;
				break;
			case R.id.refresh:
			{
				// List position and player state are stored before the playlist is rebuilt from
				// resources.
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.stop:
				// Stop is sent as a start-service command built from the service's own stop action
				// and class.
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
				}
				break;
			default:
				handled = false;
		}

		if(!handled)
		{
			if(super.onOptionsItemSelected(item)) return true;
		}
		else
		{
			return true;
		}

		return false;
	}

	/**
	 * Inflates the options menu, then removes share and refresh when they are disabled.
	 * refreshItem is kept so showRefreshProgress can place a spinner on it; a refresh that began
	 * before the menu existed was flagged in refreshPending, and its spinner starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if(shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			// Remove the share icon if not enabled
			menu.removeItem(R.id.share);
		}

		if(refreshNeeded)
		{
			// Refresh icon
			refreshItem = menu.findItem(R.id.refresh);

			if(refreshPending)
			{
				// Start animation immediately if a refresh has been called for.
				showRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any running track-info metadata task and drops the pending item and service
	 * reference before the superclass tears down.
	 */
	@Override
	protected void onDestroy()
	{

		if(activeTask != null)
		{
			activeTask.cancel(true);
			activeTask = null;
		}

		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Tints the shuffle button with accentColor when shuffle is on and tintColor otherwise; both
	 * colours come from applyThemeColors, so the indicator only shows theme colours after it has
	 * run.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null)
		{
			int colorId;

			switch(shuffleMode)
			{
				case SHUFFLE:
					colorId = accentColor;
					break;
				case SEQUENTIAL:
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					colorId = tintColor;
					break;
			}

			shuffleIndicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Shows the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise, tinted with
	 * accentColor for either repeat mode and tintColor when off.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null)
		{
			int colorId;

			switch(repeatMode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					colorId = tintColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
					colorId = accentColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
						ThemeHelper.resolveColor(this, R.attr.colorPrimary));
					colorId = accentColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					colorId = tintColor;
			}

			// This final filter replaces any filter set inside the switch.
			repeatIndicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service and the activity playlist, updates the indicator and stores
	 * it under REPEAT_MODE, which getRepeatMode reads back. commit writes synchronously, so the
	 * value is on disk before this returns. A null or empty toast message shows nothing.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage)
	{

		// Preferences
		if(audioService != null) audioService.setRepeatMode(repeatMode);
		if(playlist != null) playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		// Shared preferences
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if(toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Applies the mode to the activity playlist and, separately, to the service's playlist object,
	 * which can be a different instance. When shuffle is turned on, the activity playlist
	 * reshuffles first and the service playlist copies that play order if the sizes agree, so both
	 * step through tracks in the same order; otherwise the service playlist shuffles on its own.
	 * The mode is then saved under PLAYLIST_MODE.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage)
	{

		// Activity playlist
		if(playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if(shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if(audioService != null) servicePlaylist = audioService.getPlaylist();
		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == ShuffleMode.SHUFFLE)
			{
				// Reuse the activity's play order when it fits the service playlist's items.
				boolean usePlayOrder = ((playlist != null) &&
					(playlist.playOrder != null) &&
					(servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
						playlist.playOrder.size() == servicePlaylist.items.size()));
				// Example: an activity order of 5 entries and a service playlist of 5 items, or of
				// none, gets a copy; a 6-item service playlist reshuffles instead. The copy is a
				// new list, so later changes to one order leave the other alone.
				if(usePlayOrder) servicePlaylist.playOrder = new ArrayList<Integer>(playlist.playOrder);
				else servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Shared prefs
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if(toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * The result gates the ringtone menu actions: false sends the user to the system
	 * write-settings screen first.
	 */
	private boolean canWriteSettings()
	{
		// Settings.System.canWrite() doesn't exist in API < 23.
		boolean result = true;
		if(Build.VERSION.SDK_INT >= 23) result = Settings.System.canWrite(this);
		return result;
	}

	/**
	 * Counts the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing
	 * telephony service also counts as a phone.
	 */
	private boolean isPhone()
	{
		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Looks the view up on first use and keeps it; does nothing if the layout has no such view.
	 */
	private void setTotalTimeText(final String timeString)
	{
		if(totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if(totalTimeView != null)
		{
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * currentTimeView is also what the pause blink toggles, and the blink only acts once this
	 * lookup has stored it.
	 */
	private void setCurrentTimeText(final String timeString)
	{
		if(currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if(currentTimeView != null)
		{
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so receivers and saved state still see
	 * the latest title.
	 */
	private void setTrackTitle(final String trackTitle)
	{
		statusText = trackTitle;
		// playTrack and onStop clear titleView, forcing a fresh lookup here.
		if(titleView == null) titleView = (TextView)findViewById(R.id.track_title);
		if(titleView != null)
		{
			titleView.setText(trackTitle);
		}
	}

	/**
	 * Asks the playlist manager service to write the activity playlist to its JSON file. The
	 * playlist object goes through the manager's static current playlist, not the intent, so it
	 * must be set before startService. Completion is reported by a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
			"com.welmelix.anthemes.pochinki.Audio486559.PlaylistManager.action.SAVE", null, this,
			Audio486559_PlaylistManager.class);
		intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILENAME", "Audio486559_playlist.json");
		Audio486559_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Gives audio_event.
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Checks the item at position and hands it, with the playlist folder and ringtone type, to
	 * SetRingtoneService. A toast refuses instead when external storage is not mounted, when there
	 * is no playlist or item, for live streams, and for the ringtone type on devices without
	 * telephony. The service answers through RINGTONE_SET or ERROR broadcasts.
	 */
	private void setAsRingtone(int position, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state))
		{
			if(playlist != null)
			{
				AudioItem item = null;
				// An out-of-range position, such as one from a list that changed while a
				// permission dialog was open, ends in the could-not-get-item toast.
				if(playlist.isValidIndex(position))
					item = playlist.getItem(position);
				if(item != null)
				{
					// No live streams can be saved
					if(item.type.isStream())
					{
						Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
						return;
					}

					// No ringtones can be set on wifi-only devices
					if(!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(
						this,
						SetRingtoneService.class);
					intent.putExtra("com.welmelix.anthemes.pochinki.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.welmelix.anthemes.pochinki.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra(
						"com.welmelix.anthemes.pochinki.SetRingtoneService.RINGTONE_TYPE",
						ringtoneType);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(
				this,
				getString(
					R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws
	 * IllegalArgumentException, so only the three context menu types may be passed.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int nameId;
		switch(ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameId);
	}

	/**
	 * Builds the long-press menu for one row. Every entry uses the row index as its item id and
	 * the action as its group id, which onContextItemSelected switches on: 1 to 3 ringtone types,
	 * 4 share, 6 track info, 11 to 19 playback and cache actions. The ringtone entry also needs
	 * telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
	{
		if(playlist != null && playlist.isValidIndex(itemIndex))
		{
			AudioItem item = playlist.getItem(itemIndex);
			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(ringtoneEnabled && isPhone()) menu.add(
				1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			if(notificationEnabled) menu.add(
				2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			if(alarmEnabled) menu.add(
				3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			if(shareEnabled) menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);

			// Playback and download entries, offered where onContextItemSelected acts on them.
			if(item != null)
			{
				// current needs the service to play this playlist and the row to be its current
				// index; audioService is then non-null, which the pause and stop check relies on.
				boolean current = isServicePlayingPlaylist() && playlist.isCurrentIndex(itemIndex);
				boolean cached = audioCacheService != null && audioCacheService.isCached(item.url);
				// Streams get group 15 and the start-live label, other items group 14; both groups
				// call playTrack.
				menu.add(item.type.isStream() ? 15 : 14, itemIndex, 0, item.type.isStream() ?
					R.string.audio_context_menu_start_live : R.string.audio_context_menu_play);
				if(current && !audioService.isStopped())
				{
					menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
					menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
				}
				// Reset progress is offered for the current track or any cached item.
				if(current || cached) menu.add(18, itemIndex, 0, R.string.audio_context_menu_reset_progress);
				// The cache entries exclude each other: delete for a cached item, cancel for a
				// pending download, otherwise play-while-caching and download for a downloadable
				// non-stream item.
				if(cached) menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete_cache);
				else if(audioCacheService != null && audioCacheService.isPending(item.url))
					menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
				else if(item.isDownloadable() && !item.type.isStream())
				{
					menu.add(11, itemIndex, 0, R.string.audio_context_menu_start_cached);
					menu.add(12, itemIndex, 0, R.string.audio_context_menu_download_to_cache);
				}
			}
		}
	}

	/**
	 * Dispatches a context menu choice by group id, with the item id as the playlist index.
	 * Ringtone choices pass through the write-settings and storage permission steps before
	 * setAsRingtone runs. Unknown group ids and an item id of -1 go to the superclass; handled
	 * choices return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		if(itemId != -1)
		{
			int groupId = item.getGroupId();
			switch(groupId)
			{
				case 1: // ringtone
					if(ringtoneEnabled)
					{
						// Write-settings access comes first; requestWriteSettingsPermission later
						// resumes with requestRingtonePermission through onActivityResult.
						if(canWriteSettings()) requestRingtonePermission(1, itemId);
						else requestWriteSettingsPermission(1, itemId);
					}
					break;
				case 2: // notification sound
					if(notificationEnabled)
					{
						if(canWriteSettings()) requestRingtonePermission(2, itemId);
						else requestWriteSettingsPermission(2, itemId);
					}
					break;
				case 3: // alarm sound
					if(alarmEnabled)
					{
						if(canWriteSettings()) requestRingtonePermission(3, itemId);
						else requestWriteSettingsPermission(3, itemId);
					}
					break;
				case 4: // Share
				{
					if(shareEnabled)
					{
						Intent sendIntent = null;
						if(playlist != null)
						{
							AudioItem audioItem = playlist.getItem(itemId);
							if(audioItem != null)
							{
								String selectedTrack = describeItem(audioItem);
								// Falls back to the app-name line when the item has neither a
								// title nor a url.
								if(selectedTrack.length() == 0)
								{
									selectedTrack = getString(R.string.listening_to,
										ResourceHelper.getAppName(this, defaultTitleId));
								}
								sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, selectedTrack);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if(sendIntent != null)
						{
							startActivity(sendIntent);
						}
					}
					break;
				}
				case 6: // Track info
				{
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if(audioItem != null)
						{
							audioItem.type.isStream();
							// Dialog 3 is the progress dialog; its onPrepareDialog starts the
							// metadata task for pendingItem, and the result later opens dialog 2.
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;
				}
				default:
				{
					boolean started = false;
					switch(groupId)
					{
						case 11: // Download and play
						{
							if(playlist != null)
							{
								AudioItem audioItem = playlist.getItem(itemId);
								if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream())
								{
									// A fresh request code keeps this PendingIntent from matching
									// one made for another download, since extras alone do not
									// tell PendingIntents apart.
									int requestCode = NotificationIdGenerator.next();
									Playlist playlistCopy = playlist;
									String title = audioItem.title;
									// Play command handed to the cache service as its autoplay
									// intent, carrying the track index, player type, playlist id
									// and manager prefix.
									Intent autoPlayIntent = new Intent(
										"com.welmelix.anthemes.pochinki.audio.action.PLAY", null, this,
										AudioService.class);
									// Play point for selected track
									autoPlayIntent.putExtra("com.welmelix.anthemes.pochinki.extra.TRACK_INDEX", itemId);
									autoPlayIntent.putExtra("com.welmelix.anthemes.pochinki.extra.PLAYER_TYPE", 0);
									if(playlistCopy != null)
									{
										autoPlayIntent.putExtra(
											"com.welmelix.anthemes.pochinki.extra.PLAYLIST_ID",
											playlistCopy.id);
									}
									autoPlayIntent.putExtra(
										"com.welmelix.anthemes.pochinki.extra.PLAYLIST_MANAGER_PREFIX",
										Audio486559_PlaylistManager.getPrefix());
									if(title != null && !title.isEmpty())
									{
										autoPlayIntent.putExtra("com.welmelix.anthemes.pochinki.extra.TITLE", title);
									}
									// Intent to load the playlist when it's needed
									Intent playlistIntent = Audio486559_PlaylistManager.createLoadIntent(
										this,
										"Audio486559_playlist.json");
									// A second generated request code keeps the load PendingIntent
									// distinct from the play one.
									PendingIntent playlistLoadPendingIntent = PendingIntent.getService(
										this, NotificationIdGenerator.next(), playlistIntent, 0);
									autoPlayIntent.putExtra(
										"com.welmelix.anthemes.pochinki.extra.PLAYLIST_LOAD_INTENT",
										playlistLoadPendingIntent);

									PendingIntent pendingIntent = PendingIntent.getService(
										this, requestCode, autoPlayIntent, 0);

									if(pendingIntent != null)
									{
										// With a bound cache service the download is requested
										// directly; otherwise the same request goes out as a
										// service command with the autoplay extras.
										if(audioCacheService != null)
										{
											audioCacheService.download(
												audioItem.url, false, true, pendingIntent);
										}
										else
										{
											Intent downloadIntent = new Intent(
												"com.welmelix.anthemes.pochinki.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.welmelix.anthemes.pochinki.extra.FROM_URI", audioItem.url);
											downloadIntent.putExtra("com.welmelix.anthemes.pochinki.extra.AUTOPLAY", true);
											downloadIntent.putExtra(
												"com.welmelix.anthemes.pochinki.extra.AUTOPLAY_INTENT", pendingIntent);
											startService(downloadIntent);
										}
										// started only decides whether the analytics getters below
										// run.
										started = true;
									}
									else
									{
										Toast.makeText(this, R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
									}
								}
							}
							break;
						}
						case 12: // Download
						{
							if(playlist != null)
							{
								AudioItem audioItem = playlist.getItem(itemId);
								if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream())
								{
									if(audioCacheService != null)
									{
										audioCacheService.downloadCache(audioItem.url);
									}
									else
									{
										Intent downloadIntent = new Intent(
											"com.welmelix.anthemes.pochinki.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.welmelix.anthemes.pochinki.extra.FROM_URI", audioItem.url);
										downloadIntent.putExtra("com.welmelix.anthemes.pochinki.extra.AUTOPLAY", false);
										startService(downloadIntent);
									}
								}
							}
							break;
						}
						case 13: // Cancel Download
						{
							if(playlist != null && audioCacheService != null)
							{
								AudioItem audioItem = playlist.getItem(itemId);
								if(audioItem != null)
								{
									audioCacheService.cancelDownload(audioItem.url);
								}
							}
							break;
						}
						case 14: // Start Playing
							playTrack(itemId);
							started = true;
							break;
						case 15: // Play Now
							playTrack(itemId);
							started = true;
							break;
						case 16: // Pause
						{
							// Acts only when this row is still the service's current track on this
							// playlist, since the state may have changed while the menu was open.
							if(audioService != null && playlist != null &&
								playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(itemId))
							{
								audioService.playerType = 0;
								audioService.setAutoAdvance(false);
								startService(new Intent(
									audioService.getPauseAction(), null,
									this, audioService.getClass()));
							}
							break;
						}
						case 17: // Stop
						{
							if(audioService != null && playlist != null &&
								playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(itemId))
							{
								audioService.playerType = 0;
								audioService.setAutoAdvance(false);
								startService(new Intent(
									audioService.getStopAction(), null,
									this, audioService.getClass()));
							}
							break;
						}
						case 18: // Restart
						{
							// Example: for the current track the service seeks to 0 and the cache
							// progress is cleared; for another track only the cache progress is
							// cleared, which needs the cache service.
							boolean restarted = false;
							if(audioService != null && playlist != null)
							{
								if(playlist.isSameAs(audioService.getPlaylist()) &&
									playlist.isCurrentIndex(itemId))
								{
									audioService.playerType = 0;
									audioService.setAutoAdvance(false);
									audioService.seekTo(0);
									if(audioCacheService != null)
									{
										audioCacheService.setProgress(playlist.getUrl(itemId), 0);
									}
									restarted = true;
								}
								else if(audioCacheService != null)
								{
									audioCacheService.setProgress(playlist.getUrl(itemId), 0);
									restarted = true;
								}
								if(restarted)
								{
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if(adapter != null) adapter.notifyDataSetChanged();
								}
							}
							break;
						}
						case 19: // Delete
						{
							if(playlist != null)
							{
								AudioItem audioItem = playlist.getItem(itemId);
								if(audioItem != null)
								{
									if(audioCacheService != null)
									{
										audioCacheService.deleteCache(audioItem.url);
									}
									else
									{
										Intent deleteIntent = new Intent(
											"com.welmelix.anthemes.pochinki.AudioCache.action.DELETE", null,
											getApplicationContext(), AudioCacheService.class);
										deleteIntent.putExtra("com.welmelix.anthemes.pochinki.extra.FROM_URI", audioItem.url);
										startService(deleteIntent);
									}
								}
							}
							break;
						}
						default:
							return super.onContextItemSelected(item);
					}

					if(started)
					{
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}
			}

			return true;
		}
		else
		{
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Starts one playlist position through the service. The activity playlist's current index is
	 * set first, so the choice is recorded even with no service. The service then gets this
	 * playlist and a play command with the index; if not yet bound, binding is requested and
	 * onServiceConnected refreshes the controls, otherwise they refresh now. Nothing is sent when
	 * the adapter has no item at position or no service is connected.
	 */
	private void playTrack(int position)
	{
		// Set current position on playlist in case activity plays it.
		if(playlist != null) playlist.setCurrentIndex(position);

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if(adapter != null)
		{
			item = adapter.getItem(position);
		}
		if(item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoAdvance(false);

			Intent serviceIntent = new Intent(
				audioService.getPlayAction(), null,
				this, audioService.getClass());
			serviceIntent.putExtra("com.welmelix.anthemes.pochinki.extra.TRACK_INDEX", position);
			startService(serviceIntent);

			// Forces setTrackTitle to look the title view up again.
			titleView = null;
			if(!serviceBound)
			{
				bindRequested = true;
				// Binding with the play intent attaches to the service the command above just
				// started.
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlayerState();
			}
		}
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if(position < 0) return;

		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Routes the music control buttons. Play, pause and stop go to the service as commands.
	 * Previous and next go to the service only when it plays this playlist; otherwise they move
	 * the activity playlist's current index and redraw the list. The shuffle indicator toggles,
	 * and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each change with
	 * a toast.
	 */
	@Override
	public void onClick(View v)
	{
		if(v != null)
		{

			int id = v.getId();
			if(id == R.id.play)
			{
				if(audioService != null)
				{
					// Play starts from the playlist's current index, or 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					Intent serviceIntent = new Intent(
						audioService.getPlayAction(), null,
						this, audioService.getClass());
					serviceIntent.putExtra("com.welmelix.anthemes.pochinki.extra.TRACK_INDEX",
						(playlist != null ? playlist.getCurrentIndex() : 0));
					serviceIntent.putExtra(
						"com.welmelix.anthemes.pochinki.extra.PLAYER_TYPE",
						0);
					startService(serviceIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null) startService(new Intent(
					audioService.getPauseAction(), null,
					this, audioService.getClass()));
			}
			else if(id == R.id.stop)
			{
				if(audioService != null) startService(new Intent(
					audioService.getStopAction(), null,
					this, audioService.getClass()));
			}
			else if(id == R.id.prev)
			{
				if(isServicePlayingPlaylist()) startService(new Intent(
					audioService.getPrevAction(), null,
					this, audioService.getClass()));
				else if(playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) adapter.notifyDataSetChanged();
				}
				else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if(id == R.id.next)
			{
				if(isServicePlayingPlaylist()) startService(new Intent(
					audioService.getNextAction(), null,
					this, audioService.getClass()));
				else if(playlist != null)
				{
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) adapter.notifyDataSetChanged();
				}
				else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if(id == R.id.indicator_shuffle)
			{
				ShuffleMode shuffleMode = getShuffleMode();
				if(shuffleMode == ShuffleMode.SEQUENTIAL)
					setShuffleMode(ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
			else if(id == R.id.indicator_repeat)
			{
				RepeatMode repeatMode = getRepeatMode();

				switch(repeatMode)
				{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						return;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Returns from the write-settings screen. If access was granted and a request is pending, the
	 * storage permission step runs with the saved code and position; otherwise the pending request
	 * is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == REQ_CHANGE_SETTING)
		{
			if(canWriteSettings())
			{
				if(pendingRequestCode != -1 && pendingRequestType != -1)
				{
					requestRingtonePermission(pendingRequestCode, pendingRequestType);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Finishes a storage permission request by code 1 to 3, using the position saved in
	 * pendingRequestType; a denial or an empty result array does nothing. Pending state is cleared
	 * for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * On return from the background an expandable playlist is refreshed: an expanded one is
	 * expanded again and a saved one is reloaded if it is recent enough.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Refresh an expandable playlist after returning to the activity
		if(playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio486559_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				// 86400000 ms is 24 hours, the same age limit onCreate uses.
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}


	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio486559_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * -1 means no primary swatch, so the controls keep their background; the secondary colour goes
	 * to applyThemeColors, where -1 selects the toolbar theme colours.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchPrimaryColor, int swatchSecondaryColor)
	{
		// This can change while activity is running, so save color values
		if(swatchPrimaryColor != -1)
		{
			toolbarColor = swatchPrimaryColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if(musicControls != null) musicControls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(swatchSecondaryColor);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Asks the playlist manager to load the saved JSON file if it is no older than maxAge
	 * milliseconds; onCreate passes 0 while restoring track info. Results come back as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent(
			"com.welmelix.anthemes.pochinki.Audio486559.PlaylistManager.action.LOAD", null, this,
			Audio486559_PlaylistManager.class);
		intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILENAME", "Audio486559_playlist.json");
		intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Rebuilds the playlist from the track resource arrays through the manager service, which also
	 * saves it afterwards. A playlist built from an expander with only id, source, modes and class
	 * name set is placed in the manager's static slot first, and the resource ids travel in the
	 * intent. The refresh spinner starts now and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
			"com.welmelix.anthemes.pochinki.Audio486559.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio486559_PlaylistManager.class);

		Playlist.Expander expander = new Playlist.Expander(this);
		expander.playlistId = "Audio486559/playlist_918524_797311_486559";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio486559_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio486559_track_files);
		intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio486559_track_titles);
		intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio486559_track_descriptions);
		intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio486559_track_types);
		intent.putExtra(
			"com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILENAME",
			"Audio486559_playlist.json");
		intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Replaces the refresh icon with a spinner view; before the menu exists it only sets
	 * refreshPending, and onCreateOptionsMenu starts the spinner later.
	 */
	private void showRefreshProgress()
	{
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			refreshPending = false;
		}
		else
			refreshPending = true;
	}

	/**
	 * Restores the icon and clears refreshPending so a later menu creation does not start a
	 * spinner.
	 */
	void hideRefreshProgress()
	{
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		refreshPending = false;
	}

	/**
	 * The running flag keeps repeated calls from posting the blink runnable more than once.
	 */
	private void startTitleBlink()
	{
		if(blinkTask != null && !blinkTask.running)
		{
			blinkTask.handler.postDelayed(blinkTask.runnable, blinkTask.delayMillis);
			blinkTask.running = true;
		}
	}

	/**
	 * Needs the stored current-time view; the view is made visible so a blink never ends with the
	 * time hidden.
	 */
	private void stopTitleBlink()
	{
		if(blinkTask != null && currentTimeView != null)
		{
			blinkTask.handler.removeCallbacks(blinkTask.runnable);
			blinkTask.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Stores the first fully visible row, plus the playlist's player state and current index, in
	 * the per-activity preferences; refreshPlaylistAdapter reads listIndex back. Nothing is saved
	 * without a layout manager.
	 */
	private void savePlaylistState()
	{
		if(layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// With no fully visible row the list reopens at the top.
			if(listIndex == RecyclerView.NO_POSITION) listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if(playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service's playlist isSameAs this screen's; most service-driven updates
	 * here depend on it.
	 */
	private boolean isServicePlayingPlaylist()
	{
		return (audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * True for a non-null url that differs from lastHtml; onPrepareDialog fetches stream metadata
	 * only then.
	 */
	private boolean isNewHtml(String itemUri)
	{
		return (itemUri != null && !itemUri.equals(lastHtml));
	}

	private boolean localFileExists(String localPath)
	{
		// False without a cache service or with an empty path.
		return audioCacheService != null && localPath != null && localPath.length() > 0 &&
			new File(localPath).exists();
	}

	// Hands the new playlist to the audio service, keeping the service's current track
	// and player state when the service had a matching playlist.
	private void updateServicePlaylist(Playlist playlist)
	{
		// Without a service or a playlist nothing changes.
		if(audioService != null && playlist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.prepareNavigation();
				// matches compares with the activity field, which callers have already set to the
				// new playlist; when it fails, the service's position is carried over, but only if
				// the two are the same playlist.
				if(!servicePlaylist.matches(this.playlist))
				{
					if(!servicePlaylist.isSameAs(playlist)) return;

					// The service playlist's own index is trusted only while its item is the one
					// the service is playing; otherwise the playing item is looked up on the new
					// playlist by item, then by url.
					int oldIndex = servicePlaylist.getCurrentIndex();
					if(oldIndex == -1 ||
						!AudioItem.same(
							servicePlaylist.getItem(oldIndex),
							audioService.getCurrentItem()))
					{
						// Find the service's current track on the new playlist.
						AudioItem item = audioService.getCurrentItem();
						if(item != null)
						{
							oldIndex = playlist.indexOf(item);
							if(oldIndex == -1) oldIndex = playlist.indexOf(item.url);
						}
						else
						{
							oldIndex = -1;
						}
					}
					// An index that was not found, -1, leaves the new playlist's current index as
					// it was.
					if(playlist.isValidIndex(oldIndex))
						playlist.setCurrentIndex(oldIndex);
				}
				// Reached when the playlists match or are the same playlist, so the new one takes
				// over the service's playback state.
				playlist.playerState = audioService.getState();
			}

			// A service that had no playlist receives this one directly.
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
		}
	}

	/**
	 * Brings the seek bar, times, title and play/pause buttons in line with the service. When the
	 * service plays this playlist, the seek bar is enabled with the track's duration and position,
	 * a one-second progress loop starts if playing, and drags by the user seek the service.
	 * Otherwise every control is reset to idle with the no-track title, and the list is redrawn.
	 */
	private void refreshPlayerState()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			if(audioService != null && isServicePlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if(audioService.hasCurrentTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// Keeps a title set by a broadcast or restored state, unless there is none yet
					// or it still shows the no-track text.
					if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int elapsedTime = audioService.getPosition();
					String elapsedText;
					// -1 from getPosition means no position, shown as 0:00.
					if(elapsedTime != -1)
					{
						seekBar.setProgress(elapsedTime);
						elapsedText = TimeFormatter.format(elapsedTime);
					}
					else
					{
						seekBar.setProgress(0);
						elapsedText = "0:00";
					}
					setCurrentTimeText(elapsedText);
					int totalTime = audioService.getDuration();
					setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
					// progressRunnable reposts itself only while playing, so the loop ends by
					// itself when playback stops.
					if(audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						// Only drags by the user seek; progress set by broadcasts or the loop
						// arrives with fromUser false.
						if(fromUser && audioService != null)
						{
							if(isServicePlayingPlaylist()) audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayControls(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayControls(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter != null) adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Shows pause instead of play only when the flag is set and the service plays this playlist;
	 * every other case shows play and hides pause.
	 */
	private void updatePlayControls(boolean isPlaylistActive)
	{
		boolean updateView = isPlaylistActive && isServicePlayingPlaylist();
		int visibility;

		if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
		{
			if(updateView)
			{
				visibility = View.GONE;
				playButton.setVisibility(visibility);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
		{
			if(updateView)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				visibility = View.GONE;
				pauseButton.setVisibility(visibility);
			}
		}
	}

	/**
	 * Sets accentColor from the given colour, or from the toolbar theme's primary colour when -1
	 * is passed, and tintColor from that theme's tint for the accent, then paints the controls:
	 * transport buttons and time texts in accent, shuffle and repeat indicators in tint. If -1 is
	 * passed and no toolbar theme resolves, accentColor keeps its previous value.
	 */
	private void applyThemeColors(int primaryColor)
	{
		// -1 means no swatch color; fall back to the toolbar theme.
		if(primaryColor == -1)
		{
			final int themeId = ThemeHelper.resolveThemeId(this, R.attr.toolbar_theme);
			if(themeId != 0) accentColor = ThemeHelper.getPrimaryColor(
				ThemeHelper.obtainTheme(this, themeId));
		}
		else
		{
			accentColor = primaryColor;
		}
		tintColor = accentColor;
		// Check for a specific toolbar style variation
		final int themeId = ThemeHelper.resolveThemeId(this, R.attr.toolbar_theme);
		if(themeId != 0)
		{
			tintColor = ThemeHelper.getTintColor(ThemeHelper.obtainTheme(this, themeId), accentColor);
		}

		ImageView buttonView = (ImageView)findViewById(R.id.play);
		if(buttonView != null) buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		buttonView = (ImageView)findViewById(R.id.pause);
		if(buttonView != null) buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if(textView != null) textView.setTextColor(accentColor);
		textView = (TextView)findViewById(R.id.time_current);
		if(textView != null) textView.setTextColor(accentColor);
		buttonView = (ImageView)findViewById(R.id.prev);
		if(buttonView != null) buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		buttonView = (ImageView)findViewById(R.id.next);
		if(buttonView != null) buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		buttonView = (ImageView)findViewById(R.id.indicator_shuffle);
		if(buttonView != null) buttonView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		buttonView = (ImageView)findViewById(R.id.indicator_repeat);
		if(buttonView != null) buttonView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView)findViewById(R.id.time_total);
		if(textView != null) textView.setTextColor(accentColor);
	}

	/**
	 * Url last treated as seen by isNewHtml; saved and restored with the instance state.
	 */
	volatile String lastHtml = null;

	/**
	 * Creates the two managed dialogs: 2 is the track info dialog built around trackInfoView, and
	 * 3 is the indeterminate progress shown while metadata loads. Their contents are filled in
	 * onPrepareDialog, which runs on every showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
			case 2:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// showingTrackInfo goes into saved state, so clearing it here stops
							// the dialog from being restored after recreation.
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
			case 3:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the running metadata task;
						// removeDialog makes the next showDialog(3) build a fresh dialog.
						if(activeTask != null)
						{
							activeTask.cancel(true);
							activeTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * For dialog 2, fills each labelled section from the trackInfo fields, hiding the heading,
	 * divider and text of any empty field. For dialog 3, starts the metadata lookup for
	 * pendingItem: stream metadata for a new stream url, asset metadata read from the app's
	 * assets, or a remote lookup otherwise. With no pending item an error runnable is posted
	 * instead.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
			case 2:
			{
				// Skipped when dialog 2 is shown without prepared info.
				if(showingTrackInfo && trackInfoView != null)
				{
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(textView != null) textView.setText(
						trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));

					View label = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if(label != null) label.setVisibility(View.VISIBLE);
						if(line != null) line.setVisibility(View.VISIBLE);
						if(textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						int visibility = View.GONE;
						if(label != null) label.setVisibility(visibility);
						if(line != null) line.setVisibility(visibility);
						if(textView != null) textView.setVisibility(visibility);
					}

					label = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if(label != null) label.setVisibility(View.VISIBLE);
						if(line != null) line.setVisibility(View.VISIBLE);
						if(textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						int visibility = View.GONE;
						if(label != null) label.setVisibility(visibility);
						if(line != null) line.setVisibility(visibility);
						if(textView != null) textView.setVisibility(visibility);
					}

					label = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if(label != null) label.setVisibility(View.VISIBLE);
						if(line != null) line.setVisibility(View.VISIBLE);
						if(textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						int visibility = View.GONE;
						if(label != null) label.setVisibility(visibility);
						if(line != null) line.setVisibility(visibility);
						if(textView != null) textView.setVisibility(visibility);
					}

					label = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if(label != null) label.setVisibility(View.VISIBLE);
						if(line != null) line.setVisibility(View.VISIBLE);
						if(textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						int visibility = View.GONE;
						if(label != null) label.setVisibility(visibility);
						if(line != null) line.setVisibility(visibility);
						if(textView != null) textView.setVisibility(visibility);
					}

					label = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if(label != null) label.setVisibility(View.VISIBLE);
						if(line != null) line.setVisibility(View.VISIBLE);
						if(textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// Restore the last scroll position of the description.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null)
							{
								// Posted so the scroll happens after the new text has been laid
								// out, when the full content height is known.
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
					}
					else
					{
						int visibility = View.GONE;
						if(label != null) label.setVisibility(visibility);
						if(line != null) line.setVisibility(visibility);
						if(textView != null) textView.setVisibility(visibility);
					}
				}
				break;
			}
			case 3:
			{
				if(pendingItem != null)
				{
					final AudioItem item = pendingItem;

					if(item.type.isStream())
					{
						if(isNewHtml(item.url))
						{
							pendingItem = item;
							ShoutcastMetadataTask.PlayerListener receiver = new Audio486559PlayerListener(this, item);
							ShoutcastMetadataTask task = new ShoutcastMetadataTask(receiver);
							activeTask = task;
							task.execute(item.url);
						}
						else
						{
							// A stream url that is null or the same as lastHtml shows the info
							// with empty metadata instead of fetching again.
							showTrackInfo(item, StreamMetadata.empty());
						}
					}
					else
					{
						pendingItem = item;
						TrackInfoCallback receiver = new Audio486559TrackInfoCallback(this, item);

						if(item.isAsset())
						{
							AssetMetadataTask task = new AssetMetadataTask(receiver);
							activeTask = task;
							try
							{
								String locator = item.url;
								String folder = (playlist != null ? playlist.folder : null); // null while a recreated screen reloads it
								if(folder != null && !"".equals(folder))
								{
									// Example: folder tracks and url one.mp3 open the asset
									// tracks/one.mp3.
									locator = folder + "/" + locator;
								}
								// openFd throws IOException for a missing or compressed asset; the
								// catch clears the request and posts Audio486559ShowInfoRunnable
								// for the item.
								task.execute(getAssets().openFd(locator));
							}
							catch(IOException error)
							{
								error.printStackTrace();
								activeTask = null;
								pendingItem = null;
								if(uiHandler != null)
								{
									uiHandler.post(new Audio486559ShowInfoRunnable(this, item));
								}
							}
						}
						else
						{
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(receiver);
							activeTask = task;
							task.execute(item.url);
						}
					}
				}
				else if(uiHandler != null)
				{
					uiHandler.post(new Audio486559ErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Content view of dialog 2, created in onCreateDialog and read when preparing the dialog and
	 * saving state.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the description, saved in onSaveInstanceState and applied when dialog 2 is
	 * prepared; showTrackInfo resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the texts dialog 2 shows; showTrackInfo fills them and saved state
	 * carries them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; it is saved, so a recreated screen requests the info
	 * again.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task, cancelled from the progress dialog and in onDestroy.
	 */
	MetadataTask activeTask;
	private boolean playlistExpandable; // TRUE if playlist needs to be updated
	private boolean autoPlayPending; // TRUE if playlist needs to play first track
	private boolean retainingInstance; // TRUE while retaining for a configuration change

	// Layout manager for RecyclerView
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Sets up the toolbar, music controls and list, restores track info and refresh flags from
	 * saved state, and reads AutoPlayTrack from the launch intent. Then it obtains the playlist.
	 * When the manager is not busy, an expandable playlist is requested from its saved file, with
	 * the result arriving by broadcast once onStart has registered the receiver, while a fixed one
	 * is built straight from the resource arrays. When the manager is already loading, its
	 * broadcasts supply the result.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		// Needed before onStart registers receivers on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		int activityTitleId = R.string.Audio486559_activity_title;
		setToolbarTitle(activityTitleId);

		// Music controls are inflated into a ViewStub
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated layout's root id unchanged.
			stub.setInflatedId(View.NO_ID);
			if(stub.inflate() == null) stub.setVisibility(View.GONE);
		}
		if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null) playButton.setOnClickListener(this);
		if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton buttonView = (ImageButton)findViewById(R.id.prev);
		if(buttonView != null) buttonView.setOnClickListener(this);
		buttonView = (ImageButton)findViewById(R.id.next);
		if(buttonView != null) buttonView.setOnClickListener(this);
		buttonView = (ImageButton)findViewById(R.id.stop);
		if(buttonView != null) buttonView.setOnClickListener(this);
		buttonView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(buttonView != null) buttonView.setOnClickListener(this);
		buttonView = (ImageButton)findViewById(R.id.indicator_repeat);
		if(buttonView != null) buttonView.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// improve performance if you know that changes in content
		// do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once; share text uses it to name the app when no track text exists.
		if(defaultTitleId == -1)
			defaultTitleId = ResourceHelper.getDefaultTitleId(this);

		boolean trackInfoRequested;

		if(savedInstanceState != null)
		{
			trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoRequested;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			// A saved pending item means dialog 3 was waiting, so the info counts as requested
			// again.
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingItem != null) trackInfoRequested = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored title shows at once, before the service reconnects.
			if(statusText != null) setTrackTitle(statusText);
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoRequested = false;
		}

		Intent intent = getIntent();
		if(intent != null)
		{
			// -1 when absent; consumed by refreshPlaylistAdapter or by the player connection,
			// whichever first has both a playlist and a service.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		autoPlayPending = false;

		// While the manager is mid-load its result will arrive as a broadcast, so no new request
		// is made.
		if(!Audio486559_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio486559_track_types,
				R.array.Audio486559_track_files);
			if(playlistExpandable)
			{
				refreshNeeded = true; // allow manual refresh of playlists to download
				// Load the cached playlist only if it's less than a day old, unless
				// track info is being restored.
				boolean restoringTrackInfo = (showingTrackInfo || trackInfoRequested);
				loadPlaylist(
					(restoringTrackInfo ? 0 : 86400000L));
			}
			else
			{
				// A fixed playlist is built synchronously from the resource arrays and shown at
				// once.
				Playlist.Expander expander = new Playlist.Expander(this);
				expander.playlistId = "Audio486559/playlist_918524_797311_486559";
				expander = expander.loadResources(this,
					R.array.Audio486559_track_files, R.array.Audio486559_track_titles,
					R.array.Audio486559_track_descriptions, R.array.Audio486559_track_types);
				expander.source = PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// Saved state already holds these flags, so they are recomputed only on a fresh start.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio486559_track_types,
					R.array.Audio486559_track_files);
				refreshNeeded = playlistExpandable; // allow manual refresh of playlists to download
			}
			if(Audio486559_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// Hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ads
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadInto(this, adLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) displayRotation = display.getRotation();

		// -1 selects the toolbar theme colours until onToolbarSwatchReady supplies a swatch.
		applyThemeColors(-1);
	}

	/**
	 * Ends a metadata request and opens the track info dialog. The work is posted to uiHandler, so
	 * it runs on the main thread whichever thread calls this. With stream metadata, the title
	 * gains the stream title after a blank line and a block of station figures is built; without
	 * it only the item title and description are used. Artist, album and year are cleared in both
	 * cases.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		// Metadata request is finished.
		activeTask = null;
		pendingItem = null;

		if(uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					String shoutcastText;
					// Comparison by identity with the shared empty instance marks missing
					// metadata; in the figures built below, any non-zero online value reads as
					// online.
					if(metadata != null && metadata != StreamMetadata.empty())
					{
						String lineSeparator = System.getProperty("line.separator");
						// Append the station name to the title when there is one.
						if(metadata.getStreamTitle().length() > 0)
						{
							trackInfoTitle = item.title
								+ lineSeparator
								+ lineSeparator
								+ metadata.getStreamTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// Station properties
						String text = getString(metadata.online != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline);
						text += lineSeparator;
						text += getString(R.string.metadata_current_listeners,
							metadata.currentListeners,
							metadata.uniqueListeners);
						text += lineSeparator;
						text += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						text += lineSeparator;
						text += getString(R.string.metadata_max_listeners, metadata.maxListeners);
						text += lineSeparator;
						text += getString(R.string.metadata_bitrate,
							metadata.bitrate);
						shoutcastText = text;
					}
					else
					{
						trackInfoTitle = item.title;
						shoutcastText = "";
					}
					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0; // reset scroll because track has changed
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * Binds the audio service once, guarded by bindRequested, binds the cache service, registers
	 * the three local receivers if they are not already registered, and refreshes the controls.
	 * onStop reverses each of these steps.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		audioSource = PodcastPreferences.getPlayerType(this);

		if(!serviceBound)
		{
			if(!bindRequested)
			{
				bindRequested = true;
				{
					// Connect to existing service
					Intent serviceIntent = new Intent(
						"com.welmelix.anthemes.pochinki.audio.action.START", null,
						this, AudioService.class);
					serviceIntent.putExtra("com.welmelix.anthemes.pochinki.extra.PLAYER_TYPE",
						0);
					// The START action only serves the binding here; BIND_AUTO_CREATE creates the
					// service if it is not running.
					bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
		// bindService returns false when the service cannot be bound, leaving cacheBound false so
		// the next onStart tries again.
		if(!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
				Context.BIND_AUTO_CREATE);

		if(audioServiceReceiver == null)
		{
			IntentFilter audioServiceFilter = new IntentFilter("com.welmelix.anthemes.pochinki.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.welmelix.anthemes.pochinki.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.welmelix.anthemes.pochinki.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.welmelix.anthemes.pochinki.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.welmelix.anthemes.pochinki.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if(ringtoneReceiver == null)
		{
			IntentFilter setRingtoneFilter = new IntentFilter(
				"com.welmelix.anthemes.pochinki.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.welmelix.anthemes.pochinki.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) broadcastManager.registerReceiver(
				ringtoneReceiver,
				setRingtoneFilter);
		}

		if(playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter(
				"com.welmelix.anthemes.pochinki.Audio486559.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.welmelix.anthemes.pochinki.Audio486559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.welmelix.anthemes.pochinki.Audio486559.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.welmelix.anthemes.pochinki.Audio486559.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.welmelix.anthemes.pochinki.Audio486559.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		refreshPlayerState();
	}

	/**
	 * Saves an expandable playlist, cancels the cache sync task, unbinds both services and
	 * unregisters the receivers, then drops stored views so the next onStart looks them up again.
	 * audioService itself stays set until onDestroy.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist in case its state changed, unless a save is already in progress.
		if(playlistExpandable && !Audio486559_PlaylistManager.isSaving(this))
			savePlaylist();

		if(cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A bind still waiting for its connection, or left by a disconnect, is undone too.
		if(serviceBound || bindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if(cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			// The cache service reference goes with its binding, so the menu and cache code see no
			// cache until it reconnects.
			audioCacheService = null;
		}

		if(audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * List position and player state are saved each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaylistState();

		retainingInstance = false;
	}

	/**
	 * Saves the track info dialog state, refresh flags and title so onCreate can restore them. The
	 * description scroll position is read from the live view only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if(pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo)
		{
			if(trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if(scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	// Reuses a single toast so repeated messages replace each other.
	private void showToast(final String text)
	{
		if(text != null && text.length() > 0)
		{
			if(toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Loads ads into the same container as onCreate once the superclass signals a delayed load.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout =	(LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadInto(this, adLayout);
	}

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * there.
	 */
	private final Handler uiHandler = new Handler();

	//private ImageButton stopButton;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * True while the blink has the current time hidden; each blink run flips it.
	 */
	private boolean currentTimeHidden = false; // blink state of the current time

	/**
	 * Each run flips the current-time view between visible and invisible; startTitleBlink and
	 * stopTitleBlink post and remove it.
	 */
	private BlinkHandler blinkTask = new BlinkHandler(new Runnable()
	{
		@Override
		public void run()
		{
			if(currentTimeView != null)
			{
				if(currentTimeHidden) currentTimeView.setVisibility(View.VISIBLE);
				else currentTimeView.setVisibility(View.INVISIBLE);
				currentTimeHidden = !currentTimeHidden;
			}
		}
	});
	private SeekBar seekBar;
	boolean showingTrackInfo;
	private LocalBroadcastManager broadcastManager;
	/**
	 * -1 means there is no track to autoplay.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Replaced by the service's own instance when both are the same playlist, so changes made here
	 * then reach the service directly.
	 */
	private Playlist playlist;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private boolean ringtoneEnabled = defaultEnabled;
	private boolean notificationEnabled = defaultEnabled;
	private boolean alarmEnabled = defaultEnabled;
	private boolean shareEnabled = defaultEnabled;
	private boolean shareMenuEnabled = defaultEnabled;

	private CacheSyncTask cacheTask;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	int defaultTitleId = -1;

	/**
	 * Request code 1 to 3 and playlist position kept across the asynchronous permission steps; -1
	 * when nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;

	private boolean refreshPending; // if refresh occurs before menu inflation, start progress once the menu exists
	private boolean refreshNeeded; // if no refresh is needed, it won't show up in the menu
	private MenuItem refreshItem;

	/**
	 * Request code for the write-settings screen, distinct from the 1 to 3 codes used for
	 * permission requests.
	 */
	private final static int REQ_CHANGE_SETTING = 50;

	private int displayRotation = -1;

	/**
	 * Initial colours until applyThemeColors runs at the end of onCreate.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;

	private PlayerType audioSource = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * serviceBound is true from onServiceConnected until a disconnect or onStop; bindRequested is
	 * true from the bind call until onStop.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;

	/**
	 * Updates the seek bar and current time from the service and reposts itself every second while
	 * the service is playing; it stops once playback ends or onStop clears the seek bar.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int elapsedTime = audioService.getPosition();
					if(elapsedTime != -1)
					{
						seekBar.setProgress(elapsedTime);
						setCurrentTimeText(TimeFormatter.format(elapsedTime));
					}
					else
					{
						seekBar.setProgress(elapsedTime);
						setCurrentTimeText("0:00");
					}

					if(audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * On connection it stores the service, refreshes the controls and resumes the pause blink. A
	 * service without a playlist receives this one, while a service already on the same playlist
	 * lends its instance to the activity and the adapter, so both share current index and order.
	 * Any pending autoplay then runs, and the mode indicators are redrawn.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName serviceName, IBinder serviceBinder)
		{
			// The binder holds the service in serviceReference; the null checks below allow for it
			// returning none.
			audioService = (AudioService)((ServiceBinder)serviceBinder).serviceReference.get();
			serviceBound = true;

			// Reset GUI now that service object can be called.
			refreshPlayerState();

			if(audioService != null && isServicePlayingPlaylist() &&
				audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startTitleBlink();
			}

			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoAdvance(false);
				}
				else
				{
					if(playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setAutoAdvance(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if(adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}

				if(autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Update shuffle mode and repeat mode indicators.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName serviceName)
		{
			// audioService is kept, and bindRequested stays true so onStop still unbinds.
			serviceBound = false;
		}
	};

	/**
	 * Once connected, restores the cache index from audio_cache.dat, calls mergeAndDelete with
	 * this screen's own cache file, and starts CacheSyncTask to reconcile records with files and
	 * playback.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName serviceName, IBinder serviceBinder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceReference.get();
			cacheBound = true;

			audioCacheService.restore("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio486559_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio486559.this;
			// Kept in cacheTask so onStop can cancel it.
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName serviceName)
		{
			cacheBound = false;
			serviceHelper = null;
		}
	};

	private AudioCacheListener serviceHelper;

}
