/*
 * Runs a background worker that repeatedly fetches an ad description from a server, downloads its
 * optional video and zipped HTML bundle into a private cache folder, then waits while the ad is
 * shown. The worker is a state machine: run loops calling _run, which does one step per call and
 * sets the next state, while failed steps move it into a one-minute pause before retrying. The UI
 * side talks to the shared INSTANCE: playAd launches SDKActivity, the getters hand out file paths
 * and URLs, and stopAdvertisementShow wakes the worker through the mWaitSync monitor. Client
 * callbacks come from the worker thread, except Before, which playAd fires on its caller's thread.
 */
package com.jaltevia.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.jaltevia.JalteViaEventListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Implements Runnable so the same object is the body of its own worker thread; init must run
 * before playAd or the getters have anything to return.
 */
public class Flow implements  Runnable, ISDKTestInterface {
    /**
     * Written by the worker and by playAd and shutdown on the caller's thread, and read by both;
     * volatile makes each write visible to the other thread without locking.
     */
    private volatile State mState = State.INIT;
    private String mAppId;
    private Context mApplicationContext;
    /**
     * Set under mWaitSync by stopAdvertisementShow and read by the worker after its wait returns,
     * when it reports the View event.
     */
    private boolean mIsViewCompleted;
    /**
     * Blocks a second init; the worker resets it to false when its thread exits, so init can run
     * again afterwards.
     */
    private boolean mIsInited = false;
    private JalteViaEventListener mClientEvents;
    private File mCacheDirObject;
    /**
     * Absolute path of the downloaded video, or null when the last ad had no video_url.
     */
    private String ad_video_local_filename = null;
    private String ad_bundle_local_index_html = null;
    /**
     * May contain an {android_id} placeholder that trackingShopOpen fills in.
     */
    private String ad_tracking_url;
    private String ad_settings;
    /**
     * Value stored in SharedPreferences under appscotchc and sent with every ad request; each ad
     * response replaces it.
     */
    private String ad_cookie;
    private String ad_store_url;
    private String debug_force_campaign;
    /**
     * When set, getHtmlFileUrl returns this value unchanged instead of the local bundle page.
     */
    private String index_html_override;
    /**
     * When true, the worker shuts down after the first ad has been viewed instead of loading
     * another.
     */
    private boolean debug_do_not_loop;
    private SysInfo mSysinfo;

    private String mAdserverApiUrl;
    /**
     * Delay in milliseconds before the first fetch, from the deferredFetch parameter; 0 means no
     * delay.
     */
    private int deferredFetch = 0;

    private Thread  mThread;
    /**
     * Monitor the worker waits on while an ad is on screen; stopAdvertisementShow notifies it.
     */
    private Object  mWaitSync = new Object();
    private String  bundle_local_dir = null;

//-----------------------
    public static Flow INSTANCE = new Flow();

// synchronized only on init
    public synchronized void init(Context context, String appId,  Map<String, String> parameters) {
        // synchronized so two concurrent calls cannot both pass the mIsInited check and start two
        // workers.
        _log("init");

        if (mIsInited) {
            _log_error("Double init");
            return;
        }

        mState = State.INIT;
        // Keeps the application context rather than the one passed in, so an Activity handed to
        // init is not held by the worker.
        mApplicationContext = context.getApplicationContext();
        mAppId = appId;

        // All downloads and unpacked bundles live in this folder, which _clearTemporaryFiles
        // empties wholesale.
        mCacheDirObject = new File(context.getCacheDir().getAbsoluteFile() + "/ascache");
        _log("check cache folder " + mCacheDirObject.getAbsolutePath());

        if(!mCacheDirObject.exists()) {
            mCacheDirObject.mkdirs();
            _log("check cache created ");
        }

    // SDK parameters
        debug_do_not_loop = false;
        debug_force_campaign = null;
        index_html_override = null;
        // Default server base; the server_url parameter replaces it, and the request path is
        // appended per call.
        mAdserverApiUrl = "https://adserver.adsdk.example/v1";

        if (parameters != null) {
            if (parameters.containsKey("server_url")) {
                mAdserverApiUrl = parameters.get("server_url");
            }
            if (parameters.containsKey("debug_force_campaign")) {
                debug_force_campaign = parameters.get("debug_force_campaign");
            }
            if (parameters.containsKey("debug_do_not_loop")) {
                String sdebug_do_not_loop= parameters.get("debug_do_not_loop");
                // Only the exact string yes turns looping off; any other value leaves it false.
                if ("yes".equals(sdebug_do_not_loop)) debug_do_not_loop = true;
            }
            if (parameters.containsKey("deferredFetch")) {
                // A value that is not an integer throws NumberFormatException out of init before
                // mIsInited is set, so init can be called again.
                deferredFetch = Integer.parseInt(parameters.get("deferredFetch"));
            }
            if (parameters.containsKey("index_html_override")) {
                index_html_override = parameters.get("index_html_override");
            }
        }

        mIsInited = true;

        mSysinfo = new SysInfo( mApplicationContext );
        
        // The worker starts in INIT; nothing is fetched until this thread runs.
        mThread = new Thread(this); // start thread
        mThread.start();
    }


    public void shutdown() {
        _log("shutdown()");

        // Set before interrupting so the loops in run and _run see SHUTDOWN; the interrupt wakes
        // the worker from _sleep or from mWaitSync.wait.
        mState = State.SHUTDOWN;

        if (mThread != null) {
            mThread.interrupt();
            mThread = null;
        }

        mApplicationContext = null;

        _log("shutdown() exit");
    }

    /**
     * Outer loop of the worker: each pass runs one _run step; an interrupt leaves the loop, and
     * any other exception is logged and turned into a pause.
     */
    @Override
    public void run() {
        _log("thread function start");

        try {
            while (mState != State.SHUTDOWN) {
                // Stays true unless _run returns normally, so every caught exception falls through
                // to the pause below.
                boolean isBoom = true; // Exception was
                boolean wantsLongSleep = false;
                try {
                    _run();
                    isBoom = false;
                } catch (InterruptedException e) {
                    // Rethrown to the outer catch so an interrupt ends the thread instead of
                    // counting as a failed step.
                    throw e;
                }  catch (AdServer400Exception http400) {
                    _log_error("Please provide correct appId. Server response: "+http400.server_response );
                } catch (AdServer404Exception http404) {
                    _log_warn("Server response: "+http404.server_response );
                } catch (EOFException eofe) {
                    String m = eofe.getMessage();
                    String s = "Can't reach the server (no internet connection?)";
                    if (m != null) s+= " "+m;
                    _log_warn(s);
                } catch (IOException ioe) {
                    _log_warn("Network error:" + ioe.getMessage());
                }  catch (Exception e) {
                    _log_error(e.toString() + ":" + e.getMessage());
                    // Only unexpected exceptions choose LONG_DO_NOTHING; HTTP and network errors
                    // use TEMPORARY_DO_NOTHING. Both states sleep 60000 ms in _run before LOAD_AD.
                    wantsLongSleep = true;
                }
                // Skipped after shutdown, so a failure caused by stopping does not report
                // Unavailable. Example: a 404 logs a warning, fires onAdUnavailable, then waits a
                // minute before fetching again.
                if (isBoom && mState != State.SHUTDOWN) {
                    _fire_event_to_client(Notifications.Unavailable);
                    mState=State.TEMPORARY_DO_NOTHING;
                    if (wantsLongSleep) mState=State.LONG_DO_NOTHING;
                }
            }
        } catch (InterruptedException e) {
            // ignore, can't do anything
            _log("Thread Interrupted");
        }
        // Lets a later init on the same object start a new worker once this thread has ended.
        mIsInited = false;
        _log("Thread function exit");
    }

    String adparam(JSONObject rspjson, String n) throws Exception {
        // Returns null both for a missing key and for an explicit JSON null, so callers can
        // substitute defaults.
        if ( ! rspjson.isNull(n) )
          return rspjson.getString(n);
        return null;
    }
    void save_cookie() {
        // Same preferences file and key that the INIT step reads the cookie from; commit writes
        // synchronously.
        SharedPreferences settings = mApplicationContext.getSharedPreferences("JalteviaSDK", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("appscotchc", ad_cookie);
        editor.commit();
    }

    void _run() throws Exception {
        // One step of the state machine; each case sets the state for the next call from run, and
        // exceptions propagate to run, which chooses the pause.
        _log("state:"+mState.toString());
        switch (mState) {
            case INIT:
                // The delay lives in INIT, so it applies once per worker thread, before its first
                // fetch.
                if (deferredFetch > 0) {
                    _log("Deferred fetch "+deferredFetch);
                    _sleep(deferredFetch);
                }
                mSysinfo.long_init();
                SharedPreferences settings = mApplicationContext.getSharedPreferences("JalteviaSDK", Context.MODE_PRIVATE);
                // Empty when no cookie was saved; _requestAd then leaves the cookie field out.
                ad_cookie = settings.getString("appscotchc", "");
                _log("ad_cookie:"+ad_cookie);
                mState = State.LOAD_AD;
                break;
            case LOAD_AD:
                // Removes the previous ad's video and bundle before fetching, so only one ad's
                // files are kept at a time.
                _clearTemporaryFiles();
                // Any HTTP or JSON failure here leaves the state at LOAD_AD for run to switch to a
                // pause.
                JSONObject c_def = _requestAd();
                ad_store_url = adparam(c_def, "store_url");
                // settings and cookie default to empty strings so later string building never sees
                // null.
                ad_settings = adparam(c_def, "settings"); if (ad_settings==null) ad_settings="";
                ad_cookie = adparam(c_def, "cookie"); if (ad_cookie==null) ad_cookie="";
                ad_tracking_url = adparam(c_def, "tracking_url");
                // Persists the server's cookie, even an empty one, before any download that might
                // fail.
                save_cookie();
                { // try fetch video
                    ad_video_local_filename = null;
                    // The video is optional: without video_url the path stays null and
                    // getStaticVideoPath returns null.
                    if (c_def.has("video_url")) {
                        String video_url = c_def.getString("video_url");
                        ad_video_local_filename = _request(video_url, true, null);
                    }
                }
                { // get bundle local index.html
                    // bundle is required; getString throws when the key is missing, failing the
                    // whole step. An empty value is only logged and still passed to
                    // _download_bundle.
                    String bundle_url = c_def.getString("bundle");
                    if ("".equals(bundle_url)) _log_error("bundle_url should not be empty.");
                    ad_bundle_local_index_html = _download_bundle(bundle_url) + "/index.html";
                }
                // Set before firing Ready so a listener that calls isAdAvailable or playAd from
                // the callback already sees the ad as available.
                mState = State.READY_FOR_PLAY_AD;
                    _fire_event_to_client(Notifications.Ready);
                _log("READY_FOR_PLAY_AD");
                // wait until the ad activity finishes
                synchronized (mWaitSync) {
                    try {
                        // Blocks until stopAdvertisementShow calls notify, or until shutdown
                        // interrupts the thread.
                        mWaitSync.wait();
                        // View reports mIsViewCompleted as set by stopAdvertisementShow; After
                        // follows it.
                        _fire_event_to_client(Notifications.View);
                        _fire_event_to_client(Notifications.After);
                        _sleep(1000);
                        // Throwing InterruptedException reuses the shutdown path below when
                        // looping is turned off.
                        if (debug_do_not_loop)
                            throw new InterruptedException();
                        mState=State.LOAD_AD;
                    } catch (InterruptedException e) {
                        _log("InterruptedException");
                        // Caught here rather than in run, so the thread ends through the SHUTDOWN
                        // check at the top of run's loop.
                        mState = State.SHUTDOWN;
                    }
                    _log("exit from wait");
                }
                break;
// wait for a period of time
            case TEMPORARY_DO_NOTHING:
            // Pause after a failed step, then retry the fetch.
            _sleep(60000);
            mState = State.LOAD_AD;
            break;

            case LONG_DO_NOTHING:
                _sleep(60000);
                mState = State.LOAD_AD;
                break;

            case DEBUG_DO_NOTHING:
            _sleep(1000);
            mState = State.SHUTDOWN;
            break;

            case SHUTDOWN:
            _clearTemporaryFiles();
            break;
        }
        // Every non-shutdown step ends with a one-second pause, so a step that does nothing cannot
        // spin the loop.
        if (mState != State.SHUTDOWN)
          _sleep(1000); // small delay to prevent tight looping
    }

    public void stopAdvertisementShow(boolean userCancel, String lastJavaScriptError) {
        _log("call from Activity.onDestroy()");
        // Called when the ad activity is torn down; holding mWaitSync is required to call notify
        // and makes mIsViewCompleted visible to the worker once it wakes. userCancel true reports
        // the view as not completed.
        synchronized (mWaitSync) {
            mIsViewCompleted = !userCancel;
            // Wakes the single waiting worker; when no worker is waiting, the notification has no
            // effect.
            mWaitSync.notify();
            _log("thread resumed");
            if (lastJavaScriptError != null) _log_error(lastJavaScriptError);
        }
    }
    /////////////////////////////////////////////////////////////////////////

    public void setEventListener(JalteViaEventListener listener) {
        mClientEvents = listener;
    }

    public boolean isAdAvailable() {
        // True only between the Ready event and playAd; loading, pauses and PLAYING all return
        // false.
        return mState == State.READY_FOR_PLAY_AD;
    }

    public boolean playAd(Activity parent) {
        // A second call while the ad is showing returns false because the state is already
        // PLAYING.
        if (!isAdAvailable()) {
            return false;
        }

        // Notify before leaving the parent activity
        _fire_event_to_client(Notifications.Before);

        // The worker is still waiting inside its LOAD_AD step, so this value is seen only by
        // isAdAvailable until the worker sets LOAD_AD after waking.
        mState = State.PLAYING;
        parent.startActivity(new Intent(parent, SDKActivity.class));
        return true;
    }

    static public void pause() {
    }

    static public void  resume(Activity activity) {
    }

    public void trackingShopOpen() {
        try {
            String url = ad_tracking_url;
            // The placeholder is replaced only when an advertising id is known; otherwise the URL
            // is requested as the server sent it.
            if (mSysinfo.advertisingId.length() > 0)
              url = ad_tracking_url.replace("{android_id}", mSysinfo.advertisingId);
            _log_http("track url: " + url);
            // GET request whose body is ignored; failures are logged and never reach the caller.
            _request(url, false, null);
        } catch (Exception e) {
            _log_error("Exception in trackingShopOpen "+e.getMessage());
        }
    }

    private String  buildHtmlPageUrl(String url, String appId, String settings) {
        if (!url.endsWith("?")) url+="?";
        // appId is inserted without encoding, unlike settings.
        String encodedSettings = Utils.encodeURIComponent(settings);
        // A null result from the encoder becomes an empty settings value.
        if (encodedSettings==null) encodedSettings="";
        url += String.format("appId=%s&settings=%s", appId, encodedSettings);
        return url;
    }

    public String getStoreUrl() {
        return ad_store_url;
    }

// file:///... full pathname
    public String getHtmlFileUrl() {
        // The override wins even before any ad has loaded.
        if (index_html_override != null) {
            _log_warn("index_html_override:"+index_html_override );
            return index_html_override;
        }
        // Null until the first bundle has been unpacked.
        if (ad_bundle_local_index_html != null && mAppId != null)
            return buildHtmlPageUrl("file://" + ad_bundle_local_index_html, mAppId,ad_settings);
        return null;
    }

    public String getDataFilePath() {
        return bundle_local_dir + "/";
    }

    public String getStaticVideoPath() {
        if (ad_video_local_filename != null)
            return "file://" + ad_video_local_filename;
        return null;
    }

    public String getCookie() {
        return ad_cookie;
    }

    public void setCookie(String data) {
        // Replaces the cookie sent with the next ad request and persists it at once.
        ad_cookie=data;
        save_cookie();
    }

    /////////////////////////////////////////////////////////////////////////////
    void _log(String s) {
        // Prefixes the thread id so messages from the worker and the UI thread can be told apart.
        AppLog.v("API", Thread.currentThread().getId()+ ": "+ s );
    }
    void _log_error(String s) {
        AppLog.e("JalteVia", s);
    }
    void _log_warn(String s){
        AppLog.w("JalteVia", s);
    }

    void _log_http(String s) {
        // Tagged with the HTTP layer so a test listener can separate network traffic from other
        // verbose output.
        AppLog.v(ISDKTestEvents.LOG_ENTRY_HTTP, "Flow", Thread.currentThread().getId()+ ": "+ s );
    }


// save stream into file
    String _read_file_and_close(InputStream inputStream) throws Exception {
        // Copies the stream into a new temp file in the cache folder and returns its absolute
        // path; _clearTemporaryFiles later deletes it.
        long startTime = System.currentTimeMillis();
        File outputFile= File.createTempFile("prefix", "tmp", mCacheDirObject);
        BufferedInputStream r = new BufferedInputStream(inputStream);
        FileOutputStream fos = new FileOutputStream(outputFile.getAbsolutePath());
        long total = 0;
        try {
            // Reads in 64 KiB chunks; count is the number of bytes actually read, which may be
            // fewer than the buffer holds.
            byte[] data = new byte[65536];
            int count;
            while (( count = r.read(data)) != -1) {
                total += count;
                fos.write(data, 0, count);
            }
        } finally {
            // Runs even when the copy fails, so both streams are closed and the partial size is
            // logged. The size is in whole KiB: 1500 bytes logs as 1.
            long endTime = System.currentTimeMillis();
            _log_http("DownloadFileFromUrl: done in "+(endTime-startTime)+" msec, "+"total "+(total/1024)+" kbytes");
            fos.close();
            inputStream.close();
        }

        return outputFile.getAbsolutePath();
    }

    StringBuilder _read_string_and_close(InputStream inputStream) throws Exception {
        // Decodes with the platform default charset; readLine drops the line breaks, so a two-line
        // body a and b comes back as ab.
        BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder total = new StringBuilder();
        String s;
        while ((s = r.readLine()) != null) {
            total.append(s);
        }
        inputStream.close();
        return total;
    }

    String urlEncode(String value) throws Exception {
        // Form encoding, where a space becomes +: an app id of my app is sent as app_id=my+app.
        return URLEncoder.encode(value, "UTF-8");
    }

    JSONObject _requestAd() throws Exception {
        String file = "/serve";

        String postParameters = String.format("app_id=%s", urlEncode(mAppId));
        // An empty or missing cookie is not sent at all.
        if (ad_cookie != null && ad_cookie.length()>0)
            postParameters += String.format("&cookie=%s",urlEncode(ad_cookie));

        // debug parameters
        if (debug_force_campaign != null)
            postParameters += String.format("&debug_force_campaign=%s",urlEncode(debug_force_campaign));
        // device information
        StringBuilder sb = new StringBuilder();
        // Whatever fill_url_params appends is joined directly after the fields above, with no
        // separator added here.
        mSysinfo.fill_url_params(sb);
        postParameters += sb.toString();

        // The response body must be a JSON object, or the constructor throws and the LOAD_AD step
        // fails.
        return new JSONObject(_request(mAdserverApiUrl + file, false, postParameters));
    }

    void _write_post_parameters(HttpURLConnection conn, String parametersString) throws Exception {
        // Method and output mode must be set before getOutputStream opens the request body.
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        writer.write(parametersString);
        writer.flush();
        writer.close();
        os.close();
    }

/**
 * _request:
 returns:
 the response body as a string, or for binary requests
 the path of the temporary file it was saved to
 */
    String _request(String surl, boolean isBinary, String postParameters) throws Exception {
        URL url = new URL(surl);

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            // A non-null body selects POST; null means a plain GET.
            if (postParameters != null) {
             _log_http("POST "+url.toString() + " /n" + postParameters);
                _write_post_parameters(conn, postParameters);
            } else {
                _log_http("GET "+url.toString());
            }

            // Sends the request and waits for the status line.
            int respCode = conn.getResponseCode();
            // Only 200 counts as success; any other code, even another 2xx, is treated as an
            // error.
            if (respCode != 200) {
                InputStream errStream = conn.getErrorStream();
                // The error body may be absent; its text, if any, goes into the exception for run
                // to log.
                StringBuilder sb = errStream == null ? new StringBuilder() : _read_string_and_close(errStream);
                String s = sb.toString();
                _log("Http "+ respCode + " "+s);
                // 400 and 404 get their own exception types so run can log them differently; any
                // other code becomes an IOException such as Http500.
                if (respCode == 400) throw new AdServer400Exception(s);
                if (respCode == 404) throw new AdServer404Exception(s);
                throw new IOException("Http" + respCode);
            }

            InputStream in = new BufferedInputStream(conn.getInputStream());

            if (isBinary) {
                // Binary responses are streamed straight to a temp file rather than held in
                // memory.
                String tmpfilename = _read_file_and_close(in);
                _log_http("Saved to " + tmpfilename);
                return tmpfilename;
            } else { // return as string
                StringBuilder sb = _read_string_and_close(in);
                String s = sb.toString();
                _log_http(s);
                return s;
            }
        } finally {
            // Runs on success and failure alike, after the body has been fully read.
            conn.disconnect();
        }
    }

    ////////////////////////////////////////////////////////////////////////////

    String _download_bundle(String url) throws Exception {
        _log("Download "+url);
        // The zip is first saved as a temp file in the cache folder, then expanded into a new
        // folder beside it.
        String filename = _request(url, true, null);

        _log("unpacking");
        long startTime = System.currentTimeMillis();
        // The folder name is tmpdir followed by the current millisecond count, so each download
        // gets a fresh folder.
        File outputDir = new File(mCacheDirObject + "/tmpdir" + Long.toString(startTime));
        boolean success = outputDir.mkdirs();
        // A failed mkdirs is only logged, and unpacking still goes ahead.
        if (!success) {
            _log("outputDir.mkdir() failes");
        }

        // Stored before unpacking, so getDataFilePath points at this folder even if extraction
        // then fails.
        bundle_local_dir = outputDir.getAbsolutePath();
        unpackZip(bundle_local_dir + "/", filename);

        long endTime = System.currentTimeMillis();
        _log_http("Unpack: done in "+(endTime-startTime)+" msec. dir="+bundle_local_dir);

        return bundle_local_dir;
    }

    void _sleep(int ms) throws InterruptedException {
        // Throws InterruptedException when shutdown interrupts the worker, which is how pauses end
        // early.
        Thread.sleep(ms);
    }

    void _fire_event_to_client(Notifications notification) {
        // Without a listener, events are dropped.
        if (mClientEvents == null) {
            return;
        }

        // dont pass exception in client
        try {
            // Client exceptions are caught here so a failing callback cannot abort a worker step
            // or be handled as a server error.
            _int_fire_event_to_client(notification);
        } catch (Exception e) {
            Log.e("JalteViaFireEvent", e.toString());
        }
    }

    void  _int_fire_event_to_client(Notifications notification){
        switch (notification) {
            case Ready:       mClientEvents.onAdAvailable();
                break;
            case  Before:     mClientEvents.onAdStart();
                break;
            case  After:      mClientEvents.onAdEnd();
                break;
            case  Unavailable:mClientEvents.onAdUnavailable();
                break;
            // View passes the flag recorded by stopAdvertisementShow.
            case  View: mClientEvents.onView(mIsViewCompleted);break;
        }
    }
//////////////////////////////////////////////////////////////////////////
    void _delete_entry(File c) {
        // A missing entry is skipped, so deleting an already removed path does nothing.
        if (!c.exists())
             return;

        // Children are deleted first because File.delete fails on a non-empty directory.
        if (c.isDirectory())
            for (File child:c.listFiles())
                _delete_entry(child);

        boolean success = c.delete();
        // A failed delete is logged and the walk continues.
        if (!success)
            _log_warn("fail to delete " + c.getAbsolutePath());
    }

    void _clearTemporaryFiles() {
        // Before init there is no cache folder to clear.
        if (mCacheDirObject == null) return;

        // Deletes every entry in the cache folder: temp downloads, unpacked bundle folders and
        // anything else stored there.
        for (File child: mCacheDirObject.listFiles()) {
            _log("delete file "+child.getAbsolutePath());
            _delete_entry(child);
        }
    }
/////////////////////////////////////////////////////////////////
    // utils
    private void unpackZip(String outputDir, String zippath) throws Exception {
        // Counts every entry read, including directories and skipped ones; zero entries, as with
        // an empty or non-zip file, is an error.
        int unzippedFilesCount = 0;
        InputStream is;
        ZipInputStream zis;
        is = new FileInputStream(zippath);
        zis = new ZipInputStream(new BufferedInputStream(is));
        ZipEntry ze;
        byte[] buffer = new byte[1024];
        // Canonical form with a trailing separator, so a sibling folder whose name merely starts
        // with the same text does not match.
        String outputRoot = new File(outputDir).getCanonicalPath() + File.separator;
        while ((ze = zis.getNextEntry()) != null) {
            String filename = ze.getName();
            unzippedFilesCount++;
            // skip entries that would land outside the output directory
            File target = new File(outputDir + filename);
            // An entry whose resolved path falls outside the output folder, such as one named
            // ../x, is skipped.
            if (!target.getCanonicalPath().startsWith(outputRoot)) {
                _log_warn("skip zip entry " + filename);
                continue;
            }
            if (ze.isDirectory()) {
                File fmd = new File(outputDir + filename);
                fmd.mkdirs();
                continue;
            }

            // A zip need not hold an entry for each folder.
            target.getParentFile().mkdirs();
            // Copies in 1 KiB chunks; read returns -1 at the end of the current entry, not of the
            // whole zip.
            FileOutputStream fout = new FileOutputStream(outputDir + filename);

            int count;

            while ((count = zis.read(buffer))!=-1) {
                fout.write(buffer, 0, count);
            }

            fout.close();
            zis.closeEntry();
        }

        zis.close();
        if (unzippedFilesCount < 1) {
            throw new Exception("Zip error: no files extracted");
        }
    }

    @Override
    public void setEventListener(ISDKTestEvents notify) {
        // Hands the test listener to the static AppLog, so it receives entries from every
        // instance.
        AppLog.setEventListener(notify);
    }

    public static void resetSDK() {
        // Stops the worker and deletes the cache before replacing the singleton; callers still
        // holding the old INSTANCE keep the shut-down object.
        INSTANCE.shutdown();
        INSTANCE._clearTemporaryFiles();
        INSTANCE = new Flow();
    }

}
