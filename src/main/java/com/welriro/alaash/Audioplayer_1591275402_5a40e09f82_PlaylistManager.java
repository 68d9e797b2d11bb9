/*
 * Runs playlist jobs on the IntentService worker thread: loading a saved playlist file, expanding
 * the loaded playlist with track arrays taken from app resources, and saving it back to a file.
 * Each job moves a status value that is kept in a field and also written to private
 * SharedPreferences, so the static query helpers can read it from any ContextWrapper without a
 * service instance. Results are sent as local broadcasts, and a successful load or expand also
 * puts the playlist in the static loadedPlaylist, which a later EXPAND or SAVE reads. A CANCEL
 * intent is acted on in onStartCommand on the main thread, which flags the running job so it stops
 * before it publishes anything.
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

public class Audioplayer_1591275402_5a40e09f82_PlaylistManager extends IntentService {

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * which is why it is volatile; it holds the most recent loader, for either a read or a write.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent in onStartCommand, and checked by onHandleIntent after each long
     * step.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status;

    /**
     * Static, so it outlives each service instance; it is the only input to EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;

    public Audioplayer_1591275402_5a40e09f82_PlaylistManager() {
        super("Audioplayer_1591275402_5a40e09f82_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context ctx, String playlistFilename) {
        // A max age of 0 makes loadPlaylist accept the file however old it is. An intent that
        // lacks the extra instead gets the one-day default read in onHandleIntent.
        Intent loadPlaylistIntent = new Intent("com.welriro.alaash.Audioplayer_1591275402_5a40e09f82.PlaylistManager.action.LOAD", null, ctx, 
                Audioplayer_1591275402_5a40e09f82_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.welriro.alaash.PlaylistManager.extra.FILENAME", playlistFilename);
        loadPlaylistIntent.putExtra("com.welriro.alaash.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return loadPlaylistIntent;
    }

    /**
     * Returns null whenever the file is cancelled, failed, stale, missing or unreadable. On cancel
     * or fail it leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMsecs) {

        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile == null) {
            return playlist;
        }

        try {
            // The time is taken before the read, so a slow read does not add to the file's
            // measured age.
            long currentTimeMsecs = System.currentTimeMillis();
            playlistFile.readFile(this, playlistFilename);

            if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                // the playlist loading was cancelled or had an error
                return playlist;
            }

            // Example: a file saved 2 hours ago with maxAgeMsecs set to one day gives 7,200,000
            // ms, which is within 86,400,000, so the playlist counts as FRESH. A savedTime in the
            // future gives a negative age, which is STALE unless maxAgeMsecs is 0 or less.
            long timeSinceLastModifiedMsecs = currentTimeMsecs - playlistFile.savedTime;

            if ( maxAgeMsecs <= 0 || ( timeSinceLastModifiedMsecs >= 0  
                    && timeSinceLastModifiedMsecs <= maxAgeMsecs) ) {
                playlist = playlistFile.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            else {
                setStatus(PlaylistStatus.STALE);
            }
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the status that the most recent setStatus stored. It is UNKNOWN when nothing has been
     * stored yet. valueOf throws IllegalArgumentException if the stored text is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.welriro.alaash.Audioplayer_1591275402_5a40e09f82.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {

            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", 
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        return "com.welriro.alaash.Audioplayer_1591275402_5a40e09f82.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * An empty or null filename or a null playlist ends with ERROR_SAVING and an error broadcast,
     * and no file is written.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        playlistFile = new Playlist.PlaylistLoader(playlist);

        if (playlistFile == null) {
            return;
        }

        try {
            playlistFile.writeFile(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is what broadcastError and the NOT_LOADED broadcast report, and the preference is
     * what the static helpers read, so both must change together.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus("STATUS", newStatus);
    }

    private void broadcastSaved(String filename) {
        Intent doneIntent = new Intent();
        doneIntent.setAction("com.welriro.alaash.Audioplayer_1591275402_5a40e09f82.PlaylistManager.broadcast.PLAYLIST_SAVED");
        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
        doneIntent.putExtra("com.welriro.alaash.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(doneIntent);
    }

    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.welriro.alaash.Audioplayer_1591275402_5a40e09f82.PlaylistManager", 
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a getStatus call made just after this sees the
                // new value.
                editor.commit();
            }
        }
    }

    /**
     * The broadcast reports the status field, so callers set the failure status before they call
     * this method.
     */
    private void broadcastError(String filename, String  playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.welriro.alaash.Audioplayer_1591275402_5a40e09f82.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.welriro.alaash.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            errorIntent.putExtra("com.welriro.alaash.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            errorIntent.putExtra("com.welriro.alaash.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcaster.sendBroadcast(errorIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // The loader is not marked cancelled while the status is SAVING, so a write still in
        // progress is not flagged as cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null && 
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if ("com.welriro.alaash.Audioplayer_1591275402_5a40e09f82.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the filename check, so the isLoadingOrExpanding helper
            // reports true from the start of the request.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.welriro.alaash.PlaylistManager.extra.FILENAME");
            long maxAgeMsecs = intent.getLongExtra("com.welriro.alaash.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMsecs);

            // Three cancel sources are checked: the service flag, the loader's own state, and a
            // still-cancelled expander left from an earlier EXPAND. Any of them ends the request
            // with CANCELLED_LOADING and no loaded or not-loaded broadcast.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            else if ( playlistFile != null && playlistFile.isCancelled() ) {
                // the loading was cancelled in the playlistFile object only
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            else if ( expander != null && expander.isCancelled() ) {
                // the loading was cancelled in the expander object only
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.welriro.alaash.Audioplayer_1591275402_5a40e09f82.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                loadedPlaylist = playlist;
                loadedIntent.putExtra("com.welriro.alaash.PlaylistManager.extra.FILENAME", filename);
                loadedIntent.putExtra("com.welriro.alaash.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcaster.sendBroadcast(loadedIntent);
            }
            else {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.welriro.alaash.Audioplayer_1591275402_5a40e09f82.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra("com.welriro.alaash.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("com.welriro.alaash.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(notLoadedIntent);
            }
        }
        else if ("com.welriro.alaash.Audioplayer_1591275402_5a40e09f82.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            // Expansion works on the playlist kept by an earlier LOAD or EXPAND. If there is none,
            // it fails at once with no playlist id to report.
            Playlist originalPlaylist = loadedPlaylist;

            String playlistId;
            if (originalPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            else {
                playlistId = originalPlaylist.id;
            }

            // Any resource id that is absent from the intent reads as 0.
            int filesResId = intent.getIntExtra("com.welriro.alaash.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.welriro.alaash.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.welriro.alaash.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.welriro.alaash.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.welriro.alaash.PlaylistManager.extra.FILENAME");
            boolean saveAfter = false;

            // A null filename passes this test, so saveAfter can still be true; savePlaylist then
            // rejects the null name with ERROR_SAVING.
            if ( !"".equals(filename) ) {
                saveAfter = intent.getBooleanExtra("com.welriro.alaash.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }

            // This is checked before the resource arrays are read, so a cancel that arrived while
            // the job waited in the queue skips the expansion work.
            if ( cancelled ) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            else if (originalPlaylist != null) {
                Resources resources = getResources();

                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(
                            originalPlaylist.id,
                            originalPlaylist.title );

                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = originalPlaylist.description;
                        expander.category = originalPlaylist.category;
                        expander.author = originalPlaylist.author;
                        expander.artworkUrl = originalPlaylist.artworkUrl;
                        // The four arrays are passed in the same order as the setTracks
                        // parameters, and expand() builds the new playlist from them together with
                        // the metadata copied just above.
                        playlist = expander.setTracks(files, titles, descriptions, trackTypes).expand();
                    }
                }
            }

            // A cancel during expand() is caught here, so a partly expanded playlist is never
            // stored or broadcast.
            if (expander != null && expander.isCancelled() ) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService, loadedPlaylist and the broadcast carry the expanded playlist.
                AudioService.onPlaylistExpanded(playlist);

                Intent expandedIntent = new Intent();
                expandedIntent.setAction("com.welriro.alaash.Audioplayer_1591275402_5a40e09f82.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                loadedPlaylist = playlist;
                expandedIntent.putExtra("com.welriro.alaash.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcaster.sendBroadcast(expandedIntent);

                // Saving happens only after the expanded broadcast, so receivers learn of the
                // expansion even if the later save fails.
                if (saveAfter) {
                    savePlaylist(playlist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if ("com.welriro.alaash.Audioplayer_1591275402_5a40e09f82.PlaylistManager.action.SAVE".equals(action)) {
            // SAVING is set here before savePlaylist checks its inputs, so a null loadedPlaylist
            // moves the status from SAVING to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist, intent.getStringExtra("com.welriro.alaash.PlaylistManager.extra.FILENAME"));
        }
        else if ("com.welriro.alaash.Audioplayer_1591275402_5a40e09f82.PlaylistManager.action.CANCEL".equals(action)) {
            // handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
     * earlier job is still running on the worker thread. The CANCEL intent is still passed to
     * super and queued, but onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && "com.welriro.alaash.Audioplayer_1591275402_5a40e09f82.PlaylistManager.action.CANCEL".equals(intent.getAction()) ) {
            cancelled = true;

            if (playlistFile != null) {
                // Marking the loader's state as CANCELLED lets the running job see, through
                // isCancelled, that it was cancelled.
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf asks the service to stop once it can; onDestroy then cancels any loader or
            // expander that is still pending or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
