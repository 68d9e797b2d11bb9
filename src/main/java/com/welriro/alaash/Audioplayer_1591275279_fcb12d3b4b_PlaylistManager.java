/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts and a status name kept in shared preferences.
 * A load reads a file, may reject it as stale, and stores the result in the static
 * currentPlaylist. An expand rebuilds that current playlist from four string-array resources and
 * can then save it, while a save writes currentPlaylist to a file. Cancel requests skip the queue
 * in onStartCommand, which sets the volatile fields that the worker checks between steps. Static
 * helpers read the stored status so other components can ask whether work is in progress.
 */
package com.welriro.alaash;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591275279_fcb12d3b4b_PlaylistManager extends IntentService {
    /**
     * Name of the shared-preferences file that holds the status; within it, the status is stored
     * under the key PLAYLIST_STATUS.
     */
    private static final String PREF_PREFIX = "com.welriro.alaash.Audioplayer_1591275279_fcb12d3b4b.PlaylistManager";
    private static final String PLAYLIST_ACTION_PREFIX = "com.welriro.alaash.Audioplayer_1591275279_fcb12d3b4b.PlaylistManager.";
    private static final String PLAYLIST_EXTRA_PREFIX = "com.welriro.alaash.PlaylistManager.";
    private static final String PLAYLIST_STATUS = "STATUS";

    /**
     * Shared by every instance and by the static accessors. It is set after a successful load or
     * expand and read by expand and save, so an expand or save before any load finds null.
     */
    private static Playlist currentPlaylist;

    private static final String ACTION_LOAD = PLAYLIST_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PLAYLIST_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PLAYLIST_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PLAYLIST_ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = PLAYLIST_ACTION_PREFIX + "broadcast.ERROR";
    private static final String PLAYLIST_EXTRA_FILENAME = PLAYLIST_EXTRA_PREFIX + "extra.FILENAME";
    private static final String PLAYLIST_EXTRA_PLAYLIST_ID = PLAYLIST_EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String PLAYLIST_EXTRA_MAX_AGE_MILLISECS = PLAYLIST_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_EXTRA_FILES_RES_ID = PLAYLIST_EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String PLAYLIST_EXTRA_TITLES_RES_ID = PLAYLIST_EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_EXTRA_STATUS = PLAYLIST_EXTRA_PREFIX + "extra.STATUS";
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * once set, nothing in this instance clears it.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value given to setStatus. Broadcasts send its name, and onDestroy
     * checks it to spare a save in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set in onCreate, and every broadcast method uses it, so they can only run after onCreate.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audioplayer_1591275279_fcb12d3b4b_PlaylistManager() {
        super("Audioplayer_1591275279_fcb12d3b4b_PlaylistManager");
    }

    /** @return {@link Intent} for loading the given playlist file. */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591275279_fcb12d3b4b_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so loads started with
        // this intent accept a file of any age. The one-day default applies only when this extra
        // is absent.
        intent.putExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS,  0l);
        return intent;
    }

    /**
     * Returns null when reading was cancelled or failed, the file is stale or missing, or an
     * IOException occurred. Any non-null result has already been marked FRESH and passed to
     * AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist result = null;
        // Stored in the field before reading so that a cancel from onStartCommand or onDestroy can
        // reach the running loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so the file's age is measured from when loading began.
                long startTime = System.currentTimeMillis();
                loader.readFile(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    // Don't do anything with result.
                } else {
                    // For example, a startTime of 1,000,000 and a savedTime of 900,000 give an age
                    // of 100,000 ms, well within a one-day limit of 86,400,000 ms. A savedTime
                    // later than startTime gives a negative age, which also counts as stale.
                    long actualAgeMilliSecs = startTime - loader.savedTime;
                    if (maxAgeMilliSecs > 0) {
                        if (actualAgeMilliSecs < 0 || actualAgeMilliSecs > maxAgeMilliSecs) {
                            // Too old.
                            setStatus(PlaylistStatus.STALE);
                            // result is still null here, so the caller sends the not-loaded
                            // broadcast with status STALE.
                            return result;
                        }
                    }

                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is its subclass; the
                // reverse order would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Works from any component with a context because the status lives in shared preferences, not
     * in the service. Returns UNKNOWN when no status has ever been written.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PLAYLIST_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getActionPrefix() { return PLAYLIST_ACTION_PREFIX; }

    /**
     * Lets other components replace the playlist that the next expand or save will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On success it sets SAVED and broadcasts the filename. A null playlist, a null or empty
     * filename, or an IOException during the write ends in ERROR_SAVING and an error broadcast
     * instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            error = false;
            setStatus(PlaylistStatus.SAVING);
            // Held in the loader field, which is why onDestroy leaves it uncancelled while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.writeFile(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each change is written through to preferences at once, so the static readers see the same
     * status as this instance.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatus(PLAYLIST_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the next step
                // runs or any broadcast goes out.
                editor.commit();
            }
        }
    }

    /**
     * The status extra carries the reason, so setStatus must be called first. The filename and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PLAYLIST_EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This check and the two below read the stored status, so they reflect the last value written,
     * even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts are delivered only within this app's process.
        this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel unfinished work, unless a playlist is being saved.
        if (this.status != PlaylistStatus.SAVING) {
            // Cancels the loader by setting its state directly, as onStartCommand does.
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, handling one intent at a time in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(PLAYLIST_EXTRA_FILENAME);
                // Default maximum age is one day.
                long maxAgeMilliSecs = intent.getLongExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation takes priority over any result, so a playlist read just before
                    // a cancel is dropped and not made current.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is updated before the broadcast is sent, so
                                // receivers that call getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
                                broadcast.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                        } else {
                            // status here is whatever loadPlaylist set, such as STALE, NOT_FOUND
                            // or ERROR_LOADING, which lets receivers tell the cases apart.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(PLAYLIST_EXTRA_STATUS, status.name());
                            broadcast.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied once into a local so the whole expand works on one playlist, even if
                // setCurrentPlaylist changes the field in the meantime.
                final Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist != null) {
                    Playlist playlist = null;
                    final String playlistId = loadedPlaylist.id;
                    int filesResId = intent.getIntExtra(PLAYLIST_EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(PLAYLIST_EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(PLAYLIST_EXTRA_FILENAME);
                    // Only an empty filename turns saving off here. A missing filename still
                    // passes, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                            if (expander != null) {
                                String filesArray[];
                                String titlesArray[];
                                String descriptionsArray[];
                                String trackTypesArray[];
                                filesArray = resources.getStringArray(filesResId);
                                titlesArray = resources.getStringArray(titlesResId);
                                descriptionsArray = resources.getStringArray(descriptionsResId);
                                trackTypesArray = resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the loaded playlist so the expanded
                                // playlist keeps its description, author, category and artwork.
                                expander.description = loadedPlaylist.description;
                                expander.author = loadedPlaylist.author;
                                expander.category = loadedPlaylist.category;
                                expander.artworkUrl = loadedPlaylist.artworkUrl;
                                playlist = expander.setTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).expand();
                            }
                        }
                    }
                    // Checked after building, because a cancel may have hit the expander during
                    // setTracks.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // A null playlist here means resources or the expander were unavailable, or
                    // expand returned null; that path ends in ERROR_EXPANDING with the old
                    // playlist id.
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. currentPlaylist is
                        // switched to it just below.
                        AudioService.onPlaylistExpanded(playlist);
                        Intent broadcast;
                        if (playlist != null) {
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // Saving runs in the same worker step, after the expanded broadcast, and
                        // sends its own saved or error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this point: the result of an earlier
                // load or expand, or a playlist set through setCurrentPlaylist.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(PLAYLIST_EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while an
        // earlier intent is still being handled.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Calling stopSelf without a start id stops the service even with intents still
                // queued. onDestroy then repeats the cancellation, except for the loader while a
                // save is running.
                stopSelf();
            }
        }
        // The cancel intent is still handed to the superclass and queued, and onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
