/*
 * Builds a menu of choice rows and decides for each row whether it shows, using the app code
 * string resource, the home screen's flags and the current user's data. Rows are gathered in a map
 * from view to a shown flag. One pass over that map sets visibility, counts the shown rows and
 * gives every row a listener that opens the screen named by its tag. On phones, when exactly one
 * row ends up shown, the top back-stack entry is popped and that row is clicked, so the user lands
 * straight on its screen. On tablets the activity's menu panes are also revealed.
 */
package com.zenlatia.activity;

import android.app.Fragment;
import android.app.FragmentManager;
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

public class ChooseScreenFragment extends Fragment {

    private Context ctx;
    private View v;

    public static HashMap<String, View> llChoices = new HashMap<>();

    /**
     * Returns a fragment with no arguments set, so the screenToShow branch near the end of
     * onCreateView never fires for instances made here.
     */
    public static ChooseScreenFragment newInstance(int index) {
        ChooseScreenFragment f = new ChooseScreenFragment();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container no view is built; the platform passes null when the fragment is not
        // placed into a layout.
        if (container == null) {
            return null;
        }

        v = inflater.inflate(R.layout.stub_choose_screen, container, false);
        ctx = v.getContext();

        // Keys are the row views, so putting the same view twice overwrites its flag. HashMap
        // order is not layout order, so when several rows show, lastDisplay is whichever one the
        // map yields last.
        HashMap<View, Boolean> lls = new HashMap<>();

        int nbDisplay = 0;
        View lastDisplay = null;

        // For the "seh" and "glb" app codes, the geo search, text search and post-stay rows are
        // always marked shown. For other codes they follow the home screen flags and whether the
        // user has visited any site.
        if(MainApp.getInstance().getString(R.string.app_code).equals("seh")) {
            lls.put(v.findViewById(R.id.ll_show_search_geo), true);
            lls.put(v.findViewById(R.id.ll_show_search_text), true);
            lls.put(v.findViewById(R.id.ll_show_poststay), true);
        }
        else if(MainApp.getInstance().getString(R.string.app_code).equals("glb")) {
            lls.put(v.findViewById(R.id.ll_show_search_geo), true);
            lls.put(v.findViewById(R.id.ll_show_search_text), true);
            lls.put(v.findViewById(R.id.ll_show_poststay), true);
        }
        else {
            lls.put(v.findViewById(R.id.ll_show_search_geo), MainActivity.getHomeScreen().hasSearchGeo);
            lls.put(v.findViewById(R.id.ll_show_search_text), MainActivity.getHomeScreen().hasSearchText);
            lls.put(v.findViewById(R.id.ll_show_poststay), MainApp.getCurrentUser().sitesVisited.size() > 0);
        }
        // These three rows are decided the same way for every app code.
        lls.put(v.findViewById(R.id.ll_show_search_tree), MainApp.getCurrentUser().searchTree != null);
        lls.put(v.findViewById(R.id.ll_show_list), MainApp.getCurrentUser().sitesList.size() > 0);
        lls.put(v.findViewById(R.id.ll_show_key), MainActivity.getHomeScreen().hasLoginKey);

        // The null check keeps a missing row out of the map, because the loop calls methods on
        // every key.
        if(MainApp.getInstance().getString(R.string.app_code).equals("seh")) {
            View userAccount = v.findViewById(R.id.ll_user_account);
            if(userAccount != null) {
                lls.put(userAccount, true);
            }
        }

        // The seminar row is made visible outside the map, so it is never counted in nbDisplay. On
        // tablets the event login opens as a dialog; on phones it replaces the main fragment with
        // slide animations and a back-stack entry.
        if (MainApp.getInstance().getString(R.string.app_code).equals("glb")) {
            View eventLogin = v.findViewById(R.id.ll_show_seminar);
            eventLogin.setVisibility(View.VISIBLE);
            eventLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Utils.isTablet) {
                        EventLoginDialogFragment eldf = new EventLoginDialogFragment();
                        eldf.show(getFragmentManager().beginTransaction(), "eventLogin");
                    } else {
                        getFragmentManager().beginTransaction()
                                .setCustomAnimations(R.animator.left_to_right, R.animator.go_left, R.animator.go_right, R.animator.right_to_left)
                                .replace(R.id.fragment_main, new EventLoginDialogFragment())
                                .addToBackStack("eventLogin").commitAllowingStateLoss();
                    }

                }
            });
        }

        for (Map.Entry<View, Boolean> entry : lls.entrySet()) {
            if(entry != null) {
                // Testing for null before unboxing treats a missing flag as hidden instead of
                // throwing.
                if (entry.getValue() != null && entry.getValue()) {
                    entry.getKey().setVisibility(View.VISIBLE);
                    nbDisplay++;
                    lastDisplay = entry.getKey();
                } else {
                    entry.getKey().setVisibility(View.GONE);
                }

                // Hidden rows also get the listener, but they cannot be tapped while GONE. On
                // tablets the whole back stack is cleared first, so the chosen screen does not
                // stack on earlier ones. Every row needs a tag, since toString is called on it.
                entry.getKey().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (Utils.isTablet(getActivity())) {
                            MainActivity.fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }

                        MainActivity.homeScreen.showScreen(getActivity(), v.getTag().toString());
                    }
                });
            }
        }



        // For these two codes, when the user has no visited sites, the post-stay row stays visible
        // but is disabled and greyed. It was already put as shown, so nbDisplay has counted it.
        if (MainApp.getInstance().getString(R.string.app_code).equals("seh") || MainApp.getInstance().getString(R.string.app_code).equals("glb")) {
            View llPoststay = v.findViewById(R.id.ll_show_poststay);
            if (MainApp.getCurrentUser().sitesVisited.size() == 0 && llPoststay != null) {
                llPoststay.setEnabled(false);
                llPoststay.setVisibility(View.VISIBLE);
                llPoststay.findViewById(R.id.fiPoststay).setEnabled(false);
                ((TextView) llPoststay.findViewById(R.id.tvPoststay)).setTextColor(Color.parseColor("#C8C8C8"));
            }
        }

        // Example: on a phone where only the list row is shown, nbDisplay is 1, so the top
        // back-stack entry is popped and the list row's click handler opens its screen.
        // lastDisplay is set whenever nbDisplay is at least 1.
        if(nbDisplay == 1 && !Utils.isTablet) {
            FragmentManager fm = getActivity().getFragmentManager();
            fm.popBackStack();
            lastDisplay.callOnClick();
        }

        if(Utils.isTablet) {
            getActivity().findViewById(R.id.fragment_menu).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.border_menu).setVisibility(View.VISIBLE);


            // The powered-by view shows only when the resource string is exactly "true" and the
            // layout contains that view.
            if(getActivity().getString(R.string.show_poweredby).equals("true") && v.findViewById(R.id.powered_by) != null) {
                    v.findViewById(R.id.powered_by).setVisibility(View.VISIBLE);
            }
        }

        // For "seh", a screenToShow argument opens that screen at once, on top of building the
        // menu.
        if(MainApp.getInstance().getString(R.string.app_code).equals("seh")) {
            if(getArguments() != null && getArguments().containsKey("screenToShow")) {
                MainActivity.getHomeScreen().showScreen(getActivity(), getArguments().getString("screenToShow"));
            }
        }

        return v;
    }
}
