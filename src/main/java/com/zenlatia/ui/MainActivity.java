package com.zenlatia.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zenlatia.Api;
import com.zenlatia.MainApp;
import com.zenlatia.R;
import com.zenlatia.RegisterConfirmCodeFragment;
import com.zenlatia.Utils;
import com.zenlatia.layout.AccessFeatureItem;
import com.zenlatia.layout.CustomToolbarItem;
import com.zenlatia.model.BackStackFunction;
import com.zenlatia.model.User;
import com.zenlatia.model.UserSite;
import com.zenlatia.notification.FcmListenerService;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AccessFeatureSelectedEvent;
import unnamed.ActivityResultEvent;
import unnamed.AlternateBookingSearchFragment;
import unnamed.AlternatePreaccessFragment;
import unnamed.AppBar;
import unnamed.AvatarTransformation;
import unnamed.BackPressedEvent;
import unnamed.BookingSearchFragment;
import unnamed.BrandSitesListFragment;
import unnamed.CreateAccountFragment;
import unnamed.CurrentSiteEvent;
import unnamed.CustomPreaccessFragment;
import unnamed.DefaultPreaccessFragment;
import unnamed.DoorlockManager;
import unnamed.EventsLoginFragment;
import unnamed.ExternalBookingFragment;
import unnamed.ExternalLinkFragment;
import unnamed.FidelityAccountFragment;
import unnamed.HideStayBannerEvent;
import unnamed.HomePageFragment;
import unnamed.ImageLoader;
import unnamed.Injector;
import unnamed.Logger;
import unnamed.LoginKeyArrivalFragment;
import unnamed.LoginKeyFragment;
import unnamed.LoginKeyNewFragment;
import unnamed.LoginPasswordCreationFragment;
import unnamed.LoginPasswordFragment;
import unnamed.MembershipLoginFragment;
import unnamed.MembershipWebFragment;
import unnamed.NotFoundException;
import unnamed.NotificationTracker;
import unnamed.OfflineEvent;
import unnamed.OfflineFragment;
import unnamed.PartnerLoginFragment;
import unnamed.PermissionResultEvent;
import unnamed.PermissionUtils;
import unnamed.PoststayFragment;
import unnamed.PreOnlineCheckinFragment;
import unnamed.PreaccessFragment;
import unnamed.RefreshSitesEvent;
import unnamed.RegisterWithPartnerFragment;
import unnamed.SearchTreeFragment;
import unnamed.SecondarySitesListFragment;
import unnamed.SharedPreaccessFragment;
import unnamed.ShowCarrouselEvent;
import unnamed.ShowEventsLoginEvent;
import unnamed.SitesAroundDialog;
import unnamed.SitesAroundEvent;
import unnamed.SitesListFragment;
import unnamed.StartupEvent;
import unnamed.ToolbarHelper;
import unnamed.UserInfoEvent;
import unnamed.VerifyAccountFragment;

public class MainActivity extends AppCompatActivity {
	@Inject
	public Api.LuApi api;

	// Global state
	public static Activity currentActivity;
	public static androidx.fragment.app.e fragmentManager;

	public interface BackPressGuard {
		boolean allowsBack();
	}
	public static BackStackFunction backStackFunction;

	public static androidx.fragment.app.b dialogFragment;
	public static androidx.fragment.app.b aroundSitesDialog;
	public static Toolbar toolbar;
    public static HashMap<String, String> fragmentTitles = new HashMap<>();
    public static Menu optionsMenu = null;

	public static String bookingUrl = "";

	public boolean backPressed = false;
	public View accessFeaturesView;

	public static boolean poststayShown = false;
	public View currentStayBanner;
	public TextView backToText;
	public ImageButton closeButton;
	public Disposable subscription;

	/**
	 * Get the MainActivity's FragmentManager.
	 * @return An instance of FragmentManager
	 */
	public static androidx.fragment.app.e currentFragmentManager() {
		return fragmentManager;
	}

    private void updateToolbar() {
        updateActionBar(getSupportFragmentManager(), f(), toolbar);
    }

    /**
	 * Handles clicks on the toolbar items
	 */
	private void onToolbarItemClick(final View view) {
        switch (((CustomToolbarItem) view).getAction()) {
            case "popupMenu":
                // Show a popup menu
                PopupMenu popup = new PopupMenu(view.getContext(), view);
                popup.getMenuInflater().inflate(R.menu.menu_popup, popup.getMenu());
                popup.setOnMenuItemClickListener(this::handleMenuItem);
                popup.show();
                break;
            case "logout":
                // Clear user and logout
                MainApp.getUser().clearUser(currentActivity);
                break;
            case "showCarrousel":
                // Show the carrousel
                org.greenrobot.eventbus.a.c().k(new ShowCarrouselEvent());
                break;
        }
    }

	public static void dismissAdvisorDialog(DialogInterface dialog, int id) {
		dialog.dismiss();
	}

	public static void dismissSupportDialog(DialogInterface dialog, int id) {
		dialog.dismiss();
	}

	public static void dismissLegalsDialog(DialogInterface dialog, int id) {
		dialog.dismiss();
	}

	public static void dismissVersionDialog(DialogInterface dialog, int id) {
		dialog.dismiss();
	}

	private boolean handleMenuItem(android.view.MenuItem item) {
		switch (item.getItemId()) {
			case R.id.it_advisor:
				// Show an AlertDialog for advisor information
				androidx.appcompat.app.a providersDialog = new androidx.appcompat.app.a.a_2(currentActivity, R.style.Theme_AlertDialog)
                        .o(getString(R.string.label_settings_advisor))
                        .g(Html.fromHtml(getString(R.string.label_menu_bw_advisor)))
                        .l(R.string.button_close, (dialog, id) -> {
                            dialog.dismiss();
                        })
                        .a();
				providersDialog.show();

				// Make links clickable
				TextView msgTxt = providersDialog.findViewById(android.R.id.message);
				msgTxt.setMovementMethod(LinkMovementMethod.getInstance());
				msgTxt.setLinksClickable(true);

				break;

			case R.id.it_support:
				// Show an AlertDialog for support
				androidx.appcompat.app.a supportDialog = new androidx.appcompat.app.a.a_2(currentActivity, R.style.Theme_AlertDialog)
						.o(getString(R.string.label_settings_support))
						.g(Html.fromHtml(getString(R.string.label_menu_support)))
						.l(R.string.button_close, (dialog, id) -> {
							dialog.dismiss();
						})
						.a();
				supportDialog.show();

				// Make links clickable
				TextView supportText = supportDialog.findViewById(android.R.id.message);
				supportText.setMovementMethod(LinkTapMovementMethod.getInstance());
				supportText.setClickable(true);
				supportText.setLongClickable(true);
				supportText.setLinksClickable(true);

				break;

			case R.id.it_legals:
				androidx.appcompat.app.a legalsDialog = new androidx.appcompat.app.a.a_2(currentActivity, R.style.Theme_AlertDialog)
                        .o(getString(R.string.label_settings_legals))
                        .g(Html.fromHtml(getString(R.string.label_menu_bw_legal_notive)))
                        .l(R.string.button_close, (dialog, id) -> {
                            dialog.dismiss();
                        })
                        .a();
				legalsDialog.show();

				// Make links clickable
				TextView legalsText = legalsDialog.findViewById(android.R.id.message);
				legalsText.setMovementMethod(LinkMovementMethod.getInstance());
				legalsText.setLinksClickable(true);

				break;

			case R.id.it_help:
				Intent i = new Intent(currentActivity, WelcomeSliderActivity.class);
				currentActivity.startActivity(i);
				currentActivity.finish();
				break;

			case R.id.it_version:
				String versionName = "";
				try {
					versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e) {}
				androidx.appcompat.app.a versionDialog = new androidx.appcompat.app.a.a_2(currentActivity, R.style.Theme_AlertDialog)
						.o(getString(R.string.label_settings_version))
						.g("e-Concierge : " + Build.VERSION.SDK_INT +  "-" + versionName + "\n© Example Studio & Example Partner\n" + MainApp.getUser().getDeviceId())
						.l(R.string.button_close, (dialog, id) -> {
							dialog.dismiss();
						})
						.a();
				versionDialog.show();
				break;

			case R.id.it_share:
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
				break;

			case R.id.clear_user:
				MainApp.getUser().clearUser(currentActivity);
				break;

			case R.id.it_booking_cancel:
				if (bookingUrl != null && bookingUrl.length() > 0)
				{
					// Show the external booking portal
					Bundle bundle = new Bundle();
					bundle.putString("bookingUrl", bookingUrl);

					Fragment externalFragment = new ExternalBookingFragment();
					externalFragment.setArguments(bundle);

					getSupportFragmentManager().b()
						.r(R.anim.left_to_right, R.anim.go_left, R.anim.go_right, R.anim.right_to_left)
						.p(R.id.fragment_main, externalFragment)
						.f("externalBooking")
						.i();
				}
				break;
		}
		return true;
	}

	/**
	 * Prevents the progress icon from being displayed indefinitely
	 */
	private void refreshSpinnerState() {
		View mainSpinner = findViewById(R.id.main_spinner);
		if (mainSpinner.getVisibility() == View.VISIBLE) {
			if (Utils.isOnline()) {
				StartupEvent startupEvent = new StartupEvent();
				startupEvent.setSilent(true);
				org.greenrobot.eventbus.a.c().k(startupEvent);
			} else {
				org.greenrobot.eventbus.a.c().k(new OfflineEvent());
			}
		}
	}

	public static void startCurrentStayVisit(UserSite site, View view) {
		MainApp.getUser().startVisit(site.getKey().trim(), "current");
	}

	private void handleCloseStayResponse(Object result) throws Exception {
		if (new JSONObject(result.toString()).has("logout")) {
			MainApp.getUser().userSites(MainActivity.this, false);
		} else {
			currentStayBanner.setVisibility(View.VISIBLE);
			Toast.makeText(MainActivity.this, getString(R.string.error_logout_failed) + "#1", Toast.LENGTH_LONG).show();
		}
	}

	private void onCloseStayClicked(View view) {
		currentStayBanner.setVisibility(View.GONE);
		if (currentStayBanner.getTag().equals("current")) {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("auth", MainApp.getUser().getAuth());
				RequestBody request = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
				subscription = MainApp.api.closeStay(request)
						.subscribeOn(Schedulers.newThread())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(_result -> handleCloseStayResponse(_result));
			} catch (JSONException e) {
				e.printStackTrace();
				FirebaseCrashlytics.a().d(e);
			}
		}
	}

	public void registerAccessFeatures(ViewGroup viewGroup) {
		int childCount = viewGroup.getChildCount();

		for (int i = 0; i < childCount; i++) {
			View child = viewGroup.getChildAt(i);

			if (child instanceof AccessFeatureItem) {
				AccessFeatureItem feature = (AccessFeatureItem) child;

				MainApp.getUser().accessFeatures.put(feature.getAction(), feature);
			} else if (child instanceof ViewGroup) {
				registerAccessFeatures((ViewGroup) child);
			}
		}
	}

	public void openTarget(String target, String link_external, String csid, String udid) {
		if (target.equals("external")) {
			NotificationTracker.getInstance().track(MainActivity.this, csid, udid);
			NotificationTracker.getInstance().setCsid("");
			NotificationTracker.getInstance().setUdid("");
			NotificationTracker.getInstance().setActive(false);
			Intent browserOpen = new Intent(currentActivity, ExternalActivity.class);
			browserOpen.putExtra("url", link_external);
			startActivity(browserOpen);
		} else {
			Fragment targetFragment = null;
			String fragmentTag = "";
			NotificationTracker.getInstance().track(MainActivity.this, csid, udid);

			switch (target) {
				case "book":
					targetFragment = Utils.isNewDesign() ? new BookingSearchFragment() : new AlternateBookingSearchFragment();
					fragmentTag = "bookingSearch";
					break;

				case "fidelity":
					if (MainApp.getUser().getMembershipUrl().length() > 0) {
						targetFragment = new MembershipWebFragment();
					} else {
						targetFragment = new MembershipLoginFragment();
					}
					fragmentTag = "membershipLogin";
					break;

				case "home":
                    // Go back to home
                    Utils.hideKeyboard(MainActivity.this);
                    androidx.fragment.app.e fm = currentFragmentManager();
                    if (fm != null && fm.f() > 1) {
                        for (int i = 0; i < fm.f() - 1; ++i) {
                            fm.l();
                        }
                    }
					break;

				case "econcierge":
					targetFragment = new SearchTextFragment();
					fragmentTag = "searchText";
					break;

			}

            androidx.fragment.app.e fm = currentFragmentManager();
			if (targetFragment != null) {
				if (MainApp.getUser().siteCurrent != null && MainApp.getUser().siteCurrent.getKey() != null) {
					NotificationTracker.getInstance().setCsid(csid);
					NotificationTracker.getInstance().setUdid(udid);
					NotificationTracker.getInstance().setActive(true);
				} else {
					NotificationTracker.getInstance().track(MainActivity.this, csid, udid);
					NotificationTracker.getInstance().setCsid("");
					NotificationTracker.getInstance().setUdid("");
					NotificationTracker.getInstance().setActive(false);
				}
				fm.b()
						.r(R.anim.left_to_right, R.anim.go_left, R.anim.go_right, R.anim.right_to_left)
						.p(R.id.fragment_main, targetFragment)
						.f(fragmentTag)
						.i();
			}
		}
	}

	/**
	 * Handles key deep link.
	 * @param i Get information from intention
	 */
	public void handleKeyDeepLink(Intent i) {
		// Get field from path that contains key
		Uri data = i.getData();
		String path = data.getPath();

		// Regex to match Data path
		Pattern p = Pattern.compile("(/key/)(.*)");

		Matcher m = p.matcher(path);

		// If match, grab the key and start the visit
		if (m.matches()) {
			String key = m.group(2);

			MainApp.getUser().startVisit(key, "current");
		}
	}

	/**
	 * Update the Action Bar according to the current fragment and whether there are more than one
	 * feature.
	 * @param manager The FragmentManager
	 * @param supportAbMain The SupportActionBar
	 * @param toolbar The Toolbar
	 */
	public void updateActionBar(androidx.fragment.app.e manager, AppBar supportAbMain,
			Toolbar toolbar) {
        // Get the current fragment
        boolean backConfirmed = manager.f() > 0 && !manager.e(manager.f() - 1).getName().equals("preaccess_screen") || backPressed;

		// Count active access features
		int activeFeatures = 0;
		for (Map.Entry<String, AccessFeatureItem> entry : MainApp.getUser().accessFeatures.entrySet()) {
			if (entry.getValue().isActive() && entry.getValue().getAction() != null) {
				activeFeatures++;
			}
		}

		// Get the current Fragment and its title
		String name = (manager.f() >= 1) ? manager.e(manager.f() - 1).getName() : "";
        String title = "";

		// Fragments with 'Back' button
		ArrayList<String> backFragmentsList = new ArrayList<>(Arrays.asList(
				"searchGeo",
				"searchTree",
				"searchText",
				"loginKey",
                "loginKeyNew",
				"loginPassword",
				"sitesList",
				"poststay",
				"fidelityAccount",
				"userLogin",
				"bookingSearch",
				"bookingSearchResult",
				"externalBooking",
				"externalWebsite",
				"enterPortal",
                "preOnlineCheckin",
                "onlineCheckin",
                "sitesListBooking",
                "loginPasswordParlement",
                "loginKeyArrival",
                "loginPasswordOvh",
                "registerWithPartner",
                "registerConfirmCode"
		));

        title = fragmentTitles.get(name);

        // If going back is possible and this is not the only access feature
        if (backConfirmed && (activeFeatures > 1 || name.equals("searchText") || name.contains("externalBooking"))) {
			if (backFragmentsList.contains(name) || name.contains("membership")) {

				// Show the back button and the title
				if (manager.f() > 0) {
					StringBuilder returnedTitle = new StringBuilder();
					returnedTitle.append(title);
					if (returnedTitle.length() > 0) {
						if (returnedTitle.toString().equals(getString(R.string.membership_label_auth_connexion))
								&& MainApp.getUser().getMembershipUrl().length() > 0) {
							supportAbMain.setTitle(getString(R.string.label_show_membership_bw));
						} else {
							supportAbMain.setTitle(returnedTitle.toString());
						}
					}

					supportAbMain.showTitle(true);
					if (MainApp.getContext().getResources().getString(R.string.has_action_bar_logo).equals("true")) {
						supportAbMain.showCustomView(false);
					}
					supportAbMain.showHomeAsUp(true);
				} else if(MainApp.getContext().getString(R.string.booking_engine).equals("true")){
					// Show the logo
					if (MainApp.getContext().getResources().getString(R.string.has_action_bar_logo).equals("true")) {
						supportAbMain.showCustomView(true);
						supportAbMain.showTitle(false);
						ToolbarHelper.showLogo(toolbar, currentActivity);
					} else {
						supportAbMain.setTitle("");
					}
					// Hide the back button
					supportAbMain.showHomeAsUp(false);
				}

				if (!name.equals("externalWebsite")) {
					ToolbarHelper.adjustLayout(toolbar, 2);
				}
			}

			// Hide the back button and set the title
		} else {
			supportAbMain.setTitle(MainApp.getContext().getString(R.string.main_activity_title));
			if (MainApp.getContext().getResources().getString(R.string.has_action_bar_logo).equals("true")) {
				supportAbMain.showTitle(false);
				supportAbMain.showCustomView(true);
				ToolbarHelper.showLogo(toolbar, currentActivity);
			}
			supportAbMain.showHomeAsUp(false);
		}

		// Refresh the menu
		if (currentActivity != null && !currentActivity.isDestroyed()) currentActivity.invalidateOptionsMenu();
	}

    public final void updateCurrentStayBanner() {
        currentStayBanner.setTag("current");
        UserSite site = MainApp.getUser().siteCurrent;

        if(getString(R.string.app_code).equals("yooma")){
            backToText.setText(String.format("%s %s", getString(R.string.label_back_to), site.getName().toUpperCase()));
        } else if(getString(R.string.app_code).equals("riviera") || getString(R.string.app_code).equals("collectionrivage")){
            backToText.setText(getString(R.string.label_back_to).toUpperCase(Locale.ROOT));
        } else {
            backToText.setText(getString(R.string.label_back_to));
        }
        currentStayBanner.setVisibility(View.VISIBLE);
        currentStayBanner.setOnClickListener(
                view -> MainActivity.startCurrentStayVisit(site, view));

        closeButton.setOnClickListener(
                this::onCloseStayClicked);
    }

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// For some applications, dismiss keyboard when user taps anywhere
        // outside of the edit text field.
        if (getString(R.string.app_code).equals("domainedesormes") || getString(R.string.app_code).equals("tipiz")) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                View v = getCurrentFocus();
                if (v instanceof TextInputEditText) {
                    Rect outRect = new Rect();
                    v.getGlobalVisibleRect(outRect);
                    if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
                        v.clearFocus();
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            }
        }

		return super.dispatchTouchEvent( event );
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ActivityResultEvent activityResult = new ActivityResultEvent(requestCode, resultCode, data);
		org.greenrobot.eventbus.a.c().k(activityResult);
	}

	@SuppressLint("CheckResult")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		Injector.inject(this);
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13
			if (PermissionUtils.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				// Request the permission to show push notification
				androidx.core.app.a.o(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1024);
			}
		}
		fragmentManager = getSupportFragmentManager();
		Utils.initialize();
		Utils.setContext(this);
		org.greenrobot.eventbus.a.c().o(this);
		Utils.trackScreen(this, "Home");


		//LOGGING Doorlock Application Events.

		try {
			if(Utils.isOnline()) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				JSONArray json = new JSONArray(prefs.getString("doorlockEvents", null));
				DoorlockManager.logEvents(getApplicationContext(), json);
			}
		} catch (JSONException | NullPointerException e) {
			Logger.tag("Doorlock Analytics").log("No log in shared preferences");
		}


		// Check if the app was launched by a deep link
		Intent i = getIntent();
		String action = i.getAction();
		Uri data = i.getData();
		boolean isKeyDeepLink = Intent.ACTION_VIEW.equals(action);

		setContentView(R.layout.main);
		getWindow().setBackgroundDrawable(null);
		MainActivity.poststayShown = false;

		// Set the toolbar
		toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			m(toolbar);

            if(getApplicationContext().getString(R.string.font_name).length() > 0) {
                Utils.applyFont(toolbar, Typeface.SANS_SERIF);
            }

			if (getResources().getString(R.string.has_action_bar_logo).equals("true")){
				if (f() != null) {
					f().setCustomView(R.layout.ab_image_title);
					f().showTitle(false);
					f().showCustomView(true);
					ToolbarHelper.showLogo(toolbar, this);
				}
			}
		}

		// Set the currentStayBanner
        currentStayBanner = findViewById(R.id.current_stay_banner);
        backToText = findViewById(R.id.text_back_to);
        closeButton = findViewById(R.id.close_btn);


		// Hide the toolbar unless it must always be shown
		if (getString(R.string.always_show_actionbar).equals("false")) {
			toolbar.setVisibility(View.GONE);
		}

		// Register access features
		LinearLayout accessFeatures = findViewById(R.id.accessFeatures);
		if (accessFeatures != null) {
			registerAccessFeatures(accessFeatures);
		}
		accessFeaturesView = accessFeatures;

		currentActivity = this;
		fragmentTitles = Utils.buildMap(this, R.array.fragments_title_key, R.array.fragments_title_values);

		// Setup fragment change listener
		fragmentManager.a(this::updateToolbar);

		if (!MainApp.getUser().isRegistered()) {
			MainApp.getUser().register(MainActivity.this, Utils.registerKey(MainActivity.this), Utils.registerSecret(MainActivity.this));
		} else if ((savedInstanceState == null) && (fragmentManager.f() == 0)
				&& (MainApp.getUser().registeredDevice || MainApp.getContext().getString(R.string.auto_login).equals("false"))) {
			try {
				MainApp.getUser().userSites(MainActivity.this, false);
				FirebaseAnalytics.getInstance(this).b(MainApp.getUser().getId());
			} catch (NotFoundException e) {
				MainApp.getUser().register(MainActivity.this, Utils.registerKey(MainActivity.this), Utils.registerSecret(MainActivity.this));
			}
		}

		// Initialise the FCM listener
		FcmListenerService.init();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the Action bar menu
		getMenuInflater().inflate(R.menu.ab_menu, menu);
		optionsMenu = menu;
		currentActivity = this;

		// Set the listeners on the action items
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i) != null && menu.getItem(i).getActionView() instanceof CustomToolbarItem) {
				CustomToolbarItem item = (CustomToolbarItem) menu.getItem(i).getActionView();
				if (!item.getAction().equals("none")) {
					item.setClickable(true);
					item.setOnClickListener(this::onToolbarItemClick);
				}
				boolean backFragmentsList = fragmentManager.f() == 0 || (fragmentManager.e(fragmentManager.f() - 1).getName().equals("preaccess_screen"));
				if(getString(R.string.app_code).equals("riviera") && !getString(R.string.app_code).equals("collectionrivage")){
					menu.getItem(i).setVisible(true);
				} else {
					menu.getItem(i).setVisible(item.isVisible(backFragmentsList));
				}
			}
		}


		org.greenrobot.eventbus.a.c().k(new UserInfoEvent());
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (subscription != null && !subscription.isDisposed()) {
			subscription.dispose();
		}
		org.greenrobot.eventbus.a.c().q(this);
		currentActivity = null;
	}

	@org.greenrobot.eventbus.c
	public void onEvent(OfflineEvent event) {
		if (dialogFragment != null && dialogFragment.isVisible()) {
			dialogFragment.dismiss();
		}

		findViewById(R.id.main_spinner).setVisibility(View.GONE);
		Utils.clearBackStack(currentFragmentManager());
		currentFragmentManager().b()
				.p(R.id.fragment_main, new OfflineFragment())
				.f("offline")
				.i();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handle hardware Back click
		if ((event != null) && (keyCode == KeyEvent.KEYCODE_BACK)) {
			org.greenrobot.eventbus.a.c().k(new BackPressedEvent());
		}

		return true;
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

        if (intent.getExtras() != null) {
            if (intent.getExtras().containsKey("target")) {
                NotificationTracker.getInstance().setActive(true);
                NotificationTracker.getInstance().setCsid(intent.getStringExtra("csid"));
                NotificationTracker.getInstance().setUdid(intent.getStringExtra("udid"));
                openTarget(intent.getStringExtra("target"), intent.getStringExtra("link_external"), intent.getStringExtra("csid"), intent.getStringExtra("udid"));
            }
        }

		if(intent.getData() != null) {
			// Check if the app was launched by a deep link
			handleKeyDeepLink(intent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			// Simulate click on back button
			org.greenrobot.eventbus.a.c().k(new BackPressedEvent());
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		PermissionResultEvent permissionChange = new PermissionResultEvent(requestCode, permissions, grantResults);
		org.greenrobot.eventbus.a.c().k(permissionChange);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (this.getIntent().getData() != null) {
			Intent intent = getIntent();
			// Check if the app was launched by a deep link
			handleKeyDeepLink(intent);
		}

		// Refresh the startup state
		StartupEvent startupEvent = new StartupEvent();
		startupEvent.setSilent(true);
		org.greenrobot.eventbus.a.c().k(startupEvent);
	}

	@Override
	public void onStart() {
		super.onStart();
		if(DoorlockManager.getUserId(this) != null) {
			new android.os.Handler(Looper.getMainLooper()).postDelayed(this::refreshSpinnerState, 1000);
		}
	}

	@org.greenrobot.eventbus.c
	public void onEvent(RefreshSitesEvent event) {
		Utils.clearBackStack(currentFragmentManager());
		try {
			MainApp.getUser().userSites(MainActivity.this, false);
		} catch (NotFoundException e) {
			MainApp.getUser().register(MainActivity.this, Utils.registerKey(currentActivity), Utils.registerSecret(currentActivity));
		}
	}

	@org.greenrobot.eventbus.c
	public void onEvent(BackPressedEvent emptyEvent) {
		Utils.hideKeyboard(currentActivity);

		// Handle back button's screen logic according to the current fragment.
		if (BackPressRegistry.getInstance().backPressGuard != null &&
				BackPressRegistry.getInstance().backPressGuard.allowsBack()) {
			if (getString(R.string.preaccess_screen).equals("false") && currentFragmentManager().f() == 1) {
                    finish();
			} else if (currentFragmentManager().f() > 0) {
                if(currentFragmentManager().e(currentFragmentManager().f() - 1).getName().equals("loginPasswordOVH")) {
                    finish();
                }
				if (!currentFragmentManager().e(currentFragmentManager().f() - 1).getName().equals("preaccess_screen")) {
					currentFragmentManager().j();
				} else {
					finish();
				}
			}
		}

		// Let the registered back stack function decide
		if ((backStackFunction != null) ? backStackFunction.call() :
				true) {
			if (getString(R.string.preaccess_screen).equals("false") && currentFragmentManager().f() == 1) {
				finish();
			} else if (currentFragmentManager().f() > 0) {
                if(currentFragmentManager().e(currentFragmentManager().f() - 1).getName().equals("loginPasswordOVH")) {
                    finish();
                }
				if (!currentFragmentManager().e(currentFragmentManager().f() - 1).getName().equals("preaccess_screen")) {
					currentFragmentManager().j();
				} else {
					finish();
				}
			}
		}
	}

	@org.greenrobot.eventbus.c(threadMode = ThreadMode.MAIN)
	public void onEvent(ShowCarrouselEvent emptyEvent) {
        if (getString(R.string.display_carrousel).equals("true")) {
            Intent i = new Intent(this, WelcomeSliderActivity.class);
            currentActivity.startActivity(i);
            currentActivity.finish();
        }
	}

	@org.greenrobot.eventbus.c(threadMode = ThreadMode.MAIN)
	public void onEvent(UserInfoEvent event) {
		if (MainApp.getUser() != null && optionsMenu != null) {
			if (getString(R.string.show_user_name).equals("true") && optionsMenu.findItem(R.id.user_name).getActionView() != null) {
				TextView tvUserName = optionsMenu.findItem(R.id.user_name).getActionView().findViewById(R.id.tvUserName);
				tvUserName.setText(MainApp.getUser().getName());
			}

            if (MainApp.getUser().getAvatar() != null) {
                ImageLoader.with(this).load(MainApp.getUser().getAvatar()).transform(new AvatarTransformation()).into((ImageView) optionsMenu.findItem(R.id.user_avatar).getActionView().findViewById(R.id.ivUserAvatar));
            }
			optionsMenu.findItem(R.id.user_avatar).setVisible(MainApp.getUser().getName() != null);
		}
	}

	@org.greenrobot.eventbus.c(threadMode = ThreadMode.MAIN)
	public void onEvent(HideStayBannerEvent emptyEvent) {
		currentStayBanner.setVisibility(View.GONE);
	}

	@org.greenrobot.eventbus.c(threadMode = ThreadMode.MAIN)
    public void onEvent(StartupEvent configEvent) {
		// Display the proper status banner
        UserSite site = MainApp.getUser().siteCurrent;
        if (site != null && site.getKey() != null) {
            String siteKey = MainApp.getUser().siteCurrent.getKey();
			if (!currentFragmentManager().i()) {
                String userId = DoorlockManager.getUserId(this);
                if (!MainApp.getUser().hasLoggedOut && userId==null) {
                    if (!siteKey.equals("")) { MainApp.getUser().startVisit(siteKey, "current"); return; }
                } else {
                    org.greenrobot.eventbus.a.c().k(new CurrentSiteEvent());
                }
			}
		}
		if (MainApp.getUser().siteOnSite != null && MainApp.getUser().siteOnSite.getKey() != null) {
			org.greenrobot.eventbus.a.c().k(new SitesAroundEvent());
			currentStayBanner.setTag("onsite");
			backToText.setText(getString(R.string.label_go_to));
			currentStayBanner.setVisibility(View.VISIBLE);
		}

		if (configEvent.isSilent()) return;

		// Check which application the code corresponds to display welcome fragment
		if (getString(R.string.preaccess_screen).equals("true")) {
			findViewById(R.id.main_spinner).setVisibility(View.GONE);

			PreaccessFragment preaccessFragement;
			boolean usesCustomScreen = getString(R.string.app_code).equals("homair");
			boolean usesSharedScreen = getString(R.string.app_code).equals("balcons");
			boolean usesAlternateScreen = getString(R.string.app_code).equals("glb");
            boolean alsoUsesSharedScreen = getString(R.string.app_code).equals("domainedesormes");

			if (usesCustomScreen)
                preaccessFragement = new CustomPreaccessFragment();
            else if (usesSharedScreen || alsoUsesSharedScreen)
                preaccessFragement = new SharedPreaccessFragment();
			else if (usesAlternateScreen)
                preaccessFragement = new AlternatePreaccessFragment();
            else
                preaccessFragement = new DefaultPreaccessFragment();

			currentFragmentManager().b()
					.p(R.id.fragment_main, preaccessFragement)
					.r(R.anim.left_to_right, R.anim.go_left, R.anim.go_right, R.anim.right_to_left)
					.f("preaccess_screen").i();
		} else {
			Boolean poststay = MainApp.getUser().accessFeatures.containsKey("poststay") && MainApp.getUser().accessFeatures.get("poststay").isActive() && MainApp.getUser().accessFeatures.get("poststay").getExtras().getBoolean("visited+key", false);
			int count = 0;
			String accessFeature = "";
			for (Map.Entry<String, AccessFeatureItem> entry : MainApp.getUser().accessFeatures.entrySet()) {
				entry.getValue().invalidate();
				if ((entry.getValue().isActive() && entry.getKey() != null) && ((accessFeature == null) || !accessFeature.equals(entry.getKey()))) {
					count++;
					accessFeature = entry.getKey();
				}
			}

			// Only show the buttons if there is more than one
			if (count > 1) {
				accessFeaturesView.setVisibility(View.VISIBLE);
			}

			// Show the preaccess screen when no single feature applies
			if (count != 1 && !poststay && Utils.isNewDesign()) {
                currentFragmentManager().b()
                        .p(R.id.fragment_main, new DefaultPreaccessFragment())
                        .r(R.anim.left_to_right, R.anim.go_left, R.anim.go_right, R.anim.right_to_left)
                        .f("preaccess_screen").i();
            }

            // If there is exactly one feature, simulate a click on it
			if (count == 1) {
				accessFeaturesView.setVisibility(View.GONE);
				org.greenrobot.eventbus.a.c().k(new AccessFeatureSelectedEvent(accessFeature));
			} else if (poststay) {
                accessFeaturesView.setVisibility(View.GONE);
                if (!poststayShown) {
					poststayShown = true;
					org.greenrobot.eventbus.a.c().k(new AccessFeatureSelectedEvent("poststay"));
				}
			}
		}

		if (this.getIntent().getExtras() != null) {
			if (this.getIntent().getExtras().containsKey("target")) {
				NotificationTracker.getInstance().setActive(true);
				NotificationTracker.getInstance().setCsid(this.getIntent().getStringExtra("csid"));
				NotificationTracker.getInstance().setUdid(this.getIntent().getStringExtra("udid"));
				openTarget(this.getIntent().getStringExtra("target"), this.getIntent().getStringExtra("link_external"), this.getIntent().getStringExtra("csid"), this.getIntent().getStringExtra("udid"));
				this.getIntent().removeExtra("target");
				this.getIntent().removeExtra("link_external");
			}
		}

	}

	@org.greenrobot.eventbus.c
	public void onEvent(AccessFeatureSelectedEvent accessFeatureSelection) {
        final String fragmentTag = accessFeatureSelection.getFeature();
        Fragment fragment = null;

		// Select the selected button
		for(Map.Entry<String, AccessFeatureItem> entry : MainApp.getUser().accessFeatures.entrySet()) {
			entry.getValue().setSelected((entry.getKey() == null || fragmentTag.equals(entry.getKey())));
		}

		// Reset backPressed
		backPressed = false;

		// Hide main spinner
		findViewById(R.id.main_spinner).setVisibility(View.GONE);

		// Show the proper fragment according to the button that was pressed
		switch (fragmentTag) {
			case "homePage":
				currentFragmentManager().d("loginPasswordOVH");
                fragment = new HomePageFragment();
				break;
			case "preOnlineCheckin":
				fragment = new PreOnlineCheckinFragment();
				break;
			case "onlineCheckin":
				fragment = new OnlineCheckinFragment();
				break;
			case "eventsLogin":
				fragment = new EventsLoginFragment();
				break;
			case "createAccount":
				fragment = new CreateAccountFragment();
				break;
			case "loginKeyNew":
				fragment = new LoginKeyNewFragment();
				break;
			case "searchText":
				fragment = new SearchTextFragment();
				break;
			case "searchTextNew":
				fragment = new SearchTextNewFragment();
				break;
            case "searchTextGeoFull":
                fragment = new SearchTextGeoFullFragment();
                break;
			case "searchGeo":
				fragment = new SearchGeoFragment();
				break;
			case "searchTree":
				fragment = new SearchTreeFragment();
				if (MainApp.getUser().searchTree != null) {
					Bundle bundle = new Bundle();
					bundle.putString("tree", MainApp.getUser().searchTree.toString());
					fragment.setArguments(bundle);
				}
				break;
			case "membershipLogin":
				Utils.trackScreen(this, "Login Membership");

				if (MainApp.getUser().getMembershipUrl().length() > 0) {
					fragment = new MembershipWebFragment();
				} else {
					fragment = new MembershipLoginFragment();
				}
				break;
            case "registerWithPartner":
                fragment = new RegisterWithPartnerFragment();
                break;
			case "verifyAccount":
				fragment = new VerifyAccountFragment();
				break;
            case "registerConfirmCode":
				fragment = new RegisterConfirmCodeFragment();
				fragment.setArguments(accessFeatureSelection.getArguments());
                break;
			case "loginKey":
				fragment = new LoginKeyFragment();
				break;
			case "loginPasswordCreation":
				fragment = new LoginPasswordCreationFragment();
				break;
			case "loginKeyArrival":
				fragment = new LoginKeyArrivalFragment();
				break;
            case "loginPasswordOVH":
                fragment = new PartnerLoginFragment();
                break;
			case "sitesList":
				Bundle arguments = new Bundle();
				arguments.putString("accessFeature", accessFeatureSelection.getFeature());
				fragment = new SitesListFragment();
				fragment.setArguments(arguments);
				break;
			case "sitesListRiviera":
				fragment = new BrandSitesListFragment();
				break;
			case "sitesListAloa":
				fragment = new SecondarySitesListFragment();
				break;
			case "bookingSearch":
				Utils.trackScreen(this, "Booking Search");

				fragment = Utils.isNewDesign() ? new BookingSearchFragment() : new AlternateBookingSearchFragment();
				break;
		    case "sitesListBooking":
                Bundle bookingArguments = new Bundle();
				bookingArguments.putBoolean("booking", true);
				bookingArguments.putString("accessFeature", accessFeatureSelection.getFeature());
				fragment = new SitesListFragment();
                fragment.setArguments(bookingArguments);
				break;
			case "poststay":
				fragment = new PoststayFragment();
				break;
			case "fidelityAccount":
				fragment = new FidelityAccountFragment();
				break;
			case "userLogin":
				fragment = new UserLoginFragment();
				break;
			case "externalBooking":
				fragment = new ExternalBookingFragment();
				break;
			case "externalLink":
                fragment = new ExternalLinkFragment();
                fragment.setArguments(accessFeatureSelection.getArguments());
                break;
			case "travelPortal":
				if (getString(R.string.app_code).equals("ovh")) {
					boolean exists = false;
					for (UserSite site : MainApp.getUser().sitesList) {
						if (site.getApi_travelpolicy() != null && site.getApi_travelpolicy().equals("1") && !exists) {
							MainApp.getUser().startVisit(String.valueOf(site.getId()), PartnerLoginFragment.login, PartnerLoginFragment.password, "current");
							exists = true;
						}
					}
				}
				break;
			case "loginPassword":
				fragment = new LoginPasswordFragment();
				break;
			default:
				break;
		}

		androidx.fragment.app.e fm = currentFragmentManager();

        // Don't reopen the fragment if it is already on top
		if (fragment != null) {
			if (fm.f() == 0 || (!fm.e(fm.f() - 1).getName().equals(fragmentTag))) {
				fm.b()
						.r(R.anim.left_to_right, R.anim.go_left, R.anim.go_right, R.anim.right_to_left)
						.q(R.id.fragment_main, fragment, fragmentTag)
						.f(fragmentTag)
						.i();
			}
		}
	}

	@org.greenrobot.eventbus.c(threadMode = ThreadMode.MAIN)
	public void onEvent(CurrentSiteEvent currentSiteEvent) {
		if (dialogFragment != null && dialogFragment.isVisible()) {
			dialogFragment.dismiss();
		}

		// Only show a site dialog if the hotel searching is not in the foreground
		if (!currentFragmentManager().i()) {
			String userId = DoorlockManager.getUserId(this);
			if (!MainApp.getUser().hasLoggedOut && userId==null) {
				String siteKey = MainApp.getUser().siteCurrent.getKey();
				if (!siteKey.equals("")) { MainApp.getUser().startVisit(siteKey, "current"); }
			} else {
				if(getString(R.string.app_code).equals("balcons") || getString(R.string.app_code).equals("riviera") || getString(R.string.app_code).equals("collectionrivage") || (getString(R.string.app_code).equals("yooma") && userId==null)) {
					updateCurrentStayBanner();
				} else {
					dialogFragment = new CurrentSitesDialog();
					currentFragmentManager().b()
							.d(dialogFragment, "sitesCurrent")
							.i();
				}
			}
		}
	}

	@org.greenrobot.eventbus.c(threadMode = ThreadMode.MAIN)
	public void onEvent(SitesAroundEvent aroudSitesEvent) {
		// Dismiss all around dialogs
		if (aroundSitesDialog != null && aroundSitesDialog.isVisible()) {
			aroundSitesDialog.dismiss();
		}

		if (!currentFragmentManager().i()) {
			aroundSitesDialog = new SitesAroundDialog();
			aroundSitesDialog.show(currentFragmentManager().b(),
                    "sitesAround");
		}
	}

	@org.greenrobot.eventbus.c(threadMode = ThreadMode.MAIN)
    public void onEvent(ShowEventsLoginEvent event) {
		if (!currentFragmentManager().i()) {
			Fragment nearestHabourFragment = new EventsLoginFragment();
		}
	}

	/**
	 * MovementMethod that handles taps on links without allowing arbitrary selection
	 */
	public static class LinkTapMovementMethod extends android.text.method.BaseMovementMethod {
		public static LinkTapMovementMethod instance;

		@Override
		public boolean canSelectArbitrarily() {
			return false;
		}

		@Override
		public void initialize(TextView widget, Spannable text) {
			android.text.Selection.removeSelection(text);
		}

		public static LinkTapMovementMethod getInstance() {
			if (instance == null) {
				instance = new LinkTapMovementMethod();
			}

			return instance;
		}

		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {

			int action = event.getActionMasked();
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
				int x = (int) event.getX();
				int y = (int) event.getY();

				x -= widget.getTotalPaddingLeft();
				y -= widget.getTotalPaddingTop();

				x += widget.getScrollX();
				y += widget.getScrollY();

				Layout layout = widget.getLayout();
				int line = layout.getLineForVertical(y);
				int off = layout.getOffsetForHorizontal(line, x);

				ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

				// Do not accept clicks on empty parts of the text
				if (link.length > 0) {
					if (action == MotionEvent.ACTION_UP) {
						link[0].onClick(widget);
					} else if (action == MotionEvent.ACTION_DOWN) {
						android.text.Selection.setSelection(buffer, buffer.getSpanStart(link[0]),
								buffer.getSpanEnd(link[0]));
					}

					return true;
				} else {
					android.text.Selection.removeSelection(buffer);
					return false;
				}
			}
			return false;
		}
	}
}
