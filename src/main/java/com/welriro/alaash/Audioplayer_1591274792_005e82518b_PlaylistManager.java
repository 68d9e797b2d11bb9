/*
 * An IntentService that loads playlists from files, expands the current playlist from string-array
 * resources, and saves it, reporting each outcome through local broadcasts. Every status change is
 * kept in a volatile field and also committed to SharedPreferences under "STATUS", so the static
 * helpers can read the last status from any context. A successful load or expansion makes the
 * result the static current playlist, which the expand and save actions then read. Cancel intents
 * are caught in onStartCommand on the main thread, which sets flags that the worker thread checks
 * after loading or expanding.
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
 * As an IntentService, intents are handled one at a time, in arrival order, on a single worker
 * thread, while onStartCommand and onDestroy run on the main thread.
 */
public class Audioplayer_1591274792_005e82518b_PlaylistManager extends IntentService {

   /*
    * Actions that can be passed to the service or broadcast by it
    */
   private final static String PACKAGE = 
         "com.welriro.alaash.Audioplayer_1591274792_005e82518b.PlaylistManager";
   /**
    * Full action and broadcast names are this prefix plus a suffix below; PACKAGE also names the
    * SharedPreferences file used for status.
    */
   private final static String ACTION_PREFIX = PACKAGE + ".";

   private final static String ACTION_LOAD = "action.LOAD";
   private final static String ACTION_EXPAND = "action.EXPAND";
   private final static String ACTION_SAVE = "action.SAVE";
   private final static String ACTION_CANCEL = "action.CANCEL";

   /**
    * Sent through LocalBroadcastManager, so only receivers in this process get them.
    */
   private final static String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
   private final static String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
   private final static String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
   private final static String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
   private final static String BROADCAST_ERROR = "broadcast.ERROR";

   /*
    * Attribute keys
    */
   private final static String EXTRA_FILENAME =
         "com.welriro.alaash.PlaylistManager.extra.FILENAME";

   /**
    * A value of zero or less turns the staleness check in loadPlaylist off.
    */
   private final static String EXTRA_MAX_AGE_MILLISECS =
         "com.welriro.alaash.PlaylistManager.extra.MAX_AGE_MILLISECS";

   private final static String EXTRA_PLAYLIST_ID =
         "com.welriro.alaash.PlaylistManager.extra.PLAYLIST_ID";

   /**
    * The four resource ids are read with a default of 0 and passed straight to getStringArray.
    */
   private final static String EXTRA_FILES_RES_ID =
         "com.welriro.alaash.PlaylistManager.extra.FILES_RES_ID";

   private final static String EXTRA_TITLES_RES_ID =
         "com.welriro.alaash.PlaylistManager.extra.TITLES_RES_ID";

   private final static String EXTRA_DESCRIPTIONS_RES_ID =
         "com.welriro.alaash.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

   private final static String EXTRA_TRACK_TYPES_RES_ID =
         "com.welriro.alaash.PlaylistManager.extra.TRACK_TYPES_RES_ID";

   private final static String EXTRA_SAVE_AFTER_EXPANDING =
         "com.welriro.alaash.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   /**
    * Carries PlaylistStatus.name() in error and not-loaded broadcasts.
    */
   private final static String EXTRA_STATUS =
         "com.welriro.alaash.PlaylistManager.extra.STATUS";

   /*
    * Local, volatile state
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Volatile because onStartCommand and onDestroy reach these from the main thread while
    * onHandleIntent uses them on the worker thread.
    */
   private volatile Playlist.PlaylistLoader playlistLoader;
   private volatile Playlist.PlaylistExpander playlistExpander;

   /**
    * Assigned in onCreate; every broadcast method depends on it.
    */
   private LocalBroadcastManager broadcaster;

   public Audioplayer_1591274792_005e82518b_PlaylistManager() {
      super("Audioplayer_1591274792_005e82518b_PlaylistManager");
   }

   /*
    * Currently loaded Playlist
    */
   private static Playlist currentPlaylist = null;
   /**
    * Static, so the current playlist is shared by all instances and outlives a destroyed service
    * within the same process.
    */
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }
   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /*
    * Last known status of the playlist manager
    */
   static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
      // Returns UNKNOWN when no status has been stored; stored values come from saveStatus via
      // name(), so valueOf maps them back to the same constant.
      PlaylistStatus returnVal = PlaylistStatus.UNKNOWN;
      SharedPreferences sharedPreferences =
            contextWrapper.getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
      if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
         returnVal = PlaylistStatus.valueOf(sharedPreferences.getString(
               "STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return returnVal;
   }

   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus status = loadStatus(contextWrapper);
      return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING counts as both loading and saving, because an expansion may end with a save.
    */
   static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus status = loadStatus(contextWrapper);
      return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding(ContextWrapper contextWrapper) {
      return PlaylistStatus.EXPANDING == loadStatus(contextWrapper);
   }

   /*
    * Prefix of the actions handled and broadcast by this service
    */
   public static String getActionPrefix() {
      return ACTION_PREFIX;
   }

   /*
    * Create an Intent that loads the playlist stored in the given file.
    */
   static Intent createLoadIntent(Context context, String filename) {
      // An explicit intent aimed at this service; max age 0 disables the staleness check, unlike
      // the default used when the extra is absent.
      Intent returnVal = new Intent(
            getActionPrefix() + ACTION_LOAD, null, context, Audioplayer_1591274792_005e82518b_PlaylistManager.class
      );
      returnVal.putExtra(EXTRA_FILENAME, filename);
      returnVal.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
      return returnVal;
   }

   /*
    * Set status and save it to persistence
    */
   private void setStatus(PlaylistStatus newStatus) {
      // The field feeds the broadcasts, and the preference feeds the static status helpers.
      status = newStatus;
      saveStatus("STATUS", status);
   }

   /*
    * Store status using persistence layer
    */
   private void saveStatus(String key, PlaylistStatus status) {
      SharedPreferences sharedPreferences = getSharedPreferences(
            PACKAGE, MODE_PRIVATE);
      if (sharedPreferences != null) {
         SharedPreferences.Editor editor = sharedPreferences.edit();
         if (editor != null) {
            editor.putString(key, status.name());
            // commit writes synchronously, so a loadStatus call made after setStatus returns sees
            // the new value.
            editor.commit();
         }
      }
   }

   /*
    * Do the actual Playlist loading
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

      // Returns null on cancellation, read failure, staleness or an exception; only a successful
      // build sets FRESH. On cancellation or failure the status stays as the caller left it,
      // normally LOADING.
      Playlist returnVal = null;

      playlistLoader = new Playlist.PlaylistLoader();
      if (playlistLoader == null) {
         return returnVal;
      }

      try {
         /*
          * Load Playlist from file
          */
         long currentTimeMillis = System.currentTimeMillis();
         playlistLoader.readFile(this, filename);
         if (playlistLoader.isCancelled()) {
            return returnVal;
         }

         if (playlistLoader.isFailed()) {
            return returnVal;
         }

         /*
          * Check if the playlist is not too old
          */
         long playlistAgeInMillisec = 
            currentTimeMillis - playlistLoader.savedTime;
         if (maxAgeMillisecs > 0 &&
             (playlistAgeInMillisec < 0 || playlistAgeInMillisec > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
            return returnVal;
         }

         /*
          * Build the Playlist from the loaded data
          */
         returnVal = playlistLoader.getPlaylist(this);

         /*
          * Update the status
          */
         setStatus(PlaylistStatus.FRESH);
         // AudioService is told before any broadcast; currentPlaylist is set afterwards, in
         // broadcastPlaylistLoaded.
         AudioService.onPlaylistLoaded(returnVal);

      } catch (FileNotFoundException e) {
         setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_LOADING);
      }
      return returnVal;
   }

   /*
    * Save the Playlist to the given file
    */
   private void savePlaylist(Playlist playlist, String filename) {

      // A null playlist or a null or empty filename ends in ERROR_SAVING without touching the file
      // system.
      if (playlist == null ||
          filename == null || "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }

      setStatus(PlaylistStatus.SAVING);

      // The writer is stored in the shared field; onDestroy leaves it alone while the status is
      // SAVING, so destroying the service does not cancel a write.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader == null) {
         return;
      }

      try {
         playlistLoader.writeFile(this, filename);
         setStatus(PlaylistStatus.SAVED);
         broadcastPlaylistSaved(filename);

      } catch (IOException e) {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   @Override
   public void onCreate() {
      super.onCreate();
      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // While saving, the loader is not marked cancelled; otherwise a running load is stopped, and
      // any pending or running expansion is cancelled.
      if (status != PlaylistStatus.SAVING &&
          playlistLoader != null &&
          playlistLoader.isRunning()) {
         playlistLoader.state =
            Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (playlistExpander != null &&
          (playlistExpander.isPending() ||
          playlistExpander.isRunning())) {
         playlistExpander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      // A null intent is ignored without changing the status.
      if (intent == null) {
         return;
      }

      final String action = intent.getAction();

      /*
       * Invoked as part of creating an Intent
       */
      if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
         // LOADING is set before the filename is checked, so an empty name passes briefly through
         // LOADING before ERROR_LOADING.
         setStatus(PlaylistStatus.LOADING);
         final String filename =
               intent.getStringExtra(EXTRA_FILENAME);
         // When the extra is absent, the default is one day, 86,400,000 ms.
         final long maxAgeMillisecs = intent.getLongExtra(
               EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
         if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
         }

         Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
         // Cancellation wins over the result: even a playlist that loaded fully is reported as
         // CANCELLED_LOADING, and it is neither broadcast nor made current.
         if (cancelled ||
             (playlistLoader != null && playlistLoader.isCancelled()) ||
             (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
         }

         if (playlist != null) {
            broadcastPlaylistLoaded(filename, playlist);
         } else {
            broadcastPlaylistNotLoaded(filename);
         }
         return;
      }

      if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
         setStatus(PlaylistStatus.EXPANDING);
         // Read once into a local, so a later change to currentPlaylist does not affect this
         // expansion.
         Playlist loadedPlaylist = currentPlaylist;
         if (loadedPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
         }
         String playlistId = loadedPlaylist.id;
 
         final int audioFilesArrayResId = intent.getIntExtra(
               EXTRA_FILES_RES_ID, 0);
         final int audioTitlesArrayResId = intent.getIntExtra(
               EXTRA_TITLES_RES_ID, 0);
         final int audioDescriptionsArrayResId = intent.getIntExtra(
               EXTRA_DESCRIPTIONS_RES_ID, 0);
         final int audioTrackTypesArrayResId = intent.getIntExtra(
               EXTRA_TRACK_TYPES_RES_ID, 0);
         final String filename = intent.getStringExtra(EXTRA_FILENAME);
         // An empty filename turns saving off, but a null one passes this test because
         // "".equals(null) is false; savePlaylist then rejects it with ERROR_SAVING after the
         // expansion has been broadcast.
         final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
               EXTRA_SAVE_AFTER_EXPANDING, false);

         Playlist expandedPlaylist = null;

         String[] files = null;
         String[] titles = null;
         String[] descriptions = null;
         String[] trackTypes = null;
         // Checked before any resources are read, so a cancel that arrived earlier skips the
         // expansion work.
         if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loadedPlaylist.id);
            return;
         } else if (loadedPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
               playlistExpander =
                  new Playlist.PlaylistExpander(
                  loadedPlaylist.id, loadedPlaylist.title
               );
               if (playlistExpander != null) {
                  files = resources.getStringArray(audioFilesArrayResId);
                  titles = resources.getStringArray(audioTitlesArrayResId);
                  descriptions = resources.getStringArray(audioDescriptionsArrayResId);
                  trackTypes = resources.getStringArray(audioTrackTypesArrayResId);

                  // The expanded playlist keeps the loaded playlist's metadata; only the tracks
                  // come from the resource arrays.
                  playlistExpander.description = loadedPlaylist.description;
                  playlistExpander.artworkUrl = loadedPlaylist.artworkUrl;
                  playlistExpander.author = loadedPlaylist.author;
                  playlistExpander.category = loadedPlaylist.category;

                  // setTracks returns the expander, so expand runs on the same object that
                  // onStartCommand can cancel.
                  expandedPlaylist =
                     playlistExpander.setTracks(files, titles,
                     descriptions, trackTypes).expand();
               }
            }
         }
         // A second check covers a cancel that arrived while expand was running.
         if (playlistExpander != null &&
             playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
         }

         if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the expanded playlist. broadcastPlaylistExpanded then makes it
            // current.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            broadcastPlaylistExpanded(expandedPlaylist);
            // The save runs inside the same intent, so the status moves from EXPANDED to SAVING
            // and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
               savePlaylist(expandedPlaylist, filename);
            }
         } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
         }
         return;
      }

      if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
         // savePlaylist sets SAVING again, or ERROR_SAVING at once if there is no current playlist
         // or no filename.
         setStatus(PlaylistStatus.SAVING);
         final String filename = intent.getStringExtra(EXTRA_FILENAME);
         savePlaylist(currentPlaylist, filename);
         return;
      }

      if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
         // Cancelling is handled in onStartCommand()
         return;
      }
   }

   /**
    * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
    */
   private volatile boolean cancelled;
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Runs before the intent is queued, so a cancel reaches work already in progress instead of
      // waiting behind it; the cancel intent is still passed to super and later reaches
      // onHandleIntent as a no-op.
      if (intent != null && (getActionPrefix() + ACTION_CANCEL).equals(intent.getAction())) {
         cancelled = true;
         if (playlistLoader != null) {
            playlistLoader.state =
               Playlist.PlaylistLoader.LoadState.CANCELLED;
         }
         if (playlistExpander != null) {
            playlistExpander.cancel();
         }
         stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * The status name always comes from the current field; the filename and playlist id are added
    * only when they are non-null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent localIntent = new Intent();
      localIntent.setAction(getActionPrefix()+BROADCAST_ERROR);
      localIntent.addCategory(Intent.CATEGORY_DEFAULT);
      localIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         localIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcaster.sendBroadcast(localIntent);
   }

   private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
      if (playlist != null) {
         Intent localIntent = new Intent();
         localIntent.setAction(getActionPrefix()+BROADCAST_PLAYLIST_LOADED);
         localIntent.addCategory(Intent.CATEGORY_DEFAULT);
         // The broadcast carries only the filename and id; receivers fetch the playlist itself
         // through getCurrentPlaylist.
         currentPlaylist = playlist;
         localIntent.putExtra(EXTRA_FILENAME, filename);
         localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
         broadcaster.sendBroadcast(localIntent);
      }
   }

   private void broadcastPlaylistExpanded(Playlist playlist) {
      if (playlist != null) {
         Intent localIntent = new Intent();
         localIntent.setAction(getActionPrefix()+BROADCAST_PLAYLIST_EXPANDED);
         localIntent.addCategory(Intent.CATEGORY_DEFAULT);
         // Makes the expanded playlist current, so a following save action writes the expanded
         // version.
         currentPlaylist = playlist;
         localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
         broadcaster.sendBroadcast(localIntent);
      }
   }

   private void broadcastPlaylistNotLoaded(String filename) {
      Intent localIntent = new Intent();
      localIntent.setAction(getActionPrefix()+BROADCAST_PLAYLIST_NOT_LOADED);
      localIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status tells receivers why loading failed, for example NOT_FOUND, STALE,
      // ERROR_LOADING, or LOADING when the read itself failed.
      localIntent.putExtra(EXTRA_STATUS, status.name());
      localIntent.putExtra(EXTRA_FILENAME, filename);
      broadcaster.sendBroadcast(localIntent);
   }

   private void broadcastPlaylistSaved(String filename) {
      Intent localIntent = new Intent();
      localIntent.setAction(getActionPrefix()+BROADCAST_PLAYLIST_SAVED);
      localIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Sent only after writeFile returns without throwing.
      localIntent.putExtra(EXTRA_FILENAME, filename);
      broadcaster.sendBroadcast(localIntent);
   }
}
