package com.welriro.alaash;

import java.io.File;

/**
 * What a MediaRequest fetched: the track's local file, or none when the fetch failed or was stopped.
 */
final class FetchResult
{
  final File file;

  FetchResult(File file)
  {
    this.file = file;
  }
}
