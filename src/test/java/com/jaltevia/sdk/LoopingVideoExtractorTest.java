/*
 * Checks how LoopingVideoExtractor walks a loop layout by feeding it a fake extractor of ten
 * frames and recording the sample times it returns. play reads up to 14 samples, which cuts
 * endless loops short, and can ask for a forward jump at one chosen read.
 */
package com.jaltevia.sdk;

import static org.junit.Assert.assertEquals;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// The loop layout [[startMs, endMs, mode], ...] over a clip of ten frames, 0 to 900 ms.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoopingVideoExtractorTest.TimedExtractor.class)
public class LoopingVideoExtractorTest {

    /** The device's extractor for these tests: one frame each 100 ms, with the sample times and
     *  seeking that Robolectric's lacks. */
    @Implements(MediaExtractor.class)
    public static class TimedExtractor {
        /**
         * Ten frames, one per 100 ms: frame n has the sample time n*100_000 µs, so the clip runs
         * from 0 to 900 ms.
         */
        private static final int FRAMES = 10;
        private int frame;

        @Implementation protected void setDataSource(String path) { }
        @Implementation protected int getTrackCount() { return 1; }
        @Implementation protected MediaFormat getTrackFormat(int index) {
            return MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 16);
        }
        @Implementation protected void selectTrack(int index) { }
        @Implementation protected int readSampleData(ByteBuffer buffer, int offset) {
            // A read succeeds while a frame is left and gives -1 after the tenth, which ends the
            // clip.
            return frame < FRAMES ? 1 : -1;
        }
        @Implementation protected long getSampleTime() { return frame < FRAMES ? frame * 100_000L : -1; }
        @Implementation protected boolean advance() { return ++frame < FRAMES; }
        @Implementation protected void seekTo(long timeUs, int mode) {
            // SEEK_TO_NEXT_SYNC rounds up to the next frame and other modes round down, so 250_000
            // µs gives frame 3 or frame 2.
            frame = (int) ((timeUs + (mode == MediaExtractor.SEEK_TO_NEXT_SYNC ? 99_999 : 0)) / 100_000);
        }
        @Implementation protected void release() { }
    }

    // The times (ms) of the frames read, videoForward coming before the read numbered forwardAt.
    private static String play(String layout, int forwardAt) {
        LoopingVideoExtractor extractor = new LoopingVideoExtractor();
        extractor.init("clip.mp4", layout);
        StringBuilder times = new StringBuilder();
        ByteBuffer buffer = ByteBuffer.allocate(1);
        // A forwardAt of -1 never matches, so no forward is sent; a negative read result ends the
        // list early.
        for (int read = 0; read < 14 && extractor.readSampleData(buffer, read == forwardAt) >= 0; read++) {
            times.append(extractor.getSampleTime() / 1000).append(' ');
            extractor.advance();
        }
        return times.toString().trim();
    }

    @Test
    public void modeOneLoopsUntilForwardJumpsPastTheSegment() {
        // Without a forward, the 200 to 400 segment repeats until the 14-read cap. A forward at
        // read 7 (the eighth read) turns what would be 400 into 500, and the clip plays to its
        // end.
        assertEquals("0 100 200 300 400 200 300 400 200 300 400 200 300 400", play("[[200, 400, 1]]", -1));
        assertEquals("0 100 200 300 400 200 300 500 600 700 800 900", play("[[200, 400, 1]]", 7));
    }

    @Test
    public void modeZeroLoopsUntilForwardThenPlaysTheSegmentToItsEnd() {
        // Mode 0 instead finishes the segment, at 400, before going on.
        assertEquals("0 100 200 300 400 200 300 400 500 600 700 800 900", play("[[200, 400, 0]]", 7));
    }

    @Test
    public void modeTwoPlaysThroughOnce() {
        assertEquals("0 100 200 300 400 500 600 700 800 900", play("[[200, 400, 2]]", -1));
    }

    @Test
    public void segmentsTakeTurnsBySegmentEnd() {
        // The segment that ends first, 100 to 300, loops first. The forward at read 6 leaves it
        // for 400, and then 500 to 700 loops until the cap.
        assertEquals("0 100 200 300 100 200 400 500 600 700 500 600 700 500", play("[[500, 700, 1], [100, 300, 1]]", 6));
    }
}
