/*
 * Shows a site's entry page from the UserSite passed under the "userSite" argument. On tablets it
 * runs as a dialog that cannot be cancelled; on phones it is embedded as a plain fragment. The
 * site is kept in a static field that the click handlers read, so the most recently created
 * instance decides which site they act on. Entering starts a visit for the current user, and
 * booking opens an external booking fragment in the main container. Closing hides the dialog on
 * tablets or pops the back stack on phones.
 */
package com.zenlatia.activity;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlatia.MainApp;
import com.zenlatia.R;
import com.zenlatia.Utils;
import com.zenlatia.commons.Animations;
import com.zenlatia.event.BackPressedEvent;
import com.zenlatia.model.UserSite;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

public class EnterPortalDialogFragment extends DialogFragment {

    /**
     * This field is static, so every instance shares it; it is reassigned each time onCreateView
     * runs.
     */
    private static UserSite mSite = null;

    /**
     * The fragment comes back without arguments, but onCreateView reads "userSite" from
     * getArguments(), so callers must set arguments before it is shown.
     */
    public static EnterPortalDialogFragment newInstance(int index) {
        EnterPortalDialogFragment f = new EnterPortalDialogFragment();
        return f;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The window is narrowed to dialog_width only when the screen is wider than that width; on
        // narrower screens the default width stays. The height wraps the content.
        if (Utils.getDeviceWidth(getActivity()) > getResources().getDimensionPixelSize(R.dimen.dialog_width)) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = getResources().getDimensionPixelSize(R.dimen.dialog_width);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
        }

        if (Utils.isTablet(getActivity())) {
            // The listener returns true for every key, so the dialog consumes them all. Back posts
            // a BackPressedEvent, letting a subscriber decide what happens instead of the dialog
            // closing itself.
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
        View v;
        // The getters used below have no null checks, so this argument must hold a UserSite.
        mSite =(UserSite) getArguments().getSerializable("userSite");

        if (Utils.isTablet(getActivity())) {
            v = inflater.inflate(R.layout.fragment_enter_concierge, container, false);
            // requestFeature must run before the dialog's content is set, which DialogFragment
            // does after onCreateView. Back and outside touches cannot cancel the dialog, so the
            // close link or the key listener are the ways out.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCancelable(false);
            getDialog().setCanceledOnTouchOutside(false);

            if(MainApp.getInstance().getString(R.string.app_code).equals("seh")) {
                ((ImageView) v.findViewById(R.id.ivImage)).setImageResource(mSite.getBrandLogo());
                ((TextView) v.findViewById(R.id.tvName)).setText(mSite.getName());
                ((TextView) v.findViewById(R.id.tvAddress)).setText(mSite.getAddress());
            }
        } else {
            v = inflater.inflate(R.layout.fragment_enter_concierge, container, false);
            // With showsDialog off, the view goes into the container like an ordinary fragment's
            // view. No view is returned when there is no container.
            setShowsDialog(false);
            if (container == null) {
                return null;
            }

            if(MainApp.getInstance().getString(R.string.app_code).equals("seh")) {
                // For "seh" the site's logo, name and address go into the activity toolbar and the
                // rainbow strip is hidden; for other codes the action bar title becomes the site
                // name.
                Animations.addLogo(MainActivity.toolbar, mSite.getName(), mSite.getAddress(), mSite.getBrandLogo(), getActivity().getLayoutInflater());

                MainActivity.act.findViewById(R.id.llRainbowColors).setVisibility(View.GONE);
            }
            else {
                ((AppCompatActivity) MainActivity.act).getSupportActionBar().setTitle(mSite.getName());
            }
        }

        Button btnEnterPortal = (Button) v.findViewById(R.id.btnEnterPortal);
        final Button btnSiteBooking = (Button) v.findViewById(R.id.btnSiteBooking);
        TextView tvCloseFragment = (TextView) v.findViewById(R.id.tvCloseFragment);
        ImageView ivPhoto = (ImageView) v.findViewById(R.id.ivPhoto);
        TextView tvIntestitial1 = (TextView) v.findViewById(R.id.tvIntestitial1);

        // Every {SITENAME} placeholder in the layout text is replaced with the site's name.
        tvIntestitial1.setText(tvIntestitial1.getText().toString().replace("{SITENAME}", mSite.getName()));
        // Picasso loads the site image asynchronously into ivPhoto using the application context.
        Picasso.with(MainApp.getInstance()).load(mSite.getImage()).into(ivPhoto);

        btnEnterPortal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The visit starts for this site's key with "current" as its second value.
                MainApp.getCurrentUser().startVisit(MainActivity.act, mSite.getKey(), "current");
            }
        });

        btnSiteBooking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is hidden rather than dismissed, so the same dialog instance remains
                // while the booking page is on top.
                if (getDialog() != null) {
                    getDialog().hide();
                }
                // Ouvre la page de réservation externe du site
                Bundle args = new Bundle();
                args.putString("bookingUrl", mSite.getBookingEngineUrl());
                args.putString("siteTitle", mSite.getName());

                ExternalBookingFragment ebf = new ExternalBookingFragment();
                ebf.setArguments(args);

                // commitAllowingStateLoss avoids an exception when the activity state is already
                // saved, but the transaction can then be lost on restore.
                MainActivity.act.getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.animator.left_to_right, R.animator.go_left, R.animator.go_right, R.animator.right_to_left)
                        .replace(R.id.fragment_main, ebf)
                        .addToBackStack("externalBooking").commitAllowingStateLoss();
            }
        });

        // The close link shows only on tablets; on phones the action pops the back stack instead.
        tvCloseFragment.setVisibility(Utils.isTablet(getActivity()) ? View.VISIBLE : View.GONE);
        tvCloseFragment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isTablet(getActivity())) {
                    getDialog().hide();
                } else {
                    MainActivity.act.getFragmentManager().popBackStack();
                }
            }
        });
        return v;
    }
}
