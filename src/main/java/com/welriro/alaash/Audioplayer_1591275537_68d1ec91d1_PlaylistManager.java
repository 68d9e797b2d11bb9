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
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * each result as a local broadcast. The status is also written to shared preferences so the static
 * helpers can read it without a service instance.
 */
public class Audioplayer_1591275537_68d1ec91d1_PlaylistManager extends IntentService {

    // ========================================================================
    // Constants
    // ========================================================================

    // Actions supported
    private static final String ACTION_PLAYLIST_LOAD = "com.welriro.alaash.Audioplayer_1591275537_68d1ec91d1.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_SAVE = "com.welriro.alaash.Audioplayer_1591275537_68d1ec91d1.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_EXPAND = "com.welriro.alaash.Audioplayer_1591275537_68d1ec91d1.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL_WORK = "com.welriro.alaash.Audioplayer_1591275537_68d1ec91d1.PlaylistManager.action.CANCEL";

    // Broadcasts sent
    private static final String BROADCAST_PLAYLIST_LOADED = "com.welriro.alaash.Audioplayer_1591275537_68d1ec91d1.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.welriro.alaash.Audioplayer_1591275537_68d1ec91d1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.welriro.alaash.Audioplayer_1591275537_68d1ec91d1.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.welriro.alaash.Audioplayer_1591275537_68d1ec91d1.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.welriro.alaash.Audioplayer_1591275537_68d1ec91d1.PlaylistManager.broadcast.ERROR";

    // Parameters to actions
    private static final String EXTRA_FILENAME = "com.welriro.alaash.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.welriro.alaash.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.welriro.alaash.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welriro.alaash.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.welriro.alaash.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLIS = "com.welriro.alaash.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welriro.alaash.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Parameters of broadcasts
    private static final String EXTRA_STATUS = "com.welriro.alaash.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.welriro.alaash.PlaylistManager.extra.PLAYLIST_ID";

    // Name of the Shared Preferences file
    private static final String PREFERENCES_NAME = "com.welriro.alaash.Audioplayer_1591275537_68d1ec91d1.PlaylistManager";

    // Keys for Shared Preferences
    private static final String STATUS = "STATUS";

    // =========================================================================
    // Member variables
    // =========================================================================
    private LocalBroadcastManager broadcaster;
    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;
    /**
     * This is static so the loaded playlist outlives a single service instance. EXPAND and SAVE
     * work on whatever LOAD or setCurrentPlaylist left here.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1591275537_68d1ec91d1_PlaylistManager() {
        super("Audioplayer_1591275537_68d1ec91d1_PlaylistManager");
    }

    /**
     * @param context
     *            The application context.
     * @param filename
     *            The name of the file with the playlist to load.
     */
    static Intent createLoadIntent(final Context context, final String filename) {

        // Build the intent
        final Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context,
                Audioplayer_1591275537_68d1ec91d1_PlaylistManager.class);
        // A max age of 0 makes loadPlaylist skip the age check, so any timestamp counts as fresh.
        intent.putExtra(EXTRA_FILENAME, filename);

        // Accept any age playlist as being fresh even a never-expires
        // playlist
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);

        // Return intent
        return intent;

    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Service needs a non-null intent, else no work to do.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAYLIST_LOAD.equals(action)) {

                final Playlist pl;

                setStatus(PlaylistStatus.LOADING);

                // Read info from intent & call main work.
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);

                // When the extra is absent, the default is one day, 86,400,000 ms.
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLIS, DateUtils.DAY_IN_MILLIS);

                // A null filename gets an error broadcast with no filename extra. An empty
                // filename is still put into the broadcast as "".
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Load the playlist from the file
                pl = loadPlaylist(filename, maxAgeMillis);

                // Check for cancellation
                if (cancelled || (loader != null && loader.isCancelled())
                        || (builder != null && builder.isCancelled())) {

                    // Cancellation wins over a successful read: the playlist is neither stored nor
                    // announced as loaded.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Otherwise, return results to the caller.
                if (pl != null) {
                    if (pl != null) { // Successfully loaded a
                        // playlist object.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);

                        // Store the loaded playlist for future reference
                        currentPlaylist = pl;

                        // Add filename to the intent
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        // Get the playlist ID to verify that the
                        // PlaylistManager has created a proper playlist.
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                pl.id);

                        // This is sent after currentPlaylist is replaced, so a receiver calling
                        // getCurrentPlaylist sees the new playlist.
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else { // Could not load playlist from file.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent
                            .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent
                            .addCategory(Intent.CATEGORY_DEFAULT);
                    // Status holds whatever loadPlaylist last set: NOT_FOUND, STALE or
                    // ERROR_LOADING. It stays LOADING when the read reported cancel or failure
                    // without throwing.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }

            } // LOAD => Broadcast success, failure or cancelled.

            else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get the current playlist to expand.
                final Playlist currPlaylist = currentPlaylist;
                // EXPAND needs a playlist already in memory; it never reads one from a file.
                if (currPlaylist == null) {
                    // No playlist in memory to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final Playlist newPlaylist;
                final String currPlaylistId = currPlaylist.id;
                // All four resource ids default to 0. Since 0 is not a valid resource id,
                // getStringArray throws Resources.NotFoundException, so callers must supply every
                // id.
                final int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                final int descResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // "".equals(null) is false, so a null filename still sets shouldSave. savePlaylist
                // then rejects it with ERROR_SAVING.
                final boolean shouldSave = (!"" //$NON-NLS-1$
                        .equals(filename) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false));

                // Check for cancellation before even getting started.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currPlaylist.id);
                    newPlaylist = null;
                    return;
                } else if (currPlaylist == null) {
                    // No playlist in memory to expand.
                    newPlaylist = null;
                } else {
                    final Resources res = getResources();
                    // Check if the resources are unavailable.
                    if (res == null) {
                        newPlaylist = null;

                    } else {
                        // Use the in-memory playlist object as a template
                        // for the new one.
                        builder = new Playlist.PlaylistExpander(
                                currPlaylist.id,
                                currPlaylist.title);
                        // The builder lives in a field, not a local, so a cancel from
                        // onStartCommand or onDestroy can reach it while addTracks runs.
                        if (builder != null) {
                            final String[] files = res
                                    .getStringArray(filesResId);
                            final String[] titles = res
                                    .getStringArray(titlesResId);
                            final String[] descriptions = res
                                    .getStringArray(descResId);
                            final String[] trackTypes = res
                                    .getStringArray(trackTypesResId);

                            // Extend the playlist with new tracks.
                            builder.description = currPlaylist.description;
                            // The builder constructor takes only id and name, so the remaining
                            // metadata is copied by hand.
                            builder.artworkUrl = currPlaylist.artworkUrl;
                            builder.author = currPlaylist.author;
                            builder.category = currPlaylist.category;

                            // The result keeps currPlaylist.id, so receivers see the same playlist
                            // id before and after expansion.
                            newPlaylist = builder.setTracks(files,
                                    titles, descriptions, trackTypes).expand();
                        } else {
                            // Expanding was cancelled or there was a
                            // problem.
                            newPlaylist = null;
                        }
                    }
                }

                // Check for cancellation before notifying any
                // listeners.
                if (builder != null && builder.isCancelled()) {
                    // Expansion was cancelled or was interrupted.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // This uses the id captured before expansion, not anything from the partly
                    // built playlist.
                    broadcastError(null, currPlaylistId);

                } else {
                    // Playlist was expanded successfully! Notify
                    // listeners.
                    if (newPlaylist != null) {
                        // AudioService is notified with the expanded playlist before
                        // currentPlaylist is swapped.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify listeners of the playlist
                        // that their audio tracks have changed.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);

                            // Store the new playlist.
                            currentPlaylist = newPlaylist;

                            // Add playlist ID part of the intent
                            broadcastIntent.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    newPlaylist.id);
                            // The expanded broadcast always goes out before any save. savePlaylist
                            // then sends its own SAVED or error broadcast.
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        if (shouldSave) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        // Playlist was not expanded.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currPlaylistId);
                    }
                }
            } // EXPAND -> Broadcast Success, Failure or Cancelled

            else if (ACTION_PLAYLIST_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist currPlaylist = currentPlaylist;
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // A null playlist or filename is handled inside savePlaylist as ERROR_SAVING.
                savePlaylist(currPlaylist, filename);
            } // SAVE -> Broadcast Success, Failure or Cancelled
            else if (ACTION_CANCEL_WORK.equals(action)) {
                // No current processing to cancel.
            }
        }
    }

    /**
     * This runs on the main thread as soon as the intent arrives. A CANCEL handled only in
     * onHandleIntent would wait behind the work it is meant to stop.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {

        // Check if the intent was telling us to cancel work
        if (intent != null
                && ACTION_CANCEL_WORK.equals(intent.getAction())) {
            // Cancel current operation
            cancelled = true;
            if (loader != null) {
                // The loader is cancelled by setting its state directly, which isCancelled then
                // reports.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (builder != null) {
                builder.cancel();
            }

            stopSelf();
        }

        // The superclass queues every intent, including CANCEL, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param filename
     *            The name of the file with the playlist to load.
     * @param maxAgeMillis
     *            If > 0, then to be considered fresh, the playlist file must
     *            have been created/modified in the last 'maxAgeMillis'
     *            milliseconds.
     * @return The Playlist object loaded or null if could not be loaded.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis) {
        // Returns null on cancel, read failure, stale file, missing file or IO error. The status
        // tells these apart.
        Playlist pl = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so a slow read does not add to the file's age.
                final long currTimeMillis = System.currentTimeMillis();

                loader.readFile(this, filename);

                // Check for cancellation before processing further
                if (loader.isCancelled() || loader.isFailed()) {
                    return pl;
                }

                // With a max age of 86,400,000 and a timestamp 90,000,000 ms old, the age exceeds
                // the limit, giving STALE. A timestamp in the future gives a negative age, which
                // is also STALE.
                final long ageMillis = currTimeMillis - loader.savedTime;
                if (maxAgeMillis > 0
                        && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return pl;
                }

                // FRESH is set only here, after the age check passes.
                pl = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // Notify listeners that audio tracks were loaded.
                AudioService.onPlaylistLoaded(pl);

            } catch (final FileNotFoundException e1) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e1) {
                e1.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    /**
     * The status comes from preferences, so it reflects the last persisted value rather than
     * whether the service is running. valueOf throws IllegalArgumentException if the stored string
     * is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus pStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs;

        // Check if the shared preferences exist.
        prefs = ctx
                .getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            pStatus = PlaylistStatus
                    .valueOf(prefs.getString(STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }

        return pStatus;
    }

    /**
     * Returns the common prefix of this service's names.
     *
     * @return the prefix, ending in a dot
     */
    public static String getPreferencesName() {
        // This is PREFERENCES_NAME with a trailing dot.
        return "com.welriro.alaash.Audioplayer_1591275537_68d1ec91d1.PlaylistManager."; //$NON-NLS-1$
    }

    /**
     * Seeds the playlist that EXPAND and SAVE operate on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * @param pList
     *            The playlist to be saved.
     * @param filename
     *            The file name of the filename to save the playlist.
     */
    private void savePlaylist(final Playlist pList,
                              final String filename) {
        // These checks run before any file access. A null filename is left out of the error
        // broadcast.
        if (pList == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader field is reused for writing, so a CANCEL that arrives mid-save targets this
        // writer.
        loader = new Playlist.PlaylistLoader(pList);

        if (loader != null) {
            try {
                loader.writeFile(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (final IOException e1) {
                e1.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * @param status
     *            The status to set.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is set before persisting because broadcastError reads status to fill
        // EXTRA_STATUS.
        this.status = status;
        writeStatus(STATUS, status);
    }

    private void broadcastSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * @param name
     *            The key name to use to save the shared pref.
     * @param status
     *            The status to be saved.
     */
    private void writeStatus(final String name, final PlaylistStatus status) {
        final SharedPreferences prefs;
        SharedPreferences.Editor editor;
        // Check if the shared preferences exist.
        prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (prefs != null) {
            // Get a writer for the preferences file.
            editor = prefs.edit();

            if (editor != null) {
                // commit writes synchronously, on the worker thread, so readStatus sees the new
                // value as soon as setStatus returns.
                editor.putString(name, status.name());

                // Apply edits. Wait until disk write completes
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String plId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers distinguish error kinds, such as cancelled, not found or saving, only through
        // this extra.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (plId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, plId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * All three helpers read the persisted status, so they work from any component with a
     * ContextWrapper.
     */
    static boolean isExpanding(final ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus pStatus = readStatus(ctx);
        return (pStatus == PlaylistStatus.LOADING || pStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus pStatus = readStatus(ctx);
        return (pStatus == PlaylistStatus.SAVING || pStatus == PlaylistStatus.EXPANDING);
    }

    // ========================================================================
    // Callback methods from parent class
    // ========================================================================
    @Override
    public void onCreate() {
        super.onCreate();

        // This must be set before any onHandleIntent call, since every broadcast path uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is not cancelled while status is SAVING, so a write in progress is left to finish.
     * A running builder is always cancelled.
     */
    @Override
    public void onDestroy() {
        // Cancel all current processing.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null
                    && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

}
