/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: loading a playlist
 * file with an optional age limit, expanding the loaded playlist with track data from string-array
 * resources, and saving it back to a file. Each step records a PlaylistStatus both in the volatile
 * status field and in private SharedPreferences, so other components can query progress through
 * the static readStatus helpers. Results go out as local broadcasts, and the last loaded or
 * expanded playlist is kept in a static field for callers to fetch. A CANCEL intent is handled in
 * onStartCommand on the calling thread, flagging the loader and expander that the worker thread is
 * using.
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

public class Audioplayer_1591275478_6581c8e867_PlaylistManager extends IntentService {
    /**
     * Read by the broadcast helpers for EXTRA_STATUS, so setStatus must run before a broadcast for
     * that broadcast to carry the new status.
     */
    private volatile PlaylistStatus status;

    /**
     * Request actions share the prefix returned by getActionPrefix.
     */
    final static String ACTION_LOAD = "com.welriro.alaash.Audioplayer_1591275478_6581c8e867.PlaylistManager.action.LOAD";
    final static String ACTION_EXPAND = "com.welriro.alaash.Audioplayer_1591275478_6581c8e867.PlaylistManager.action.EXPAND";
    final static String ACTION_SAVE = "com.welriro.alaash.Audioplayer_1591275478_6581c8e867.PlaylistManager.action.SAVE";
    final static String ACTION_CANCEL = "com.welriro.alaash.Audioplayer_1591275478_6581c8e867.PlaylistManager.action.CANCEL";

    /**
     * Outgoing local broadcast actions, each sent with CATEGORY_DEFAULT.
     */
    final static String ACTION_PLAYLIST_LOADED = "com.welriro.alaash.Audioplayer_1591275478_6581c8e867.PlaylistManager.broadcast.PLAYLIST_LOADED";
    final static String ACTION_PLAYLIST_NOT_LOADED = "com.welriro.alaash.Audioplayer_1591275478_6581c8e867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    final static String ACTION_PLAYLIST_EXPANDED = "com.welriro.alaash.Audioplayer_1591275478_6581c8e867.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    final static String ACTION_PLAYLIST_SAVED = "com.welriro.alaash.Audioplayer_1591275478_6581c8e867.PlaylistManager.broadcast.PLAYLIST_SAVED";
    final static String ACTION_ERROR = "com.welriro.alaash.Audioplayer_1591275478_6581c8e867.PlaylistManager.broadcast.ERROR";

    /**
     * Extras use a shorter prefix than the actions, so getActionPrefix does not match them.
     */
    final static String EXTRA_FILENAME = "com.welriro.alaash.PlaylistManager.extra.FILENAME";
    final static String EXTRA_MAX_AGE_MILLISECS = "com.welriro.alaash.PlaylistManager.extra.MAX_AGE_MILLISECS";
    final static String EXTRA_SAVE_AFTER_EXPANDING = "com.welriro.alaash.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    final static String EXTRA_FILES_RES_ID = "com.welriro.alaash.PlaylistManager.extra.FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = "com.welriro.alaash.PlaylistManager.extra.TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = "com.welriro.alaash.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = "com.welriro.alaash.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Holds PlaylistStatus.name() in NOT_LOADED and ERROR broadcasts.
     */
    final static String EXTRA_STATUS = "com.welriro.alaash.PlaylistManager.extra.STATUS";
    final static String EXTRA_PLAYLIST_ID = "com.welriro.alaash.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Set from onStartCommand and checked by onHandleIntent; it is volatile because the two run on
     * different threads. Nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Point at the loader and expander currently in use, so cancellation and onDestroy can reach
     * them from another thread.
     */
    private volatile Playlist.PlaylistLoader file;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Assigned in onCreate, which runs before any intent is handled, so the broadcast helpers can
     * use it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    public Audioplayer_1591275478_6581c8e867_PlaylistManager() {
        super("Audioplayer_1591275478_6581c8e867_PlaylistManager");

        // Only the in-memory value; SharedPreferences keeps whatever the last setStatus wrote
        // until the next one.
        status = PlaylistStatus.UNKNOWN;
    }

    // Builds a load intent without an age limit
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591275478_6581c8e867_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. If the extra is absent,
        // onHandleIntent falls back to one day instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Save playlist to a file, report errors
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING.
        // broadcastError leaves out the filename extra when it is null.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field so onDestroy and cancellation can see the loader used for
            // the write.
            file = new Playlist.PlaylistLoader(playlist);
            if (file == null) {
                return;
            }
            try {
                file.writeFile(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                // We will fall through to the error broadcast code below
            }
        }
        // Reached both for invalid arguments and for an IOException from writeFile.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Load playlist from a file, rejecting it when older than maxAge (if positive)
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // Published before reading so a CANCEL arriving mid-read can set this loader's state to
        // CANCELLED.
        file = new Playlist.PlaylistLoader();
        if (file != null) {
            try {
                long startTime = System.currentTimeMillis();
                file.readFile(this, filename);
                // Returns null without changing status, so status stays LOADING when the caller is
                // onHandleIntent.
                if (file.isCancelled() || file.isFailed()) {
                    return playlist;
                }
                // Age is measured from the saved time to when the read began. For example,
                // savedTime 1,000,000 and startTime 1,500,000 give 500,000 ms, well under one day,
                // so the file is fresh. A negative value means the saved time is after the read
                // started, and it is treated as stale.
                long elapsedTime = startTime - file.savedTime;
                if (maxAge > 0L && (elapsedTime < 0L || elapsedTime > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // Build the playlist from the loaded file
                playlist = file.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // Hand the loaded playlist to the audio service
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException ex) {
                // A missing file gives NOT_FOUND. Other IO errors give ERROR_LOADING, and both
                // return null.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Persist the current status
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Persisted on every change so the static readers, which only see SharedPreferences, stay
        // in step with the worker thread.
        persistStatus("STATUS", newStatus);
    }

    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs;
        prefs = getSharedPreferences("com.welriro.alaash.Audioplayer_1591275478_6581c8e867.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the value is stored before the next broadcast
                // goes out.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences prefs;
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        prefs = context.getSharedPreferences("com.welriro.alaash.Audioplayer_1591275478_6581c8e867.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }


    /**
     * Matches the start of every ACTION_* constant, which lets receivers filter on this prefix.
     */
    public static String getActionPrefix() {
        return "com.welriro.alaash.Audioplayer_1591275478_6581c8e867.PlaylistManager.";
    }

    // EXPANDING, SAVING and LOADING status checks
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Each check reads the persisted status once, so the result reflects the last setStatus from
     * any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Replaces the shared playlist that the EXPAND and SAVE actions read.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audioplayer_1591275478_6581c8e867_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }



    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster =  LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is running is marked cancelled unless a save is under way, so a write in
        // progress is left to finish.
        if (status != PlaylistStatus.SAVING) {
            if (file != null && file.isRunning()) {
                 file.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // Cancels an expander that has not finished, whether pending or running.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Resources resources;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before validating the filename, so an empty filename moves from LOADING to
                // ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // The cancel check runs before looking at the result, so a cancelled load
                    // reports CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (file != null && file.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Taken once so the rest of the expansion works on a single playlist even if the
                // static field is replaced meanwhile.
                final Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = playlist.id;
                // A missing resource-id extra defaults to 0, which getStringArray cannot resolve,
                // so it throws Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // "".equals is false for null, so a null filename with the save flag set still
                // counts as true here; savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expanded = null;
                // Catches a cancel that arrived before expansion started, so no expander is built.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // A local copy keeps this call chain on one expander while the shared
                            // field can be read from the cancel thread.
                            Playlist.PlaylistExpander currentExpander = expander;
                            currentExpander.description = playlist.description;
                            currentExpander.category = playlist.category;
                            currentExpander.author = playlist.author;
                            currentExpander.artworkUrl = playlist.artworkUrl;
                            // The resulting playlist carries the original id, title and metadata
                            // copied above, plus the tracks from the four arrays.
                            expanded = currentExpander.setTracks(files, titles, descriptions, trackTypes).expand();
                        }
                    }
                }

                // Checked after expand returns, so a cancel during expansion wins over any result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService, the broadcast and loadedPlaylist get the expanded playlist.
                    AudioService.onPlaylistExpanded(expanded);
                    broadcastPlaylistExpanded(expanded);
                    // Saving starts only after the EXPANDED broadcast, so receivers first get
                    // EXPANDED and then SAVED or ERROR.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; this earlier call marks SAVING even
                // before the arguments are checked.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            // ACTION_CANCEL is handled in onStartCommand
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // The static field is updated before the broadcast, so a receiver calling
            // getLoadedPlaylist gets this playlist.
            loadedPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Replaces the loaded playlist with the expanded one before notifying, as on load.
            loadedPlaylist = playlist;

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so each caller sets the specific error or cancel status
        // first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the calling thread while onHandleIntent may be busy on the worker, which is
            // why the shared fields are volatile.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (file != null) {
                    file.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The super call still queues the intent, a CANCEL included. onHandleIntent ignores a
        // CANCEL because it matches none of its actions.
        return super.onStartCommand(intent, flags, startId);
    }
}
