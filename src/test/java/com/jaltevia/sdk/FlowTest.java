package com.jaltevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlowTest {
    private GameHost host;

    @Before
    public void setUp() throws Exception {
        host = new GameHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void playAdRefusesWhileNoAdIsReady() {
        assertFalse(Flow.INSTANCE.playAd(host.game));
        assertNull(shadowOf(host.game).getNextStartedActivity());
    }

    // Job 1: the ad, its bundle and pre-roll fetched; the server's cookie kept and sent again.
    @Test
    public void fetchesAnAdAndKeepsTheCookie() throws Exception {
        host.init("game-1", "debug_force_campaign", "racer");
        host.await("onAdAvailable");
        assertTrue(Flow.INSTANCE.isAdAvailable());
        assertTrue(host.logged("app_id=game-1&debug_force_campaign=racer&os_name=Android"));
        assertTrue(new File(Flow.INSTANCE.getDataFilePath(), "index.html").isFile());
        assertTrue(new File(Flow.INSTANCE.getStaticVideoPath().substring("file://".length())).isFile());

        String cookie = host.game.getSharedPreferences("JalteviaSDK", Context.MODE_PRIVATE)
                .getString("appscotchc", "");
        assertEquals(36, cookie.length());
        assertEquals(cookie, Flow.INSTANCE.getCookie());

        Flow.resetSDK();
        host.listen();
        host.log.clear();
        host.init("game-1");
        host.await("onAdAvailable");
        assertTrue(host.logged("app_id=game-1&cookie=" + cookie + "&os_name"));
    }
}
