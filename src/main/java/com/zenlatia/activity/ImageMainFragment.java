/*
 * Sets up the home menu's option rows. Each option view is mapped to a condition taken from the
 * home screen flags or the current user's data. Each row is then shown or hidden, and the shown
 * ones are counted. Afterwards, for the "seh" and "glb" app codes, the post-stay row is greyed out
 * and disabled when the user has no visited sites. For other app codes on a tablet, the screen
 * either jumps straight to post-stay or opens the only visible option, hiding the side menu.
 * Otherwise, on a tablet, the side menu is made visible again.
 */
package com.zenlatia.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlatia.MainApp;
import com.zenlatia.R;
import com.zenlatia.Utils;

import java.util.HashMap;
import java.util.Map;

public class ImageMainFragment extends Fragment {

    private static View v;
    private static Context ctx;

    /**
     * The int parameter is not used and no arguments are set.
     */
    public static ImageMainFragment newInstance(int i) {
        ImageMainFragment f = new ImageMainFragment();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (container == null) {
            // no container to attach the view to
            return null;
        }
        v = inflater.inflate(R.layout.fragment_image_main, container, false);
        ctx = v.getContext();
        Activity act = getActivity();
        int nbDisplay = 0;
        View lastDisplay = null;

        
        // Most keys are looked up in the host activity rather than in this fragment's own view, so
        // these rows live in the activity layout. A HashMap allows one null key, so rows missing
        // from the layout collapse into a single null entry, which the loop below skips.
        HashMap<View,Boolean> lls = new HashMap<>();
        lls.put(act.findViewById(R.id.ll_show_search_geo), MainActivity.getHomeScreen().hasSearchGeo);
        lls.put(act.findViewById(R.id.ll_show_search_text), MainActivity.getHomeScreen().hasSearchText);
        lls.put(act.findViewById(R.id.ll_show_search_tree), MainApp.getCurrentUser().searchTree != null);
        // True only when the user has at least one visited site; zero visited sites hides the row
        // here.
        lls.put(act.findViewById(R.id.ll_show_poststay), (MainApp.getCurrentUser().sitesVisited.size() > 0));
        lls.put(act.findViewById(R.id.ll_show_list),(MainApp.getCurrentUser().sitesList.size() > 0));
        lls.put(act.findViewById(R.id.ll_show_key), MainActivity.getHomeScreen().hasLoginKey);
        if (MainApp.getInstance().getString(R.string.app_code).equals("seh")) {
            // This row is searched in the fragment's own inflated view, unlike the rows above.
            View uaView = v.findViewById(R.id.ll_user_account);
            if (uaView != null) {
                lls.put(uaView, true);
            }
        }

        for (Map.Entry<View, Boolean> entry : lls.entrySet()) {
            // Skips rows absent from the layout (null keys); a null condition is treated as false
            // and hides the row.
            if ((entry != null) && (entry.getKey() != null)) {
                if ((entry.getValue() != null) && (entry.getValue())) {
                    {
                        entry.getKey().setVisibility(View.VISIBLE);
                        nbDisplay++;
                        // HashMap iteration order is unspecified, so this is just some shown row.
                        // It is only used when exactly one row is shown, and then it is that row.
                        lastDisplay = entry.getKey();
                    }
                } else {
                    {
                        entry.getKey().setVisibility(View.GONE);
                    }
                }
            }
        }




        if (MainApp.getInstance().getString(R.string.app_code).equals("seh") || MainApp.getInstance().getString(R.string.app_code).equals("glb")) {
            View llPoststay = act.findViewById(R.id.ll_show_poststay);
            // disable button if no visited site
            if ((MainApp.getCurrentUser().sitesVisited.size() == 0) && (llPoststay != null)) {
                // Overrides the GONE set by the loop, since zero visited sites made its condition
                // false; the row stays visible but cannot be used.
                llPoststay.setVisibility(View.VISIBLE);
                llPoststay.setEnabled(false);
                llPoststay.findViewById(R.id.fiPoststay).setEnabled(false);
                ((TextView)llPoststay.findViewById(R.id.tvPoststay)).setTextColor(Color.parseColor("#C8C8C8"));
            }
        } else {
            // Only on tablets: a visited key takes priority, otherwise a single visible option is
            // opened directly.
            if (Utils.isTablet && (MainActivity.getHomeScreen().hasVisitedKey || nbDisplay == 1)) { // call directly post-stay

                // if there is a visited site, show the post-stay screen
                if (MainActivity.getHomeScreen().hasVisitedKey) {
                    // popBackStack is asynchronous; the pop happens after this method returns.
                    getFragmentManager().popBackStack();
                    MainActivity.getHomeScreen().showScreen(getActivity(), "postStay");
                }

                // otherwise, only one choice: open it directly
                else if (nbDisplay == 1) {
                    getFragmentManager().popBackStack();
                    // Runs the listener of the one visible row, as if the user had tapped it.
                    lastDisplay.callOnClick();
                }

                // hide menu
                getActivity().findViewById(R.id.fragment_menu).setVisibility(View.GONE);
                getActivity().findViewById(R.id.border_menu).setVisibility(View.GONE);
            } else if (Utils.isTablet) {
                // With more than one choice on a tablet, the side menu and its border are shown
                // again.
                getActivity().findViewById(R.id.fragment_menu).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.border_menu).setVisibility(View.VISIBLE);
            }


        }

        return v;
    }



}
