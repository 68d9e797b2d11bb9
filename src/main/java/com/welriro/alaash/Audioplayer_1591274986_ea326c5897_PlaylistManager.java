/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, reporting each outcome through local broadcasts and a status name kept in private
 * SharedPreferences. LOAD reads a file through a Playlist.PlaylistLoader and checks its saved time
 * against a maximum age; on success it stores the result in the static currentPlaylist and tells
 * AudioService. EXPAND builds a fuller playlist from currentPlaylist plus four string-array
 * resources, replaces currentPlaylist with it, and can then save it. SAVE writes currentPlaylist
 * to a file. CANCEL is acted on in onStartCommand on the main thread, setting flags that the
 * worker checks after each long step.
 */
package com.welriro.alaash;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591274986_ea326c5897_PlaylistManager extends IntentService {
   /**
    * Written by the worker thread and read on the main thread by onStartCommand and onDestroy,
    * which mark it cancelled; volatile so those threads see the latest loader.
    */
   private volatile Playlist.PlaylistLoader fileStore;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set only by a CANCEL intent in onStartCommand; the LOAD and EXPAND branches check it.
    */
   private volatile boolean cancelled;
   /**
    * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it
    * for their STATUS extra.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private LocalBroadcastManager broadcastManager;
   /**
    * Static, so it outlives one service instance and is shared with callers through
    * getCurrentPlaylist and setCurrentPlaylist; EXPAND and SAVE both start from it.
    */
   private static Playlist currentPlaylist;

   /**
    * Passes a max age of 0, which turns off the age check in loadPlaylist because that check needs
    * maxAge > 0; a LOAD intent without this extra gets one day instead.
    */
   static Intent createLoadIntent(Context ctx, String filename) {
      Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, ctx, Audioplayer_1591274986_ea326c5897_PlaylistManager.class);
      intent.putExtra("com.welriro.alaash.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.welriro.alaash.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   public Audioplayer_1591274986_ea326c5897_PlaylistManager() {
      super("Audioplayer_1591274986_ea326c5897_PlaylistManager");
   }

   /**
    * Returns null unless the read completes without cancel or failure and the file is fresh.
    * Example: maxAge 86,400,000 and savedTime 90,000,000 ms before start gives age 90,000,000 >
    * maxAge, so STALE and null; an age below 0 is also STALE. When the loader reports cancel or
    * failure without throwing, the status stays LOADING as set by the caller.
    */
   private Playlist loadPlaylist(String filename, long maxAge) {
      Playlist playlist = null;
      this.fileStore = new Playlist.PlaylistLoader();
      if(this.fileStore != null) {
         try {
            long startTime = System.currentTimeMillis();
            this.fileStore.readFile(this, filename);
            if(!this.fileStore.isCancelled() && !this.fileStore.isFailed()) {
               // Age is measured from the time taken before readFile, so time spent reading does
               // not count toward it.
               long age = startTime - this.fileStore.savedTime;
               if(maxAge > 0L && (age < 0L || age > maxAge)) {
                  this.setStatus(PlaylistStatus.STALE);
               } else {
                  playlist = this.fileStore.getPlaylist(this);
                  this.setStatus(PlaylistStatus.FRESH);
                  // AudioService hears of the playlist before onHandleIntent stores it in
                  // currentPlaylist and sends the loaded broadcast.
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
         } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so it must be caught first to be told apart
            // as NOT_FOUND.
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Returns UNKNOWN when no status has been stored yet. The stored string always comes from
    * persistStatus via name(), so valueOf maps it back to the same constant.
    */
   static PlaylistStatus readStatus(ContextWrapper cw) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      // The preferences file name is the action prefix without its trailing dot.
      SharedPreferences prefs = cw.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
      if(prefs != null && prefs.contains("STATUS")) {
         status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   /**
    * The prefix ends with a dot so action and broadcast names can be appended to it directly.
    */
   public static String getActionPrefix() {
      return "com.welriro.alaash.Audioplayer_1591274986_ea326c5897.PlaylistManager.";
   }

   /**
    * Lets other code seed the playlist that a later EXPAND or SAVE works on.
    */
   static void setCurrentPlaylist(Playlist currentPlaylist) {
      Audioplayer_1591274986_ea326c5897_PlaylistManager.currentPlaylist = currentPlaylist;
   }

   /**
    * A null playlist or a null or empty filename fails at once with ERROR_SAVING; the error
    * broadcast carries the filename only when it is not null. SAVING is set before the write so
    * onDestroy leaves the running loader alone.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if(playlist == null || filename == null || "".equals(filename)) {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(filename, null);
         return;
      }

      this.setStatus(PlaylistStatus.SAVING);
      this.fileStore = new Playlist.PlaylistLoader(playlist);
      if(this.fileStore != null) {
         try {
            this.fileStore.writeFile(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
         }
      }

   }

   /**
    * Every status change is committed to preferences as well, so readStatus in other components
    * sees it as soon as this returns.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      this.persistStatus("STATUS", status);
   }

   private void broadcastPlaylistSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.welriro.alaash.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * commit() writes synchronously; this blocks the calling thread, which for every caller here is
    * the worker thread.
    */
   private void persistStatus(String name, PlaylistStatus status) {
      SharedPreferences prefs = this.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
      if(prefs != null) {
         Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString(name, status.name());
            editor.commit();
         }
      }

   }

   /**
    * The STATUS extra is the current status, so each caller sets the failure status before
    * calling; the filename and playlist ID extras are added only when not null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(getActionPrefix() + "broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.welriro.alaash.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         intent.putExtra("com.welriro.alaash.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         intent.putExtra("com.welriro.alaash.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * Reads the persisted status, so it reflects the last value any instance of this service
    * committed.
    */
   static boolean isExpanding(ContextWrapper context) {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING counts as loading here and as saving in isSaving, since an expansion can end in a
    * save.
    */
   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * Every broadcast goes through this LocalBroadcastManager, so it must be set before any intent
    * is handled.
    */
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   /**
    * A loader is cancelled only when no save is under way, so a file being written is not cut
    * short; a running expander is cancelled in every case.
    */
   public void onDestroy() {
      if(this.status != PlaylistStatus.SAVING && this.fileStore != null && (this.fileStore.isRunning() || this.fileStore.isPending())) {
         this.fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   /**
    * Runs on the worker thread; each branch sets its starting status first so readers of the
    * preferences see the work as busy.
    */
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         Playlist expanded;
         Intent broadcastIntent;
         if((getActionPrefix() + "action.LOAD").equals(intent.getAction())) {
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.welriro.alaash.PlaylistManager.extra.FILENAME");
            // Defaults to one day when the extra is absent; createLoadIntent always sends 0.
            final long maxAge = intent.getLongExtra("com.welriro.alaash.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(filename != null && !"".equals(filename)) {
               Playlist loaded = this.loadPlaylist(filename, maxAge);
               // Checked after the load because a CANCEL can arrive while readFile runs;
               // cancellation then wins and any loaded playlist is dropped. An expander left from
               // an earlier EXPAND also counts.
               if(this.cancelled || this.fileStore != null && this.fileStore.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
                  return;
               }

               if(loaded != null) {
                  if(loaded != null) {
                     broadcastIntent = new Intent();
                     broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // currentPlaylist is replaced only when a load succeeds.
                     currentPlaylist = loaded;
                     broadcastIntent.putExtra("com.welriro.alaash.PlaylistManager.extra.FILENAME", filename);
                     broadcastIntent.putExtra("com.welriro.alaash.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                     this.broadcastManager.sendBroadcast(broadcastIntent);
                  }

                  return;
               }

               // Carries the status so receivers can tell STALE from NOT_FOUND or ERROR_LOADING.
               broadcastIntent = new Intent();
               broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               broadcastIntent.putExtra("com.welriro.alaash.PlaylistManager.extra.STATUS", this.status.name());
               broadcastIntent.putExtra("com.welriro.alaash.PlaylistManager.extra.FILENAME", filename);
               this.broadcastManager.sendBroadcast(broadcastIntent);
               return;
            }

            // Reached when the filename extra is null or empty.
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(filename, null);
            return;
         }

         // Needs currentPlaylist set by an earlier LOAD or setCurrentPlaylist; without it the
         // result is ERROR_EXPANDING with no playlist ID.
         if((getActionPrefix() + "action.EXPAND").equals(intent.getAction())) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist basic = currentPlaylist;
            expanded = null;
            if(basic != null) {
               final String id = basic.id;
               // Each resource ID is 0 when its extra is absent.
               final int filesResId = intent.getIntExtra("com.welriro.alaash.PlaylistManager.extra.FILES_RES_ID", 0);
               final int titlesResId = intent.getIntExtra("com.welriro.alaash.PlaylistManager.extra.TITLES_RES_ID", 0);
               final int descriptionsResId = intent.getIntExtra("com.welriro.alaash.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               final int trackTypesResId = intent.getIntExtra("com.welriro.alaash.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               final String filename = intent.getStringExtra("com.welriro.alaash.PlaylistManager.extra.FILENAME");
               // Saving happens only when asked for and the filename is not empty; a null filename
               // with the flag set reaches savePlaylist, which reports ERROR_SAVING.
               final boolean saveAfterExpansion = "".equals(filename)?false:intent.getBooleanExtra("com.welriro.alaash.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, basic.id);
                  return;
               } else if(basic != null) {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     // Kept in the field so onStartCommand and onDestroy can cancel it while
                     // expand() runs; the new playlist takes its ID, title and other metadata from
                     // the basic one.
                     this.expander = new Playlist.PlaylistExpander(basic.id, basic.title);
                     if(this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander playlistExpander = this.expander;
                        playlistExpander.description = basic.description;
                        playlistExpander.artworkUrl = basic.artworkUrl;
                        playlistExpander.author = basic.author;
                        playlistExpander.category = basic.category;
                        expanded = playlistExpander.setTracks(files, titles, descriptions, trackTypes).expand();
                     }
                  }
               }

               // Checked after expand() so a cancelled expansion is reported as
               // CANCELLED_EXPANDING and its result is discarded.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, id);
                  return;
               }

               if(expanded != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // AudioService is given the expanded playlist, before currentPlaylist is
                  // replaced by it.
                  AudioService.onPlaylistExpanded(expanded);
                  if(expanded != null) {
                     broadcastIntent = new Intent();
                     broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = expanded;
                     broadcastIntent.putExtra("com.welriro.alaash.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     this.broadcastManager.sendBroadcast(broadcastIntent);
                  }

                  // The save runs after the expanded broadcast, so the status moves from EXPANDED
                  // to SAVING and then to SAVED or ERROR_SAVING.
                  if(saveAfterExpansion) {
                     this.savePlaylist(expanded, filename);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, id);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }

            return;
         }

         // savePlaylist sets SAVING again or replaces it with ERROR_SAVING when its arguments are
         // rejected.
         if((getActionPrefix() + "action.SAVE").equals(intent.getAction())) {
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.welriro.alaash.PlaylistManager.extra.FILENAME"));
            return;
         }

         if((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            // Cancellation is handled in onStartCommand.
         }
      }

   }

   /**
    * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes effect
    * while the worker is still busy; the intent is still passed on and onHandleIntent does nothing
    * with it.
    */
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
         this.cancelled = true;
         // Setting the state directly makes the loader's isCancelled checks, and the check after
         // loadPlaylist, see the cancel.
         if(this.fileStore != null) {
            this.fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         this.stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
