/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome to in-process listeners through local broadcasts. A load reads a saved
 * playlist file and keeps it only if it is not older than a maximum age, then makes it the shared
 * current playlist. An expand builds a new playlist from the current one plus four string-array
 * resources, and can save it afterward; a save writes the current playlist to a file. Every status
 * change goes both to a field and to private shared preferences, so other components can poll
 * progress through the static status helpers. A cancel request is caught in onStartCommand, which
 * marks the running loader or expander cancelled and stops the service.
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

public class Audioplayer_1591274724_fbac206d40_PlaylistManager extends IntentService {

  private static final String PKG = "com.welriro.alaash";
  /**
   * Besides prefixing the action and broadcast names, this string names the shared preferences
   * file that holds the status.
   */
  private static final String PCKG = "com.welriro.alaash.Audioplayer_1591274724_fbac206d40.PlaylistManager";
  private static final String ACTION_LOAD = PCKG + ".action.LOAD";
  private static final String ACTION_SAVE = PCKG + ".action.SAVE";
  private static final String ACTION_CANCEL = PCKG + ".action.CANCEL";
  private static final String ACTION_EXPAND = PCKG + ".action.EXPAND";
  private static final String BROADCAST_LOADED = PCKG + ".broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_NOT_LOADED = PCKG + ".broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_SAVED = PCKG + ".broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_EXPANDED = PCKG + ".broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR = PCKG + ".broadcast.ERROR";
  static final String EXTRA_FILENAME = PKG + ".PlaylistManager.extra.FILENAME";
  static final String EXTRA_PLAYLIST_ID = PKG + ".PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = PKG + ".PlaylistManager.extra.STATUS";
  private static final String STATUS_KEY = "STATUS";
  private static final String EXTRA_MAX_AGE_MILLISECS = PKG + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = PKG + ".PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = PKG + ".PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = PKG + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = PKG + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = PKG + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * Static, so it outlives a service instance and is shared with callers of getCurrentPlaylist; it
   * is replaced only after a successful load or expand.
   */
  private static Playlist currentPlaylist;
  /**
   * These fields are volatile because onStartCommand and onDestroy read them on the main thread
   * while onHandleIntent writes them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader playlistStore;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  /**
   * broadcastError reads this field for EXTRA_STATUS, so setStatus must run before each error
   * broadcast.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  public Audioplayer_1591274724_fbac206d40_PlaylistManager() {
    super("Audioplayer_1591274724_fbac206d40_PlaylistManager");
  }

  public static String getPrefix() {
    return "com.welriro.alaash.Audioplayer_1591274724_fbac206d40.PlaylistManager.";
  }

  /**
   * A maximum age of 0 accepts a saved playlist of any age; without this extra, onHandleIntent
   * would fall back to one day.
   */
  static Intent newLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591274724_fbac206d40_PlaylistManager.class);

    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null when the file is missing, unreadable, too old, or the loader ends cancelled or
   * failed; in the last case the status is left as the caller's LOADING. Example: savedTime 1000,
   * now 5000, maxAge 3000 gives age 4000, so the result is STALE and null.
   */
  private Playlist loadPlaylist(String playlistFile, long maxAgeMillis) {
    Playlist playlist = null;

    playlistStore = new Playlist.PlaylistLoader();
    if (playlistStore == null) {
      return playlist;
    }
    try {
      // The time is taken before the read, so the read's own duration does not add to the computed
      // age.
      long now = System.currentTimeMillis();
      playlistStore.readFile(this, playlistFile);
      if (playlistStore.isCancelled() || playlistStore.isFailed()) {
        return playlist;
      }
      long age = now - playlistStore.savedTime;
      // A non-positive maximum age accepts a playlist of any age.
      if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis))) {
        playlist = playlistStore.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // The service is notified here, but currentPlaylist is set only later by onHandleIntent.
        AudioService.onPlaylistLoaded(playlist);
      } else {
        setStatus(PlaylistStatus.STALE);
      }
    } catch (FileNotFoundException fnf) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException ioex) {
      ioex.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Returns UNKNOWN when no status has been stored; a stored name that matches no constant makes
   * valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences(PCKG, Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains(STATUS_KEY))) {
      status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper wrapper) {
    PlaylistStatus status = readStatus(wrapper);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus status = readStatus(wrapper);
    return (status == PlaylistStatus.LOADING)
        || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus status = readStatus(wrapper);
    return (status == PlaylistStatus.SAVING)
        || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader in use for a save is left alone, so a write in progress is not marked cancelled
    // when the service is destroyed.
    if ((this.status != PlaylistStatus.SAVING) && (playlistStore != null) && ((playlistStore.isRunning()) || (playlistStore.isPending()))) {
      playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Invalid input yields ERROR_SAVING plus an error broadcast that carries the filename, which may
   * be null; otherwise the status moves SAVING, then SAVED or ERROR_SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist == null)
        || (filename == null)
        || ("".equals(filename))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Replacing playlistStore makes this writer the object that a later cancel request marks,
    // though onDestroy skips it while the status is SAVING.
    playlistStore = new Playlist.PlaylistLoader(playlist);
    if (playlistStore == null) {
      return;
    }
    try {
      playlistStore.writeFile(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    } catch (IOException ioex) {
      ioex.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;
    saveStatus(STATUS_KEY, newStatus);
  }

  private void saveStatus(String key, PlaylistStatus newStatus) {
    SharedPreferences preferences = getSharedPreferences(PCKG, Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor prefEditor = preferences.edit();
      if (prefEditor != null) {
        prefEditor.putString(key, newStatus.name());
        // commit writes synchronously, so a readStatus call from another thread right after sees
        // the new value.
        prefEditor.commit();
      }
    }
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent saved = new Intent();
    saved.setAction(BROADCAST_SAVED);
    saved.addCategory(Intent.CATEGORY_DEFAULT);
    saved.putExtra(EXTRA_FILENAME, filename);
    this.broadcastManager.sendBroadcast(saved);
  }

  /**
   * Null arguments are left out rather than stored as null extras.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent error = new Intent();
    error.setAction(BROADCAST_ERROR);
    error.addCategory(Intent.CATEGORY_DEFAULT);
    error.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null) {
      error.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    this.broadcastManager.sendBroadcast(error);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // The default is one day, 86,400,000 ms.
      long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
      if ((filename == null)
          || ("".equals(filename))) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }

      Playlist playlist = loadPlaylist(filename, maxAgeMillis);
      // Cancellation takes precedence over the result: even a loaded playlist is then reported as
      // CANCELLED_LOADING and not made current.
      if ((this.cancelled)
          || ((this.playlistStore != null) && (this.playlistStore.isCancelled()))
          || ((this.expander != null) && (this.expander.isCancelled()))) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
      } else if (playlist == null) {
        // The status extra lets receivers tell NOT_FOUND, STALE, ERROR_LOADING, or a loader that
        // ended cancelled or failed, which leaves LOADING.
        Intent notLoaded = new Intent();
        notLoaded.setAction(BROADCAST_NOT_LOADED);
        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        notLoaded.putExtra(EXTRA_STATUS, this.status.name());
        notLoaded.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(notLoaded);
      } else if (playlist != null) {
        Intent loaded = new Intent();
        loaded.setAction(BROADCAST_LOADED);
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before the broadcast so receivers calling getCurrentPlaylist see the new playlist.
        currentPlaylist = playlist;
        loaded.putExtra(EXTRA_FILENAME, filename);
        loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcastManager.sendBroadcast(loaded);
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);

      Playlist playlist = getCurrentPlaylist();
      if (playlist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = playlist.id;

      // A missing extra defaults to 0, which getStringArray rejects with
      // Resources.NotFoundException, so callers must supply all four array ids.
      int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // An empty filename turns saving off, but a null filename passes this test and savePlaylist
      // then reports ERROR_SAVING.
      boolean saveAfter = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

      Playlist newPlaylist = null;
      // The cancelled flag is set by onStartCommand and never cleared, so once set, every later
      // expand in this service instance stops here.
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      } else if (playlist != null) {
        Resources res = getResources();
        if (res != null) {
          this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
          if (this.expander != null) {
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(trackTypesResId);

            this.expander.author = playlist.author;
            this.expander.description = playlist.description;
            this.expander.artworkUrl = playlist.artworkUrl;
            this.expander.category = playlist.category;
            newPlaylist = this.expander.setTracks(files, titles, descriptions, types).expand();
          }
        }
      }

      // A cancelled expander is reported as cancellation even when it returned a playlist.
      if ((this.expander != null) && (this.expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
      } else if (newPlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      } else {
        setStatus(PlaylistStatus.EXPANDED);
        // The audio service is told before currentPlaylist changes and before the broadcast goes
        // out.
        AudioService.onPlaylistExpanded(newPlaylist);
        if (newPlaylist != null) {
          Intent expanded = new Intent();
          expanded.setAction(BROADCAST_EXPANDED);
          expanded.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = newPlaylist;
          expanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
          this.broadcastManager.sendBroadcast(expanded);
        }
        if (saveAfter) {
          // Runs on the same worker thread after the EXPANDED broadcast, so the status moves on to
          // SAVING, then SAVED or ERROR_SAVING.
          savePlaylist(newPlaylist, filename);
        }
      }
    } else if (ACTION_SAVE.equals(action)) {
      // If currentPlaylist is null, savePlaylist at once replaces this with ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(currentPlaylist, filename);
    } else if (ACTION_CANCEL.equals(action)) {
      // Cancellation is handled in onStartCommand.
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread, so a cancel takes effect while an earlier intent is
    // still being handled; the cancel intent is still passed to super and reaches onHandleIntent,
    // where it does nothing.
    if ((intent != null)
        && (ACTION_CANCEL.equals(intent.getAction()))) {
      this.cancelled = true;
      if (playlistStore != null) {
        playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
