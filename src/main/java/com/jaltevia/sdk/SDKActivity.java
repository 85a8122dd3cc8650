/*
 * Shows a full-screen ad in one of two ways: a local video in a VideoView with a skip button,
 * followed by a local HTML page, or that page alone in a WebView. The page drives playback through
 * the JalteViaSDK JavaScript bridge. videoStart starts a VideoDecoder, and the page then requests
 * the image URLs returned by videoNextFrame, which shouldInterceptRequest answers with the
 * decoder's latest JPEG frame. The skip, completion and store flags gathered along the way decide
 * what onDestroy reports to Flow, and onStop always finishes the activity.
 */
package com.jaltevia.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Random;

public class SDKActivity extends Activity
    implements View.OnClickListener,
    MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener,
    MediaPlayer.OnPreparedListener {
  private static final String TAG = "SDKActivity";

  private WebView mWebView;
  private VideoView mVideoView;

  /**
   * URL prefix of frame images, set in onCreate from the data path. While a decoder exists, any
   * request starting with it is answered from the decoder.
   */
  private String mVideoImgUrl = "";

  private FPSMeasure mFpsPictures = new FPSMeasure("PICTURES FPS");
  private Random mRandom = new Random();
  /**
   * Written by the UI and JavaScript bridge threads and read by WebView request threads. Readers
   * copy it to a local once, so a concurrent stop or replacement can't null it between the check
   * and the use.
   */
  private volatile VideoDecoder mVideoDecoder;

  private String mHtmlFileUrl = null;
  private String mAppStoreURL = null;
  private String mStaticVideoPath = null;

  private ImageButton mButtonSkip;
  /**
   * Starts true and is cleared by the page's completed call. onDestroy passes it as the cancel
   * flag unless the store was opened or the static video finished.
   */
  private boolean mUserCanceled = true;
  private boolean staticVideoCompleted = false;

  private boolean jumpedToStore = false;
  private String lastJavaScriptError;
  /**
   * Counts console errors of the current page and is reset whenever a WebView is created. The
   * fourth error finishes the activity.
   */
  int lastJavaScriptErrorCount = 0;

  private class SDKWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      try {
        // Store links are tracked, handed to the system and end the ad; setting jumpedToStore
        // makes onDestroy report no cancellation.
        if ((url != null) && url.startsWith("market://")) {
          jumpedToStore = true;
          Flow.INSTANCE.trackingShopOpen();
          view.getContext().startActivity(
              new Intent(Intent.ACTION_VIEW, Uri.parse(url))
          );
          finish();
          return true;
        }
        if ((url != null) && !url.startsWith("file://")) {
          // A remote page opens outside: this view holds the JalteViaSDK bridge
          view.getContext().startActivity(
              new Intent(Intent.ACTION_VIEW, Uri.parse(url))
          );
          return true;
        }
      } catch (Exception e) {
        // Nothing opens it; the web view loads only local pages
        return true;
      }

      view.loadUrl(url);
      return true;
    }

    @SuppressLint ("NewApi")
    @Override
    public WebResourceResponse shouldInterceptRequest(
        WebView view, String url
    ) {
      VideoDecoder decoder = mVideoDecoder; // onDestroy may clear the field meanwhile
      if (url.startsWith(mVideoImgUrl) && (decoder != null)) {
        mFpsPictures.check();

        VideoDecoder.DecodedFrame item = decoder.getFrameData();

        // Without a frame, the request is still answered here with the bytes of about:blank typed
        // as JPEG, so it never falls through to a file.
        if ((item == null) || (item.data == null)) {
          // Send empty answer

          url = "about:blank";
          return new WebResourceResponse(
              "image/jpeg",
              "UTF-8",
              new ByteArrayInputStream(url.getBytes())
          );
        }

        ByteArrayInputStream data = new ByteArrayInputStream(item.data);
        return new WebResourceResponse("image/jpeg", "UTF-8", data);
      } else {
        return super.shouldInterceptRequest(view, url);
      }
    }
  }

  private class SDKWebChromeClient extends WebChromeClient {
    @Override
    final public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
      String msg =
          consoleMessage.message()
              + " from line "
              + consoleMessage.lineNumber()
              + " of "
              + consoleMessage.sourceId();

      // Example: errors one to three are only logged and remembered. The fourth raises the count
      // to 4 and finishes the activity, and the last message is passed on in onDestroy.
      if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
        Log.e("AppSoctchJS", "JSError: " + msg);

        lastJavaScriptError = msg;
        lastJavaScriptErrorCount++;
        if (lastJavaScriptErrorCount > 3) {
          Log.v("AppSoctchJS", "lastJavaScriptErrorCount>3");
          finish();
        }
      } else {
        try {
          AppLog.v(TAG, msg);
        } catch (Exception ignore) {
        }
      }
      return true;
    }
  }

  private void reloadPage() {
    // Posted to the UI thread because bridge calls arrive on another thread, and views must be
    // touched on the UI thread.
    runOnUiThread(
        new Runnable() {
          @Override
          public void run() {
            AppLog.v(TAG, "reloadPage runnable");
            // In static mode a replay drops the WebView and plays the video again; the page comes
            // back later through onCompletion or the skip button.
            if (mStaticVideoPath != null) {
              AppLog.v(TAG, "MODE: static video");
              if (mWebView != null) {
                mWebView.loadUrl("about:blank");
                mWebView.destroy();
                mWebView = null;
              }
              createSetStaticVideoLayout(mStaticVideoPath);
            } else {
              AppLog.v(TAG, "MODE: webview");

              // Dispose (old) decoder. Create new one

              if (mVideoDecoder != null) {
                // Only an existing decoder is stopped and swapped for a new instance; start is not
                // called on it here.
                mVideoDecoder.stop();
                mVideoDecoder = new VideoDecoder();
              }

              // Reload current page

              mWebView.loadUrl(mHtmlFileUrl);
            }
          }
        }
    );

  }

  private class SDKJavaScriptInterface {
    @JavascriptInterface
    public void Call(String type) {
      AppLog.v(TAG, "JalteViaSDK.Call('" + type + "')");

      // close and download end the activity, completed marks the ad as watched for onDestroy,
      // replay reloads, and any other value is only logged.
      if (type.equals("close")) {
        finish();
      } else if (type.equals("completed")) {
        // prohibits cancellation event to be sent
        mUserCanceled = false;
      } else if (type.equals("replay")) {
        reloadPage();

      } else if (type.equals("download")) {
        openAppStore();
        finish();

      } else {
        AppLog.e(TAG, "JalteViaSDK.Call() unsupported");
      }
    }

    @JavascriptInterface
    public int APIVersion() {
      return 1; // API v1
    }

    /**
     * The name is appended directly to the data path. Returns 0 on success; if the result escapes
     * the data directory or the decoder fails to start, it finishes the activity and returns -1.
     */
    @JavascriptInterface
    public int videoStart(String strFileName, String strLayout) {
      AppLog.v(TAG, "videoStart: " + strFileName + " : " + strLayout);

      String dataPath = Flow.INSTANCE.getDataFilePath();
      strFileName = dataPath + strFileName;

      if (!isInsideDirectory(dataPath, strFileName)) {
        AppLog.e(TAG, "videoStart: file outside data path");
        finish();
        return -1;
      }

      // The running decoder is stopped before a new one takes the field.
      VideoDecoder decoder = mVideoDecoder;
      if (decoder != null) {
        decoder.stop();
      }

      mVideoDecoder = new VideoDecoder();
      if (!mVideoDecoder.start(strFileName, strLayout)) {
        AppLog.e(TAG, "VideoDecoder.start failed");
        finish();
        return -1;
      }

      return 0;
    }

    @JavascriptInterface
    public void videoForward() {
      AppLog.v(TAG, "videoForward");
      VideoDecoder decoder = mVideoDecoder;
      if (decoder != null) {
        decoder.goForward();
      }
    }

    @JavascriptInterface
    public String getCookie() {
      return Flow.INSTANCE.getCookie();
    }

    @JavascriptInterface
    public void setCookie(String data) {
      Flow.INSTANCE.setCookie(data);
    }

    @JavascriptInterface
    public boolean IsVideoFullyWatched() {
      return staticVideoCompleted;
    }

    // Returns the next frame image URL and the decoder frame time as JSON
    @JavascriptInterface
    public String videoNextFrame() {
      // The timestamp stays 0 when no decoder exists.
      long timestamp = 0;
      VideoDecoder decoder = mVideoDecoder;
      if (decoder != null) {
        timestamp = decoder.getFrameTime();
      }

      // A random int is appended after the question mark, so each call yields a different URL that
      // still starts with mVideoImgUrl.
      String url = mVideoImgUrl + mRandom.nextInt();

      return String.format(
          Locale.US,
          "{ \"url\" : \"%s\", \"timestamp\" : %d}",
          url,
          timestamp
      );
    }
  }

  /**
   * Both paths are made canonical, which resolves .. and symbolic links, and the base gets a
   * trailing separator so a sibling with a longer name fails. Example: base /data/ad with path
   * /data/ad/../x.mp4 becomes /data/x.mp4 and is rejected, and /data/adx/v.mp4 fails the /data/ad/
   * prefix. The base itself also fails, and errors count as outside.
   */
  private static boolean isInsideDirectory(String base, String path) {
    try {
      String basePath = new File(base).getCanonicalPath();
      String filePath = new File(path).getCanonicalPath();
      String prefix = basePath.endsWith(File.separator)
          ? basePath
          : basePath + File.separator;
      return filePath.startsWith(prefix);
    } catch (IOException e) {
      return false;
    }
  }

  private void openAppStore() {
    // Set before the launch attempt, so onDestroy reports no cancellation even when nothing can
    // open the URL.
    jumpedToStore = true;

    Flow.INSTANCE.trackingShopOpen();

    try {
      String url = mAppStoreURL;

      if ((url != null) && (url.length() > 0)) {
        AppLog.v(TAG, "Starting '" + url + "'");
        Intent i = new Intent(Intent.ACTION_VIEW);

        if (url.startsWith("market://")) {
          i.setData(Uri.parse(url));
        } else {
          i.setDataAndType(Uri.parse(url), "text/html");
        }
        startActivity(i);
      }
    } catch (Exception e) {
      AppLog.e(TAG, "Can't open app store: " + e.getMessage());
    }
  }

  private void createSetStaticVideoLayout(String path) {
    AppLog.v(TAG, "Create static video layout for '" + path + "'");

    // Reset so that a replay counts only a completion of this run.
    staticVideoCompleted = false;

    // Prepare layout ...

    FrameLayout mainLayout = new FrameLayout(this);
    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    params.width = WindowManager.LayoutParams.MATCH_PARENT;
    params.height = WindowManager.LayoutParams.MATCH_PARENT;
    mainLayout.setBackgroundColor(Color.BLACK);
    mainLayout.setLayoutParams(params);

    mVideoView = new VideoView(this);
    mVideoView.setOnCompletionListener(this);
    mVideoView.setOnErrorListener(this);
    MediaController ctrl = new MediaController(this);
    // The controller is attached but hidden, so no playback controls show.
    ctrl.setVisibility(View.GONE);
    mVideoView.setVideoPath(path);
    mVideoView.setMediaController(ctrl);
    mVideoView.requestFocus();
    mVideoView.setOnPreparedListener(this);
    FrameLayout.LayoutParams videoParam =
        new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        );
    videoParam.gravity = Gravity.CENTER;
    mVideoView.setLayoutParams(videoParam);

    mainLayout.addView(mVideoView);

    byte[] data = PictureClose.DATA;
    Bitmap b_orig = BitmapFactory.decodeByteArray(data, 0, data.length);

    DisplayMetrics dm = getResources().getDisplayMetrics();
    // Integer division, then times four. Example: density 2.0 gives 160 / 2 = 80, so 320; density
    // 1.5 gives 106 * 4 = 424.
    int correct_density = 4 * ((int) (DisplayMetrics.DENSITY_DEFAULT / dm.density));
    b_orig.setDensity(correct_density);
    BitmapDrawable d = new BitmapDrawable(b_orig);

    mButtonSkip = new ImageButton(this);
    mButtonSkip.setOnClickListener(this);
    FrameLayout.LayoutParams skipParam =
        new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP | Gravity.LEFT
        );
    mButtonSkip.setLayoutParams(skipParam);
    // The skip button shows only the close bitmap, at the top left over the video.
    mButtonSkip.setBackground(d);

    mainLayout.addView(mButtonSkip);

    // Show layout ...

    setContentView(mainLayout);
    // Playback starts right away; onPrepared then locks the orientation to match the video's
    // shape.
    mVideoView.start();
  }

  @SuppressLint ("SetJavaScriptEnabled")
  private void createSetWebviewLayout(String url) {
    // Prepare layout ...

    mWebView = new WebView(this);
    // Each new page starts with a fresh error budget.
    lastJavaScriptErrorCount = 0;

    WebSettings webSettings = mWebView.getSettings();

    webSettings.setJavaScriptEnabled(true);
    mWebView.setWebViewClient(new SDKWebViewClient());
    mWebView.setWebChromeClient(new SDKWebChromeClient());
    // The page reaches every SDKJavaScriptInterface method under the name JalteViaSDK.
    mWebView.addJavascriptInterface(
        new SDKJavaScriptInterface(), "JalteViaSDK"
    );

    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    params.width = WindowManager.LayoutParams.MATCH_PARENT;
    params.height = WindowManager.LayoutParams.MATCH_PARENT;

    mWebView.setLayoutParams(params);

    // Show layout ...

    AppLog.v(TAG, "Loading URL '" + url + "'");

    // Clear cache every time page is initialized.
    mWebView.clearCache(true);
    mWebView.loadUrl(url);

    setContentView(mWebView);
  }

  @Override
  protected void onCreate(Bundle icicle) {
    AppLog.v(TAG, "onCreate");

    super.onCreate(icicle);

    // Hide default title bar

    requestWindowFeature(Window.FEATURE_NO_TITLE);

    // Prepare data ...

    mAppStoreURL = Flow.INSTANCE.getStoreUrl();
    mHtmlFileUrl = Flow.INSTANCE.getHtmlFileUrl();
    mVideoImgUrl = "file://" + Flow.INSTANCE.getDataFilePath() + "video.jpg?";

    // Without a store URL or page URL there is nothing to show, so the activity ends before any
    // layout is made; onDestroy still reports to Flow.
    if ((mAppStoreURL == null) || (mHtmlFileUrl == null)) {
      AppLog.e(TAG, "ERROR activity data is not ready!");
      finish();
      return;
    }

    // Seeded from the clock so frame URLs differ across runs.
    mRandom.setSeed(System.currentTimeMillis());

    // A static video path selects video-first mode; otherwise the page loads at once.
    mStaticVideoPath = Flow.INSTANCE.getStaticVideoPath();

    if (mStaticVideoPath != null) {
      AppLog.v(TAG, "MODE: static video");
      createSetStaticVideoLayout(mStaticVideoPath);
    } else {
      AppLog.v(TAG, "MODE: webview");
      createSetWebviewLayout(mHtmlFileUrl);
    }
  }

  @Override
  protected void onStart() {
    AppLog.v(TAG, "onStart");

    super.onStart();
  }

  @Override
  protected void onRestart() {
    AppLog.v(TAG, "onRestart");

    super.onRestart();
  }

  @Override
  protected void onStop() {
    AppLog.v(TAG, "onStop");

    super.onStop();

    // The ad ends whenever it leaves the screen, and onDestroy then reports the result.
    finish();

    AppLog.v(TAG, "onStop exited");
  }

  @Override
  protected void onDestroy() {
    AppLog.v(TAG, "onDestroy, mUserCanceled=" + mUserCanceled);

    // Clearing the field makes later frame requests fall through to default handling.
    if (mVideoDecoder != null) {
      mVideoDecoder.stop();
      mVideoDecoder = null;
    }

    if (mWebView != null) {
      mWebView.loadUrl("about:blank");
      mWebView.destroy();
    }

    // A store jump or a fully watched static video always reports no cancellation. Otherwise
    // mUserCanceled decides, which is true unless the page called completed.
    if ((!jumpedToStore) && !staticVideoCompleted) {
      Flow.INSTANCE.stopAdvertisementShow(mUserCanceled, lastJavaScriptError);
    } else {
      Flow.INSTANCE.stopAdvertisementShow(false, lastJavaScriptError);
    }

    super.onDestroy();

    AppLog.v(TAG, "onDestroy exit");
  }

  @Override
  protected void onPause() {
    AppLog.v(TAG, "onPause");

    super.onPause();

    // The activity's pause and resume are forwarded to the WebView when one exists.
    if (mWebView != null) {
      mWebView.onPause();
    }
  }

  @Override
  protected void onResume() {
    AppLog.v(TAG, "onResume");

    super.onResume();

    if (mWebView != null) {
      mWebView.onResume();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    AppLog.v(
        TAG, "onConfigurationChanged() orientation=" + newConfig.orientation
    );
  }

  // STATIC VIDEO FILE MODE

  private void stopStaticVideo() {
    if (mVideoView != null) {
      mVideoView.stopPlayback();
      mVideoView = null;
    }

    // Releases the orientation lock from onPrepared for the page that follows.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
  }

  @Override
  public void onClick(View v) {
    if (v == mButtonSkip) {
      // Skip static video

      AppLog.v(TAG, "Static video SKIP");
      stopStaticVideo();

      // Skipping leaves staticVideoCompleted false, so onDestroy still reports the user's cancel
      // flag.
      createSetWebviewLayout(mHtmlFileUrl);
    }
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    AppLog.v(TAG, "Static video PREPARED");

    int w = mp.getVideoWidth();
    int h = mp.getVideoHeight();
    // Example: a 1280 x 720 video forces landscape, while a square or taller one forces portrait.
    boolean forceLandscape = (w > h);

    if (forceLandscape) {
      AppLog.v(TAG, "--> go LANDSCAPE");
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    } else {
      AppLog.v(TAG, "--> go PORTRAIT");
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    AppLog.v(TAG, "Static video END");

    // Marks the ad as watched for IsVideoFullyWatched and for onDestroy's report before the page
    // replaces the video.
    staticVideoCompleted = true;

    stopStaticVideo();

    createSetWebviewLayout(mHtmlFileUrl);
  }

  @Override
  public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
    AppLog.e(TAG, "Static video ERROR " + what + " : " + extra);

    // Any playback error ends the ad; returning true tells VideoView the error was handled.
    finish();

    return true;
  }
}
