/*
 * Runs a music screen that lists one playlist in a RecyclerView and drives playback through a
 * bound AudioService and downloads through a bound AudioCacheService. onCreate either builds the
 * playlist at once from resource arrays or, when it is expandable, asks
 * Audio564387_PlaylistManager to load or expand it. That result comes back by local broadcast to
 * PlaylistManagerReceiver, which hands it to the adapter and the service. onStart binds both
 * services and registers four receivers, and onStop undoes each step, so the service fields are
 * only dependable between those two calls. Player broadcasts drive the seek bar, times, title and
 * play or pause buttons, while CacheSyncTask reconciles each row's cache status with storage and
 * the player on a background thread.
 */
package com.galmelia.forex.bitcoin;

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
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
import java.util.ArrayList;

/**
 * Shows the audio controls and lets the user
 * pick something to play from the list.
 */
public class Audio564387 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener
{
    /**
     * Static, so every instance of this screen shares it; only isParentReachable consults it,
     * passing the "material" key together with this activity.
     */
    private static AndromoActivity.ParentHelper sharedHelper =
            new AndromoActivity.ParentHelper();

    /**
     * Last foreground colour from onToolbarSwatchReady that was not -1; it is painted as the
     * background of the music_controls view.
     */
    private int swatchColor;

    private static boolean defaultFlag = true;

    /*
     * The playlist shown in this activity.
     */
    private Playlist playlist;

    /*
     * The service which plays all the media.
     */
    private AudioService audioService;
    /**
     * Registered in onStart, then unregistered and set to null in onStop. A non-null value is what
     * marks it registered, so a second onStart without an onStop does not register it twice. The
     * other three receivers below follow the same pattern.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /*
     * A flag indicating whether the activity
     * is bound to the audio service.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called in onStart or playTrack until onStop resets it;
     * onServiceConnected never clears it. While this or serviceBound is set, onStart skips binding
     * again, and onStop calls unbindService once for either state.
     */
    private boolean serviceBinding = false;

    /**
     * Set only by cacheConnection and not cleared on disconnect or in onStop. Each use checks it
     * for null and, where an action must still happen, starts AudioCacheService with an intent
     * instead.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set only once the connection arrives and cleared by onStop or a disconnect; it guards the
     * bind in onStart and the unbind in onStop for cacheConnection.
     */
    private boolean cacheServiceBound;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The process-local manager from onCreate. Every receiver of this screen is registered with
     * it, so they only hear intents sent through LocalBroadcastManager in this process, not
     * system-wide broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * At most one sync task is kept: startCacheSync cancels the previous task before creating the
     * next, and onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    private AudioCacheHelper cacheHelper;

    /*
     * Whether the playlist is expandable.
     */
    private boolean playlistExpandable;

    /**
     * Set true when the framework retains a non-configuration instance, that is during a
     * configuration change, and reset to false in every onPause.
     */
    private boolean configRetained;
    /*
     * Reference to the recycler view.
     */
    protected RecyclerView recyclerView;
    /*
     * Reference to the layout manager.
     */
    protected LinearLayoutManager layoutManager;

    /*
     * The refresh menu item, used for the refresh animation.
     */
    private MenuItem refreshItem;
    /*
     * If this is true, the refresh animation starts
     * as soon as the refresh menu item is created.
     */
    private boolean refreshPending;
    /*
     * Whether the refresh menu item is shown.
     */
    private boolean refreshNeeded;

    /*
     * These are used to show a progressbar
     * and the track title in the now playing field.
     */
    private SeekBar seekBar;
    /**
     * Cached by setCurrentTime on first use. The blinker and stopTitleBlink change its visibility,
     * and both do nothing while it is still null.
     */
    private TextView currentTimeView;
    /**
     * Cached by setTotalTime on first use.
     */
    private TextView totalTimeView;
    /**
     * Cached by setTrackTitle. playTrack and onStop set it back to null, and refreshPlayerUi reads
     * a null value as a request to replace the title with the service's now-playing text.
     */
    private TextView trackTitleView;

    /**
     * Cached by onCreate or updatePlayPauseButtons; when both buttons exist,
     * updatePlayPauseButtons leaves exactly one of them visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /*
     * Index of this activity in the activity class list.
     */
    int activityIndex = -1;
    /**
     * Vertical offset of the info dialog's scroll view. onSaveInstanceState reads it from the
     * view, onCreate restores it, every newly fetched track resets it to 0, and onPrepareDialog
     * scrolls back to it.
     */
    int trackInfoScrollY;
    // These are saved so the dialog can be restored after the activity is recreated.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status built by setTrackInfo from the stream metadata. It is empty for
     * files and for streams without metadata, which hides that section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /*
     * Data for showing track info.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, if any. Non-null means a fetch is under way, so the playlist
     * receiver does not start a second one. onDestroy and cancelling the progress dialog cancel
     * it, and every completion path sets it back to null.
     */
    InfoTask currentTask;

    /**
     * True while the info dialog (id 2) should show its contents. It is cleared by the OK button
     * or by cancelling, and saved in the instance state so a recreated screen can fill the dialog
     * again.
     */
    boolean showingTrackInfo;
    /*
     * The uri of the last stream without usable metadata.
     */
    volatile String lastStreamWithoutMetadata;
    /*
     * Pending permission request and the track it is for.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist position the pending request is for; both fields are -1 when nothing is pending.
     * The request value 1, 2 or 3 matches the context menu groups for ringtone, notification sound
     * and alarm, and doubles as the permission request code.
     */
    private int pendingPermissionItemId = -1;

    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created once by showToast and reused, with only its text changed before each show.
     */
    private Toast toast = null;

    /*
     * The color of controls such as the "play" button
     * and text labels.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive mode indicators. applyThemeColors derives it from the toolbar colour and
     * primaryColor, or copies primaryColor when the theme has no toolbar style.
     */
    private int secondaryColor = -536870913;

    /**
     * Each of these four flags gates both the entry added in onTrackLongClick and the action taken
     * in onContextItemSelected. Turning one off hides the entry and also ignores a stale
     * selection.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Whether the share menu item is visible.
     */
    private boolean shareMenuVisible = true;
    /*
     * For blinking the current time view.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity object on the main thread, so Runnables posted to it from task
     * callbacks run the dialog calls on the UI thread.
     */
    private final Handler handler = new Handler();
    /*
     * The last recorded rotation.
     */
    private int rotation = -1;
    /*
     * Set in onCreate() and used when the service connects
     * to play a particular track automatically.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, the first point at which both the service and the playlist exist plays track 0,
     * after which the flag is cleared; autoPlayTrack takes precedence over it.
     */
    private boolean playFirstOnConnect;

    /*
     * The text shown in the track title field.
     */
    private String statusText;

    /*
     * Layout for the track info.
     */
    private View trackInfoView;

    /*
     * Defines callbacks for binding the audio service.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {

        // Takes the service instance from the LocalBinder, marks the connection and redraws the
        // controls. If the service has no playlist or an empty one, it gets this screen's
        // playlist; if it already holds a matching one, this screen adopts the service's object
        // and shows it in the adapter. A pending autoplay request is then carried out, and the
        // mode indicators are redrawn from the saved preferences.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();

            // A paused track of this playlist is shown by blinking the current time, the same
            // signal the Paused broadcast starts.
            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getState() == AudioService.State.Paused)
            {
                startTitleBlink();
            }

            if (playlist != null && audioService != null)
            {
                Playlist svcPlaylist = audioService.getPlaylist();

                // The service's playlist is replaced only when it is missing or empty; a non-empty
                // playlist that does not match is left in the service.
                if (svcPlaylist == null || svcPlaylist.getCount() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                }
                else if (playlist.matches(svcPlaylist))
                {
                    // After this assignment both fields point at one object, so index and state
                    // changes the service makes are seen directly by this screen and its adapter.
                    playlist = svcPlaylist;

                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }

                // autoPlayTrack comes from the launching intent and wins over playFirstOnConnect.
                // Both are cleared afterwards, so a later reconnect after onStop and onStart does
                // not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                }
                else if (playFirstOnConnect)
                {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }

            updateModeIndicators();
        }

        // Clears only serviceBound. serviceBinding stays true, so onStart does not bind again
        // until onStop has reset both flags, and audioService keeps its last value.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };
    /*
     * Defines callbacks for binding the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        // Makes audio_cache.dat the cache file the service works on, saving and unloading any
        // other open file first. It then asks AudioCacheLoader to fold this screen's own cache
        // file into it and starts a cache sync.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // A non-null cacheMap means a cache file is loaded. With the shared file already
            // current nothing is switched. With an unnamed current file the shared one is set with
            // true; with another named file, that file is saved and unloaded before the shared one
            // is set with false.
            if (audioCacheService.cacheMap != null)
            {
                if (!"audio_cache.dat".equals(audioCacheService.currentFile))
                {
                    if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0)
                    {
                        audioCacheService.setCurrentFile("audio_cache.dat", true);
                    }
                    else
                    {
                        // Save the cache that is open before switching files.
                        audioCacheService.saveCache(audioCacheService.currentFile);
                        audioCacheService.unloadFile(audioCacheService.currentFile);
                        audioCacheService.setCurrentFile("audio_cache.dat", false);
                    }
                }
            }
            else
            {
                audioCacheService.setCurrentFile("audio_cache.dat", false);
            }

            // Merge the activity's own cache file into the shared one.
            // The loader is started only while isMarkedNotFound reports false for this activity's file,
            // and that file is not the one currently open.
            if (!AudioCacheService.isMarkedNotFound(audioCacheService, "Audio564387_cache.dat")
                    && !"Audio564387_cache.dat".equals(audioCacheService.currentFile))
            {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.galmelia.forex.bitcoin.extra.FILENAME", "Audio564387_cache.dat");
                intent.putExtra("com.galmelia.forex.bitcoin.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
            // The sync starts only now, after the cache file has been chosen, because
            // CacheSyncTask reads every row's entry through audioCacheService.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // cacheHelper is dropped with the flag, while audioCacheService keeps its last value.
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };
    /*
     * Makes the current time blink while the service is paused.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        // Each run flips the current time's visibility, and blinkState holds the state to apply
        // next, so two runs make one hidden-then-shown cycle. It does not repost itself; the
        // timing comes from Blinker, whose handler, runnable and delay startTitleBlink uses.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkState)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkState = !blinkState;
            }
        }
    });
    /*
     * Updates the seekbar with the play progress
     * every second while the service is playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        // Reads the position from the service and shows it on the bar and as text; -1 means no
        // position and shows "0:00". It reposts itself one second later only while the service is
        // playing, so pausing or stopping ends the loop. After onStop sets seekBar to null, the
        // next run does nothing and posts nothing more.
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                final int pos = audioService.getCurrentPosition();
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                else
                {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable()
    {
        return sharedHelper.isReachable(this, "material");
    }

    /**
     * Gets class names of the activity hierarchy.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        // The array lists class names without the package prefix; onCreate prepends
        // getPackageName() and a dot to find this screen's position in it.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Gets the activity title for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio564387_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the player controls and list, finds this screen's index in the class list, restores
     * the saved dialog and title state and reads an autoplay position from the intent. Then it
     * obtains the playlist. A fixed playlist is built here synchronously; an expandable one is
     * requested from the playlist manager and arrives later through PlaylistManagerReceiver, while
     * a load already in progress is left to finish. The services are bound in onStart, not here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio564387_activity_title);

        // Inflate the media controls.
        ViewStub listControls = findViewById(R.id.music_controls);
        if (listControls != null)
        {
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            listControls.setLayoutResource(R.layout.music_controls);
            listControls.setInflatedId(View.NO_ID);
            View rootView = listControls.inflate();
            // A null root from inflate hides the stub instead of leaving it in the layout.
            if (rootView == null)
            {
                listControls.setVisibility(View.GONE);
            }
        }
        // Every control the layout provides sends its clicks to onClick, which tells them apart by
        // view id. A missing button is skipped, so the controls layout may leave any of them out.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The layout must provide the recycler; unlike the buttons, recyclerView is used without
        // null checks here, in playTrack and in the receivers.
        recyclerView = findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes never resize the view itself, so item changes
        // need not trigger a full relayout of its parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The lookup runs only while activityIndex is -1. Example: with package a.b and an array
        // of {"Main", "Audio564387"}, the class a.b.Audio564387 matches the second name and
        // activityIndex becomes 1. With no match it stays -1, which ActivityTitles.getTitle later
        // receives.
        if (activityIndex == -1)
        {
            /*
             * Find this activity in the activity class list.
             */
            String[] parentClassNames = getParentClassNamesArray();
            String className = getClass().getName();
            String prefix = getPackageName() + ".";

            int index = -1;
            final int classCount = parentClassNames.length;
            for (int i = 0; i < classCount; ++i)
            {
                String fullyQualifiedClassName = prefix + parentClassNames[i];
                if (className.equals(fullyQualifiedClassName))
                {
                    index = i;
                    break;
                }
            }
            /*
             * Set the activity index (if not found it is -1).
             */
            activityIndex = index;
        }

        // The local flag also turns true when a lookup was still pending (GettingTrackInfo was
        // saved), while the field only restores whether the dialog was showing. Either one forces
        // a fresh playlist load below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            // Each key read here is written under the same name in onSaveInstanceState; renaming
            // one side alone drops that value on recreation.
            lastStreamWithoutMetadata = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved title goes straight back into the title view before the service has
            // connected; this also caches that view and sets statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        /*
         * Get the intent parameters.
         */
        Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack is a playlist position, and -1 when absent means no autoplay. It is
            // used by onServiceConnected or refreshPlaylistAdapter, whichever first finds both a
            // playlist and a connected service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        // While the manager is still loading from an earlier request, no second request is sent;
        // the running load is left to report through PlaylistManagerReceiver.
        if (!Audio564387_PlaylistManager.isLoading(this))
        {
            // Expandable playlists are not built here. loadPlaylist asks the manager for the saved
            // JSON file, and the list stays empty until a LOADED or EXPANDED broadcast arrives.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                refreshNeeded = true;

                // maxAge is in milliseconds. 0 forces a fresh load when track info is showing or
                // being fetched; DAY_IN_MILLIS accepts a saved playlist up to 24 hours old.
                long maxAge = (this.showingTrackInfo || showingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
            else
            {
                // A fixed playlist is built synchronously from four string arrays (files, titles,
                // descriptions and types) and shown right away, with no manager round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio564387/playlist_1004713_880682_564387";
                builder.resourceType = Playlist.PlaylistExpander.ResourcesType.CONST_ARRAY_RESID;
                Resources res = getResources();

                builder.setTracks(
                        res.getStringArray(R.array.Audio564387_track_files),
                        res.getStringArray(R.array.Audio564387_track_titles),
                        res.getStringArray(R.array.Audio564387_track_descriptions),
                        res.getStringArray(R.array.Audio564387_track_types)
                );

                // Shuffle and repeat come from getShuffleMode and getRepeatMode, whose saved
                // preferences take precedence, so the user's last choice applies to a freshly
                // built playlist.
                builder.startMode = Playlist.StartMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                // Fill the recyclerview with data.
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // After a restore, the saved playlistExpandable and refreshNeeded values are kept;
            // only a fresh start asks Playlist again.
            if (savedInstanceState == null)
            {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this);
            }

            // A running expansion brings the spinner back. Until onCreateOptionsMenu has stored
            // the refresh item, startRefreshAnimation only records it as pending.
            if (Audio564387_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the primary colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * With -1, the primary colour comes from the toolbar theme's foreground and stays as it was
     * when the theme has no toolbar style; any other value is used directly. The secondary colour
     * is then derived from the toolbar foreground and the primary colour. Playback buttons and
     * text use the primary colour, and the shuffle and repeat indicators the secondary one; SRC_IN
     * keeps each icon's shape and replaces only its colour.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            final int toolbarStyleId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyleId != 0)
            {
                final int fgColor = ThemeUtils.getForegroundColor(this, toolbarStyleId);
                this.primaryColor = ThemeUtils.toPrimaryColor(fgColor);
            }
        }
        else
        {
            this.primaryColor = color;
        }

        // Without a toolbar style the secondary colour simply equals the primary one.
        secondaryColor = this.primaryColor;
        final int toolbarStyleId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyleId != 0)
        {
            final int toolbarColor = ThemeUtils.getForegroundColor(this, toolbarStyleId);
            secondaryColor = ThemeUtils.toSecondaryColor(toolbarColor, this.primaryColor);
        }

        ImageView imageView;
        TextView textView;

        imageView = findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Receives the toolbar's colours once they are known. A foreground of -1 leaves the controls'
     * background alone. The background colour becomes the new primary control colour, and -1 there
     * makes applyThemeColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int foregroundColor, final int backgroundColor)
    {
        if (foregroundColor != -1)
        {
            this.swatchColor = foregroundColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(backgroundColor);
    }

    /**
     * Lower-cases the fixed word and appends a suffix, giving "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the player and cache services and registers the four local receivers. Each step is
     * guarded by a flag or a null field, so a second start without a stop adds nothing twice. It
     * ends with refreshPlayerUi, which shows the idle state until the player service connects.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        /*
         * Start and bind the audio service unless it is already bound.
         */
        if (!serviceBound && !serviceBinding)
        {
            // Set before bindService, so a second onStart before the connection arrives does not
            // bind again.
            serviceBinding = true;
            Intent playerIntent = new Intent("com.galmelia.forex.bitcoin.audio.action.START", null,
                    this, AudioService.class);
            playerIntent.putExtra("com.galmelia.forex.bitcoin.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed and keeps it alive at least while
            // this binding lasts.
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
        {
            // Started as well as bound, so that a running download outlives this screen.
            Intent cacheIntent = new Intent("com.galmelia.forex.bitcoin.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // These are the five actions AudioServiceReceiver receives from the player.
        if (audioServiceReceiver == null)
        {
            final IntentFilter broadcastFilter = new IntentFilter("com.galmelia.forex.bitcoin.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.galmelia.forex.bitcoin.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.galmelia.forex.bitcoin.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.galmelia.forex.bitcoin.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.galmelia.forex.bitcoin.broadcast.ERROR");
            // An intent without categories still matches this filter; the category only admits
            // intents that do carry CATEGORY_DEFAULT.
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
        }
        if (setRingtoneReceiver == null)
        {
            final IntentFilter ringtoneFilter = new IntentFilter("com.galmelia.forex.bitcoin.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.galmelia.forex.bitcoin.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }
        if (playlistManagerReceiver == null)
        {
            final IntentFilter broadcastFilter = new IntentFilter("com.galmelia.forex.bitcoin.Audio564387.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.galmelia.forex.bitcoin.Audio564387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.galmelia.forex.bitcoin.Audio564387.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.galmelia.forex.bitcoin.Audio564387.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.galmelia.forex.bitcoin.Audio564387.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
        }
        if (cacheServiceReceiver == null)
        {
            // The cache's changes: each one brings the rows' cache states up to date.
            final IntentFilter cacheFilter = new IntentFilter(
                    "com.galmelia.forex.bitcoin.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.galmelia.forex.bitcoin.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.galmelia.forex.bitcoin.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.galmelia.forex.bitcoin.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheServiceReceiver, cacheFilter);
        }

        // Run on every start so the controls reflect the current service state, or the idle state
        // before the service connects.
        refreshPlayerUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed on return; a fixed playlist was built from
        // resources in onCreate and stays as it is. Any status other than EXPANDED or SAVED leaves
        // the list unchanged.
        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Audio564387_PlaylistManager.readStatus(this);
            // Status EXPANDED starts a new expansion, which saves its result. SAVED reloads the
            // file, accepting it if it is up to 24 hours old.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Stores the scroll row and player state so a later refreshPlaylistAdapter can scroll back
     * there.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        configRetained = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
     * the cache sync, unbinds both services, unregisters every receiver and drops the cached title
     * view and seek bar. Nulling seekBar also ends the progressUpdater loop at its next run.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio564387_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            // cancel(true) may interrupt the background thread, and a cancelled task gets
            // onCancelled instead of onPostExecute.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection is undone too; the flags are reset so onStart
        // binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // Both are looked up again by refreshPlayerUi and setTrackTitle after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels the running info lookup and drops the pending item and the service reference before
     * the base class completes destruction.
     */
    @Override
    protected void onDestroy()
    {
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that a configuration change is retaining state; the superclass still supplies the
     * returned object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every value written here is read under the same key in onCreate. The scroll offset is
     * written only while the info dialog shows and its scroll view exists; otherwise onCreate
     * reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save the item that is getting track info for restoring.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Keeping the stream known to lack metadata prevents a new metadata request for it after
        // recreation; see isTrackChanged.
        outState.putString("LastBad7Html", lastStreamWithoutMetadata);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            final View clippingView = trackInfoView.findViewById(R.id.scrollview);
            if (clippingView != null)
            {
                trackInfoScrollY = clippingView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

    /**
     * Asks the playlist manager to expand the playlist and save it afterwards.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.galmelia.forex.bitcoin.Audio564387.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio564387_PlaylistManager.class);
        // This builder sets only path, modes and owner. The track data goes to the manager as the
        // four array ids below, and the built playlist is handed over through the manager's static
        // setCurrentPlaylist rather than in the intent.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio564387/playlist_1004713_880682_564387";
        builder.startMode = Playlist.StartMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio564387_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.galmelia.forex.bitcoin.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio564387_track_files);
        intent.putExtra("com.galmelia.forex.bitcoin.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio564387_track_titles);
        intent.putExtra("com.galmelia.forex.bitcoin.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio564387_track_descriptions);
        intent.putExtra("com.galmelia.forex.bitcoin.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio564387_track_types);
        intent.putExtra("com.galmelia.forex.bitcoin.PlaylistManager.extra.FILENAME",
                "Audio564387_playlist.json");
        // Tell the playlist manager to save the playlist after expanding.
        intent.putExtra("com.galmelia.forex.bitcoin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stops in onStop and when the receiver gets PLAYLIST_EXPANDED or an ERROR
        // with ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    /**
     * Assigns the playlist to the recycler's adapter.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        // The adapter is created once and then kept. Later playlists are swapped in with
        // setPlaylist, so the RecyclerView keeps the same adapter.
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is private to this activity class and is the same store savePlaylistState
        // writes; with no saved row, the list scrolls to position 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Restore the list position.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay starts only if the service is stopped, or paused on a different playlist; a
        // paused matching playlist stays paused. Example: autoPlayTrack 3 with the service stopped
        // plays track 3, and the request is cleared either way.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isEqual = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isEqual))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // With neither an autoplay position nor playFirstOnConnect, the method returns
                // here and leaves both untouched.
                if (!playFirstOnConnect)
                {
                    return;
                }
                boolean isEqual = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isEqual))
                {
                    playTrack(0);
                }
            }

            playFirstOnConnect = false;
        }
    }

    /**
     * Called when a track in the list is selected.
     */
    @Override
    public final void onTrackSelected(int index)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0)
        {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays the track at the given position in the playlist.
     */
    private void playTrack(int position)
    {
        // Sets the position on this screen's playlist, then looks the item up through the
        // adapter's playlist. Nothing plays when that item is missing or the service is not
        // connected; otherwise the service receives this playlist and a play request with the
        // track index.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        // recyclerView must already exist, which onCreate ensures before any row can be tapped.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null)
                ? (adapter.playlist != null ? adapter.playlist.getItem(position) : null)
                : null;
        if (audioItem == null)
        {
            return;
        }

        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setPlayWhenReady(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.galmelia.forex.bitcoin.extra.TRACK_INDEX", position);
            // Sending the request with startService makes the service a started service as well,
            // so playback survives the unbind in onStop.
            startService(intent);

            // Forces refreshPlayerUi to take the new track's now-playing text instead of keeping
            // the previous title.
            trackTitleView = null;

            // If the connection is gone, binding again with the same intent reconnects and
            // onServiceConnected redraws; otherwise the controls are redrawn at once.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlayerUi();
            }
        }
    }

    /**
     * A named store shared by every activity that opens the same name, unlike getPreferences. It
     * holds REPEAT_MODE and PLAYLIST_MODE as enum names.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences(
                "com.galmelia.forex.bitcoin.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and this screen's playlist, redraws the indicator,
     * stores the mode's name under REPEAT_MODE and toasts only when text is given. Menu items pass
     * null, so only the repeat button shows a toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes the file before returning.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Applies a shuffle mode to both playlists and stores its name under PLAYLIST_MODE. Turning
     * shuffle on reshuffles the local playlist; the service's playlist copies that order when the
     * sizes allow, so both agree on the sequence, and shuffles on its own otherwise.
     */
    private void applyShuffleMode(Playlist.ShuffleMode playlistMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // The service's playlist can be this same object, adopted in onServiceConnected. It is
        // then updated twice and, if the order fits, gets a copy of its own new order.
        Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (svcPlaylist != null)
        {
            svcPlaylist.shuffleMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean copied = false;
                if (this.playlist != null)
                {
                    // The copy is made when the service list is null or empty, or has as many
                    // items as the local shuffle order. Example: an order of 5 and a service list
                    // of 5 items is copied; a service list of 4 items is shuffled separately.
                    if (this.playlist.shuffleOrder != null &&
                            (svcPlaylist.items == null || svcPlaylist.items.size() == 0 ||
                                    this.playlist.shuffleOrder.size() == svcPlaylist.items.size()))
                    {
                        // Use the same shuffle order as the activity's playlist.
                        svcPlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                        copied = true;
                    }
                }
                if (!copied)
                {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);

        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Gets the repeat mode.
     * The saved preference overrides other values.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        final SharedPreferences prefs = getAudioPreferences();

        Playlist.RepeatMode repeatMode = null;
        if (prefs != null)
        {
            // With OFF as the default, the result is never null while prefs exist, so the
            // fallbacks below run only when prefs is null. valueOf throws IllegalArgumentException
            // if the stored name matches no constant.
            final String repeatModeStr = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Gets the shuffle mode.
     * The saved preference overrides other values.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getAudioPreferences();

        Playlist.ShuffleMode playlistMode = null;
        if (prefs != null)
        {
            // As with repeat mode, SEQUENTIAL as the default means the fallbacks apply only
            // without prefs, and an unknown stored name makes valueOf throw.
            String playlistModeStr = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(playlistModeStr);
        }

        if (playlistMode == null)
        {
            if (playlist != null)
            {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                playlistMode = audioService.getShuffleMode();
            }
            else
            {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /*
     * Remember the scroll position in the list.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1), for example when no row is fully visible, is stored as row 0.
            if (firstVisiblePosition == RecyclerView.NO_POSITION)
            {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null)
                    {
                        // The player state is stored by enum name, and the current track as its
                        // playlist index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The share item is either shown in the toolbar when there is room or removed. The refresh
     * item is kept only when refreshNeeded is set, and its reference is stored so
     * startRefreshAnimation can attach the spinner later; otherwise refreshItem is null and a
     * spinner request stays pending.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // Turn on the refresh animation
            // if startRefreshAnimation() was called earlier.
            if (refreshPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument call is the base activity's own variant, not the single-argument
        // framework method.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called before each showing of the menu, so the checked sub-items follow the saved
     * preferences even after the indicator buttons have changed them.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        {
            final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
            if (shuffleModeItem != null)
            {
                final SubMenu modeMenu = shuffleModeItem.getSubMenu();
                if (modeMenu != null)
                {
                    final int modeMenuItemId;
                    // Any mode other than SEQUENTIAL checks the "on" item.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        modeMenuItemId = R.id.shuffle_mode_off;
                    }
                    else
                    {
                        modeMenuItemId = R.id.shuffle_mode_on;
                    }

                    final MenuItem modeMenuItem = modeMenu.findItem(modeMenuItemId);
                    if (modeMenuItem != null)
                    {
                        modeMenuItem.setChecked(true);
                    }
                }
            }
        }

        {
            final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
            if (repeatModeItem != null)
            {
                final SubMenu modeMenu = repeatModeItem.getSubMenu();
                if (modeMenu != null)
                {
                    final Playlist.RepeatMode repeatMode = getRepeatMode();

                    // OFF and any other value check the "off" item.
                    int modeMenuItemId = R.id.repeat_mode_off;
                    switch (repeatMode)
                    {
                        case ONE_TRACK:
                            modeMenuItemId = R.id.repeat_mode_single;
                            break;
                        case ALL_TRACKS:
                            modeMenuItemId = R.id.repeat_mode_all;
                            break;
                        default:
                            break;
                    }

                    final MenuItem modeMenuItem = modeMenu.findItem(modeMenuItemId);
                    if (modeMenuItem != null)
                    {
                        modeMenuItem.setChecked(true);
                    }
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items. The shuffle items return false even after acting, and the
     * repeat items return false without a playlist; in those cases the item is also passed to the
     * base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean result;

        int itemId = item.getItemId();
        switch (itemId)
        {
            case R.id.goto_current_track:
                // Scrolls the list to the track that the service holds for this playlist, playing
                // or paused; without one, shows the no-current-track message.
                if (audioService != null && playlist != null && layoutManager != null
                        && playlist.matches(audioService.getPlaylist()) && audioService.isTrackLoaded())
                {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            // Saving the scroll row first lets the refreshed list reopen at the same place through
            // refreshPlaylistAdapter.
            case R.id.refresh:
            {
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
            }
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.share:
            {
                // The text comes from the first source that gives one: the service's loaded track,
                // then this playlist's current item through describeTrack, then the screen title.
                // Example: now-playing "Song" with web uri u gives the listening_to string for
                // "Song", followed by a space and u.
                String text = "";
                if (audioService != null && audioService.isTrackLoaded())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (trackTitle != null && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    // The item's uri is appended only when it is a web address, so non-web paths
                    // are not added to the share text here.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebUrl())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = describeTrack(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                {
                    String title = ActivityTitles.getTitle(this, activityIndex);
                    text = getString(R.string.listening_to, title);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                result = true;
                break;
            }
            // Shuffle items act directly; onPrepareOptionsMenu ticks the matching sub-item the
            // next time the menu opens.
            case R.id.shuffle_mode_off:
            {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                else
                {
                    result = false;
                }

                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                else
                {
                    result = false;
                }

                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                else
                {
                    result = false;
                }

                break;
            }
            default:
                result = false;
                break;
        }

        // Unhandled items, and handled ones that set result to false, fall through to the base
        // class.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Whether the audio service is using this activity's playlist.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        // True for any service state, paused or stopped included, as long as the service holds a
        // playlist matching this one.
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Builds the context menu for one row. The group id selects the action (6 info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share), and the item id is the row position, which
     * onContextItemSelected reads back. Groups 11 to 19 (play, download) come from addTrackActions.
     */
    @Override
    public final void onTrackLongClick(ContextMenu menu, int position)
    {
        // An invalid position or a missing playlist adds no entries at all.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                addTrackActions(menu, position, audioItem);
            }
            else
            {
                // A null item still gets the ringtone, notification, alarm and share entries under
                // a generic header, but no info or track actions.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; see hasTelephony.
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /*
     * Adds the entries of groups 11 to 19 that fit the row: playing it fits any row, downloading
     * only a downloadable track, as its state in the cache allows.
     */
    private void addTrackActions(ContextMenu menu, int position, AudioItem audioItem)
    {
        // playlist is used without a check, since onTrackLongClick calls this only after
        // confirming a playlist and a valid position. isCurrent needs a matching service playlist
        // with this row as its current index, and isActive also needs the service not stopped.
        boolean isCurrent = audioService != null && playlist.matches(audioService.getPlaylist())
                && playlist.isCurrentIndex(position);
        // Example: row 2 current and paused offers resume, stop and reset progress; row 2 current
        // and playing offers pause, stop and reset progress. Any other row offers play, plus reset
        // progress only if its cached progress is above 0.
        boolean isActive = isCurrent && !audioService.isStopped();
        if (!isActive)
        {
            menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
        }
        else if (audioService.isPaused())
        {
            menu.add(15, position, Menu.NONE, R.string.audio_context_menu_resume);
        }
        if (isActive && audioService.isPlaying())
        {
            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
        }
        if (isActive)
        {
            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
        }
        // Without the cache service, CacheItem.empty() is used, so the progress and status checks
        // below read its fields.
        CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(audioItem.uri)
                : CacheItem.empty();
        if (isActive || cacheItem.progress > 0)
        {
            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_reset_progress);
        }
        // Live streams and non-downloadable items get no download entries. A queued or running
        // download offers cancel, an existing cache entry offers delete, and otherwise both
        // download-and-play and download are offered.
        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
        {
            if (cacheItem.status == CacheItem.CacheItemStatus.QUEUED
                    || cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADING)
            {
                menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            }
            else if (audioCacheService != null && audioCacheService.hasEntry(audioItem.uri))
            {
                menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
            }
            else
            {
                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * The item id carries the row position from onTrackLongClick, and the group id the action. Ids
     * of -1 and unknown groups go to the base class. Every handled group returns true, even when
     * its checks let it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int itemId = item.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId())
        {
            // Groups 1 to 3 pass their own number on as the request code. With write-settings
            // access the storage permission is checked next; otherwise the user is first asked to
            // grant settings access, and onActivityResult continues from there.
            case 1:
            {
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        checkPermissionThenSet(1, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        checkPermissionThenSet(2, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        checkPermissionThenSet(3, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            case 4:
            {
                if (shareAllowed)
                {
                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        // itemId is the row position stored when the menu was built.
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String text = describeTrack(audioItem);
                            // An item with neither title nor uri gives empty text, so the screen
                            // title is shared instead.
                            if (text.length() == 0)
                            {
                                String title = ActivityTitles.getTitle(this, activityIndex);
                                text = getString(R.string.listening_to, title);
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();

                        // Save the item to get info for.
                        pendingItem = audioItem;

                        // Dialog 3 is the progress dialog; its onPrepareDialog starts the lookup
                        // for pendingItem.
                        showDialog(3);
                    }
                }
                break;
            }
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from RequestCodes.next();
                        // PendingIntents with equal intents and the same code would resolve to one
                        // shared token.
                        int playRequestCode = RequestCodes.next();
                        String title = audioItem.title;
                        Intent startPlaying = new Intent("com.galmelia.forex.bitcoin.audio.action.PLAY", null,
                                this, AudioService.class);
                        startPlaying.putExtra("com.galmelia.forex.bitcoin.extra.TRACK_INDEX", itemId);
                        startPlaying.putExtra("com.galmelia.forex.bitcoin.extra.PLAYER_TYPE", 0);
                        startPlaying.putExtra("com.galmelia.forex.bitcoin.extra.PLAYLIST_ID", playlist.id);
                        startPlaying.putExtra("com.galmelia.forex.bitcoin.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio564387_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            startPlaying.putExtra("com.galmelia.forex.bitcoin.extra.TITLE", title);
                        }
                        // Lets the service load the playlist if it needs to.
                        Intent loadIntent = Audio564387_PlaylistManager.createLoadIntent(this,
                                "Audio564387_playlist.json");
                        startPlaying.putExtra("com.galmelia.forex.bitcoin.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService(this, playRequestCode,
                                startPlaying, 0);
                        if (playIntent != null)
                        {
                            // Download the item and play it when done.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(audioItem.uri, false, true, playIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.galmelia.forex.bitcoin.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galmelia.forex.bitcoin.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.galmelia.forex.bitcoin.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.galmelia.forex.bitcoin.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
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
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.galmelia.forex.bitcoin.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.galmelia.forex.bitcoin.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.galmelia.forex.bitcoin.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case 13:
            {
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        // Cancel the download if it is queued or running.
                        String uri = audioItem.uri;
                        // The status is read again here rather than trusted from when the menu was
                        // built, and the cancel is sent only for a queued or running download.
                        if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0)
                        {
                            CacheItem.CacheItemStatus status = audioCacheService.cacheMap.getStatus(uri);
                            if (status == CacheItem.CacheItemStatus.QUEUED
                                    || status == CacheItem.CacheItemStatus.DOWNLOADING)
                            {
                                Intent cancelIntent = new Intent("com.galmelia.forex.bitcoin.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.galmelia.forex.bitcoin.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.galmelia.forex.bitcoin.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.galmelia.forex.bitcoin.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentFile);
                                audioCacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            }
            // Resume (15) takes the same path as play (14): playTrack with this row.
            case 14:
            {
                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 15:
            {
                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16:
            {
                if (audioService != null && playlist != null)
                {
                    // Pause acts only when this row is the current track of the service's matching
                    // playlist; any other row is ignored.
                    boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isCurrent)
                    {
                        audioService.retryCount = 0;
                        audioService.setPlayWhenReady(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17:
            {
                if (audioService != null && playlist != null)
                {
                    boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isCurrent)
                    {
                        audioService.retryCount = 0;
                        audioService.setPlayWhenReady(false);

                        Intent startIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(startIntent);
                    }
                }
                break;
            }
            // Without a player service nothing is reset. For the current track the service also
            // seeks to 0. In both branches the stored progress under the item's key becomes 0 when
            // the cache service is present, and the list is redrawn. A non-current row with no
            // cache service changes nothing.
            case 18:
            {
                boolean progressReset = false;

                if (audioService != null && playlist != null)
                {
                    boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isCurrent)
                    {
                        audioService.retryCount = 0;
                        audioService.setPlayWhenReady(false);

                        // Seek the current track to the beginning.
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getItemKey(itemId), 0);
                        }

                        progressReset = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getItemKey(itemId), 0);

                        progressReset = true;
                    }

                    if (progressReset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        // With the cache service bound, the file is deleted directly; otherwise a
                        // DELETE intent carries the uri to a started cache service.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.galmelia.forex.bitcoin.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.galmelia.forex.bitcoin.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Checks the storage permission and sets the track as ringtone,
     * notification or alarm sound.
     */
    private void checkPermissionThenSet(int requestCode, int itemId)
    {
        // Recorded first, so the rationale dialog, onRequestPermissionsResult or onActivityResult
        // can complete or clear the request later.
        pendingPermissionRequest = requestCode;
        pendingPermissionItemId = itemId;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // After an earlier denial the rationale dialog comes first. OK requests the permission
            // with the stored code; cancel or backing out clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        switch (whichButton)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingPermissionRequest = -1;
                                pendingPermissionItemId = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Audio564387.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                return;
                            }
                            default:
                            {
                                pendingPermissionRequest = -1;
                                pendingPermissionItemId = -1;
                                return;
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
                                pendingPermissionRequest = -1;
                                pendingPermissionItemId = -1;
                            }
                        };

                final String rationale = getString(R.string.file_save_permission_request);
                showPermissionDialog(rationale, clickListener, cancelListener);
                return;
            }
            // The request code is 1, 2 or 3, which onRequestPermissionsResult maps back to a
            // RingtoneManager type.
            ActivityCompat.requestPermissions(this, new
                    String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        /*
         * Permission has already been granted.
         */
        switch (requestCode)
        {
            // Permission already held: code 1 sets a ringtone, 2 a notification sound and 3 an
            // alarm; other codes do nothing.
            case 1:
            {
                startSetRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2:
            {
                startSetRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3:
            {
                startSetRingtone(itemId, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }

        // The pending state is cleared right away only on this path; the asking paths above leave
        // it for the result callbacks.
        pendingPermissionRequest = -1;
        pendingPermissionItemId = -1;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing the dialog without a button calls the cancel listener.
     */
    private void showPermissionDialog(final String rationale, final DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener listener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(rationale).setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(listener).create().show();
    }

    /**
     * Empty grantResults, which the system delivers when a request is interrupted, count as
     * denied. The item comes from pendingPermissionItemId, and the pending state is cleared after
     * every result, including codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingPermissionItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingPermissionItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingPermissionItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionRequest = -1;
        pendingPermissionItemId = -1;
    }

    /**
     * Asks the user to allow modifying system settings.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId)
    {
        // Kept while the settings screen is open; onActivityResult resumes with these values when
        // access was granted.
        pendingPermissionRequest = requestCode;
        pendingPermissionItemId = itemId;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                switch (whichButton)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionItemId = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings page for this app only.
                        intent.setData(Uri.parse("package:com.galmelia.forex.bitcoin"));
                        // Request code 50 identifies this screen's return in onActivityResult.
                        startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionItemId = -1;
                        return;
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
                        pendingPermissionRequest = -1;
                        pendingPermissionItemId = -1;
                    }
                };

        final String rationale = getString(R.string.write_settings_permission_request);
        showPermissionDialog(rationale, clickListener, cancelListener);
    }

    /**
     * Before API 23 (M) there is no runtime grant for writing settings, so true is returned; from
     * M on, Settings.System.canWrite reports whether the user allowed it.
     */
    private boolean canWriteSettings()
    {
        boolean permissionGranted;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            permissionGranted = Settings.System.canWrite(this);
        }
        else
        {
            permissionGranted = true;
        }

        return permissionGranted;
    }

    /**
     * Whether the uri differs from the last stream without usable metadata.
     */
    private boolean isTrackChanged(String actualTrackUri)
    {
        // Example: with lastStreamWithoutMetadata holding stream s, s gives false and any other
        // non-null uri gives true; a null uri gives false. False lets onPrepareDialog skip a
        // request already known to yield nothing.
        return actualTrackUri != null && !actualTrackUri.equals(lastStreamWithoutMetadata);
    }

    /*
     * Shows the track info dialog for the item.
     */
    private void fetchTrackInfo(final AudioItem itemToFetch, final IcecastMetadata metadata)
    {
        // Cleared at once, before the post, so a playlist broadcast arriving meanwhile does not
        // start another lookup.
        currentTask = null;
        pendingItem = null;

        // Posting to handler runs the dialog calls on the main thread, whichever thread delivered
        // the metadata. The progress dialog (3) is removed and the info dialog (2) shown with the
        // scroll at the top.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                removeDialog(3);
                setTrackInfo(itemToFetch, metadata);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isTrackChanged(itemToFetch.uri);
            }
        });
    }

    /**
     * With metadata, the title gets the current song after a blank line, and the status text lists
     * the online state, current and unique listeners, peak, maximum and bitrate, one per line.
     * Without metadata only the title and description are set. Artist, album and year are emptied
     * in both cases, which hides those sections.
     */
    private void setTrackInfo(AudioItem item, IcecastMetadata metadata)
    {
        // Compared by identity with IcecastMetadata.empty(), so only that exact object counts as
        // no metadata.
        if (metadata != null && metadata != IcecastMetadata.empty())
        {
            String newLine = System.getProperty("line.separator");

            // Example: item "Radio" with song "Tune" gives "Radio", two line separators, then
            // "Tune", so a blank line separates them.
            if (metadata.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // A streamStatus of 0 reads as offline, any other value as online.
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newLine)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newLine)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(newLine)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(newLine)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Dialog 2 is the info dialog around trackInfoView, which is kept in a field so
     * onPrepareDialog and onSaveInstanceState can reach its views. Dialog 3 is an indeterminate
     * progress dialog. Managed dialogs are built once per id, so every lookup path calls
     * removeDialog(3) to make the next showDialog(3) build a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancel the info task when the user cancels the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog also cancels the running task and drops
                        // the pending item, so neither a restore nor an arriving playlist starts
                        // the fetch again.
                        pendingItem = null;
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * For dialog 2, each optional section (heading, divider line and text) is shown only when its
     * string is non-empty. For dialog 3 this is where the lookup for pendingItem starts, choosing
     * a stream metadata task, an asset task or a uri task; with no pending item the dialog is
     * removed again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Nothing is filled while showingTrackInfo is false.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        // Posted so the scroll runs after the current message, once the new text
                        // is in the view; the offset is reapplied only when a description is
                        // present.
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == 3)
        {
            final AudioItem item = this.pendingItem;
            if (item != null)
            {
                // A stream already known to lack metadata skips the network task and goes straight
                // to the dialog with empty metadata.
                if (item.type.isLiveStream())
                {
                    if (isTrackChanged(item.uri))
                    {
                        AsyncCallback<IcecastMetadata> metadataCallback = new AsyncCallback<IcecastMetadata>()
                        {
                            @Override
                            public void handleEvent(IcecastMetadata metadata)
                            {
                                if (metadata == null || metadata == IcecastMetadata.empty())
                                {
                                    // Remember the stream so its metadata is not requested again.
                                    lastStreamWithoutMetadata = item.uri;
                                }
                                else
                                {
                                    lastStreamWithoutMetadata = null;
                                }
                                fetchTrackInfo(item, metadata);
                            }
                        };
                        IcecastMetadataTask metadataTask = new IcecastMetadataTask(metadataCallback);
                        currentTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    fetchTrackInfo(item, IcecastMetadata.empty());
                    return;
                }
                // Posts back to the handler so the dialog work happens on the main thread,
                // whichever thread the task calls back on.
                AsyncCallback<AudioInfo> infoCallback = new AsyncCallback<AudioInfo>()
                {
                    @Override
                    public void handleEvent(final AudioInfo trackInfo)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                currentTask = null;
                                pendingItem = null;
                                removeDialog(3);

                                // An empty or missing title from the file falls back to the
                                // playlist title. A null AudioInfo falls back to the item's own
                                // artist, album and year; a non-null one supplies its values even
                                // when they are empty.
                                trackInfoTitle = trackInfo != null && trackInfo.getTitle() != null
                                        && trackInfo.getTitle().length() > 0 ? trackInfo.getTitle() : item.title;
                                trackInfoArtist = trackInfo != null ? trackInfo.getArtist() : item.artist;
                                trackInfoAlbum = trackInfo != null ? trackInfo.getAlbum() : item.album;
                                trackInfoYear = trackInfo != null ? trackInfo.getYear() : item.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;

                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                };
                if (item.isAsset())
                {
                    // After a restore the playlist, and with it the asset folder, may still be
                    // loading; the fetch then starts when the playlist arrives.
                    if (playlist == null)
                    {
                        return;
                    }
                    AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                    currentTask = assetTask;
                    try
                    {
                        String uri = item.uri;
                        String folder = playlist.audioFolder;
                        // Example: audioFolder "music" and uri "a.mp3" open "music/a.mp3"; a null
                        // or empty folder opens "a.mp3" as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the asset is missing or stored
                        // compressed. The catch then drops the task and pending item and removes
                        // the progress dialog.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        currentTask = null;
                        this.pendingItem = null;
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                        return;
                    }
                }
                // Any item that is neither a stream nor an asset is read from its uri by
                // UrlInfoTask.
                UrlInfoTask urlTask = new UrlInfoTask(infoCallback);
                currentTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, the progress dialog is removed on the next turn of the main
            // loop.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                }
            });
        }
    }

    /**
     * Request 50 is the write-settings screen. Its result code is not consulted; canWriteSettings
     * decides, and a pending ringtone request then continues with the storage permission check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingPermissionItemId != -1)
                {
                    checkPermissionThenSet(pendingPermissionRequest, pendingPermissionItemId);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * PHONE_TYPE_NONE marks devices without a phone radio; such devices get neither the ringtone
     * menu entry nor a ringtone from startSetRingtone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Assume a phone exists if the manager is not available.
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Starts the service that sets the track as ringtone, notification or alarm sound.
     */
    private void startSetRingtone(int itemId, int ringtoneType)
    {
        // Only MEDIA_MOUNTED passes; a read-only or absent mount ends in the toast below.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem ringtoneItem = null;
            if (playlist != null)
            {
                // isValidIndex keeps a stale position, from a menu built before the playlist
                // changed, from reaching getItem.
                if (playlist.isValidIndex(itemId))
                {
                    ringtoneItem = playlist.getItem(itemId);
                }

                if (ringtoneItem != null)
                {
                    if (ringtoneItem.type.isLiveStream())
                    {
                        // A stream cannot be set as a ringtone.
                        String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        String ringtoneError = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
                        Toast.makeText(this, ringtoneError, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Without telephony only the ringtone type is refused; notification and
                        // alarm sounds are still set.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // The service receives the item, the playlist's audio folder and the
                            // RingtoneManager type; its outcome comes back as a SetRingtoneService
                            // broadcast.
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.galmelia.forex.bitcoin.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                            ringtoneIntent.putExtra("com.galmelia.forex.bitcoin.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            ringtoneIntent.putExtra("com.galmelia.forex.bitcoin.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names only the three RingtoneManager types used here; any other value throws, so callers
     * must pass one of those three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String typeName;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                typeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return typeName;
    }

    /**
     * Builds share text wrapped in listening_to. It starts with the title, then album, artist and
     * year in that order inside parentheses, then a web uri. For example, title "Intro" with only
     * artist "Band" gives "Intro (Band)". Without a title, only the uri is used; with neither,
     * the result is empty, so the caller falls back to the screen title.
     */
    private String describeTrack(AudioItem audioItem)
    {
        String text = "";
        if (audioItem != null)
        {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                text = trackTitle;

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean isAlbum = album != null && album.length() > 0;
                boolean isArtist = artist != null && artist.length() > 0;
                boolean isYear = year != null && year.length() > 0;
                // Example: title "T" with album "A" and year "1999" but no artist gives "T (A,
                // 1999)". With none of the three, no parentheses are added.
                if (isAlbum || isArtist || isYear)
                {
                    text += " (";
                    if (isAlbum)
                    {
                        text += album;
                        if (isArtist)
                        {
                            text += ", " + artist;
                        }
                        if (isYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (isArtist)
                    {
                        text += artist;
                        if (isYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (isYear)
                    {
                        text += year;
                    }
                    text += ")";
                }
                // A web uri follows after a space, so "T (A)" with web uri u becomes "T (A) u".
                if (audioItem.isWebUrl())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
            else
            {
                // Without a title the uri alone is used, whether or not it is a web address.
                String trackUrl = audioItem.uri;
                if (trackUrl != null && trackUrl.length() > 0)
                {
                    text = audioItem.uri;
                }
            }
        }
        // The text is wrapped in listening_to only when non-empty, so callers can test for "" to
        // pick their fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Dispatches on the clicked view's id. The previous and next buttons act on the service only
     * when it holds this playlist; otherwise they just move this screen's current index.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                // Play hands this playlist to the service each time and sends its current index,
                // or 0 without a playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.galmelia.forex.bitcoin.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galmelia.forex.bitcoin.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service holds this playlist the request goes to it; otherwise only the
                // local current index moves and the list is redrawn, so the next play starts from
                // there.
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between sequential and shuffle, reading the current mode from the saved
                // preference.
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    String toastText = getString(R.string.audio_shuffle_is_on);
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastText);
                }
                else
                {
                    String toastText = getString(R.string.audio_shuffle_is_off);
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastText);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                    {
                        String toastText = getString(R.string.repeating_current_song);
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastText);
                        break;
                    }
                    case ONE_TRACK:
                    {
                        String toastText = getString(R.string.repeating_all_songs);
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastText);
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        String toastText = getString(R.string.repeat_is_off);
                        applyRepeatMode(Playlist.RepeatMode.OFF, toastText);
                        break;
                    }
                    default:
                        break;
                }
            }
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

    /**
     * Starts the refresh animation, or defers it until the menu item exists.
     */
    private void startRefreshAnimation()
    {
        // Example: called from onCreate before the menu exists, it only sets refreshPending.
        // onCreateOptionsMenu then stores the item and calls this again, which attaches the
        // spinner and clears the flag.
        if (refreshItem != null)
        {
            // The action view replaces the item's icon with the refresh_progress layout until
            // stopRefreshAnimation sets it back to null.
            refreshItem.setActionView(R.layout.refresh_progress);
            refreshPending = false;
        }
        else
        {
            refreshPending = true;
        }
    }

    /**
     * Stops the refresh animation.
     */
    private void stopRefreshAnimation()
    {
        // Also clears refreshPending, so a menu created later does not start a spinner for a
        // finished refresh.
        if (refreshItem != null)
        {
            refreshItem.setActionView(null);
        }
        refreshPending = false;
    }

    /**
     * Resets every control to the idle state unless the service holds this playlist. Otherwise it
     * reads duration, position and title from the service, restarts the per-second updater while
     * playing and attaches a seek listener. The play and pause buttons follow the service's
     * playing state.
     */
    private void refreshPlayerUi()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The idle state also stops the blink and redraws the list rows.
            if (audioService == null || !isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);
                // Without a loaded track, the bar stays enabled at 0.
                if (audioService.isTrackLoaded())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced by the service's text only when the view was dropped,
                    // nothing has been shown yet, or it shows no_track, so an error or stream
                    // title set by a broadcast survives a redraw.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 means no position and shows as 0:00; the same holds for the duration
                    // below.
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // Each call made while playing posts another updater run.
                    if (audioService.isPlaying())
                    {
                        // Update the progress bar every second.
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser)
                    {
                        // fromUser filters out the bar's own updates from progressUpdater and the
                        // position broadcasts, which would otherwise seek the player to where it
                        // already is.
                        if (fromUser && audioService != null)
                        {
                            if (isCurrentPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file. maxAge is in milliseconds; callers
     * pass 0 or DateUtils.DAY_IN_MILLIS (24 hours).
     */
    private void loadPlaylist(long maxAge)
    {
        // PlaylistManagerReceiver handles the answer: LOADED installs the playlist, and NOT_LOADED
        // falls back to expandPlaylist.
        Intent intent = new Intent("com.galmelia.forex.bitcoin.Audio564387.PlaylistManager.action.LOAD", null, this, Audio564387_PlaylistManager.class);
        intent.putExtra("com.galmelia.forex.bitcoin.PlaylistManager.extra.FILENAME",
                "Audio564387_playlist.json");
        intent.putExtra("com.galmelia.forex.bitcoin.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.galmelia.forex.bitcoin.Audio564387.PlaylistManager.action.SAVE", null, this, Audio564387_PlaylistManager.class);
        intent.putExtra("com.galmelia.forex.bitcoin.PlaylistManager.extra.FILENAME",
                "Audio564387_playlist.json");
        // As in expandPlaylist, the playlist goes through the manager's static slot, and only the
        // file name travels in the intent.
        Audio564387_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only while playing and while the service holds this playlist; when both
        // buttons exist, exactly one of them is visible.
        boolean showPause = playing && isCurrentPlaylistPlaying();

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode)
    {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (playlistMode)
            {
                case SEQUENTIAL:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // Shuffle on keeps whatever icon is set and only switches to the primary tint; off
                // and any other mode reset the shuffle icon with the secondary tint.
                case SHUFFLE:
                {
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            // Repeat-all uses the plain repeat icon in the primary colour, repeat-one the
            // repeat-one icon in the primary colour, and off or any other mode the plain icon in
            // the secondary colour.
            switch (repeatMode)
            {
                case OFF:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    view.setColorFilter(colorPrimary);
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Both modes are read through the preference-first getters, so the indicators match what was
     * last saved.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /*
     * Shows a transient toast message.
     */
    private void showToast(String toastText)
    {
        if (toastText != null && toastText.length() > 0)
        {
            if (toast == null)
            {
                // Created once with empty text and reused; each call only swaps the text and shows
                // it again.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Caches the view on first use; later calls only set the text.
     */
    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String trackTitle)
    {
        // statusText is saved in onSaveInstanceState and compared with no_track by other methods,
        // so it is updated even when the view cannot be found.
        statusText = trackTitle;

        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    private void startTitleBlink()
    {
        if (blinker != null)
        {
            // running keeps the blinker from being posted twice; stopTitleBlink removes its
            // callbacks and resets the flag.
            if (!blinker.running)
            {
                blinker.handler.postDelayed(blinker.runnable, blinker.delay);
                blinker.running = true;
            }
        }
    }

    /**
     * Removes pending blink runs and makes the time visible again, since a blink may have left it
     * hidden.
     */
    private void stopTitleBlink()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.handler.removeCallbacks(blinker.runnable);
            blinker.running = false;

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar if needed, moves it to 0 and shows 0:00.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /*
     * Runs a new CacheSyncTask in place of the one before.
     */
    private void startCacheSync()
    {
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads this activity's fields directly from its background thread through this
        // reference, so it must be set before execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /*
     * Whether the cached file for the given path exists.
     */
    private boolean isCachedFilePresent(String path)
    {
        // Runs on CacheSyncTask's background thread. Returns false without the cache service or
        // with an empty path; otherwise it reports whether the file at the mapped local path
        // exists.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getLocalPath(path)).exists();
    }

    /*
     * Hands the loaded playlist to the audio service, keeping the
     * service's current track selected if the playlists match.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new playlist. When the service has no playlist,
        // the new one is handed over directly.
        if (audioService != null && newPlaylist != null)
        {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null)
            {
                Playlist.prepare();
                Playlist current = this.playlist;
                // The local and service playlists count as equal when they are the same object, or
                // agree on all ten compared fields, items and shuffle order included.
                boolean isEqual = true;
                if (current != svcPlaylist)
                {
                    // instanceof is false for null, so a missing local playlist counts as
                    // different.
                    if (current instanceof Playlist)
                    {
                        if (!ObjectsUtil.equal(svcPlaylist.startMode, current.startMode)
                                || !ObjectsUtil.equal(svcPlaylist.id, current.id)
                                || !ObjectsUtil.equal(svcPlaylist.className, current.className)
                                || !ObjectsUtil.equal(svcPlaylist.audioFolder, current.audioFolder)
                                || !ObjectsUtil.equal(svcPlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectsUtil.equal(svcPlaylist.path, current.path)
                                || !ObjectsUtil.equal(svcPlaylist.repeatMode, current.repeatMode)
                                || !ObjectsUtil.equal(svcPlaylist.resourceType, current.resourceType)
                                || !ObjectsUtil.equal(svcPlaylist.items, current.items)
                                || !ObjectsUtil.equal(svcPlaylist.shuffleOrder, current.shuffleOrder))
                        {
                            isEqual = false;
                        }
                    }
                    else
                    {
                        isEqual = false;
                    }
                }
                if (!isEqual)
                {
                    // A differing service playlist must still match the new one; otherwise this
                    // returns before setPlaylist and the service keeps its own list.
                    if (!svcPlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    // The service's current index is kept if it still points at the item being
                    // played. Otherwise the new list is searched first for an equal item, then for
                    // an equal uri ignoring case. Example: the service plays u and u sits at
                    // position 2 of the new list, so position 2 becomes current.
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(svcPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null)
                        {
                            // Try to match the currently playing item.
                            if (newPlaylist.items != null)
                            {
                                int count = newPlaylist.items.size();
                                for (int i = 0; i < count; i++)
                                {
                                    if (currentItem.equals(newPlaylist.items.get(i)))
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1)
                            {
                                // Try to match by uri.
                                String currentUri = currentItem.uri;
                                if (newPlaylist.items != null && currentUri != null)
                                {
                                    int count = newPlaylist.items.size();
                                    for (int i = 0; i < count; i++)
                                    {
                                        if (currentUri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
                                        {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index still at -1 after the search leaves the new playlist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Handles broadcasts about setting the ringtone.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.galmelia.forex.bitcoin.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.galmelia.forex.bitcoin.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles broadcasts from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Installs the manager's result. LOADED and EXPANDED take the playlist from the manager's
         * static slot, NOT_LOADED falls back to expansion, and an ERROR with ERROR_EXPANDING stops
         * the spinner. PLAYLIST_SAVED and the other error statuses change nothing.
         */
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            final String action = intent.getAction();

            boolean updateService = true;

            if ("com.galmelia.forex.bitcoin.Audio564387.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced: the service gets the new list only when
                // it exists and holds no playlist or one matching the old local one, so a
                // non-matching playlist in the service stays in place.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    updateService = false;
                }
                // Read before the swap, so the getters' fallbacks, used only without prefs, still
                // see the old playlist and the current modes carry over.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio564387_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // Keep the user's repeat and shuffle modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // A lookup that onPrepareDialog deferred, for an asset item restored while the
                    // playlist was still null, starts now.
                    if (pendingItem != null && currentTask == null)
                    {
                        showDialog(3);
                    }
                    // The loaded playlist, with its modes and any synced index, is written back
                    // through the manager.
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.State.Paused)
                    {
                        startTitleBlink();
                    }
                }
                return;
            }
            // When no saved playlist could be used, the list is expanded from the resource arrays
            // instead, and the manager is asked to save the result.
            if ("com.galmelia.forex.bitcoin.Audio564387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            if ("com.galmelia.forex.bitcoin.Audio564387.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio564387_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (pendingItem != null && currentTask == null)
                    {
                        showDialog(3);
                    }
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when the manager had no playlist to give.
                stopRefreshAnimation();
                return;
            }
            if (!"com.galmelia.forex.bitcoin.Audio564387.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.galmelia.forex.bitcoin.Audio564387.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.galmelia.forex.bitcoin.PlaylistManager.extra.STATUS");
                if (message != null)
                {
                    // valueOf throws if the status extra is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status)
                    {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles broadcasts from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Redraws the rows with the cache's new states, then checks them against storage and
            // player.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
            startCacheSync();
        }
    }

    /**
     * Handles broadcasts from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Updates the controls from the service's broadcasts. State changes switch the buttons,
         * blink and title; position changes move the bar; text changes replace the title; and
         * errors show their message in the title.
         */
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            final String action = intent.getAction();

            // Only handle broadcasts while the service plays this activity's playlist.
            if (!isCurrentPlaylistPlaying())
            {
                return;
            }
            if ("com.galmelia.forex.bitcoin.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.galmelia.forex.bitcoin.extra.STATE");
                intent.getIntExtra("com.galmelia.forex.bitcoin.extra.PLAYER_TYPE", 0);

                // The STATE extra must name an AudioService.State constant; valueOf throws for any
                // other string and for null.
                switch (AudioService.State.valueOf(stateName))
                {
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Stopping clears the title unless it already shows no_track.
                    case Stopped:
                    {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                // The rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.galmelia.forex.bitcoin.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra defaults to 0 when it is missing.
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("com.galmelia.forex.bitcoin.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if ("com.galmelia.forex.bitcoin.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.galmelia.forex.bitcoin.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    // With the service stopped, a non-empty text is replaced by an empty title
                    // unless no_track is showing; an empty or missing text shows no_track.
                    if (audioService != null &&
                            audioService.getState() == AudioService.State.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                else
                {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
            }
            else if (!"com.galmelia.forex.bitcoin.broadcast.TRACK_CHANGED".equals(action)
                    && "com.galmelia.forex.bitcoin.broadcast.ERROR".equals(action))
            {
                // Errors are shown in the title field only when the broadcast carries a message.
                String error = intent.getStringExtra("com.galmelia.forex.bitcoin.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    /*
     * Brings the cache states of the playlist items up to date
     * with the storage and the player.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute; both callbacks read the activity's playlist,
         * services and recycler through it.
         */
        Audio564387 activity;

        /**
         * Redraws the list only when the background pass reported a change and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updateIcons = (Boolean) result;

            if (!isCancelled() && updateIcons && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Walks every row of the activity's playlist, stopping early when cancelled, and brings
         * each cache entry in line with storage and the player; it returns whether any entry
         * changed. With a player service it also corrects playing statuses, and without one it
         * only checks downloaded files. Nothing is checked without a playlist or a cache service.
         */
        @Override
        protected final Object doInBackground(Object[] args)
        {
            Playlist playlist = activity.playlist;
            boolean update = false;
            if (playlist != null && activity.audioCacheService != null)
            {
                String state = Environment.getExternalStorageState();
                boolean storageAvailable;
                // Storage counts as available when mounted, read-only included, since the checks
                // below only test whether files exist.
                if (!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
                {
                    storageAvailable = false;
                }
                else
                {
                    storageAvailable = true;
                }

                // Queued downloads are resumed only while connected.
                final boolean isConnected = ConnectivityChecker.isConnected();

                if (activity.audioService != null)
                {
                    // Against another screen's playlist, AudioItem.empty() is compared instead,
                    // and isEqual being false also keeps every row out of the playing-status
                    // branch below.
                    boolean isEqual = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isEqual)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }

                    int fileCount = activity.playlist.getCount();
                    update = false;
                    for (int fileIndex = 0; fileIndex < fileCount && !isCancelled(); fileIndex++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(fileIndex);
                        if (audioItem != null)
                        {
                            String fromUrl = audioItem.uri;

                            // Compare the items by their normalized uri.
                            boolean isSameFile;
                            if (currentItem != null && audioItem.uri != null && currentItem.uri != null)
                            {
                                isSameFile = AudioItem.normalizeUri(audioItem.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            }
                            else
                            {
                                isSameFile = false;
                            }

                            // Only rows with a loaded cache entry are corrected here; the others
                            // go straight to the playing-status check.
                            if (activity.audioCacheService.isLoaded(fromUrl))
                            {
                                CacheItem item = activity.audioCacheService.getCacheItem(fromUrl);
                                // A favourite whose file is gone, or whose storage is unavailable,
                                // is marked as not downloaded.
                                if (item.favorite)
                                {
                                    if (!(storageAvailable && activity.isCachedFilePresent(item.localPath)))
                                    {
                                        activity.audioCacheService.setDownloaded(fromUrl, false);
                                        update = true;
                                    }
                                }
                                else if (item.status == CacheItem.CacheItemStatus.DOWNLOADED)
                                {
                                    // A downloaded entry is confirmed when its file exists and
                                    // reset to NONE otherwise; either way the list is redrawn.
                                    if (storageAvailable && activity.isCachedFilePresent(item.localPath))
                                    {
                                        activity.audioCacheService.setDownloaded(fromUrl, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(fromUrl, CacheItem.CacheItemStatus.NONE);
                                    }
                                    update = true;
                                }

                                CacheItem.CacheItemStatus status = item.status;
                                // Queued entries are downloaded again when the network is up and
                                // the item allows it. PLAYING or STREAMING entries that are not
                                // this playlist's current item are set to STOPPED.
                                if (isConnected && status == CacheItem.CacheItemStatus.QUEUED)
                                {
                                    // Resume queued downloads.
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheItemStatus.PLAYING ||
                                        status == CacheItem.CacheItemStatus.STREAMING)
                                        && (!isEqual || !isSameFile))
                                {
                                    activity.audioCacheService.setStatus(fromUrl, CacheItem.CacheItemStatus.STOPPED);
                                    update = true;
                                }
                            }

                            // The current item gets STREAMING or PLAYING while playing and PAUSED
                            // while paused.
                            if (isEqual && isSameFile)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(fromUrl, CacheItem.CacheItemStatus.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(fromUrl, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                }
                                else
                                {
                                    // A stopped service leaves the current item's status alone,
                                    // and continue also skips setting the update flag.
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(fromUrl, CacheItem.CacheItemStatus.PAUSED);
                                }
                                update = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player service only the file checks run. A favourite whose file is
                    // present, or any non-favourite entry not DOWNLOADED, is skipped, and every
                    // other loaded entry sets update.
                    int fileCount = activity.playlist.getCount();
                    update = false;
                    for (int fileIndex = 0; fileIndex < fileCount && !isCancelled(); fileIndex++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(fileIndex);
                        if (audioItem != null)
                        {
                            String fromUrl = audioItem.uri;

                            if (activity.audioCacheService.isLoaded(fromUrl))
                            {
                                CacheItem item = activity.audioCacheService.getCacheItem(fromUrl);
                                if (item.favorite)
                                {
                                    if (storageAvailable && activity.isCachedFilePresent(item.localPath))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(fromUrl, false);
                                }
                                else
                                {
                                    if (item.status != CacheItem.CacheItemStatus.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(item.localPath))
                                    {
                                        activity.audioCacheService.setDownloaded(fromUrl, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(fromUrl, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                update = true;
                            }
                        }
                    }
                }
            }

            // Boxed for the raw AsyncTask; onPostExecute casts it back.
            return Boolean.valueOf(update);
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
}
