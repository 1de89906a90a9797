/*
 * Switches the main content area between screens named by string keys and reflects the choice in
 * the tablet side menu. showScreen maps a key to a new fragment, highlights the matching menu row
 * through updateCurrentChoice, and replaces the fragment_main container with a back-stack entry
 * named after the key. showSpinner and hideSpinner toggle the main_spinner view, and the static
 * screenUpdated flag keeps the spinner from being shown again once hidden. A ScreenConfig must be
 * constructed before updateCurrentChoice runs, because the constructor loads the two static
 * highlight colours.
 */
package com.zenlatia.model;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.zenlatia.MainApp;
import com.zenlatia.R;
import com.zenlatia.Utils;
import com.zenlatia.activity.ChooseScreenFragment;
import com.zenlatia.activity.EventLoginDialogFragment;
import com.zenlatia.activity.FidelityAccountFragment;
import com.zenlatia.activity.ImageMainFragment;
import com.zenlatia.activity.LoginKeyFragment;
import com.zenlatia.activity.PostStayFragment;
import com.zenlatia.activity.SearchGeoFragment;
import com.zenlatia.activity.SearchTextFragment;
import com.zenlatia.activity.SearchTreeFragment;
import com.zenlatia.activity.SiteListFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages what is displayed on the screen
 */
public class ScreenConfig {

    public Boolean hasLoginKey = false;
    public Boolean hasSearchGeo = false;
    public Boolean hasSearchText = false;
    public Boolean hasVisitedKey = false;
    private FragmentManager fm;
    /**
     * Static and public, so every instance shares it. hideSpinner sets it true and this class
     * never sets it back to false; after that, showSpinner shows nothing.
     */
    public static Boolean screenUpdated = false;

    /**
     * Static so that the static updateCurrentChoice can use them. Both are 0 until a ScreenConfig
     * is constructed, and each construction overwrites them from that activity's resources.
     */
    private static int colorTransparent;
    private static int colorClearUserLight;

    /**
     * Looked up again from the given activity on each show or hide call.
     */
    View spinner;


    //---------------------------------------------------------------------------------------------
    public ScreenConfig(Activity activity, FragmentManager fm)
    //---------------------------------------------------------------------------------------------
    {
        ScreenConfig.colorTransparent = activity.getResources().getColor(R.color.transparent);
        ScreenConfig.colorClearUserLight = activity.getResources().getColor(R.color.clear_user_light);

        this.fm = fm;

    }


    //---------------------------------------------------------------------------------------------
    public void showSpinner(Activity act) {
    //---------------------------------------------------------------------------------------------
        spinner = act.findViewById(R.id.main_spinner);

        // Shows the spinner only if it is gone and hideSpinner has not yet run; an INVISIBLE
        // spinner stays invisible.
        if (spinner.getVisibility() == View.GONE && !screenUpdated) {
            spinner.setVisibility(View.VISIBLE);
        }
    }


    //---------------------------------------------------------------------------------------------
    public void hideSpinner(Activity act) {
    //---------------------------------------------------------------------------------------------
        spinner = act.findViewById(R.id.main_spinner);
        // Set before the visibility check, so it takes effect even when the spinner was already
        // gone.
        screenUpdated = true;
        if (spinner.getVisibility() != View.GONE) {
            spinner.setVisibility(View.GONE);
        }
    }


    //---------------------------------------------------------------------------------------------
    public static void updateCurrentChoice(Activity act, String selected) {
    //---------------------------------------------------------------------------------------------
        if (Utils.isTablet(act) )
        {
            // Reached only on tablets. The menu rows are looked up inside the fragment_menu layout
            // on each call.
            LinearLayout linearLayout = (LinearLayout) act.findViewById(R.id.fragment_menu);
            HashMap<String, View> llChoices = new HashMap<String, View>();
            llChoices.put("searchGeo", linearLayout.findViewById(R.id.ll_show_search_geo));
            llChoices.put("searchText", linearLayout.findViewById(R.id.ll_show_search_text));
            llChoices.put("searchTree", linearLayout.findViewById(R.id.ll_show_search_tree));
            llChoices.put("postStay", linearLayout.findViewById(R.id.ll_show_poststay));
            llChoices.put("sitesList", linearLayout.findViewById(R.id.ll_show_list));
            llChoices.put("loginKey", linearLayout.findViewById(R.id.ll_show_key));

            for(Map.Entry<String, View> entry : llChoices.entrySet()) {
                View view = entry.getValue();

                // Rows missing from the current menu layout are skipped.
                if(view!=null) {
                    // The row whose key equals selected is highlighted and every other row is
                    // cleared. For example, "postStay" highlights only ll_show_poststay. A key not
                    // in the map, such as "eventsLogin" or "chooseScreen", clears every row.
                    view.setBackgroundColor(entry.getKey().equals(selected) ? colorClearUserLight : colorTransparent);
                }
            }
        }
    }


    //---------------------------------------------------------------------------------------------
    public void showScreen(Activity act, String type)
    //---------------------------------------------------------------------------------------------
    {
        Fragment fragment = null;

        // Handled first, so it neither updates the menu highlight nor checks the back stack, and
        // repeated calls push one entry each.
        if (type.equals("fidelityAccount")) {
            FidelityAccountFragment fidFrag = new FidelityAccountFragment();
            fm.beginTransaction()
                    .setCustomAnimations(R.animator.left_to_right, R.animator.go_left, R.animator.go_right, R.animator.right_to_left)
                    .replace(R.id.fragment_main, fidFrag)
                    .addToBackStack("fidelityAccount")
                    .commitAllowingStateLoss();
            return;
        }

        // The highlight is updated before the fragment is chosen, even when the transaction below
        // is skipped.
        updateCurrentChoice(act, type);
        switch (type) {
            case "searchGeo":
                fragment = new SearchGeoFragment();
                break;
            case "searchText":
                fragment = new SearchTextFragment();
                break;
            case "searchTree":
                fragment = new SearchTreeFragment();
                // The user's search tree is passed as its toString text under the "tree" argument;
                // with no tree the fragment gets no arguments.
                if (MainApp.getCurrentUser().searchTree != null) {
                    Bundle args = new Bundle();
                    args.putString("tree", MainApp.getCurrentUser().searchTree.toString());
                    fragment.setArguments(args);
                }
                break;
            case "sitesList":
                fragment = new SiteListFragment();
                break;
            case "postStay":
                fragment = new PostStayFragment();
                break;
            case "loginKey":
                fragment = new LoginKeyFragment();
                break;
            case "eventsLogin":
                fragment = new EventLoginDialogFragment();
                break;
            case "chooseScreen":
                // Non-tablets get ChooseScreenFragment, and tablets get ImageMainFragment.
                if (!Utils.isTablet) {
                    fragment = new ChooseScreenFragment();
                } else {
                    fragment = new ImageMainFragment();
                }
                break;
        }

        /**
         * Load the screen with fragment manager
         */
        if ((fm.getBackStackEntryCount() == 0)|| !fm.getBackStackEntryAt(fm.getBackStackEntryCount()-1).getName().equals(type)) {
            // Reached only when the back stack is empty or its top entry has a different name.
            // Reselecting the screen that is already shown, for example "searchGeo" over a
            // "searchGeo" entry, adds nothing. Activity.isDestroyed exists only from
            // JELLY_BEAN_MR1, so older versions commit without that check.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !act.isDestroyed()) {
                // The entry is named after type so the duplicate check above can match it.
                // commitAllowingStateLoss lets the commit run after the state has been saved
                // without throwing, at the cost of that change possibly being lost.
                fm.beginTransaction()
                        .setCustomAnimations(R.animator.left_to_right, R.animator.go_left, R.animator.go_right, R.animator.right_to_left)
                        .replace(R.id.fragment_main, fragment)
                        .addToBackStack(type)
                        .commitAllowingStateLoss();
            }
        }
    }
}
