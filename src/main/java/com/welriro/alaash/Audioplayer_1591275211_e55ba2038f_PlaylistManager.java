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
 * An {@link IntentService} subclass for handling asynchronous playlist requests
 * (load, expand, save and cancel) in a service on a separate handler thread.
 */
public class Audioplayer_1591275211_e55ba2038f_PlaylistManager extends IntentService {

	// Broadcast event action names:
	public static final String BROADCAST_PLAYLIST_LOADED = "com.welriro.alaash.Audioplayer_1591275211_e55ba2038f.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.welriro.alaash.Audioplayer_1591275211_e55ba2038f.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.welriro.alaash.Audioplayer_1591275211_e55ba2038f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.welriro.alaash.Audioplayer_1591275211_e55ba2038f.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.welriro.alaash.Audioplayer_1591275211_e55ba2038f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	// IntentService action names:
	public static final String ACTION_LOAD = "com.welriro.alaash.Audioplayer_1591275211_e55ba2038f.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.welriro.alaash.Audioplayer_1591275211_e55ba2038f.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.welriro.alaash.Audioplayer_1591275211_e55ba2038f.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.welriro.alaash.Audioplayer_1591275211_e55ba2038f.PlaylistManager.action.CANCEL";
	// IntentService extra data keys:
	public static final String EXTRA_FILENAME = "com.welriro.alaash.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.welriro.alaash.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.welriro.alaash.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welriro.alaash.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.welriro.alaash.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welriro.alaash.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * A value of 0 or less turns off the age check in loadPlaylist; when the extra is absent,
	 * onHandleIntent uses 86400000 ms (24 h).
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.welriro.alaash.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.welriro.alaash.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.welriro.alaash.PlaylistManager.extra.STATUS";
	// Shared preferences for this class:
	static private final String PREFERENCES_NAME = "com.welriro.alaash.Audioplayer_1591275211_e55ba2038f.PlaylistManager";
	// Shared preferences key names:
	private static final String KEY_STATUS = "STATUS";
	// The currently active playlist:
	static private Playlist currentPlaylist;
	// Worker thread objects:
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	// Broadcast manager instance:
	private LocalBroadcastManager broadcaster;
	// Current state:
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Creates the service; the given name is used for its worker thread. */
	public Audioplayer_1591275211_e55ba2038f_PlaylistManager() {
		super("Audioplayer_1591275211_e55ba2038f_PlaylistManager");
	}

	/**
	 * Returns an intent that starts this service to load the given file. If
	 * the service is already performing a task this action will be queued.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591275211_e55ba2038f_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// Max age 0 disables the staleness check, so this intent loads the file however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist from the given file.  This method is called from {@link #onHandleIntent(Intent)} on a worker thread, so
	 * it can take as long as it needs to get the data.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore == null) return null;
		try {
			// Taken before the read, so time spent reading does not count toward the playlist's
			// age.
			long currentDate = System.currentTimeMillis();
			playlistStore.readFile(this, fileName);
			// A cancelled or failed read returns null without changing the status, so it stays
			// LOADING.
			if (playlistStore.isCancelled() || playlistStore.isFailed()) return null;
			// A negative age means the saved time is later than now and is treated as stale.
			// Example: max 86400000, saved 25 h ago gives age 90000000, so STALE.
			long age = currentDate - playlistStore.savedTime;
			if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = playlistStore.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException ignored) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Gets the current status of the service
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(KEY_STATUS)) {
			String statusName = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * Gets the name prefix used by this service
	 */
	public static String getPreferencesName() {
		return PREFERENCES_NAME+".";
	}

	/**
	 * Sets the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to the given file.  This method is called from {@link #onHandleIntent(Intent)} on a worker thread, so
	 * it can take as long as it needs to get the data.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// Null or empty input reports ERROR_SAVING without touching any file.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null) return;
		try {
			playlistStore.writeFile(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Save this action's current status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the next step; this
				// runs on the worker thread.
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Includes the current status with the event:
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		// Broadcasts the Intent to receivers in this app:
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Gets the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		// EXPANDING counts as loading and also as saving, since an expansion may save afterwards.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcasts use this; onHandleIntent only runs after onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A store that is writing is not marked cancelled, so an in-progress save is left alone.
		if (status != PlaylistStatus.SAVING && playlistStore != null) {
			if (playlistStore.isRunning() || playlistStore.isPending()) {
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Performs the requested action on the worker thread.  It is invoked by the default implementation of
	 * {@link #onStartCommand} for each queued intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Any cancel flag discards the result, even a successful load, and reports
					// CANCELLED_LOADING.
					if (!cancelled
					&& (playlistStore == null || !playlistStore.isCancelled())
					&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							/*
							 * Broadcasts an Intent indicating that the internal data was successfully loaded from a file
							 */
							if (playlist == null) return;
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a load that succeeded and was not
							// cancelled.
							currentPlaylist = playlist;
							// Includes the file name of the loaded data as "extended data" in the Intent
							localIntent.putExtra(EXTRA_FILENAME, fileName);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(localIntent);
						} else {
							/*
							 * Broadcasts an Intent indicating that loading was not successful
							 */
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or
							// LOADING when the read failed without an exception.
							localIntent.putExtra(EXTRA_STATUS, status.name());
							localIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcaster.sendBroadcast(localIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist newPlaylist = null;
				if (playlist != null) {
					playlistId = playlist.id;
					Resources resources = null;
					// All four IDs must name string-array resources. A missing extra yields 0,
					// which getStringArray rejects with Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty name turns off saving here. A null name still tries to save,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						newPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null && (resources = getResources()) != null) {
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Copies the details so the expanded playlist keeps the same
							// description, author, category and artwork.
							playlistExpander.description = playlist.description;
							playlistExpander.author = playlist.author;
							playlistExpander.category = playlist.category;
							playlistExpander.artworkUrl = playlist.artworkUrl;
							newPlaylist = playlistExpander.setTracks(files, titles, descriptions, trackTypes).expand();
						}
					}
					// Checked after build, so a cancel that arrives during setTracks still
					// discards the new playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						newPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						/*
						 * Broadcasts an Intent indicating that the internal data was successfully expanded from file resources
						 */
						if (newPlaylist == null) return;
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so receivers calling getCurrentPlaylist
						// see the expanded list.
						currentPlaylist = newPlaylist;
						// Includes the playlist ID of the expanded playlist as "extended data" in the Intent
						localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcaster.sendBroadcast(localIntent);
						if (saveAfterExpanding) {
							// Runs within this same intent, so the status then moves from EXPANDED
							// to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is current when this intent is handled, so an EXPAND queued
				// earlier is saved in its expanded form.
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here on the main thread so it acts at once; onHandleIntent would queue it
			// behind the running task.
			if (ACTION_CANCEL.equals(action)) {
				// Never reset to false, so any load or expand this instance still handles is
				// reported as cancelled.
				cancelled = true;
				// Cancels any running load, save or expansion
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued; onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

}
