/*
 * Runs a soundboard screen: a scrolling list of audio tracks with play, pause, stop, previous,
 * next, shuffle and repeat controls, a seek bar, and long-press menus for playing, caching,
 * sharing, showing track details and setting a track as ringtone, notification or alarm sound. The
 * track list is built straight from resource arrays, or, when those arrays make it expandable,
 * comes from a playlist manager service that loads, expands and saves it and reports back through
 * local broadcasts. Playback goes through a bound audio service and downloads go through a bound
 * cache service. Both are bound and the broadcast receivers registered in onStart, and all of them
 * are released in onStop. Broadcasts from the audio service drive updatePlayerViews and
 * CacheSyncTask, which refresh the controls and the cache state of each row. Shuffle and repeat
 * modes live in one shared preferences file, so they survive restarts and are copied onto both
 * this activity's playlist and the service's.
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
 * Passes itself to the list adapter for row clicks and long presses, and handles clicks from the
 * music control buttons in onClick.
 */
public class Audio486586 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemLongClickListener {
    private static boolean soundEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be navigated
     * to.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means unset; onCreate replaces it with the default title id, which the share fallback
     * text uses to name the app.
     */
    int stationId = -1;
    /**
     * When true, refreshAdapter and the audio service connection start track 0 once both the
     * playlist and the service exist, then clear it. onCreate sets it to false.
     */
    private boolean playFirstOnLoad;
    private Playlist playlist;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs when the activity is being
     * recreated for a configuration change. onDestroy and onUserLeaveHint then leave playback
     * running, and onPause clears the flag again.
     */
    private boolean configChanging;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True while the track details dialog is on screen. It is saved across recreation, and when it
     * is set onCreate passes a zero age limit to the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the details dialog, captured in onSaveInstanceState and reapplied after
     * the description has been filled in.
     */
    int infoScrollY;
    private View infoView;
    /**
     * Texts shown by the details dialog. showTrackInfo fills them, onPrepareDialog hides any
     * section whose text is null or empty, and onSaveInstanceState saves them across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Whether the refresh action stays in the options menu; it is set when the playlist is
     * expandable.
     */
    private boolean needsRefresh;
    private MenuItem refreshMenuItem;
    /**
     * syncCache cancels the previous task before it starts a new one, and onStop cancels the
     * running one.
     */
    private Audio486586.CacheSyncTask cacheSyncTask;
    /**
     * Track whose details are being fetched. It is non-null from the moment the info entry is
     * chosen until the result arrives or the progress dialog is cancelled. It is saved, so a
     * recreated activity can tell that a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Background metadata fetch in progress. It is cancelled when the progress dialog is cancelled
     * or the activity is destroyed.
     */
    MetadataTask trackInfoTask;
    private LocalBroadcastManager localBroadcastManager;
    private int toolbarColor;
    private boolean playlistExpandable;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is played once
     * the playlist and the service are both ready, then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Overwritten in onStart from the stored player preference.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused for mode messages, so a quick series of taps replaces the text on screen instead of
     * queuing one toast per tap.
     */
    private Toast toast = null;
    /**
     * Set when the refresh spinner was asked for before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner once the item is found.
     */
    private boolean progressWhenReady;
    private int lastSeekPosition = -536870913;
    private int lastDuration = -536870913;
    /**
     * Last text put in the track title line. It is saved so it can be shown again after
     * recreation.
     */
    private String statusText;
    private AudioCacheListener pendingTask;

    /**
     * Builds the analytics event name from the activity type: "Soundboard" lower-cased gives
     * "soundboard", so the result is "soundboard_event".
     */
    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio486586_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    /**
     * Inflates the options menu and trims it to what this screen supports. With the share action
     * in the toolbar, it is forced to always show (2 is MenuItem.SHOW_AS_ACTION_ALWAYS) with a
     * share icon; otherwise the entry is removed. The refresh entry is kept only when a refresh is
     * needed, and its reference is stored for the spinner. If a spinner was requested before the
     * menu existed, it starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (this.shareInToolbar) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needsRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Each case sets b to true when the item was handled here. Anything left false, including
     * unknown ids, is offered to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean b;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // Answers with a toast whatever is playing; 1 is Toast.LENGTH_LONG.
                Toast.makeText(this, R.string.no_current_track, 1).show();
                b = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first, so refreshAdapter can return the list to the
                // same row after the expanded playlist arrives.
                this.saveListIndex();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                b = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat choices act only when a playlist exists; without one, the item is passed
                // on to the base class.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.share: {
                // getShareText returns an empty string when nothing is playing and no track is
                // selected, so the message falls back to a generic listening line that names the
                // app.
                final String shareText = this.getShareText();
                final String text = shareText.length() == 0
                        ? this.getString(R.string.listening_to, ResourceHelper.getAppName(this, this.stationId))
                        : shareText;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                b = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                b = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                b = false;
                break;
            }
            case R.id.stop: {
                // Stop is sent as a service start intent carrying the bound service's own stop
                // action and class, so it does nothing until the service is bound.
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                b = true;
                break;
            }
            default: {
                b = false;
                break;
            }
        }
        if (!b) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Ticks the submenu entries that match the current modes each time the menu opens, so the
     * ticks also follow changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null && shuffleItem.getSubMenu() != null) {
            final MenuItem checked = shuffleItem.getSubMenu().findItem(this.getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
            if (checked != null) {
                checked.setChecked(true);
            }
        }
        final MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // OFF is the starting choice; any mode other than ONE_TRACK or ALL_TRACKS leaves
                // the off entry ticked.
                int n = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        n = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        n = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem item2 = subMenu.findItem(n);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Tapping a row plays that track; negative positions are ignored.
     */
    @Override
    public final void onItemClick(final int n) {
        if (n < 0) {
            return;
        }
        this.playTrack(n);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for the track at position n. The group id of each entry names the
     * action and the item id carries n, so onContextItemSelected can recover both. Entries appear
     * only when the playlist exists and n is a valid index. The feature flags and the device's
     * telephony decide which ringtone, notification, alarm and share entries are offered.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int n) {
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            final AudioItem item = this.playlist.getItem(n);
            // With no item at the index, only the header and the sound and share entries are
            // offered, because the info, play and cache entries need the item.
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone needs a phone. hasTelephony also counts a missing telephony service as a
            // phone.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
            }
            // Playback and download entries, offered where onContextItemSelected acts on them.
            if (item != null) {
                // current means the service is on this very playlist and n is its current index.
                // It implies that audioService is non-null, which the pause and stop check relies
                // on.
                final boolean current = this.isPlayingThisPlaylist() && this.playlist.isCurrentIndex(n);
                final boolean cached = this.cacheService != null && this.cacheService.isCached(item.url);
                // Streams get the start-live label and group 15, other tracks the play label and
                // group 14; both groups play the track.
                contextMenu.add(item.type.isStream() ? 15 : 14, n, 0, item.type.isStream() ? R.string.audio_context_menu_start_live : R.string.audio_context_menu_play);
                if (current && !this.audioService.isStopped()) {
                    contextMenu.add(16, n, 0, R.string.audio_context_menu_pause);
                    contextMenu.add(17, n, 0, R.string.audio_context_menu_stop);
                }
                // Resetting progress is offered for the track being played from this list and for
                // any track the cache service holds.
                if (current || cached) {
                    contextMenu.add(18, n, 0, R.string.audio_context_menu_reset_progress);
                }
                // The cache entries exclude each other. A cached track can be deleted, a pending
                // one cancelled, and only a downloadable non-stream track in neither state offers
                // start-cached and download.
                if (cached) {
                    contextMenu.add(19, n, 0, R.string.audio_context_menu_delete_cache);
                }
                else if (this.cacheService != null && this.cacheService.isPending(item.url)) {
                    contextMenu.add(13, n, 0, R.string.audio_context_menu_cancel_download);
                }
                else if (item.isDownloadable() && !item.type.isStream()) {
                    contextMenu.add(11, n, 0, R.string.audio_context_menu_start_cached);
                    contextMenu.add(12, n, 0, R.string.audio_context_menu_download_to_cache);
                }
            }
        }
    }

    /**
     * Dispatches a context menu choice by group id, with the item id as the track index. Item id
     * -1 is not a track entry and goes to the base class, and group 6 opens the details flow.
     * Groups 1 to 3 first make sure system settings may be written, then ask for storage, and
     * group 4 shares text. Groups 11 to 19 handle cache and playback.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        if (groupId != 6) {
            Intent intent = null;
            // A break out of this label ends at the final return true, so the choice counts as
            // handled even when nothing was done.
            menuGroups:
            switch (groupId) {
                case 1: {
                    if (this.ringtoneEnabled) {
                        // Without the write-settings grant the user is asked for it first, and
                        // onActivityResult continues with the storage step. The group number, 1, 2
                        // or 3, is passed along as the sound type.
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(1, itemId);
                            return true;
                        }
                        this.requestWriteSettingsPermission(1, itemId);
                        return true;
                    }
                    break;
                }
                case 2: {
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(2, itemId);
                            return true;
                        }
                        this.requestWriteSettingsPermission(2, itemId);
                        return true;
                    }
                    break;
                }
                case 3: {
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(3, itemId);
                            return true;
                        }
                        this.requestWriteSettingsPermission(3, itemId);
                        return true;
                    }
                    break;
                }
                case 4: {
                    if (this.shareEnabled) {
                        int errorMsgResId;
                        // Shares the long-pressed track, not the playing one. An empty text from
                        // buildListeningText falls back to the generic line that names the app. A
                        // missing playlist or item shows a toast and no intent is sent.
                        if (this.playlist != null) {
                            final AudioItem track = this.playlist.getItem(itemId);
                            if (track != null) {
                                final String listeningText = this.buildListeningText(track);
                                final String text = listeningText.length() == 0
                                        ? this.getString(R.string.listening_to, ResourceHelper.getAppName(this, this.stationId))
                                        : listeningText;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            }
                            else {
                                errorMsgResId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorMsgResId, 1).show();
                            }
                        }
                        else {
                            errorMsgResId = R.string.error_no_playlist;
                            Toast.makeText(this, errorMsgResId, 1).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                            return true;
                        }
                    }
                    break;
                }
                default: {
                    switch (groupId) {
                        // Download, then play. A PendingIntent that asks AudioService to play this
                        // index with player type 1 is built and handed to the cache service as its
                        // autoplay intent. The playlist id, the manager prefix, the title and a
                        // second PendingIntent that reloads the saved playlist file travel with
                        // it.
                        case 11: {
                            if (this.playlist != null) {
                                final AudioItem track = this.playlist.getItem(itemId);
                                if (track != null && track.isDownloadable() && !track.type.isStream()) {
                                    // Both PendingIntents get fresh request codes because
                                    // PendingIntent matching ignores extras. With flags 0, reusing
                                    // a code would hand back an earlier intent with its old
                                    // extras.
                                    final int requestCode = NotificationIdGenerator.next();
                                    final Playlist currentPlaylist = this.playlist;
                                    final String title = track.title;
                                    final Intent playIntent = new Intent("com.welmelix.anthemes.pochinki.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.welmelix.anthemes.pochinki.extra.TRACK_INDEX", itemId);
                                    playIntent.putExtra("com.welmelix.anthemes.pochinki.extra.PLAYER_TYPE", 1);
                                    if (currentPlaylist != null) {
                                        playIntent.putExtra("com.welmelix.anthemes.pochinki.extra.PLAYLIST_ID", currentPlaylist.id);
                                    }
                                    playIntent.putExtra("com.welmelix.anthemes.pochinki.extra.PLAYLIST_MANAGER_PREFIX", Audio486586_PlaylistManager.getPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.welmelix.anthemes.pochinki.extra.TITLE", title);
                                    }
                                    final Intent loadIntent = Audio486586_PlaylistManager.createLoadIntent(this, "Audio486586_playlist.json");
                                    playIntent.putExtra("com.welmelix.anthemes.pochinki.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIdGenerator.next(), loadIntent, 0));
                                    final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (service != null) {
                                        // With the cache service bound, the call goes straight to
                                        // it; otherwise a DOWNLOAD intent carrying the same
                                        // autoplay intent starts the service. Either way, the
                                        // break leaves the inner switch for the analytics calls.
                                        if (this.cacheService != null) {
                                            this.cacheService.download(track.url, false, true, service);
                                            break;
                                        }
                                        final Intent downloadIntent = new Intent("com.welmelix.anthemes.pochinki.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.welmelix.anthemes.pochinki.extra.FROM_URI", track.url);
                                        downloadIntent.putExtra("com.welmelix.anthemes.pochinki.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.welmelix.anthemes.pochinki.extra.AUTOPLAY_INTENT", service);
                                        this.startService(downloadIntent);
                                        break;
                                    }
                                    // A null PendingIntent gets an error toast and no download is
                                    // started.
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                                    return true;
                                }
                            }
                            break menuGroups;
                        }
                        // Download only: the checks are the same as for start-cached, but the
                        // service is told not to autoplay.
                        case 12: {
                            if (this.playlist != null) {
                                final AudioItem track = this.playlist.getItem(itemId);
                                if (track != null && track.isDownloadable() && !track.type.isStream()) {
                                    if (this.cacheService != null) {
                                        this.cacheService.downloadCache(track.url);
                                        return true;
                                    }
                                    final Intent downloadIntent = new Intent("com.welmelix.anthemes.pochinki.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.welmelix.anthemes.pochinki.extra.FROM_URI", track.url);
                                    downloadIntent.putExtra("com.welmelix.anthemes.pochinki.extra.AUTOPLAY", false);
                                    this.startService(downloadIntent);
                                    return true;
                                }
                            }
                            break menuGroups;
                        }
                        // Cancelling needs the bound cache service; without it the choice is
                        // dropped.
                        case 13: {
                            if (this.playlist != null && this.cacheService != null) {
                                final AudioItem track = this.playlist.getItem(itemId);
                                if (track != null) {
                                    this.cacheService.cancelDownload(track.url);
                                    return true;
                                }
                            }
                            break menuGroups;
                        }
                        // Play and start-live share one path. playTrack needs the bound service
                        // and otherwise only moves the current index.
                        case 14:
                        case 15: {
                            this.playTrack(itemId);
                            break;
                        }
                        // Pause and stop act only when the service holds this same playlist and
                        // the chosen row is its current track, so a menu opened earlier cannot
                        // pause another list. Auto-advance is turned off first.
                        case 16: {
                            if (this.audioService != null && this.playlist != null
                                    && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 1;
                                this.audioService.setAutoAdvance(false);
                                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                return true;
                            }
                            break menuGroups;
                        }
                        case 17: {
                            if (this.audioService != null && this.playlist != null
                                    && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 1;
                                this.audioService.setAutoAdvance(false);
                                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                return true;
                            }
                            break menuGroups;
                        }
                        // Rewinds saved progress. For the current track of this list, the player
                        // seeks to 0 and the cache's stored position is zeroed too. For any other
                        // track only the stored position is zeroed, which needs the cache service.
                        // The rows are redrawn to show the reset, and when nothing was reset the
                        // choice still counts as handled.
                        case 18: {
                            if (this.audioService != null && this.playlist != null) {
                                boolean reset = false;
                                if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 1;
                                    this.audioService.setAutoAdvance(false);
                                    this.audioService.seekTo(0);
                                    if (this.cacheService != null) {
                                        this.cacheService.setProgress(this.playlist.getUrl(itemId), 0);
                                    }
                                    reset = true;
                                }
                                else if (this.cacheService != null) {
                                    this.cacheService.setProgress(this.playlist.getUrl(itemId), 0);
                                    reset = true;
                                }
                                if (reset) {
                                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                            break menuGroups;
                        }
                        // Deletes the cached copy through the bound cache service, or with a
                        // DELETE intent when the service is not bound.
                        case 19: {
                            if (this.playlist != null) {
                                final AudioItem track = this.playlist.getItem(itemId);
                                if (track != null) {
                                    if (this.cacheService != null) {
                                        this.cacheService.deleteCache(track.url);
                                        return true;
                                    }
                                    final Intent deleteIntent = new Intent("com.welmelix.anthemes.pochinki.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.welmelix.anthemes.pochinki.extra.FROM_URI", track.url);
                                    this.startService(deleteIntent);
                                    return true;
                                }
                            }
                            break menuGroups;
                        }
                        // Unknown groups are left to the base class.
                        default: {
                            return super.onContextItemSelected(menuItem);
                        }
                    }
                    // Reached after play or a started download; the analytics helpers are called
                    // before success is returned.
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
            }
        }
        else if (this.playlist != null) {
            final AudioItem track = this.playlist.getItem(itemId);
            if (track != null) {
                this.trackInfoItem = track;
                this.showDialog(3);
            }
        }
        return true;
    }

    /**
     * Sets up the screen, restores saved state and obtains a playlist. The music controls are
     * inflated from their stub before the buttons are looked up, because findViewById cannot see
     * them until then. When the playlist manager is idle, an expandable playlist is loaded through
     * it and any other playlist is built at once from resource arrays. When the manager is busy,
     * its result arrives by broadcast, and only the refresh flags and spinner are set here.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio486586_activity_title);
        final ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.inflate();
        }
        // One handler serves every control; onClick tells them apart by view id.
        for (final int id : new int[] { R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
            final View button = this.findViewById(id);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
        this.updateIndicators();
        // The list's own size does not depend on its contents, so adapter changes do not force a
        // full relayout.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.stationId == -1) {
            this.stationId = ResourceHelper.getDefaultTitleId(this);
        }
        // This local is also true when a details fetch was under way, while the field reflects
        // only a dialog that was shown.
        boolean showingTrackInfo;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                showingTrackInfo = true;
            }
            this.trackTitle = bundle.getString("TrackInfoTitle");
            this.trackAlbum = bundle.getString("TrackInfoAlbum");
            this.trackArtist = bundle.getString("TrackInfoArtist");
            this.trackYear = bundle.getString("TrackInfoYear");
            this.trackShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackDescription = bundle.getString("TrackInfoDescription");
            this.infoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // A launching intent may ask for a track to start; the value is -1 when the extra is
            // absent.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        this.playFirstOnLoad = false;
        // When the manager is idle, the playlist is obtained now; otherwise a load or expansion
        // started earlier reports back through PlaylistManagerReceiver.
        if (!Audio486586_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio486586_track_types, R.array.Audio486586_track_files);
            if (this.playlistExpandable) {
                this.needsRefresh = true;
                // A saved playlist may be up to 86,400,000 ms old, which is 24 × 60 × 60 × 1000 or
                // one day. If details were being shown or fetched, 0 is passed as the limit
                // instead.
                this.loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            }
            else {
                // A non-expandable playlist is built in place from the files, titles, descriptions
                // and types arrays, tagged with the fixed id and this class name, given the stored
                // modes, and shown at once.
                final Playlist.Expander expander = new Playlist.Expander(this);
                expander.playlistId = "Audio486586/playlist_918524_797311_486586";
                final Playlist.Expander loaded = expander.loadResources(this, R.array.Audio486586_track_files, R.array.Audio486586_track_titles, R.array.Audio486586_track_descriptions, R.array.Audio486586_track_types);
                loaded.source = Playlist.PlaylistSource.MANUAL;
                loaded.shuffleMode = this.getShuffleMode();
                loaded.repeatMode = this.getRepeatMode();
                loaded.className = this.getClass().getName();
                this.playlist = loaded.build();
                this.refreshAdapter();
            }
        }
        else {
            // Only a fresh start recomputes expandability; after recreation the saved flags
            // already hold it.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio486586_track_types, R.array.Audio486586_track_files);
                this.needsRefresh = this.playlistExpandable;
            }
            // startRefreshProgress only records the request here, because the options menu has not
            // been created yet.
            if (Audio486586_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The rotation at creation is kept so onPause can tell a rotation apart from the user
        // leaving.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.initialRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Receives the result of a details fetch and shows it. The task fields are cleared at once.
     * The UI work is posted to the main-thread handler, which removes the progress dialog (3),
     * fills the text fields and shows the details dialog (2).
     */
    void showTrackInfo(final AudioItem trackInfoItem, final StreamMetadata streamMetadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio486586.this.removeDialog(3);
                    String shoutcastText;
                    // Only real stream metadata adds listener figures. The shared empty instance,
                    // compared by identity, or null gives just the item title.
                    if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        // For example, an item title "Station" and a stream title "Live Show" give
                        // "Station", two line breaks, then "Live Show"; an empty stream title
                        // leaves just "Station".
                        Audio486586.this.trackTitle = streamMetadata.getStreamTitle().length() > 0
                                ? trackInfoItem.title + lineSeparator + lineSeparator + streamMetadata.getStreamTitle()
                                : trackInfoItem.title;
                        // Five lines, each from a formatted string resource: online or offline
                        // status (online is any non-zero value), current and unique listeners,
                        // peak listeners, maximum listeners and bitrate.
                        shoutcastText = new StringBuilder()
                                .append(Audio486586.this.getString(streamMetadata.online != 0
                                        ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(lineSeparator)
                                .append(Audio486586.this.getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(streamMetadata.currentListeners), Integer.valueOf(streamMetadata.uniqueListeners)))
                                .append(lineSeparator)
                                .append(Audio486586.this.getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(streamMetadata.peakListeners)))
                                .append(lineSeparator)
                                .append(Audio486586.this.getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(streamMetadata.maxListeners)))
                                .append(lineSeparator)
                                .append(Audio486586.this.getString(R.string.metadata_bitrate,
                                        Integer.valueOf(streamMetadata.bitrate)))
                                .toString();
                    }
                    else {
                        Audio486586.this.trackTitle = trackInfoItem.title;
                        shoutcastText = "";
                    }
                    Audio486586.this.trackShoutcast = shoutcastText;
                    // This path sets no artist, album or year, so onPrepareDialog hides those
                    // sections.
                    Audio486586.this.trackArtist = "";
                    Audio486586.this.trackAlbum = "";
                    Audio486586.this.trackYear = "";
                    Audio486586.this.trackDescription = trackInfoItem.description;
                    // Each new result opens the dialog scrolled to the top.
                    Audio486586.this.infoScrollY = 0;
                    Audio486586.this.showingTrackInfo = true;
                    Audio486586.this.showDialog(2);
                    Audio486586.this.hasNewHtml(trackInfoItem.url);
                }
            });
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio486586.parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent screens come from the activity_000_classes string array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Saves the details texts and flags, the refresh state and the status line. The pending
     * details item is stored only while a fetch is under way, so onCreate can tell that case by
     * its presence.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is read from the live dialog only while it is shown. Otherwise no position is
        // written, and onCreate restores 0.
        if (this.showingTrackInfo && this.infoView != null) {
            final View scrollView = this.infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.infoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackTitle);
        bundle.putString("TrackInfoAlbum", this.trackAlbum);
        bundle.putString("TrackInfoArtist", this.trackArtist);
        bundle.putString("TrackInfoYear", this.trackYear);
        bundle.putString("TrackInfoShoutcast", this.trackShoutcast);
        bundle.putString("TrackInfoDescription", this.trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needsRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Creates the two managed dialogs. Id 2 is the details dialog; its view is kept in infoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll. Id 3 is an
     * indeterminate progress dialog whose cancel stops the fetch. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            case 2: {
                this.infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Closing the dialog by OK or by cancel clears the flag, so the dialog is
                        // not reopened after recreation.
                        Audio486586.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio486586.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling acts only while a fetch is running. removeDialog discards the
                        // dialog, so the next showDialog(3) builds a fresh one.
                        if (Audio486586.this.trackInfoTask != null) {
                            Audio486586.this.trackInfoTask.cancel(true);
                            Audio486586.this.trackInfoTask = null;
                            Audio486586.this.trackInfoItem = null;
                            Audio486586.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(n);
            }
        }
    }

    /**
     * Runs each time a managed dialog is shown. For the details dialog it fills each section from
     * the track fields. For the progress dialog it starts the fetch whose result ends up in
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n == 2) {
            if (this.showingTrackInfo && this.infoView != null) {
                final TextView textView = (TextView) this.infoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows the no-title text instead.
                    textView.setText(this.trackTitle != null && this.trackTitle.length() > 0
                            ? this.trackTitle : this.getString(R.string.track_has_no_title));
                }
                // Each section has a heading, a divider line and a text. All three are shown (0 is
                // View.VISIBLE) when the text is non-empty and removed (8 is View.GONE) otherwise.
                // Artist, album, year, stream status and description all follow this pattern.
                final View viewById = this.infoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.infoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView) this.infoView.findViewById(R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(0);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(0);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackArtist);
                        textView2.setVisibility(0);
                    }
                }
                else {
                    if (viewById != null) {
                        viewById.setVisibility(8);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(8);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(8);
                    }
                }
                final View viewById3 = this.infoView.findViewById(R.id.album_heading);
                final View viewById4 = this.infoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView) this.infoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(0);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(0);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackAlbum);
                        textView3.setVisibility(0);
                    }
                }
                else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(8);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(8);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(8);
                    }
                }
                final View viewById5 = this.infoView.findViewById(R.id.year_heading);
                final View viewById6 = this.infoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView) this.infoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(0);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(0);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackYear);
                        textView4.setVisibility(0);
                    }
                }
                else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(8);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(8);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(8);
                    }
                }
                final View viewById7 = this.infoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.infoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView) this.infoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(0);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(0);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackShoutcast);
                        textView5.setVisibility(0);
                    }
                }
                else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(8);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(8);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(8);
                    }
                }
                final View viewById9 = this.infoView.findViewById(R.id.description_heading);
                final View viewById10 = this.infoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView) this.infoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(0);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(0);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackDescription);
                        textView6.setVisibility(0);
                        // The saved scroll is applied in a post, so it runs after layout, when the
                        // filled text has a height. This happens only when the description section
                        // is shown.
                        final ScrollView scrollView = (ScrollView) this.infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio486586.this.infoScrollY);
                                }
                            });
                        }
                    }
                    return;
                }
                if (viewById9 != null) {
                    viewById9.setVisibility(8);
                }
                if (viewById10 != null) {
                    viewById10.setVisibility(8);
                }
                if (textView6 != null) {
                    textView6.setVisibility(8);
                }
                return;
            }
        }
        else if (n == 3) {
            final AudioItem trackInfoItem = this.trackInfoItem;
            if (trackInfoItem != null) {
                // Streams: unless the URL equals lastBadHtml, a ShoutcastMetadataTask is started
                // with a listener for this item. A matching URL skips the fetch and shows the
                // details at once with empty metadata.
                if (trackInfoItem.type.isStream()) {
                    if (this.hasNewHtml(trackInfoItem.url)) {
                        this.trackInfoItem = trackInfoItem;
                        final AudioLoadListener audioLoadListener = new AudioLoadListener(this, trackInfoItem);
                        final ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(audioLoadListener);
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { trackInfoItem.url });
                        return;
                    }
                    this.showTrackInfo(trackInfoItem, StreamMetadata.empty());
                    return;
                }
                this.trackInfoItem = trackInfoItem;
                final AudioInfoCallback audioInfoCallback = new AudioInfoCallback(this, trackInfoItem);
                // Bundled assets are opened through the AssetManager, with the playlist folder
                // prefixed to the URL. Folder "sounds" and URL "bell.mp3" open "sounds/bell.mp3",
                // while a null or empty folder uses the URL alone.
                if (trackInfoItem.isAsset()) {
                    final AssetMetadataTask assetTask = new AssetMetadataTask(audioInfoCallback);
                    this.trackInfoTask = assetTask;
                    try {
                        final String fileUrl = trackInfoItem.url;
                        final String folder = this.playlist.folder;
                        final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileUrl : fileUrl;
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new AudioInfoRunnable(this, trackInfoItem));
                        }
                        return;
                    }
                }
                // Any other non-stream item has its details read from its URL by
                // RemoteTrackInfoTask.
                final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(audioInfoCallback);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[] { trackInfoItem.url });
                return;
            }
            // With no item to look up, TrackInfoErrorRunnable is posted instead.
            if (this.handler != null) {
                this.handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Routes clicks on the music controls. Play, pause and stop need the bound service. Previous
     * and next go through the service when it is playing this list, and otherwise just move this
     * list's current index. The shuffle and repeat indicators cycle the modes and announce the new
     * one in a toast.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this playlist to the service first, replacing any list it held
                    // before. It then starts at this list's current index, or at 0 when there is
                    // no list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 1;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.welmelix.anthemes.pochinki.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.welmelix.anthemes.pochinki.extra.PLAYER_TYPE", 1);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    return;
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
            }
            else {
                if (id == R.id.prev) {
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    // Nothing is playing from this list, so only the highlighted row moves, and
                    // the adapter redraw shows it.
                    if (this.playlist != null) {
                        this.playlist.previous();
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    return;
                }
                if (id == R.id.next) {
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                    final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch (repeatMode) {
                        case OFF: {
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            return;
                        }
                        case ALL_TRACKS: {
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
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
     * Playback stops when the activity really goes away, while configChanging keeps it running
     * across a recreation. The details task is cancelled and the service reference dropped before
     * the base class runs.
     */
    @Override
    protected void onDestroy() {
        if (this.audioService != null && !this.configChanging && this.audioService.isPlaying()) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Stops playback when the screen goes to the background while playing, unless the display
     * rotation differs from the one at creation, which marks a rotation rather than leaving. The
     * list position is saved and configChanging is cleared for the next cycle.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (this.audioService != null && this.audioService.isPlaying()) {
            final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
            if (defaultDisplay != null && this.initialRotation == defaultDisplay.getRotation()) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        this.saveListIndex();
        this.configChanging = false;
    }

    /**
     * On return to an expandable playlist, the manager's stored status decides: EXPANDED rebuilds
     * the list, and SAVED loads the saved copy with a one-day age limit. Any other status leaves
     * the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio486586_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds to the playback and cache services and registers the local receivers. bindRequested
     * prevents a second bind while the first is still connecting, and flag 1 is
     * Context.BIND_AUTO_CREATE. cacheBound takes the bind result, so a failed bind is tried again
     * on the next onStart. Each receiver is created and registered only when its field is null,
     * and onStop nulls the fields, so each start registers each receiver once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The audio binding targets SoundboardService with a START action and player type 1;
            // audioConnection unpacks the binder as an AudioService.
            final Intent intent = new Intent("com.welmelix.anthemes.pochinki.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.welmelix.anthemes.pochinki.extra.PLAYER_TYPE", 1);
            this.bindService(intent, this.audioConnection, 1);
        }
        if (!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
        }
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.welmelix.anthemes.pochinki.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.welmelix.anthemes.pochinki.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.welmelix.anthemes.pochinki.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.welmelix.anthemes.pochinki.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.welmelix.anthemes.pochinki.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.welmelix.anthemes.pochinki.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.welmelix.anthemes.pochinki.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.welmelix.anthemes.pochinki.Audio486586.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.welmelix.anthemes.pochinki.Audio486586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.welmelix.anthemes.pochinki.Audio486586.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.welmelix.anthemes.pochinki.Audio486586.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.welmelix.anthemes.pochinki.Audio486586.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // While the manager is already saving or expanding, no save is started here; expansions
        // are requested with a save afterwards.
        if (this.playlistExpandable && !Audio486586_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind still waiting for its connection, or left by a disconnect, is undone too.
        if (this.serviceBound || this.bindRequested) {
            // Unbinding clears both flags, so the next onStart binds again from scratch.
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheService = null;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropped view references are looked up again lazily after the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.setBlinking(false);
        this.stopRefreshProgress();
    }

    /**
     * Stops playback when the user leaves by choice, such as pressing Home, unless the activity is
     * being recreated.
     */
    @Override
    protected void onUserLeaveHint() {
        if (this.audioService != null && !this.configChanging && this.audioService.isPlaying()) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
    }

    /**
     * -1 means no colour was found, so the previous toolbar colour is kept.
     */
    @Override
    protected void onToolbarSwatchReady(final int n, final int n2) {
        if (n != -1) {
            this.toolbarColor = n;
        }
    }

    /**
     * Called on a configuration change, before onDestroy; the flag keeps playback running through
     * it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * True when the bound service holds this playlist, compared by isSameAs rather than by
     * identity. AudioServiceReceiver ignores every broadcast unless this holds.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * A cache file counts as present only while the cache service is bound and the name is a
     * non-empty path that exists on disk.
     */
    private boolean isCacheFilePresent(final String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the file name and
     * maxAgeMillis; PlaylistManagerReceiver handles the answer.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.welmelix.anthemes.pochinki.Audio486586.PlaylistManager.action.LOAD", null, this, Audio486586_PlaylistManager.class);
        intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILENAME", "Audio486586_playlist.json");
        intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * The playlist is passed through the manager's static holder, not through the intent, so it
     * has to be set before the service starts.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.welmelix.anthemes.pochinki.Audio486586.PlaylistManager.action.SAVE", null, this, Audio486586_PlaylistManager.class);
        intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILENAME", "Audio486586_playlist.json");
        Audio486586_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Has the manager rebuild the playlist from resource arrays. A template playlist with the
     * fixed id, the stored modes and this class name goes into the manager's holder first. The
     * intent names the four arrays and the file and asks for a save afterwards. The spinner runs
     * until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.welmelix.anthemes.pochinki.Audio486586.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio486586_PlaylistManager.class);
        final Playlist.Expander expander = new Playlist.Expander(this);
        expander.playlistId = "Audio486586/playlist_918524_797311_486586";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.className = this.getClass().getName();
        Audio486586_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILES_RES_ID", R.array.Audio486586_track_files);
        intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio486586_track_titles);
        intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio486586_track_descriptions);
        intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio486586_track_types);
        intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.FILENAME", "Audio486586_playlist.json");
        intent.putExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }

    /**
     * Shows the spinner in the refresh action when the menu item exists. Otherwise
     * progressWhenReady defers it to onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressWhenReady = false;
        }
        else {
            this.progressWhenReady = true;
        }
    }

    /**
     * Clears the spinner and any deferred request for one.
     */
    void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.progressWhenReady = false;
    }

    /**
     * Reads the repeat mode from the shared mode file, where a missing key reads as OFF. Only when
     * the preferences object is null does it fall back to the playlist's mode, then the service's,
     * then OFF. A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.welmelix.anthemes.pochinki.SoundBoardActivity", 0);
        Playlist.RepeatMode repeatMode;
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Read like the repeat mode, from the same file. A missing key reads as SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf(this.getSharedPreferences("com.welmelix.anthemes.pochinki.SoundBoardActivity", 0).getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        // As setRepeatMode. SHUFFLE gives this list and the service's list a new play order. The
        // repeat mode is then applied again unchanged, which shows the toast and the indicators.
        for (final Playlist list : new Playlist[] { this.playlist, this.audioService != null ? this.audioService.getPlaylist() : null }) {
            if (list != null) {
                list.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    list.shuffle();
                }
            }
        }
        // commit saves synchronously, before updateIndicators reads the shuffle mode back.
        this.getSharedPreferences("com.welmelix.anthemes.pochinki.SoundBoardActivity", 0).edit().putString("PLAYLIST_MODE", shuffleMode.name()).commit();
        this.setRepeatMode(this.getRepeatMode(), s);
    }

    private void updateIndicators() {
        // An indicator shows its mode at full strength when on and faded when off.
        final ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setAlpha(this.getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? 1f : 0.4f);
        }
        final ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setImageResource(this.getRepeatMode() == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
            repeat.setAlpha(this.getRepeatMode() == Playlist.RepeatMode.OFF ? 0.4f : 1f);
        }
    }

    /**
     * Applies a repeat mode to the service, this playlist and the mode file, then refreshes the
     * indicators. When s is non-empty it is shown in the shared toast; a null or empty s, as the
     * menu choices pass, updates without a message.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.welmelix.anthemes.pochinki.SoundBoardActivity", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        this.updateIndicators();
        if (s != null && s.length() > 0) {
            if (this.toast == null) {
                // Created once with duration 0 (Toast.LENGTH_SHORT) and only given new text after
                // that.
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(s);
                this.toast.show();
            }
        }
    }

    /**
     * Builds a share line for one item. Details are added in brackets after the title: title
     * "Bell", artist "Band" and year "1999" give "Bell (Band, 1999)", and an album alone gives
     * "Bell (Album)". Remote items get a space and their URL appended, and without a title the URL
     * alone is used. A non-empty result is wrapped in the listening_to string; an empty one stays
     * empty so callers can fall back.
     */
    private String buildListeningText(final AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String s2 = title + " (";
                    if (hasArtist) {
                        s2 = s2 + artist;
                        if (hasAlbum) {
                            s2 = s2 + ", " + album;
                        }
                        if (hasYear) {
                            s2 = s2 + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        s2 += album;
                        if (hasYear) {
                            s2 = s2 + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        s2 += year;
                    }
                    title = s2 + ")";
                }
                if (audioItem.isRemote()) {
                    s = title;
                    if (title.length() > 0) {
                        s = title + " ";
                    }
                    s += audioItem.url;
                }
                else {
                    s = title;
                }
            }
            else if (audioItem.url != null && audioItem.url.length() > 0) {
                s = audioItem.url;
            }
        }
        return s.length() == 0 ? s : this.getString(R.string.listening_to, s);
    }

    /**
     * True when the URL is non-null and differs from lastBadHtml; a null URL counts as not new.
     */
    private boolean hasNewHtml(final String s) {
        boolean b = false;
        if (s != null) {
            b = !s.equals(this.lastBadHtml);
        }
        return b;
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * 0 is TelephonyManager.PHONE_TYPE_NONE. A device without a telephony service object is still
     * treated as having a phone.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Stores the first fully visible row in this activity's preferences under listIndex, or 0 when
     * no row is fully visible; refreshAdapter scrolls back to it.
     */
    private void saveListIndex() {
        if (this.layoutManager != null) {
            final int completelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            final int n = (completelyVisibleItemPosition != -1) ? completelyVisibleItemPosition : 0;
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", n);
                    edit.commit();
                }
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by which: -1 is BUTTON_POSITIVE and
     * -2 is BUTTON_NEGATIVE. Dismissing with Back or an outside touch goes to onCancelListener.
     */
    private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Records the sound group and the track, then asks before opening the system write-settings
     * page for this package with request code 50. Declining or cancelling clears the pending pair;
     * after the page returns, onActivityResult resumes the flow.
     */
    private void requestWriteSettingsPermission(final int n, final int n2) {
        this.pendingRingtoneType = n;
        this.pendingTrackIndex = n2;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -2: {
                        Audio486586.this.pendingRingtoneType = -1;
                        Audio486586.this.pendingTrackIndex = -1;
                        break;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.welmelix.anthemes.pochinki"));
                        Audio486586.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio486586.this.pendingRingtoneType = -1;
                        Audio486586.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio486586.this.pendingRingtoneType = -1;
                Audio486586.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Second step of setting a sound. If storage permission is held, it calls setAsRingtone at
     * once, mapping group 1 to type 1, 2 to 2 and 3 to 4 (the RingtoneManager ringtone,
     * notification and alarm types), and clears the pending pair. Otherwise the permission is
     * requested with the group number as request code, after a rationale dialog when the system
     * says one should be shown.
     */
    private void requestRingtonePermission(final int n, final int n2) {
        this.pendingRingtoneType = n;
        this.pendingTrackIndex = n2;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            default: {
                                Audio486586.this.pendingRingtoneType = -1;
                                Audio486586.this.pendingTrackIndex = -1;
                                break;
                            }
                            case -2: {
                                Audio486586.this.pendingRingtoneType = -1;
                                Audio486586.this.pendingTrackIndex = -1;
                                break;
                            }
                            case -1: {
                                // The request code is the pending group number, which
                                // onRequestPermissionsResult maps back to a sound type.
                                ActivityCompat.requestPermissions(Audio486586.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio486586.this.pendingRingtoneType);
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio486586.this.pendingRingtoneType = -1;
                        Audio486586.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, n);
        }
        else {
            switch (n) {
                case 1: {
                    this.setAsRingtone(n2, 1);
                    break;
                }
                case 2: {
                    this.setAsRingtone(n2, 2);
                    break;
                }
                case 3: {
                    this.setAsRingtone(n2, 4);
                    break;
                }
            }
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Finishes the storage request. Request codes 1 to 3 are the sound groups, and a grant (0 is
     * PERMISSION_GRANTED) sets the pending track with type 1, 2 or 4. Other codes go to the base
     * class, and the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 4);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On return from the write-settings page (code 50), a grant moves the pending choice on to the
     * storage step; without the grant, the choice is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    this.requestRingtonePermission(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Checks before handing the item to SetRingtoneService. External storage has to be mounted,
     * the playlist and the item have to exist, streams are refused, and a phone ringtone (type 1)
     * needs telephony. The service gets the item, the playlist folder and the type.
     */
    private void setAsRingtone(final int index, final int type) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), 1).show();
        }
        else if (this.playlist != null) {
            final AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
            if (item != null) {
                if (item.type.isStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), 1).show();
                }
                else if (!this.hasTelephony() && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                }
                else {
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.welmelix.anthemes.pochinki.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.welmelix.anthemes.pochinki.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.welmelix.anthemes.pochinki.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
    }

    /**
     * Makes index the current track and asks the service to play it. The item comes from the
     * adapter, so nothing plays for an index the adapter cannot resolve or while the service is
     * unbound. The title view reference is dropped so setStatusText looks it up again. If the
     * binding is gone, the play intent is also used to bind again.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 1;
            this.audioService.setAutoAdvance(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.welmelix.anthemes.pochinki.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, 1);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts: 1 is the ringtone, 2 the
     * notification sound and 4 the alarm sound. Any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int n) {
        int n2;
        switch (n) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
            case 1: {
                n2 = R.string.ringtone;
                break;
            }
            case 2: {
                n2 = R.string.notification_sound;
                break;
            }
            case 4: {
                n2 = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(n2);
    }

    /**
     * Shows the current playlist. The adapter is created on the first call and given the new
     * playlist after that, then the list scrolls to the saved row. While the service is bound, a
     * requested autoplay track, or track 0 when playFirstOnLoad is set, is played only if the
     * service is stopped or paused on another list, so a playing list is not interrupted.
     * autoPlayTrack is used up either way.
     */
    void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio486586));
        }
        else {
            final AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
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
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // Without an autoplay request or a first-track request there is nothing to start.
                if (!this.playFirstOnLoad) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.playFirstOnLoad = false;
        }
    }

    private void updatePlayerViews() {
        // The controls follow the service while it is on this list. Otherwise they show no track.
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
        // The duration is clamped to at least 0, so a negative value from the service gives an
        // empty bar.
        final int duration = active ? Math.max(this.audioService.getDuration(), 0) : 0;
        final TextView totalView = (TextView) this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setText(TimeFormatter.format(duration));
        }
        if (this.seekBar != null) {
            this.seekBar.setEnabled(active);
            this.seekBar.setMax(duration);
            // Any earlier polling is removed before progressUpdater runs, so only one polling loop
            // stays queued on the bar.
            this.seekBar.removeCallbacks(this.progressUpdater);
            if (active) {
                this.progressUpdater.run();
            }
            else {
                this.seekBar.setProgress(0);
            }
        }
        this.setStatusText(active ? this.audioService.getNowPlayingText() : this.getString(R.string.no_track));
        this.setBlinking(active && this.audioService.isPaused());
    }

    private void setBlinking(final boolean on) {
        // The current time blinks while paused, and stays visible otherwise.
        if (on && !this.blinker.running) {
            this.blinker.running = true;
            // running prevents a second schedule while one is active; the first blink comes after
            // the handler's delay.
            this.blinker.handler.postDelayed(this.blinker.runnable, this.blinker.delayMillis);
        }
        else if (!on) {
            this.blinker.running = false;
            this.blinker.handler.removeCallbacks(this.blinker.runnable);
            if (this.timeCurrentView != null) {
                this.timeCurrentView.setVisibility(0);
            }
        }
    }

    private void syncCache() {
        // Brings the cache states in line with the disk and the player, as CacheSyncTask does.
        if (this.cacheService != null) {
            if (this.cacheSyncTask != null) {
                this.cacheSyncTask.cancel(true);
            }
            this.cacheSyncTask = new CacheSyncTask();
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    /**
     * Remembers the text for onSaveInstanceState and shows it. The view is looked up lazily
     * because onStop and playTrack drop the reference.
     */
    private void setStatusText(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded playlist is taken from the
     * manager's static holder, given the stored modes, matched to the service's current track and
     * shown, and a loaded one is also saved again. A missing saved playlist triggers an expansion,
     * and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.welmelix.anthemes.pochinki.Audio486586.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is swapped: the service takes the new list when it
                // had none or was on the old one.
                final boolean b = Audio486586.this.audioService != null && (Audio486586.this.audioService.getPlaylist() == null || Audio486586.this.audioService.getPlaylist().isSameAs(Audio486586.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio486586.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio486586.this.getShuffleMode();
                final Playlist loaded = Audio486586_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio486586.this.playlist = loaded;
                    Audio486586.this.playlist.repeatMode = repeatMode;
                    Audio486586.this.playlist.shuffleMode = shuffleMode;
                    this.syncServicePlaylist(Audio486586.this.playlist);
                    Audio486586.this.refreshAdapter();
                    Audio486586.this.savePlaylist();
                    if (b) {
                        Audio486586.this.audioService.setPlaylist(Audio486586.this.playlist);
                        Audio486586.this.audioService.playerType = 1;
                    }
                    Audio486586.this.updatePlayerViews();
                }
                return;
            }
            if ("com.welmelix.anthemes.pochinki.Audio486586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio486586.this.expandPlaylist();
                return;
            }
            if ("com.welmelix.anthemes.pochinki.Audio486586.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean b3 = Audio486586.this.audioService != null && (Audio486586.this.audioService.getPlaylist() == null || Audio486586.this.audioService.getPlaylist().isSameAs(Audio486586.this.playlist));
                final Playlist.RepeatMode repeatMode2 = Audio486586.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode2 = Audio486586.this.getShuffleMode();
                final Playlist expanded = Audio486586_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio486586.this.playlist = expanded;
                    Audio486586.this.playlist.repeatMode = repeatMode2;
                    Audio486586.this.playlist.shuffleMode = shuffleMode2;
                    this.syncServicePlaylist(Audio486586.this.playlist);
                    Audio486586.this.refreshAdapter();
                    if (b3) {
                        Audio486586.this.audioService.setPlaylist(Audio486586.this.playlist);
                        Audio486586.this.audioService.playerType = 1;
                    }
                }
                Audio486586.this.stopRefreshProgress();
                return;
            }
            // Only ERROR broadcasts are examined further. The status extra names a PlaylistStatus,
            // and only ERROR_EXPANDING changes the screen.
            if (!"com.welmelix.anthemes.pochinki.Audio486586.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.welmelix.anthemes.pochinki.Audio486586.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.welmelix.anthemes.pochinki.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio486586.this.stopRefreshProgress();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }

        // Carries the service's current track position over to a freshly loaded playlist before handing it to the service.
        private void syncServicePlaylist(final Playlist list) {
            // When the service's list matches this activity's current one, no position is carried
            // over. When the service's list is not the same playlist as the new one, the method
            // returns without handing the new list over.
            if (Audio486586.this.audioService != null && list != null) {
                final Playlist current = Audio486586.this.audioService.getPlaylist();
                if (current != null) {
                    Playlist.prepareNavigation();
                    if (!current.matches(Audio486586.this.playlist)) {
                        if (!current.isSameAs(list)) {
                            return;
                        }
                        // The service list's index is trusted only if it points at the item the
                        // service is playing. Otherwise the new list is searched for that item,
                        // then for its URL. For example, if the service plays a track from index 4
                        // while its list says 2, the new list's index is set to wherever that
                        // track is found.
                        int index = current.getCurrentIndex();
                        if (index == -1 || !AudioItem.same(current.getItem(index), Audio486586.this.audioService.getCurrentItem())) {
                            final AudioItem currentTrack = Audio486586.this.audioService.getCurrentItem();
                            if (currentTrack != null) {
                                index = list.indexOf(currentTrack);
                                if (index == -1) {
                                    index = list.indexOf(currentTrack.url);
                                }
                            }
                            else {
                                index = -1;
                            }
                        }
                        if (list.isValidIndex(index)) {
                            list.setCurrentIndex(index);
                        }
                    }
                    // The new list takes on the service's current player state before it is handed
                    // over.
                    list.playerState = Audio486586.this.audioService.getState();
                }
                Audio486586.this.audioService.setPlaylist(list);
                Audio486586.this.audioService.playerType = 1;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Handles the audio service's local broadcasts, but only while the service is on this
     * playlist, so another list's playback leaves this screen unchanged. State changes refresh the
     * controls, start a cache sync and redraw the rows. Position updates move the seek bar and the
     * time, text or track changes refresh the controls, and errors replace the status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio486586.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.welmelix.anthemes.pochinki.broadcast.STATE_CHANGED".equals(action)) {
                Audio486586.this.updatePlayerViews();
                Audio486586.this.syncCache();
                final RecyclerView.Adapter adapter = Audio486586.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.welmelix.anthemes.pochinki.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio486586.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.welmelix.anthemes.pochinki.extra.SEEK_POSITION", 0);
                    Audio486586.this.seekBar.setProgress(position);
                    if (Audio486586.this.timeCurrentView == null) {
                        Audio486586.this.timeCurrentView = (TextView) Audio486586.this.findViewById(R.id.time_current);
                    }
                    if (Audio486586.this.timeCurrentView != null) {
                        Audio486586.this.timeCurrentView.setText(TimeFormatter.format(position));
                    }
                }
            }
            else if ("com.welmelix.anthemes.pochinki.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) || "com.welmelix.anthemes.pochinki.broadcast.TRACK_CHANGED".equals(action)) {
                Audio486586.this.updatePlayerViews();
            }
            else if ("com.welmelix.anthemes.pochinki.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.welmelix.anthemes.pochinki.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio486586.this.setStatusText(errorMessage);
                }
            }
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
     * Runs off the main thread and reads the activity's playlist and services through the activity
     * field, which syncCache sets before execute. The loop checks isCancelled for each item, so a
     * newer sync or onStop can end it early. It returns whether any cache entry changed, and
     * onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio486586 activity;

        // Brings the cache states of all playlist items in line with the files on disk and the player's state.
        @Override
        protected final Boolean doInBackground(final Void... params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                // Cache availability and connectivity are read once per run, not once per item.
                final boolean storageMounted = NetworkState.isCacheEnabled();
                final boolean canDownload = NetworkState.isConnected();
                if (this.activity.audioService != null) {
                    final boolean playingThis = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service is on another list, items are compared with
                    // AudioItem.empty() instead of the playing item, and playingThis is false, so
                    // the current-track update below is skipped.
                    final AudioItem current = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            final String uri = track.url;
                            final boolean isCurrent = track.isSameAs(current);
                            if (this.activity.cacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A persisted entry loses its persisted mark when the cache is
                                // unavailable or its file is gone.
                                if (cacheItem.persisted) {
                                    if (!(storageMounted && this.activity.isCacheFilePresent(cacheItem.fileName))) {
                                        this.activity.cacheService.setPersisted(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageMounted && this.activity.isCacheFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setPersisted(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // A queued download is resumed only with a connection, and only
                                // for a downloadable non-stream track.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isStream()) {
                                        this.activity.cacheService.downloadCache(track.url);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    this.activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the player: streaming gives
                            // STREAMING, other playback gives PLAYING, and paused gives PAUSED.
                            // Any other player state skips to the next item.
                            if (playingThis && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            final String uri = track.url;
                            if (this.activity.cacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.persisted) {
                                    if (storageMounted && this.activity.isCacheFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setPersisted(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageMounted && this.activity.isCacheFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setPersisted(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean b) {
            // Redraws only when something changed, the task was not cancelled and the list still
            // exists.
            if (!this.isCancelled() && b && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop. bindRequested is
     * true from the bind call until onStop.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Created with the activity on the main thread, so posted runnables such as those in
     * showTrackInfo run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Sound choice waiting for a permission: the menu group (1 to 3) and the track index, both -1
     * when nothing is pending. They last through the trip to the settings page or the permission
     * dialog but are not saved across recreation.
     */
    private int pendingTrackIndex = -1;
    private int pendingRingtoneType = -1;
    /**
     * Display rotation read in onCreate, -1 until it is read.
     */
    private int initialRotation = -1;
    /**
     * Feature switches for the context and options menus, each set to true here.
     */
    private boolean ringtoneEnabled = true;
    /**
     * URL whose stream metadata is not fetched; hasNewHtml compares against it, and it is saved
     * across recreation. Being volatile, a write from another thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInToolbar = true;
    /**
     * Phase of the blinking time label, flipped on each blink.
     */
    private boolean labelBlinking = false;

    /**
     * Takes the AudioService from the binder's reference and reconciles the playlists. A service
     * with no list or an empty one gets this one. A service already on the same playlist keeps its
     * instance, and this activity and the adapter switch to it, so both share one current index
     * and state. Auto-advance is turned off in both cases, then a pending autoplay track or the
     * first-track request is played and the controls are refreshed.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            Audio486586.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio486586.this.serviceBound = true;
            if (Audio486586.this.playlist != null && Audio486586.this.audioService != null) {
                final Playlist current = Audio486586.this.audioService.getPlaylist();
                if (current == null || current.size() == 0) {
                    Audio486586.this.audioService.setPlaylist(Audio486586.this.playlist);
                    Audio486586.this.audioService.playerType = 1;
                    Audio486586.this.audioService.setAutoAdvance(false);
                }
                else if (Audio486586.this.playlist.isSameAs(current)) {
                    Audio486586.this.playlist = current;
                    Audio486586.this.audioService.playerType = 1;
                    Audio486586.this.audioService.setAutoAdvance(false);
                    final AudioListAdapter adapter = (AudioListAdapter) Audio486586.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(current);
                    }
                }
                if (Audio486586.this.autoPlayTrack >= 0) {
                    Audio486586.this.playTrack(Audio486586.this.autoPlayTrack);
                    Audio486586.this.autoPlayTrack = -1;
                    Audio486586.this.playFirstOnLoad = false;
                }
                else if (Audio486586.this.playFirstOnLoad) {
                    Audio486586.this.playTrack(0);
                    Audio486586.this.playFirstOnLoad = false;
                }
            }
            Audio486586.this.updatePlayerViews();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            Audio486586.this.serviceBound = false;
        }
    };

    /**
     * Once the cache service is bound, its index is restored from audio_cache.dat, then
     * Audio486586_cache.dat is merged in and deleted, and the rows are synced with the disk and
     * the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            Audio486586.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio486586.this.cacheBound = true;
            Audio486586.this.cacheService.restore("audio_cache.dat");
            Audio486586.this.cacheService.mergeAndDelete("Audio486586_cache.dat");
            Audio486586.this.syncCache();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            Audio486586.this.cacheBound = false;
            Audio486586.this.pendingTask = null;
        }
    };

    /**
     * Each run flips the time label between visible (0) and invisible (4 is View.INVISIBLE, which
     * keeps the label's space so the layout does not shift).
     */
    private BlinkHandler blinker = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            if (Audio486586.this.timeCurrentView != null) {
                int visibility;
                if (Audio486586.this.labelBlinking) {
                    visibility = 0;
                }
                else {
                    visibility = 4;
                }
                Audio486586.this.timeCurrentView.setVisibility(visibility);
                Audio486586.this.labelBlinking = !Audio486586.this.labelBlinking;
            }
        }
    });

    private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
            // Only a drag by the user seeks, and only while the service is on this list.
            if (fromUser && Audio486586.this.isPlayingThisPlaylist()) {
                Audio486586.this.audioService.seekTo(progress);
            }
        }

        @Override
        public final void onStartTrackingTouch(final SeekBar bar) {
        }

        @Override
        public final void onStopTrackingTouch(final SeekBar bar) {
        }
    };

    /**
     * Copies the player position to the seek bar and the current time, and reposts itself every
     * 1000 ms while playing, so the loop ends once playback stops. A position of -1 means none and
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio486586.this.audioService != null && Audio486586.this.seekBar != null) {
                final int position = Audio486586.this.audioService.getPosition();
                if (position != -1) {
                    Audio486586.this.seekBar.setProgress(position);
                    if (Audio486586.this.timeCurrentView == null) {
                        Audio486586.this.timeCurrentView = (TextView) Audio486586.this.findViewById(R.id.time_current);
                    }
                    if (Audio486586.this.timeCurrentView != null) {
                        Audio486586.this.timeCurrentView.setText(TimeFormatter.format(position));
                    }
                }
                else {
                    Audio486586.this.seekBar.setProgress(position);
                    if (Audio486586.this.timeCurrentView == null) {
                        Audio486586.this.timeCurrentView = (TextView) Audio486586.this.findViewById(R.id.time_current);
                    }
                    if (Audio486586.this.timeCurrentView != null) {
                        Audio486586.this.timeCurrentView.setText("0:00");
                    }
                }
                if (Audio486586.this.audioService.isPlaying()) {
                    Audio486586.this.seekBar.postDelayed(Audio486586.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the toolbar share text. With a current track, it is the listening_to line for the
     * service's now-playing text (skipped when that equals the no-track text), plus a space and
     * the URL for a remote item. Without a current track, the playlist's selected item is
     * described by buildListeningText. If neither applies, the result is empty and the caller
     * falls back.
     */
    private String getShareText() {
        String text = "";
        if (this.audioService != null && this.audioService.hasCurrentTrack()) {
            final String nowPlaying = this.audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                text = this.getString(R.string.listening_to, nowPlaying);
            }
            final AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null && currentItem.isRemote()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += currentItem.url;
            }
        }
        else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            text = this.buildListeningText(this.playlist.getCurrentItem());
        }
        return text;
    }
}
