/*
 * Shows the user's on-site site (name, address and image from siteOnSite) as a fixed-size,
 * non-cancelable dialog on tablets, or as a plain embedded view on phones. onCreateView picks the
 * mode and binds the data. onStart sizes the tablet window and sends the back key to the EventBus
 * as a BackPressedEvent. Tapping the site row starts a visit of that site. The outside-hotel
 * button swaps fragment_main to a post-stay screen or to a choose/main-image screen, depending on
 * the home screen's hasVisitedKey. On tablets every pause dismisses the dialog.
 */
package com.zenlatia.activity;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlatia.MainApp;
import com.zenlatia.R;
import com.zenlatia.Utils;
import com.zenlatia.event.BackPressedEvent;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

public class SiteAroundDialogFragment extends DialogFragment {
    
	public static SiteAroundDialogFragment newInstance(int num) {
        SiteAroundDialogFragment f = new SiteAroundDialogFragment();
        return f;
    }
	
	@Override
    public void onStart() {
        super.onStart();
        
        // Window sizing runs only on tablets and only when the screen is wider than dialog_width;
        // otherwise the default dialog width stays. Example: a 1200 px wide device with
        // dialog_width 800 px gets an 800 px wide window whose height wraps its content.
        if (Utils.isTablet(getActivity())) {
        	
        	if (Utils.getDeviceWidth(getActivity()) > getResources().getDimensionPixelSize(R.dimen.dialog_width)) {
	        	WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
	            params.width = getResources().getDimensionPixelSize(R.dimen.dialog_width);
	            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
	            getDialog().getWindow().setAttributes(params);
        	}
        	
            // The dialog is non-cancelable, so the back key only reaches the app through this
            // listener, which turns it into a BackPressedEvent for EventBus subscribers.
            getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            	   @Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (event != null)
						if (keyCode == KeyEvent.KEYCODE_BACK)
				        	EventBus.getDefault().post(new BackPressedEvent());
					
					// Every key is consumed so the dialog itself never handles it
					return true;
            		
            	   }
            	});
        }
    }
	
    /**
     * On tablets, getDialog() must be non-null here, so the fragment has to be shown as a dialog.
     * On phones, setShowsDialog(false) makes it behave as an ordinary fragment inside container.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
    	View v;
    	
		if (Utils.isTablet(getActivity())) {
    		v = inflater.inflate(R.layout.dialog_fragment_site_around, container, false);
    		// Window features must be requested before the dialog's content is set, which
    		// DialogFragment does only after onCreateView returns.
    		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    		getDialog().setCancelable(false);
    		getDialog().setCanceledOnTouchOutside(false);
    		// For the glb and tiara app codes, the activity's whiteBg view is shown behind the
    		// dialog; the outside-hotel button hides it again.
    		if(getString(R.string.app_code).equals("glb") || getString(R.string.app_code).equals("tiara")) {
    		getActivity().findViewById(R.id.whiteBg).setVisibility(View.VISIBLE);
    		}
    	} else {
    		v = inflater.inflate(R.layout.dialog_fragment_site_around, container, false);
	    	setShowsDialog(false);
		
	    	// With no parent container, the phone branch shows nothing and returns before any
	    	// views are bound.
	    	if (container == null)
	    		return null;
    	}
		
    	
    	final Context ctx = v.getContext();
    	
    	
        LinearLayout around = (LinearLayout) v.findViewById(R.id.ll_around_site);
        ImageView img = (ImageView) v.findViewById(R.id.around_img);
        TextView tvName = (TextView) v.findViewById(R.id.around_name);
        TextView tvAddress = (TextView) v.findViewById(R.id.around_address);
        Button outsideHotel = (Button) v.findViewById(R.id.outside_hotel);
        
        // siteOnSite must be set before this fragment is created. For bestwestern, line breaks in
        // the name become spaces, so "Hotel\nCentre" is shown as "Hotel Centre".
        String name = MainApp.getCurrentUser().siteOnSite.getName();
        if (getString(R.string.app_code).equals("bestwestern")) {
        	name = name.replace("\n", " ");
        }
        
        // Every "himg." in the image URL is replaced by "img." before Picasso loads it, so
        // "himg.a/b.jpg" is loaded as "img.a/b.jpg".
        Picasso.with(ctx).load(MainApp.getCurrentUser().siteOnSite.getImage().replace("himg.", "img.")).into(img);
        
        tvName.setText(name);
        tvAddress.setText(MainApp.getCurrentUser().siteOnSite.getAddress());
        
        
        // Visite un site en cours
  		around.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// The dialog is hidden, not dismissed, so the visit can start; the real dismiss
				// happens in onPause.
				if (Utils.isTablet(getActivity())) {
					getDialog().hide();
				}
        		MainApp.getCurrentUser().startVisit(getActivity(), MainApp.getCurrentUser().siteOnSite.getKey().toString().trim(), "current");
            }

        });
        
        outsideHotel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				if (Utils.isTablet(getActivity())) {
					getDialog().hide();
					getActivity().findViewById(R.id.whiteBg).setVisibility(View.GONE);
				}
            	// With hasVisitedKey set, the top back-stack entry is popped before
            	// PostStayFragment is pushed under "postStay". Otherwise phones get
            	// ChooseScreenFragment and tablets get ImageMainFragment under "chooseScreen".
            	// commitAllowingStateLoss lets the commit go through even after the activity state
            	// has been saved.
            	if(MainActivity.getHomeScreen().hasVisitedKey){
            		getFragmentManager().popBackStack();
                	getFragmentManager().beginTransaction()
    		    		.setCustomAnimations(R.animator.left_to_right, R.animator.go_left,
    				  		      R.animator.go_right, R.animator.right_to_left)
    				    .replace(R.id.fragment_main, new PostStayFragment())
    				    .addToBackStack("postStay")
    				    .commitAllowingStateLoss();
            	}else{
                	getFragmentManager().beginTransaction()
        					.setCustomAnimations(R.animator.left_to_right, R.animator.go_left,
        					      R.animator.go_right, R.animator.right_to_left)
        					.replace(R.id.fragment_main, !Utils.isTablet ? new ChooseScreenFragment() : new ImageMainFragment())
        					.addToBackStack("chooseScreen")
        					.commitAllowingStateLoss();
            	}
            }

        });
        
        return v;
    }

	@Override
    public void onPause() {
		super.onPause();
		// Tablets dismiss on every pause, so the dialog does not come back when the user returns
		// from a visit; on phones the embedded view stays in the back stack.
		if (Utils.isTablet(getActivity())) {
			dismiss();
		}
	}
}
