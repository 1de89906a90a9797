/*
 * Tree browsing screen: a non-swipeable pager of tree levels, fed by a TreeListAdapter built from
 * the current user's searchTree, plus a results list the adapter receives as well. On view
 * creation it installs MainActivity.internalBack, which consumes back presses step by step: an
 * open results list returns to the pager, a pager past its first page steps back one level, and
 * otherwise the handler clears itself and returns true so the fragment back stack pops.
 * adapter.treeHistory holds one title per level, the last being the toolbar title.
 */
package com.zenlatia.activity;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.zenlatia.MainApp;
import com.zenlatia.R;
import com.zenlatia.Utils;
import com.zenlatia.adapter.TreeListAdapter;
import com.zenlatia.commons.Animations;
import com.zenlatia.layout.NoSwipeViewPager;
import com.zenlatia.model.BackStackFunction;

/**
 * Fragment showing the search screen (with tree list)
 *
 */
public class SearchTreeFragment extends Fragment {

	private TreeListAdapter	adapter;
    private NoSwipeViewPager pager;
    private ListView lvResults;
	private View v;
    private LinearLayout treeWrapper;
    private String tree;
    private Context ctx;

	// Creates a new fragment; the position is not used
	public static SearchTreeFragment newInstance(int position) {
		// No arguments are set here, yet onCreateView reads the "tree" argument, so a bundle must
		// be attached before the view is created.
		SearchTreeFragment f = new SearchTreeFragment();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
        else {
            Crashlytics.getInstance().core.log(Log.DEBUG, "searchTree", "ok");

            v = inflater.inflate(R.layout.stub_search_tree, container, false);
            ctx = v.getContext();
            // getArguments() returns null when no bundle was set, and this call then throws.
            tree = getArguments().getString("tree");

            pager = (NoSwipeViewPager)v.findViewById(R.id.no_swipe_view_pager);
            lvResults = (ListView) v.findViewById(R.id.lv_results);
            treeWrapper = (LinearLayout) v.findViewById(R.id.ll_search_tree);

            if (getString(R.string.show_poweredby).equals("true") && !Utils.isTablet) {
                View poweredBy= v.findViewById(R.id.powered_by);
                poweredBy.setVisibility(View.VISIBLE);
            }

            // Returning false means the back press was handled here; true lets it pop the fragment
            // back stack.
            MainActivity.internalBack = new BackStackFunction() {

                @Override
                public Boolean call() {
                    // lvResults
                    if(lvResults.getVisibility() == View.VISIBLE){
                        lvResults.setVisibility(View.GONE);
                        pager.setVisibility(View.VISIBLE);
                        treeWrapper.setVisibility(View.VISIBLE);

                        // update toolbar text
                        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(adapter.treeHistory.get(adapter.treeHistory.size() - 1));
                        Animations.showTextToolbar(MainActivity.toolbar, Animations.DIRECTION_DOWN);
                        return false;
                    }
                    // viewpager still has history
                    else if (pager.getCurrentItem() > 0) {
                        pager.setCurrentItem(pager.getCurrentItem() - 1);
                        // The history shrinks by one per page step, so its last entry stays the
                        // current level's title.
                        adapter.treeHistory.remove(adapter.treeHistory.size() - 1);
                        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(adapter.treeHistory.get(adapter.treeHistory.size() - 1));

                        Animations.showTextToolbar(MainActivity.toolbar, Animations.DIRECTION_DOWN);

                        // do not show back icon in toolbar if on first fragment and cannot go back
                        if(getActivity().getFragmentManager().getBackStackEntryCount() < 2 && pager.getCurrentItem() == 0){
                            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                        }
                        return false;

                    }
                    // true = pop fragment back-stack
                    else {
                        // Clearing the handler sends the next back press to the default handling.
                        MainActivity.internalBack = null;
                        return true;
                    }
                }
            };

            adapter = new TreeListAdapter(MainApp.getCurrentUser().searchTree, pager, lvResults, treeWrapper, ctx);
            pager.setAdapter(adapter);
            // The root title is the first treeHistory entry, added after the adapter exists and
            // before the view is returned.
            adapter.treeHistory.add(getResources().getString(R.string.title_activity_tree));
            return v;
        }

	}
}
