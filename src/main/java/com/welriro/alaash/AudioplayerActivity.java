package com.welriro.alaash;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

/**
 * The audio player screens' common base. A screen loads its playlist through its own PlaylistManager
 * (LOAD; when none is saved, a new playlist is expanded from the string-arrays and saved), lists the
 * tracks, and shows a chosen track's info: dialog 3 while its MediaRequest runs, then dialog 2.
 * Each screen names its manager and may hand out its own track-info callbacks.
 */
public abstract class AudioplayerActivity extends Activity
{
  private static final String EXTRA = "com.welriro.alaash.PlaylistManager.extra.";

  // Set by the track-info callbacks
  String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath;
  String lastStatusMessage;
  boolean trackInfoShown;

  /**
   * The running track-info request; null once it is stopped.
   */
  volatile MediaRequest mediaRequest;
  private String trackInfoText = "";
  private Playlist playlist;
  private TextView status;
  private TrackAdapter adapter;
  private final BroadcastReceiver playlistReceiver = new PlaylistReceiver();

  /**
   * The screen's PlaylistManager service.
   */
  abstract Class<? extends Service> playlistManager();

  /**
   * The manager's LOAD intent, from its own helper.
   */
  abstract Intent createLoadIntent(String filename);

  /**
   * The prefix of the manager's action and broadcast strings.
   */
  abstract String getActionPrefix();

  abstract void setCurrentPlaylist(Playlist playlist);

  abstract Playlist getCurrentPlaylist();

  abstract boolean isLoadingOrExpanding();

  // The track-info callbacks: these serve the screens that have none of their own.

  MediaRequest.Callback newFetchCallback(AudioItem item)
  {
    return new AudioplayerTrackFetchCallback(this, item);
  }

  TrackInfoCallback newTrackInfoCallback(AudioItem item)
  {
    return new AudioplayerTrackInfoLoadedCallback(this, item);
  }

  Runnable newNoTagsRunnable(AudioItem item)
  {
    return new AudioplayerTrackInfoFallbackRunnable(this, item);
  }

  Runnable newFetchFailedRunnable()
  {
    return new AudioplayerTrackInfoErrorRunnable(this);
  }

  private String playlistFilename()
  {
    return getClass().getSimpleName() + ".playlist";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.audioplayer);
    status = findViewById(R.id.status);
    RecyclerView trackList = findViewById(R.id.track_list);
    trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
    adapter = new TrackAdapter();
    trackList.setAdapter(adapter);

    IntentFilter filter = new IntentFilter();
    for (String broadcast : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR" })
    {
      filter.addAction(getActionPrefix() + "broadcast." + broadcast);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

    startService(createLoadIntent(playlistFilename()));
  }

  @Override
  protected void onDestroy()
  {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
    stopTrackInfoRequest(this);
    if (isLoadingOrExpanding())
    {
      startService(new Intent(getActionPrefix() + "action.CANCEL", null, this, playlistManager()));
    }
    super.onDestroy();
  }

  private final class PlaylistReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (action.endsWith(".PLAYLIST_NOT_LOADED"))
      {
        // No saved copy to use: start a new playlist, expand it from the arrays and save it.
        setCurrentPlaylist(new Playlist(getClass().getSimpleName(), getTitle().toString()));
        startService(new Intent(getActionPrefix() + "action.EXPAND", null, AudioplayerActivity.this, playlistManager())
            .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
            .putExtra(EXTRA + "FILENAME", playlistFilename())
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
      }
      else if (action.endsWith(".ERROR"))
      {
        status.setText(getString(R.string.playlist_error, intent.getStringExtra(EXTRA + "STATUS")));
      }
      else
      {
        playlist = getCurrentPlaylist();
        refreshControls(AudioplayerActivity.this);
      }
    }
  }

  /**
   * Shows dialog 3 and fetches the track; the screen's fetch callback hands the result to
   * handleDownloadResult.
   */
  final void showTrackInfo(AudioItem item)
  {
    stopTrackInfoRequest(this);
    showDialog(3);
    mediaRequest = new MediaRequest(this, item.url, newFetchCallback(item));
    mediaRequest.start();
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    if (id == 2)
    {
      return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(trackInfoText)
          .setPositiveButton(android.R.string.ok, null).create();
    }
    if (id == 3)
    {
      ProgressDialog progress = new ProgressDialog(this);
      progress.setMessage(getString(R.string.getting_track_info));
      progress.setIndeterminate(true);
      progress.setOnCancelListener(dialog -> stopTrackInfoRequest(this));
      return progress;
    }
    return super.onCreateDialog(id);
  }

  /**
   * Puts the given fields into dialog 2, one line each; an empty or null field is left out. Dialog 2
   * is made anew with them when it is shown next.
   */
  final void putTrackInfo(String title, String artist, String album, String genre, String year, String comment,
      String description, String url)
  {
    StringBuilder text = new StringBuilder();
    String[] values = { title, artist, album, genre, year, comment, description, url };
    int[] labels = { R.string.info_title, R.string.info_artist, R.string.info_album, R.string.info_genre,
        R.string.info_year, R.string.info_comment, R.string.info_description, R.string.info_url };
    for (int i = 0; i < values.length; i++)
    {
      if ((values[i] != null) && (values[i].length() > 0))
      {
        text.append(text.length() > 0 ? "\n" : "").append(getString(labels[i], values[i]));
      }
    }
    trackInfoText = text.toString();
    removeDialog(2);
  }

  /**
   * Handles a fetch result on the request's thread: no file ends in the screen's toast, a file
   * without tags in its fallback, and read tags in its track-info callback. A stopped request's
   * result is dropped.
   */
  static void handleDownloadResult(AudioplayerActivity screen, AudioItem item, FetchResult result)
  {
    if (screen.mediaRequest == null) return;
    if (result.file == null)
    {
      screen.runOnUiThread(screen.newFetchFailedRunnable());
      return;
    }
    TrackInfo info = readTags(result.file);
    if (info == null)
    {
      screen.runOnUiThread(screen.newNoTagsRunnable(item));
    }
    else
    {
      TrackInfoCallback callback = screen.newTrackInfoCallback(item);
      screen.runOnUiThread(() -> callback.onTrackInfo(info));
    }
  }

  /**
   * Returns null when the file holds none of the tags.
   */
  private static TrackInfo readTags(File file)
  {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try
    {
      retriever.setDataSource(file.getPath());
      TrackInfo info = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE),
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
      boolean tagged = (info.title != null) || (info.artist != null) || (info.album != null)
          || (info.genre != null) || (info.year != null);
      return tagged ? info : null;
    }
    catch (RuntimeException e)
    {
      return null;
    }
    finally
    {
      try
      {
        retriever.release();
      }
      catch (IOException e)
      {
      }
    }
  }

  /**
   * Puts the info fields into dialog 2.
   */
  static void updateTrackInfo(AudioplayerActivity screen)
  {
    screen.putTrackInfo(screen.infoTitle, screen.infoArtist, screen.infoAlbum, screen.infoGenre, null,
        screen.infoComment, null, screen.infoPath);
  }

  /**
   * Stops the track-info request, if one runs.
   */
  static void stopTrackInfoRequest(AudioplayerActivity screen)
  {
    MediaRequest request = screen.mediaRequest;
    screen.mediaRequest = null;
    if (request != null) request.stop();
  }

  /**
   * Refreshes the screen's controls: the playlist's line and its track list.
   */
  static void refreshControls(AudioplayerActivity screen)
  {
    if (screen.playlist != null)
    {
      screen.status.setText(screen.getString(R.string.playlist_status, screen.playlist.title,
          screen.playlist.tracks.size()));
    }
    screen.adapter.notifyDataSetChanged();
  }

  private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder>
  {
    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
      return new TrackHolder((TextView) getLayoutInflater().inflate(R.layout.track_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position)
    {
      AudioItem item = playlist.tracks.get(position);
      holder.title.setText(item.title);
      holder.title.setOnClickListener(view -> showTrackInfo(item));
    }

    @Override
    public int getItemCount()
    {
      return (playlist == null) ? 0 : playlist.tracks.size();
    }
  }

  private static final class TrackHolder extends RecyclerView.ViewHolder
  {
    final TextView title;

    TrackHolder(TextView title)
    {
      super(title);
      this.title = title;
    }
  }
}
