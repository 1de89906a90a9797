/*
 * Shows a fixed account login page in a WebView. A loader covers the page until its first load
 * finishes. At that point the loader is removed, the page is revealed, and, when the app_code
 * string resource is "seh", a jQuery call adds an "embedded" class to the page body. The view
 * references and the load flag are static fields shared between onCreateView and the WebViewClient
 * callback.
 */
package com.zenlatia.activity;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.zenlatia.MainApp;
import com.zenlatia.R;

public class FidelityAccountFragment extends Fragment {

    private static View v;
    private static WebView wvFidelityAccount;
    private static View pageLoader;
    private static RelativeLayout layout;
    private static Context ctx;
    /**
     * False on each onCreateView and true after the first onPageFinished, so the reveal and the
     * class injection happen once per view creation.
     */
    private static Boolean loaded;

    /**
     * The int parameter is not used; this fragment reads no arguments.
     */
    public static FidelityAccountFragment newInstance(int i) {
        FidelityAccountFragment f = new FidelityAccountFragment();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (container == null) {
            // no container to attach the view to
            return null;
        }
        v = inflater.inflate(R.layout.fidelity_account, container, false);
        wvFidelityAccount = (WebView)v.findViewById(R.id.wvFidelityAccount);
        pageLoader = v.findViewById(R.id.page_loader);
        loaded = false;
        pageLoader.setVisibility(View.VISIBLE);
        CookieManager.getInstance().setAcceptCookie(true);
        // Hidden but still laid out, so the page can be shown in place once loading ends.
        wvFidelityAccount.setVisibility(View.INVISIBLE);
        wvFidelityAccount.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!loaded) {
                    pageLoader.setVisibility(View.GONE);
                    // The app code is read from a string resource on every first finish; any other
                    // value skips the script.
                    if (MainApp.getInstance().getString(R.string.app_code).equals("seh")) {
                        // Runs in the loaded page and uses $, so it only takes effect if that page
                        // defines jQuery.
                        wvFidelityAccount.loadUrl("javascript:$('body').addClass('embedded');");
                    }
                    wvFidelityAccount.setVisibility(View.VISIBLE);
                    loaded = true;
                }
            }
        });
        //enable JavaScript support
        wvFidelityAccount.getSettings().setJavaScriptEnabled(true);
        //allow file access
        wvFidelityAccount.getSettings().setAllowFileAccess(true);
        //sets the Focus to this View.
        wvFidelityAccount.setFocusableInTouchMode(true);
        //disable support for Wide viewport
        wvFidelityAccount.getSettings().setUseWideViewPort(false);
        //set the value for disabling support for zoom
        wvFidelityAccount.getSettings().setSupportZoom(false);
        //enable HTML5 DOM Storage
        wvFidelityAccount.getSettings().setDomStorageEnabled(true);
        //enable AppCache
        //enable content access
        wvFidelityAccount.getSettings().setAllowContentAccess(true);

        String webUrl = "https://www.loyaltyclub.example/account/login";
        // Asynchronous; the reveal happens in onPageFinished above.
        wvFidelityAccount.loadUrl(webUrl);
        return v;
    }



}
