/*
 * Exercises Flow end to end against a local AdServer through GameHost, which records listener
 * events in arrival order and log entries as text. Each test waits for events one at a time, so
 * their order is part of what is checked. Because Flow.resetSDK replaces Flow.INSTANCE, restart
 * registers the listeners again on the new instance and clears the log, so later checks see only
 * the new run.
 */
package com.jaltevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import adserver.AdServer;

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

    // The ad, its bundle (with a subfolder that the zip has no entry for) and pre-roll
    // fetched; the server's cookie kept and sent again.
    @Test
    public void fetchesAnAdAndKeepsTheCookie() throws Exception {
        host.init("game-1", "debug_force_campaign", "racer");
        host.await("onAdAvailable");
        assertTrue(Flow.INSTANCE.isAdAvailable());
        assertTrue(host.logged("app_id=game-1&debug_force_campaign=racer&os_name=Android"));
        assertTrue(new File(Flow.INSTANCE.getDataFilePath(), "index.html").isFile());
        assertTrue(new File(Flow.INSTANCE.getStaticVideoPath().substring("file://".length())).isFile());

        // The cookie is read from the JalteviaSDK preferences under appscotchc; the empty default
        // makes the length check fail when nothing was saved.
        String cookie = host.game.getSharedPreferences("JalteviaSDK", Context.MODE_PRIVATE)
                .getString("appscotchc", "");
        assertEquals(36, cookie.length());
        assertEquals(cookie, Flow.INSTANCE.getCookie());

        // A fresh Flow run must send the stored cookie back, which shows in the request query
        // right after app_id.
        restart();
        host.init("game-1");
        host.await("onAdAvailable");
        assertTrue(host.logged("app_id=game-1&cookie=" + cookie + "&os_name"));
        assertTrue(new File(Flow.INSTANCE.getDataFilePath(), "media/clip.mp4").isFile());
    }

    // Each refusal is logged, onAdUnavailable fires and a later try is scheduled.
    @Test
    public void serverRefusalsAndAnUnreachableServerFireOnAdUnavailable() throws Exception {
        // An empty appId draws the server's refusal, and the reply text is quoted in the log.
        host.init("");
        host.await("onAdUnavailable");
        assertTrue(host.logged("1 [JalteVia] Please provide correct appId. Server response: app_id is missing"));
        // After the refusal the thread parks in TEMPORARY_DO_NOTHING until it tries again.
        host.awaitLog("state:TEMPORARY_DO_NOTHING");

        restart();
        // Forcing a campaign the server lacks gives another refusal whose reply text is logged.
        host.init("game-1", "debug_force_campaign", "nothing");
        host.await("onAdUnavailable");
        assertTrue(host.logged("1 [JalteVia] Server response: no campaign nothing"));

        restart();
        // A server started and stopped at once leaves a URL with nothing listening. Passing it as
        // server_url replaces the value GameHost.init puts first.
        AdServer gone = new AdServer(0, Paths.get("stubs/adserver/campaigns"));
        gone.stop();
        host.init("game-1", "server_url", gone.url());
        host.await("onAdUnavailable");
        assertTrue(host.logged("1 [JalteVia] Network error:"));
    }

    /**
     * resetSDK swaps in a new Flow, so the listeners must be set again; clearing the log keeps the
     * previous run's entries out of later logged checks.
     */
    private void restart() {
        Flow.resetSDK();
        host.listen();
        host.log.clear();
    }

    @Test
    public void adWithoutPreRollAfterOneWithItShowsItsPage() throws Exception {
        host.init("game-1");
        // The server hands out puzzle and then racer, as the logged bundle names confirm. Each ad
        // is played and left without completing, so onView(false) comes before onAdEnd.
        for (String campaign : new String[] {"puzzle", "racer"}) {
            host.await("onAdAvailable");
            assertTrue(host.logged("/bundle/" + campaign + ".zip"));
            host.play();
            host.await("onAdStart");
            host.leave();
            host.await("onView(false)");
            host.await("onAdEnd");
        }
        host.await("onAdAvailable");
        // The third ad has no pre-roll path, so the activity that playAd starts stays open and
        // shows the WebView directly.
        assertNull(Flow.INSTANCE.getStaticVideoPath());
        assertFalse(host.play().isFinishing());
        assertTrue(host.content() instanceof WebView);
    }

    @Test
    public void logEntriesReachTheCallerAndVerboseOnesLogcat() throws Exception {
        AppLog.setEnableVerbose(true);
        // Verbose logging is switched off in finally, so the static AppLog setting can't carry
        // over into other tests.
        try {
            host.init("game-1");
            host.await("onAdAvailable");
        } finally {
            AppLog.setEnableVerbose(false);
        }
        assertTrue(host.logged(ISDKTestEvents.LOG_ENTRY_PUBLIC + " [SysInfo] getAdvertising fail"));
        assertTrue(host.logged(ISDKTestEvents.LOG_ENTRY_INTERNAL + " [API]"));
        assertTrue(host.logged(ISDKTestEvents.LOG_ENTRY_HTTP + " [Flow]"));
        boolean verbose = false;
        // The |= keeps the flag set once any verbose [API] line has been found under the
        // JalteViaSDK tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JalteViaSDK"))
            verbose |= item.type == Log.VERBOSE && item.msg.startsWith("[API]");
        assertTrue(verbose);
    }

    @Test
    public void resetStopsTheThreadClearsTheCacheAndStartsAfresh() throws Exception {
        host.init("game-1");
        host.await("onAdAvailable");
        Flow before = Flow.INSTANCE;
        // Once an ad is available, ascache in the game's cache dir holds files, and the reset must
        // empty it.
        File cache = new File(host.game.getCacheDir(), "ascache");
        assertTrue(cache.list().length > 0);

        Flow.resetSDK();
        // The folder is checked only after the thread's exit line has appeared.
        host.awaitLog("Thread function exit");
        assertEquals(0, cache.list().length);
        assertNotSame(before, Flow.INSTANCE);
        assertFalse(Flow.INSTANCE.isAdAvailable());

        // The new instance needs the listeners again before a second init can report
        // onAdAvailable.
        host.listen();
        host.init("game-1");
        host.await("onAdAvailable");
    }
}
