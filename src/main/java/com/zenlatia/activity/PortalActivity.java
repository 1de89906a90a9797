/*
 * Hosts the guest portal in one WebView kept in static fields so the same page can outlive a
 * recreated activity, and links the page's JavaScript to native features. onCreate either
 * reattaches the saved WebView, when needRestore is set, or builds a new one and loads the current
 * visit's URL. The client from initWebview watches every navigation and sends logout, social
 * login, map, kiosk, offline and outside links to native handlers; while offline it also serves
 * images from files. Four JavaScript bridges let the page report that it has loaded, ask about
 * connectivity, hand over a preload queue that leads to map tile downloads, and request a
 * location. The needRefresh and needRestore flags are set by onSaveInstanceState, onPause and the
 * logout branch, and decide what the next onCreate rebuilds.
 */
package com.zenlatia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.internal.SessionTracker;
import com.facebook.internal.Utility;
import com.zenlatia.Api;
import com.zenlatia.DownloadReadPdf;
import com.zenlatia.MainApp;
import com.zenlatia.R;
import com.zenlatia.Utils;
import com.zenlatia.asyncTask.AsyncDownloadTiles;
import com.zenlatia.asyncTask.AsyncResolveImage;
import com.zenlatia.commons.Beacons;
import com.zenlatia.model.Callback;
import com.zenlatia.model.Tile;
import com.zenlatia.model.User;
import com.zenlatia.model.UserVisit;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The bridge classes are inner classes so they can reach the activity's fields and runOnUiThread;
 * their methods are called on a WebView thread, not the UI thread.
 */
@SuppressLint("JavascriptInterface")
public class PortalActivity extends AppCompatActivity {

    /**
     * The live instance, assigned only on the refresh path of onCreate; the static handlers use it
     * to start activities, read preferences and get system services.
     */
    public static Activity act;
    static SharedPreferences.Editor editor;
    static SharedPreferences mPrefs;
    /**
     * Static so the page survives recreation: onDestroy detaches it and the next onCreate can
     * re-add it. It is set to null at logout, which also stops the connectivity polling.
     */
    public static WebView portalWv;
    public static Beacons beacons;
    /**
     * The running tile download, if any; downloadMapOffline checks it before starting another, and
     * an offline-cancel URL cancels it.
     */
    public static AsyncDownloadTiles adt;
    /**
     * Cancelled in onPause when it has not finished.
     */
    public static AsyncResolveImage ari;
    /**
     * Holds the URL to load only until onCreate has loaded it; it is cleared again on every page
     * start and in handleExternalLinks.
     */
    static String initUrl;
    public boolean launchFromHome = false;
    private static String appDirectory;

    public static NetworkInfo netInfo;
    public static ConnectivityManager cm;
    public static Boolean logout = false;
    /**
     * Drives the 15-second connectivity checks in updateConnexionState; it is cancelled at logout
     * and recreated on each refresh.
     */
    public static Timer autoUpdate;
    public static ProgressDialog dialog;
    public static ProgressDialog fb_dialog;
    int lastValue = 0;
    /**
     * True from a refresh in onCreate until the page calls loadFinished; onResume skips starting
     * beacons meanwhile because loadFinished starts them.
     */
    public boolean isLoading = false;

    /**
     * Set at logout so updateConnexionState stops scheduling on the cancelled timer, since
     * Timer.schedule throws IllegalStateException once the timer is cancelled.
     */
    public static Boolean hasLoggedOut = false;

    // process needRefresh, needRestore
    private static boolean needRefresh = true;
    /**
     * needRestore is true only between onSaveInstanceState and a page-closing event; with it the
     * next onCreate reuses portalWv instead of loading initUrl again.
     */
    private static boolean needRestore = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // send back to home if there's no user
        if(MainApp.getCurrentUser() == null || MainApp.getCurrentUser().getVisit() == null) {
            // Every step below reads the current visit, so without a user and visit the activity
            // closes and MainActivity restarts as the only task. The early return also leaves
            // needRefresh unchanged.
            finish();

            Intent intent = new Intent(PortalActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            return;
        }

        // All setup, including the layout, runs only when a refresh is pending; every completed
        // onCreate clears the flag at the end.
        if(needRefresh) {
            isLoading = true;

            hasLoggedOut = false;

            Utils.logCrashlytics(this);

            act = this;

            setContentView(R.layout.portal);

            getWindow().setBackgroundDrawable(null);

            logout = false;

            // A fresh Timer each time, because a logout cancels the previous one and a cancelled
            // Timer accepts no more tasks.
            autoUpdate = new Timer();

            Utils.blockOrientation(PortalActivity.this);

            launchFromHome = true;

            LinearLayout wrapper = (LinearLayout) findViewById(R.id.wrapper_webview);
            // Restore path: the kept WebView goes into the new wrapper. onDestroy removed it from
            // the old wrapper first; a view that still had a parent could not be added here.
            if(needRestore && portalWv != null && wrapper != null) {
                wrapper.removeAllViews();
                wrapper.addView(portalWv);

                // hides spinner
                LinearLayout layout = (LinearLayout) findViewById(R.id.ll_spinner);
                layout.setVisibility(View.GONE);

                // Clearing initUrl skips the block below that builds and loads a new WebView.
                initUrl = null;
            } else {
                // fetches init url to load
                initUrl = MainApp.getCurrentUser().getVisit().getUrl();
            }

            // For one app build only, the status bar takes a colour picked by a substring of the
            // hotel's theme; the first match wins and an unmatched theme keeps the default.
            // setStatusBarColor needs API 21, hence the version check.
            if (MainApp.getInstance().getString(R.string.app_code).equals("seh")) {
                // SEH Status Bar customization
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (MainApp.getCurrentUser().getVisit().hotelDatas.containsKey("theme")) {
                        String theme = MainApp.getCurrentUser().getVisit().hotelDatas.get("theme");
                        if (theme.contains("seh-qualys")) {
                            getWindow().setStatusBarColor(Color.parseColor("#29170d"));
                        } else if (theme.contains("seh-ih")) {
                            getWindow().setStatusBarColor(Color.parseColor("#b02328"));
                        } else if (theme.contains("seh-pdj")) {
                            getWindow().setStatusBarColor(Color.parseColor("#faba00"));
                        } else if (theme.contains("seh-rds")) {
                            getWindow().setStatusBarColor(Color.parseColor("#506c73"));
                        }
                    }
                }
            }

            if (initUrl != null) {
                // set site welcoming name
                TextView siteWelcome = (TextView) findViewById(R.id.welcome_site);
                String site_message = getResources().getString(R.string.label_welcome_to);
                // The {SITENAME} placeholder in the translated label is replaced by the visit's
                // hotel name.
                siteWelcome.setText(site_message.replace("{SITENAME}", MainApp.getCurrentUser().getVisit().hotelDatas.get("name")));

                portalWv = (WebView) findViewById(R.id.webview);

                // The second argument of each call is the global object name the page uses to call
                // the bridge.
                portalWv.addJavascriptInterface(new LoadJsInterface(), "androidJ");
                portalWv.addJavascriptInterface(new OfflineJsInterface(), "androidOffline");
                portalWv.addJavascriptInterface(new PreloadQueueJsInterface(), "androidPreloadQueue");
                portalWv.addJavascriptInterface(new LocationJsInterface(), "androidLocation");

                portalWv.setWebViewClient(initWebview());
                CookieManager.getInstance().setAcceptCookie(true);
                portalWv.getSettings().setJavaScriptEnabled(true);
                portalWv.getSettings().setAllowFileAccess(true);
                portalWv.setFocusableInTouchMode(true);
                portalWv.getSettings().setUseWideViewPort(false);
                portalWv.getSettings().setSupportZoom(false);
                portalWv.getSettings().setDomStorageEnabled(true);
                portalWv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

                // add caching
                portalWv.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

                // The openFileChooser overloads serve older WebView versions and onShowFileChooser
                // serves API 21 and later. Each stores its callback statically and opens a picker
                // under IMAGEUPLOAD_REQUEST_CODE; onActivityResult later answers that callback.
                portalWv.setWebChromeClient(new WebChromeClient() {
                    public void openFileChooser( ValueCallback<Uri> uploadMsg) {
                        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                        mUploadMessage = uploadMsg;
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        i.setType("image/*");
                        act.startActivityForResult(Intent.createChooser(i, "File Chooser"), IMAGEUPLOAD_REQUEST_CODE);
                    }
                    public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                        mUploadMessage = uploadMsg;
                        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        // Unlike the other three, this overload lets the picker return any content
                        // type.
                        i.setType("*/*");
                        act.startActivityForResult(Intent.createChooser(i, "File Browser"), IMAGEUPLOAD_REQUEST_CODE);
                    }
                    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {

                        mUploadMessage = uploadMsg;
                        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        i.setType("image/*");
                        act.startActivityForResult( Intent.createChooser( i, "File Chooser" ), IMAGEUPLOAD_REQUEST_CODE );

                    }

                    @SuppressWarnings("all")
                    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams f) {
                        mUploadMessageMultiple = callback;
                        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        i.setType("image/*");
                        act.startActivityForResult(Intent.createChooser(i, "File Chooser"), IMAGEUPLOAD_REQUEST_CODE);

                    // Returning true tells the WebView that the app will call the callback;
                    // onActivityResult does so even on cancel, which the WebView needs before it
                    // can open another chooser.
                    return true;
                }
            });

            String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
            portalWv.getSettings().setAllowContentAccess(true);
            portalWv.getSettings().setLoadsImagesAutomatically(true);

            portalWv.requestFocus(View.FOCUS_DOWN);

            // The URL is loaded once and then dropped, so nothing later can load it a second time.
            portalWv.loadUrl(initUrl);
                initUrl = null;
            }

            // Beacons start at creation when the hotel data says "true"; loadFinished and onResume
            // check the same flag again.
            if (MainApp.getCurrentUser().getVisit().hotelDatas.containsKey("hasBeacons")) {
                if (MainApp.getCurrentUser().getVisit().hotelDatas.get("hasBeacons").equals("true")) {
                    MainApp.getCurrentUser().getBeaconsManager().start(true, this);
                }
            }
        }

        needRefresh = false;
    }

    // ///////////////////////////////////////////////////////////////////
    // FACEBOOK
    // ///////////////////////////////////////////////////////////////////
    // facebook session tracker
    private static SessionTracker mSessionTracker;
    private static Session mCurrentSession;
    static Session session;

    // login with facebook, reusing the auth info already stored if any
    private static void signInWithFacebook() {
        // The tracker's status callback does nothing; the tracker is used only to read the current
        // session.
        mSessionTracker = new SessionTracker(act.getBaseContext(), new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
            }

        }, null, false);

        // check if we already have auth info stored
        final SharedPreferences shared_preferences = act.getPreferences(Context.MODE_PRIVATE);
        String access_token = null;
        Date access_expires = null;
        // saveFacebook stores the expiry with Date.toString, which always uses English day and
        // month names, so the parser uses the same pattern with Locale.ENGLISH.
        String access_expires_str = shared_preferences.getString("access_expires", null);

        if (access_expires_str != null) {
            try {
                SimpleDateFormat date_parser = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
                access_expires = date_parser.parse(access_expires_str);

                access_token = shared_preferences.getString("access_token", null);

                MainApp.getCurrentUser().setAccessToken(access_token, access_expires.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        if (MainApp.getCurrentUser().getAccessToken() != null && MainApp.getCurrentUser().getAccessToken().length() > 0 && MainApp.getCurrentUser().getAccessExpires() != null && MainApp.getCurrentUser().getAccessExpires() > 0) {
        }


        String applicationId = Utility.getMetadataApplicationId(act.getBaseContext());
        mCurrentSession = mSessionTracker.getSession();

        // reload facebook session
        if (mCurrentSession == null || mCurrentSession.getState().isClosed()) {
            mSessionTracker.setSession(null);
            Session session = new Session.Builder(act.getBaseContext()).setApplicationId(applicationId).build();
            Session.setActiveSession(session);
            mCurrentSession = session;
        }

        // A session that is not open starts a publish login with these permissions, and its result
        // comes back through the last branch of onActivityResult; an open session is saved at
        // once.
        if (!mCurrentSession.isOpened()) {
            Crashlytics.log(Log.DEBUG, "PortalActivity.signInWithFacebook", "session is not opened");
            Session.OpenRequest openRequest = new Session.OpenRequest(act);
            if (openRequest != null) {
                openRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
                openRequest.setPermissions(Arrays.asList("email", "user_likes", "publish_actions"));
                openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
                mCurrentSession.openForPublish(openRequest);
            }

        } else {
            Crashlytics.log(Log.DEBUG, "PortalActivity.signInWithFacebook", "saving session");
            saveFacebook(Session.getActiveSession().getAccessToken(),
                    Session.getActiveSession().getExpirationDate());
        }


    }

    private static ValueCallback<Uri> mUploadMessage;
    private static ValueCallback<Uri[]> mUploadMessageMultiple;
    public final static int IMAGEUPLOAD_REQUEST_CODE = 10;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // Results are routed by request code: file upload, beacons, and everything else is treated
        // as the result of the social login.
        if (requestCode == IMAGEUPLOAD_REQUEST_CODE) {
            if (null == mUploadMessage && null == mUploadMessageMultiple)

                return;
            // Only one of the two callbacks is set per request; the single-Uri one is checked
            // first. Each is cleared after use so a later result is not delivered twice.
            if (mUploadMessage != null) {
                // A cancelled picker or an empty result delivers null, which still releases the
                // WebView's pending chooser.
                Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            } else {
                Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
                // The single pick is wrapped in a one-item array; when the pick is null, null is
                // sent instead of an array holding null.
                Uri[] arrayUri = {result};
                if(arrayUri[0] != null) {
                    mUploadMessageMultiple.onReceiveValue(arrayUri);
                }else {
                    mUploadMessageMultiple.onReceiveValue(null);
                }
                mUploadMessageMultiple = null;
            }
        } else if (requestCode == Beacons.BEACONS_REQUEST_CODE) {
            Beacons.start(false, act);
        } else {
            // The result is passed to the SDK session before mCurrentSession is checked, so the
            // session state is up to date.
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, intent);
            Crashlytics.log(Log.DEBUG, "PortalActivity", "onActivity result");

            if (mCurrentSession.isOpened()) {
                saveFacebook(Session.getActiveSession().getAccessToken(),
                        Session.getActiveSession().getExpirationDate());
            } else {
                // A login that did not open tells the page to leave its social login state.
                portalWv.loadUrl("javascript:ZenlaTia.Social.cancelSocialLogin();");
            }
        }
    }

    /**
     * Clears the WebView cache, stores the token and its expiry in milliseconds on the user, and
     * updates the device record. It then writes both values to this activity's preferences under
     * the keys that signInWithFacebook reads back.
     */
    public static void saveFacebook(String access_token, Date access_expires) {
        portalWv.clearCache(true);

        User user = MainApp.getCurrentUser();

        user.setAccessToken(access_token, access_expires.getTime());
        user.updateDevice("facebook");

        mPrefs = act.getPreferences(MODE_PRIVATE);
        editor = mPrefs.edit();

        editor.putString("access_token", access_token);
        editor.putString("access_expires", access_expires.toString());
        editor.commit();

    }

    // ///////////////////////////////////////////////////////////////////
    // FACEBOOK
    // ///////////////////////////////////////////////////////////////////

    static WebViewClient initWebview() {
        return new WebViewClient() {
            // filters image requests
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                WebResourceResponse response = null;
                // The type is image/png when ".png" appears anywhere in the URL, otherwise
                // image/jpeg.
                String mime = "image/jpeg";
                // indexOf must be greater than 0, so an extension at the very start of the URL
                // does not count.
                if (url.toLowerCase().indexOf(".png") > 0 || url.toLowerCase().indexOf(".jpg") > 0 || url.toLowerCase().indexOf(".jpeg") > 0) {
                    if (url.toLowerCase().indexOf(".png") > 0) {
                        mime = "image/png";
                    }

                    if (!Utils.isOnline(act.getApplicationContext())) {
                        boolean catchError = false;
                        String filename = null;
                        try {
                            StringBuilder sb = new StringBuilder();
                            sb.append(Environment.getDataDirectory())
                                    .append("/data/")
                                    .append(act.getString(R.string.package_name))
                                    .append("/images/");
                            File externalFolder = new File(sb.toString());

                            if (!externalFolder.exists())
                                externalFolder.mkdirs();

                            sb.setLength(0);
                            sb.append(externalFolder)
                                    .append("/")
                                    .append(url.replace("http://", "")
                                            .replace("/", "_")
                                            .replace(".", "_"));
                            filename = sb.toString();
                            FileInputStream fin = null;
                            File file = new File(filename);
                            if (!file.exists()) {
                                // The empty file is created before the download; the catch below
                                // deletes it if the download fails.
                                file.createNewFile();

                                URL urlExt = null;
                                urlExt = new URL(url);

                                HttpURLConnection ucon = (HttpURLConnection) urlExt.openConnection();
                                ucon.setUseCaches(false);

                                InputStream is = ucon.getInputStream();
                                BufferedInputStream inStream = new BufferedInputStream(is);

                                int BUFFER_SIZE = 4096;
                                byte[] data = new byte[BUFFER_SIZE];

                                FileOutputStream buffer = new FileOutputStream(file);
                                int x = 0;
                                // The loop copies 4096-byte chunks until read returns -1 at end of
                                // stream.
                                while ((x = inStream.read(data, 0, BUFFER_SIZE)) >= 0) {
                                    buffer.write(data, 0, x);
                                }
                                buffer.close();
                                inStream.close();
                            }
                            fin = new FileInputStream(file);
                            // The open stream is handed to the WebView, which reads the image from
                            // it.
                            response = new WebResourceResponse(mime, "UTF-8", fin);
                        } catch (MalformedURLException e) {
                            catchError = true;
                            Log.d("Malformed url exception", "ok");
                        } catch (IOException e) {
                            catchError = true;
                            Log.d("IOexception", "ok");
                        }
                        if (catchError) {
                            // a failed download leaves no empty file to be served later as the image
                            if (filename != null) new File(filename).delete();
                            response = super.shouldInterceptRequest(view, url);
                        }
                    } else {
                        response = super.shouldInterceptRequest(view, url);
                    }
                } else {
                    response = super.shouldInterceptRequest(view, url);
                }
                return response;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {

                // Always returns true, so the WebView never follows a link by itself: mail and
                // phone links go to the system, test-host links are loaded explicitly, the
                // portal's own hosts are dropped, and everything else goes to handleExternalLinks.
                if (url.startsWith("mailto:") || url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    act.startActivity(intent);
                } else if (url.indexOf(Api.TEST_URL) >= 0) {
                    view.loadUrl(url);
                } else if (url.indexOf("www.hotelportal.example") >= 0 || url.indexOf("en.hotelportal.example") >= 0 || url.indexOf("fr.hotelportal.example") >= 0) {
                    // nothing
                } else {
                    handleExternalLinks(url);

                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Every finished page runs a connectivity check, which then keeps repeating
                // through the timer.
                updateConnexionState(true);

            }

            @Override
            public void onPageStarted(WebView view, final String url, Bitmap favicon) {
                initUrl = null;

                // The checks run in order and the first substring that matches wins; for example,
                // a URL containing both "logout" and "/module/map" takes the logout branch.
                if (url.indexOf("logout") >= 0) {
                    // Cancel auto-update
                    autoUpdate.cancel();
                    autoUpdate.purge();
                        // Set just after the timer is cancelled, so updateConnexionState does not
                        // schedule on it.
                        hasLoggedOut = true;

                    portalWv.stopLoading();
                    portalWv.destroyDrawingCache();
                    portalWv.clearCache(true);

                    // update former visit
                    MainApp.getCurrentUser().endVisit(act);

                    // The next onCreate must build a new page for the next visit instead of
                    // reattaching this one.
                    needRestore = false;
                    needRefresh = true;
                    portalWv = null;
                } else if (url.indexOf("social/facebook/", 0) >= 0) {
                    Crashlytics.getInstance().core.log(Log.DEBUG, "class PortalActivity", "social : facebook connect");
                    // The page navigation is stopped and a native login runs in its place.
                    portalWv.stopLoading();

                    Log.d("signInWithFacebook", "ok");
                    signInWithFacebook();

                } else if (url.indexOf("/module/map") >= 0 ) {
                    if (url.indexOf("getOffline") >= 0) {
                        Crashlytics.log(Log.DEBUG, "url offline", url);
                    } else {
                        portalWv.stopLoading();
                        Crashlytics.log(Log.DEBUG, "PortalActivity", "start Map activity" + url);
                        Intent intent;
                        String[] datas;
                        String src = URLDecoder.decode(url).replace("::", ":").replace(":", "/").replace("//", "/");
                        datas = src.split("/");
                        intent = new Intent(act, MapActivity.class);
                        try {
                            if (datas.length >= 6) {
                                // Parentheses are stripped from each half: "(1.5" becomes 1.5 and
                                // "2.5)" becomes 2.5. A value without a comma or not a number
                                // throws, and that is logged.
                                String[] gps = datas[5].split(",");
                                gps[0] = gps[0].replace("(", "").replace(")", "");
                                gps[1] = gps[1].replace("(", "").replace(")", "");
                                intent.putExtra("gps_lat", Double.parseDouble(gps[0]));
                                intent.putExtra("gps_long", Double.parseDouble(gps[1]));
                            }
                            if (datas.length >= 7) {
                                if (datas[6].length() > 0) {
                                    intent.putExtra("poi_name", datas[6].replace("+", " "));
                                }
                            }
                            if (datas.length >= 8) {
                                if (datas[7].length() > 0) {
                                    intent.putExtra("poi_name", datas[6].replace("+", " "));
                                }
                            }

                        } catch (Exception e) {
                            Crashlytics.log(Log.DEBUG, "error formatting map", "url : " + src);
                            Crashlytics.logException(e);
                            e.printStackTrace();
                        } finally {
                            // The map opens even when parsing failed, and then it has no
                            // coordinates or name.
                            act.startActivity(intent);
                        }
                    }
                } else if (url.indexOf("/module/kiosk/read") >= 0) {
                    initUrl = null;
                    portalWv.stopLoading();
                    Crashlytics.log(Log.DEBUG, "class PortalActivity", "kiosk read : " + url);
                    String[] arr = url.split("/");
                    String id = arr[6];
                    String token = arr[7];
                    String paper_title = "";
                    if (arr.length > 8) {
                        paper_title = arr[8].replace("%20", " ").replace("+", " ");
                    }

                    String url_dl = Api.API_URL + "/v3/kiosk/download/" + token;
                    // check if file exists
                    StringBuilder sb = new StringBuilder();
                    sb.append(Environment.getDataDirectory())
                            .append("/data/")
                            .append(act.getString(R.string.package_name))
                            .append("/files/")
                            .append(id)
                            .append(".pdf");
                    File pdfFile = new File(sb.toString());
                    // The PDF is looked for at files/<id>.pdf in the app's data directory. When it
                    // is missing and the token is "0", the page runs its own download flow;
                    // otherwise the reader opens with the download URL built from the token.
                    if (!pdfFile.exists() && token.equals("0")) {
                        portalWv.loadUrl("javascript:ZenlaTia.Interface.callbacks.features.kioskDownload();");

                    } else {

                        Intent intent = new Intent(act, DownloadReadPdf.class);
                        intent.putExtra("url", url_dl);
                        intent.putExtra("title", id);
                        intent.putExtra("token", token);
                        intent.putExtra("paperTitle", paper_title);

                        act.startActivity(intent);
                    }
                } else if (url.indexOf("/module/offline/get") >= 0) {
                    portalWv.stopLoading();
                    // The page is put in the images state and asked for its preload queue, which
                    // comes back through PreloadQueueJsInterface.get.
                    portalWv.loadUrl("javascript:ZenlaTia.Offline.setState('images');");
                    portalWv.loadUrl("javascript:ZenlaTia.Offline.getPreloadQueue();");
                } else if (url.indexOf("/module/offline/cancel") >= 0) {
                    if (adt != null) {
                        adt.cancel(true);
                    }
                } else if ((url.indexOf(".hotelportal.example", 0) >= 0 || url.indexOf(Api.TEST_URL) >= 0) && url.indexOf("http://static.", 0) == -1) {
                    // nothing
                } else {
                    handleExternalLinks(url);
                }
            }

            // handle network error
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any load error closes the activity.
                act.finish();
            }
        };
    }

    ;

    public static void handleExternalLinks(String url) {
        initUrl = null;

        if (url.toLowerCase().indexOf(".mp4") >= 0 || url.toLowerCase().indexOf(".avi") >= 0 || url.toLowerCase().indexOf(".mpeg") >= 0 || url.toLowerCase().indexOf(".flv") >= 0 || url.toLowerCase().indexOf(".mov") >= 0 || url.toLowerCase().indexOf(".mkv") >= 0) {
            Crashlytics.log(Log.DEBUG, "class PortalActivity", "external video link : " + url);
            // video link
            Uri uri = Uri.parse(url);
            String type_video = "*";
            if (url.toLowerCase().indexOf(".mp4") >= 0) {
                type_video = "mp4";
            }
            if (url.toLowerCase().indexOf(".avi") >= 0) {
                type_video = "avi";
            }
            if (url.toLowerCase().indexOf(".flv") >= 0) {
                type_video = "flv";
            }
            Crashlytics.log(Log.DEBUG, "class PortalActivity", "external link : " + url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setDataAndType(uri, "video/" + type_video);
            act.startActivity(intent);

        } else {
            if (url.toLowerCase().contains(".pdf")) {
                Crashlytics.log(Log.DEBUG, "PortalActivity", "new Pdf file to read" + url);
                String name_file = url.replace("/", "_").replace(":", "");
                Intent intent = new Intent(act, DownloadReadPdf.class);
                intent.putExtra("url", url);
                intent.putExtra("token", "1");
                intent.putExtra("title", name_file);
                intent.putExtra("paperTitle", "pdf");
                act.startActivity(intent);
            } else if (url.toLowerCase().contains("#native=")) {
                Intent intent = null;

                Crashlytics.getInstance().core.log(Log.DEBUG, "class PortalActivity", "external native link : " + url);
                // check if app is installed
                try {
                    String nativePackage = url.substring(url.toLowerCase().indexOf("#native=") + 8);
                    if (nativePackage.startsWith("wiidii")) {
                        nativePackage = "com.wiidii.wiidii";
                    }

                    // getPackageInfo throws when the package is not installed; that case, and any
                    // other exception here, falls back to opening the URL in ExternalActivity.
                    act.getPackageManager().getPackageInfo(nativePackage, 0);
                    MainApp.getInstance().startActivity(MainApp.getInstance().getPackageManager().getLaunchIntentForPackage(nativePackage));
                } catch (Exception e) {
                    // handle external url via WebView
                    intent = new Intent(act, ExternalActivity.class);
                    intent.putExtra("url", url);
                    act.startActivity(intent);
                }

            } else {
                Crashlytics.getInstance().core.log(Log.DEBUG, "class PortalActivity", "external link : " + url);
                // handle external url via WebView
                // prevents webview loop
                if (!url.contains("http://fr.hotelportal.example") && !url.contains("http://en.hotelportal.example") && !url.contains("about:blank")) {
                    Intent intent = new Intent(act, ExternalActivity.class);
                    intent.putExtra("url", url);
                    act.startActivity(intent);
                }

            }
        }
    }

    /**
     * Called from the WebView client and from the timer thread, so the work is posted to the UI
     * thread, where the WebView must be used. The argument is not read.
     */
    public static void updateConnexionState( Boolean timer) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null WebView or URL, as after logout, ends the polling chain, because nothing
                // is scheduled again.
                if (portalWv != null && portalWv.getUrl() != null) {
                    // if the webview is closed now (case of logout)
                    if (cm == null) {
                        cm = (ConnectivityManager) act.getSystemService(act.CONNECTIVITY_SERVICE);
                    }
                    netInfo = cm.getActiveNetworkInfo();

                    // The page is told only when the state changes: if Api.navigatorOffline was
                    // false and no network is connected now, it becomes true and
                    // setElementsOffline runs once.
                    if (Api.navigatorOffline != (netInfo == null || !netInfo.isConnected()) ) {
                        Api.navigatorOffline = netInfo == null || !netInfo.isConnected();

                        if (Api.navigatorOffline) {
                            portalWv.loadUrl("javascript:ZenlaTia.Offline.setElementsOffline('true');");

                        } else {
                            portalWv.loadUrl("javascript:ZenlaTia.Offline.setElementsOnline('true');");
                        }
                    }

                    if (!hasLoggedOut) {
                        // purge drops cancelled tasks from the timer's queue before the next check
                        // is queued 15000 ms ahead.
                        autoUpdate.purge();
                        autoUpdate.schedule(new TimerTask() {
                                                @Override
                                                public void run() {
                                                    updateConnexionState(true);
                                                }
                                            }, 15000
                        );
                    }
                }
            }
        });

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (keyEvent != null && keyCode == KeyEvent.KEYCODE_BACK) {
            Crashlytics.log(Log.DEBUG, "class PortalActivity", "Physical Back button pressed : ");
            // Back navigation is left to the page's own history, and the method returns true for
            // Back, so the activity is never closed by the Back key; other keys get the default
            // handling.
            portalWv.loadUrl("javascript:ZenlaTia.Navigation.goBack();");
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, keyEvent);
    }

    public class OfflineJsInterface {

        @JavascriptInterface
        public int navigatorOffline() {
            if (cm == null) {
                cm = (ConnectivityManager) PortalActivity.this.getApplication().getSystemService(act.CONNECTIVITY_SERVICE);
            }
            netInfo = cm.getActiveNetworkInfo();
            // Returns 1 when no network is active and connected, and 0 when it is, as a number the
            // page can test.
            return (netInfo == null || !netInfo.isConnected()) ? 1 : 0;

        }
    }

    public class LoadJsInterface {
        @JavascriptInterface
        public void loadFinished() {
            Crashlytics.log(Log.DEBUG, "LoadJsInterface", "Js Interface : loading webview is finished");

            // Lets MainActivity know to refresh when it is shown again.
            MainActivity.needRefresh = true;

            // Once the page has loaded, onResume may start beacons itself.
            isLoading = false;

            if ("true".equals(MainApp.getCurrentUser().getVisit().hotelDatas.get("hasBeacons"))) {
                MainApp.getCurrentUser().getBeaconsManager().start(true, act);
            }

            // The bridge runs off the UI thread, so the spinner is hidden on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // hides spinner
                    LinearLayout layout = (LinearLayout) findViewById(R.id.ll_spinner);
                    layout.setVisibility(View.GONE);
                }
            });
        }
    }

    public class PreloadQueueJsInterface {
        @JavascriptInterface
        public void get(String ValuesToPreLoad) {
            try {
                // The page sends a JSON array string; invalid JSON is only logged, nothing is
                // started and the page stays in the images state.
                JSONArray jsArray = new JSONArray(ValuesToPreLoad);
                AsyncResolveImage ari = new AsyncResolveImage(jsArray, new Callback() {
                    @Override
                    public void execute(String value) {
                        // When image resolution ends, the page is moved to the map state and the
                        // tile download begins.
                        portalWv.loadUrl("javascript:ZenlaTia.Offline.setState('map');");
                        downloadMapOffline();
                    }
                });
                ari.execute(1);
                Crashlytics.log(Log.DEBUG, "PreloadQueueJsInterface", "Js Interface : get offline value");

            } catch (JSONException e) {
                Log.d("json error", e.toString());
            }
        }
    }

    public class LocationJsInterface {
        @JavascriptInterface
        public void getLocation( ) {
            // Each call replaces the shared listener. The first fix it gets is sent to the page,
            // and the listener then unregisters itself, so only one update is reported.
            locationListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    // triggers when location changed
                    if (location != null) {
                        final Location loc = location;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                portalWv.loadUrl("javascript:ZenlaTia.Services.Location.update(" + loc.getLatitude() + ", " + loc.getLongitude() + "," + loc.getAccuracy() + ");");
                                locationManager.removeUpdates(locationListener);
                            }
                        });
                    }
                }
                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
                @Override
                public void onProviderEnabled(String provider) {
                }
                @Override
                public void onProviderDisabled(String provider) {
                    // when gps is off this shows the dialog asking to activate it
                    if (mAlGps != null && !mAlGps.isShowing()) {
                        mAlGps.show();
                    }
                }
            };
            locationManager = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);

                // check last location known
                Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                // A GPS fix younger than 2 * 60 * 1000 = 120000 ms is sent at once; anything older
                // or missing waits for new updates.
                if (loc != null && loc.getTime() > Calendar.getInstance().getTimeInMillis() - 2 * 60 * 1000) {
                    // Do something with the recent location fix
                    //  otherwise wait for the update below
                    final Location l = loc;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            portalWv.loadUrl("javascript:ZenlaTia.Services.Location.update(" + l.getLatitude() + ", " + l.getLongitude() + "," + l.getAccuracy() + ");");
                            locationManager.removeUpdates(locationListener);
                        }
                    });
                } else {
                    // Both network and GPS updates are requested when available; whichever arrives
                    // first is reported and removes the listener from both.
                    Boolean hasProvider = false;
                    // get network location
                    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        hasProvider = true;
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    }

                    // get grained location
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        hasProvider = true;
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                    }
                    // gps disabled
                    if (!hasProvider) {
                        // The dialog is built once and kept statically; Activate opens the
                        // location settings, and Cancel reports an error to the page.
                        if (mAlGps == null) {
                            mAlGps = new AlertDialog.Builder(act).setMessage(R.string.error_gps_desactivated).setPositiveButton(R.string.label_activate, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(myIntent);
                                }
                            }).setNegativeButton(R.string.logout_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            portalWv.loadUrl("javascript:ZenlaTia.Services.Location.raiseError('message');");
                                        }
                                    });
                                }
                            }).create();
                        }
                        if (!mAlGps.isShowing()) {
                            mAlGps.show();
                        }
                    }
                }
        }
        @JavascriptInterface
        public void stopTracking( ) {
            // Lets the page stop waiting for a fix it no longer needs.
            locationManager.removeUpdates(locationListener);
        }
    }

    private static AlertDialog mAlGps;
    private static LocationManager locationManager;
    private static LocationListener locationListener;

    public static void downloadMapOffline() {
        // All four bounds of the visit are needed; if any is missing, nothing is downloaded.
        if (MainApp.getCurrentUser().getVisit().latNE == null || MainApp.getCurrentUser().getVisit().longNE == null || MainApp.getCurrentUser().getVisit().latSW == null || MainApp.getCurrentUser().getVisit().longSW == null) {
        } else {
            // The base zoom comes from Utils.getZoom for the visit bounds, capped at 18, and is
            // stored on the visit.
            MainApp.getCurrentUser().getVisit().mapZoom = Math.min(18,Utils.getZoom(MainApp.getCurrentUser().getVisit().latNE, MainApp.getCurrentUser().getVisit().longNE, MainApp.getCurrentUser().getVisit().latSW, MainApp.getCurrentUser().getVisit().longSW).intValue());

            // list of tiles to save
            List<Tile> listTiles = new ArrayList<Tile>();
            // Six zoom levels are saved, from one below the base zoom to four above.
            for (int z = MainApp.getCurrentUser().getVisit().mapZoom - 1; z <= MainApp.getCurrentUser().getVisit().mapZoom + 4; z++) {

                // Standard web-map tile index: x = floor((lon + 180) / 360 * 2^z) and y from the
                // Mercator formula. At z = 1, lon 0 gives x = floor(180 / 360 * 2) = 1, and lat 0
                // gives y = floor((1 - 0) / 2 * 2) = 1.
                int x_tile_ne = (int) Math.floor((MainApp.getCurrentUser().getVisit().longNE + 180) / 360 * (1 << z));
                int y_tile_ne = (int) Math.floor((1 - Math.log(Math.tan(Math.toRadians(MainApp.getCurrentUser().getVisit().latNE)) + 1 / Math.cos(Math.toRadians(MainApp.getCurrentUser().getVisit().latNE)))/Math.PI)/2 *(1 << z));

                int x_tile_sw = (int) Math.floor((MainApp.getCurrentUser().getVisit().longSW + 180) / 360 * (1 << z));
                int y_tile_sw = (int) Math.floor((1 - Math.log(Math.tan(Math.toRadians(MainApp.getCurrentUser().getVisit().latSW)) + 1 / Math.cos(Math.toRadians(MainApp.getCurrentUser().getVisit().latSW)))/Math.PI)/2 *(1 << z));

                // Rows are flipped to y = 2^z - 1 - y, the bottom-up numbering that MBTiles files
                // use; the lat 0 example at z = 1 becomes 2 - 1 - 1 = 0. After the flip the north
                // row is the larger one, so the loop from south to north counts upward.
                y_tile_ne = (int) (Math.pow(2, z) - 1 - y_tile_ne);
                y_tile_sw = (int) (Math.pow(2, z) - 1 - y_tile_sw);

                // One extra tile is added on each side: bounds inside a single tile give a 3 by 3
                // block of 9 tiles per level, which is 54 over the six levels.
                for (int nb_tile_x = x_tile_sw - 1 ; nb_tile_x <= x_tile_ne + 1; nb_tile_x ++) {
                    for (int nb_tile_y = y_tile_sw - 1 ; nb_tile_y <= y_tile_ne + 1; nb_tile_y ++) {
                        listTiles.add(new Tile(z, nb_tile_x, nb_tile_y));
                    }
                }
            }
        // While an earlier download is still pending or running, the page is told the download is
        // done and no second task starts; otherwise a new task writes the tiles into
        // zenlatia_maps.mbtiles in the app data directory.
        if (adt != null && adt.getStatus() != AsyncTask.Status.FINISHED) {
            offlineDlDone();

        } else {
                adt = new AsyncDownloadTiles(act, listTiles,act.getApplicationInfo().dataDir + "/zenlatia_maps.mbtiles");
                adt.execute(1);
            }
        }
    }

    static public void offlineDlDone() {
        // Sets the page's offline progress to 100 and then its state to done.
        portalWv.loadUrl("javascript:ZenlaTia.Offline.setProgress('100');");
        portalWv.loadUrl("javascript:ZenlaTia.Offline.setState('done');");
    }

    public void onResume() {
        super.onResume();

        // While the page is still loading, beacons are left to loadFinished.
        if (!isLoading) {
            // starts the beacons if the config requires it
            if ("true".equals(MainApp.getCurrentUser().getVisit().hotelDatas.get("hasBeacons"))) {
                MainApp.getCurrentUser().getBeaconsManager().start(true, this);
            }
        }
    }

    public void onDestroy() {
        super.onDestroy();

        // Detaching the shared WebView here lets the next instance add it to its own wrapper,
        // since a view that still has a parent cannot be added elsewhere.
        LinearLayout wrapper = (LinearLayout) findViewById(R.id.wrapper_webview);
        if(wrapper != null && portalWv != null) {
            wrapper.removeView(portalWv);
        }
    }

    public void onStop() {
        super.onStop();
    }

    public void onPause() {
        super.onPause();
        if(ari != null && ari.getStatus() != AsyncTask.Status.FINISHED) {
            ari.cancel(true);
        }
        // a portal that closes is not restored: the next one (a new stay's) loads its own page
        if (isFinishing()) {
            needRestore = false;
            needRefresh = true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Marks that the activity may be recreated: the next onCreate then runs its setup but
        // reattaches the existing WebView instead of loading the page again.
        needRestore = true;
        needRefresh = true;
    };
}
