/*
 * Lists the current user's sitesList through AdapterSearchSite, with a title header and up to two
 * optional footers: a powered-by line and a note read from list_uncomplete. When booking_engine is
 * "false", tapping a row starts a visit of the site whose key is stored in that row's tvName tag.
 * Otherwise rows get a transparent selector and this fragment sets no click listener on them.
 */
package com.zenlatia.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlatia.MainApp;
import com.zenlatia.R;
import com.zenlatia.Utils;
import com.zenlatia.adapter.AdapterSearchSite;
import com.zenlatia.model.UserSite;

import java.util.List;

public class SiteListFragment extends Fragment {

	/**
	 * These fields hold the view and context of this fragment's last onCreateView.
	 */
	private Context ctx;
	/**
	 * adapter is replaced on every onCreateView, so code that reads it sees the adapter of the
	 * last created list.
	 */
	public AdapterSearchSite adapter;
	private View v;
	
	
    public static SiteListFragment newInstance(int num) {
        SiteListFragment f = new SiteListFragment();
        return f;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Without a container, nothing is inflated, and v, ctx and adapter keep their earlier
        // values.
        if (container == null) {
            return null;
        }
        
        v = inflater.inflate(R.layout.stub_sites_list, container, false);
        ctx = v.getContext();
        
        ListView lvResults = (ListView) v.findViewById(R.id.user_sites_list);
		List<UserSite> sitesList = MainApp.getCurrentUser().sitesList;

		FragmentManager fragmentManager = getFragmentManager();
		adapter = new AdapterSearchSite(ctx, sitesList, fragmentManager);

		View header = inflater.inflate(R.layout.list_title, lvResults, false);
		// Header and footers are added before setAdapter because older ListView versions refuse
		// addHeaderView after an adapter is set. The header also shifts item positions by one.
		lvResults.addHeaderView(header);

		// The powered-by footer needs show_poweredby to be "true" and either a phone or the tiara
		// app code. This check uses the static Utils.isTablet field, not the method.
		if (getString(R.string.show_poweredby).equals("true") && ((!Utils.isTablet) || getString(R.string.app_code).equals("tiara"))) {
			View footer = inflater.inflate(R.layout.powered_by, lvResults, false);
			footer.findViewById(R.id.powered_by).setVisibility(View.VISIBLE);
			lvResults.addFooterView(footer);
		}
		
		// A non-empty list_uncomplete string becomes a centered 14 sp footer text. Its padding of
		// 20 is in raw pixels, since setPadding takes pixels.
		if(getString(R.string.list_uncomplete).length() >0){
			TextView tvUncomplete = new TextView(ctx);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			tvUncomplete.setText(getString(R.string.list_uncomplete));
			tvUncomplete.setTextColor(getResources().getColor(R.color.main_text_color));
			tvUncomplete.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tvUncomplete.setLayoutParams(params);
			tvUncomplete.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
			tvUncomplete.setPadding(20, 20, 20, 20);
			lvResults.addFooterView(tvUncomplete);
		}
		lvResults.setAdapter(adapter);
		
		if (getString(R.string.booking_engine).equals("false")) {
			lvResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			            // Récupère les views pour le clic
			            TextView tvName = (TextView) view.findViewById(R.id.tvName);
			            // The site key is read from the tapped view's tvName tag rather than from
			            // position, which the header offsets. A tapped view without a tvName does
			            // nothing.
			            if (tvName != null) {
			            	MainApp.getCurrentUser().startVisit(SiteListFragment.this.getActivity(), tvName.getTag().toString().trim(), "current");
			            }
				}
			});
		} else {
			// When the booking engine is on, no item listener is set here, and the transparent
			// selector removes the pressed highlight.
			lvResults.setSelector(R.color.transparent);
		}
    
		return v;
    }
}
