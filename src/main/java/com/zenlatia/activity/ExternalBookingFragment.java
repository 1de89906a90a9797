/*
 * Shows the booking page from the "bookingUrl" argument in a WebView, puts the "siteTitle"
 * argument in the action bar, and shows a loader until the first page finishes. The app_code
 * string resource decides which JavaScript the page events inject and whether a lang parameter is
 * added to the URL. Back goes through MainActivity.internalBack, which walks WebView history
 * before tearing down the WebView. All state is static, so each new view overwrites what the
 * previous instance stored.
 */
package com.zenlatia.activity;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.zenlatia.MainApp;
import com.zenlatia.R;
import com.zenlatia.Utils;
import com.zenlatia.model.BackStackFunction;

public class ExternalBookingFragment extends Fragment {
    private static WebView wvExternalBooking;
    private static Context ctx;
    private static String bookingUrl;
    private static View v;
    private static Boolean loaded;
    private static RelativeLayout layout;
    private static View pageLoader;

    public static ExternalBookingFragment newInstance(int num) {
        ExternalBookingFragment f = new ExternalBookingFragment();

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without a container the method returns before it reads the arguments or changes the
        // action bar title.
        if (container == null) {
            return null;
        }
        bookingUrl = this.getArguments().getString("bookingUrl");
        String siteTitle = this.getArguments().getString("siteTitle");
        v = inflater.inflate(R.layout.external_booking, container, false);

        wvExternalBooking  = (WebView) v.findViewById(R.id.wvExternalBooking);
        layout = (RelativeLayout) v.findViewById(R.id.layout_external_booking);
        pageLoader = v.findViewById(R.id.page_loader);
        // Resetting these here shows the loader again on each view creation, until the first page
        // finishes.
        loaded = false;
        pageLoader.setVisibility(View.VISIBLE);
        wvExternalBooking.setVisibility(View.GONE);
        ((AppCompatActivity) MainActivity.act).getSupportActionBar().setTitle(siteTitle);

        CookieManager.getInstance().setAcceptCookie(true);
        wvExternalBooking.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Custom webview booking per customer
                if (!MainApp.getInstance().getString(R.string.app_code).equals("gatecollection")) {
                    if (MainApp.getInstance().getString(R.string.app_code).equals("seh")) {
                        wvExternalBooking.loadUrl("javascript:$('body').addClass('embedded');");
                    } else {
                        wvExternalBooking.loadUrl("javascript:jQuery('#block-header').hide();");
                        if(Utils.isTablet(getActivity())){ // remove top menu on tablet
                            wvExternalBooking.loadUrl("javascript: jQuery('#block-main').css(\"margin-top\",\"-166px\");");
                        }
                    }
                }
                // Only the first finished page swaps the loader for the WebView.
                if (!loaded) {
                    pageLoader.setVisibility(View.GONE);
                    wvExternalBooking.setVisibility(View.VISIBLE);
                    loaded = true;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // For the app code that uses the "embedded" class, the class is also added when a
                // page starts, when a load error occurs and when a URL is overridden.
                if (MainApp.getInstance().getString(R.string.app_code).equals("seh")) {
                    wvExternalBooking.loadUrl("javascript:$('body').addClass('embedded');");
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (MainApp.getInstance().getString(R.string.app_code).equals("seh")) {
                    wvExternalBooking.loadUrl("javascript:$('body').addClass('embedded');");
                }
            }

            @SuppressLint("NewApi")
            @Override
            public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
                // The default implementation cancels the load on SSL certificate errors
                super.onReceivedSslError(view, handler, error);
                error.getCertificate();
            };

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (MainApp.getInstance().getString(R.string.app_code).equals("seh")) {
                    wvExternalBooking.loadUrl("javascript:$('body').addClass('embedded');");
                }
                view.loadUrl(url);
                return false;
            }
        });
        wvExternalBooking.getSettings().setJavaScriptEnabled(true);

        wvExternalBooking.getSettings().setAllowFileAccess(true);
        wvExternalBooking.setFocusableInTouchMode(true);

        wvExternalBooking.getSettings().setUseWideViewPort(false);
        wvExternalBooking.getSettings().setSupportZoom(false);
        wvExternalBooking.getSettings().setDomStorageEnabled(true);
        wvExternalBooking.getSettings().setAllowContentAccess(true);
        // Language switch
        if ( !getString(R.string.app_code).equals("seh") && !getString(R.string.app_code).equals("gatecollection")) {
            bookingUrl = bookingUrl + "&lang=" + getString(R.string.bookingengine_lang_tiara);
        }

        // Returns false after stepping back through WebView history. Once there is no history, it
        // destroys and drops the WebView, clears the layout and itself, and returns true.
        MainActivity.internalBack = new BackStackFunction() {
            public Boolean call() {

                if (wvExternalBooking.canGoBack()) {
                    wvExternalBooking.goBack();
                    return false;
                } else {
                    if(wvExternalBooking != null){
                        layout.removeView(wvExternalBooking);
                        wvExternalBooking.removeAllViews();
                        wvExternalBooking.destroy();
                        wvExternalBooking = null;
                    }
                    layout.removeAllViews();
                    MainActivity.internalBack = null;
                    return true;
                }
            }
        };

        // The first load starts only after the client and the settings above have been applied.
        wvExternalBooking.loadUrl(bookingUrl);

        return v;
    }
}
