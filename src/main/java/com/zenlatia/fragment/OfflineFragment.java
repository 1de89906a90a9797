/*
 * Shows the offline screen with a retry button. Pressing retry calls User.userSites(false). If
 * that throws UserNotRegisteredException, the current user from MainApp is asked to register with
 * the hosting activity instead.
 */
package com.zenlatia.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlatia.MainApp;
import com.zenlatia.R;
import com.zenlatia.exception.UserNotRegisteredException;
import com.zenlatia.model.User;

/**
 *
 * Fragment to use when user is in offline mode (no network on the device)
 * 
 */
public class OfflineFragment extends Fragment {


	// Static methods

	/**
	 * Creates a {@link OfflineFragment}.
	 *
	 *
	 * @return a {@link com.zenlatia.fragment.OfflineFragment}.
	 */
    //---------------------------------------------------------------------------------------------
	public static OfflineFragment newInstance(int index)
    //---------------------------------------------------------------------------------------------
	{
		// The index argument is ignored, so every call returns a new fragment with no arguments.
		return new OfflineFragment();
	}


	// ---------------------------------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	// ---------------------------------------------------------------------------------------------
	{
        // With no parent container the fragment shows no view, so nothing is inflated and no
        // listener is set.
        if (container == null) {
            return null;
        }
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		final View rootView = inflater.inflate(R.layout.fragment_offline, container, false);

        rootView.findViewById(R.id.offline_retry_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    User.userSites(false);
                } catch (UserNotRegisteredException e) {
                    MainApp.getCurrentUser().register(getActivity());
                }
            }
        });

		return rootView;
	}
}
