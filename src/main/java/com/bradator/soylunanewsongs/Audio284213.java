package com.bradator.soylunanewsongs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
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
import android.support.v4.view.MenuItemCompat;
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

import java.io.File;
import java.io.IOException;

public class Audio284213 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {

    //region Dynamic Menu Items
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareAsActionEnabled = true;

    @SuppressLint("CommitPrefEdits")
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        setRepeatModeUI(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    @SuppressLint("CommitPrefEdits")
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }
        if (pl != null) {
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !pl.matchesOrder(playlist)) {
                    pl.shuffle();
                }
            }
        }
        setShuffleModeUI(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }
    //endregion

    //region Main Activity
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio284213_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attachBanner(this, findViewById(R.id.contentAdLayout));
    }
    //endregion

    //region Parent Activity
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
        return themeChecker.isThemeSupported(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    //endregion

    //region Player Overrides
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio284213_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    private SharedPreferences getPlayerPrefs() {
        return this.getSharedPreferences("com.bradator.soylunanewsongs.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            result = (playlist != null) ? playlist.repeatMode :
                     (audioService != null) ? audioService.getRepeatModeDefault() :
                                              Playlist.RepeatMode.OFF;
        }
        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            result = (playlist != null) ? playlist.shuffleMode :
                     (audioService != null) ? audioService.getShuffleModeDefault() :
                                              Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    @SuppressLint("CommitPrefEdits")
    private void savePlaylistState() {
        if (layoutManager != null) {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == RecyclerView.NO_POSITION) {
                itemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    //endregion

    //region Permissions Support
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;

    private void requestWriteSettingsPermission(int type, int track) {
        pendingRequestType = type;
        pendingRequestTrack = track;
        final String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.bradator.soylunanewsongs"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingRequestTrack = -1;
                }
            });
    }

    private boolean canWriteSettings() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }
    //endregion

    //region UI
    private boolean refreshAvailable;
    private boolean refreshInProgress;
    private MenuItem refreshMenuItem;

    AudioItem pendingItem;
    MetadataTask pendingTask;
    volatile String lastBadHtml;
    int defaultTextResId = -1;

    private int toolbarColor;
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int resId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, resId));
                normalIconColor = color;
            }
        } else {
            normalIconColor = color;
        }
        inactiveIconColor = normalIconColor;
        int resId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, resId), normalIconColor);
        }
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalIconColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalIconColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalIconColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int defaultColor, int overlayColor) {
        if (defaultColor != -1) {
            toolbarColor = defaultColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(overlayColor);
    }
    //endregion

    //region Indicators
    @SuppressWarnings("deprecation")
    private void setRepeatModeUI(Playlist.RepeatMode mode) {
        int iconColor;
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iconColor = inactiveIconColor;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                iconColor = normalIconColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iconColor = ThemeUtils.getColor(this, R.attr.colorPrimary);
                imageView.setColorFilter(iconColor);
                iconColor = normalIconColor;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iconColor = inactiveIconColor;
                break;
            }
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @SuppressWarnings("deprecation")
    private void setShuffleModeUI(Playlist.ShuffleMode mode) {
        int iconColor;
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
            case SHUFFLE:
                iconColor = normalIconColor;
                imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
            default:
                int icon = R.drawable.ic_shuffle_black_24dp;
                imageButton.setImageDrawable(getResources().getDrawable(icon));
                iconColor = inactiveIconColor;
                imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    //endregion

    //region Show Track Info
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;

    private String describeItem(AudioItem item) {
        String description = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            description = item.title;
            if (hasArtist || hasAlbum || hasYear) {
                description += " (";
                if (hasArtist) {
                    description += artist;
                    if (hasAlbum) {
                        description += ", " + album;
                    }
                    if (hasYear) {
                        description += ", " + year;
                    }
                } else if (hasAlbum) {
                    description += album;
                    if (hasYear) {
                        description += ", " + year;
                    }
                } else if (hasYear) {
                    description += year;
                }
                description += ")";
            }
            if (item.isShareable()) {
                if (description.length() > 0) {
                    description += " ";
                }
                description += item.uri;
            }
        } else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            description = item.uri;
        }
        description = getString(R.string.listening_to, description);
        return description;
    }

    private boolean isNewHtml(String html) {
        boolean result = false;
        if ((html != null) && !html.equals(lastBadHtml)) {
            result = true;
        }
        return result;
    }

    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast = "";
        if ((info == null) || (info == ShoutcastInfo.empty())) {
            trackInfoTitle = item.title;
        } else {
            String lineEnding = System.getProperty("line.separator");
            String infoTitle = info.getTitle();
            boolean hasTitle = (infoTitle.length() > 0);
            trackInfoTitle = (hasTitle ? item.title + lineEnding + lineEnding + info.getTitle() : item.title);
            String statusMessage = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast = statusMessage + lineEnding;
            statusMessage = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            shoutcast += statusMessage + lineEnding;
            statusMessage = getString(R.string.metadata_peak_listeners, info.peakListeners);
            shoutcast += statusMessage + lineEnding;
            statusMessage = getString(R.string.metadata_max_listeners, info.maxListeners);
            shoutcast += statusMessage + lineEnding;
            statusMessage = getString(R.string.metadata_bitrate, info.bitrate);
            shoutcast += statusMessage;
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = item.artist;
        trackInfoAlbum = item.album;
        trackInfoYear = item.year;
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }
    //endregion

    //region Data
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    private boolean playlistExpandable;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private SeekBar seekBar;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheStatusListener loadTask;
    private Toast toast = null;
    private static boolean firstRun = true;
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    //endregion

    //region Icons
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int normalIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;
    //endregion

    //region Progress and Controls
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean mustShow = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (mustShow) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (mustShow) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    //endregion

    //region Constructor
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio284213_activity_title);
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View controlsView = viewStub.inflate();
            if (controlsView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultTextResId == -1) {
            defaultTextResId = AppResources.getDefaultTextResId(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }


        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        if (!Audio284213_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.needsExpansion(this, R.array.Audio284213_track_types, R.array.Audio284213_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                long maxAgeMillis = (((showingTrackInfo) || (gettingTrackInfo)) ? 0L : 86400000L);
                loadPlaylistFile(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio284213/playlist_770923_679314_284213";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio284213_track_files,
                        R.array.Audio284213_track_titles, R.array.Audio284213_track_descriptions,
                        R.array.Audio284213_track_types);
                resourceBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.owner = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this, R.array.Audio284213_track_types, R.array.Audio284213_track_files);
                refreshAvailable = playlistExpandable;
            }
            if (Audio284213_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attachBanner(this, findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyToolbarColors(-1);
    }
    //endregion

    //region Track List
    private void refreshTrackList() {
        if (null == recyclerView) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio284213);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int itemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemIndex);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                Playlist current = audioService.getPlaylist();
                boolean samePlaylist = playlist.matches(current);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist current = audioService.getPlaylist();
                boolean samePlaylist = playlist.matches(current);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onTrackClicked(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }
        playTrackAt(itemIndex);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onTrackContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                AudioItem selectedItem = playlist.get(itemIndex);
                if (selectedItem != null) {
                    String title = selectedItem.title;
                    menu.setHeaderTitle(title);
                    menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();

        Intent intent;
        PendingIntent pendingIntent;
        int requestCode;
        AudioItem playlistItem;

        // Groups 1-4 and 6 come from onTrackContextMenu; 11-19 are the playback and cache actions
        switch (groupId) {
        case 4: // share
            if (shareMenuEnabled) {
                intent = null;
                if (playlist != null) {
                    AudioItem selectedItem = playlist.get(itemIndex);
                    if (selectedItem != null) {
                        String shareMessage = describeItem(selectedItem);
                        if (shareMessage.length() == 0) {
                            String defaultText = AppResources.getStringById(this, defaultTextResId);
                            shareMessage = getString(R.string.listening_to, defaultText);
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
            }
            break;
        case 1: // ringtone
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(1, itemIndex);
                } else {
                    requestWriteSettingsPermission(1, itemIndex);
                }
                return true;
            }
            break;
        case 2: // notification sound
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(2, itemIndex);
                } else {
                    requestWriteSettingsPermission(2, itemIndex);
                }
                return true;
            }
            break;
        case 3: // alarm sound
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(3, itemIndex);
                } else {
                    requestWriteSettingsPermission(3, itemIndex);
                }
                return true;
            }
            break;
        case 6: // track info
            if (playlist != null) {
                playlistItem = playlist.get(itemIndex);
                if (playlistItem != null) {
                    playlistItem.source.isLive();
                    pendingItem = playlistItem;
                    showDialog(3);
                }
            }
            break;
        case 14:
        case 15:
            playTrackAt(itemIndex);
            getEventPrefix();
            getActivityTitleForAnalytics();
            break;
        case 16: // pause
            if ((audioService != null) && (playlist != null)
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemIndex)) {
                audioService.startTrackIndex = 0;
                audioService.setAutoStart(false);
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                return true;
            }
            break;
        case 17: // stop
            if ((audioService != null) && (playlist != null)
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemIndex)) {
                audioService.startTrackIndex = 0;
                audioService.setAutoStart(false);
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                return true;
            }
            break;
        case 18: // seek to start
            if ((audioService != null) && (playlist != null)) {
                boolean resetCache = false;
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemIndex)) {
                    audioService.startTrackIndex = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setDownloadProgress(playlist.uriAt(itemIndex), 0);
                    }
                    resetCache = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setDownloadProgress(playlist.uriAt(itemIndex), 0);
                    resetCache = true;
                }
                if (resetCache) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
        case 12: // download
            if (playlist != null) {
                playlistItem = playlist.get(itemIndex);
                if ((playlistItem != null) && playlistItem.isRemote() && !playlistItem.source.isLive()) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(playlistItem.uri);
                        return true;
                    }
                    intent = new Intent("com.bradator.soylunanewsongs.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.bradator.soylunanewsongs.extra.FROM_URI", playlistItem.uri);
                    intent.putExtra("com.bradator.soylunanewsongs.extra.AUTOPLAY", false);
                    startService(intent);
                    return true;
                }
            }
            break;
        case 13: // cancel download
            if ((playlist != null) && (audioCacheService != null)) {
                playlistItem = playlist.get(itemIndex);
                if (playlistItem != null) {
                    audioCacheService.cancelDownload(playlistItem.uri);
                    return true;
                }
            }
            break;
        case 19: // delete from cache
            if (playlist != null) {
                playlistItem = playlist.get(itemIndex);
                if (playlistItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteFile(playlistItem.uri);
                        return true;
                    }
                    intent = new Intent("com.bradator.soylunanewsongs.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.bradator.soylunanewsongs.extra.FROM_URI", playlistItem.uri);
                    startService(intent);
                    return true;
                }
            }
            break;
        case 11: // play and cache
            if (playlist != null) {
                playlistItem = playlist.get(itemIndex);
                if ((playlistItem != null) && playlistItem.isRemote() && !playlistItem.source.isLive()) {
                    requestCode = NotificationIdGenerator.next();
                    String title = playlistItem.title;
                    intent = new Intent("com.bradator.soylunanewsongs.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.bradator.soylunanewsongs.extra.TRACK_INDEX", itemIndex);
                    intent.putExtra("com.bradator.soylunanewsongs.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        intent.putExtra("com.bradator.soylunanewsongs.extra.PLAYLIST_ID", playlist.id);
                    }
                    intent.putExtra("com.bradator.soylunanewsongs.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio284213_PlaylistManager.getActionPrefix());
                    if ((title != null) && !title.isEmpty()) {
                        intent.putExtra("com.bradator.soylunanewsongs.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio284213_PlaylistManager.createLoadIntent(this, "Audio284213_playlist.json");
                    intent.putExtra("com.bradator.soylunanewsongs.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, NotificationIdGenerator.next(), loadIntent, 0));
                    pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                    if (pendingIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(playlistItem.uri, false, true, pendingIntent);
                        } else {
                            intent = new Intent("com.bradator.soylunanewsongs.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bradator.soylunanewsongs.extra.FROM_URI", playlistItem.uri);
                            intent.putExtra("com.bradator.soylunanewsongs.extra.AUTOPLAY", true);
                            intent.putExtra("com.bradator.soylunanewsongs.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    //endregion

    //region Dynamic UI
    private boolean blinkVisible = false;
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private int displayRotation = -1;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private String statusText;
    private int autoPlayTrack = -1;

    private void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTotalTimeText(String title) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(title);
        }
    }

    private void setCurrentTimeText(String title) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(title);
        }
    }

    private final Handler handler = new Handler();
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void syncWithService() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeString;
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);
                    int totalTime = audioService.getDuration();
                    timeString = (totalTime != -1 ? TimeFormat.format(totalTime) : "0:00");
                    setTotalTimeText(timeString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000); // once every second
                    }
                } else {
                    seekBar.setProgress(0);
                }
                SeekBar.OnSeekBarChangeListener changeListener =
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && (audioService != null)) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    String timeString = TimeFormat.format(progress);
                                    setCurrentTimeText(timeString);
                                }
                            }
                        };
                seekBar.setOnSeekBarChangeListener(changeListener);
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    //endregion

    //region Playback Service
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // Called when the connection with the service is established
            ServiceBinder serviceBinder = (ServiceBinder) rawBinder;
            audioService = (AudioService) serviceBinder.service.get();
            serviceBound = true;
            syncWithService();
            if ((audioService != null) && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist pl = audioService.getPlaylist();
                if ((pl == null) || (pl.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    boolean samePlaylist = playlist.matches(pl);
                    if (samePlaylist) {
                        playlist = pl;
                        audioService.startTrackIndex = 0;
                        audioService.setAutoStart(false);
                        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(pl);
                        }
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            setShuffleModeUI(getShuffleMode());
            setRepeatModeUI(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service is disconnected
            serviceBound = false;
        }
    };

    private void playTrackAt(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        AudioListAdapter adapter =
                (AudioListAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null) ? adapter.getItem(itemIndex) : null;
        if ((selectedItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startTrackIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.bradator.soylunanewsongs.extra.TRACK_INDEX", itemIndex);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncWithService();
            }
        }
    }

    //endregion

    //region Caching Service

    private boolean cacheConnected;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // Called when the connection with the service is established
            ServiceBinder binder = (ServiceBinder) rawBinder;
            audioCacheService = (AudioCacheService) binder.service.get();
            cacheConnected = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCache("Audio284213_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service is disconnected
            cacheConnected = false;
            loadTask = null;
        }
    };

    private boolean isCachedFile(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    final class CacheSyncTask extends AsyncTask {
        Audio284213 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean dirty = false;
            Playlist playlist = activity.playlist;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                boolean allowOfflineCache = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaylistCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem =
                            (isPlaylistCurrent ? activity.audioService.getCurrentItem() : AudioItem.none());
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = activity.playlist.get(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        String itemUri = playlistItem.uri;
                        boolean isCurrentItem = playlistItem.matches(currentItem);
                        if (activity.audioCacheService.isTracked(itemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                            if (cacheItem.downloaded) {
                                if (!allowOfflineCache || !activity.isCachedFile(cacheItem.path)) {
                                    activity.audioCacheService.setDownloaded(itemUri, false);
                                    dirty = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (allowOfflineCache && activity.isCachedFile(cacheItem.path)) {
                                    activity.audioCacheService.setDownloaded(itemUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (playlistItem.isRemote() && !playlistItem.source.isLive()) {
                                    activity.audioCacheService.downloadFile(playlistItem.uri);
                                }
                            } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                    && (!isPlaylistCurrent || !isCurrentItem)) {
                                activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                dirty = true;
                            }
                        }
                        if (isPlaylistCurrent && isCurrentItem) {
                            AudioCacheService target = null;
                            CacheItem.CacheState state = null;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    target = activity.audioCacheService;
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    target = activity.audioCacheService;
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                target = activity.audioCacheService;
                                state = CacheItem.CacheState.PAUSED;
                            }
                            if (target != null) {
                                target.setItemStatus(itemUri, state);
                                dirty = true;
                            }
                        }
                    }
                } else {
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = activity.playlist.get(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        String itemUri = playlistItem.uri;
                        if (activity.audioCacheService.isTracked(itemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                            if (cacheItem.downloaded) {
                                if (!allowOfflineCache || !activity.isCachedFile(cacheItem.path)) {
                                    activity.audioCacheService.setDownloaded(itemUri, false);
                                    dirty = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (allowOfflineCache && activity.isCachedFile(cacheItem.path)) {
                                    activity.audioCacheService.setDownloaded(itemUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            }
            return dirty;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean dirty = (Boolean) result;
            if (!isCancelled() && dirty) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //endregion

    //region Menu
    private void showRefreshItem() {
        boolean willShow = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            willShow = false;
        }
        // Remembered so the menu can start the progress once the item exists
        refreshInProgress = willShow;
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // Handle item selection
        switch (item.getItemId()) {
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
            break;
        case R.id.goto_current_track:
            if (isPlayingThisPlaylist() && playlist.isValidIndex(playlist.currentIndex())) {
                layoutManager.scrollToPosition(playlist.currentIndex());
                break;
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.refresh:
            savePlaylistState();
            expandPlaylist();
            getEventPrefix();
            getActivityTitleForAnalytics();
            break;
        case R.id.share:
            String shareMessage = "";
            if ((audioService != null) && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                    shareMessage = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && currentItem.isShareable()) {
                    if (shareMessage.length() > 0) {
                        shareMessage += " ";
                    }
                    shareMessage += currentItem.uri;
                }
            } else if ((playlist != null) && (playlist.currentIndex() != -1)) {
                shareMessage = describeItem(playlist.current());
            }
            if (shareMessage.length() == 0) {
                String defaultText = AppResources.getStringById(this, defaultTextResId);
                shareMessage = getString(R.string.listening_to, defaultText);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            startActivity(intent);
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent playbackIntent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(playbackIntent);
            }
            break;

        default:
            handled = false;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                                  R.id.shuffle_mode_off :
                                  R.id.shuffle_mode_on;
                MenuItem subItem = submenu.findItem(checkItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    checkItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkItemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem subItem = submenu.findItem(checkItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    //endregion

    //region Dialogs
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case 2: { // track info
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true).setView(trackInfoView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    showingTrackInfo = false;
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });
            dialog = builder.create();
            break;
        }
        case 3: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = progressDialog;
            break;
        }
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2: { // track info
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }
                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        }
        case 3: { // Getting more track info
            final AudioItem item = pendingItem;
            if (item != null) {
                String uri = item.uri;
                if (item.source.isLive()) {
                    if (isNewHtml(uri)) {
                        // Define a background task to download metadata
                        pendingItem = item;
                        HttpMetadataTask httpTask = new HttpMetadataTask(new Audio284213StreamInfoListener(this, item));
                        pendingTask = httpTask;
                        httpTask.execute(new String[]{uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    Audio284213TrackTagsListener callBack = new Audio284213TrackTagsListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callBack);
                        pendingTask = assetTask;
                        try {
                            String assetUri = uri;
                            String folder = playlist.folder;
                            if ((folder != null) && !"".equals(folder)) {
                                assetUri = folder + "/" + assetUri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetUri);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio284213ItemInfoRunnable(this, item));
                            }
                        }
                    } else {
                        UrlMetadataTask metadataTask = new UrlMetadataTask(callBack);
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[]{uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Audio284213TrackInfoErrorRunnable(this));
                }
            }
            break;
        }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    //endregion

    //region Volume Control
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }
    //endregion

    //region Main Events
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 50: // write settings permission
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingRequestTrack != -1)) {
                    setSoundWithPermission(pendingRequestType, pendingRequestTrack);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
            break;
        default:
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.bradator.soylunanewsongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bradator.soylunanewsongs.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.bradator.soylunanewsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.bradator.soylunanewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bradator.soylunanewsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.bradator.soylunanewsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.bradator.soylunanewsongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter =
                    new IntentFilter("com.bradator.soylunanewsongs.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.bradator.soylunanewsongs.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter playlistFilter =
                    new IntentFilter("com.bradator.soylunanewsongs.Audio284213.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.bradator.soylunanewsongs.Audio284213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.bradator.soylunanewsongs.Audio284213.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.bradator.soylunanewsongs.Audio284213.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.bradator.soylunanewsongs.Audio284213.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        syncWithService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio284213_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //endregion

    //region Playlist Event Receiver
    private boolean autoPlayPending;

    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.bradator.soylunanewsongs.Audio284213.PlaylistManager.action.LOAD", null, this,
                Audio284213_PlaylistManager.class);
        intent.putExtra("com.bradator.soylunanewsongs.PlaylistManager.extra.FILENAME", "Audio284213_playlist.json");
        intent.putExtra("com.bradator.soylunanewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    //endregion

    //region Event Ids
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }
    //endregion

    //region Player
    private PlaybackMode playerType = PlaybackMode.STREAM;
    //endregion

    //region Playlist Manager
    private boolean retainingInstance = false;

    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void expandPlaylist() {
        final Context context = getApplicationContext();
        final Intent expandIntent =
                new Intent("com.bradator.soylunanewsongs.Audio284213.PlaylistManager.action.EXPAND", null, context,
                        Audio284213_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio284213/playlist_770923_679314_284213";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = getClass().getName();
        Audio284213_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.bradator.soylunanewsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio284213_track_files);
        expandIntent.putExtra("com.bradator.soylunanewsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio284213_track_titles);
        expandIntent.putExtra("com.bradator.soylunanewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio284213_track_descriptions);
        expandIntent.putExtra("com.bradator.soylunanewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio284213_track_types);
        expandIntent.putExtra("com.bradator.soylunanewsongs.PlaylistManager.extra.FILENAME", "Audio284213_playlist.json");
        expandIntent.putExtra("com.bradator.soylunanewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshItem();
    }
    //endregion

    //region Events
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.bradator.soylunanewsongs.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.bradator.soylunanewsongs.extra.STATE");
                intent.getIntExtra("com.bradator.soylunanewsongs.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState notified = AudioService.PlaybackState.valueOf(stateName);
                switch (notified) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Playing:
                    syncWithService();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bradator.soylunanewsongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.bradator.soylunanewsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.bradator.soylunanewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.bradator.soylunanewsongs.extra.NOW_PLAYING_TEXT");
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.bradator.soylunanewsongs.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.bradator.soylunanewsongs.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.bradator.soylunanewsongs.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.bradator.soylunanewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.bradator.soylunanewsongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bradator.soylunanewsongs.Audio284213.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingThis = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio284213_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshTrackList();
                    setShuffleModeUI(getShuffleMode());
                    setRepeatModeUI(getRepeatMode());
                    savePlaylistFile();
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                    syncWithService();
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.bradator.soylunanewsongs.Audio284213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.bradator.soylunanewsongs.Audio284213.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThis = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio284213_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshTrackList();
                    setShuffleModeUI(getShuffleMode());
                    setRepeatModeUI(getRepeatMode());
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.bradator.soylunanewsongs.Audio284213.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.bradator.soylunanewsongs.Audio284213.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.bradator.soylunanewsongs.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshItem();
                        break;
                    case ERROR_LOADING:
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }
    //endregion

    //region Save Playlist
    private void savePlaylistFile() {
        Intent serviceIntent = new Intent("com.bradator.soylunanewsongs.Audio284213.PlaylistManager.action.SAVE", null, this,
                                          Audio284213_PlaylistManager.class);
        String filename = "Audio284213_playlist.json";
        serviceIntent.putExtra("com.bradator.soylunanewsongs.PlaylistManager.extra.FILENAME", filename);
        Audio284213_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }
    //endregion

    //region View Event Handler
    @Override
    public void onClick(View button) {
        if (button == null) {
            return;
        }
        switch (button.getId()) {
        case R.id.play:
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startTrackIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int currentIndex = (playlist != null) ? playlist.currentIndex() : 0;
                playIntent.putExtra("com.bradator.soylunanewsongs.extra.TRACK_INDEX", currentIndex);
                playIntent.putExtra("com.bradator.soylunanewsongs.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventPrefix();
                getActivityTitleForAnalytics();
            }
            break;
        case R.id.pause:
            if (audioService != null) {
                Intent pauseIntent =
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            break;
        case R.id.prev:
            if (isPlayingThisPlaylist()) {
                Intent prevIntent =
                        new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;
        case R.id.next:
            if (isPlayingThisPlaylist()) {
                Intent nextIntent =
                        new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;
        case R.id.indicator_shuffle:
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
            break;
        case R.id.indicator_repeat:
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
            break;
        }
    }
    //endregion

    //region Events
    private void mergePlaylist(Playlist newListCopy) {
        if ((audioService != null) && (newListCopy != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.resetCounter();
                if (!currentPlaylist.isSameAs(playlist)) {
                    if (!currentPlaylist.matches(newListCopy)) {
                        return;
                    }
                    int index = currentPlaylist.currentIndex();
                    if ((index == -1) || !AudioItem.isSame(currentPlaylist.get(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newListCopy.indexOf(audioItem);
                            if (index == -1) {
                                index = newListCopy.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newListCopy.isValidIndex(index)) {
                        newListCopy.setCurrentIndex(index);
                    }
                }
                newListCopy.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newListCopy);
            audioService.startTrackIndex = 0;
        }
    }
    //endregion

    //region Toast
    @SuppressLint("ShowToast")
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    //endregion

    //region Ringtones
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    private void setSoundOfType(int itemIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.get(itemIndex);
                }
                if (item != null) {
                    boolean isLive = item.source.isLive();
                    if (isLive) {
                        String typeName = getRingtoneTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        boolean okToSet = true;
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            okToSet = false;
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        if (okToSet) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.bradator.soylunanewsongs.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.bradator.soylunanewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.bradator.soylunanewsongs.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                                       getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    // Menu group 1, 2 or 3 maps to ringtone type 1 (ringtone), 2 (notification) or 4 (alarm)
    private void setSoundWithPermission(final int type, final int track) {
        pendingRequestType = type;
        pendingRequestTrack = track;
        boolean granted = ContextCompat.checkSelfPermission(Audio284213.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio284213.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio284213.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingRequestTrack = -1;
                                    break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                };
                showConfirmDialog(message, okListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Audio284213.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
            case 1:
                setSoundOfType(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSoundOfType(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSoundOfType(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {
        switch (requestCode) {
        case 1:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setSoundOfType(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setSoundOfType(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setSoundOfType(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    //endregion
}
