/*
 * Runs playlist load, expand, save and cancel requests for the audio player, taking queued intents
 * one at a time on the IntentService worker thread. LOAD reads a saved playlist through
 * Playlist.PlaylistLoader and checks its age. A fresh one goes to AudioService and becomes the
 * static current playlist. EXPAND builds a new playlist from four string-array resources with
 * Playlist.PlaylistExpander and can then save it, while SAVE writes the current playlist. Each
 * status change goes both to a volatile field and to private shared preferences, so static helpers
 * in other components can query progress, and results go out as local broadcasts. CANCEL is acted
 * on in onStartCommand on the main thread, which flags the loader or expander the worker may be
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

public class AudioplayerPlaylistManager extends IntentService
{
  /**
   * Actions that onHandleIntent and onStartCommand dispatch on; of these, only LOAD is built here,
   * by createLoadIntent.
   */
  private static final String LOAD = "com.welriro.alaash.Audioplayer_1591274261_c37bdd63c1.PlaylistManager.action.LOAD";
  private static final String SAVE = "com.welriro.alaash.Audioplayer_1591274261_c37bdd63c1.PlaylistManager.action.SAVE";
  private static final String EXPAND = "com.welriro.alaash.Audioplayer_1591274261_c37bdd63c1.PlaylistManager.action.EXPAND";
  private static final String CANCEL = "com.welriro.alaash.Audioplayer_1591274261_c37bdd63c1.PlaylistManager.action.CANCEL";
  private static final String FILENAME_EXTRA = "com.welriro.alaash.PlaylistManager.extra.FILENAME";
  private static final String MAX_AGE_MILLISECS_EXTRA = "com.welriro.alaash.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String PLAYLIST_ID_EXTRA = "com.welriro.alaash.PlaylistManager.extra.PLAYLIST_ID";
  private static final String STATUS_EXTRA = "com.welriro.alaash.PlaylistManager.extra.STATUS";
  private static final String FILES_RES_ID_EXTRA = "com.welriro.alaash.PlaylistManager.extra.FILES_RES_ID";
  private static final String TITLES_RES_ID_EXTRA = "com.welriro.alaash.PlaylistManager.extra.TITLES_RES_ID";
  private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.welriro.alaash.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String TRACK_TYPES_RES_ID_EXTRA = "com.welriro.alaash.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.welriro.alaash.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * Result actions, sent through LocalBroadcastManager, so only receivers registered in this app's
   * process get them.
   */
  private static final String PLAYLIST_LOADED = "com.welriro.alaash.Audioplayer_1591274261_c37bdd63c1.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String PLAYLIST_NOT_LOADED = "com.welriro.alaash.Audioplayer_1591274261_c37bdd63c1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String PLAYLIST_SAVED = "com.welriro.alaash.Audioplayer_1591274261_c37bdd63c1.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String PLAYLIST_EXPANDED = "com.welriro.alaash.Audioplayer_1591274261_c37bdd63c1.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String ERROR = "com.welriro.alaash.Audioplayer_1591274261_c37bdd63c1.PlaylistManager.broadcast.ERROR";

  /**
   * One day, 86,400,000 ms. Used only when a LOAD intent carries no max-age
   * extra.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

  // Key of the status in the shared preferences
  private static final String STATUS = "STATUS";
  /**
   * Name of the private shared-preferences file that holds the status; getActionPrefix also
   * derives its prefix from it.
   */
  private static final String PREFERENCES = "com.welriro.alaash.Audioplayer_1591274261_c37bdd63c1.PlaylistManager";

  /**
   * Mirrors the last value passed to setStatus. broadcastError and the PLAYLIST_NOT_LOADED
   * broadcast copy it into the status extra, and onDestroy reads it on the main thread while the
   * worker writes it, hence volatile.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Replaced by each call to loadPlaylist or savePlaylist; volatile so that onStartCommand and
   * onDestroy, on the main thread, see the instance the worker is using when they mark it
   * CANCELLED.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Set only by a CANCEL intent and never cleared, so for the rest of this service instance every
   * LOAD ends as CANCELLED_LOADING and every EXPAND as CANCELLED_EXPANDING.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager localBroadcastManager;

  // The currentPlaylist is held as a static variable in this class. 
  // Other code can access this copy of the currentPlaylist by calling the (static) accessor method 
  // AudioplayerPlaylistManager.getCurrentPlaylist().
  private static Playlist currentPlaylist;


  public AudioplayerPlaylistManager()
  {
    super("Audioplayer_1591274261_c37bdd63c1_PlaylistManager");
  }

  /**
   * Static method to create a playlist loader Intent
   **/

  static Intent createLoadIntent(Context context, String fileName)
  {
    // A max age of 0 is put explicitly, so loadPlaylist accepts a saved copy of any age; an intent
    // without this extra would fall back to the one-day default in onHandleIntent.
    Intent loadIntent = new Intent(LOAD, null, context, AudioplayerPlaylistManager.class);
    loadIntent.putExtra(FILENAME_EXTRA, fileName);
    loadIntent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
    return loadIntent;
  }

  /**
   * Returns the saved playlist only when the file is read without cancel or failure and is fresh
   * enough. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with
   * status still LOADING when the loader reports cancelled or failed.
   */
  private Playlist loadPlaylist(String filename, long maxAgeInMillisecs)
  {
    //*** Do not call this method unless filename is not null!

    Playlist playlist = null;

    playlistLoader = new Playlist.PlaylistLoader();

    if (playlistLoader != null)
    {

      try
      {

        // The clock is read before the file, so the age is measured from the start of the load,
        // not from when reading finished.
        long now = System.currentTimeMillis();
        playlistLoader.readFile(this, filename);

        if (!(playlistLoader.isCancelled() || playlistLoader.isFailed()))
        {
          // The saved copy of the playlist is fresh enough to be re-used if:
          // maxAgeInMillisecs is 0 or less
          //  OR
          // savedTime is not later than now
          // AND
          // now - savedTime <= the maximum age
          long age = now - playlistLoader.savedTime;
          // Example: with a max age of 86,400,000 and a file saved 90,000,000 ms ago, age exceeds
          // the limit and status becomes STALE. A savedTime later than now gives a negative age
          // and is also rejected, unless the max age is 0 or less.
          boolean usePrevSavedPlaylist = ((maxAgeInMillisecs <= 0) || ((age >= 0) && (age <= maxAgeInMillisecs)));

          if (!usePrevSavedPlaylist)
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService is given the playlist here, before onHandleIntent stores it as
            // currentPlaylist and sends PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      }
      catch (FileNotFoundException fnfe)
      {
        // FileNotFoundException is a subclass of IOException and is caught first, so a missing
        // file is reported as NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  
  // The status is stored (and read) from shared preferences, so it's persistent, not just static in-memory storage.
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    // UNKNOWN is returned when no status has ever been stored.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains(STATUS)))
    {
      String statusString = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());        
      // valueOf throws IllegalArgumentException if the stored string is not the name of a
      // PlaylistStatus constant.
      status = PlaylistStatus.valueOf(statusString);
    }
    
    return status;
  }

  
  public static String getActionPrefix()
  {
    return PREFERENCES + ".";
  }
  
  

  /**
   * Lets other code replace the playlist that getCurrentPlaylist returns without sending an intent
   * to this service.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }


  /**
   * A null playlist, or a null or empty filename, ends as ERROR_SAVING with an ERROR broadcast, so
   * a SAVE sent while no current playlist exists fails here. Otherwise status moves from SAVING to
   * SAVED or ERROR_SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);

      // The writer replaces playlistLoader, so a CANCEL during the write marks this writer's
      // state, while onDestroy leaves it unmarked as long as status is SAVING.
      playlistLoader = new Playlist.PlaylistLoader(playlist);

      if (playlistLoader != null)
      {
        {          
          try
          {
            playlistLoader.writeFile(this, filename);
            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);
          }
          catch (IOException e)
          {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
          }    
        }
      }       
    }
  }

  private void putStatus(String key, PlaylistStatus playlistStatus)
  {
    SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, playlistStatus.name());
        // commit writes synchronously, which the worker thread can afford, and the status is on
        // disk once setStatus returns.
        editor.commit();
      }
    }
  }

  /**
   * Every state change goes through here, keeping the in-memory field and the persisted value in
   * step.
   */
  private void setStatus(PlaylistStatus playlistStatus)
  {
    status = playlistStatus;
    putStatus(STATUS, playlistStatus);
  }

  private void broadcastError(String filename, String id)
  {
    Intent broadcastIntent = new Intent();      
    broadcastIntent.setAction(ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Each caller sets the status first, so the extra tells receivers why the request failed, for
    // example ERROR_SAVING or CANCELLED_EXPANDING.
    broadcastIntent.putExtra(STATUS_EXTRA, status.name());
    if (filename != null)
    {
      broadcastIntent.putExtra(FILENAME_EXTRA, filename);
    }
    if (id != null)
    {
      broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, id);
    }
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent broadcastIntent = new Intent();      
    broadcastIntent.setAction(PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(FILENAME_EXTRA, filename);
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  // Accessor methods (getters) ... 

  static Playlist getCurrentPlaylist()
  {
    // A playlist may be loading or expanding in the background. 
    // When it has finished loading or expanding, it becomes the currentPlaylist.

    return currentPlaylist;
  }

  /**
   * The static helpers read the persisted status rather than the field, so they work without a
   * service instance. A status left at LOADING or EXPANDING when the process ended still reads as
   * busy.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));        
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));        
  }


  // Service lifecycle

  @Override
  public void onCreate()
  {
    super.onCreate();

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While status is SAVING the loader is a writer and is left unmarked; in other states a
    // pending or running loader is marked CANCELLED.
    if (status != PlaylistStatus.SAVING)
    {
      if ((playlistLoader != null) &&
          ((playlistLoader.isPending()) || (playlistLoader.isRunning())))
      {
        playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // Mark for cancellation.
      }
    }

    if ((playlistExpander != null) &&
        ((playlistExpander.isPending()) || (playlistExpander.isRunning())))
    {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }


  @Override
  protected void onHandleIntent(Intent intent)
  {
    Playlist playlist = null;

    if (intent != null)
    {
      final String action = intent.getAction();
      if (LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(FILENAME_EXTRA);
        final long maxAgeInMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DEFAULT_MAX_AGE_MILLISECS);

        // A null or empty filename skips loading and is reported as ERROR_LOADING.
        if ((filename != null) && (!"".equals(filename)))
        {
          playlist = loadPlaylist(filename, maxAgeInMillisecs);

          // The cancel checks come before the null check, so a playlist read before CANCEL arrived
          // is dropped and never becomes current.
          if ((cancelled) ||
              ((playlistLoader != null) && (playlistLoader.isCancelled())) ||
              ((playlistExpander != null) && (playlistExpander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null)
          {
            if (playlist != null) 
            {
              Intent broadcastIntent = new Intent();      
              broadcastIntent.setAction(PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is replaced before the broadcast goes out, so receivers that call
              // getCurrentPlaylist see the new playlist.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(FILENAME_EXTRA, filename);
              broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
              localBroadcastManager.sendBroadcast(broadcastIntent);
            }
          }
          else 
          {
            // Reached when loadPlaylist returned null for STALE, NOT_FOUND, ERROR_LOADING or a
            // failed read; the status extra lets receivers tell these apart.
            Intent broadcastIntent = new Intent();      
            broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(STATUS_EXTRA, status.name());
            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
            localBroadcastManager.sendBroadcast(broadcastIntent);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }        
      } 
      else if (EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        // Expansion works on a snapshot of currentPlaylist; with none, status becomes
        // ERROR_EXPANDING and the ERROR broadcast carries no id.
        final Playlist originalplaylist = currentPlaylist;
        if (originalplaylist != null)
        {
          final String playlistId = originalplaylist.id;

          // Each of the four extras must name a string-array resource, since each id is passed to
          // getStringArray; a missing extra gives 0.
          final int file_res_id = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
          final int title_res_id = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
          final int desc_res_id = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);      
          final int type_res_id = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
          final String saveFilename = intent.getStringExtra(FILENAME_EXTRA);
          // True only when the save flag is set and the filename is not empty. A null filename
          // still passes this test, and savePlaylist then reports ERROR_SAVING.
          final boolean saveAfterExpanding 
          = (("".equals(saveFilename)) || (!intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false)))
          ? false : true;

          Playlist expandedPlaylist = null;

          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalplaylist.id);
            return;
          }
          else if  (originalplaylist != null)
          {
            Resources res = this.getResources();
            if (res != null)
            {
              // The constructor takes the original id and title, and the other metadata is copied
              // field by field below, so the expanded playlist keeps the original identity.
              playlistExpander = new Playlist.PlaylistExpander(originalplaylist.id, originalplaylist.title);
              if (playlistExpander != null)
              {
                String[] track_files = res.getStringArray(file_res_id);
                String[] titles = res.getStringArray(title_res_id);
                String[] tracks_descriptions = res.getStringArray(desc_res_id);
                String[] track_types = res.getStringArray(type_res_id);

                playlistExpander.description = originalplaylist.description;
                playlistExpander.author = originalplaylist.author;
                playlistExpander.category = originalplaylist.category;
                playlistExpander.artworkUrl = originalplaylist.artworkUrl;

                expandedPlaylist = playlistExpander.setTracks(track_files, titles, tracks_descriptions, track_types).expand();
              }
            }
          }

          // A cancelled expander wins over any result it returned, so that result is neither sent
          // to AudioService nor made current.
          if ((playlistExpander != null) && (playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService receives the expanded playlist, before currentPlaylist is replaced.
            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (expandedPlaylist != null) 
            {
              Intent broadcastIntent = new Intent();      
              broadcastIntent.setAction(PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // As in LOAD, currentPlaylist is replaced before the broadcast so receivers read the
              // expanded playlist.
              currentPlaylist = expandedPlaylist;
              broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
              localBroadcastManager.sendBroadcast(broadcastIntent);
            }

            if (saveAfterExpanding)
            {
              // Saving runs only after currentPlaylist is replaced and PLAYLIST_EXPANDED is sent,
              // so status moves on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
              savePlaylist(expandedPlaylist, saveFilename);       
            }
          }
          else 
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else     
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }  
      } 
      else if (SAVE.equals(action))
      {
        // Setting SAVING from the start of the request keeps onDestroy from marking the loader
        // before savePlaylist creates its writer.
        setStatus(PlaylistStatus.SAVING);

        final String saveFilename = intent.getStringExtra(FILENAME_EXTRA);
        savePlaylist(currentPlaylist, saveFilename);
      }
      else if (CANCEL.equals(action))
      {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (CANCEL.equals(action))
      {
        // onStartCommand runs on the main thread as soon as the intent arrives, while
        // onHandleIntent takes queued intents one at a time, so handling CANCEL here reaches a
        // request that is already running.
        cancelled = true;

        if (playlistLoader != null)
        {
          playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // mark for cancellation
        }
        if (playlistExpander != null)            
        {
          playlistExpander.cancel();
        }

        // stopSelf with no start id asks the service to stop even while other intents are still
        // queued, and onDestroy then marks any loader or expander.
        stopSelf();
      }
    }
    // The super call still queues the CANCEL intent for onHandleIntent, which does nothing with
    // it.
    return super.onStartCommand(intent, flags, startId);
  }

}
