/*
 * Loads, expands and saves playlists on an IntentService worker thread, one queued intent at a
 * time, choosing the work by the intent action in onHandleIntent. Each step records a
 * PlaylistStatus both in the instance field and in private SharedPreferences, so the static
 * readStatus helpers can report progress to other components without a reference to the service.
 * Results go out as local broadcasts carrying the filename, the playlist id and, for failures, the
 * status name. The loaded or expanded playlist lives in a static field, and EXPAND and SAVE work
 * on whatever that field holds, so a successful load has to come first. Cancellation arrives
 * through onStartCommand, which sets flags on the current loader and expander and stops the
 * service.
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

import com.welriro.alaash.Playlist.PlaylistExpander;
import com.welriro.alaash.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591275346_3a47536373_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives any one service instance; it is written after a successful load or
   * expand and through setCurrentPlaylist, and read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;
  /**
   * Written on the worker thread and read by onDestroy on the main thread; volatile makes the
   * latest value visible there.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Kept in fields so onStartCommand and onDestroy can cancel the read or write in progress;
   * savePlaylist also stores its saver here.
   */
  private volatile PlaylistLoader loader;
  private volatile PlaylistExpander expander;
  /**
   * Set only by a CANCEL in onStartCommand and never reset, so once set every later LOAD on this
   * instance ends in CANCELLED_LOADING and every EXPAND in CANCELLED_EXPANDING.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  public Audioplayer_1591275346_3a47536373_PlaylistManager()
  {
    super("Audioplayer_1591275346_3a47536373_PlaylistManager");
  }

  /**
   * onHandleIntent falls back to a one-day maximum age only when the extra is absent, so intents
   * built here always accept any saved age.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.welriro.alaash.Audioplayer_1591275346_3a47536373.PlaylistManager.action.LOAD", null, context, Audioplayer_1591275346_3a47536373_PlaylistManager.class);
    intent.putExtra("com.welriro.alaash.PlaylistManager.extra.FILENAME", filename);
    // A max age of zero disables the staleness check
    intent.putExtra("com.welriro.alaash.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the file is stale, missing, unreadable, or when the read was cancelled or
   * failed; the status tells these cases apart. Example: with maxAge 86,400,000 (one day) and
   * savedTime 90,000,000 ms before now, thisAge exceeds maxAge and the result is STALE. A
   * savedTime in the future gives a negative age and is also STALE, while maxAge of zero or less
   * accepts any age.
   */
  private Playlist loadPlaylist(String inFileName, long maxAge)
  {
    Playlist playlist = null;
    this.loader = new PlaylistLoader();
    if (this.loader != null) {
      try {
        // Taken before readFile, so the time the read takes is not counted in the file's age.
        long now = System.currentTimeMillis();
        this.loader.readFile(this, inFileName);
        // A cancelled or failed read sets no status here, so the status stays LOADING and null is
        // returned.
        if (!this.loader.isCancelled() && !this.loader.isFailed()) {
          long thisAge = now - this.loader.savedTime;
          if ((maxAge > 0) && ((thisAge < 0) || (thisAge > maxAge))) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = this.loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService learns of the playlist here, before onHandleIntent updates
            // currentPlaylist and sends PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException ignored)     {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e)     {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the same preferences file persistStatus writes, giving UNKNOWN if nothing was stored
   * yet. Stored values always come from name(), so valueOf maps them back to the same constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.welriro.alaash.Audioplayer_1591275346_3a47536373.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  /**
   * Every action and broadcast action string in this class begins with this prefix; the extra keys
   * do not.
   */
  public static String getActionPrefix()
  {
    return "com.welriro.alaash.Audioplayer_1591275346_3a47536373.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Needs a non-null playlist and a non-empty filename; otherwise it reports ERROR_SAVING with an
   * error broadcast. The saver is stored as this.loader, so a CANCEL can mark it cancelled, while
   * onDestroy leaves it alone as long as the status is SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      PlaylistLoader saver = this.loader = new PlaylistLoader(playlist);
      if (saver != null)
      {
        try
        {
          saver.writeFile(this, filename);
          setStatus(PlaylistStatus.SAVED);
          // SAVED is persisted before the broadcast, so a receiver that calls readStatus sees the
          // final value.
          broadcastPlaylistSaved(filename);
        }
        catch (IOException e)
        {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    } else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * commit writes synchronously, so a readStatus call made right after this returns already sees
   * the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    persistStatus("STATUS", newStatus);
  }

  private void broadcastPlaylistSaved(String path)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.welriro.alaash.Audioplayer_1591275346_3a47536373.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.welriro.alaash.PlaylistManager.extra.FILENAME", path);
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void persistStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences("com.welriro.alaash.Audioplayer_1591275346_3a47536373.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString(key, status.name());
        edit.commit();
      }
    }
  }

  /**
   * Receivers learn which failure happened from the status name, so every caller sets the status
   * before calling this; filename and playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.welriro.alaash.Audioplayer_1591275346_3a47536373.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.welriro.alaash.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      broadcastIntent.putExtra("com.welriro.alaash.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra("com.welriro.alaash.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * The stored status stays as last written after the service stops, so these helpers report the
   * last recorded step rather than whether work is still running.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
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
    // Created before the framework delivers any intent, so every broadcast in this class can use
    // it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While saving, the write is left to finish so the file is not left half written; a pending or
    // running expansion is cancelled in every case.
    if (this.status != PlaylistStatus.SAVING) {
      if ((this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      {
        this.loader.state = PlaylistLoader.LoadState.CANCELLED;
      }
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Runs on the worker thread; intents queued behind this one wait until it returns.
    if (intent != null) {
      String action = intent.getAction();
      if ("com.welriro.alaash.Audioplayer_1591275346_3a47536373.PlaylistManager.action.LOAD".equals(action)) {
        // Persisted before the filename is checked, so isLoadingOrExpanding reports true for the
        // whole read.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.welriro.alaash.PlaylistManager.extra.FILENAME");
        long maxAge = intent.getLongExtra("com.welriro.alaash.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((filename != null) && (!"".equals(filename))) {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Cancellation wins over a result: a cancel that comes after the read still ends in
          // CANCELLED_LOADING and leaves currentPlaylist unchanged, even if AudioService was
          // already told of the playlist.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              // currentPlaylist is set before sendBroadcast, so receivers of PLAYLIST_LOADED can
              // fetch it with getCurrentPlaylist.
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.welriro.alaash.Audioplayer_1591275346_3a47536373.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(playlist);
              broadcastIntent.putExtra("com.welriro.alaash.PlaylistManager.extra.FILENAME", filename);
              broadcastIntent.putExtra("com.welriro.alaash.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(broadcastIntent);
            }
          } else {
            // Reached when no cancel happened but nothing was loaded; the status sent is
            // NOT_FOUND, STALE, ERROR_LOADING, or LOADING when the loader failed.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.welriro.alaash.Audioplayer_1591275346_3a47536373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.welriro.alaash.PlaylistManager.extra.STATUS", this.status.name());
            broadcastIntent.putExtra("com.welriro.alaash.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(broadcastIntent);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ("com.welriro.alaash.Audioplayer_1591275346_3a47536373.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion starts from the current playlist; with none loaded it goes straight to
        // ERROR_EXPANDING with no playlist id.
        Playlist originalPlaylist = currentPlaylist;
        if (originalPlaylist != null) {
          String playlistId = originalPlaylist.id;
          Playlist playlist = null;
          // All four ids must name string-array resources; getStringArray throws
          // Resources.NotFoundException for an id such as the default 0.
          int filesResId = intent.getIntExtra("com.welriro.alaash.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.welriro.alaash.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.welriro.alaash.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.welriro.alaash.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.welriro.alaash.PlaylistManager.extra.FILENAME");
          // A null filename passes the empty-string test, so with the flag set savePlaylist is
          // still called and reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) && (intent.getBooleanExtra("com.welriro.alaash.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          // An earlier CANCEL stops the work here, before any resources are read.
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylist.id);
            return;
          } else if (originalPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The expanded playlist keeps the original's id, title and metadata; only the tracks
              // come from the resource arrays.
              this.expander = new PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
              if (this.expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                PlaylistExpander playlistExpander = this.expander;
                playlistExpander.description = originalPlaylist.description;
                playlistExpander.author = originalPlaylist.author;
                playlistExpander.artworkUrl = originalPlaylist.artworkUrl;
                playlistExpander.category = originalPlaylist.category;
                playlistExpander = playlistExpander.setTracks(files, titles, descriptions, trackTypes);
                playlist = playlistExpander.expand();
              }
            }
          }
          // As with loading, a cancel during expansion wins even if a playlist was produced.
          if ((this.expander != null) && (this.expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // Called with the expanded playlist while currentPlaylist still points to the original.
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
              // currentPlaylist is replaced before sendBroadcast, so receivers of
              // PLAYLIST_EXPANDED fetch the expanded playlist.
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.welriro.alaash.Audioplayer_1591275346_3a47536373.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(playlist);
              broadcastIntent.putExtra("com.welriro.alaash.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(broadcastIntent);
            }
            // The save runs after the expanded broadcast, moving the status from EXPANDED to
            // SAVING and then to SAVED or ERROR_SAVING.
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
      } else if ("com.welriro.alaash.Audioplayer_1591275346_3a47536373.PlaylistManager.action.SAVE".equals(action)) {
        // Saves whatever currentPlaylist holds; with nothing loaded, savePlaylist reports
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(Audioplayer_1591275346_3a47536373_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.welriro.alaash.PlaylistManager.extra.FILENAME"));
      } else if ("com.welriro.alaash.Audioplayer_1591275346_3a47536373.PlaylistManager.action.CANCEL".equals(action)) {
      }
    }
  }

  /**
   * This runs on the main thread before the intent is queued, so a CANCEL takes effect while the
   * worker is still busy with earlier work. The CANCEL intent is still passed to super, and
   * stopSelf asks the framework to destroy the service, which runs onDestroy.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if ((intent != null) && ("com.welriro.alaash.Audioplayer_1591275346_3a47536373.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = PlaylistLoader.LoadState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
