/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, choosing the job
 * by the intent's action string. Each step's status is kept in a volatile field and also written
 * to shared preferences under "STATUS", so other components can poll it through the static
 * readStatus helpers. The loaded or expanded playlist sits in a static field that EXPAND and SAVE
 * read and that LOAD and EXPAND replace. Outcomes are sent as local broadcasts. A CANCEL intent is
 * handled in onStartCommand on the main thread, and onHandleIntent checks the flags it sets once
 * its own work returns.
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

public class Audioplayer_1591275036_104fc309ba_PlaylistManager extends IntentService
{
    /**
     * Volatile because onStartCommand and onDestroy read or write it on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never reset in this class, so later LOAD or EXPAND work in
     * the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so the playlist outlives any one service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistLoader playlistIo;
    private volatile Playlist.PlaylistExpander expander;
    
    public Audioplayer_1591275036_104fc309ba_PlaylistManager() {
        super("Audioplayer_1591275036_104fc309ba_PlaylistManager");
    }
    
    /**
     * Builds an explicit LOAD intent for this service with a max age of 0, which turns off the
     * staleness check in loadPlaylist.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("com.welriro.alaash.Audioplayer_1591275036_104fc309ba.PlaylistManager.action.LOAD", null, context, Audioplayer_1591275036_104fc309ba_PlaylistManager.class);
        intent.putExtra("com.welriro.alaash.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.welriro.alaash.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns a playlist only when the read succeeds and is fresh enough, and only that path sets
     * FRESH and notifies AudioService. A cancel, a failed read or a stale file gives null. A
     * failed read leaves the status at the LOADING set by onHandleIntent.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        this.playlistIo = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.playlistIo != null) {
            try {
                // The clock is read before readFile, so a slow read does not add to the measured
                // age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.playlistIo.readFile(this, fileName);
                if (this.playlistIo.isCancelled()) {
                    return null;
                }
                if (this.playlistIo.isFailed()) {
                    return playlist;
                }
                // A max age of 0 or less disables the staleness check
                final long age = currentTimeMillis - this.playlistIo.savedTime;
                // Example: savedTime 1000, now 5000, maxAge 3000 gives age 4000, which is over the
                // limit, so the result is STALE and null. A savedTime later than now gives a
                // negative age, which also counts as stale.
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = this.playlistIo.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException ex) {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass of it.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Reads the persisted status rather than the field, so it works from any component. It returns
     * UNKNOWN when the key is absent, and valueOf throws IllegalArgumentException if the stored
     * string is not an enum name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.welriro.alaash.Audioplayer_1591275036_104fc309ba.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    /**
     * The same prefix begins the action and broadcast strings used in this class.
     */
    public static String getActionPrefix() {
        return "com.welriro.alaash.Audioplayer_1591275036_104fc309ba.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audioplayer_1591275036_104fc309ba_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * A null playlist or a null or empty file name is reported as ERROR_SAVING with an error
     * broadcast. Otherwise a loader wrapping the playlist writes it, and the method reports SAVED
     * plus PLAYLIST_SAVED, or ERROR_SAVING on IOException.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Storing the writer in playlistIo matters because onDestroy skips cancelling playlistIo
        // while the status is SAVING.
        this.playlistIo = new Playlist.PlaylistLoader(playlist);
        if (this.playlistIo == null) {
            return;
        }
        try {
            this.playlistIo.writeFile(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(fileName);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        }
    }
    
    /**
     * The field and the stored value change together. commit writes synchronously, so readStatus
     * elsewhere sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.storeStatus("STATUS", status);
    }
    
    private void broadcastPlaylistSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.welriro.alaash.Audioplayer_1591275036_104fc309ba.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welriro.alaash.PlaylistManager.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Every caller passes "STATUS" as the key.
     */
    private void storeStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.welriro.alaash.Audioplayer_1591275036_104fc309ba.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }
    
    /**
     * The STATUS extra is taken from the field, so callers set the status first, as each one does.
     * Null file name or id extras are left out.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.welriro.alaash.Audioplayer_1591275036_104fc309ba.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welriro.alaash.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.welriro.alaash.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.welriro.alaash.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audioplayer_1591275036_104fc309ba_PlaylistManager.currentPlaylist;
    }
    
    /**
     * Like the other helpers below, this checks the persisted value, which stays in preferences
     * after the service stops.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any broadcast. IntentService calls onHandleIntent only after onCreate.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A running or pending load is cancelled by setting its state directly. A save in progress
        // is left to finish so the file is not cut short.
        if (this.status != PlaylistStatus.SAVING && this.playlistIo != null && (this.playlistIo.isRunning() || this.playlistIo.isPending())) {
            this.playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        // LOAD marks LOADING first, so readStatus callers see the load as running before any file
        // access.
        if ("com.welriro.alaash.Audioplayer_1591275036_104fc309ba.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra("com.welriro.alaash.PlaylistManager.extra.FILENAME");
            // The one-day default applies only when the extra is absent; createLoadIntent
            // always passes 0.
            final long maxAge = intent.getLongExtra("com.welriro.alaash.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            // A missing or empty name fails at once with ERROR_LOADING, before loadPlaylist is
            // called.
            if (fileName == null || "".equals(fileName)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            final Playlist playlist = this.loadPlaylist(fileName, maxAge);
            // A cancel request or a cancelled loader or expander ends the load
            if (this.cancelled || (this.playlistIo != null && this.playlistIo.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            // A null result without a cancel means stale, not found, read error or failed read.
            // The STATUS extra tells receivers which case it was, and it shows LOADING for a
            // failed read.
            if (playlist == null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.welriro.alaash.Audioplayer_1591275036_104fc309ba.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.welriro.alaash.PlaylistManager.extra.STATUS", this.status.name());
                broadcastIntent.putExtra("com.welriro.alaash.PlaylistManager.extra.FILENAME", fileName);
                this.broadcaster.sendBroadcast(broadcastIntent);
                return;
            }
            if (playlist != null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.welriro.alaash.Audioplayer_1591275036_104fc309ba.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is replaced before the broadcast, so receivers that call
                // getCurrentPlaylist get the new one.
                Audioplayer_1591275036_104fc309ba_PlaylistManager.currentPlaylist = playlist;
                broadcastIntent.putExtra("com.welriro.alaash.PlaylistManager.extra.FILENAME", fileName);
                broadcastIntent.putExtra("com.welriro.alaash.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcaster.sendBroadcast(broadcastIntent);
            }
        }
        else if ("com.welriro.alaash.Audioplayer_1591275036_104fc309ba.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on the shared playlist. Its id is captured here so later error
            // broadcasts can name it.
            final Playlist currentPlaylist = Audioplayer_1591275036_104fc309ba_PlaylistManager.currentPlaylist;
            if (currentPlaylist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            final String playlistId = currentPlaylist.id;
            // An absent extra gives 0, which getStringArray rejects with
            // Resources.NotFoundException, so senders must supply all four ids.
            final int filesResId = intent.getIntExtra("com.welriro.alaash.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.welriro.alaash.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.welriro.alaash.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.welriro.alaash.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String fileName = intent.getStringExtra("com.welriro.alaash.PlaylistManager.extra.FILENAME");
            // Only an empty name turns saving off. A null name passes this test, and savePlaylist
            // then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.welriro.alaash.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist playlist;
            // A cancel that arrived before expansion starts stops the work before any resources
            // are read.
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, currentPlaylist.id);
                playlist = null;
                return;
            }
            else if (currentPlaylist == null) {
                playlist = null;
            }
            else {
                final Resources resources = this.getResources();
                if (resources != null) {
                    // Kept in a field so onStartCommand and onDestroy can cancel it from the main
                    // thread.
                    this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                    if (this.expander != null) {
                        // The four arrays go to setTracks in this order: files, titles,
                        // descriptions, track types.
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        final Playlist.PlaylistExpander expander = this.expander;
                        // The current playlist's description, author, artwork URL and category are
                        // copied onto the expander before expand runs.
                        expander.description = currentPlaylist.description;
                        expander.author = currentPlaylist.author;
                        expander.artworkUrl = currentPlaylist.artworkUrl;
                        expander.category = currentPlaylist.category;
                        playlist = expander.setTracks(files, titles, descriptions, trackTypes).expand();
                    }
                    else {
                        playlist = null;
                    }
                }
                else {
                    playlist = null;
                }
            }
            // A cancel that lands during setTracks or expand reports CANCELLED_EXPANDING, even if a
            // playlist was built.
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            // Null here means getResources returned null, the expander was null, or expand
            // produced nothing.
            if (playlist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            // EXPANDED is stored before AudioService is told and before the broadcast. The shared
            // playlist is replaced just ahead of the broadcast, for the same reason as in LOAD.
            this.setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.welriro.alaash.Audioplayer_1591275036_104fc309ba.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                Audioplayer_1591275036_104fc309ba_PlaylistManager.currentPlaylist = playlist;
                broadcastIntent.putExtra("com.welriro.alaash.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcaster.sendBroadcast(broadcastIntent);
            }
            // The save runs on the same worker thread after the broadcast, so the status moves
            // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
                this.savePlaylist(playlist, fileName);
            }
        }
        else if ("com.welriro.alaash.Audioplayer_1591275036_104fc309ba.PlaylistManager.action.SAVE".equals(action)) {
            // Saves whatever playlist is shared at this moment. If none is loaded, savePlaylist
            // turns this SAVING into ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(Audioplayer_1591275036_104fc309ba_PlaylistManager.currentPlaylist, intent.getStringExtra("com.welriro.alaash.PlaylistManager.extra.FILENAME"));
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && "com.welriro.alaash.Audioplayer_1591275036_104fc309ba.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistIo != null) {
                this.playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
