package com.welriro.alaash;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A screen's playlist: its id, title, description, author, category, artwork url and tracks.
 */
class Playlist
{
  final String id;
  final String title;
  String description;
  String author;
  String category;
  String artworkUrl;
  final List<AudioItem> tracks = new ArrayList<AudioItem>();

  /**
   * A playlist with no tracks yet, as a screen hands it to its manager before EXPAND.
   */
  Playlist(String id, String title)
  {
    this.id = id;
    this.title = title;
  }

  /**
   * Reads a playlist from, or writes one to, the app's private file of the given name. The file is
   * a plain properties file that also holds the time it was saved.
   */
  static class PlaylistLoader
  {
    enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

    /**
     * Set to CANCELLED from another thread to stop a read in progress.
     */
    volatile LoadState state = LoadState.PENDING;
    /**
     * When the file read last was saved, in milliseconds since the epoch.
     */
    long savedTime;
    private Playlist playlist;

    PlaylistLoader()
    {
    }

    PlaylistLoader(Playlist playlist)
    {
      this.playlist = playlist;
    }

    boolean isCancelled() { return state == LoadState.CANCELLED; }
    boolean isFailed() { return state == LoadState.FAILED; }
    boolean isPending() { return state == LoadState.PENDING; }
    boolean isRunning() { return state == LoadState.RUNNING; }

    /**
     * @throws FileNotFoundException when there is no such file
     * @throws IOException when the file can't be read as a playlist
     */
    void readFile(Context context, String filename) throws IOException
    {
      if (isCancelled()) return;
      state = LoadState.RUNNING;
      Properties file = new Properties();
      try (InputStream in = context.openFileInput(filename))
      {
        file.load(in);
        Playlist read = new Playlist(file.getProperty("id"), file.getProperty("title"));
        read.description = file.getProperty("description");
        read.author = file.getProperty("author");
        read.category = file.getProperty("category");
        read.artworkUrl = file.getProperty("artworkUrl");
        int count = Integer.parseInt(file.getProperty("tracks", "0"));
        for (int i = 0; (i < count) && !isCancelled(); i++)
        {
          String track = "track." + i + ".";
          read.tracks.add(new AudioItem(file.getProperty(track + "title"), file.getProperty(track + "url"),
              file.getProperty(track + "description"), file.getProperty(track + "type")));
        }
        savedTime = Long.parseLong(file.getProperty("savedTime"));
        playlist = read;
      }
      catch (FileNotFoundException e)
      {
        state = LoadState.FAILED;
        throw e;
      }
      catch (IOException | RuntimeException e)
      {
        state = LoadState.FAILED;
        throw new IOException("Unreadable playlist file " + filename, e);
      }
      if (!isCancelled()) state = LoadState.FINISHED;
    }

    /**
     * Writes the playlist given to the constructor, stamped with the current time.
     */
    void writeFile(Context context, String filename) throws IOException
    {
      state = LoadState.RUNNING;
      Properties file = new Properties();
      put(file, "id", playlist.id);
      put(file, "title", playlist.title);
      put(file, "description", playlist.description);
      put(file, "author", playlist.author);
      put(file, "category", playlist.category);
      put(file, "artworkUrl", playlist.artworkUrl);
      file.setProperty("tracks", String.valueOf(playlist.tracks.size()));
      for (int i = 0; i < playlist.tracks.size(); i++)
      {
        AudioItem item = playlist.tracks.get(i);
        String track = "track." + i + ".";
        put(file, track + "title", item.title);
        put(file, track + "url", item.url);
        put(file, track + "description", item.description);
        put(file, track + "type", item.type);
      }
      savedTime = System.currentTimeMillis();
      file.setProperty("savedTime", String.valueOf(savedTime));
      try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
      {
        file.store(out, null);
      }
      catch (IOException e)
      {
        state = LoadState.FAILED;
        throw e;
      }
      state = LoadState.FINISHED;
    }

    /**
     * The playlist read by readFile, or the one given to the constructor.
     */
    Playlist getPlaylist(Context context)
    {
      return playlist;
    }

    private static void put(Properties file, String key, String value)
    {
      // Properties holds no nulls: a missing value is left out and reads back as null.
      if (value != null) file.setProperty(key, value);
    }
  }

  /**
   * Builds a playlist's tracks from the four string-arrays of a screen: files, titles, descriptions
   * and track types, one entry per track.
   */
  static class PlaylistExpander
  {
    private final String id;
    private final String title;
    String description;
    String author;
    String category;
    String artworkUrl;
    private String[] files = new String[0];
    private String[] titles, descriptions, trackTypes;
    private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

    PlaylistExpander(String id, String title)
    {
      this.id = id;
      this.title = title;
    }

    PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
    {
      this.files = files;
      this.titles = titles;
      this.descriptions = descriptions;
      this.trackTypes = trackTypes;
      return this;
    }

    /**
     * One AudioItem a file. Returns null when cancelled before or while expanding.
     */
    Playlist expand()
    {
      if (isCancelled()) return null;
      state = PlaylistLoader.LoadState.RUNNING;
      Playlist playlist = new Playlist(id, title);
      playlist.description = description;
      playlist.author = author;
      playlist.category = category;
      playlist.artworkUrl = artworkUrl;
      for (int i = 0; i < files.length; i++)
      {
        if (isCancelled()) return null;
        playlist.tracks.add(new AudioItem(at(titles, i), files[i], at(descriptions, i), at(trackTypes, i)));
      }
      if (isCancelled()) return null;
      state = PlaylistLoader.LoadState.FINISHED;
      return playlist;
    }

    private static String at(String[] values, int i)
    {
      return ((values != null) && (i < values.length)) ? values[i] : "";
    }

    void cancel() { state = PlaylistLoader.LoadState.CANCELLED; }
    boolean isCancelled() { return state == PlaylistLoader.LoadState.CANCELLED; }
    boolean isPending() { return state == PlaylistLoader.LoadState.PENDING; }
    boolean isRunning() { return state == PlaylistLoader.LoadState.RUNNING; }
  }
}
