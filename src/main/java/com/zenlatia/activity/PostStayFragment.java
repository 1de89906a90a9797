/*
 * Builds the post-stay screen: a list of the sites the current user has visited, with a powered-by
 * view shown on phones when a string resource says "true". Tapping a row starts a "poststay" visit
 * for the site id held in that row's name view tag. The login-key row opens another screen through
 * MainActivity's home screen, using the clicked view's tag. When the home screen reports a visited
 * key, that row appears and the activity's action bar is changed: no up arrow, the first menu item
 * visible and an empty title.
 */
package com.zenlatia.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlatia.MainApp;
import com.zenlatia.R;
import com.zenlatia.Utils;
import com.zenlatia.adapter.AdapterSearchSite;
import com.zenlatia.model.UserSite;

import java.util.List;

public class PostStayFragment extends Fragment {
    /**
     * Static; each onCreateView replaces it with the newly inflated view.
     */
    private static View v;
    private Context ctx;

    public static PostStayFragment newInstance(int index) {
        PostStayFragment f = new PostStayFragment();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without a container there is nothing to attach to, so the fragment shows no view.
        if (container == null) {
            return null;
        }

        v = inflater.inflate(R.layout.stub_poststay, container, false);

        ctx = v.getContext();

        ListView lvResults = (ListView) v.findViewById(R.id.user_sites_visited);
        LinearLayout llLoginKey = (LinearLayout) v.findViewById(R.id.ll_login_key);

            List<UserSite> sitesVisited = MainApp.getCurrentUser().sitesVisited;
            FragmentManager fragmentManager = this.getFragmentManager();
            AdapterSearchSite adapter = new AdapterSearchSite(ctx, sitesVisited, fragmentManager);
            if (getString(R.string.show_poweredby).equals("true") && !Utils.isTablet){
                View poweredBy=v.findViewById(R.id.powered_by);
                poweredBy.setVisibility(View.VISIBLE);
            }
            lvResults.setAdapter(adapter);
            lvResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                    TextView tvName = (TextView) view.findViewById(R.id.tvName);
                    // Rows whose name view has no tag are ignored; the tag text is trimmed before
                    // use.
                    if (tvName != null && tvName.getTag() != null) {
                        MainApp.getCurrentUser().startVisit(getActivity(), tvName.getTag().toString().trim(), "poststay");

                    }

                }
            });

            llLoginKey.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Here v is the clicked view, not the static field, so its own tag picks the
                    // screen.
                    MainActivity.getHomeScreen().showScreen(getActivity(), v.getTag().toString());
                }
            });

        // Depends on MainActivity's static abMenu having been set up before this fragment's view
        // is created.
        if (MainActivity.getHomeScreen().hasVisitedKey) {
            llLoginKey.setVisibility(View.VISIBLE);
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            ab.setDisplayHomeAsUpEnabled(false);
            MainActivity.abMenu.getItem(0).setVisible(true);
            ab.setTitle("");
        }
        return v;
    }
}
