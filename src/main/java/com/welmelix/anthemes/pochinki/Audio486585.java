/*
 * Drives a soundboard screen: a RecyclerView of tracks with play, pause, stop, previous, next,
 * shuffle and repeat controls, a seek bar and a context menu for each row. onCreate either builds
 * the playlist from resource arrays or asks Audio486585_PlaylistManager to load or expand it, and
 * the manager answers through broadcasts that PlaylistManagerReceiver handles. onStart binds the
 * playback and cache services and registers the local receivers, and onStop undoes all of it, so
 * the service fields are usable only between the two. Playback commands reach the service as
 * intents, and the shuffle and repeat modes persist in one shared-preferences file.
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
import android.content.res.AssetFileDescriptor;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the control buttons' click listener and the list adapter's item listeners.
 * updateListView passes this activity three times to the AudioListAdapter constructor, together
 * with the playlist and the row layout.
 */
public class Audio486585 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemLongClickListener {
    /**
     * Static, so every instance shares one ParentChecker; isParentReachable is its only user.
     */
    private static ParentChecker activityHelper = new ParentChecker();
    private static boolean sShowFlag = true;
    /**
     * Connection for the playback service. Its onServiceConnected fills audioService, and onStop
     * unbinds it. audioService is null before the first connection and after onDestroy, so most
     * methods test it before use.
     */
    private ServiceConnection audioServiceConnection;
    private AudioService audioService;
    /**
     * Connection for AudioCacheService. cacheServiceBound is set from bindService's return value
     * in onStart and cleared on disconnect or unbind, and onStop nulls audioCacheService. While
     * that field is null, several cache actions fall back to starting the service with intents.
     */
    private ServiceConnection cacheServiceConnection;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Local-broadcast receivers. onStart creates and registers each one only while its field is
     * null, and onStop unregisters it and nulls the field, so a non-null field means the receiver
     * is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background task that reconciles cache states with the list. syncCache cancels any previous
     * task before starting a new one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * A stream URL that isNewHtml reports as not new, so onPrepareDialog skips the Shoutcast
     * metadata fetch for it. It is kept in the instance state under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Text last shown in the track title view. It is saved as "StatusText" and shown again by
     * onCreate after recreation.
     */
    private String statusText;
    private AudioCacheListener trackInfoLoader;
    private View trackInfoView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private MenuItem refreshMenuItem;
    /**
     * True when Playlist.isExpandable says the resource arrays must be expanded by
     * Audio486585_PlaylistManager. Then the list is loaded, expanded and saved through that
     * service instead of being built in onCreate, and onRestart and onStop act on it.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is set when
     * the list is expandable and kept across recreation under "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    private boolean autoPlayPending;
    private Playlist playlist;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. Whichever
     * runs first with a bound service, the service connection or updateListView, consumes it and
     * resets it to -1, so each instance plays it at most once.
     */
    private int autoPlayTrack;
    private boolean alarmSoundEnabled;
    private boolean shareMenuEnabled;
    private boolean notificationSoundEnabled;
    private boolean shareEnabled;
    private boolean ringtoneEnabled;
    /**
     * Holds the blink Runnable with its handler, delay and running flag. setBlinking posts and
     * removes it, and updatePlayerViews turns blinking on while the service is paused on this
     * list.
     */
    private BlinkHandler blinkRunner;
    private boolean statusBlinkOn;
    /**
     * Seek-bar ticker. updatePlayerViews runs it once for an active track, and it then reposts
     * itself on the seek bar every 1000 ms while the service plays.
     */
    private Runnable progressRunner;
    private final SeekBar.OnSeekBarChangeListener seekListener = new SeekListener();
    private int defaultWindowFlag;
    private int defaultWindowFlag2;
    /**
     * serviceBound is set by onServiceConnected and cleared on disconnect. serviceBindRequested is
     * set whenever bindService is called from onStart or playTrack. onStop unbinds when either is
     * set and clears both, and onStart binds only when both are clear.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * String resource id of the app name that the fallback share text uses.
     */
    int appNameResId;
    private Toast statusToast;
    private PlayerType playerType;
    /**
     * Created by the constructor, which for an activity runs on the main thread. Track-info
     * results are posted through this handler, so the dialogs change on that thread.
     */
    private final Handler uiHandler;
    /**
     * Permission request in flight. The type is the context-menu group (1 ringtone, 2 notification
     * sound, 3 alarm) and the track is the row position; both are -1 when nothing waits. They
     * survive the trip to the settings screen or the permission prompt and are cleared when it
     * ends.
     */
    private int pendingPermissionType;
    private int pendingPermissionTrack;
    /**
     * Contents of the track-info dialog (id 2). fillTrackInfo fills them and onPrepareDialog reads
     * them. Together with the scroll offset and showingTrackInfo, they go into the instance state
     * so the dialog's text survives recreation.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set when the refresh spinner is wanted but the refresh menu item does not exist yet.
     * onCreateOptionsMenu then calls startRefreshProgress, which clears the flag once the spinner
     * is attached.
     */
    private boolean progressShowing;
    /**
     * Track whose info is being fetched behind progress dialog 3. It is saved as
     * "GettingTrackInfo", and onCreate counts a restored one as an open info request when it picks
     * the playlist's maximum age. showTrackInfo, the dialog's cancel and onDestroy clear it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata fetch. It is cancelled when dialog 3 is cancelled or the activity is
     * destroyed.
     */
    MetadataTask trackInfoTask;
    private int toolbarColor;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause. While it is true,
     * onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean activityRetained;
    /**
     * Display rotation at onCreate. onPause stops playing audio only while the current rotation
     * still equals this value.
     */
    private int initialRotation;

    public Audio486585() {
        this.ringtoneEnabled = true;
        this.notificationSoundEnabled = true;
        this.alarmSoundEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.defaultWindowFlag = 0xDFFFFFFF;
        this.defaultWindowFlag2 = 0xDFFFFFFF;
        // -1 means not chosen yet; onCreate replaces it with ResourceHelper.getDefaultTitleId.
        this.appNameResId = -1;
        this.statusBlinkOn = false;
        this.playerType = PlayerType.STREAM;
        this.uiHandler = new Handler();
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
        this.initialRotation = -1;
        this.autoPlayTrack = -1;
        this.statusToast = null;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                Audio486585.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                Audio486585.this.serviceBound = true;
                Audio486585.isPlaybackDebugEnabled();
                // Three outcomes when a list exists. If the service holds a non-empty playlist
                // that isSameAs this one, the service's object replaces ours, so the screen and
                // the service work on one object. If the service holds none or an empty one, ours
                // is handed over. If it holds a different non-empty list, both are left alone.
                if (Audio486585.this.playlist != null && Audio486585.this.audioService != null) {
                    final Playlist servicePlaylist = Audio486585.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio486585.this.playlist.isSameAs(servicePlaylist)) {
                            Audio486585.this.playlist = servicePlaylist;
                            Audio486585.this.audioService.playerType = 1;
                            Audio486585.this.audioService.setAutoAdvance(Audio486585.isDebugEnabled());
                            Audio486585.isDebugEnabled();
                            // The adapter is given the adopted object, so the rows read from the
                            // same list the service plays.
                            final AudioListAdapter audioListAdapter = (AudioListAdapter) Audio486585.this.recyclerView.getAdapter();
                            if (audioListAdapter != null) {
                                audioListAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        Audio486585.this.audioService.setPlaylist(Audio486585.this.playlist);
                        Audio486585.this.audioService.playerType = 1;
                        Audio486585.this.audioService.setAutoAdvance(Audio486585.isDebugEnabled());
                    }
                    Audio486585.isDebugEnabled();
                    Audio486585.this.updatePlayerViews();
                    // The launch extra takes priority over autoPlayPending. Both are consumed
                    // here, so a later updateListView does not start playback again.
                    if (Audio486585.this.autoPlayTrack >= 0) {
                        Audio486585.this.playTrack(Audio486585.this.autoPlayTrack);
                        Audio486585.this.autoPlayTrack = -1;
                        Audio486585.this.autoPlayPending = false;
                        return;
                    }
                    if (Audio486585.this.autoPlayPending) {
                        Audio486585.this.playTrack(0);
                        Audio486585.this.autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio486585.this.serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio486585.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Audio486585.this.cacheServiceBound = true;
                // The shared cache file "audio_cache.dat" is restored first. Then this screen's
                // own file goes to mergeAndDelete, and only after that does syncCache compare the
                // records with the list.
                Audio486585.this.audioCacheService.restore("audio_cache.dat");
                Audio486585.this.audioCacheService.mergeAndDelete("Audio486585_cache.dat");
                Audio486585.this.syncCache();
                Audio486585.isDebugEnabled();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Clearing the flag lets the next onStart bind again.
                Audio486585.this.cacheServiceBound = false;
                Audio486585.this.trackInfoLoader = null;
                Audio486585.isDebugEnabled();
            }
        };
        this.blinkRunner = new BlinkHandler(new Runnable() {
            @Override
            public final void run() {
                // Each run flips the current-time view. With statusBlinkOn false it hides the view
                // and sets the flag, and the next run shows the view again. Nothing happens until
                // currentTimeView has been looked up.
                if (Audio486585.this.currentTimeView != null) {
                    Audio486585.this.currentTimeView.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
                    Audio486585.this.statusBlinkOn = !statusBlinkOn;
                }
            }
        });
        this.progressRunner = new Runnable() {
            @Override
            public final void run() {
                if (Audio486585.this.audioService != null) {
                    // After onStop the seek bar is null, so a pending run returns here without
                    // reposting, and the chain ends.
                    if (Audio486585.this.seekBar == null) {
                        Audio486585.isPlaybackDebugEnabled();
                        return;
                    }
                    final int position = Audio486585.this.audioService.getPosition();
                    // A position of -1 means there is none. The seek bar receives it as is, and
                    // the time shows 0:00 instead of a formatted value.
                    if (position != -1) {
                        Audio486585.this.seekBar.setProgress(position);
                        if (Audio486585.this.currentTimeView == null) {
                            Audio486585.this.currentTimeView = (TextView) Audio486585.this.findViewById(R.id.time_current);
                        }
                        if (Audio486585.this.currentTimeView != null) {
                            Audio486585.this.currentTimeView.setText(TimeFormatter.format(position));
                        }
                    }
                    else {
                        Audio486585.this.seekBar.setProgress(position);
                        if (Audio486585.this.currentTimeView == null) {
                            Audio486585.this.currentTimeView = (TextView) Audio486585.this.findViewById(R.id.time_current);
                        }
                        if (Audio486585.this.currentTimeView != null) {
                            Audio486585.this.currentTimeView.setText("0:00");
                        }
                    }
                    // It reposts only while playing, so a pause or stop ends the chain.
                    // updatePlayerViews removes a pending run before it calls run again, so a
                    // rerun replaces the chain rather than adding a second one.
                    if (Audio486585.this.audioService.isPlaying()) {
                        Audio486585.this.seekBar.postDelayed(Audio486585.this.progressRunner, 1000L);
                    }
                }
            }
        };
    }

    private static String getAnalyticsEventName() {
        // Lowercases the activity type, giving "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Request 50 is the write-settings screen that handleWriteSettingsPermission opens. If the
        // permission is now granted and a request is pending, the storage-permission step
        // continues it; otherwise the pending pair is cleared.
        switch (requestCode) {
            case 50: {
                if (this.canWriteSettings()) {
                    if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
                        this.handleStoragePermission(this.pendingPermissionType, this.pendingPermissionTrack);
                    }
                }
                else {
                    this.pendingPermissionType = -1;
                    this.pendingPermissionTrack = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.next) {
                // When the service holds this list, next is sent to the service as its next
                // action. isPlayingThisPlaylist is also true while the service is paused or
                // stopped on this list.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    // Without the service on this list, next and previous only move the list's own
                    // current index and redraw the rows; nothing plays.
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this list to the bound service and asks it, through an intent, to
                    // play the list's current track, or track 0 when there is no list. Before the
                    // service connects, a tap does nothing.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 1;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        trackIndex = 0;
                    }
                    intent.putExtra("com.welmelix.anthemes.pochinki.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.welmelix.anthemes.pochinki.extra.PLAYER_TYPE", 1);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, and the toast names the new state.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF. The mode is saved
                // and the new one is announced in a toast.
                switch (this.getRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id is the row position and the group id picks the action;
        // onCreateItemContextMenu sets both. Going by its titles: 1 ringtone, 2 notification
        // sound, 3 alarm, 4 share, 6 track info, 11 start cached, 12 download, 13 cancel download,
        // 14 and 15 play, 16 pause, 17 stop, 18 reset progress, 19 delete cache. A case that
        // breaks still reaches the final return true.
        final int itemId = menuItem.getItemId();
        // -1 is not a row position, so the item is left to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            default: {
                return super.onContextItemSelected(menuItem);
            }
            case 1: {
                // From API 23, setting a sound needs WRITE_SETTINGS. If it is already granted, the
                // storage-permission step runs next. Otherwise the settings dialog comes first and
                // keeps the group and row pending. Groups 2 and 3 follow the same path.
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.handleStoragePermission(1, itemId);
                        return true;
                    }
                    this.handleWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;
            }
            case 2: {
                if (this.notificationSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.handleStoragePermission(2, itemId);
                        return true;
                    }
                    this.handleWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;
            }
            case 3: {
                if (this.alarmSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.handleStoragePermission(3, itemId);
                        return true;
                    }
                    this.handleWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;
            }
            case 4: {
                if (this.shareEnabled) {
                    Intent intent = null;
                    // The share text describes the chosen row, not the service's track. With no
                    // list or no item, a toast explains and nothing is shared.
                    if (this.playlist != null) {
                        final AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            final String listeningToText = this.buildListeningToText(selected);
                            // An empty built text falls back to the default listening-to line
                            // chosen by appNameResId.
                            final String shareText = (listeningToText.length() == 0) ? this.getString(R.string.listening_to, ResourceHelper.getAppName(this, this.appNameResId)) : listeningToText;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            case 18: {
                if (this.audioService == null || this.playlist == null) {
                    break;
                }
                boolean updated;
                // Reset progress. For the service's current track on this list, the player seeks
                // to 0 with auto-advance off and the cache progress is zeroed. For any other track
                // only the cache progress is zeroed. Without the cache service, such a track is
                // left as it is.
                if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 1;
                    this.audioService.setAutoAdvance(false);
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUrl(itemId), 0);
                    }
                    updated = true;
                }
                else if (this.audioCacheService != null) {
                    this.audioCacheService.setProgress(this.playlist.getUrl(itemId), 0);
                    updated = true;
                }
                else {
                    updated = false;
                }
                if (updated) {
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return true;
                }
                break;
            }
            case 6: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem selected = this.playlist.getItem(itemId);
                // The item is stored before showDialog(3), because preparing that progress dialog
                // reads pendingTrackInfoItem to start the fetch.
                if (selected != null) {
                    this.pendingTrackInfoItem = selected;
                    this.showDialog(3);
                }
                break;
            }
            case 11: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem selected = this.playlist.getItem(itemId);
                // Non-downloadable items and streams are consumed without action, since the menu
                // offers this entry only for downloadable files.
                if (selected == null || !selected.isDownloadable() || selected.type.isStream()) {
                    return true;
                }
                // The play and load PendingIntents get separate request codes from
                // NotificationIdGenerator.next(). With flags 0, a request matching an existing PendingIntent
                // returns that one, so distinct codes keep these apart.
                final int requestCode = NotificationIdGenerator.next();
                final Playlist currentPlaylist = this.playlist;
                final String title = selected.title;
                final Intent playIntent = new Intent("com.welmelix.anthemes.pochinki.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.welmelix.anthemes.pochinki.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.welmelix.anthemes.pochinki.extra.PLAYER_TYPE", 1);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.welmelix.anthemes.pochinki.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.welmelix.anthemes.pochinki.extra.PLAYLIST_MANAGER_PREFIX", Audio486585_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.welmelix.anthemes.pochinki.extra.TITLE", title);
                }
                // The play intent also carries the playlist id, the manager's action prefix, the
                // title when present, and a PendingIntent that loads this screen's saved playlist
                // file. Together these identify the list that the autoplay request belongs to.
                final Intent loadIntent = Audio486585_PlaylistManager.createLoadIntent(this, "Audio486585_playlist.json");
                playIntent.putExtra("com.welmelix.anthemes.pochinki.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIdGenerator.next(), loadIntent, 0));
                final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (service != null) {
                    // With the cache service bound, the download and its autoplay PendingIntent go
                    // straight to it. Otherwise a DOWNLOAD intent with AUTOPLAY true and the same
                    // PendingIntent starts the service.
                    if (this.audioCacheService != null) {
                        this.audioCacheService.download(selected.url, false, true, service);
                    }
                    else {
                        final Intent downloadIntent = new Intent("com.welmelix.anthemes.pochinki.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.welmelix.anthemes.pochinki.extra.FROM_URI", selected.url);
                        downloadIntent.putExtra("com.welmelix.anthemes.pochinki.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.welmelix.anthemes.pochinki.extra.AUTOPLAY_INTENT", service);
                        this.startService(downloadIntent);
                    }
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
                else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                    return true;
                }
            }
            case 13: {
                if (this.playlist == null || this.audioCacheService == null) {
                    break;
                }
                final AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    this.audioCacheService.cancelDownload(selected.url);
                    return true;
                }
                break;
            }
            case 12: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem selected = this.playlist.getItem(itemId);
                if (selected == null || !selected.isDownloadable() || selected.type.isStream()) {
                    return true;
                }
                // Plain download to the cache, with no autoplay, either through the bound service
                // or through a DOWNLOAD intent with AUTOPLAY false.
                if (this.audioCacheService != null) {
                    this.audioCacheService.downloadCache(selected.url);
                    return true;
                }
                final Intent downloadIntent = new Intent("com.welmelix.anthemes.pochinki.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.welmelix.anthemes.pochinki.extra.FROM_URI", selected.url);
                downloadIntent.putExtra("com.welmelix.anthemes.pochinki.extra.AUTOPLAY", false);
                this.startService(downloadIntent);
                return true;
            }
            case 19: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem selected = this.playlist.getItem(itemId);
                if (selected == null) {
                    break;
                }
                // Cache deletion goes straight to the bound service, or else through a DELETE
                // intent that names the URL.
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCache(selected.url);
                    return true;
                }
                final Intent deleteIntent = new Intent("com.welmelix.anthemes.pochinki.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.welmelix.anthemes.pochinki.extra.FROM_URI", selected.url);
                this.startService(deleteIntent);
                return true;
            }
            case 14:
            case 15: {
                // Both play entries, for files and for live streams, go through playTrack with the
                // row position.
                this.playTrack(itemId);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                if (this.audioService == null || this.playlist == null) {
                    break;
                }
                boolean isCurrentTrack;
                if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    isCurrentTrack = true;
                }
                else {
                    isCurrentTrack = false;
                }
                // Pause and stop act only on the service's current track on this list.
                // Auto-advance is switched off first, then the command goes to the service as an
                // intent.
                if (isCurrentTrack) {
                    this.audioService.playerType = 1;
                    this.audioService.setAutoAdvance(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            case 17: {
                if (this.audioService == null || this.playlist == null) {
                    break;
                }
                boolean isCurrentTrack;
                if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    isCurrentTrack = true;
                }
                else {
                    isCurrentTrack = false;
                }
                if (isCurrentTrack) {
                    this.audioService.playerType = 1;
                    this.audioService.setAutoAdvance(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
        }
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio486585_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio486585.activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // onStart registers its receivers through this manager, so it must exist before the first
        // start.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio486585_activity_title);
        // The music controls are inflated into their stub, and their buttons call onClick.
        final ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.inflate();
        }
        for (final int id : new int[] { R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
            final View button = this.findViewById(id);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
        // updateIndicators runs after the controls stub is inflated, because it looks up the
        // shuffle and repeat views. The recycler and its layout manager are set up before any
        // playlist path below calls updateListView.
        this.updateIndicators();
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = ResourceHelper.getDefaultTitleId(this);
        }
        boolean showingTrackInfo = false;
        if (bundle != null) {
            // Keys match onSaveInstanceState. The local showingTrackInfo also becomes true when a
            // fetch was pending, and that decides the playlist's maximum age below.
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // A saved status text is shown again at once. setStatusText looks up the title view
            // lazily.
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }
            this.progressShowing = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        this.autoPlayPending = false;
        // Three paths. With the manager idle and the list expandable, the saved file is loaded.
        // With the manager idle and a fixed list, the list is built here from four resource
        // arrays. With the manager busy loading or expanding, the list arrives later by broadcast.
        if (!Audio486585_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio486585_track_types, R.array.Audio486585_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Example: a fresh start with no info dialog asks for a file no older than
                // 86,400,000 ms, which is one day. With an info dialog open or pending, the
                // maximum age passed is 0.
                this.loadPlaylist((!this.showingTrackInfo && !showingTrackInfo) ? 86400000L : 0L);
            }
            else {
                // The playlist id, MANUAL source, saved modes and this class name are set before
                // build, and the list is shown at once.
                final Playlist.Expander builder = new Playlist.Expander(this);
                builder.playlistId = "Audio486585/playlist_918524_797311_486585";
                final Playlist.Expander tracksBuilder = builder.loadResources(this, R.array.Audio486585_track_files, R.array.Audio486585_track_titles, R.array.Audio486585_track_descriptions, R.array.Audio486585_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.MANUAL;
                tracksBuilder.shuffleMode = this.getShuffleMode();
                tracksBuilder.repeatMode = this.getRepeatMode();
                tracksBuilder.className = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                this.updateListView();
            }
        }
        else {
            // On a fresh start while the manager is busy, the flags are recomputed from the
            // arrays; after recreation the saved flags stay. A running expansion shows the refresh
            // spinner.
            if (bundle == null) {
                this.needRefreshAction = Playlist.isExpandable(this, R.array.Audio486585_track_types, R.array.Audio486585_track_files);
                this.playlistExpandable = this.needRefreshAction;
            }
            if (Audio486585_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }
        // While this screen is in front, the volume keys adjust AudioManager.STREAM_MUSIC (3).
        this.setVolumeControlStream(3);
        AdManager.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.initialRotation = defaultDisplay.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset. OK and cancel both clear
                // showingTrackInfo, so a later save does not mark the dialog as open.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio486585.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio486585.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                // Indeterminate spinner shown while track info is fetched. Its cancel listener
                // acts only when a task exists.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio486585.this.trackInfoTask != null) {
                            Audio486585.this.trackInfoTask.cancel(true);
                            Audio486585.this.trackInfoTask = null;
                            Audio486585.this.pendingTrackInfoItem = null;
                            // removeDialog drops the cached dialog, so the next showDialog(3)
                            // builds a new one through onCreateDialog.
                            Audio486585.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // SHOW_AS_ACTION_ALWAYS (2) puts share in the toolbar with its own icon; when
                // sharing is turned off, the item is removed instead.
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is attached now that refreshMenuItem is
            // known. Without a refresh action, the field is nulled so later spinner calls skip the
            // menu.
            if (this.progressShowing) {
                this.startRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Playback stops when the activity really ends. A configuration change sets
        // activityRetained first in onRetainCustomNonConfigurationInstance, so the service keeps
        // playing.
        if (this.audioService != null && !this.activityRetained && this.audioService.isPlaying()) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // This entry only shows a toast; it does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding, so updateListView can restore it
                // when the expanded list arrives.
                this.saveListIndex();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                // Example: the service plays a remote item with now-playing text X and URL U,
                // which gives the listening_to string filled with X, then a space and U. Text
                // equal to the no_track string is skipped, so then only U is used.
                String s = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        s = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += currentItem.url;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Without a current service track, the list's current item is described by
                    // buildListeningToText.
                    s = this.buildListeningToText(this.playlist.getCurrentItem());
                }
                String shareText;
                // An empty result falls back to the listening_to string with the app name.
                if (s.length() == 0) {
                    shareText = this.getString(R.string.listening_to, ResourceHelper.getAppName(this, this.appNameResId));
                }
                else {
                    shareText = s;
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops playing audio when the activity pauses with the same display rotation it was
        // created with. Leaving the screen therefore silences the board, while a pause caused by
        // rotating, which changes the rotation, lets playback continue.
        if (this.audioService != null && this.audioService.isPlaying()) {
            final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
            if (defaultDisplay != null) {
                final int rotation = defaultDisplay.getRotation();
                if (this.initialRotation == rotation) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
        }
        // The scroll position is saved on every pause. activityRetained is cleared, so a later
        // destroy stops playback unless a new retain happens first.
        this.saveListIndex();
        this.activityRetained = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields, and only while showingTrackInfo is set and
        // the inflated view exists.
        if (id == 2) {
            if (this.showingTrackInfo) {
                if (this.trackInfoView != null) {
                    final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String s;
                        // An empty or missing title shows the track_has_no_title string.
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            s = this.trackInfoTitle;
                        }
                        else {
                            s = this.getString(R.string.track_has_no_title);
                        }
                        titleText.setText(s);
                    }
                    final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field follows one pattern. With a non-empty value, its
                    // heading, divider line and text are made VISIBLE (0); otherwise all three are
                    // GONE (8), so empty fields leave no gap. Album, year, Shoutcast and
                    // description repeat this.
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(0);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(0);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(0);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(8);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(8);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(8);
                        }
                    }
                    final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(0);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(0);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(0);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(8);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(8);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(8);
                        }
                    }
                    final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(0);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(0);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(0);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(8);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(8);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(8);
                        }
                    }
                    final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(0);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(0);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(0);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(8);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(8);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(8);
                        }
                    }
                    final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(0);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(0);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(0);
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the text has been laid
                                // out. Scrolling earlier would be limited to the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio486585.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(8);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(8);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(8);
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            // Preparing dialog 3 starts the fetch for pendingTrackInfoItem and stores the task in
            // trackInfoTask, so a cancel or onDestroy can stop it.
            final AudioItem requestedItem = this.pendingTrackInfoItem;
            if (requestedItem != null) {
                if (requestedItem.type.isStream()) {
                    // Stream items fetch Shoutcast metadata with ShoutcastMetadataTask on the item
                    // URL, unless that URL is the one stored in lastBadHtml.
                    if (this.isNewHtml(requestedItem.url)) {
                        this.pendingTrackInfoItem = requestedItem;
                        final ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(new Audio486585PlayerListener(this, requestedItem));
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { requestedItem.url });
                        return;
                    }
                    // For that stored URL the info dialog shows at once with empty metadata, so
                    // only the title and the description appear.
                    this.showTrackInfo(requestedItem, StreamMetadata.empty());
                    return;
                }
                this.pendingTrackInfoItem = requestedItem;
                // For files and remote items the retrieved tags fill artist, album and year.
                final TrackInfoCallback metadataListener = new Audio486585TrackInfoCallback(this, requestedItem);
                // Asset items are read through an AssetFileDescriptor opened from the app's
                // assets; other file items go to RemoteTrackInfoTask with their URL.
                if (requestedItem.isAsset()) {
                    final AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    this.trackInfoTask = assetTask;
                    try {
                        final String fileName = requestedItem.url;
                        final String folder = this.playlist.folder;
                        String assetPath;
                        // Example: folder "sounds" and URL "a.mp3" open "sounds/a.mp3"; a null or
                        // empty folder opens "a.mp3" as it is.
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + fileName;
                        }
                        else {
                            assetPath = fileName;
                        }
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                        return;
                    }
                    catch (IOException e) {
                        // When the asset cannot be opened, the task and the request are cleared,
                        // and Audio486585ShowInfoRunnable is posted with the item in place of a
                        // fetch.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Audio486585ShowInfoRunnable(this, requestedItem));
                        }
                        return;
                    }
                }
                final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(metadataListener);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[] { requestedItem.url });
                return;
            }
            // No request is pending, so the progress dialog is removed after this prepare returns,
            // with a toast.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Audio486585ErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The repeat submenu checks the entry for the stored mode, and repeat_mode_off when the
        // mode is OFF.
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null && shuffleItem.getSubMenu() != null) {
            // The shuffle submenu checks on or off to match the stored mode.
            final MenuItem checked = shuffleItem.getSubMenu().findItem(this.getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
            if (checked != null) {
                checked.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // grantResults[0] == 0 is PERMISSION_GRANTED. The request code is the pending type
                // from handleStoragePermission, and the row comes from pendingPermissionTrack,
                // which still holds it. Group 3 maps to ringtone type 4.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingPermissionTrack, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingPermissionTrack, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingPermissionTrack, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending pair is cleared after every result, granted or not, and after unrelated
        // request codes too.
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        PlaylistStatus playlistStatus;
        // Only expandable lists react. If the manager reports EXPANDED, expansion runs again and
        // the spinner starts. If it reports SAVED, the saved file is reloaded with a one-day
        // maximum age. Any other status, or a fixed list, leaves the list as it is.
        if (this.playlistExpandable) {
            AdManager.refresh();
            playlistStatus = Audio486585_PlaylistManager.getStatus(this);
        }
        else {
            playlistStatus = null;
        }
        if (playlistStatus == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
            return;
        }
        if (playlistStatus == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called during a configuration change before onDestroy, so the flag spares playback
        // there.
        this.activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Keys must match those onCreate reads. "GettingTrackInfo" is written only while a request
        // is pending, so otherwise onCreate reads null.
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog shows. Otherwise the
        // key is not written, and onCreate then reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressShowing);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start re-reads the player type, binds the playback service through an intent for
        // SoundboardService with the START action, binds AudioCacheService, and registers three
        // local receivers. onStop undoes each step.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            // The flag is set before bindService, so a second onStart before the connection
            // arrives does not bind twice.
            this.serviceBindRequested = true;
            final Intent intent = new Intent("com.welmelix.anthemes.pochinki.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.welmelix.anthemes.pochinki.extra.PLAYER_TYPE", 1);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            // bindService's return value becomes the flag, so a failed bind leaves it false and is
            // tried again on the next start.
            this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // These receivers go through LocalBroadcastManager, so they hear only broadcasts sent
            // in this process.
            final IntentFilter intentFilter = new IntentFilter("com.welmelix.anthemes.pochinki.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.welmelix.anthemes.pochinki.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.welmelix.anthemes.pochinki.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.welmelix.anthemes.pochinki.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.welmelix.anthemes.pochinki.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.welmelix.anthemes.pochinki.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.welmelix.anthemes.pochinki.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.welmelix.anthemes.pochinki.Audio486585.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.welmelix.anthemes.pochinki.Audio486585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.welmelix.anthemes.pochinki.Audio486585.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.welmelix.anthemes.pochinki.Audio486585.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.welmelix.anthemes.pochinki.Audio486585.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is written back to the playlist file unless the manager is already
        // saving or expanding.
        if (this.playlistExpandable && !Audio486585_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind still waiting for its connection, or left by a disconnect, is undone too.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            // With audioCacheService null, the context-menu cache actions start AudioCacheService
            // with intents until the next bind.
            this.audioCacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Views cached by setStatusText and updatePlayerViews are dropped and looked up again
        // after a restart. Blinking and the refresh spinner stop too.
        this.trackTitleView = null;
        this.seekBar = null;
        this.setBlinking(false);
        this.stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        // A colour of -1 leaves the stored toolbar colour unchanged.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving through home or a similar user action stops playing audio, unless the activity
        // is being kept for a configuration change.
        if (this.audioService != null && !this.activityRetained && this.audioService.isPlaying()) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
    }

    private void loadPlaylist(final long maxAgeMillis) {
        // Asks Audio486585_PlaylistManager to load the saved playlist file and passes the maximum
        // age in milliseconds. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
        // and on the latter PlaylistManagerReceiver expands the resource arrays instead.
        final Intent intent = new Intent("com.welmelix.anthemes.pochinki.Audio486585.PlaylistManager.action.LOAD", null, this, Audio486585_PlaylistManager.class);
        intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILENAME", "Audio486585_playlist.json");
        intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    void updateListView() {
        if (this.recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as its listeners; later calls only
        // give it the new playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio486585));
        }
        else {
            final AudioListAdapter listAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(this.playlist);
            }
        }
        // Scrolls back to the row that saveListIndex stored as "listIndex" in this activity's
        // private preferences, or to row 0 when none was stored.
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Precedence makes this isStopped() || (isPaused() && !samePlaylist). Example: a
                // stopped service plays the launch track, and so does one paused on another list;
                // one paused on this list or playing anything does not. autoPlayTrack is reset
                // either way.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // Without a launch track, playback from track 0 starts only when autoPlayPending
                // is set. The flag is cleared once this code runs with a bound service.
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Example: title "T", artist "A" and album "B" give "T (A, B)"; title "T" with only a year Y
     * gives "T (Y)". A public URL U adds a space and U. With no title, only the URI is used. The
     * result is wrapped in the listening_to string, unless the text is empty: then it stays empty.
     */
    private String buildListeningToText(final AudioItem item) {
        String text = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                String s;
                // Parts inside the parentheses are joined by ", " in the order artist, album,
                // year, so a missing part leaves no stray comma.
                if (hasArtist || hasAlbum || hasYear) {
                    s = title + " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s = s + ", " + album;
                        }
                        if (hasYear) {
                            s = new StringBuilder().append(s).append(", ").append(year).toString();
                        }
                    }
                    else if (hasAlbum) {
                        s += album;
                        if (hasYear) {
                            s = new StringBuilder().append(s).append(", ").append(year).toString();
                        }
                    }
                    else if (hasYear) {
                        s = new StringBuilder().append(s).append(year).toString();
                    }
                    s += ")";
                }
                else {
                    s = title;
                }
                text = s;
                // Only remote items get their URL appended; local files are described by their
                // tags alone.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            }
            else {
                final String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text = item.url;
                }
            }
        }
        return text.length() == 0 ? text : this.getString(R.string.listening_to, text);
    }

    void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        // Clears the running task and the request at once. Then, on the UI handler, the progress
        // dialog is replaced by the info dialog. The scroll offset is reset to 0 so a new track
        // opens at the top, and showingTrackInfo marks the dialog as open for onPrepareDialog and
        // state saving.
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio486585.this.removeDialog(3);
                    Audio486585.this.fillTrackInfo(audioItem, streamMetadata);
                    Audio486585.this.trackInfoScrollY = 0;
                    Audio486585.this.showingTrackInfo = true;
                    Audio486585.this.showDialog(2);
                    Audio486585.this.isNewHtml(audioItem.url);
                }
            });
        }
    }

    private void fillTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        String shoutcastInfo;
        // Only metadata other than the shared StreamMetadata.empty() instance, compared by
        // reference, fills the Shoutcast section.
        if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
            final String property = System.getProperty("line.separator");
            // Example: item title "Radio" and stream title "Song" give "Radio", a blank line, then
            // "Song". An empty stream title leaves just "Radio".
            this.trackInfoTitle = streamMetadata.getStreamTitle().length() > 0 ? audioItem.title + property + property + streamMetadata.getStreamTitle() : audioItem.title;
            // Five lines: online or offline, current and unique listeners, peak listeners, maximum
            // listeners and bitrate, joined by the platform line separator.
            shoutcastInfo = new StringBuilder()
                    .append(this.getString(streamMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property)
                    .append(this.getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners)).append(property)
                    .append(this.getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners)).append(property)
                    .append(this.getString(R.string.metadata_max_listeners, streamMetadata.maxListeners)).append(property)
                    .append(this.getString(R.string.metadata_bitrate, streamMetadata.bitrate)).toString();
        }
        else {
            this.trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }
        this.trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are blanked, so onPrepareDialog hides those sections; the
        // description comes from the item.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    private void setStatusText(final String statusText) {
        // The text is stored first so onSaveInstanceState keeps it even when the view is not
        // found. The view reference is reset in onStop and playTrack, so it is looked up again.
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        // Saved under the file and key that getRepeatMode reads, so the mode survives restarts.
        // commit writes synchronously before the indicators are redrawn.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.welmelix.anthemes.pochinki.SoundBoardActivity", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        this.updateIndicators();
        if (s != null && s.length() > 0 && s != null && s.length() > 0) {
            // One Toast is created lazily and reused, so repeated taps update its text instead of
            // creating a new toast each time. A null or empty message shows no toast.
            if (this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", 0);
            }
            if (this.statusToast != null) {
                this.statusToast.setText(s);
                this.statusToast.show();
            }
        }
    }

    /**
     * As setRepeatMode, under PLAYLIST_MODE. SHUFFLE gives this list and the service's list a new
     * play order.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        for (final Playlist list : new Playlist[] { this.playlist, this.audioService != null ? this.audioService.getPlaylist() : null }) {
            if (list != null) {
                list.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    list.shuffle();
                }
            }
        }
        // Stored before setRepeatMode runs, because updateIndicators there reads the shuffle mode
        // back from this file.
        this.getSharedPreferences("com.welmelix.anthemes.pochinki.SoundBoardActivity", 0).edit().putString("PLAYLIST_MODE", shuffleMode.name()).commit();
        // The repeat mode is applied again unchanged, which shows the toast and the indicators.
        this.setRepeatMode(this.getRepeatMode(), s);
    }

    /**
     * An indicator shows its mode at full strength when on and faded when off.
     */
    private void updateIndicators() {
        final ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setAlpha(this.getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? 1f : 0.4f);
        }
        final ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            // Only ONE_TRACK uses the repeat-one icon; ALL_TRACKS and OFF share the plain icon and
            // differ by alpha.
            repeat.setImageResource(this.getRepeatMode() == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
            repeat.setAlpha(this.getRepeatMode() == Playlist.RepeatMode.OFF ? 0.4f : 1f);
        }
    }

    /**
     * The controls follow the service while it plays this list: title, play or pause, the seek
     * bar and times (progressRunner), and the current time blinking while paused. Otherwise play
     * shows and the seek bar is idle.
     */
    private void updatePlayerViews() {
        // active needs the service to hold this list and to have a current track; playing also
        // needs isPlaying. Pause shows (VISIBLE 0) and play hides (GONE 8) only while playing.
        final boolean active = this.isPlayingThisPlaylist() && this.audioService.hasCurrentTrack();
        final boolean playing = active && this.audioService.isPlaying();
        final View play = this.findViewById(R.id.play);
        final View pause = this.findViewById(R.id.pause);
        if (play != null && pause != null) {
            play.setVisibility(playing ? 8 : 0);
            pause.setVisibility(playing ? 0 : 8);
        }
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
            if (this.seekBar != null) {
                this.seekBar.setOnSeekBarChangeListener(this.seekListener);
            }
        }
        // The duration is clamped at 0, so a negative value from the service gives a seek bar
        // maximum of 0 and a formatted total of 0.
        final int duration = active ? Math.max(this.audioService.getDuration(), 0) : 0;
        final TextView totalView = (TextView) this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setText(TimeFormatter.format(duration));
        }
        if (this.seekBar != null) {
            this.seekBar.setEnabled(active);
            this.seekBar.setMax(duration);
            // Any pending tick is removed before progressRunner runs again, so updates do not pile
            // up.
            this.seekBar.removeCallbacks(this.progressRunner);
            if (active) {
                this.progressRunner.run();
            }
            else {
                this.seekBar.setProgress(0);
            }
        }
        // Stopped, the text stays, so an error message that came with the stop remains readable.
        if (active) {
            this.setStatusText(this.audioService.getNowPlayingText());
        }
        this.setBlinking(active && this.audioService.isPaused());
    }

    private void setBlinking(final boolean on) {
        // Starting is ignored while blinking already runs, so repeated calls from
        // updatePlayerViews do not stack posts. Stopping removes the pending run and makes the
        // current time visible again, whatever phase the blink was in.
        if (on && !this.blinkRunner.running) {
            this.blinkRunner.running = true;
            this.blinkRunner.handler.postDelayed(this.blinkRunner.runnable, this.blinkRunner.delayMillis);
        }
        else if (!on) {
            this.blinkRunner.running = false;
            this.blinkRunner.handler.removeCallbacks(this.blinkRunner.runnable);
            if (this.currentTimeView != null) {
                this.currentTimeView.setVisibility(0);
            }
        }
    }

    /**
     * Runs CacheSyncTask again, replacing one still running. Needs the bound cache service.
     */
    private void syncCache() {
        if (this.audioCacheService != null) {
            // doInBackground reads the list and the services through the task's audio field, so
            // that field is set before execute.
            if (this.cacheSyncTask != null) {
                this.cacheSyncTask.cancel(true);
            }
            this.cacheSyncTask = new CacheSyncTask();
            this.cacheSyncTask.audio = this;
            this.cacheSyncTask.execute();
        }
    }

    private void playTrack(final int trackIndex) {
        // The list's current index is set even when nothing can play yet. The play request itself
        // needs the service and an adapter item at that index.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        final AudioListAdapter listAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if ((listAdapter != null ? listAdapter.getItem(trackIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 1;
            // Auto-advance is turned off before each explicit play, and the track index goes in
            // the intent.
            this.audioService.setAutoAdvance(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.welmelix.anthemes.pochinki.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Dropping the view reference makes setStatusText look the title view up again.
            this.trackTitleView = null;
            // If the connection has dropped, the same play intent binds again, and
            // serviceBindRequested lets onStop unbind it.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument (-1
        // positive, -2 negative). A cancel goes to the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void setAsRingtone(final int trackIndex, final int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist, a valid index, a non-stream
        // item, and for ringtones a phone. Each failure shows a toast and returns.
        final String externalStorageState = Environment.getExternalStorageState();
        AudioItem audioItem = null;
        lookup: {
            if ("mounted".equals(externalStorageState)) {
                if (this.playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    return;
                }
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                    break lookup;
                }
            }
            else {
                Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), 1).show();
                return;
            }
            // Reached only with mounted storage and an invalid index, which is then reported as an
            // unavailable item.
            audioItem = null;
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            return;
        }
        if (!audioItem.type.isStream()) {
            if (!this.hasPhoneService() && ringtoneType == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                return;
            }
            // SetRingtoneService receives the item, the playlist folder and the ringtone type.
            // SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR actions.
            final Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.welmelix.anthemes.pochinki.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.welmelix.anthemes.pochinki.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.welmelix.anthemes.pochinki.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            this.startService(intent);
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), 1).show();
    }

    private String getRingtoneTypeName(final int ringtoneType) {
        // Names the three types used here: 1 ringtone, 2 notification sound and 4 alarm sound, the
        // values RingtoneManager uses for them. Any other value throws IllegalArgumentException,
        // but setAsRingtone only receives 1, 2 or 4.
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }

    private void expandPlaylist() {
        // The manager gets a playlist shell through setCurrentPlaylist: id, MANUAL source, current
        // modes and this class name, without the tracks. It gets the four resource array ids
        // through the intent and saves the result to the playlist file after expanding. The
        // spinner started here stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
        final Intent intent = new Intent("com.welmelix.anthemes.pochinki.Audio486585.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio486585_PlaylistManager.class);
        final Playlist.Expander builder = new Playlist.Expander(this);
        builder.playlistId = "Audio486585/playlist_918524_797311_486585";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.className = this.getClass().getName();
        Audio486585_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILES_RES_ID", R.array.Audio486585_track_files);
        intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio486585_track_titles);
        intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio486585_track_descriptions);
        intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio486585_track_types);
        intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILENAME", "Audio486585_playlist.json");
        intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        // Reads the name stored under "REPEAT_MODE" in the file that setRepeatMode writes,
        // defaulting to OFF. A stored name that RepeatMode does not define makes valueOf throw
        // IllegalArgumentException.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.welmelix.anthemes.pochinki.SoundBoardActivity", 0);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private void saveListIndex() {
        // Example: with rows 3 to 9 fully visible, 3 is stored; with no fully visible row, -1
        // becomes 0. updateListView scrolls back to this index.
        if (this.layoutManager != null) {
            int firstVisiblePosition;
            if ((firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                firstVisiblePosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisiblePosition);
                    edit.commit();
                }
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Stored like the repeat mode, in the same file; a missing key reads as SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf(this.getSharedPreferences("com.welmelix.anthemes.pochinki.SoundBoardActivity", 0).getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the bound service holds a playlist that isSameAs this one, whether it is
        // playing, paused or stopped; callers check the player state themselves.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 no runtime grant is needed, and the short-circuit calls
        // Settings.System.canWrite only where it exists.
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    private void handleWriteSettingsPermission(final int pendingPermissionType, final int pendingPermissionTrack) {
        // Stores the pending pair, then asks the user. OK opens the settings screen; the negative
        // button, any other button or a cancel clears the pair.
        this.pendingPermissionType = pendingPermissionType;
        this.pendingPermissionTrack = pendingPermissionTrack;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    default: {
                        Audio486585.this.pendingPermissionType = -1;
                        Audio486585.this.pendingPermissionTrack = -1;
                        return;
                    }
                    case -2: {
                        Audio486585.this.pendingPermissionType = -1;
                        Audio486585.this.pendingPermissionTrack = -1;
                        return;
                    }
                    case -1: {
                        // Opens the system screen where the user grants WRITE_SETTINGS to this
                        // package. The result returns to onActivityResult under request code 50,
                        // with the pending pair kept.
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.welmelix.anthemes.pochinki"));
                        Audio486585.this.startActivityForResult(intent, 50);
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio486585.this.pendingPermissionType = -1;
                Audio486585.this.pendingPermissionTrack = -1;
            }
        });
    }

    private void handleStoragePermission(final int pendingPermissionType, final int pendingPermissionTrack) {
        // With WRITE_EXTERNAL_STORAGE granted, the sound is set at once and the pair is cleared.
        // Otherwise a rationale dialog comes before the system prompt when the platform asks for
        // one, and the result arrives in onRequestPermissionsResult.
        this.pendingPermissionType = pendingPermissionType;
        this.pendingPermissionTrack = pendingPermissionTrack;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            default: {
                                Audio486585.this.pendingPermissionType = -1;
                                Audio486585.this.pendingPermissionTrack = -1;
                                return;
                            }
                            case -2: {
                                Audio486585.this.pendingPermissionType = -1;
                                Audio486585.this.pendingPermissionTrack = -1;
                                return;
                            }
                            case -1: {
                                // The pending type doubles as the request code, so
                                // onRequestPermissionsResult can tell the ringtone (1),
                                // notification (2) and alarm (3) requests apart.
                                ActivityCompat.requestPermissions(Audio486585.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio486585.this.pendingPermissionType);
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio486585.this.pendingPermissionType = -1;
                        Audio486585.this.pendingPermissionTrack = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
            }
        }
        else {
            // Context-menu groups map to ringtone types: 1 and 2 pass through, and group 3 becomes
            // type 4, as getRingtoneTypeName names them.
            switch (pendingPermissionType) {
                case 1: {
                    this.setAsRingtone(pendingPermissionTrack, 1);
                    break;
                }
                case 2: {
                    this.setAsRingtone(pendingPermissionTrack, 2);
                    break;
                }
                case 3: {
                    this.setAsRingtone(pendingPermissionTrack, 4);
                    break;
                }
            }
            this.pendingPermissionType = -1;
            this.pendingPermissionTrack = -1;
        }
    }

    private boolean hasPhoneService() {
        // PHONE_TYPE_NONE (0) means the device has no telephony, so the ringtone entry is hidden
        // and type 1 is refused. A missing TelephonyManager counts as a phone.
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private void startRefreshProgress() {
        // Puts the refresh_progress layout into the refresh item as its action view. Without the
        // item, progressShowing stays true so onCreateOptionsMenu can apply it later; with the
        // item, the flag is cleared at once.
        this.progressShowing = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressShowing = false;
        }
    }

    void stopRefreshProgress() {
        // Restores the plain refresh item and drops any deferred spinner request.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.progressShowing = false;
    }

    private void savePlaylist() {
        // The list is handed to the manager through setCurrentPlaylist before the SAVE intent
        // starts it. The file name is the same one loadPlaylist reads.
        final Intent intent = new Intent("com.welmelix.anthemes.pochinki.Audio486585.PlaylistManager.action.SAVE", null, this, Audio486585_PlaylistManager.class);
        intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILENAME", "Audio486585_playlist.json");
        Audio486585_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions are ignored; any other position plays through playTrack.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        // Each entry carries the row position as its item id and the action as its group id, which
        // onContextItemSelected switches on. Nothing is added for an invalid position. Example: a
        // downloadable file that is not cached, pending or current gets track info, the sound
        // entries the flags and device allow, share, play (14), start cached (11) and download to
        // cache (12).
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem selected = this.playlist.getItem(position);
            if (selected != null) {
                contextMenu.setHeaderTitle(selected.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Playback and download entries, offered where onContextItemSelected acts on them.
            if (selected != null) {
                final boolean current = this.isPlayingThisPlaylist() && this.playlist.isCurrentIndex(position);
                final boolean cached = this.audioCacheService != null && this.audioCacheService.isCached(selected.url);
                // Streams get group 15 with the start_live title, files get group 14 with play;
                // both play the track.
                contextMenu.add(selected.type.isStream() ? 15 : 14, position, 0, selected.type.isStream() ? R.string.audio_context_menu_start_live : R.string.audio_context_menu_play);
                // Pause and stop appear only for the service's current track on this list while it
                // is not stopped.
                if (current && !this.audioService.isStopped()) {
                    contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                    contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                // Reset progress is offered for the current track or for any cached one, the cases
                // in which group 18 has something to reset.
                if (current || cached) {
                    contextMenu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
                }
                // The cache entries are exclusive: delete when cached, cancel while a download is
                // pending, otherwise the two download entries for downloadable files.
                if (cached) {
                    contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_cache);
                }
                else if (this.audioCacheService != null && this.audioCacheService.isPending(selected.url)) {
                    contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                else if (selected.isDownloadable() && !selected.type.isStream()) {
                    contextMenu.add(11, position, 0, R.string.audio_context_menu_start_cached);
                    contextMenu.add(12, position, 0, R.string.audio_context_menu_download_to_cache);
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    private boolean isNewHtml(final String s) {
        // False for a null URL and for the URL stored in lastBadHtml. Any other URL counts as new,
        // so onPrepareDialog fetches its Shoutcast metadata.
        return s != null && !s.equals(this.lastBadHtml);
    }

    /**
     * False when the cache service is unbound or the name is null or empty. Otherwise checks for
     * the cached file itself, whose path the cache item holds.
     */
    private boolean isCachedFileAvailable(final String localFile) {
        return this.audioCacheService != null && localFile != null && localFile.length() > 0 && new File(localFile).exists();
    }

    // Brings the service's playlist in line with a freshly loaded one, keeping the current track.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareNavigation();
                // If the service's list already matches ours, only the player state is copied. If
                // it holds an unrelated list, the method returns and the service keeps that list.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // When the service's index is -1, or its item differs from the service's
                    // current item, the current item is looked up in the new list by item and then
                    // by URL. With no current item, the index stays -1 and nothing is set.
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied onto the new list whether or not the index
                // was remapped.
                newPlaylist.playerState = this.audioService.getState();
            }
            // A service with no list receives the new one too.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 1;
        }
    }

    // Debug switches; always off.
    private static boolean isPlaybackDebugEnabled() {
        return false;
    }

    private static boolean isNowPlayingDebugEnabled() {
        return false;
    }

    private static boolean isDebugEnabled() {
        return false;
    }

    private static boolean isPlaylistDebugEnabled() {
        return false;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this screen's playlist, so playback
            // of another list does not move these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.welmelix.anthemes.pochinki.broadcast.STATE_CHANGED".equals(action)) {
                // A state change redraws the rows, refreshes the controls and restarts the cache
                // sync, so the cache marks follow playback.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                updatePlayerViews();
                syncCache();
            }
            else {
                if ("com.welmelix.anthemes.pochinki.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // POSITION_CHANGED sets the seek bar and the current time from the
                        // SEEK_POSITION extra, 0 when it is missing. Without a seek bar it does
                        // nothing.
                        final int seekPosition = intent.getIntExtra("com.welmelix.anthemes.pochinki.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) Audio486585.this.findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(seekPosition));
                        }
                        return;
                    }
                    Audio486585.isPlaybackDebugEnabled();
                    return;
                }
                if ("com.welmelix.anthemes.pochinki.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    Audio486585.isNowPlayingDebugEnabled();
                    updatePlayerViews();
                    return;
                }
                if ("com.welmelix.anthemes.pochinki.broadcast.TRACK_CHANGED".equals(action)) {
                    updatePlayerViews();
                    return;
                }
                // An ERROR broadcast with a message replaces the status text, and
                // updatePlayerViews leaves that text alone once the service stops.
                if ("com.welmelix.anthemes.pochinki.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.welmelix.anthemes.pochinki.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Audio486585.isDebugEnabled();
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final boolean playlistLoaded = "com.welmelix.anthemes.pochinki.Audio486585.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            int updateService = 0;
            if (playlistLoaded) {
                // Whether the service should take the new list is decided against the old list,
                // before playlist is replaced. It should when the service has no list or holds one
                // that isSameAs the current one.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = 1;
                }
                final Playlist.RepeatMode repeatModeSetting = getRepeatMode();
                final Playlist.ShuffleMode shuffleModeSetting = getShuffleMode();
                // The manager hands over the result through getCurrentPlaylist, and the saved
                // repeat and shuffle settings are applied to it.
                final Playlist loaded = Audio486585_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatModeSetting;
                    playlist.shuffleMode = shuffleModeSetting;
                    syncServicePlaylist(playlist);
                    updateListView();
                    // A loaded list is saved again here. An expanded list is not saved in this
                    // receiver, because expandPlaylist asked the manager to save after expanding.
                    savePlaylist();
                    if (updateService != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    Audio486585.isPlaylistDebugEnabled();
                    Audio486585.isPlaybackDebugEnabled();
                    Audio486585.isDebugEnabled();
                }
                return;
            }
            // A failed load falls back to expanding the resource arrays.
            if ("com.welmelix.anthemes.pochinki.Audio486585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.welmelix.anthemes.pochinki.Audio486585.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = 1;
                }
                final Playlist.RepeatMode repeatModeSetting = getRepeatMode();
                final Playlist.ShuffleMode shuffleModeSetting = getShuffleMode();
                final Playlist expanded = Audio486585_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatModeSetting;
                    playlist.shuffleMode = shuffleModeSetting;
                    syncServicePlaylist(playlist);
                    updateListView();
                    if (updateService != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    Audio486585.isDebugEnabled();
                }
                // The spinner stops even when the manager returns no playlist.
                stopRefreshProgress();
                return;
            }
            // Only the ERROR broadcast passes this test; PLAYLIST_SAVED and unknown actions do
            // nothing. With a STATUS extra, ERROR_EXPANDING stops the spinner and other statuses
            // do nothing. A status name that PlaylistStatus lacks makes valueOf throw.
            if (!"com.welmelix.anthemes.pochinki.Audio486585.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.welmelix.anthemes.pochinki.Audio486585.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * A drag on the seek bar seeks the service while it plays this list.
     */
    final class SeekListener implements SeekBar.OnSeekBarChangeListener
    {
        @Override
        public void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
            // fromUser keeps the updates from progressRunner and POSITION_CHANGED from seeking
            // back into the service. Only drags while the service holds this list seek.
            if (fromUser && isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(final SeekBar bar) {
        }

        @Override
        public void onStopTrackingTouch(final SeekBar bar) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.welmelix.anthemes.pochinki.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.welmelix.anthemes.pochinki.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Runs off the main thread over the list, compares each tracked URL's cache record with the
     * file system and the player, and returns whether any record changed. The audio field must be
     * set before execute, which syncCache does.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio486585 audio;

        @Override
        protected final Object doInBackground(final Object... params) {
            final Playlist currentPlaylist = audio.playlist;
            boolean changed = false;
            // Without a list or a bound cache service nothing is checked, and the result stays
            // false.
            if (currentPlaylist != null && audio.audioCacheService != null) {
                // Both checks are read once per run, so every track in a run sees the same values.
                final boolean storageReady = NetworkState.isCacheEnabled();
                final boolean connected = NetworkState.isConnected();
                if (audio.audioService != null) {
                    final boolean samePlaylist = audio.playlist.isSameAs(audio.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() is used as the
                    // current item, and samePlaylist skips the playback-state step below.
                    final AudioItem currentItem = samePlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = audio.playlist.size();
                    changed = false;
                    // isCancelled is checked between tracks, so syncCache or onStop can end a run
                    // early. A cancelled AsyncTask calls onCancelled instead of onPostExecute.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem track = audio.playlist.getItem(i);
                        if (track != null) {
                            final String uri = track.url;
                            final boolean isCurrent = track.isSameAs(currentItem);
                            if (audio.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = audio.audioCacheService.getItem(uri);
                                if (cacheItem.persisted) {
                                    // When NetworkState.isCacheEnabled is false or the file is
                                    // gone, a persisted entry is unmarked.
                                    if (!(storageReady && audio.isCachedFileAvailable(cacheItem.fileName))) {
                                        audio.audioCacheService.setPersisted(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && audio.isCachedFileAvailable(cacheItem.fileName)) {
                                        audio.audioCacheService.setPersisted(uri, true);
                                    }
                                    else {
                                        audio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the record fetched above. QUEUED entries
                                // restart their download while connected, for downloadable
                                // non-stream tracks. PLAYING or STREAMING marks on tracks other
                                // than the service's current one on this list become STOPPED.
                                final CacheItem.CacheState state = cacheItem.state;
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isStream()) {
                                        audio.audioCacheService.downloadCache(track.url);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    audio.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // For the service's current track on this list, the cache state
                            // mirrors the player: STREAMING or PLAYING while playing, PAUSED while
                            // paused. In any other player state the track is skipped and left as
                            // it is.
                            if (samePlaylist && isCurrent) {
                                final CacheItem.CacheState playbackState;
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        playbackState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        playbackState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!audio.audioService.isPaused()) {
                                        continue;
                                    }
                                    playbackState = CacheItem.CacheState.PAUSED;
                                }
                                audio.audioCacheService.setState(uri, playbackState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound playback service, only the persisted and downloaded checks
                    // run; no download restarts and no playback marks change.
                    final int count = audio.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem track = audio.playlist.getItem(i);
                        if (track != null) {
                            final String uri = track.url;
                            if (audio.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = audio.audioCacheService.getItem(uri);
                                if (cacheItem.persisted) {
                                    if (storageReady && audio.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audio.audioCacheService.setPersisted(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && audio.isCachedFileAvailable(cacheItem.fileName)) {
                                        audio.audioCacheService.setPersisted(uri, true);
                                    }
                                    else {
                                        audio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean) o;
            // Rows are redrawn only for a run that was not cancelled, changed something, and still
            // has a list view.
            if (!this.isCancelled() && changed && audio.recyclerView != null) {
                final RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
