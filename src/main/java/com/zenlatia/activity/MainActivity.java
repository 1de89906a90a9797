/*
 * Hosts the main screen. On creation it makes sure a current user exists, sets up the toolbar,
 * derives image sizes, registers on the EventBus and stores itself in static fields so static
 * helpers can reach the fragment manager, action bar and menu. Navigation is driven by events:
 * Show*Event handlers replace the main fragment (on tablets, a dialog), BackPressedEvent pops the
 * back stack, and OfflineEvent swaps in an offline screen. A back-stack listener keyed on the top
 * entry's name sets the title, the up arrow and the visibility of menu items 0 to 2.
 * onCreateOptionsMenu binds the action views that updateActionBar fills with the user's name and
 * avatar.
 */
package com.zenlatia.activity;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zenlatia.Api;
import com.zenlatia.ImageHelper;
import com.zenlatia.MainApp;
import com.zenlatia.R;
import com.zenlatia.Utils;
import com.zenlatia.commons.Animations;
import com.zenlatia.commons.Beacons;
import com.zenlatia.event.BackPressedEvent;
import com.zenlatia.event.OfflineEvent;
import com.zenlatia.event.ShowAroundEvent;
import com.zenlatia.event.ShowCarousselEvent;
import com.zenlatia.event.ShowCurrentEvent;
import com.zenlatia.event.ShowIntroScreenEvent;
import com.zenlatia.event.StartupEvent;
import com.zenlatia.exception.OfflineException;
import com.zenlatia.exception.UserNotRegisteredException;
import com.zenlatia.fragment.OfflineFragment;
import com.zenlatia.model.BackStackFunction;
import com.zenlatia.model.ScreenConfig;
import com.zenlatia.model.User;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

public class MainActivity extends AppCompatActivity {
    /**
     * Set true in onPause and false in onResume.
     */
    public static boolean isBackground = false;

    /**
     * Every onPause sets this, so the next onResume reloads the user's sites. The tablet intent
     * path in onCreate clears it to skip that reload.
     */
    public static boolean needRefresh = false;
    /**
     * Tablet-only dialog for current or around sites. The show handlers dismiss a visible one
     * before creating the next, so only one is open at a time.
     */
    private static DialogFragment currentDialogFragment;
    /**
     * Maps a back-stack entry name to a toolbar title. onCreate replaces it with pairs loaded from
     * two parallel string arrays.
     */
    private static HashMap<String, String> fragmentTitles = new HashMap<String, String >();
    public static Toolbar toolbar;

    public static String l_key, l_expires, l_avatar;

    /**
     * These three always point at the most recent instance. A new onCreate finishes the previous
     * one, and onDestroy nulls act only while it still points at the destroyed instance.
     */
    public static FragmentManager fm;
    public static Activity act;
    public static AppCompatActivity supportAct;

    /**
     * Menu from the latest onCreateOptionsMenu. The back-stack listener addresses its items by
     * position 0, 1 and 2, so the item order in the menu resource matters.
     */
    public static Menu abMenu;
    public static TextView abUser, abDirectUserLogout;
    public static ImageView abUserAvatar;
    public static LinearLayout abShowCaroussel;
    /**
     * When set, its call() result decides whether a back press goes on to pop or finish.
     * updateDisplayScreen resets it to null.
     */
    public static BackStackFunction internalBack;

    public static ScreenConfig homeScreen;
    public static Boolean isMenuVisible;
    /**
     * Held in a static field because Picasso keeps only a weak reference to a Target, and a local
     * one could be collected before the avatar arrives.
     */
    private static Target target;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come first: registration, beacons and updateActionBar all dereference the current
        // user without a null check.
        if(MainApp.getCurrentUser() == null) MainApp.setUser(new User(this));

        Utils.logCrashlytics(this);
        Utils.blockOrientation(this);

        // Registered before checkConnection below, so an OfflineEvent posted from its catch
        // reaches onEventMainThread.
        EventBus.getDefault().register(this);

        setContentView(R.layout.main);

        // Drops the window background so only the layout is drawn beneath the fragments.
        getWindow().setBackgroundDrawable(null);

        if(getResources().getString(R.string.use_adm).equals("true")) Utils.startKioskMode(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            if( getResources().getString(R.string.has_action_bar_logo).equals("true") && getSupportActionBar() != null ){
                getSupportActionBar().setCustomView(R.layout.ab_image_title);
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                getSupportActionBar().setDisplayShowCustomEnabled(true);
            }
        }

        // check if need hide Toolbar
        if(getString(R.string.always_show_actionbar).equals("false")){
            toolbar.setVisibility(View.GONE);
        }

        // Device width rounded to a multiple of 50 for image requests.
        Api.imgWidth = Math.round((Utils.getDeviceWidth(this) / 50)) * 50;
        // 190dp converted to pixels and rounded to a multiple of 50. At density 2: 380 px, 380/50
        // = 7.6, rounds to 8, giving 400.
        Api.imgHeight = Math.round((Utils.dipToPixels(190, this) / 50)) * 50;

        // Set context and fm
        homeScreen = new ScreenConfig(this,getFragmentManager());
        fm = getFragmentManager();
        // The previous instance is unregistered before it is finished, so from here on events
        // reach only this one.
        if (act != null) { // one main screen at a time
            EventBus.getDefault().unregister(act);
            act.finish();
        }
        act = this;
        supportAct = this;

        fragmentTitles = Utils.loadMapArray(this,R.array.fragments_title_key,R.array.fragments_title_values);// containing titles for each fragments

        // Not-yet-registered users register now. onResume also registers when a refresh throws
        // UserNotRegisteredException.
        if (!MainApp.getCurrentUser().isRegistered()) {
            MainApp.getCurrentUser().register(this);
        }
        Api.checkUpdates(this);
        // Called for its effect only; the return value is ignored. It runs before Beacons.start,
        // and onResume repeats the pair whenever the user's beacon manager is null.
        MainApp.getCurrentUser().getBeaconsManager();
        Beacons.start(false, this);

        // Check connectivity & show site manager
        try {
            if(MainApp.getInstance().getString(R.string.app_code).equals("seh")){
                Animations.removeLogo(toolbar);
                act.findViewById(R.id.llRainbowColors).setVisibility(View.VISIBLE);
            }

            // When this throws OfflineException, the back-stack listener below is never installed
            // and OfflineEvent is posted instead.
            Utils.checkConnection(this);

            // Runs after every back-stack change and looks only at the name of the top entry. An
            // empty back stack changes nothing.
            fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                public void onBackStackChanged() {
                    if (fm.getBackStackEntryCount()>0) {
                        String currentFragment = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();

                        // These names get the inner-screen treatment: a title, an up arrow above
                        // the root, and the text-toolbar animation.
                        if (currentFragment.equals("searchGeo") || currentFragment.equals("searchTree") || currentFragment.equals("searchText") || currentFragment.equals("loginKey") || currentFragment.equals("sitesList") || currentFragment.equals("postStay") || currentFragment.equals("fidelityAccount") || currentFragment.equals("externalBooking") || currentFragment.equals("externalWebsite") || currentFragment.equals("enterPortal")) {

                            // Hide LOGO animation
                            if(!currentFragment.equals("enterPortal") && MainApp.getInstance().getString(R.string.app_code).equals("seh")){
                                Animations.removeLogo(toolbar);
                                act.findViewById(R.id.llRainbowColors).setVisibility(View.VISIBLE);
                            }

                            // More than one entry means this screen sits above a root entry. It
                            // gets its mapped title and an up arrow, and menu items are hidden on
                            // phones.
                            if (fm.getBackStackEntryCount() > 1) {
                                StringBuilder actionBarTitle = new StringBuilder();
                                actionBarTitle.append(fragmentTitles.get(currentFragment));

                                if(actionBarTitle.length() > 0) getSupportActionBar().setTitle(actionBarTitle.toString());
                                getSupportActionBar().setDisplayShowTitleEnabled(true);
                                //if user active, check the separated logo with title int the action bar usecase
                                if( getResources().getString(R.string.has_action_bar_logo).equals("true") ) getSupportActionBar().setDisplayShowCustomEnabled(false);
                                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                                if(!Utils.isTablet) {
                                    // Saves the visibility of item 0 before hiding it, so
                                    // returning to the root can restore it. isMenuVisible stays
                                    // null until the first deeper navigation or updateActionBar
                                    // shows the user, and restores are skipped while it is null.
                                    isMenuVisible = abMenu.getItem(0).isVisible();
                                    abMenu.getItem(0).setVisible(false);
                                    // With direct logout, item 1 keeps its visibility and only
                                    // item 2 is hidden. Otherwise items 1 and 2 are both hidden.
                                    if( act.getString(R.string.direct_user_logout).equals("true") ){
                                        abMenu.getItem(2).setVisible(false);
                                    }else{
                                        abMenu.getItem(1).setVisible(false);
                                        abMenu.getItem(2).setVisible(false);
                                    }
                                }
                            } else { // ONLY ROOT
                                // Update toolbar
                                if(!Utils.isTablet) {
                                    // A listed screen that is the only entry is treated as the
                                    // root, and the item visibility saved when going deeper is
                                    // restored.
                                    if (act.getString(R.string.direct_user_logout).equals("true")) {
                                        abMenu.getItem(2).setVisible(false);
                                    } else {
                                        if (isMenuVisible != null) {
                                            abMenu.getItem(0).setVisible(isMenuVisible);
                                            abMenu.getItem(1).setVisible(isMenuVisible);
                                        }
                                    }
                                }

                                // Checked after the direct-logout hide above, so an enabled
                                // carrousel still shows item 2.
                                if (getString(R.string.display_carrousel).equals("true")) abMenu.getItem(2).setVisible(true);

                                // With a booking engine, the root shows either the logo view or an
                                // empty title, and never an up arrow.
                                if (getString(R.string.booking_engine).equals("true")) {
                                    if( getResources().getString(R.string.has_action_bar_logo).equals("true") ){
                                        getSupportActionBar().setDisplayShowCustomEnabled(true);
                                        getSupportActionBar().setDisplayShowTitleEnabled(false);
                                    } else{
                                        getSupportActionBar().setTitle("");
                                    }
                                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                                }
                            }

                            // Every listed screen except externalWebsite gets the upward text
                            // animation.
                            if(currentFragment.equals("externalWebsite")==false) Animations.showTextToolbar(toolbar, Animations.DIRECTION_UP);
                        } else { // Fragments outside the list above
                            // Any other screen gets the default title and no up arrow.
                            getSupportActionBar().setTitle(getString(R.string.main_activity_title));
                            //if user active, check the separated logo with title int the action bar usecase
                            if(getResources().getString(R.string.has_action_bar_logo).equals("true") ){
                                getSupportActionBar().setDisplayShowTitleEnabled(false);
                                getSupportActionBar().setDisplayShowCustomEnabled(true);
                            }
                            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

                            if(!Utils.isTablet) {
                                if (act.getString(R.string.direct_user_logout).equals("true")) {
                                    // Guarded by size, unlike the listed-screen branch, so a menu
                                    // with fewer than three items is left alone here.
                                    if (abMenu.size() > 2) abMenu.getItem(2).setVisible(true);
                                } else {
                                    if (isMenuVisible != null) {
                                        abMenu.getItem(0).setVisible(isMenuVisible);
                                        abMenu.getItem(1).setVisible(isMenuVisible);
                                    }
                                }
                            }

                            if (getResources().getString(R.string.display_carrousel).equals("true") && abMenu != null) abMenu.getItem(2).setVisible(true);

                            // Look up the toolbar's LinearLayout children
                            for(int i = 0; i < toolbar.getChildCount(); i++){
                                if(toolbar.getChildAt(i).getClass().getName().equals("android.widget.LinearLayout")){
                                    LinearLayout linearLayout = (LinearLayout) toolbar.getChildAt(i);
                                }
                            }
                        }

                        // Update the current choice of the home screen
                        if (act != null) {
                            // Reached for every non-empty back stack, listed or not, so the home
                            // screen's current choice follows the top entry.
                            getHomeScreen().updateCurrentChoice(act, currentFragment);
                        }
                    }
                }
            });

        } catch (OfflineException exception) {
            EventBus.getDefault().post(new OfflineEvent());
        }

        // Add chooseScreen for tablet
        if(Utils.isTablet(act)){
            ChooseScreenFragment csf = new ChooseScreenFragment();

            // For the "seh" app code, a screenToShow extra from the launching intent is forwarded
            // to the fragment as an argument.
            if(MainApp.getInstance().getResources().getString(R.string.app_code).equals("seh") && getIntent().hasExtra("screenToShow")){
                // Force non refresh on SiteFragment
                needRefresh = false;

                Bundle bundle = new Bundle();
                bundle.putString("screenToShow", getIntent().getStringExtra("screenToShow"));
                csf.setArguments(bundle);
            }

            // commitAllowingStateLoss lets the transaction run even after state was saved; it is
            // then not restored with the activity.
            fm.beginTransaction()
                    .setCustomAnimations(R.animator.left_to_right, R.animator.go_left, R.animator.go_right, R.animator.right_to_left)
                    .add(R.id.fragment_menu, csf).commitAllowingStateLoss();
        }
    }

    /**
     * Clears the back stack and hides the action bar, leaving OfflineFragment as the only entry,
     * named "offline". Runs on the main thread: a failed server call posts it from its own thread.
     */
    public void onEventMainThread(OfflineEvent event) {
        Utils.clearFmBackStack(fm);
        getHomeScreen().hideSpinner(this); // Hide everything
        getSupportActionBar().hide();
        // OfflineFragment becomes the single "offline" entry. Since the count is then 1, the next
        // back press finishes the activity instead of popping.
        fm.beginTransaction().replace(R.id.fragment_main, new OfflineFragment()).addToBackStack("offline").commitAllowingStateLoss();
    }

    /**
     * Delivered on the posting thread. onKeyDown and onOptionsItemSelected post it from the main
     * thread.
     */
    public void onEvent(BackPressedEvent event) {
        Boolean propagated = true;

        // Check if the back has been overrided
        if(internalBack != null) propagated = internalBack.call();

        // A false result from internalBack consumes the press: nothing is popped and nothing
        // finishes.
        if(propagated == true){
            if (fm.getBackStackEntryCount() > 1) {
                fm.popBackStack();
            }

            // popBackStack is asynchronous, so this still sees the count from before the pop. With
            // 2 entries, the first press pops and stays; the next sees 1 and finishes.
            if(fm.getBackStackEntryCount() <= 1) act.finish();
        }
    }

    /**
     * runOnUiThread makes this safe to post from any thread. It opens the welcome slider and
     * finishes this screen.
     */
    public void onEvent(ShowCarousselEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Starting new Intent and destroying itself
                Intent home = new Intent(act, WelcomeSliderActivity.class);
                act.startActivity(home);
                finish();
            }
        });
    }

    /**
     * Same pattern for the intro screen; updateDisplayScreen posts it for the "seh" app code on
     * tablets.
     */
    public void onEvent(ShowIntroScreenEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Starting new Intent and destroying itself
                Intent home = new Intent(act, IntroScreenActivity.class);
                act.startActivity(home);
                finish();
            }
        });
    }

    public void onEvent(ShowCurrentEvent event) {
        Log.d("onEvent", "showCurrentEvent");
        // Clears the back stack first. On phones, "sitesCurrent" therefore becomes the only entry,
        // and one back press finishes.
        Utils.clearFmBackStack(fm);
        if(Utils.isTablet){
            // Close other dialog
            if(currentDialogFragment != null && currentDialogFragment.isVisible()) currentDialogFragment.dismiss();

            currentDialogFragment = new SiteCurrentDialogFragment();

            // Only these two app codes show the dialog without a frame, in the custom style.
            if(getString(R.string.app_code).equals("glb") || getString(R.string.app_code).equals("tiara")) currentDialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME, com.zenlatia.R.style.MyDialog);

            currentDialogFragment.show(getFragmentManager().beginTransaction(), "sitesCurrent");
        }else {
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.animator.left_to_right, R.animator.go_left, R.animator.go_right, R.animator.right_to_left)
                    .replace(R.id.fragment_main, new SiteCurrentDialogFragment())
                    .addToBackStack("sitesCurrent").commitAllowingStateLoss();
        }
    }

    /**
     * Mirrors ShowCurrentEvent with the "sitesAround" tag. Only the "glb" app code gets the
     * frameless style here.
     */
    public void onEvent(ShowAroundEvent event) {
        Utils.clearFmBackStack(fm);
        if(Utils.isTablet){
            // Close other dialog
            if(currentDialogFragment != null && currentDialogFragment.isVisible()) currentDialogFragment.dismiss();

            currentDialogFragment = new SiteAroundDialogFragment();

            if(getString(R.string.app_code).equals("glb")) currentDialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME, com.zenlatia.R.style.MyDialog);

            currentDialogFragment.show(getFragmentManager().beginTransaction(), "sitesAround");
        }else{
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.animator.left_to_right, R.animator.go_left, R.animator.go_right, R.animator.right_to_left)
                    .replace(R.id.fragment_main, new SiteAroundDialogFragment())
                    .addToBackStack("sitesAround").commitAllowingStateLoss();
        }
    }

    /**
     * invalidateOptionsMenu only schedules a rebuild, so the visibility changes below land on the
     * current action views. The rebuilt menu then copies them from these views.
     */
    public static void updateActionBar(){
        act.invalidateOptionsMenu();

        if(abShowCaroussel != null){
            if(act.getString(R.string.display_carrousel).equals("true")){
                abShowCaroussel.setVisibility(View.VISIBLE);
            }else{
                abShowCaroussel.setVisibility(View.GONE);
            }
        }

        // Filtered hide user actionbar user
        if(MainApp.getCurrentUser().isFirstUse()) {
            abUser.setVisibility(View.GONE);
            abUserAvatar.setVisibility(View.GONE);
            abDirectUserLogout.setVisibility(View.GONE);

            if(act.getString(R.string.always_show_actionbar).equals("false")) supportAct.getSupportActionBar().hide();

        }else if(act.getString(R.string.direct_user_logout).equals("true")){ // skipped on first use
            abDirectUserLogout.setVisibility(View.VISIBLE);
            abUser.setVisibility(View.GONE);
            abUserAvatar.setVisibility(View.GONE);
        }else{
            // Showing the user views also sets isMenuVisible true, so the root restores items 0
            // and 1 as visible.
            supportAct.getSupportActionBar().show();
            isMenuVisible = true; // returning to the root shows them, also when saved during first use

            if(abDirectUserLogout != null) abDirectUserLogout.setVisibility(View.GONE);
            if(abUser != null) abUser.setVisibility(View.VISIBLE);
            if(abUserAvatar != null) abUserAvatar.setVisibility(View.VISIBLE);

            // Add user and user avatar on custom view
            if(MainApp.getCurrentUser().getName() != null || MainApp.getCurrentUser().getAvatar() != null){
                // Two trailing spaces separate the name from the avatar. A 3-character name
                // becomes 5 characters, while a null or empty name gives "".
                if(abUser != null) abUser.setText(MainApp.getCurrentUser().getName() != null && MainApp.getCurrentUser().getName().length() != 0 ? MainApp.getCurrentUser().getName()+"  " : "");

                // 36dp is 72 px at density 2. The 18dp corner radius below is half of that, so the
                // square resized avatar becomes a circle.
                int size = (int) Utils.dipToPixels(36, act);

                target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                        // The load can finish after the activity is destroyed or the menu is
                        // rebuilt, so both static references are checked first.
                        if (act != null && abUserAvatar != null) abUserAvatar.setImageBitmap(new BitmapDrawable(act.getResources(), ImageHelper.getRoundedCornerBitmap(bitmap, (int) Utils.dipToPixels(18, act))).getBitmap());
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                };

                // A zero size would make resize fail, so no request is made until density gives a
                // positive size.
                if(size > 0 && MainApp.getCurrentUser().getAvatar() != null) Picasso.with(act).load(MainApp.getCurrentUser().getAvatar()).resize(size, size).into(target);
            }
        }
    }

    /**
     * Picks the first screen after startup or a refresh. The local fm shadows the static field and
     * belongs to whichever instance act points at.
     */
    public static void updateDisplayScreen() {
        FragmentManager fm = act.getFragmentManager();

        // Cleared so that back presses on the new screen use the default pop-or-finish rule.
        internalBack = null;
        getHomeScreen().hideSpinner(act); // Hide everything

        // The newer main screen chooses its home screen itself.
        if (act instanceof com.zenlatia.ui.MainActivity) { EventBus.getDefault().post(new StartupEvent()); return; }

        if(Utils.isTablet(act) && MainApp.getInstance().getString(R.string.app_code).equals("seh")){
            EventBus.getDefault().post(new ShowIntroScreenEvent());
        } else{
            if(act.findViewById(R.id.fragment_menu) != null) act.findViewById(R.id.fragment_menu).setVisibility(View.VISIBLE);

            // AUTOLOGIN CASE
            if (MainApp.getCurrentUser().sitesList.size() == 1 && act.getString(R.string.auto_login).equals("true")) {
                MainApp.getCurrentUser().startVisit(act, MainApp.getCurrentUser().sitesList.get(0).getKey(), "current");

            } else {
                // When a site list is on screen, its adapter is told to redraw with the refreshed
                // sites.
                SiteListFragment listFragment = (SiteListFragment) fm.findFragmentByTag("sitesList");
                if (listFragment != null) listFragment.adapter.notifyDataSetChanged();

                // Close Around/Current popup
                if (Utils.isTablet) {
                    // Tablet dialogs are found by the tags the show handlers used, and dismissed
                    // before a new screen is chosen.
                    DialogFragment aroundDialog = (DialogFragment) fm.findFragmentByTag("sitesAround");
                    DialogFragment currentDialog = (DialogFragment) fm.findFragmentByTag("sitesCurrent");
                    if (aroundDialog != null) aroundDialog.dismiss();
                    if (currentDialog != null) currentDialog.dismiss();
                }

                // Propagate displayScreen to specific function ShowSiteManager
                if (MainApp.getCurrentUser().siteCurrent != null) {
                    EventBus.getDefault().post(new ShowCurrentEvent());
                } else if (MainApp.getCurrentUser().siteOnSite != null) {
                    EventBus.getDefault().post(new ShowAroundEvent());
                } else {
                    // Shows post stay screen or choose screen
                    if (homeScreen.hasVisitedKey) {
                        homeScreen.showScreen(act, "postStay");
                    } else {
                        homeScreen.showScreen(act, "chooseScreen");
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        isBackground = false;

        // Reclaims the static reference, so static helpers act on whichever instance resumed last.
        act = this;

        // Check user async
        if (needRefresh) {
            // Cleared before the call, so a failing refresh does not retry on every resume.
            needRefresh = false;
            try {
                MainApp.getCurrentUser().userSites(false);
            } catch (UserNotRegisteredException exception) {
                MainApp.getCurrentUser().register(this);
            }
        }

        // Start Beacons again if needed
        if(MainApp.getCurrentUser() != null && MainApp.getCurrentUser().isBeaconsManagerNull() ){
            MainApp.getCurrentUser().getBeaconsManager();
            Beacons.start(false, this);
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        // Also read as "is in background" state by any code that consults isBackground.
        isBackground = true;

        needRefresh = true;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);

        // Static users of act must check for null after this point, unless a newer main screen holds it.
        if (act == this) act = null;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs for the first menu build and again after each invalidateOptionsMenu from
     * updateActionBar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Default ACTIONBAR
        getMenuInflater().inflate(R.menu.ab_menu, menu);

        // get handles to each of the new menu items
        abMenu = menu;
        final MenuItem itemSettings = menu.findItem(R.id.menu_settings);
        final MenuItem itemUserAvatar = menu.findItem(R.id.user_avatar);
        final MenuItem itemCaroussel = menu.findItem(R.id.reshow_caroussel);
        final MenuItem itemDirectUserLogout = menu.findItem(R.id.user_direct_logout);

        // get handles to the action views
        // Each build of the menu makes new action views: they show the user's name and the avatar
        // shown by the previous ones. The menu shows every action view it lays out, so what
        // updateActionBar hid in the previous ones is hidden here through its item.
        TextView lastUser = abUser, lastDirectUserLogout = abDirectUserLogout;
        ImageView lastUserAvatar = abUserAvatar;

        // The fresh action views replace the static references, so updateActionBar and the
        // listeners always target the latest menu.
        abUser = (TextView) itemSettings.getActionView();
        abUserAvatar = (ImageView) itemUserAvatar.getActionView();
        abShowCaroussel = (LinearLayout) itemCaroussel.getActionView();
        abDirectUserLogout = (TextView) itemDirectUserLogout.getActionView();
        if (MainApp.getCurrentUser().getName() != null) abUser.setText(MainApp.getCurrentUser().getName()+"  ");
        // Carries the avatar over from the old view, because Picasso loads it only from
        // updateActionBar.
        if (lastUserAvatar != null) abUserAvatar.setImageDrawable(lastUserAvatar.getDrawable());
        if (lastUser != null) itemSettings.setVisible(lastUser.getVisibility() == View.VISIBLE);
        if (lastUserAvatar != null) itemUserAvatar.setVisible(lastUserAvatar.getVisibility() == View.VISIBLE);

        
        // Check if App with direct-user-logout
        if(getString(R.string.direct_user_logout).equals("true")){
            itemUserAvatar.setVisible(false);
            // On the first build there is no earlier view, so the logout item shows. After that it
            // keeps the earlier view's visibility.
            itemDirectUserLogout.setVisible(lastDirectUserLogout == null || lastDirectUserLogout.getVisibility() == View.VISIBLE);

            abDirectUserLogout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    MainApp.getCurrentUser().clearUser(act);
                }
            });
        }else{
            // Without direct logout, the avatar opens a popup instead, and the logout item and
            // view stay hidden.
            itemDirectUserLogout.setVisible(false);
            abDirectUserLogout.setVisibility(View.GONE);

            if(abUserAvatar != null) abUserAvatar.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    PopupMenu popup = new PopupMenu(view.getContext(), view);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.menu_home, popup.getMenu());
                    popup.show();

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // The handler ignores which popup item was chosen: any item clears the
                            // user.
                            MainApp.getCurrentUser().clearUser(act);
                            return true;
                        }
                    });
                }
            });

            if(abShowCaroussel != null) {
                abShowCaroussel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Handled by onEvent(ShowCarousselEvent), which opens the slider and
                        // finishes this screen.
                        EventBus.getDefault().post(new ShowCarousselEvent());
                    }
                });

                if(getString(R.string.display_carrousel).equals("true")) itemCaroussel.setVisible(true);
            }
        }

        // Returning true displays the menu.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed only through BackPressedEvent; every other key goes to the default
        // handling.
        if (event != null) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                EventBus.getDefault().post(new BackPressedEvent());
            }
        }

        // Returning true for back suppresses the default handling, so only the BackPressedEvent
        // logic decides between popping and finishing.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow behaves exactly like the back key. true is returned for every item,
            // including ones not handled here.
            case android.R.id.home:
                EventBus.getDefault().post(new BackPressedEvent());
                break;
        }

        return true;
    }

    public static ScreenConfig getHomeScreen(){
        return homeScreen;
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Runs before super.onSaveInstanceState, so the fragment manager's state is saved after
        // the clear.
        Utils.clearFmBackStack(getFragmentManager());
        super.onSaveInstanceState(outState);
    }
}
