/*
 * Shows one site's web page in a WebView inside this fragment. The caller's arguments supply the
 * site. The page stays hidden behind a loader until the first page finishes loading. At that point
 * a jQuery script hides parts of the page and the WebView is revealed. A booking button, tagged
 * with the site's booking URL, swaps in an ExternalBookingFragment. The view references and the
 * load flag are static fields, shared by onCreateView and the WebViewClient callback it installs.
 */
package com.zenlatia.activity;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.zenlatia.R;
import com.zenlatia.commons.Animations;
import com.zenlatia.model.UserSite;

import java.util.Locale;

public class ExternalWebsiteFragment extends Fragment {

    private static View v;
    private static WebView wvExternalWebsite;
    private static View pageLoader;
    private static RelativeLayout layout;
    private static Context ctx;
    private static UserSite mSite;
    /**
     * Reset to false on each onCreateView and set true by the first onPageFinished, so the hide
     * script and the loader-to-page switch run once even if later page finishes (redirects, links
     * followed in the view) call the callback again.
     */
    private static Boolean loaded;

    /**
     * The int parameter is not used and no arguments are set here, while onCreateView reads the
     * site from getArguments(), so a caller must call setArguments with a "userSite" entry before
     * the fragment is attached.
     */
    public static ExternalWebsiteFragment newInstance(int i) {
        ExternalWebsiteFragment f = new ExternalWebsiteFragment();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (container == null) {
            // no container to attach the view to
            return null;
        }
        v = inflater.inflate(R.layout.external_website, container, false);
        // Requires a Serializable UserSite stored under "userSite"; the cast fails if another type
        // is stored there.
        mSite = (UserSite)getArguments().getSerializable("userSite");
        wvExternalWebsite = (WebView)v.findViewById(R.id.wvExternalWebsite);
        ((AppCompatActivity)MainActivity.act).getSupportActionBar().setTitle(mSite.getName());
        Animations.showTextToolbar(MainActivity.toolbar,Animations.DIRECTION_UP);
        Button bookingButton = (Button)v.findViewById(R.id.btnExternalBooking);
        pageLoader = v.findViewById(R.id.page_loader);
        loaded = false;
        pageLoader.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the WebView laid out while it loads, so it can appear
        // in place once the loader is removed.
        wvExternalWebsite.setVisibility(View.INVISIBLE);
        CookieManager.getInstance().setAcceptCookie(true);
        wvExternalWebsite.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!loaded) {
                    // hide the site's header, footer and buttons
                    wvExternalWebsite.loadUrl("javascript:$('#masthead,#colophon,.bouton,.boutonnofloat').hide();");
                    pageLoader.setVisibility(View.GONE);
                    wvExternalWebsite.setVisibility(View.VISIBLE);
                    loaded = true;
                }
            }
        });
        //enable JavaScript support
        wvExternalWebsite.getSettings().setJavaScriptEnabled(true);
        //allow file access
        wvExternalWebsite.getSettings().setAllowFileAccess(true);
        //sets the Focus to this View.
        wvExternalWebsite.setFocusableInTouchMode(true);
        //disable support for Wide viewport
        wvExternalWebsite.getSettings().setUseWideViewPort(false);
        //set the value for disabling support for zoom
        wvExternalWebsite.getSettings().setSupportZoom(false);
        //enable HTML5 DOM Storage
        wvExternalWebsite.getSettings().setDomStorageEnabled(true);
        //enable AppCache
        //enable content access
        wvExternalWebsite.getSettings().setAllowContentAccess(true);

        bookingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is the booking URL set a few lines below, before any click can happen.
                String url = view.getTag().toString();
                // open the booking page
                if (url.length() > 0) {
                    Bundle b = new Bundle();
                    b.putString("bookingUrl", url);
                    ExternalBookingFragment ebf = new ExternalBookingFragment();
                    ebf.setArguments(b);
                    MainActivity.act.getFragmentManager().beginTransaction()
                            .setCustomAnimations(R.animator.left_to_right, R.animator.go_left, R.animator.go_right, R.animator.right_to_left)
                            .replace(R.id.fragment_main, ebf).addToBackStack("externalBooking").commitAllowingStateLoss();
                }
            }
        });
        String bookingUrl = mSite.getBookingEngineUrl();
        bookingButton.setTag(bookingUrl);
        // getLanguage returns the default locale's language code, for example "fr"; any other
        // language gets the English path.
        String lang = Locale.getDefault().getLanguage();
        String webUrl = mSite.getUrlWeb();
        // For a non-French locale the first "host/" match gains "en/" after it; a path like
        // host/hotel-a becomes host/en/hotel-a. If the URL has no such match it is loaded
        // unchanged.
        if (!(lang.equals("fr"))) {
            webUrl = webUrl.replace("staygroup.example/", "staygroup.example/en/");
        }
        // Loading is asynchronous; the WebViewClient above reveals the page when the load
        // finishes.
        wvExternalWebsite.loadUrl(webUrl);
        return v;
    }



}
