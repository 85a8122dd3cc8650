/*
 * Reads one video track through MediaExtractor while looping or skipping timed segments described
 * by a JSON layout. init must succeed first. After that, each readSampleData call runs the segment
 * logic against the current sample time before reading, so any seek affects that same read.
 * Segments are visited in end-time order, and mPlaybackIndex never decreases.
 */
package com.jaltevia.sdk;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONArray;

public class LoopingVideoExtractor {

  /**
   * The TAG contains the identification of current component on system log
   */
  private static final String TAG = "LoopingVideoExtractor";

  private static class PlaybackData {

    public int startMS;
    public int endMS;
    public boolean playTillEnd;
    public boolean repeatSegment;

    @Override
    public String toString() {
      return "[" + startMS + ", " + endMS + ", " + playTillEnd + "]";
    }
  }

  private MediaExtractor mExtractor = new MediaExtractor();
  private PlaybackData[] mPlaybackData = new PlaybackData[0];
  private int mPlaybackIndex = 0;
  /**
   * Set once the caller asks to go forward inside a play-till-end segment, so that reaching its
   * end moves on instead of looping.
   */
  private boolean mPlayTillEndActive = false;

  /**
   * Returns the format of the first track whose MIME type starts with video/, after selecting it.
   * It returns null if the layout fails to parse, the source can't be opened or no video track
   * exists.
   */
  public MediaFormat init(String strSource, String strLayout) {
    if (!parseLayout(strLayout)) {
      AppLog.v(TAG, "init parseLayout failed");
      return null;
    }

    try {
      mExtractor.setDataSource(strSource);
    } catch (Exception e) {
      AppLog.v(TAG, "init setDataSource exception " + e.getMessage());
      return null;
    }

    int count = mExtractor.getTrackCount();
    AppLog.v(TAG, "MediaExtractor track count: " + count);

    for (int i = 0; i < count; i++) {
      final MediaFormat format = mExtractor.getTrackFormat(i);
      final String mime = format.getString(MediaFormat.KEY_MIME);
      if (mime.startsWith("video/")) {
        mExtractor.selectTrack(i);

        return format;
      }
    }

    return null;
  }

  public void release() {
    mExtractor.release();
  }

  private int getSampleTimeMS() {
    // A -1 time from the extractor truncates to 0 here.
    return (int) (mExtractor.getSampleTime() / 1000);
  }

  private void handleLoopLogic(boolean goForward) {
    if (mPlaybackIndex >= mPlaybackData.length) {
      return;
    }
    PlaybackData pd = mPlaybackData[mPlaybackIndex];
    int curMS = getSampleTimeMS();
    int startMS = pd.startMS;
    int endMS = pd.endMS;

    // Before the segment starts, forward requests are ignored and only logged.
    if (curMS < startMS) {
      if (goForward) {
        AppLog.v(
            TAG, "goForward while not looping!!!!!!!!!!!!!!!!"
        );

      }
      return;
    }
    if (!goForward) {
      if (curMS > endMS) {
        // Example: for segment [2000, 4000] with mode 1 and a sample at 4033 ms, this seeks back
        // to the sync frame at or before 2000 ms. With mode 2, or after a forward request, the
        // index moves on instead.
        if ((!mPlayTillEndActive) && pd.repeatSegment) {
          mExtractor.seekTo(
              startMS * 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC
          );
        } else {
          mPlaybackIndex++;
          mPlayTillEndActive = false;
        }
      }
    } else {
      if (pd.playTillEnd) {
        if (curMS > endMS) {
          mPlaybackIndex++;
        } else {
          mPlayTillEndActive = true;
        }
      } else {
        mPlaybackIndex++;
        // Going forward in a skippable segment jumps to the first sync frame after endMS, e.g.
        // 4001 ms for an endMS of 4000.
        mExtractor.seekTo((endMS + 1) * 1000L, MediaExtractor.SEEK_TO_NEXT_SYNC);

      }
    }
  }

  public boolean isInSkippableLoop() {
    if (mPlaybackIndex >= mPlaybackData.length) {
      return false;
    }
    PlaybackData pd = mPlaybackData[mPlaybackIndex];
    int curMS = getSampleTimeMS();
    int startMS = pd.startMS;
    if (curMS >= startMS) {
      // True only for a started segment that keeps looping until the caller goes forward.
      return (!mPlayTillEndActive) && (!pd.playTillEnd);
    } else {
      return false;
    }
  }

  public int readSampleData(ByteBuffer buffer, boolean goForward) {
    handleLoopLogic(goForward);
    return mExtractor.readSampleData(buffer, 0);
  }

  public long getSampleTime() {
    return mExtractor.getSampleTime();
  }

  public boolean advance() {
    return mExtractor.advance();
  }


  private boolean parseLayout(String strLayout) {
    try {
      JSONArray layout = new JSONArray(strLayout);

      AppLog.v(TAG, "setLayout: " + layout.toString());

      mPlaybackData = new PlaybackData[layout.length()];
      for (int i = 0; i < layout.length(); i++) {
        JSONArray item = layout.getJSONArray(i);
        PlaybackData pd = new PlaybackData();
        pd.startMS = item.getInt(0);
        pd.endMS = item.getInt(1);
        // Mode 0 plays to the end and repeats, mode 1 repeats until skipped, and mode 2 plays
        // through once; any other value acts like mode 1.
        pd.playTillEnd = item.getInt(2) == 0;
        pd.repeatSegment = item.getInt(2) != 2;
        mPlaybackData[i] = pd;
      }

      // Sorting by endMS lets handleLoopLogic step through segments with a single increasing
      // index.
      Arrays.sort(
          mPlaybackData, new Comparator<PlaybackData>() {
            public int compare(PlaybackData b1, PlaybackData b2) {
              if (b1.endMS == b2.endMS) {
                return 0;
              }
              if (b1.endMS > b2.endMS) {
                return 1;
              }
              return -1;
            }
          }
      );

      AppLog.v(
          TAG, "setLayout: sorted layout: " + Arrays.deepToString(mPlaybackData)
      );

    } catch (Exception e) {
      AppLog.v(TAG, "setLayout: JSON conversion error: " + e.getMessage());
      return false;
    }

    return true;
  }

}
