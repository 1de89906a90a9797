/*
 * Collects a visitor's identity for an event and starts a visit with it. The arguments decide
 * which fields appear: lastname, firstname, phone, email and company each show and are prefilled
 * only when their argument is non-null. "location" gives the visit key and "eventName" gives the
 * title. Views and location live in static fields shared by all instances, so the confirm button
 * reads the most recently created form. On tablets it is a dialog that cannot be cancelled and
 * installs MainActivity.internalBack; on phones it is embedded. Confirming sends the non-blank
 * fields to the user's startVisit.
 */
package com.zenlatia.activity;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.zenlatia.MainApp;
import com.zenlatia.R;
import com.zenlatia.Utils;
import com.zenlatia.event.BackPressedEvent;
import com.zenlatia.model.BackStackFunction;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class EventIdentityDialogFragment extends DialogFragment {
    private static Context ctx;
    private static View v;

    /**
     * These static fields hold the last created form. The button listener reads the EditTexts at
     * click time, and eventIdentity reads mLocation.
     */
    private static String mLocation;
    private static EditText mIdentityLastname;
    private static EditText mIdentityFirstname;
    private static EditText mIdentityEmail;
    private static EditText mIdentityPhone;
    private static EditText mIdentityCompany;

    /**
     * The fragment comes back without arguments, yet onCreateView reads them without a null check,
     * so callers must set them first.
     */
    public static EventIdentityDialogFragment newInstance(int index) {
        EventIdentityDialogFragment f = new EventIdentityDialogFragment();
        return f;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window is narrowed to dialog_width_big only on screens wider than that width, and
        // the height wraps the content.
        if (Utils.getDeviceWidth(getActivity()) > getResources().getDimensionPixelSize(R.dimen.dialog_width_big)) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = getResources().getDimensionPixelSize(R.dimen.dialog_width_big);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
        }
        if (Utils.isTablet(getActivity())) {
            // Every key is consumed. Back posts a BackPressedEvent so a subscriber handles it
            // instead of the dialog closing itself.
            getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (event == null) {
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        EventBus.getDefault().post(new BackPressedEvent());
                    }
                    return true;
                }
            });
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Logs a debug breadcrumb that Crashlytics attaches to later crash reports.
        Crashlytics.getInstance().core.log(Log.DEBUG, "eventLoginFragment", "onCreateView");
        if (Utils.isTablet(getActivity())) {
            v = inflater.inflate(R.layout.stub_event_identity, container, false);
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCancelable(false);
            getDialog().setCanceledOnTouchOutside(false);
            View tvClose = v.findViewById(R.id.tvCloseFragment);
            tvClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // internalBack is cleared before dismissing so the callback set below is not
                    // left pointing at a closed dialog.
                    MainActivity.internalBack = null;
                    getDialog().dismiss();
                }
            });
        }
        else {
            v = inflater.inflate(R.layout.stub_event_identity, container, false);
            setShowsDialog(false);
            if (container == null) {
                return null;
            }

            View tvClose = v.findViewById(R.id.tvCloseFragment);
            tvClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // On phones closing goes through the same BackPressedEvent as the back key.
                    EventBus.getDefault().post(new BackPressedEvent());
                }
            });
        }

        ctx = v.getContext();

        final Button btnEventIdentity = (Button) v.findViewById(R.id.btnEventIdentity);
        mIdentityLastname = (EditText) v.findViewById(R.id.etEventLastname);
        mIdentityFirstname = (EditText) v.findViewById(R.id.etEventFirstname);
        mIdentityPhone = (EditText) v.findViewById(R.id.etEventPhone);
        mIdentityEmail = (EditText) v.findViewById(R.id.etEventEmail);
        mIdentityCompany = (EditText) v.findViewById(R.id.etEventCompany);

        LinearLayout llLastname = (LinearLayout) v.findViewById(R.id.llEventLastname);
        LinearLayout llFirstname = (LinearLayout) v.findViewById(R.id.llEventFirstname);
        LinearLayout llPhone = (LinearLayout) v.findViewById(R.id.llEventPhone);
        LinearLayout llEmail = (LinearLayout) v.findViewById(R.id.llEventEmail);
        LinearLayout llCompany = (LinearLayout) v.findViewById(R.id.llEventCompany);


        Bundle args = getArguments();

        // Only a null argument leaves a field at its layout visibility; an empty string still
        // shows the field.
        if(args.getString("lastname") != null) {
            llLastname.setVisibility(View.VISIBLE);
            mIdentityLastname.setText(args.getString("lastname"));
        }

        if(args.getString("firstname") != null) {
            llFirstname.setVisibility(View.VISIBLE);
            mIdentityFirstname.setText(args.getString("firstname"));
        }

        if(args.getString("phone") != null) {
            llPhone.setVisibility(View.VISIBLE);
            mIdentityPhone.setText(args.getString("phone"));
        }
        if(args.getString("email") != null) {
            llEmail.setVisibility(View.VISIBLE);
            mIdentityEmail.setText(args.getString("email"));
        }
        if(args.getString("company") != null) {
            llCompany.setVisibility(View.VISIBLE);
            mIdentityCompany.setText(args.getString("company"));
        }

        // A missing location reaches startVisit as null.
        mLocation = args.getString("location");
        String eventName = args.getString("eventName");

        TextView tvSeminar = (TextView) v.findViewById(R.id.tvSeminarName);
        tvSeminar.setText(eventName);

        if (Utils.isTablet(getActivity())) {
            // While the dialog is showing, the callback clears itself, dismisses the dialog and
            // returns false. Otherwise it returns true.
            MainActivity.internalBack = new BackStackFunction() {
                @Override
                public Boolean call() {
                    if (getDialog() != null && getDialog().isShowing()){
                        MainActivity.internalBack = null;
                        getDialog().dismiss();
                        return false;
                    }
                    else {
                        return true;
                    }
                }
            };
        }
        else {
            // On phones this clears any callback left behind by an earlier tablet instance.
            MainActivity.internalBack = null;
        }

        btnEventIdentity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventIdentity(getActivity(), mIdentityFirstname.getText().toString(), mIdentityLastname.getText().toString(), mIdentityEmail.getText().toString(), mIdentityPhone.getText().toString(), mIdentityCompany.getText().toString());
            }
        });

        return v;
    }

    /**
     * Trimming is used only to test emptiness, and the untrimmed text is stored. Example: "  Ana "
     * is stored as "  Ana ", while "   " is left out. If put throws, the fields already added stay
     * and the visit still starts.
     */
    public void eventIdentity(Activity activity, String firstname, String lastname, String email, String phone, String company) {
        JSONObject identity = new JSONObject();
        try {
            if(firstname.trim().length() > 0) {
                identity.put("firstname", firstname);
            }
            if(lastname.trim().length() > 0) {
                identity.put("lastname", lastname);
            }
            if(email.trim().length() > 0) {
                identity.put("email", email);
            }
            if(phone.trim().length() > 0) {
                identity.put("phone", phone);
            }
            if(company.trim().length() > 0) {
                identity.put("company", company);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // On tablets the dialog is dismissed before the visit starts. The passed-in activity, not
        // getActivity(), goes to startVisit.
        if (Utils.isTablet(getActivity())) {
            getDialog().dismiss();
        }
        // mLocation is static, so the location used is the one from the last onCreateView.
        MainApp.getCurrentUser().startVisit(activity, mLocation, "current", identity);
    }

}
