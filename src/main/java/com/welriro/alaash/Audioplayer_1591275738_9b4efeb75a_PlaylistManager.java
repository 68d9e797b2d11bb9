/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each step goes through setStatus, which keeps the
 * PlaylistStatus in a field and also writes it to private SharedPreferences, so the static
 * readStatus, isLoading, isExpanding and isSaving helpers can report progress to other components.
 * A successful load or expand replaces the static currentPlaylist, and later expand and save
 * requests read it as their source. A cancel request is caught on the main thread in
 * onStartCommand, which flags the service and the active loader or expander as cancelled and stops
 * the service; the worker checks those flags after loading and before and after expanding.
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
 * Status path per action: LOAD sets LOADING, then FRESH, STALE, NOT_FOUND, ERROR_LOADING or
 * CANCELLED_LOADING, or stays LOADING when the loader reports failure; EXPAND sets EXPANDING, then
 * EXPANDED, ERROR_EXPANDING or CANCELLED_EXPANDING, optionally followed by a save; SAVE sets
 * SAVING, then SAVED or ERROR_SAVING.
 */
public class Audioplayer_1591275738_9b4efeb75a_PlaylistManager extends IntentService
{
	// ACTIONS START

	private static final String	ACTION_PREFIX = "com.welriro.alaash.Audioplayer_1591275738_9b4efeb75a.PlaylistManager.";

	private static final String	ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * Builds a new playlist from the current playlist's metadata plus four string-array resources
	 * whose ids arrive as extras.
	 */
	private static final String	ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String	ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Acted on in onStartCommand; onHandleIntent treats it as a no-op.
	 */
	private static final String	ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// ACTIONS END

	// BROADCASTS START

	private static final String	BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * Carries EXTRA_STATUS so receivers can tell a stale file from a missing or unreadable one.
	 */
	private static final String	BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String	BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String	BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Always carries the status; filename and playlist id are added only when non-null.
	 */
	private static final String	BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// BROADCASTS END

	// EXTRAS START

	private static final String	EXTRA_PREFIX = "com.welriro.alaash.PlaylistManager.extra.";

	private static final String	EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String	EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	/**
	 * Zero or negative turns the age check off; when the extra is absent, LOAD uses one day.
	 */
	private static final String	EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String	EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	private static final String	EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	private static final String	EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	private static final String	EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * Read only by EXPAND, where it takes effect only if the filename is not the empty string.
	 */
	private static final String	EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String	EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	// EXTRAS END

	// PREFERENCES START

	private static final String	PREFERENCES_NAME = "com.welriro.alaash.Audioplayer_1591275738_9b4efeb75a.PlaylistManager";

	/**
	 * Holds the enum constant's name, as written by writeStatus.
	 */
	private static final String	PREFERENCE_STATUS = "STATUS";

	// PREFERENCES END

	// STATE START

    private volatile PlaylistStatus status;

    /**
     * Written on the worker thread but read and cancelled on the main thread by onStartCommand and
     * onDestroy, hence volatile; each load or save replaces it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    private volatile Playlist.PlaylistExpander playlistBuilder;

    /**
     * Static, so it survives this service instance and is readable through getCurrentPlaylist; set
     * after a successful load or expand and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Set on the main thread by a cancel request and checked by the worker between steps.
     */
    private volatile boolean cancelled;

    /**
     * Set in onCreate, which the service lifecycle runs before any onHandleIntent, so the
     * broadcast helpers can use it.
     */
    private LocalBroadcastManager broadcastManager;

    // STATE END

    public Audioplayer_1591275738_9b4efeb75a_PlaylistManager()
    {
		// The name given to IntentService labels its worker thread.
		super("Audioplayer_1591275738_9b4efeb75a_PlaylistManager");
		// Only the in-memory field; the stored preference keeps an earlier run's value until the
		// first setStatus.
		status = PlaylistStatus.UNKNOWN;
    }
    
    static Intent createLoadIntent(Context context, String filename)
    {
	    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591275738_9b4efeb75a_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    // A max age of 0 disables the age check, so any readable file counts as FRESH.
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
    	playlistStore = new Playlist.PlaylistLoader();
		Playlist playlist = null;
    	if (playlistStore != null)
    	{
			try {
	            // Taken before readFile, so time spent reading does not count toward the file's
	            // age.
	            long currTime = System.currentTimeMillis();
				playlistStore.readFile(this, filename);
				// If the store was cancelled or failed, the status stays LOADING and
				// null is returned.
				if (! playlistStore.isCancelled() && ! playlistStore.isFailed())
				{
					long diff = currTime - playlistStore.savedTime;
					// Example: max age 86,400,000 and a file saved two hours earlier gives diff
					// 7,200,000, so FRESH; a savedTime later than now makes diff negative and the
					// playlist STALE.
					if (maxAgeMillisecs <= 0 || diff >= 0 && diff <= maxAgeMillisecs)
					{
						playlist = playlistStore.getPlaylist(this);
			    		setStatus(PlaylistStatus.FRESH);

                        // AudioService hears about the playlist before onHandleIntent stores it in
                        // currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
			    		// No playlist is returned here, so the caller sends PLAYLIST_NOT_LOADED
			    		// with status STALE.
			    		setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
		    	// Must be caught before IOException, its superclass, or a missing file would be
		    	// reported as ERROR_LOADING.
		    	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
		    	setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
		return playlist;
    }
    
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
		
	    SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	    if (preferences != null)
		{
			if (preferences.contains(PREFERENCE_STATUS))
			{
				String statusStr = preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
				// Enum.valueOf throws IllegalArgumentException if the stored string is not a
				// constant name.
				returnValue = PlaylistStatus.valueOf(statusStr);
			}
		}
	    
	    return returnValue;
	}
	
	/**
	 * Every action and broadcast name starts with this prefix, so other classes can build or match
	 * the same names.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Lets other code seed the playlist that EXPAND and SAVE read.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1591275738_9b4efeb75a_PlaylistManager.currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		
		if (playlist != null && filename != null && ! "".equals(filename))
		{
			// Needed even though ACTION_SAVE already set SAVING, because the expand path arrives
			// here with status EXPANDED.
			setStatus(PlaylistStatus.SAVING);

			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null)
			{
				try {
					playlistStore.writeFile(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Reached on bad arguments and on an IOException from writeFile alike.
		if (! saved)
		{
	    	setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		// commit writes before returning, so a readStatus call made afterwards sees the new value.
		writeStatus(PREFERENCE_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(intent);
	}
	
	private void writeStatus(String name, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	    if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit(); 
			if (editor != null)
			{
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Reads the status field, so every caller sets the status first.
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null)
    		intent.putExtra(EXTRA_FILENAME, filename);
    	if (playlistId != null)
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading and also, in isSaving, as saving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left alone so its file write can finish; the loader is cancelled
		// by setting its state directly.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()))
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
			playlistBuilder.cancel();

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	Playlist playlist = null;
				// Only intents built without createLoadIntent fall back to the one-day default.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename))
				{
			    	setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Covers a cancel flagged by onStartCommand as well as a loader or expander
					// that reports itself cancelled.
					if (cancelled || playlistStore != null && playlistStore.isCancelled() || playlistBuilder != null && playlistBuilder.isCancelled())
					{
				    	setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					    	// Replaced before the broadcast goes out, so receivers calling
					    	// getCurrentPlaylist see the new playlist.
					    	currentPlaylist = playlist;
					    	broadcast.putExtra(EXTRA_FILENAME, filename);
					    	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
				    	Intent broadcast = new Intent();
				    	broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    	// The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
				    	// LOADING when the loader failed without an exception.
				    	broadcast.putExtra(EXTRA_STATUS, status.name());
				    	broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null)
				{
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
			    	Playlist playlist = null;
					String playlistId = sourcePlaylist.id;
					// Each missing id extra defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			    	
			    	// Determine if the playlist should be saved after it is expanded.
			    	String filename = intent.getStringExtra(EXTRA_FILENAME);
			    	boolean saveAfterExpanding = false;
			    	// A null filename passes this test, so with the flag set savePlaylist runs and
			    	// ends in ERROR_SAVING.
			    	if ("".equals(filename) == false && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
			    		saveAfterExpanding = true;

					if (cancelled)
					{
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						// Leaves before any expander is built, so no playlist or save follows.
						return;
					}
					else
					{
			    		Resources resources = getResources();
						if (resources != null)
				    	{
							// The expander gets only id and title up front; the other metadata is
							// copied from the source before expanding.
							playlistBuilder = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (playlistBuilder != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypeStrs = resources.getStringArray(trackTypesResId);

								playlistBuilder.description = sourcePlaylist.description;
								playlistBuilder.author = sourcePlaylist.author;
								playlistBuilder.category = sourcePlaylist.category;
								playlistBuilder.artworkUrl = sourcePlaylist.artworkUrl;
								
								playlist = playlistBuilder.setTracks(files, titles, descriptions, trackTypeStrs).expand();
							}
				    	}
					}

					// A cancel that arrives during expand wins over any playlist it returned.
					if (playlistBuilder != null && playlistBuilder.isCancelled())
					{
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					    	currentPlaylist = playlist;
					    	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
				    	
				    	// Runs after the EXPANDED broadcast, so the status moves on to SAVING and
				    	// then SAVED or ERROR_SAVING.
				    	if (saveAfterExpanding)
				    	{
				    		savePlaylist(playlist, filename);
				    	}
					}
					else
					{
						// An error occurred.
				    	setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// NoOp
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel any running load or expansion
		if (intent != null)
		{
			String action = intent.getAction();
			// Runs on the main thread while the worker may still be inside a load or expand.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (playlistBuilder != null)
					playlistBuilder.cancel();
				
				// Stopping the service leads to onDestroy, which repeats the cancellation for any
				// loader or expander still pending or running.
				stopSelf();
			}
		}
		// The superclass queues the intent for onHandleIntent; a cancel intent reaches it too and
		// is ignored there.
		return super.onStartCommand(intent, flags, startId);
	}
}
