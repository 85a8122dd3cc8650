/*
 * Drives SDKActivity through GameHost: each test forces a campaign, waits for the ad, plays it,
 * then acts as Android and as the page's script. The racer ad opens with a pre-roll shown as a
 * VideoView with the Skip button beside it, while puzzle goes straight to the page. Playback is
 * simulated by calling the VideoView's listeners with a MediaPlayer that reports a chosen size.
 * The page is simulated by calling the JalteViaSDK bridge and the WebView's clients directly.
 * Outcomes show in the orientation, loaded URL, started intents, finishing flag and listener
 * events.
 */
package com.jaltevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class SDKActivityTest {
    /**
     * Compared literally against the settings part of the page URL. It is percent-encoded with
     * spaces as %20, while ( ) ' and ! stay bare, the form Utils.encodeURIComponent produces.
     */
    private static final String PUZZLE_SETTINGS = "%7B%22title%22%3A%20%22Puzzle%20Quest%20(it's%20fun!)"
            + "%22%2C%20%22color%22%3A%20%22%232e7d32%22%2C%20%22loop%22%3A%20%5B%5B0%2C%20500%2C%201%5D"
            + "%2C%20%5B500%2C%201000%2C%202%5D%5D%7D";

    private GameHost host;

    @Before
    public void setUp() throws Exception {
        host = new GameHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * debug_force_campaign and the campaign go first, then the extra pairs; the helper returns
     * once onAdStart has arrived.
     */
    private SDKActivity playAd(String campaign, String... parameters) throws Exception {
        String[] all = new String[parameters.length + 2];
        all[0] = "debug_force_campaign";
        all[1] = campaign;
        System.arraycopy(parameters, 0, all, 2, parameters.length);
        host.init("game-1", all);
        host.await("onAdAvailable");
        SDKActivity ad = host.play();
        host.await("onAdStart");
        return ad;
    }

    // The pre-roll as the device plays it: a player that reports the video's size.
    private static MediaPlayer videoOfSize(int width, int height) {
        // Only the size is overridden, and the activity picks its orientation from it: 320x180,
        // wider than tall, gives landscape, and 180x320 gives portrait.
        return new MediaPlayer() {
            @Override public int getVideoWidth() { return width; }
            @Override public int getVideoHeight() { return height; }
        };
    }

    /**
     * Child 0 of the pre-roll's layout is the VideoView, and child 1 is the Skip button.
     */
    private ShadowVideoView preRoll() {
        return shadowOf((VideoView) ((ViewGroup) host.content()).getChildAt(0));
    }

    @Test
    public void showsTheAdPageWithItsSettingsOnlyWhenAnAdIsReady() throws Exception {
        // Before any ad is ready, playAd refuses and starts nothing.
        assertFalse(Flow.INSTANCE.playAd(host.game));
        assertNull(shadowOf(host.game).getNextStartedActivity());

        playAd("puzzle");
        assertEquals("file://" + Flow.INSTANCE.getDataFilePath() + "index.html?appId=game-1&settings="
                + PUZZLE_SETTINGS, shadowOf(host.webView()).getLastLoadedUrl());
        // bridge returns the boxed result, so 1 compares as an Integer.
        assertEquals(1, host.bridge("APIVersion"));
    }

    @Test
    public void preRollPlaysToItsEndThenThePage() throws Exception {
        SDKActivity ad = playAd("racer");
        ShadowVideoView video = preRoll();
        assertEquals(Flow.INSTANCE.getStaticVideoPath(), video.getVideoPath());

        // Preparing a 320x180 video locks landscape; completion then releases the lock and loads
        // the page.
        video.getOnPreparedListener().onPrepared(videoOfSize(320, 180));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ad.getRequestedOrientation());
        video.getOnCompletionListener().onCompletion(videoOfSize(320, 180));

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, ad.getRequestedOrientation());
        assertTrue(shadowOf(host.webView()).getLastLoadedUrl().contains("/index.html?appId=game-1"));
        // The pre-roll was watched to its end, so the page is told it was fully watched.
        assertEquals(true, host.bridge("IsVideoFullyWatched"));
    }

    @Test
    public void preRollSkipReplayAndPlaybackError() throws Exception {
        SDKActivity ad = playAd("racer");
        preRoll().getOnPreparedListener().onPrepared(videoOfSize(180, 320));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ad.getRequestedOrientation());

        ((ViewGroup) host.content()).getChildAt(1).performClick();
        assertEquals(false, host.bridge("IsVideoFullyWatched"));

        // replay puts the pre-roll back, Skip button included. A playback error then finishes the
        // activity, and leaving it reports a view that was not completed.
        host.bridge("Call", "replay");
        assertTrue(((ViewGroup) host.content()).getChildAt(1) instanceof ImageButton);
        preRoll().getOnErrorListener().onError(videoOfSize(180, 320), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertTrue(ad.isFinishing());
        host.leave();
        host.await("onView(false)");
    }

    @Test
    public void preRollSkippedOnReplayIsNotFullyWatched() throws Exception {
        playAd("racer");
        preRoll().getOnCompletionListener().onCompletion(videoOfSize(320, 180));
        // The flag follows the latest playing: a full first run followed by a skipped replay reads
        // false.
        host.bridge("Call", "replay");
        ((ViewGroup) host.content()).getChildAt(1).performClick();
        assertEquals(false, host.bridge("IsVideoFullyWatched"));
    }

    @Test
    public void completedAdEndsAndTheNextIsFetched() throws Exception {
        playAd("puzzle");
        // completed marks the view and close finishes the activity. After leaving, onView(true)
        // and onAdEnd come, and the next ad is fetched.
        host.bridge("Call", "completed");
        host.bridge("Call", "close");
        assertTrue(host.ad.get().isFinishing());
        host.leave();
        host.await("onView(true)");
        host.await("onAdEnd");
        host.await("onAdAvailable");
    }

    @Test
    public void userLeavingIsNoCompletedViewAndDoNotLoopFetchesNoMore() throws Exception {
        // With debug_do_not_loop set to yes, the thread stops after this ad, so no further ad is
        // fetched and no event follows onAdEnd.
        playAd("puzzle", "debug_do_not_loop", "yes");
        host.leave();
        host.await("onView(false)");
        host.await("onAdEnd");
        host.awaitLog("Thread function exit");
        assertFalse(Flow.INSTANCE.isAdAvailable());
        assertTrue(host.events.isEmpty());
    }

    @Test
    public void localLinksLoadInThePageRemoteOnesOutsideAndReplayReloadsIt() throws Exception {
        SDKActivity ad = playAd("puzzle");
        WebView page = host.webView();
        String url = shadowOf(page).getLastLoadedUrl();
        // file: links load inside the page. The https link leaves the page URL as it was and is
        // opened instead through an intent the activity starts.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///other.html");
        assertEquals("file:///other.html", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://example.org/");
        assertEquals("file:///other.html", shadowOf(page).getLastLoadedUrl());
        assertEquals(Uri.parse("https://example.org/"), shadowOf(ad).getNextStartedActivity().getData());
        // replay reloads the URL the page first had, not the one it last followed.
        host.bridge("Call", "replay");
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void downloadTracksOpensTheStoreAndCountsTheView() throws Exception {
        SDKActivity ad = playAd("puzzle");
        // download opens the store for the campaign's app with ACTION_VIEW, sends the tracking GET
        // and finishes the activity; the view then counts as completed.
        host.bridge("Call", "download");
        Intent store = shadowOf(ad).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.example.puzzle"), store.getData());
        assertTrue(host.logged("GET " + host.server.url() + "/track?campaign=puzzle&id=NA"));
        assertFalse(host.logged("Exception in trackingShopOpen"));
        assertTrue(ad.isFinishing());
        host.leave();
        host.await("onView(true)");
    }

    @Test
    public void marketLinkTracksOpensTheStoreAndCountsTheView() throws Exception {
        SDKActivity ad = playAd("puzzle");
        WebView page = host.webView();
        // A market: link followed by the page is opened as given and tracked the same way as
        // download.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "market://details?id=com.example.other");
        assertEquals(Uri.parse("market://details?id=com.example.other"),
                shadowOf(ad).getNextStartedActivity().getData());
        assertTrue(host.logged("GET " + host.server.url() + "/track?campaign=puzzle&id=NA"));
        assertTrue(ad.isFinishing());
        host.leave();
        host.await("onView(true)");
    }

    @Test
    public void pageCookieIsSavedAndSentNextTime() throws Exception {
        playAd("puzzle");
        // The page sees Flow's cookie and can replace it; the next ad request carries the new
        // value form-encoded, with the space as +.
        assertEquals(Flow.INSTANCE.getCookie(), host.bridge("getCookie"));
        host.bridge("setCookie", "from page");
        host.bridge("Call", "close");
        host.leave();
        host.await("onView(false)");
        host.await("onAdEnd");
        host.await("onAdAvailable");
        assertTrue(host.logged("&cookie=from+page&"));
    }

    @Test
    public void moreThanThreeConsoleErrorsCloseTheAdAndTheLastIsLogged() throws Exception {
        SDKActivity ad = playAd("puzzle");
        WebChromeClient console = shadowOf(host.webView()).getWebChromeClient();
        // Messages below ERROR level are not counted.
        console.onConsoleMessage(new ConsoleMessage("just a note", "index.html", 1, ConsoleMessage.MessageLevel.LOG));
        for (int line = 1; line <= 3; line++)
            console.onConsoleMessage(new ConsoleMessage("TypeError", "index.html", line, ConsoleMessage.MessageLevel.ERROR));
        assertFalse(ad.isFinishing());
        // The fourth ERROR passes the limit of three and closes the ad; the log names its text,
        // line and source.
        console.onConsoleMessage(new ConsoleMessage("TypeError", "index.html", 4, ConsoleMessage.MessageLevel.ERROR));
        assertTrue(ad.isFinishing());
        host.leave();
        host.await("onView(false)");
        assertTrue(host.logged("1 [JalteVia] TypeError from line 4 of index.html"));
    }
}
