/*
 * Opens the URL from the "url" intent extra. If the URL contains ".m3u8" in any letter case it
 * plays in a full-screen VideoView; otherwise it loads in a WebView with back, forward and close
 * buttons and a page title. Every finished page load refreshes that toolbar, and the first one
 * also swaps the loader for the WebView. Both back and close end by tearing down the WebView and
 * finishing the activity, but back first steps through WebView history while there is any. The
 * WebView, the VideoView, the layout, the activity and the URL sit in static fields shared by the
 * listeners and handleBack.
 */
package com.zenlatia.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.caverock.androidsvg.SVGImageView;
import com.crashlytics.android.Crashlytics;
import com.zenlatia.R;
import com.zenlatia.Utils;
import com.zenlatia.commons.MyMediaController;

import java.util.HashMap;
import java.util.Map;

public class ExternalActivity extends AppCompatActivity {

    /**
     * Stays false until the first onPageFinished, so the loader is hidden and the WebView revealed
     * only once.
     */
    private boolean loaded = false;
    static WebView externalWv;
    static String initUrl = "";
    public static Activity act;
    static VideoView vv=null;
    private static LinearLayout layout;

    MediaController mediaController;
    private SVGImageView backButton;
    private SVGImageView forwardButton;
    private SVGImageView closeButton;
    private TextView pageTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.external);
        ExternalActivity.act = ExternalActivity.this;
        Bundle bundle = getIntent().getExtras();
        // The extras have to carry a "url" string. Every later branch tests or loads it.
        ExternalActivity.initUrl = bundle.getString("url");
        bundle.remove("url");
        // Turns on cookies for WebViews across the app, so pages opened here can keep sessions.
        CookieManager.getInstance().setAcceptCookie(true);
        externalWv = (WebView) findViewById(R.id.webview2);

        this.layout = (LinearLayout) findViewById(R.id.layout_external);
        this.backButton = (SVGImageView) findViewById(R.id.external_toolbar_back);
        this.forwardButton = (SVGImageView) findViewById(R.id.external_toolbar_next);
        this.pageTitle = (TextView) findViewById(R.id.external_toolbar_text);
        this.closeButton = (SVGImageView) findViewById(R.id.external_toolbar_close);

        this.backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                externalWv.goBack();
            }
        });
        this.forwardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                externalWv.goForward();
            }
        });
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Close runs the same teardown as the end of handleBack, but it does not stop a
                // playing video or clear the static fields.
                externalWv.removeAllViews();
                externalWv.destroy();
                layout.removeAllViews();
                act.finish();
            }
        });
        // This title is set before any page has loaded. onPageFinished sets it again for each
        // page.
        this.pageTitle.setText(externalWv.getTitle());

        // The URL is lower-cased first, so a URL ending in "/Index.M3U8" also takes the video
        // branch. Any other URL goes to the WebView branch.
        if(ExternalActivity.initUrl.toLowerCase().indexOf(".m3u8") >= 0) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            vv = (VideoView)findViewById(R.id.video_view);
            RelativeLayout wrapperVv = (RelativeLayout)findViewById(R.id.wrapper_vv);
            mediaController = new MyMediaController(this);
            mediaController.setAnchorView(vv);
            // The controller starts hidden. onPrepared shows it with a timeout of 0, which keeps
            // it visible until it is hidden explicitly.
            mediaController.setVisibility(View.GONE);
            vv.setMediaController(mediaController);
            vv.refreshDrawableState();

            vv.setDrawingCacheEnabled(true);
            vv.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            wrapperVv.setVisibility(View.VISIBLE);
            externalWv.setVisibility(View.GONE);
            vv.setVideoURI(Uri.parse(ExternalActivity.initUrl));
            vv.start();
            vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    mediaController.show(0);
                    mediaController.setEnabled(true);
                    mediaController.requestFocus();
                }
            });
            vv.setMediaController(mediaController);
            vv.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // A touch shows the controller again only while it is not GONE, so touches
                    // before the video is prepared do not bring it up.
                    if ( mediaController.getVisibility() != View.GONE) {
                        mediaController.show(0);
                    }
                    // Allow mediaController to get the event if needed
                    return false;
                }
            });
        } else {
            Utils.blockOrientation(this);

            // Only URLs containing this marker get an extra Referer header. Only this first load
            // sends it; later navigations go through shouldOverrideUrlLoading with a plain
            // loadUrl.
            if ( ExternalActivity.initUrl.indexOf("jocly") >= 0 ) {
                Map<String, String> extraHeaders = new HashMap<String, String>();
                extraHeaders.put("Referer", "http://portal.example/");
                externalWv.loadUrl(ExternalActivity.initUrl, extraHeaders);
            } else {
                externalWv.loadUrl(ExternalActivity.initUrl);
            }
            this.loaded = false;
            externalWv.setWebViewClient(initWebView());
            externalWv.setWebChromeClient(new WebChromeClient());
            WebSettings ws = externalWv.getSettings();
            ws.setBuiltInZoomControls(true);
            ws.setDisplayZoomControls(false);
            ws.setJavaScriptEnabled(true);
            ws.setDomStorageEnabled(true);
            ws.setDatabasePath("/data/data/" + externalWv.getContext().getPackageName() + "/databases/");
            ws.setPluginState(WebSettings.PluginState.ON);
            ws.setAllowFileAccess(true);
            ws.setDatabaseEnabled(true);
            ws.setRenderPriority(WebSettings.RenderPriority.HIGH);
            // LOAD_NO_CACHE makes every load come from the network and ignore cached copies.
            ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
            // Wide viewport, overview mode and an initial scale of 1 together make each page lay
            // out at its own width and then zoom out to fit the screen.
            ws.setUseWideViewPort(true);
            ws.setLoadWithOverviewMode(true);
            externalWv.setInitialScale(1);
            String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
            externalWv.getSettings().setAllowContentAccess(true);
            // These two setters exist only from API 16, so older devices skip them.
            if (Build.VERSION.SDK_INT >= 16) {
                externalWv.getSettings().setAllowFileAccessFromFileURLs(false);
                externalWv.getSettings().setAllowUniversalAccessFromFileURLs(false);
            }
        }
    }

    public WebViewClient initWebView(){
        return new WebViewClient() {

            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return super.shouldInterceptRequest(view, url);
            }

            // Each navigation is loaded in this same WebView, and returning true stops the default
            // handling from taking the URL elsewhere.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            // ----- Start loading page
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            // ----- Page loaded
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!loaded) {
                    act.findViewById(R.id.page_loader).setVisibility(View.GONE);
                    externalWv.setVisibility(View.VISIBLE);
                    loaded = true;
                }
                // A button is disabled and drawn at 30% opacity when there is no history in its
                // direction. On the first page back is greyed out; after one link is followed it
                // turns enabled at full opacity.
                if ( externalWv.canGoBack() ) {
                    backButton.setEnabled(true);
                    backButton.setAlpha(1f);
                } else {
                    backButton.setEnabled(false);
                    backButton.setAlpha(0.3f);
                }
                if ( externalWv.canGoForward() ) {
                    forwardButton.setEnabled(true);
                    forwardButton.setAlpha(1f);
                } else {
                    forwardButton.setEnabled(false);
                    forwardButton.setAlpha(0.3f);
                }
                pageTitle.setText(externalWv.getTitle());
            };
        };
    }

    /**
     * Takes the back key; every other key goes to the default activity handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event != null) {
            if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                this.handleBack();
            }
        }
        // The back key returns true even when event is null, so super.onKeyDown never sees it and
        // the default finish does not run. Any other key returns whatever super returns.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    public void handleBack() {
        Crashlytics.getInstance().core.log(Log.DEBUG, "class PortalActivity", "External Physicial Back button pressed : ");
        // In the video branch nothing is loaded in the WebView, so canGoBack is false and the
        // first back press tears down and finishes.
        if(externalWv.canGoBack()){
            externalWv.goBack();
        }
        else
        {
            // Stops playback and nulls the static video view and URL before finishing, so they are
            // not kept as static state.
            if(vv != null){
                vv.stopPlayback();
                vv = null;
                ExternalActivity.initUrl = "";
            }
            if(ExternalActivity.externalWv != null){
                // The WebView is removed from the layout before destroy() is called, and then the
                // static reference is dropped.
                layout.removeView(externalWv);
                externalWv.removeAllViews();
                externalWv.destroy();
                externalWv = null;
            }
            layout.removeAllViews();
            act.finish();
        }
    }
}
