/*
 * Shows the user's current stay (siteCurrent) as a non-cancelable dialog on tablets or as an
 * embedded stub on phones. It can also show the login pass for use on another device. Tapping the
 * stay row starts a visit. The close-stay button calls closeStay, which posts the user's auth to
 * the API. When the reply has logout set to 1, closeStay reloads the user's sites, and on phones
 * it first clears the back stack. Tablet window sizing, back-key forwarding to the EventBus and
 * dismissal on pause follow the same pattern as the on-site dialog.
 */
package com.zenlatia.activity;

import android.app.DialogFragment;
import android.app.FragmentManager;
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
import android.widget.Toast;

import com.zenlatia.MainApp;
import com.zenlatia.R;
import com.zenlatia.Utils;
import com.zenlatia.event.BackPressedEvent;
import com.zenlatia.exception.UserNotRegisteredException;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class SiteCurrentDialogFragment extends DialogFragment {
    
	public static SiteCurrentDialogFragment newInstance(int num) {
        SiteCurrentDialogFragment f = new SiteCurrentDialogFragment();
        return f;
    }
	
	@Override
    public void onStart() {
        super.onStart();
        
        if (Utils.isTablet(getActivity())) {
        	
        	if (Utils.getDeviceWidth(getActivity()) > getResources().getDimensionPixelSize(R.dimen.dialog_width)) {
	        	WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
	            params.width = getResources().getDimensionPixelSize(R.dimen.dialog_width);
	            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
	            getDialog().getWindow().setAttributes(params);
        	}
            getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                   @Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (event != null)
							if (keyCode == KeyEvent.KEYCODE_BACK)
					        	EventBus.getDefault().post(new BackPressedEvent());
						// Returning true for every key stops the dialog's own handling, so the
						// back key only produces the BackPressedEvent posted above.
						return true;
                   }
            });
        }
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	View v;
    	
		if (Utils.isTablet(getActivity())) {
    		v = inflater.inflate(R.layout.dialog_fragment_site_current, container, false);
    		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    		getDialog().setCancelable(false);
    		getDialog().setCanceledOnTouchOutside(false);
    		if(getString(R.string.app_code).equals("glb") || getString(R.string.app_code).equals("tiara")) {
					getActivity().findViewById(R.id.whiteBg).setVisibility(View.VISIBLE);
    		}
    	} else {
    		// Phones inflate stub_current rather than the dialog layout, so both layouts must
    		// define every ID looked up below.
    		v = inflater.inflate(R.layout.stub_current, container, false);
	    	setShowsDialog(false);
		
	    	if (container == null)
	    		return null;
    	}
		
		
    	final Context ctx = v.getContext();
    	
        TextView tvName = (TextView) v.findViewById(R.id.current_stay_name);
        TextView tvAddress = (TextView) v.findViewById(R.id.current_stay_address);
        ImageView ivPhoto = (ImageView) v.findViewById(R.id.current_stay_img);
        LinearLayout current = (LinearLayout) v.findViewById(R.id.ll_current_site);
        Button btnCloseStay = (Button) v.findViewById(R.id.close_stay);
        TextView otherDeviceId = (TextView) v.findViewById(R.id.other_device_title);
        
        // When siteCurrent is null, the name, address and image keep whatever the layout defines.
        if(MainApp.getCurrentUser().siteCurrent != null) {
        	String name = MainApp.getCurrentUser().siteCurrent.getName();
			if (getString(R.string.app_code).equals("bestwestern")) {
				name = name.replace("\n", " ");
			}
        	tvName.setText(name);
        	tvAddress.setText(MainApp.getCurrentUser().siteCurrent.getAddress());
        
        	Picasso.with(ctx).load(MainApp.getCurrentUser().siteCurrent.getImage().replace("himg.", "img.")).into(ivPhoto);
        }
        
		// The other-device line appears only when a user pass exists and the home screen has
		// hasLoginKey. Its {KEY} placeholder is filled from the freshly inflated text, so a layout
		// text "Use {KEY}" with pass "AB12" becomes "Use AB12".
		if (MainApp.getCurrentUser().getUserPass() != null && MainActivity.getHomeScreen().hasLoginKey) {        
			otherDeviceId.setVisibility(View.VISIBLE);
			otherDeviceId.setText(otherDeviceId.getText().toString().replace("{KEY}", MainApp.getCurrentUser().getUserPass()));
		} else {
			otherDeviceId.setVisibility(View.GONE);
		}
        
        // Visite un site en cours
  		current.setOnClickListener(new View.OnClickListener() {
  			@Override
  			public void onClick(View v) {
          		// Without a current site there is no stay to visit.
          		if (MainApp.getCurrentUser().siteCurrent == null) {
          			return;
          		}
          		// Hiding rather than dismissing keeps the fragment attached while the visit
          		// starts; onPause dismisses it afterwards.
          		if (Utils.isTablet(getActivity())) {
          			getDialog().hide();
          		}
          		MainApp.getCurrentUser().startVisit(getActivity(), MainApp.getCurrentUser().siteCurrent.getKey().toString().trim(), "current");
  			}
  		});
  		
        // Quitter le séjour en cours
  		btnCloseStay.setOnClickListener(new View.OnClickListener() {
  			@Override
  			public void onClick(View v) {
 				// On tablets, the dialog and whiteBg are hidden before the request is sent.
 				// closeStay runs the same way on both device types.
 				if (Utils.isTablet(getActivity())) {
 					getDialog().hide();
 					getActivity().findViewById(R.id.whiteBg).setVisibility(View.GONE);
 				}
 				closeStay();
  			}
  		});
  		
  		return v;
    }
    
    /**
     * Posts {"auth": <auth>} as UTF-8 JSON. If the reply has logout == 1, phones clear the whole
     * back stack and the user's sites are reloaded. Any other value, or a failed request, shows a
     * toast.
     */
    public void closeStay() {
    	 JSONObject json = new JSONObject();
	        
    	 try {
    		 json.put("auth" , MainApp.getCurrentUser().getAuth());
					
    		 // The JSON text is encoded as UTF-8 bytes with a JSON content type. getBytes declares
    		 // UnsupportedEncodingException, which the outer catch only prints.
    		 TypedByteArray typedByte=new TypedByteArray("application/json",json.toString().getBytes("UTF-8"));
    		 
    		 MainApp.apiService.closeStay(typedByte, new Callback<Response>() {
 	            @Override
 	            public void success(Response result, Response response) {
 	            	try {
 	            		JSONObject jsonResult = Utils.responseToJSON(result);
 	            		// getInt throws JSONException when the reply has no logout field. That
 	            		// case is only printed, so the user sees no toast.
 	            		if((jsonResult.getInt("logout")) == 1) {
 	            			if (!Utils.isTablet(getActivity())) {
 	      	        		 // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every
 	      	        		 // back-stack entry, returning phones to the activity's base content.
 	      	        		 getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
 	            			}
 		      	        	MainApp.getCurrentUser().userSites(false);
 	            		}
 	            		else {
 	                   	 	// The " #1" suffix tells this case, a reply whose logout is not 1,
 	                   	 	// apart from the plain toast shown on network failure.
 	                   	 	Toast toast = Toast.makeText(MainActivity.act, MainActivity.act.getString(R.string.error_logout_failed) + " #1", Toast.LENGTH_LONG);
 	                   	 	toast.show();
 	            		}
 	            	} catch (JSONException e) {
 	                    e.printStackTrace();
 	                } catch (UserNotRegisteredException e) {
 	    				e.printStackTrace();
 	    			}
 	            }
 	
 	            @Override
 	            public void failure(RetrofitError error) {
 	            	// This toast uses the application instance as its context, unlike the success
 	            	// path, which goes through MainActivity.act.
 	            	Toast.makeText(MainApp.getInstance(), R.string.error_logout_failed, Toast.LENGTH_LONG).show();
 	            }
 	        });
    	 } catch (JSONException e) {
             e.printStackTrace();
         } catch (UnsupportedEncodingException e) {
             e.printStackTrace();
         }
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Unlike the on-site dialog, this fragment also hides whiteBg before dismissing, so the
    	// background does not stay visible after any tablet pause.
    	if (Utils.isTablet(getActivity())) {
    		getActivity().findViewById(R.id.whiteBg).setVisibility(View.GONE);
    		dismiss();
    	}
    }
}
