/*
 * Asks the user for a key and starts a visit with it. The entered text is copied into the argument
 * bundle on pause, under "state:userKey".
 */
package com.zenlatia.activity;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zenlatia.MainApp;
import com.zenlatia.R;

public class LoginKeyFragment extends Fragment {

	private static View v;
	private static Context ctx;
	private static EditText userKey;

	/**
	 * Gives every instance an empty argument bundle before it is attached, so onPause can write
	 * into getArguments() without it being null.
	 */
	public LoginKeyFragment() {
		setArguments(new Bundle());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (container == null) {
			// no container to attach the view to
			return null;
		}
		v = inflater.inflate(R.layout.stub_login_name, container, false);
		ctx = v.getContext();
		Button submit = (Button)v.findViewById(R.id.submit);
		userKey = (EditText)v.findViewById(R.id.userKey);


		Bundle args = getArguments();
		if (args != null) {
			// Reads the text saved by an earlier onPause; the result is only logged here, as
			// "oktrue" or "okfalse".
			String persistentVariable = args.getString("state:userKey");
			Log.d("persistentVariable", "ok" + (persistentVariable != null));
		}



		submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Length is checked after trimming, so a key of only spaces is an invalid key.
				if (userKey.getText().toString().trim().length() > 0)
				{
					// The key is trimmed before it is passed on, so surrounding spaces are never
					// sent.
					MainApp.getCurrentUser().startVisit(getActivity(),userKey.getText().toString().trim(),"current");
				}
				else
				{
					Toast toast = Toast.makeText(ctx, R.string.error_invalid_key, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		});

		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The raw, untrimmed text is stored; the argument bundle stays with this fragment
		// instance, for example while it sits on the back stack.
		String persistentVariable = userKey.getText().toString();
		getArguments().putString("state:userKey",persistentVariable);
	}

}
