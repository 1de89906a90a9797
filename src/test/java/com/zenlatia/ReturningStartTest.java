package com.zenlatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlatia.activity.ChooseScreenFragment;
import com.zenlatia.activity.LoginKeyFragment;
import com.zenlatia.activity.MainActivity;
import com.zenlatia.activity.SearchGeoFragment;
import com.zenlatia.activity.SearchTextFragment;
import com.zenlatia.activity.SearchTreeFragment;
import com.zenlatia.activity.SiteListFragment;
import com.zenlatia.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import launcher.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReturningStartTest {
	private Host host;

	@BeforeClass
	public static void server() throws Exception {
		Host.server();
		Device.registered();
	}

	/** Each test opens the app again on a device whose id and secret are stored. */
	@Before
	public void start() throws Exception {
		host = new Host();
		host.start(MainActivity.class);
		Device.waitFor(host, () -> shown() instanceof ChooseScreenFragment);
	}

	/** The app is closed again: its activities finish and leave the event bus. */
	@After
	public void close() {
		while (host.current() != null) {
			host.current().finish();
			host.settle();
		}
	}

	private Fragment shown() {
		return host.current().getFragmentManager().findFragmentById(R.id.fragment_main);
	}

	/** A 36 dp avatar with its corners cut. */
	private boolean roundAvatar() {
		if (!(MainActivity.abUserAvatar.getDrawable() instanceof BitmapDrawable)) return false;
		Bitmap b = ((BitmapDrawable) MainActivity.abUserAvatar.getDrawable()).getBitmap();
		return b.getWidth() == 36 && b.getPixel(0, 0) >>> 24 == 0 && b.getPixel(18, 18) >>> 24 == 0xff;
	}

	private ActionBar bar() {
		return ((AppCompatActivity) host.current()).getSupportActionBar();
	}

	/** J2: a returning start loads the sites and the choice screen; its update check finds nothing newer. */
	@Test
	public void returningStartLoadsTheSites() {
		assertTrue(Host.server().requests().contains("/v3/sites/welcome"));
		assertEquals(5, User.sitesList.size());
		assertEquals("73", Host.server().lastBody("/v3/device/update").get("build").getAsString());
		for (String row : new String[] {"ll_show_search_geo", "ll_show_search_text", "ll_show_search_tree", "ll_show_list", "ll_show_key"}) {
			assertTrue(row, host.find(row) != null);
		}
		assertNull(host.find("ll_show_poststay"));
		assertNull(host.dialog());
	}

	/** J3: each row of the choice screen opens its screen. */
	@Test
	public void choiceScreenOpensEachScreen() {
		String[] rows = {"ll_show_search_geo", "ll_show_search_text", "ll_show_search_tree", "ll_show_list", "ll_show_key"};
		Class<?>[] screens = {SearchGeoFragment.class, SearchTextFragment.class, SearchTreeFragment.class, SiteListFragment.class, LoginKeyFragment.class};
		for (int i = 0; i < rows.length; i++) {
			host.tap(rows[i]);
			assertEquals(screens[i], shown().getClass());
			host.back();
			assertTrue(shown() instanceof ChooseScreenFragment);
		}
	}

	/** J27: the user's name and round avatar (kept when a refresh builds the menu again), titles per screen, up arrow and back key, a screen's own back handler. */
	@Test
	public void backUpAndTitles() throws Exception {
		Device.waitFor(host, this::roundAvatar);
		ImageView first = MainActivity.abUserAvatar;
		User.userSites(false);
		Device.waitFor(host, () -> MainActivity.abUserAvatar != first);
		assertTrue(roundAvatar());
		assertEquals("Ann Guest  ", MainActivity.abUser.getText().toString());

		host.tap("ll_show_search_text");
		assertEquals("Search by name", bar().getTitle());
		assertTrue((bar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		host.menu("home");
		assertTrue(shown() instanceof ChooseScreenFragment);
		assertEquals("Home", bar().getTitle());
		assertFalse((bar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

		host.tap("ll_show_search_tree");
		assertEquals("Search by region", bar().getTitle());
		assertTrue(MainActivity.internalBack != null);
		host.back(); // the tree's own back handler, at its first level, lets the screen go
		assertTrue(shown() instanceof ChooseScreenFragment);
		assertNull(MainActivity.internalBack);
		host.back();
		assertNull(host.current());
	}

	/** J27: a build with a direct log out button shows no user name, also once the menu is built again. */
	@Test
	public void directLogoutBuildHidesTheNameAfterARefresh() throws Exception {
		System.setProperty("res.direct_user_logout", "true");
		try {
			TextView first = MainActivity.abUser;
			MainActivity.updateActionBar();
			Device.waitFor(host, () -> MainActivity.abUser != first);
			assertFalse(MainActivity.abUser.isShown());
		} finally {
			System.clearProperty("res.direct_user_logout");
		}
	}

	/** The update check shows its dialog only when the server's latest build is newer than the app's. */
	@Test
	public void updateDialogWhenServerHasANewerBuild() throws Exception {
		com.google.gson.JsonObject app = Host.server().data().root.getAsJsonObject("app");
		app.addProperty("latest_build", "74");
		try {
			Api.checkUpdates(host.current());
			Device.waitFor(host, () -> host.dialog() != null);
		} finally {
			app.addProperty("latest_build", "73");
		}
		assertEquals("A new version of the app is available.",
				((TextView) host.dialog().findViewById(android.R.id.message)).getText().toString());
	}
}
