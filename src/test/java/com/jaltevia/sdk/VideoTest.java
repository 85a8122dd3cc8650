/*
 * Checks VideoDecoder and the page's video bridge on Robolectric's media classes. setUp registers
 * an H.264 decoder that copies each input buffer to its output unchanged, so the raw YUV420P
 * frames from registerClip come out as they went in. The page test polls videoNextFrame for a
 * frame URL, fetches it through the WebView client's shouldInterceptRequest and reads the JPEG
 * with ImageIO. The other tests use VideoDecoder's frame queue directly, or check that the
 * device's codec list is logged.
 */
package com.jaltevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

// Video decoded into the ad page. The device is Robolectric's: its H.264 decoder passes the
// bundle's raw 16x16 YUV420P frames through to NativeIf.
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * One 16x16 YUV420P frame is 256 Y bytes, then 64 U and 64 V, 384 in all; it also sizes the
     * codec's input and output buffers.
     */
    private static final int FRAME = 16 * 16 * 3 / 2;
    private static final String H264 = "OMX.google.h264.decoder";

    private GameHost host;

    @Before
    public void setUp() throws Exception {
        host = new GameHost();
        ShadowMediaCodec.addDecoder(H264, new ShadowMediaCodec.CodecConfig(FRAME, FRAME, (in, out) -> out.put(in)));
    }

    @After
    public void tearDown() {
        host.close();
    }

    // The device reads the file as frames of one colour (Y, U, V) each.
    private static void registerClip(String path, int[]... colours) {
        // Frame i fills bytes i*384 to i*384+255 with Y, up to +319 with U, and the rest up to
        // (i+1)*384 with V. The track is registered under the path the code will open.
        byte[] track = new byte[FRAME * colours.length];
        for (int i = 0; i < colours.length; i++) {
            Arrays.fill(track, i * FRAME, i * FRAME + 256, (byte) colours[i][0]);
            Arrays.fill(track, i * FRAME + 256, i * FRAME + 320, (byte) colours[i][1]);
            Arrays.fill(track, i * FRAME + 320, (i + 1) * FRAME, (byte) colours[i][2]);
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 16), track);
    }

    private static final int[] RED = {81, 90, 240};
    private static final int[] BLUE = {41, 240, 110};

    @Test
    public void pageVideoFramesAreServedAsJpegs() throws Exception {
        host.init("game-1", "debug_force_campaign", "puzzle");
        host.await("onAdAvailable");
        SDKActivity ad = host.play();
        // The clip is registered at the bundle path under the name the page then asks for.
        registerClip(Flow.INSTANCE.getDataFilePath() + "media/clip.mp4", RED, BLUE);

        // 0 means the decoder started; the layout loops from 0 to 500 ms.
        assertEquals(0, host.bridge("videoStart", "media/clip.mp4", "[[0, 500, 1]]"));
        WebView page = host.webView();
        BufferedImage frame = null;
        // ImageIO.read gives null while no readable image has come, so polling goes on every 20
        // ms, up to 100 times.
        for (int i = 0; i < 100 && frame == null; i++) {
            JSONObject next = new JSONObject((String) host.bridge("videoNextFrame"));
            WebResourceResponse jpeg = shadowOf(page).getWebViewClient().shouldInterceptRequest(page, next.getString("url"));
            assertEquals("image/jpeg", jpeg.getMimeType());
            frame = ImageIO.read(jpeg.getData());
            Thread.sleep(20);
        }
        assertNotNull(frame);
        assertEquals(16, frame.getWidth());
        int rgb = frame.getRGB(8, 8);
        // The centre pixel must be strongly red, the colour of the first registered frame; the hex
        // value shows in the failure message.
        assertTrue(Integer.toHexString(rgb), (rgb >> 16 & 0xff) > 200 && (rgb >> 8 & 0xff) < 60 && (rgb & 0xff) < 60);
        host.bridge("videoForward");

        // A path that climbs out of the bundle folder is refused with -1, and the ad closes.
        assertEquals(-1, host.bridge("videoStart", "../../outside.mp4", "[]"));
        assertTrue(ad.isFinishing());
    }

    @Test
    public void frameQueueGivesNothingYetThenTheLastFrameAgainThenTheEnd() throws Exception {
        String clip = host.game.getCacheDir() + "/clip.mp4";
        registerClip(clip, RED, BLUE);
        VideoDecoder decoder = new VideoDecoder();
        // Before start the queue has nothing.
        assertNull(decoder.getFrameData());
        assertTrue(decoder.start(clip, "[]"));

        VideoDecoder.DecodedFrame first = null;
        for (int i = 0; i < 100 && first == null; i++, Thread.sleep(20))
            first = decoder.getFrameData();
        assertNotNull(first);
        VideoDecoder.DecodedFrame last = first;
        // A getFrameTime of -1 marks the end of the clip; until then each poll may bring a newer
        // frame.
        for (int i = 0; i < 100 && decoder.getFrameTime() != -1; i++, Thread.sleep(20))
            last = decoder.getFrameData();
        assertEquals(-1, decoder.getFrameTime());
        assertTrue(last != first);
        // After the end, the last frame is handed out again rather than null.
        assertSame(last, decoder.getFrameData());
        decoder.stop();
    }

    @Test
    public void badLayoutRefusesTheStart() {
        String clip = host.game.getCacheDir() + "/clip.mp4";
        registerClip(clip, RED);
        // Truncated layout JSON makes start refuse.
        assertEquals(false, new VideoDecoder().start(clip, "[[0, 500"));
    }

    @Test
    public void systemCodecsAreLogged() {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(H264)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 16))
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar})
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).build())
                .build());
        // The registered codec must appear in the output: the count, the decoder's name and its
        // type.
        VideoDecoder.printSystemCodecs();
        assertTrue(host.logged("==== CODECS COUNT=1"));
        assertTrue(host.logged("Decoder - '" + H264 + "'"));
        assertTrue(host.logged("--Type 'video/avc'"));
    }
}
