/*
 * Sets up what a Flow test needs: an AdServer serving the campaigns folder, a bare Activity as the
 * game, and this object as both the SDK's event listener and its log receiver. Events land in a
 * blocking queue that await drains one at a time, and log entries gather in a list that logged and
 * awaitLog search by substring. play turns the intent started by playAd into a live SDKActivity;
 * content, webView, bridge and leave then act on that activity. close resets the SDK, drops the
 * AppLog listener and stops the server.
 */
package com.jaltevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jaltevia.JalteViaEventListener;

import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import adserver.AdServer;

/**
 * For the tests: the stand-in ad server, a game that listens to the SDK, and Android starting the
 * SDKActivity that playAd asks for. Call close() when done.
 */
class GameHost implements JalteViaEventListener, ISDKTestEvents {
    /**
     * The callbacks fill this queue in arrival order and await takes from its head, so an
     * unexpected extra event makes the next await fail.
     */
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Log callbacks add to this list while tests search it; logged holds the list's lock while
     * iterating, as a synchronized list requires.
     */
    final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
    final AdServer server;
    /**
     * Set by play; content, webView, bridge and leave need play to have run first.
     */
    ActivityController<SDKActivity> ad;

    GameHost() throws Exception {
        server = new AdServer(0, Paths.get("stubs/adserver/campaigns"));
        listen();
    }

    // The game sets its listeners, as after Flow.resetSDK too.
    void listen() {
        // The casts choose between the two setEventListener overloads, since this class is both
        // kinds of listener.
        Flow.INSTANCE.setEventListener((JalteViaEventListener) this);
        Flow.INSTANCE.setEventListener((ISDKTestEvents) this);
    }

    // Flow.INSTANCE.init with server_url and the given parameter names and values.
    void init(String appId, String... parameters) {
        // server_url goes in first, so a server_url pair among the parameters replaces it.
        // Parameters come as name, value pairs: init("game-1", "debug_force_campaign", "racer")
        // adds debug_force_campaign=racer, and an odd count throws ArrayIndexOutOfBoundsException.
        Map<String, String> map = new HashMap<>();
        map.put("server_url", server.url());
        for (int i = 0; i < parameters.length; i += 2)
            map.put(parameters[i], parameters[i + 1]);
        Flow.INSTANCE.init(game, appId, map);
    }

    void await(String event) throws InterruptedException {
        // poll gives null after 15 s without an event, which makes the comparison fail.
        String got = events.poll(15, TimeUnit.SECONDS);
        assertEquals(event, got);
    }

    // playAd, and Android starting the activity that it asks for.
    SDKActivity play() {
        // playAd must accept. The intent it started is checked to target SDKActivity, then built
        // with setup, which takes the activity through create, start and resume.
        assertTrue(Flow.INSTANCE.playAd(game));
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(SDKActivity.class.getName(), intent.getComponent().getClassName());
        ad = Robolectric.buildActivity(SDKActivity.class, intent).setup();
        return ad.get();
    }

    // What the activity shows: its WebView, or the pre-roll's layout.
    View content() {
        ViewGroup content = ad.get().findViewById(android.R.id.content);
        return content.getChildAt(0);
    }

    WebView webView() {
        return (WebView) content();
    }

    // A call of the page's script to the JalteViaSDK bridge.
    Object bridge(String method, Object... args) throws Exception {
        Object bridge = shadowOf(webView()).getJavascriptInterface("JalteViaSDK");
        assertNotNull(bridge);
        // Takes the first public method with the given name and argument count; arguments are
        // matched by count only, and results come back boxed, such as Integer or Boolean.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                // Lets the reflective call through even when the bridge's class isn't public.
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    // Android ending the activity, after it finished or when the user leaves.
    void leave() {
        ad.pause().stop().destroy();
    }

    boolean logged(String part) {
        synchronized (log) {
            for (String entry : log)
                if (entry.contains(part))
                    return true;
        }
        return false;
    }

    void awaitLog(String part) throws InterruptedException {
        // Polls for about 15 s in 100 ms steps, then makes one last check before failing.
        for (int i = 0; i < 150 && !logged(part); i++)
            Thread.sleep(100);
        if (!logged(part))
            fail("not logged: " + part);
    }

    void close() {
        Flow.resetSDK();
        // Clearing the AppLog listener stops this host from receiving entries after its test ends.
        AppLog.setEventListener(null);
        server.stop();
    }

    @Override public void onAdAvailable() { events.add("onAdAvailable"); }
    @Override public void onAdUnavailable() { events.add("onAdUnavailable"); }
    @Override public void onAdStart() { events.add("onAdStart"); }
    @Override public void onAdEnd() { events.add("onAdEnd"); }
    @Override public void onView(boolean completed) { events.add("onView(" + completed + ")"); }

    /**
     * Public entries are prefixed with LOG_ENTRY_PUBLIC and internal ones with their layer number;
     * these are the prefixes the tests search for.
     */
    @Override public void logSDKPublic(String msg) { log.add(LOG_ENTRY_PUBLIC + " " + msg); }
    @Override public void logSDKInternalVerbose(int layer, String msg) { log.add(layer + " " + msg); }
}
