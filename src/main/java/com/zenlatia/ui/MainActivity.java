/*
 * Runs the main screen: one fragment container (fragment_main) whose back stack entry names decide
 * the action bar, the Back behaviour and which screen is on top. Most navigation is driven by
 * events. onCreate registers the activity on the default EventBus, and its handlers react to
 * startup, access-feature selection, Back, offline and stay events; activity results, permission
 * answers and key presses are re-posted as events. onCreate also fills static state shared with
 * activity.MainActivity and other screens: fragment manager, current activity, toolbar, menu,
 * image sizes and the access features found in the layout. It finishes any earlier instance so
 * that one main screen holds that state at a time. Resource strings such as app_code,
 * preaccess_screen and has_action_bar_logo switch behaviour per build.
 */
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

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.app.Fragment;

import android.widget.EditText;
import android.app.DialogFragment;
import android.app.FragmentManager;
import com.zenlatia.Api;
import com.zenlatia.MainApp;
import com.zenlatia.R;
import com.zenlatia.Utils;
import com.zenlatia.layout.AccessFeatureItem;
import com.zenlatia.layout.CustomToolbarItem;
import com.zenlatia.model.BackStackFunction;
import com.zenlatia.model.User;
import com.zenlatia.model.UserSite;
import com.zenlatia.model.ScreenConfig;
import com.zenlatia.activity.PortalActivity;

import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import java.io.UnsupportedEncodingException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

import de.greenrobot.event.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.zenlatia.event.AccessFeatureSelectedEvent;
import com.zenlatia.event.ActivityResultEvent;
import com.zenlatia.activity.ChooseScreenFragment;
import android.support.v7.app.ActionBar;
import com.zenlatia.AvatarTransformation;
import com.zenlatia.event.BackPressedEvent;
import com.zenlatia.activity.SiteListFragment;
import com.zenlatia.event.ShowCurrentEvent;
import com.zenlatia.activity.EventLoginDialogFragment;
import com.zenlatia.activity.ExternalBookingFragment;
import com.zenlatia.activity.ExternalWebsiteFragment;
import com.zenlatia.activity.FidelityAccountFragment;
import com.zenlatia.event.HideStayBannerEvent;
import com.zenlatia.activity.ImageMainFragment;
import com.zenlatia.activity.LoginKeyFragment;
import com.zenlatia.exception.OfflineException;
import com.zenlatia.exception.UserNotRegisteredException;
import com.zenlatia.event.OfflineEvent;
import com.zenlatia.fragment.OfflineFragment;
import com.zenlatia.event.PermissionResultEvent;
import android.support.v4.content.ContextCompat;
import com.zenlatia.activity.PostStayFragment;
import android.support.v4.app.ActivityCompat;
import com.zenlatia.event.RefreshSitesEvent;
import com.zenlatia.activity.SearchTreeFragment;
import com.zenlatia.activity.SearchTextFragment;
import com.zenlatia.activity.SearchGeoFragment;
import com.zenlatia.event.ShowCarousselEvent;
import com.zenlatia.event.ShowEventsLoginEvent;
import com.zenlatia.activity.SiteAroundDialogFragment;
import com.zenlatia.event.ShowAroundEvent;
import com.zenlatia.activity.SiteCurrentDialogFragment;
import com.zenlatia.event.StartupEvent;
import com.zenlatia.commons.Animations;
import com.zenlatia.event.UserInfoEvent;
import com.zenlatia.activity.WelcomeSliderActivity;
import com.zenlatia.activity.ExternalActivity;
import android.util.Log;

public class MainActivity extends AppCompatActivity {
	/**
	 * Retrofit service taken from MainApp.apiService at the start of onCreate; the close-stay
	 * request in onCloseStayClicked goes through it.
	 */
	public Api.LuApi api;

	// Global state
	public static Activity currentActivity;
	/**
	 * Static so that event handlers and other screens reach the same manager; it is set in
	 * onCreate and mirrored into activity.MainActivity.fm, so it is null until the first onCreate
	 * has run.
	 */
	public static FragmentManager fragmentManager;

	/**
	 * Checked first by the BackPressedEvent handler. When allowsBack returns true the default
	 * pop-or-finish logic runs; when it returns false, handling falls through to the internalBack
	 * check instead of stopping.
	 */
	public interface BackPressGuard {
		boolean allowsBack();
	}
	public static BackPressGuard backPressGuard;
	public static BackStackFunction backStackFunction;

	public static DialogFragment dialogFragment;
	public static DialogFragment aroundSitesDialog;
	public static Toolbar toolbar;
    /**
     * Maps back stack entry names to action bar titles. onCreate replaces it with the pairs loaded
     * from the fragments_title_key and fragments_title_values arrays, and a name with no entry
     * looks up as null.
     */
    public static HashMap<String, String> fragmentTitles = new HashMap<>();
    /**
     * Stays null until onCreateOptionsMenu runs, and the UserInfoEvent handler does nothing while
     * it is null.
     */
    public static Menu optionsMenu = null;

	/**
	 * The booking-cancel menu item opens a screen only when this holds a non-empty URL; the empty
	 * default leaves that item inert.
	 */
	public static String bookingUrl = "";

	/**
	 * OR-ed into backConfirmed in updateActionBar, so when true the back arrow can show even on
	 * the pre-access screen; selecting an access feature resets it to false.
	 */
	public boolean backPressed = false;
	public View accessFeaturesView;

	/**
	 * Static and reset to false in onCreate, so the automatic poststay selection in the
	 * StartupEvent handler fires at most once per activity creation.
	 */
	public static boolean poststayShown = false;
	/**
	 * Its tag, "current" or "onsite", tells onCloseStayClicked whether closing also ends the stay
	 * on the server.
	 */
	public View currentStayBanner;
	public TextView backToText;
	public ImageButton closeButton;

	/**
	 * Get the MainActivity's FragmentManager.
	 * @return An instance of FragmentManager
	 */
	public static FragmentManager currentFragmentManager() {
		// Returns the static manager set in onCreate, so callers made before the first onCreate
		// get null.
		return fragmentManager;
	}

    private void updateToolbar() {
        // Registered as the back stack listener in onCreate, so every push or pop recomputes the
        // action bar from the new top entry.
        updateActionBar(getFragmentManager(), getSupportActionBar(), toolbar);
    }

    /**
	 * Handles clicks on the toolbar items
	 */
	private void onToolbarItemClick(final View view) {
        // The action string comes from the CustomToolbarItem set up in onCreateOptionsMenu; any
        // action other than the three below does nothing.
        switch (((CustomToolbarItem) view).getAction()) {
            case "popupMenu":
                // Show a popup menu
                PopupMenu popup = new PopupMenu(view.getContext(), view);
                // Each entry of menu_popup is routed to handleMenuItem, which picks the behaviour
                // by item id.
                popup.getMenuInflater().inflate(R.menu.menu_popup, popup.getMenu());
                popup.setOnMenuItemClickListener(this::handleMenuItem);
                popup.show();
                break;
            case "logout":
                // Clear user and logout
                MainApp.getCurrentUser().clearUser(currentActivity);
                break;
            case "showCarrousel":
                // Show the carrousel
                EventBus.getDefault().post(new ShowCarousselEvent());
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

	/**
	 * Returns true for every id, unknown ones included, so the popup always treats the click as
	 * consumed.
	 */
	private boolean handleMenuItem(android.view.MenuItem item) {
		switch (item.getItemId()) {
			case R.id.it_advisor:
				// Show an AlertDialog for advisor information
				android.support.v7.app.AlertDialog advisorDialog = new android.support.v7.app.AlertDialog.Builder(currentActivity, R.style.Theme_AlertDialog)
                        .setTitle(getString(R.string.label_settings_advisor))
                        .setMessage(Html.fromHtml(getString(R.string.label_menu_bw_advisor)))
                        .setPositiveButton(R.string.button_close, (dialog, id) -> {
                            dialog.dismiss();
                        })
                        .create();
				// The message TextView is looked up after show() because that is when the dialog's
				// views exist; the look-up returns the view that displays the HTML text.
				advisorDialog.show();

				// Make links clickable
				TextView msgTxt = advisorDialog.findViewById(android.R.id.message);
				// LinkMovementMethod makes the links inside the HTML message respond to taps
				// instead of being plain text.
				msgTxt.setMovementMethod(LinkMovementMethod.getInstance());
				msgTxt.setLinksClickable(true);

				break;

			case R.id.it_support:
				// Show an AlertDialog for support
				android.support.v7.app.AlertDialog supportDialog = new android.support.v7.app.AlertDialog.Builder(currentActivity, R.style.Theme_AlertDialog)
						.setTitle(getString(R.string.label_settings_support))
						.setMessage(Html.fromHtml(getString(R.string.label_menu_support)))
						.setPositiveButton(R.string.button_close, (dialog, id) -> {
							dialog.dismiss();
						})
						.create();
				supportDialog.show();

				// Make links clickable
				TextView supportText = supportDialog.findViewById(android.R.id.message);
				// Unlike the other dialogs, this one uses LinkTapMovementMethod, so only taps that
				// land on a link act and other text cannot be selected.
				supportText.setMovementMethod(LinkTapMovementMethod.getInstance());
				supportText.setClickable(true);
				supportText.setLongClickable(true);
				supportText.setLinksClickable(true);

				break;

			case R.id.it_legals:
				android.support.v7.app.AlertDialog legalsDialog = new android.support.v7.app.AlertDialog.Builder(currentActivity, R.style.Theme_AlertDialog)
                        .setTitle(getString(R.string.label_settings_legals))
                        .setMessage(Html.fromHtml(getString(R.string.label_menu_bw_legal_notive)))
                        .setPositiveButton(R.string.button_close, (dialog, id) -> {
                            dialog.dismiss();
                        })
                        .create();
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
				// Left empty when the package lookup throws, and the dialog then shows nothing
				// after the dash.
				String versionName = "";
				try {
					versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e) {}
				// The message's first line joins the platform SDK level and the version name with
				// a dash (SDK 33 and version 2.1 give "33-2.1"); the current user id ends the
				// message.
				android.support.v7.app.AlertDialog versionDialog = new android.support.v7.app.AlertDialog.Builder(currentActivity, R.style.Theme_AlertDialog)
						.setTitle(getString(R.string.label_settings_version))
						.setMessage("e-Concierge : " + Build.VERSION.SDK_INT +  "-" + versionName + "\n© Example Studio & Example Partner\n" + MainApp.getCurrentUser().getId())
						.setPositiveButton(R.string.button_close, (dialog, id) -> {
							dialog.dismiss();
						})
						.create();
				versionDialog.show();
				break;

			case R.id.it_share:
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				// The shared text is the store page address built from this app's own package
				// name, sent as plain text to whatever app the user picks.
				shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
				break;

			case R.id.clear_user:
				MainApp.getCurrentUser().clearUser(currentActivity);
				break;

			case R.id.it_booking_cancel:
				// A null or empty bookingUrl skips the whole branch, so nothing opens.
				if (bookingUrl != null && bookingUrl.length() > 0)
				{
					// Show the external booking portal
					Bundle bundle = new Bundle();
					bundle.putString("bookingUrl", bookingUrl);

					Fragment externalFragment = new ExternalBookingFragment();
					externalFragment.setArguments(bundle);

					// The entry name "externalBooking" is one that updateActionBar matches to show
					// a back arrow; commitAllowingStateLoss lets the commit run even after state
					// has been saved, at the cost of losing it if the activity is restored.
					getFragmentManager().beginTransaction()
						.setCustomAnimations(R.animator.left_to_right, R.animator.go_left, R.animator.go_right, R.animator.right_to_left)
						.replace(R.id.fragment_main, externalFragment)
						.addToBackStack("externalBooking")
						.commitAllowingStateLoss();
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
			if (Utils.isOnline(this)) {
				StartupEvent startupEvent = new StartupEvent();
				startupEvent.setSilent(true);
				EventBus.getDefault().post(startupEvent);
			} else {
				EventBus.getDefault().post(new OfflineEvent());
			}
		}
	}

	public static void startCurrentStayVisit(UserSite site, View view) {
		// Trims the key before starting the visit in "current" mode.
		MainApp.getCurrentUser().startVisit(currentActivity, site.getKey().trim(), "current");
	}

	private void handleCloseStayResponse(Object result) throws Exception {
		// A response holding a "logout" key counts as a closed stay and reloads the site list. Any
		// other response brings the banner back and shows the logout-failed message with "#1"
		// appended.
		if (new JSONObject(result.toString()).has("logout")) {
			User.userSites(false);
		} else {
			currentStayBanner.setVisibility(View.VISIBLE);
			Toast.makeText(MainActivity.this, getString(R.string.error_logout_failed) + "#1", Toast.LENGTH_LONG).show();
		}
	}

	private void onCloseStayClicked(View view) {
		// Hidden before the request is sent so the tap gets immediate feedback; the banner comes
		// back only through handleCloseStayResponse.
		currentStayBanner.setVisibility(View.GONE);
		// Only a banner tagged "current" ends the stay on the server; an "onsite" banner is just
		// hidden.
		if (currentStayBanner.getTag().equals("current")) {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("auth", MainApp.getCurrentUser().getAuth());
				// The body is the JSON object {"auth": ...} encoded as UTF-8 and sent with the
				// application/json type.
				TypedByteArray request = new TypedByteArray("application/json", jsonObject.toString().getBytes("UTF-8"));
				api.closeStay(request, new Callback<Response>() {
						@Override
						public void success(Response _result, Response response) {
							// The banner and toast changes are posted to the UI thread through
							// runOnUiThread.
							runOnUiThread(() -> {
								try {
									handleCloseStayResponse(Utils.responseToJSON(_result));
								} catch (Exception e) {
									// A parse failure or any other exception from handling the
									// response is reported to Crashlytics and the banner stays
									// hidden.
									Crashlytics.logException(e);
								}
							});
						}

						// A failed request does nothing here, so the banner stays hidden.
						@Override
						public void failure(RetrofitError error) {
						}
					});
			} catch (JSONException | UnsupportedEncodingException e) {
				e.printStackTrace();
				Crashlytics.logException(e);
			}
		}
	}

	/**
	 * Walks the view tree depth-first and stores each AccessFeatureItem in the user's map under
	 * its action. An item's own children are not searched, and two items with the same action
	 * leave the later one in the map.
	 */
	public void registerAccessFeatures(ViewGroup viewGroup) {
		int childCount = viewGroup.getChildCount();

		for (int i = 0; i < childCount; i++) {
			View child = viewGroup.getChildAt(i);

			if (child instanceof AccessFeatureItem) {
				AccessFeatureItem feature = (AccessFeatureItem) child;

				MainApp.getCurrentUser().accessFeatures.put(feature.getAction(), feature);
			} else if (child instanceof ViewGroup) {
				registerAccessFeatures((ViewGroup) child);
			}
		}
	}

	/**
	 * Opens the screen a notification points at. "external" launches ExternalActivity with
	 * link_external as "url"; other targets work inside the fragment container. csid and udid are
	 * logged and, when a fragment is opened, also kept as Crashlytics keys.
	 */
	public void openTarget(String target, String link_external, String csid, String udid) {
		if (target.equals("external")) {
			Crashlytics.log(Log.DEBUG, "Notification opened", csid + " " + udid);
			// An external link is not counted as an in-app notification open, so the keys are
			// cleared and "notification" is set to "false".
			Crashlytics.setString("csid", "");
			Crashlytics.setString("udid", "");
			Crashlytics.setString("notification", "false");
			Intent browserOpen = new Intent(currentActivity, ExternalActivity.class);
			browserOpen.putExtra("url", link_external);
			startActivity(browserOpen);
		} else {
			Fragment targetFragment = null;
			String fragmentTag = "";
			Crashlytics.log(Log.DEBUG, "Notification opened", csid + " " + udid);

			switch (target) {
				// "book" and "fidelity" only set a tag and leave targetFragment null, so no
				// transaction follows for them.
				case "book":
					fragmentTag = "bookingSearch";
					break;

				case "fidelity":
					fragmentTag = "membershipLogin";
					break;

				case "home":
                    // Go back to home
                    if (getCurrentFocus() != null) Utils.hideSoftKeyboard(MainActivity.this);
                    FragmentManager fm = currentFragmentManager();
                    // popBackStack() is asynchronous, so the count in the loop condition does not
                    // change while looping. With 4 entries the loop queues 3 pops and leaves only
                    // the bottom screen.
                    if (fm != null && fm.getBackStackEntryCount() > 1) {
                        for (int i = 0; i < fm.getBackStackEntryCount() - 1; ++i) {
                            fm.popBackStack();
                        }
                    }
					break;

				case "econcierge":
					targetFragment = new SearchTextFragment();
					fragmentTag = "searchText";
					break;

			}

            FragmentManager fm = currentFragmentManager();
			// Among the handled targets, only "econcierge" sets a fragment here.
			if (targetFragment != null) {
				// The notification ids are kept as Crashlytics keys only when the user has a
				// current site with a key; otherwise the keys are cleared.
				if (MainApp.getCurrentUser().siteCurrent != null && MainApp.getCurrentUser().siteCurrent.getKey() != null) {
					Crashlytics.setString("csid", csid);
					Crashlytics.setString("udid", udid);
					Crashlytics.setString("notification", "true");
				} else {
					Crashlytics.log(Log.DEBUG, "Notification opened", csid + " " + udid);
					Crashlytics.setString("csid", "");
					Crashlytics.setString("udid", "");
					Crashlytics.setString("notification", "false");
				}
				fm.beginTransaction()
						.setCustomAnimations(R.animator.left_to_right, R.animator.go_left, R.animator.go_right, R.animator.right_to_left)
						.replace(R.id.fragment_main, targetFragment)
						.addToBackStack(fragmentTag)
						.commitAllowingStateLoss();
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
		// The URI's path must start with "/key/" for a visit to begin.
		String path = data.getPath();

		// Regex to match Data path
		Pattern p = Pattern.compile("(/key/)(.*)");

		// matches() needs the whole path to fit. "/key/ABC" gives key "ABC" and "/key/ab/cd" gives
		// "ab/cd", while "/x/key/ABC" does not match and nothing happens.
		Matcher m = p.matcher(path);

		// If match, grab the key and start the visit
		if (m.matches()) {
			String key = m.group(2);

			// Starts a visit in "current" mode with the raw captured text; an empty capture from
			// "/key/" is passed on as "".
			MainApp.getCurrentUser().startVisit(this, key, "current");
		}
	}

	/**
	 * Update the Action Bar according to the current fragment and whether there are more than one
	 * feature.
	 * @param manager The FragmentManager
	 * @param supportAbMain The SupportActionBar
	 * @param toolbar The Toolbar
	 */
	public void updateActionBar(FragmentManager manager, ActionBar supportAbMain,
			Toolbar toolbar) {
        // Get the current fragment
        boolean backConfirmed = manager.getBackStackEntryCount() > 0 && !manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1).getName().equals("preaccess_screen") || backPressed;

		// Count active access features
		int activeFeatures = 0;
		// Only active items with a non-null action count. backConfirmed, computed above, is true
		// when the top entry exists and is not "preaccess_screen", or when backPressed is set.
		for (Map.Entry<String, AccessFeatureItem> entry : MainApp.getCurrentUser().accessFeatures.entrySet()) {
			if (entry.getValue().isActive() && entry.getValue().getAction() != null) {
				activeFeatures++;
			}
		}

		// Get the current Fragment and its title
		String name = (manager.getBackStackEntryCount() >= 1) ? manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1).getName() : "";
        // The top entry's name drives everything below; an empty back stack gives "".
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

        // Worked case: top entry "searchGeo" with two active features makes backConfirmed true and
        // "searchGeo" is in the list, so the back arrow and its mapped title show. With one active
        // feature, only "searchText" or a name containing "externalBooking" still gets the arrow.
        title = fragmentTitles.get(name);

        // If going back is possible and this is not the only access feature
        if (backConfirmed && (activeFeatures > 1 || name.equals("searchText") || name.contains("externalBooking"))) {
			// Names containing "membership" are back-enabled without being listed; a
			// back-confirmed name outside the list leaves the bar as it was.
			if (backFragmentsList.contains(name) || name.contains("membership")) {

				// Show the back button and the title
				if (manager.getBackStackEntryCount() > 0) {
					// The title is set only when the lookup produced text, so an empty title keeps
					// whatever the bar showed before.
					StringBuilder returnedTitle = new StringBuilder();
					returnedTitle.append(title);
					if (returnedTitle.length() > 0) {
						supportAbMain.setTitle(returnedTitle.toString());
					}

					supportAbMain.setDisplayShowTitleEnabled(true);
					// With a logo build, the custom logo view is turned off so the screen title
					// can show in its place.
					if (MainApp.getInstance().getResources().getString(R.string.has_action_bar_logo).equals("true")) {
						supportAbMain.setDisplayShowCustomEnabled(false);
					}
					supportAbMain.setDisplayHomeAsUpEnabled(true);
				} else if(MainApp.getInstance().getString(R.string.booking_engine).equals("true")){
					// Show the logo
					if (MainApp.getInstance().getResources().getString(R.string.has_action_bar_logo).equals("true")) {
						supportAbMain.setDisplayShowCustomEnabled(true);
						supportAbMain.setDisplayShowTitleEnabled(false);
					} else {
						supportAbMain.setTitle("");
					}
					// Hide the back button
					supportAbMain.setDisplayHomeAsUpEnabled(false);
				}

				// The title animation runs for every back-enabled screen except "externalWebsite".
				if (!name.equals("externalWebsite")) {
					Animations.showTextToolbar(toolbar, Animations.DIRECTION_UP);
				}
			}

			// Hide the back button and set the title
		} else {
			// Home state: the app title, or the custom logo view when has_action_bar_logo is
			// "true", and no back arrow.
			supportAbMain.setTitle(MainApp.getInstance().getString(R.string.main_activity_title));
			if (MainApp.getInstance().getResources().getString(R.string.has_action_bar_logo).equals("true")) {
				supportAbMain.setDisplayShowTitleEnabled(false);
				supportAbMain.setDisplayShowCustomEnabled(true);
			}
			supportAbMain.setDisplayHomeAsUpEnabled(false);
		}

		// Refresh the menu
		if (currentActivity != null && !currentActivity.isDestroyed()) currentActivity.invalidateOptionsMenu();
	}

    /**
     * Turns the banner into a "back to current stay" link. Tapping it starts a visit of the
     * current site, and its close button ends the stay through onCloseStayClicked.
     */
    public final void updateCurrentStayBanner() {
        currentStayBanner.setTag("current");
        UserSite site = MainApp.getCurrentUser().siteCurrent;

        // The label text depends on app_code: one value adds the site name in upper case, two
        // others upper-case the plain label, and every other value uses it as is.
        if(getString(R.string.app_code).equals("yooma")){
            backToText.setText(String.format("%s %s", getString(R.string.label_back_to), site.getName().toUpperCase()));
        } else if(getString(R.string.app_code).equals("riviera") || getString(R.string.app_code).equals("collectionrivage")){
            backToText.setText(getString(R.string.label_back_to).toUpperCase(Locale.ROOT));
        } else {
            backToText.setText(getString(R.string.label_back_to));
        }
        currentStayBanner.setVisibility(View.VISIBLE);
        // The site is captured when this method runs, so a later change to siteCurrent does not
        // affect an existing listener.
        currentStayBanner.setOnClickListener(
                view -> MainActivity.startCurrentStayVisit(site, view));

        closeButton.setOnClickListener(
                this::onCloseStayClicked);
    }

	/**
	 * For two app_code values, a touch that starts outside the focused EditText clears its focus
	 * and hides the soft keyboard.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// For some applications, dismiss keyboard when user taps anywhere
        // outside of the edit text field.
        if (getString(R.string.app_code).equals("domainedesormes") || getString(R.string.app_code).equals("tipiz")) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                View v = getCurrentFocus();
                if (v instanceof EditText) {
                    Rect outRect = new Rect();
                    v.getGlobalVisibleRect(outRect);
                    // Compares the raw touch point with the field's visible rectangle; only a
                    // press outside it hides the keyboard.
                    if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
                        v.clearFocus();
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            }
        }

		// The event is always passed on, so the tap still reaches whatever lies under it.
		return super.dispatchTouchEvent( event );
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Re-posted on the EventBus so that fragments and other subscribers receive the result.
		ActivityResultEvent activityResult = new ActivityResultEvent(requestCode, resultCode, data);
		EventBus.getDefault().post(activityResult);
	}

	@SuppressLint("CheckResult")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Taken before super.onCreate, so the service is already set if anything during the super
		// call uses it.
		api = MainApp.apiService;
		super.onCreate(savedInstanceState);
		// From Android 13 on, notifications need a runtime permission; the answer arrives in
		// onRequestPermissionsResult with request code 1024.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				// Request the permission to show push notification
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1024);
			}
		}
		// The program's User and screens reach the main screen, its fragments and home state through
		// activity.MainActivity's fields, and size the site images by Api's imgWidth and imgHeight
		fragmentManager = com.zenlatia.activity.MainActivity.fm = getFragmentManager();
		// Creates a User only when MainApp has none, so an existing user survives recreation of
		// the activity.
		if (MainApp.getCurrentUser() == null) MainApp.setUser(new User(this));
		// Rebuilt on every creation, so it always holds this instance's fragment manager.
		com.zenlatia.activity.MainActivity.homeScreen = new ScreenConfig(this, fragmentManager);
		if (com.zenlatia.activity.MainActivity.act != null) { // one main screen at a time
			EventBus.getDefault().unregister(com.zenlatia.activity.MainActivity.act);
			com.zenlatia.activity.MainActivity.act.finish();
		}
		// From here on, both static fields point at this instance, and onDestroy clears them only
		// while they still do.
		com.zenlatia.activity.MainActivity.act = com.zenlatia.activity.MainActivity.supportAct = this;
		// Rounds to a multiple of 50 pixels, so devices of close widths ask the server for the
		// same image size. Height is 190 dp converted to pixels and rounded the same way.
		Api.imgWidth = Math.round((Utils.getDeviceWidth(this) / 50)) * 50;
		Api.imgHeight = Math.round((Utils.dipToPixels(190, this) / 50)) * 50;
		// Must come after the static state above is set, because handlers read it as soon as
		// events arrive.
		EventBus.getDefault().register(this);
		Crashlytics.log(Log.DEBUG, "screen", "Home");


		//LOGGING Doorlock Application Events.

		try {
			if(Utils.isOnline(this)) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				JSONArray json = new JSONArray(prefs.getString("doorlockEvents", null));
			}
		} catch (JSONException | NullPointerException e) {
			Crashlytics.log(Log.DEBUG, "Doorlock Analytics", "No log in shared preferences");
		}


		// Check if the app was launched by a deep link
		Intent i = getIntent();
		String action = i.getAction();
		Uri data = i.getData();
		boolean isKeyDeepLink = Intent.ACTION_VIEW.equals(action);

		// The layout is inflated before any findViewById call below, which would otherwise return
		// null.
		setContentView(R.layout.main);
		getWindow().setBackgroundDrawable(null);
		// Resets the once-per-creation poststay flag.
		MainActivity.poststayShown = false;

		// Set the toolbar
		toolbar = com.zenlatia.activity.MainActivity.toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);

			// Builds with a logo show the ab_image_title custom view in place of the text title.
			if (getResources().getString(R.string.has_action_bar_logo).equals("true")){
				if (getSupportActionBar() != null) {
					getSupportActionBar().setCustomView(R.layout.ab_image_title);
					getSupportActionBar().setDisplayShowTitleEnabled(false);
					getSupportActionBar().setDisplayShowCustomEnabled(true);
				}
			}
		}

		// Set the currentStayBanner
        currentStayBanner = findViewById(R.id.current_stay_banner);
        // Banner views are kept in fields for updateCurrentStayBanner and the StartupEvent and
        // HideStayBannerEvent handlers.
        backToText = findViewById(R.id.text_back_to);
        closeButton = findViewById(R.id.close_btn);


		// Hide the toolbar unless it must always be shown
		if (getString(R.string.always_show_actionbar).equals("false")) {
			// With always_show_actionbar "false", the toolbar starts hidden.
			toolbar.setVisibility(View.GONE);
		}

		// Register access features
		LinearLayout accessFeatures = findViewById(R.id.accessFeatures);
		// The container may be missing from a given layout, and then no features are registered.
		if (accessFeatures != null) {
			registerAccessFeatures(accessFeatures);
		}
		// Kept so that the StartupEvent handler can show or hide the feature buttons.
		accessFeaturesView = accessFeatures;

		// Set here and again in onCreateOptionsMenu, so static users always see the latest
		// instance.
		currentActivity = this;
		// Loaded before the back stack listener is added, so the first toolbar update can find
		// titles.
		fragmentTitles = Utils.loadMapArray(this, R.array.fragments_title_key, R.array.fragments_title_values);

		// Setup fragment change listener
		fragmentManager.addOnBackStackChangedListener(this::updateToolbar);

		// An unregistered user is registered first. A registered user gets the site list only on a
		// fresh start (no saved state, empty back stack), so a recreated activity keeps the
		// screens it restored.
		if (!MainApp.getCurrentUser().isRegistered()) {
			MainApp.getCurrentUser().register(MainActivity.this);
		} else if ((savedInstanceState == null) && (fragmentManager.getBackStackEntryCount() == 0)
				&& (MainApp.getCurrentUser().isRegistered() || MainApp.getInstance().getString(R.string.auto_login).equals("false"))) {
			try {
				User.userSites(false);
				Crashlytics.setString("User id", MainApp.getCurrentUser().getId());
			} catch (UserNotRegisteredException e) {
				MainApp.getCurrentUser().register(MainActivity.this);
			}
		}

		// Initialise the push listener
		MainApp.getCurrentUser().registerGCM(this);

		// Check connectivity, as activity.MainActivity does
		try {
			// A failed connectivity check posts OfflineEvent, which replaces the back stack with
			// the offline screen.
			Utils.checkConnection(this);
		} catch (OfflineException e) {
			EventBus.getDefault().post(new OfflineEvent());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the Action bar menu
		getMenuInflater().inflate(R.menu.ab_menu, menu);
		optionsMenu = com.zenlatia.activity.MainActivity.abMenu = menu;
		currentActivity = this;

		// Set the listeners on the action items
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i) != null && menu.getItem(i).getActionView() instanceof CustomToolbarItem) {
				CustomToolbarItem item = (CustomToolbarItem) menu.getItem(i).getActionView();
				// Items whose action is "none" stay non-clickable; any other action goes to
				// onToolbarItemClick.
				if (!item.getAction().equals("none")) {
					item.setClickable(true);
					item.setOnClickListener(this::onToolbarItemClick);
				}
				// "At home" means an empty back stack or the pre-access screen on top; the item
				// decides from that flag whether it shows.
				boolean atHome = fragmentManager.getBackStackEntryCount() == 0 || (fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName().equals("preaccess_screen"));
				// For one app_code value every custom item stays visible regardless of position.
				if(getString(R.string.app_code).equals("riviera") && !getString(R.string.app_code).equals("collectionrivage")){
					menu.getItem(i).setVisible(true);
				} else {
					menu.getItem(i).setVisible(item.isVisible(atHome));
				}
			}
		}


		// The menu now exists, so user name and avatar can be filled in by the UserInfoEvent
		// handler.
		EventBus.getDefault().post(new UserInfoEvent());
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops event delivery so that no handler runs on a destroyed activity.
		EventBus.getDefault().unregister(this);
		// Clears the shared references only if this instance still owns them. A newer instance,
		// whose onCreate finished this one, keeps its own references.
		if (com.zenlatia.activity.MainActivity.act == this) currentActivity = com.zenlatia.activity.MainActivity.act = null;
	}

	/**
	 * Dismisses any open site dialog, hides the spinner and replaces the whole back stack with
	 * OfflineFragment under the entry "offline".
	 */
	public void onEventMainThread(OfflineEvent event) {
		if (dialogFragment != null && dialogFragment.isVisible()) {
			dialogFragment.dismiss();
		}

		findViewById(R.id.main_spinner).setVisibility(View.GONE);
		// Clearing first makes "offline" the only entry, so Back from it goes through the
		// BackPressedEvent rules for a single entry.
		Utils.clearFmBackStack(currentFragmentManager());
		currentFragmentManager().beginTransaction()
				.replace(R.id.fragment_main, new OfflineFragment())
				.addToBackStack("offline")
				.commitAllowingStateLoss();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handle hardware Back click
		if ((event != null) && (keyCode == KeyEvent.KEYCODE_BACK)) {
			// Back is not left to the system. It is turned into a BackPressedEvent, and the method
			// returns true for it; every other key, volume for example, goes to super.
			EventBus.getDefault().post(new BackPressedEvent());
		}

		// other keys (volume...) go on to the system
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

        // A notification launch carries a "target" extra; its ids become Crashlytics keys before
        // the target is opened.
        if (intent.getExtras() != null) {
            if (intent.getExtras().containsKey("target")) {
                Crashlytics.setString("notification", "true");
                Crashlytics.setString("csid", intent.getStringExtra("csid"));
                Crashlytics.setString("udid", intent.getStringExtra("udid"));
                openTarget(intent.getStringExtra("target"), intent.getStringExtra("link_external"), intent.getStringExtra("csid"), intent.getStringExtra("udid"));
            }
        }

		// Any data URI is treated as a possible key deep link; paths not under "/key/" are ignored
		// there.
		if(intent.getData() != null) {
			// Check if the app was launched by a deep link
			handleKeyDeepLink(intent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// The action bar's up arrow takes the same path as the hardware Back key.
		if (itemId == android.R.id.home) {
			// Simulate click on back button
			EventBus.getDefault().post(new BackPressedEvent());
		}

		// Returns true for every item, so selections never fall through to the default handling.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Re-posted on the EventBus so that fragments which asked for a permission receive the
		// answer.
		PermissionResultEvent permissionChange = new PermissionResultEvent(requestCode, permissions, grantResults);
		EventBus.getDefault().post(permissionChange);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The deep link is handled once: clearing the intent data afterwards keeps a later resume
		// from starting the visit again.
		if (this.getIntent().getData() != null) {
			Intent intent = getIntent();
			// Check if the app was launched by a deep link, once
			handleKeyDeepLink(intent);
			intent.setData(null);
		}

		// Refresh the startup state
		StartupEvent startupEvent = new StartupEvent();
		// A silent startup event only refreshes the stay banners; the handler returns before
		// choosing a screen or opening a notification target.
		startupEvent.setSilent(true);
		EventBus.getDefault().post(startupEvent);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	public void onEvent(RefreshSitesEvent event) {
		// Runs on the posting thread, being onEvent rather than onEventMainThread. The back stack
		// is emptied before the site list is requested again, and an unregistered user is
		// registered instead.
		Utils.clearFmBackStack(currentFragmentManager());
		try {
			User.userSites(false);
		} catch (UserNotRegisteredException e) {
			MainApp.getCurrentUser().register(MainActivity.this);
		}
	}

	public void onEvent(BackPressedEvent emptyEvent) {
		// The soft keyboard is hidden first, so it does not stay over the screen that comes back.
		if (currentActivity.getCurrentFocus() != null) Utils.hideSoftKeyboard(currentActivity);

		// Handle back button's screen logic according to the current fragment.
		if (backPressGuard != null &&
				backPressGuard.allowsBack()) {
			// With preaccess_screen "false" and one entry left, Back finishes the activity instead
			// of popping the last screen. Otherwise it pops the top entry, or finishes when that
			// entry is "preaccess_screen"; an empty stack does nothing.
			if (getString(R.string.preaccess_screen).equals("false") && currentFragmentManager().getBackStackEntryCount() == 1) {
                    finish();
			} else if (currentFragmentManager().getBackStackEntryCount() > 0) {
                // When the top entry is "loginPasswordOVH", finish() is called and the pop below
                // still runs.
                if(currentFragmentManager().getBackStackEntryAt(currentFragmentManager().getBackStackEntryCount() - 1).getName().equals("loginPasswordOVH")) {
                    finish();
                }
				if (!currentFragmentManager().getBackStackEntryAt(currentFragmentManager().getBackStackEntryCount() - 1).getName().equals("preaccess_screen")) {
					currentFragmentManager().popBackStack();
				} else {
					finish();
				}
			}
		}

		// Else let the registered back stack function decide
		else if ((com.zenlatia.activity.MainActivity.internalBack != null) ? com.zenlatia.activity.MainActivity.internalBack.call() :
				true) {
			// Same rules as the guarded branch. They run when there is no guard, or its allowsBack
			// returned false, and internalBack is null or its call() returns true.
			if (getString(R.string.preaccess_screen).equals("false") && currentFragmentManager().getBackStackEntryCount() == 1) {
				finish();
			} else if (currentFragmentManager().getBackStackEntryCount() > 0) {
                if(currentFragmentManager().getBackStackEntryAt(currentFragmentManager().getBackStackEntryCount() - 1).getName().equals("loginPasswordOVH")) {
                    finish();
                }
				if (!currentFragmentManager().getBackStackEntryAt(currentFragmentManager().getBackStackEntryCount() - 1).getName().equals("preaccess_screen")) {
					currentFragmentManager().popBackStack();
				} else {
					finish();
				}
			}
		}
	}

	public void onEventMainThread(ShowCarousselEvent emptyEvent) {
        // Only builds with display_carrousel "true" react; the welcome slider replaces this
        // activity, which is then finished.
        if (getString(R.string.display_carrousel).equals("true")) {
            Intent i = new Intent(this, WelcomeSliderActivity.class);
            currentActivity.startActivity(i);
            currentActivity.finish();
        }
	}

	public void onEventMainThread(UserInfoEvent event) {
		if (MainApp.getCurrentUser() != null && optionsMenu != null) {
			// The name view is filled only when show_user_name is "true" and the menu item has an
			// action view.
			if (getString(R.string.show_user_name).equals("true") && optionsMenu.findItem(R.id.user_name).getActionView() != null) {
				TextView tvUserName = optionsMenu.findItem(R.id.user_name).getActionView().findViewById(R.id.tvUserName);
				tvUserName.setText(MainApp.getCurrentUser().getName());
			}

            // Picasso loads the avatar asynchronously and applies AvatarTransformation before
            // showing it in the menu.
            if (MainApp.getCurrentUser().getAvatar() != null) {
                Picasso.with(this).load(MainApp.getCurrentUser().getAvatar()).transform(new AvatarTransformation()).into((ImageView) optionsMenu.findItem(R.id.user_avatar).getActionView().findViewById(R.id.ivUserAvatar));
            }
			// The avatar item is visible only when the user has a name.
			optionsMenu.findItem(R.id.user_avatar).setVisible(MainApp.getCurrentUser().getName() != null);
		}
	}

	public void onEventMainThread(HideStayBannerEvent emptyEvent) {
		// Hides the banner whatever its tag.
		currentStayBanner.setVisibility(View.GONE);
	}

    /**
     * Runs for every StartupEvent. It first updates the stay state, then, for non-silent events
     * only, picks the first screen and opens any pending notification target.
     */
    public void onEventMainThread(StartupEvent configEvent) {
		// Display the proper status banner
        UserSite site = MainApp.getCurrentUser().siteCurrent;
        // A current site with a key matters only when the fragment state has not been saved; after
        // state is saved, transactions are avoided.
        if (site != null && site.getKey() != null) {
            String siteKey = MainApp.getCurrentUser().siteCurrent.getKey();
			if (!currentFragmentManager().isStateSaved()) {
                String userId = null;
                // While PortalActivity.hasLoggedOut is false, a non-empty key starts the current
                // visit and the method returns, skipping everything below.
                if (!PortalActivity.hasLoggedOut && userId==null) {
                    if (!siteKey.equals("")) { MainApp.getCurrentUser().startVisit(this, siteKey, "current"); return; }
                } else {
                    // After a logout, ShowCurrentEvent shows the banner or the current-site dialog
                    // instead.
                    EventBus.getDefault().post(new ShowCurrentEvent());
                }
			}
		}
		// A site the user is on also shows the around-sites screen, and the banner is tagged
		// "onsite" so closing it only hides it.
		if (MainApp.getCurrentUser().siteOnSite != null && MainApp.getCurrentUser().siteOnSite.getKey() != null) {
			EventBus.getDefault().post(new ShowAroundEvent());
			currentStayBanner.setTag("onsite");
			backToText.setText(getString(R.string.label_go_to));
			currentStayBanner.setVisibility(View.VISIBLE);
		}

		// Silent events, such as the one onResume posts, stop here.
		if (configEvent.isSilent()) return;

		// Check which application the code corresponds to display welcome fragment
		if (getString(R.string.preaccess_screen).equals("true")) {
			// With a pre-access screen, the spinner is hidden and ChooseScreenFragment is pushed
			// as "preaccess_screen", the name that the Back and toolbar logic treat as home.
			findViewById(R.id.main_spinner).setVisibility(View.GONE);

			Fragment preaccessFragement;
			boolean usesCustomScreen = getString(R.string.app_code).equals("homair");
			boolean usesSharedScreen = getString(R.string.app_code).equals("balcons");
			boolean usesAlternateScreen = getString(R.string.app_code).equals("glb");
            boolean alsoUsesSharedScreen = getString(R.string.app_code).equals("domainedesormes");

			if (usesCustomScreen)
                preaccessFragement = new ChooseScreenFragment();
            else if (usesSharedScreen || alsoUsesSharedScreen)
                preaccessFragement = new ChooseScreenFragment();
			else if (usesAlternateScreen)
                preaccessFragement = new ChooseScreenFragment();
            else
                preaccessFragement = new ChooseScreenFragment();

			// The "preaccess_screen" entry name is what onCreateOptionsMenu's home check and the
			// Back handler look for.
			currentFragmentManager().beginTransaction()
					.replace(R.id.fragment_main, preaccessFragement)
					.setCustomAnimations(R.animator.left_to_right, R.animator.go_left, R.animator.go_right, R.animator.right_to_left)
					.addToBackStack("preaccess_screen").commitAllowingStateLoss();
		} else {
			// Poststay applies when the map has an active "poststay" feature whose extras hold
			// "visited+key" as true.
			Boolean poststay = MainApp.getCurrentUser().accessFeatures.containsKey("poststay") && MainApp.getCurrentUser().accessFeatures.get("poststay").isActive() && MainApp.getCurrentUser().accessFeatures.get("poststay").getExtras().getBoolean("visited+key", false);
			int count = 0;
			String accessFeature = "";
			// Each feature is invalidated so it redraws. Active entries are counted, and
			// accessFeature ends on the key of the last one counted; with exactly one, that is the
			// only active feature.
			for (Map.Entry<String, AccessFeatureItem> entry : MainApp.getCurrentUser().accessFeatures.entrySet()) {
				entry.getValue().invalidate();
				if ((entry.getValue().isActive() && entry.getKey() != null) && ((accessFeature == null) || !accessFeature.equals(entry.getKey()))) {
					count++;
					accessFeature = entry.getKey();
				}
			}

			// Only show the buttons if there is more than one
			if (count > 1) {
				// The button bar shows only when there is a choice between features.
				accessFeaturesView.setVisibility(View.VISIBLE);
			}

			// Show the preaccess screen when no single feature applies
			if (count != 1 && !poststay && Utils.isNewDesign()) {
                // Several features or none, no poststay and the new design together lead to the
                // pre-access screen, so the user picks there.
                currentFragmentManager().beginTransaction()
                        .replace(R.id.fragment_main, new ChooseScreenFragment())
                        .setCustomAnimations(R.animator.left_to_right, R.animator.go_left, R.animator.go_right, R.animator.right_to_left)
                        .addToBackStack("preaccess_screen").commitAllowingStateLoss();
            }

            // If there is exactly one feature, simulate a click on it
			if (count == 1) {
				// One active feature, "searchText" for example, hides the bar and posts
				// AccessFeatureSelectedEvent("searchText"), as if that button were tapped.
				accessFeaturesView.setVisibility(View.GONE);
				EventBus.getDefault().post(new AccessFeatureSelectedEvent(accessFeature));
			} else if (poststay) {
                accessFeaturesView.setVisibility(View.GONE);
                // poststayShown keeps a later non-silent startup from opening poststay a second
                // time.
                if (!poststayShown) {
					poststayShown = true;
					EventBus.getDefault().post(new AccessFeatureSelectedEvent("poststay"));
				}
			}
		}

		// A target from the launching intent is opened here, and not in onCreate.
		if (this.getIntent().getExtras() != null) {
			if (this.getIntent().getExtras().containsKey("target")) {
				Crashlytics.setString("notification", "true");
				Crashlytics.setString("csid", this.getIntent().getStringExtra("csid"));
				Crashlytics.setString("udid", this.getIntent().getStringExtra("udid"));
				openTarget(this.getIntent().getStringExtra("target"), this.getIntent().getStringExtra("link_external"), this.getIntent().getStringExtra("csid"), this.getIntent().getStringExtra("udid"));
				// Removing target and link_external keeps the next startup event from opening the
				// same target again; csid and udid stay in the extras.
				this.getIntent().removeExtra("target");
				this.getIntent().removeExtra("link_external");
			}
		}

	}

	public void onEvent(AccessFeatureSelectedEvent accessFeatureSelection) {
        // Runs on the posting thread. The feature name picks the fragment and is also its tag and
        // back stack entry name; many names produce no fragment and only update selection and
        // spinner.
        final String fragmentTag = accessFeatureSelection.getFeature();
        Fragment fragment = null;

		// Select the selected button
		for(Map.Entry<String, AccessFeatureItem> entry : MainApp.getCurrentUser().accessFeatures.entrySet()) {
			// The matching button is marked selected and all others deselected; an entry with a
			// null key counts as selected too.
			entry.getValue().setSelected((entry.getKey() == null || fragmentTag.equals(entry.getKey())));
		}

		// Reset backPressed
		backPressed = false;

		// Hide main spinner
		findViewById(R.id.main_spinner).setVisibility(View.GONE);

		// Show the proper fragment according to the button that was pressed
		switch (fragmentTag) {
			case "homePage":
				// Removes "loginPasswordOVH" and every entry above it before the home image screen
				// is pushed.
				currentFragmentManager().popBackStack("loginPasswordOVH", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fragment = new ImageMainFragment();
				break;
			case "preOnlineCheckin":
				break;
			case "onlineCheckin":
				break;
			case "eventsLogin":
				fragment = new EventLoginDialogFragment();
				break;
			case "createAccount":
				break;
			case "loginKeyNew":
				fragment = new LoginKeyFragment();
				break;
			case "searchText":
				fragment = new SearchTextFragment();
				break;
			case "searchTextNew":
				fragment = new SearchTextFragment();
				break;
            case "searchTextGeoFull":
                fragment = new SearchTextFragment();
                break;
			case "searchGeo":
				fragment = new SearchGeoFragment();
				break;
			case "searchTree":
				fragment = new SearchTreeFragment();
				// The search tree is handed to the fragment as its string form, and only when the
				// user has one.
				if (MainApp.getCurrentUser().searchTree != null) {
					Bundle bundle = new Bundle();
					bundle.putString("tree", MainApp.getCurrentUser().searchTree.toString());
					fragment.setArguments(bundle);
				}
				break;
			case "membershipLogin":
				Crashlytics.log(Log.DEBUG, "screen", "Login Membership");
				break;
            case "registerWithPartner":
                break;
			case "verifyAccount":
				break;
            case "registerConfirmCode":
                break;
			case "loginKey":
				fragment = new LoginKeyFragment();
				break;
			case "loginPasswordCreation":
				break;
			case "loginKeyArrival":
				fragment = new LoginKeyFragment();
				break;
            case "loginPasswordOVH":
                break;
			case "sitesList":
				Bundle arguments = new Bundle();
				// The list screen receives the feature name it was opened for.
				arguments.putString("accessFeature", accessFeatureSelection.getFeature());
				fragment = new SiteListFragment();
				fragment.setArguments(arguments);
				break;
			case "sitesListRiviera":
				fragment = new SiteListFragment();
				break;
			case "sitesListAloa":
				fragment = new SiteListFragment();
				break;
			case "bookingSearch":
				Crashlytics.log(Log.DEBUG, "screen", "Booking Search");
				break;
		    case "sitesListBooking":
                Bundle bookingArguments = new Bundle();
				// Same list screen, with booking set to true so it can act as a booking list.
				bookingArguments.putBoolean("booking", true);
				bookingArguments.putString("accessFeature", accessFeatureSelection.getFeature());
				fragment = new SiteListFragment();
                fragment.setArguments(bookingArguments);
				break;
			case "poststay":
				fragment = new PostStayFragment();
				break;
			case "fidelityAccount":
				fragment = new FidelityAccountFragment();
				break;
			case "userLogin":
				break;
			case "externalBooking":
				fragment = new ExternalBookingFragment();
				break;
			case "externalLink":
                fragment = new ExternalWebsiteFragment();
                // External links forward the event's own arguments to the website fragment
                // unchanged.
                fragment.setArguments(accessFeatureSelection.getArguments());
                break;
			case "travelPortal":
				break;
			case "loginPassword":
				break;
			default:
				break;
		}

		FragmentManager fm = currentFragmentManager();

        // Don't reopen the fragment if it is already on top
		if (fragment != null) {
			// The fragment is not pushed again when its tag is already on top. Selecting
			// "searchGeo" while "searchGeo" is showing commits nothing.
			if (fm.getBackStackEntryCount() == 0 || (!fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName().equals(fragmentTag))) {
				fm.beginTransaction()
						.setCustomAnimations(R.animator.left_to_right, R.animator.go_left, R.animator.go_right, R.animator.right_to_left)
						.replace(R.id.fragment_main, fragment, fragmentTag)
						.addToBackStack(fragmentTag)
						.commitAllowingStateLoss();
			}
		}
	}

	public void onEventMainThread(ShowCurrentEvent currentSiteEvent) {
		// An earlier site dialog is dismissed so that two do not stack.
		if (dialogFragment != null && dialogFragment.isVisible()) {
			dialogFragment.dismiss();
		}

		// Only show a site dialog if the hotel searching is not in the foreground
		if (!currentFragmentManager().isStateSaved()) {
			String userId = null;
			// Before a logout, a non-empty current key starts the visit directly; this path
			// assumes siteCurrent is set.
			if (!PortalActivity.hasLoggedOut && userId==null) {
				String siteKey = MainApp.getCurrentUser().siteCurrent.getKey();
				if (!siteKey.equals("")) { MainApp.getCurrentUser().startVisit(this, siteKey, "current"); }
			} else {
				// After a logout, some app_code values show the back-to-stay banner, and all other
				// builds show SiteCurrentDialogFragment.
				if(getString(R.string.app_code).equals("balcons") || getString(R.string.app_code).equals("riviera") || getString(R.string.app_code).equals("collectionrivage") || (getString(R.string.app_code).equals("yooma") && userId==null)) {
					updateCurrentStayBanner();
				} else {
					// Kept in the static field so that the next ShowCurrentEvent or OfflineEvent
					// can dismiss it.
					dialogFragment = new SiteCurrentDialogFragment();
					// On a phone the program's stay dialogs are screens of their own
					if (Utils.isTablet(this)) currentFragmentManager().beginTransaction()
							.add(dialogFragment, "sitesCurrent")
							.commitAllowingStateLoss();
					else currentFragmentManager().beginTransaction().replace(R.id.fragment_main, dialogFragment).addToBackStack("sitesCurrent").commitAllowingStateLoss();
				}
			}
		}
	}

	/**
	 * Replaces any visible around-sites dialog with a fresh one; this is skipped once fragment
	 * state is saved.
	 */
	public void onEventMainThread(ShowAroundEvent aroudSitesEvent) {
		// Dismiss all around dialogs
		if (aroundSitesDialog != null && aroundSitesDialog.isVisible()) {
			aroundSitesDialog.dismiss();
		}

		if (!currentFragmentManager().isStateSaved()) {
			aroundSitesDialog = new SiteAroundDialogFragment();
			// Tablets show it as a floating dialog, while phones show it as a full screen in
			// fragment_main with a "sitesAround" back stack entry.
			if (Utils.isTablet(this)) aroundSitesDialog.show(currentFragmentManager().beginTransaction(),
                    "sitesAround");
			else currentFragmentManager().beginTransaction().replace(R.id.fragment_main, aroundSitesDialog).addToBackStack("sitesAround").commitAllowingStateLoss();
		}
	}

    public void onEventMainThread(ShowEventsLoginEvent event) {
		if (!currentFragmentManager().isStateSaved()) {
			Fragment eventsLoginFragment = new EventLoginDialogFragment();
		}
	}

	/**
	 * MovementMethod that handles taps on links without allowing arbitrary selection
	 */
	public static class LinkTapMovementMethod extends android.text.method.BaseMovementMethod {
		/**
		 * Created on first use by getInstance and shared by every TextView that uses it.
		 */
		public static LinkTapMovementMethod instance;

		@Override
		public boolean canSelectArbitrarily() {
			// Rules out free text selection, so only whole links can be highlighted.
			return false;
		}

		@Override
		public void initialize(TextView widget, Spannable text) {
			// Clears any selection left in the text when the method is attached to a view.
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

			// Only press and release are handled; moves, cancels and other actions return false at
			// the end.
			int action = event.getActionMasked();
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
				int x = (int) event.getX();
				int y = (int) event.getY();

				// Turns view coordinates into text layout coordinates: padding is removed and
				// scroll added, so a tap at x=40 with 16 px left padding and no scroll maps to
				// x=24.
				x -= widget.getTotalPaddingLeft();
				y -= widget.getTotalPaddingTop();

				x += widget.getScrollX();
				y += widget.getScrollY();

				Layout layout = widget.getLayout();
				// The line comes from the vertical position, then the character offset on that
				// line from the horizontal one.
				int line = layout.getLineForVertical(y);
				int off = layout.getOffsetForHorizontal(line, x);

				// Finds the clickable spans covering the tapped character; the first one is used.
				ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

				// Do not accept clicks on empty parts of the text
				if (link.length > 0) {
					if (action == MotionEvent.ACTION_UP) {
						// The click fires on release. On press the link is only selected, which
						// highlights it while the finger is down.
						link[0].onClick(widget);
					} else if (action == MotionEvent.ACTION_DOWN) {
						android.text.Selection.setSelection(buffer, buffer.getSpanStart(link[0]),
								buffer.getSpanEnd(link[0]));
					}

					return true;
				} else {
					// A tap outside any link drops the highlight and returns false, so the
					// TextView can handle the touch itself.
					android.text.Selection.removeSelection(buffer);
					return false;
				}
			}
			return false;
		}
	}
}
