/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome through local broadcasts. onHandleIntent dispatches on the action. loadPlaylist and
 * savePlaylist do the file work through a Playlist.PlaylistLoader, and expansion builds a new
 * playlist from four string-array resources through a Playlist.PlaylistExpander. Every step
 * records a PlaylistStatus both in a field and in SharedPreferences, so static helpers can read
 * progress from any context. A successful load or expand replaces the static currentPlaylist, and
 * a later EXPAND or SAVE works on whatever that holds. A CANCEL intent handled in onStartCommand
 * can stop work that is already running.
 */
package com.welriro.alaash;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, it runs onHandleIntent for queued intents one after another on a single
 * worker thread, while onStartCommand and onDestroy run on the main thread; that split is why the
 * fields shared between them are volatile.
 */
public class Audioplayer_1591274057_28b0aee1e4_PlaylistManager extends IntentService {

    // extras

    private static final String EXTRA_FILENAME = "com.welriro.alaash.PlaylistManager.extra.FILENAME";

    /**
     * When the extra is absent it defaults to one day; zero or a negative value turns the age
     * check off, because loadPlaylist tests staleness only when this is positive.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.welriro.alaash.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * This extra and the three after it hold resource ids of string arrays; an id that is not
     * supplied reads as 0.
     */
    private static final String EXTRA_XML_FILES_RES_ID = "com.welriro.alaash.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_XML_TITLES_RES_ID = "com.welriro.alaash.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_XML_DESCRIPTIONS_RES_ID = "com.welriro.alaash.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_XML_TRACK_TYPES_RES_ID = "com.welriro.alaash.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welriro.alaash.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries the PlaylistStatus name on error and not-loaded broadcasts, so receivers can tell,
     * for example, STALE from NOT_FOUND.
     */
    private static final String EXTRA_STATUS = "com.welriro.alaash.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID = "com.welriro.alaash.PlaylistManager.extra.PLAYLIST_ID";

    // actions

    private static final String ACTION_BASE = "com.welriro.alaash.Audioplayer_1591274057_28b0aee1e4.PlaylistManager.action";

    /**
     * Each action is ACTION_BASE plus a suffix, and ACTION_BASE is the getActionPrefix() string
     * followed by "action".
     */
    private static final String ACTION_LOAD = ACTION_BASE + ".LOAD";

    private static final String ACTION_EXPAND = ACTION_BASE + ".EXPAND";

    private static final String ACTION_SAVE = ACTION_BASE + ".SAVE";

    /**
     * Unlike the other actions this one is package-visible, and it is acted on in onStartCommand
     * rather than onHandleIntent, so it takes effect while a queued job is still running.
     */
    static final String ACTION_CANCEL = ACTION_BASE + ".CANCEL";

    // broadcasts

    private static final String BROADCAST_BASE = "com.welriro.alaash.Audioplayer_1591274057_28b0aee1e4.PlaylistManager.broadcast";

    /**
     * Receivers register for these through LocalBroadcastManager; every broadcast is sent with
     * CATEGORY_DEFAULT.
     */
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + ".PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";

    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + ".PLAYLIST_EXPANDED";

    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + ".PLAYLIST_SAVED";

    static final String BROADCAST_ERROR = BROADCAST_BASE + ".ERROR";

    /**
     * A private preferences file that holds only the last status under STATUS_KEY, so readStatus
     * can report progress without a service instance.
     */
    private static final String PREFS_NAME = "com.welriro.alaash.Audioplayer_1591274057_28b0aee1e4.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives each service instance and is shared with the static accessors; the
     * loaded and expanded broadcasts replace it before they are sent.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onHandleIntent writes it on the worker thread and onDestroy reads it on the
     * main thread; broadcastError and broadcastPlaylistNotLoaded copy its name into their intents.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

    /**
     * Replaced at the start of each load and save and left in place afterwards, so onStartCommand
     * and onDestroy can stop whichever loader ran last.
     */
    private volatile Playlist.PlaylistLoader mLoader;

    private volatile Playlist.PlaylistExpander mExpander;

    private LocalBroadcastManager mBroadcastManager;

    /**
     * Set by ACTION_CANCEL and never cleared on this instance, so later LOAD or EXPAND intents
     * handled by the same instance end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Because it always puts the extra, the one-day default in onHandleIntent applies only to LOAD
     * intents built some other way.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1591274057_28b0aee1e4_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);

        // 0 for max age means that the intent never fails due to loading an old file that hasn't been updated

        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }

    /**
     * Reads filename through a new loader and returns the playlist, or null when the read was
     * cancelled, failed, stale, missing or threw. The time is taken before the read, so age is
     * measured from when the request started. Example: a maxAge of 86,400,000 with a savedTime two
     * days earlier gives an age of 172,800,000, which exceeds the limit and sets STALE. A
     * savedTime later than the start also counts as stale. A cancelled or failed read sets no
     * status, so LOADING stays in place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;


        mLoader = new Playlist.PlaylistLoader();

        if (mLoader != null) {

            try {

                long curTimeMillisecs = System.currentTimeMillis();

                mLoader.readFile(this, filename);


                // the load can be cancelled

                if (!mLoader.isCancelled() && !mLoader.isFailed()) {

                    long ageMillisecs = curTimeMillisecs - mLoader.savedTime;

                    if (maxAgeMillisecs > 0 &&
                            (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {

                        setStatus(PlaylistStatus.STALE);

                    } else {

                        // Only this path in loadPlaylist sets FRESH and tells AudioService about
                        // the playlist.
                        playlist = mLoader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

            } catch (FileNotFoundException e) {

                // This catch must stay before the IOException one because FileNotFoundException is
                // a subclass of it; the order lets receivers see NOT_FOUND instead of
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {

                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads storage rather than mStatus, so it works from any context, and returns UNKNOWN when
     * nothing has been written yet; stored values come from status.name() in saveStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_KEY)) {

            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * The persisted value is not reset when the service is destroyed, so this can still report
     * LOADING or EXPANDING after the work has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {

        PlaylistStatus status = Audioplayer_1591274057_28b0aee1e4_PlaylistManager.readStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * This string is the start of both ACTION_BASE and BROADCAST_BASE, so it matches every action
     * and broadcast name of this service.
     */
    public static String getActionPrefix() {

        return "com.welriro.alaash.Audioplayer_1591274057_28b0aee1e4.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {

        currentPlaylist = p;
    }

    /**
     * Writes p to filename through a loader that wraps it. On success it sets SAVED, sends the
     * saved broadcast and returns early. A null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast that carries that
     * status.
     */
    private void savePlaylist(Playlist p, String filename) {

        if (p != null && filename != null && !"".equals(filename)) {

            // Set here as well because EXPAND reaches this method without passing through the SAVE
            // branch.
            setStatus(PlaylistStatus.SAVING);

            mLoader = new Playlist.PlaylistLoader(p);

            if (mLoader != null) {

                try {

                    mLoader.writeFile(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);

                    return;

                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the persisted copy in step; callers set a status before broadcasting
     * because the error and not-loaded intents copy mStatus.
     */
    private void setStatus(PlaylistStatus status) {

        mStatus = status;

        saveStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent i = new Intent();

        i.setAction(BROADCAST_PLAYLIST_SAVED);

        i.addCategory(Intent.CATEGORY_DEFAULT);

        if (filename != null) {

            i.putExtra(EXTRA_FILENAME, filename);
        }

        mBroadcastManager.sendBroadcast(i);
    }

    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString(key, status.name());

                // commit writes synchronously; every setStatus caller runs on the worker thread
                // inside onHandleIntent, not on the main thread.
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name, plus the filename and the playlist id when each is
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent i = new Intent();

        i.setAction(BROADCAST_ERROR);

        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra(EXTRA_STATUS, mStatus.name());

        if (filename != null) {

            i.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {

            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        mBroadcastManager.sendBroadcast(i);
    }

    public Audioplayer_1591274057_28b0aee1e4_PlaylistManager() {

        super("Audioplayer_1591274057_28b0aee1e4_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper uses this, so none of them may run before onCreate.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Handles one queued intent according to its action; intents with any other action, including
     * a queued CANCEL, do nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        Playlist playlist;

        int filesResId;
        int titlesResId;
        int descsResId;
        int trackTypesResId;

        String filename;

        long maxAgeMillisecs;

        boolean saveAfterExpanding;


        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is persisted before the filename is checked, so status readers see
                // progress even for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);

                // one day unless the intent says otherwise

                maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMillisecs);


                // Cancellation is checked before the result, so a playlist read before CANCEL
                // arrived is dropped without a loaded broadcast, though loadPlaylist may already
                // have passed it to AudioService.
                if (cancelled || (mLoader != null && mLoader.isCancelled()) || (mExpander != null && mExpander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);

                } else if (playlist != null) {

                    // playlist loaded successfully

                    broadcastPlaylistLoaded(playlist, filename);

                } else {

                    // Reached on STALE, NOT_FOUND, ERROR_LOADING or a cancelled or failed read
                    // with no cancel flag set; the broadcast carries whichever status is current.
                    broadcastPlaylistNotLoaded(filename);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);


                // Works on the static current playlist, not on anything in the intent, so a load
                // or setCurrentPlaylist must have stored one first.
                playlist = currentPlaylist;

                if (playlist == null) {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);

                    return;
                }

                final Playlist original = playlist;

                // Kept so that cancel and error broadcasts after expansion still name the original
                // playlist.
                final String playlistId = original.id;

                filesResId = intent.getIntExtra(EXTRA_XML_FILES_RES_ID, 0);

                titlesResId = intent.getIntExtra(EXTRA_XML_TITLES_RES_ID, 0);

                descsResId = intent.getIntExtra(EXTRA_XML_DESCRIPTIONS_RES_ID, 0);

                trackTypesResId = intent.getIntExtra(EXTRA_XML_TRACK_TYPES_RES_ID, 0);

                filename = intent.getStringExtra(EXTRA_FILENAME);

                saveAfterExpanding = false;

                if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {

                    saveAfterExpanding = true;
                }


                // Checked before any resources are read, so a CANCEL that arrived earlier skips
                // the expansion entirely.
                if (cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, original.id);

                    playlist = null;

                    return;

                } else if (playlist != null) {

                    final Resources res = getResources();

                    if (res != null) {

                        // A new expander is made for each request and kept in mExpander, so
                        // onStartCommand and onDestroy can cancel it while expand runs.
                        mExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                        if (mExpander != null) {

                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descs = res.getStringArray(descsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // These fields are copied so the expanded playlist keeps the
                            // original's description, author, category and artworkUrl.
                            Playlist.PlaylistExpander expander = mExpander;

                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expander.artworkUrl = playlist.artworkUrl;

                            // The expanded playlist replaces the local reference, while
                            // currentPlaylist still holds the original until the expanded
                            // broadcast is sent.
                            playlist = expander.setTracks(files, titles, descs, trackTypes).expand();

                        } else {

                            playlist = null;
                        }

                    } else {

                        playlist = null;
                    }

                } else {

                    playlist = null;
                }


                // A cancel during expand takes precedence over any result, so a playlist produced
                // anyway is neither broadcast nor saved.
                if (mExpander != null && mExpander.isCancelled()) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistId);

                } else if (playlist != null) {

                    setStatus(PlaylistStatus.EXPANDED);


                    // AudioService, the broadcast and currentPlaylist get the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);


                    broadcastPlaylistExpanded(playlist);


                    // The save runs after the broadcast has made this playlist current, and its
                    // SAVING, SAVED or ERROR_SAVING status replaces EXPANDED.
                    if (saveAfterExpanding) {

                        savePlaylist(playlist, filename);
                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);


                // Saves the static current playlist; a null playlist or a missing filename ends in
                // ERROR_SAVING.
                playlist = currentPlaylist;

                filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Stores p as current before sending, so receivers that call getCurrentPlaylist see the loaded
     * playlist; with a null p the broadcast goes out with no extras.
     */
    private void broadcastPlaylistLoaded(Playlist p, String filename) {

        Intent i = new Intent();

        i.setAction(BROADCAST_PLAYLIST_LOADED);

        i.addCategory(Intent.CATEGORY_DEFAULT);

        if (p != null) {

            Audioplayer_1591274057_28b0aee1e4_PlaylistManager.setCurrentPlaylist(p);

            i.putExtra(EXTRA_PLAYLIST_ID, p.id);

            i.putExtra(EXTRA_FILENAME, filename);
        }

        mBroadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistNotLoaded(String filename) {

        Intent i = new Intent();

        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra(EXTRA_STATUS, mStatus.name());

        if (filename != null) {

            i.putExtra(EXTRA_FILENAME, filename);
        }

        mBroadcastManager.sendBroadcast(i);
    }

    /**
     * As with the loaded broadcast, currentPlaylist is replaced before the send so receivers see
     * the expanded playlist.
     */
    private void broadcastPlaylistExpanded(Playlist p) {

        Intent i = new Intent();

        i.setAction(BROADCAST_PLAYLIST_EXPANDED);

        i.addCategory(Intent.CATEGORY_DEFAULT);

        if (p != null) {

            Audioplayer_1591274057_28b0aee1e4_PlaylistManager.setCurrentPlaylist(p);

            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
        }

        mBroadcastManager.sendBroadcast(i);
    }

    /**
     * The loader is stopped by setting its state directly, while the expander is stopped through
     * cancel, and only when it is running or pending.
     */
    @Override
    public void onDestroy() {

        // stop a running load unless a save is in progress

        if (mStatus != PlaylistStatus.SAVING) {

            if (mLoader != null && mLoader.isRunning()) {

                mLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (mExpander != null && (mExpander.isRunning() || mExpander.isPending())) {

            mExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, which is how CANCEL
     * reaches a loader or expander that the worker is still running. The CANCEL intent is still
     * passed to super and queued, but onHandleIntent ignores its action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (mLoader != null) {

                    mLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (mExpander != null) {

                    mExpander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
