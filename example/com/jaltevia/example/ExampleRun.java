/*
 * Runs the whole example in one JUnit method. It starts an AdServer serving the campaigns folder
 * and a GameActivity pointed at it through the server_url extra, then builds the SDKActivity that
 * the game started. It plays the ad page's script by calling the JalteViaSDK bridge's Call method
 * through reflection, first with completed and then with close, and lets Android end the activity.
 * All waiting is by polling, 100 ms at a time for up to about 15 s.
 */
package com.jaltevia.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jaltevia.sdk.AppLog;
import com.jaltevia.sdk.Flow;
import com.jaltevia.sdk.SDKActivity;

import java.lang.reflect.Method;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import adserver.AdServer;

/**
 * The host's part of the example, Android being Robolectric: it starts the ad server stand-in and
 * the game, launches the SDKActivity that playAd asks for, and acts as the ad page's script.
 * Run: mvn -B -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        // Sends Robolectric's Log output to the console, so the SDK's lines show up beside the
        // Host and Game lines.
        ShadowLog.stream = System.out;
        AppLog.setEnableVerbose(true);
        AdServer server = new AdServer(0, Paths.get("stubs/adserver/campaigns"));
        GameActivity game = Robolectric.buildActivity(GameActivity.class,
                new Intent().putExtra("server_url", server.url())).setup().get();

        Intent asked = null;
        // The sleep sits in the update part, so the first check runs at once, and the loop stops
        // as soon as the intent that playAd started appears.
        for (int i = 0; i < 150 && asked == null; i++, Thread.sleep(100))
            asked = shadowOf(game).getNextStartedActivity();
        if (asked == null)
            throw new AssertionError("no ad was played");
        ActivityController<SDKActivity> ad = Robolectric.buildActivity(SDKActivity.class, asked).setup();
        // The ad page's WebView is the first child of the content frame.
        WebView page = (WebView) ((ViewGroup) ad.get().findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Host: the ad's page is " + shadowOf(page).getLastLoadedUrl());

        Object bridge = shadowOf(page).getJavascriptInterface("JalteViaSDK");
        Method call = bridge.getClass().getMethod("Call", String.class);
        call.setAccessible(true);
        call.invoke(bridge, "completed");
        call.invoke(bridge, "close");
        ad.pause().stop().destroy();

        // Gives the SDK time to deliver onAdEnd before it is reset; the loop ends quietly if the
        // event never comes.
        for (int i = 0; i < 150 && !game.events.contains("onAdEnd"); i++)
            Thread.sleep(100);
        Flow.resetSDK();
        server.stop();
    }
}
