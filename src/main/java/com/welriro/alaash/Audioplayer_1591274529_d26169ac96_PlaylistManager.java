/*
 * Handles playlist work on an IntentService worker thread. LOAD reads a saved playlist from
 * internal storage and checks its age. EXPAND rebuilds the loaded playlist from string-array
 * resources and may save it. SAVE writes the loaded playlist to a file. Each step stores a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so the static queries work
 * from any ContextWrapper. Results go out as local broadcasts, and loads and expansions are also
 * passed to AudioService. EXPAND and SAVE read the current playlist from a static field, so it
 * must be loaded or set first. CANCEL is acted on in onStartCommand.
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

public class Audioplayer_1591274529_d26169ac96_PlaylistManager extends IntentService {


    /**
     * Every action and broadcast name below begins with this prefix, followed by "action." or
     * "broadcast.", so getActionPrefix lets receivers match either kind; the extra keys use a
     * shorter prefix without the class part.
     */
    private static final String ACTION_PREFIX = "com.welriro.alaash.Audioplayer_1591274529_d26169ac96.PlaylistManager.";
    private static final String PREFS_NAME = "com.welriro.alaash.Audioplayer_1591274529_d26169ac96.PlaylistManager";
    /**
     * Key under which saveStatus stores the status enum's name in the PREFS_NAME file; getStatus
     * reads it back.
     */
    private static final String PREF_STATUS = "STATUS";
    private static final String ACTION_LOAD = "com.welriro.alaash.Audioplayer_1591274529_d26169ac96.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.welriro.alaash.Audioplayer_1591274529_d26169ac96.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.welriro.alaash.Audioplayer_1591274529_d26169ac96.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.welriro.alaash.Audioplayer_1591274529_d26169ac96.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.welriro.alaash.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.welriro.alaash.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.welriro.alaash.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.welriro.alaash.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welriro.alaash.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.welriro.alaash.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.welriro.alaash.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welriro.alaash.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.welriro.alaash.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.welriro.alaash.Audioplayer_1591274529_d26169ac96.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.welriro.alaash.Audioplayer_1591274529_d26169ac96.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.welriro.alaash.Audioplayer_1591274529_d26169ac96.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.welriro.alaash.Audioplayer_1591274529_d26169ac96.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.welriro.alaash.Audioplayer_1591274529_d26169ac96.PlaylistManager.broadcast.ERROR";
    /**
     * Returns a playlist manager Intent with the action set to <code>ACTION_LOAD</code>
     * and the <code>EXTRA_FILENAME</code> and <code>EXTRA_MAX_AGE_MILLISECS</code> extras set,
     * ready to call <code>Context.startService</code>. The maximum age is set to zero,
     * so the age check is skipped.
     *
     * @param context        A context
     * @param filename       The name of file to be loaded from the internal storage
     * @return               A playlist manager intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component sends the intent to this service, and the action routes it to the
        // LOAD branch of onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591274529_d26169ac96_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    // The internal storage file wrapper
    private volatile Playlist.PlaylistLoader playlistStore;

    // The playlist expander
    private volatile Playlist.PlaylistExpander playlistExpander;

    // Reference to the application's local broadcast manager
    private LocalBroadcastManager broadcastManager;

    // Are we in the process of being cancelled?
    private volatile boolean cancelled;

    // The audio playlist being managed
    private static Playlist loadedPlaylist;

    // The current status of the playlist manager
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1591274529_d26169ac96_PlaylistManager() {
        super("Audioplayer_1591274529_d26169ac96_PlaylistManager");
    }

    /**
     * Reads the persisted status rather than the instance field, so it needs no running service
     * and returns whatever status an instance last wrote; with nothing stored it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus name.
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Loads the specified playlist from internal storage.
     *
     * @param filename        The filename of the playlist
     * @param maxAgeMillisecs Maximum age in millisecs to consider the file fresh
     * @return The loaded playlist if success and fresh, <code>null</code> otherwise
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        // Stays null for every outcome except a fresh, successfully read file: a cancel, a failed
        // read, a stale age, a missing file or an I/O error all return null.
        Playlist playlist = null;

        if ((playlistStore = new Playlist.PlaylistLoader()) != null) {


            try {

                // The current time is taken before the read, so the age is measured from when the
                // load started.
                long timestampMillisecs = System.currentTimeMillis();

                playlistStore.readFile(this, filename);

                // A cancelled or failed read sets no status here, so the status stays at the
                // LOADING value that onHandleIntent set.
                if (playlistStore.isCancelled() || playlistStore.isFailed()) {
                    // Playlist was not loaded
                } else {

                    // Check the age of the file
                    long age = timestampMillisecs - playlistStore.savedTime;
                    // A max age of zero or less skips the check; otherwise the file is fresh only
                    // when 0 <= age <= maxAge. Example: saved at 1,000 and read at 5,000 gives an
                    // age of 4,000, which is fresh with a max of 5,000 but stale with 3,000. A
                    // savedTime later than now gives a negative age and counts as stale.
                    if (maxAgeMillisecs <= 0 || !(age < 0 || age > maxAgeMillisecs)) {
                        playlist = playlistStore.getPlaylist(this);

                        // Hand the playlist to the audio service
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent stores the playlist in
                        // the static field and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
                // of the NOT_LOADED broadcast can tell the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Shared by SAVE and by EXPAND's save-after-expanding step. A null playlist or a null or empty
     * filename fails at once with ERROR_SAVING and an error broadcast. Otherwise the status goes
     * to SAVING, then to SAVED with a saved broadcast, or to ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {

            setStatus(PlaylistStatus.SAVING);

            // Replacing playlistStore makes this writer the one onDestroy inspects, and onDestroy
            // does not mark it cancelled while the status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);

            if (playlistStore != null) {
                try {
                    playlistStore.writeFile(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }

        }
    }

    /**
     * Keeps two copies in step: the volatile field, read by onDestroy and copied into broadcasts,
     * and the preference that the static getters read from other components.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(String filename) {

        // Create intent
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        // Broadcast
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the preference is updated before the caller goes on to
     * broadcast.
     */
    private void saveStatus(String preference, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(preference, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status, so each caller calls setStatus first. The filename
     * and playlist id are added only when non-null, so either may be absent from the intent.
     */
    private void broadcastError(String filename, String playlist_id) {

        // Create intent
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }

        // Broadcast
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The static field outlives any single service instance, and IntentService stops itself once
     * its queue is empty, so the playlist stays available to later intents and to other
     * components.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on without a LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Like getStatus, these checks read the stored status, so a status left at LOADING, EXPANDING
     * or SAVING keeps them true until a later setStatus replaces it.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, since every branch of onHandleIntent may
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs when the service stops, including after stopSelf from a cancel. A pending or running
     * loader is marked cancelled unless the status is SAVING. A pending or running expander is
     * always cancelled.
     */
    @Override
    public void onDestroy() {

        // Cancel in-progress operations
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread, one intent at a time in arrival order, so a
     * SAVE queued after a LOAD sees the playlist that the LOAD stored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Set first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day, 86,400,000 ms.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING rather than NOT_LOADED. The flags it reads are set from
                    // the main thread by onStartCommand or onDestroy.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // It was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {

                        // Intent - failed to load
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why the load failed: STALE, NOT_FOUND or
                        // ERROR_LOADING as set by loadPlaylist, or still LOADING after a failed
                        // read.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {

                        if (playlist != null) {

                            // Intent
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Store
                            loadedPlaylist = playlist;

                            // The static field is already set at this point, so a receiver that
                            // calls getLoadedPlaylist on this broadcast gets the new playlist.
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            // Broadcast
                            broadcastManager.sendBroadcast(broadcastIntent);

                        }

                    }

                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // EXPAND needs the playlist left in the static field by a previous LOAD or by
                // setLoadedPlaylist. Without one it fails with ERROR_EXPANDING and an error
                // broadcast that has no filename or id.
                Playlist oldPlaylist = loadedPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {

                    String old_playlist_id = oldPlaylist.id;

                    // Missing resource ids default to 0, and getStringArray(0) throws
                    // Resources.NotFoundException.
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // Only a non-empty filename enables saving. A missing filename is null, which
                    // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Only a cancel that arrived before this point stops the expansion here; this
                    // path returns before any expander is created.
                    if (cancelled) {
                        // It was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {

                        Resources resources = getResources();
                        if (resources != null) {

                            // The new playlist keeps the old id and title through the constructor;
                            // description, author, category and artwork URL are copied onto the
                            // expander below.
                            playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (playlistExpander != null) {

                                String[] files = resources.getStringArray(files_res_id);
                                String[] titles = resources.getStringArray(titles_res_id);
                                String[] descriptions = resources.getStringArray(descriptions_res_id);
                                String[] trackTypes = resources.getStringArray(track_types_res_id);

                                // Copy state
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.author = oldPlaylist.author;
                                playlistExpander.category = oldPlaylist.category;
                                playlistExpander.artworkUrl = oldPlaylist.artworkUrl;

                                // expand() runs on whatever setTracks returns; a null result is
                                // reported below as ERROR_EXPANDING.
                                playlist = playlistExpander.setTracks(files, titles, descriptions, trackTypes).expand();
                            }

                        }

                    }

                    // Checked before the null result, so a cancel during expand reports
                    // CANCELLED_EXPANDING. Both error cases use the id of the playlist being
                    // replaced.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // It was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, old_playlist_id);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, old_playlist_id);
                    } else {

                        // AudioService hears of the new playlist before the static field is
                        // replaced and the broadcast is sent.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Update the AudioService
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {

                            // Intent
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Store
                            loadedPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            // Broadcast
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING, and from there to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }

                    }

                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sets SAVING again on valid input; an empty filename or the lack of
                // a loaded playlist ends in ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {

                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread when the intent is delivered, before IntentService queues it, so a
     * cancel takes effect while onHandleIntent is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Cancel if asked
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag covers the time before a loader or expander exists; existing ones are
                // marked cancelled directly below.
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // The CANCEL intent is still handed to super below and queued, but onHandleIntent
                // ignores it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
