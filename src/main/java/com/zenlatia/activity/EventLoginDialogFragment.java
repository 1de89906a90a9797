/*
 * Shows a form where the user enters an event key, posts that key with the current user's auth to
 * the API, and on success opens EventIdentityDialogFragment filled with the event name and the
 * identity fields that came back. On tablets the fragment is a dialog that cannot be cancelled; on
 * phones setShowsDialog(false) places it in the given container and the action bar is hidden. Back
 * handling goes through MainActivity.internalBack, which each branch of onCreateView replaces. The
 * view, its context and the key field are static, so the submit listener and the API callbacks
 * read whatever the last onCreateView stored.
 */
package com.zenlatia.activity;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.zenlatia.MainApp;
import com.zenlatia.R;
import com.zenlatia.Utils;
import com.zenlatia.event.BackPressedEvent;
import com.zenlatia.model.BackStackFunction;
import com.zenlatia.model.User;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

public class EventLoginDialogFragment extends android.app.DialogFragment{
    /**
     * These fields are static, so all instances share them, and each onCreateView overwrites them
     * before the submit listener or callbacks read them.
     */
    private static TextView mEventKey;
    private static Context ctx;
    private static View v;

    public static EventLoginDialogFragment newInstance(int num) {
        EventLoginDialogFragment f = new EventLoginDialogFragment();
        return f;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The window is narrowed only when the device is wider than dialog_width_big. For example,
        // a 1200px device with an 800px dimen gets an 800px-wide, wrap-content window; on narrower
        // screens the window keeps its default attributes.
        if(Utils.getDeviceWidth(getActivity()) > getResources().getDimensionPixelSize(R.dimen.dialog_width_big)) {
            WindowManager.LayoutParams params = this.getDialog().getWindow().getAttributes();
            params.width = getResources().getDimensionPixelSize(R.dimen.dialog_width_big);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            this.getDialog().getWindow().setAttributes(params);
        }
        // On tablets the listener consumes every key. A back key is turned into a BackPressedEvent
        // on the bus, so whichever subscriber receives that event decides what back does.
        if (Utils.isTablet(this.getActivity())) {
            getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (event != null) {
                        if( (keyCode == KeyEvent.KEYCODE_BACK) ){
                            EventBus.getDefault().post(new BackPressedEvent());
                        }
                    }
                    return true; //set this to true to avoid popup to be closed
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Crashlytics.getInstance().core.log(Log.DEBUG, "eventLoginFragment", "onCreateView");
        // In the tablet branch the fragment is a dialog. requestFeature has to run before the
        // dialog's content view is set, which is why it is called here in onCreateView.
        if (Utils.isTablet(getActivity())) {
            v = inflater.inflate(R.layout.stub_event_login, container, false);

            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // Neither back nor a touch outside can cancel the dialog. Only the close view or
            // internalBack dismisses it.
            getDialog().setCancelable(false);
            getDialog().setCanceledOnTouchOutside(false);

            // Returns false after it dismisses a showing dialog and clears itself. If no dialog is
            // showing it returns true and stays set.
            MainActivity.internalBack = new BackStackFunction() {
                public Boolean call() {
                    if (getDialog() != null && getDialog().isShowing()){
                        MainActivity.internalBack = null;
                        getDialog().dismiss();
                        return false;
                    } else {
                        return true;
                    }
                }
            };

            // Close fragment on close view click
            View tvClose = v.findViewById(R.id.tvCloseFragment);
            tvClose.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // internalBack is cleared together with the dismiss, so the handler no longer
                    // points at this closed dialog.
                    MainActivity.internalBack = null;
                    getDialog().dismiss();
                }
            });
        } else {
            v = inflater.inflate(R.layout.stub_event_login, container, false);
            // With setShowsDialog(false) the fragment's view goes into the container like an
            // ordinary fragment instead of opening a dialog window.
            setShowsDialog(false);

            // Without a container nothing is shown. The method returns before the action bar is
            // hidden or any listener is set, even though the static v has already been inflated.
            if (container == null) {
                return null;
            }

            // MainActivity.act has to be an AppCompatActivity with a support action bar. The bar
            // is hidden here, and the close view and internalBack show it again.
            ActionBar toolbar = ((AppCompatActivity) MainActivity.act).getSupportActionBar();
            if (toolbar.isShowing()) {
                toolbar.hide();
            }

            // Close fragment on close view click
            View tvClose = v.findViewById(R.id.tvCloseFragment);
            tvClose.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Close does not pop the fragment itself. It posts BackPressedEvent and then
                    // restores the action bar that was hidden above.
                    EventBus.getDefault().post(new BackPressedEvent());
                    ((AppCompatActivity) MainActivity.act).getSupportActionBar().show();
                }
            });
            // On phones internalBack only shows the action bar again and returns true. It is not
            // cleared here, so it stays set after this screen is gone.
            MainActivity.internalBack = new BackStackFunction() {
                public Boolean call() {
                    ((AppCompatActivity) MainActivity.act).getSupportActionBar().show();
                    return true;
                }
            };
        }
        // The context is saved for the toasts shown later by the submit listener and both API
        // callbacks.
        ctx = v.getContext();

        final Button submit = (Button) v.findViewById(R.id.btnEventLogin);
        mEventKey = (EditText) v.findViewById(R.id.etEventKey);
        TextView tvExplanation = (TextView)v.findViewById(R.id.tvEventExplanationKey);

        // The explanation is two string resources joined by one space.
        String text = getResources().getString(R.string.event_explanation_first_line1) + " " + getResources().getString(R.string.event_explanation_first_line2);
        tvExplanation.setText(text);

        // Submit action
        submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The length test runs on the trimmed text, so input of only spaces is an invalid
                // key.
                if (mEventKey.getText().toString().trim().length() > 0) {
                    // The trimmed text is passed on, so " ab12 " becomes "ab12" here and then
                    // "AB12" in the request.
                    eventLogin(mEventKey.getText().toString().trim());
                }
                else {
                    Toast toast = Toast.makeText(ctx, R.string.error_invalid_key, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });

        return v;
    }

    /**
     * Posts {"auth", "key"} as UTF-8 JSON with the key upper-cased whatever the device's language,
     * e.g. "ab12" is sent as "AB12".
     */
    public void eventLogin(final String key) {
        try {
            JSONObject json = new JSONObject();
            // The user's auth JSON is sent unchanged under "auth", next to the key.
            User user = MainApp.getCurrentUser();
            JSONObject auth = user.getAuth();
            json.put("auth", auth);
            json.put("key", key.toUpperCase(Locale.ROOT));
            // The body is the UTF-8 bytes of the JSON text with an application/json type.
            // getBytes("UTF-8") is why UnsupportedEncodingException is caught at the end.
            TypedInput in = new TypedByteArray("application/json", json.toString().getBytes("UTF-8"));
            MainApp.apiService.eventLogin(in, new Callback<Response>() {
                // With Callback<Response> both arguments carry the HTTP response, and the body is
                // read from the first one.
                public void success(Response result, Response response) {
                    // A reply that comes after this screen was closed or left is dropped.
                    if (!isAdded()) {
                        return;
                    }
                    // "event" with its "name" and "identity" must be present, or a JSONException
                    // is printed and the key is reported invalid. The identity fields are optional
                    // and are copied only when present.
                    JSONObject r = Utils.responseToJSON(result);
                    try {
                        JSONObject event = r.getJSONObject("event");
                        JSONObject identity = r.getJSONObject("identity");

                        Bundle args = new Bundle();
                        args.putString("eventName", event.getString("name"));
                        if ( identity.has("firstname")){
                            args.putString("firstname", identity.getString("firstname"));
                        }
                        if ( identity.has("lastname")) {
                            args.putString("lastname", identity.getString("lastname"));
                        }
                        if ( identity.has("email")) {
                            args.putString("email", identity.getString("email"));
                        }
                        if ( identity.has("phone")) {
                            args.putString("phone", identity.getString("phone"));
                        }
                        if ( identity.has("company")) {
                            args.putString("company", identity.getString("company"));
                        }
                        // "location" holds the key as it was typed, trimmed but not upper-cased.
                        // For input "ab12" the request carries "AB12" while location is "ab12".
                        args.putString("location", key);

                        EventIdentityDialogFragment eidf = new EventIdentityDialogFragment();

                        eidf.setArguments(args);

                        // On tablets this dialog is dismissed and the identity dialog is shown in
                        // a new transaction tagged "eventLogin". On phones the identity fragment
                        // replaces fragment_main with slide animations and is added to the back
                        // stack as "eventIdentity". commitAllowingStateLoss lets that commit go
                        // through even after the activity has saved its state.
                        if (Utils.isTablet) {
                            getDialog().dismiss();
                            eidf.show(getFragmentManager().beginTransaction(), "eventLogin");
                        } else {
                            MainActivity.act.getFragmentManager()
                                    .beginTransaction()
                                    .setCustomAnimations(R.animator.left_to_right, R.animator.go_left, R.animator.go_right, R.animator.right_to_left)
                                    .replace(R.id.fragment_main, eidf)
                                    .addToBackStack("eventIdentity")
                                    .commitAllowingStateLoss();
                        }
                    }
                    catch (JSONException e) {
                        // A missing "event", "identity" or "name" ends up here and shows the same
                        // invalid-key toast as a failed request.
                        e.printStackTrace();
                        Toast.makeText(ctx, R.string.error_invalid_key, Toast.LENGTH_LONG).show();
                    }
                }
                // Any RetrofitError, whether a network error or an HTTP error status, is shown to
                // the user as an invalid key.
                public void failure(RetrofitError error) {
                    Toast toast = Toast.makeText(ctx, R.string.error_invalid_key, Toast.LENGTH_LONG);
                    toast.show();
                }
            });
        }
        catch (JSONException e) {e.printStackTrace();}
        catch (UnsupportedEncodingException e) {e.printStackTrace();}
    }
}
