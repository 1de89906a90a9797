/*
 * Tests the MainActivity of this package, started directly by class name against the server
 * replacement. launch() first starts the older activity when no user exists yet, then starts this
 * screen with the caller's intent, so data links and target extras reach it as they would from
 * outside. The @After closes the host and resets the device's stay, beacons and visited sites on
 * the server, along with User's current and on-site sites, so that one test's stay does not leak
 * into the next.
 */
package com.zenlatia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlatia.MainApp;
import com.zenlatia.R;
import com.zenlatia.activity.ExternalActivity;
import com.zenlatia.activity.PortalActivity;
import com.zenlatia.model.User;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import launcher.Host;
import stubserver.StubServer;

/** The newer main screen launched directly, against the server replacement (J30 to J34). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private final Host host = new Host();

	@BeforeClass
	public static void server() {
		Host.server();
	}

	/** Launches the screen on a registered device: the app's first start registers it and shows the carousel. */
	private Activity launch(Intent intent) {
		// Without a current user, this screen is not launched until the older activity has run
		// once.
		if (MainApp.getCurrentUser() == null) host.start(com.zenlatia.activity.MainActivity.class);
		// The unqualified MainActivity is this package's class, so the intent's component is set
		// to it and its data and extras are kept.
		return host.start(intent.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName()));
	}

	private String text(String id) {
		return ((TextView) host.find(id)).getText().toString();
	}

	@After
	public void close() {
		host.close();
		System.clearProperty("res.app_code");
		StubServer.Device d = Host.server().device(User.getId());
		// The device's stay, beacons and visited sites are reset on the server, and the static
		// site fields on the device.
		d.stay = null;
		d.beacons.clear();
		d.visited.clear();
		User.siteCurrent = null;
		User.siteOnSite = null;
	}

	@Test
	public void closeStayBannerEndsTheStay() {
		// a build that shows the stay as a banner: log in with a key, log out of the portal, come back
		System.setProperty("res.app_code", "balcons");
		launch(new Intent());
		host.tap("feature_login_key");
		host.type("userKey", "SEAVIEW");
		host.tap("submit");
		// With null, the load the web view was already given is started and then finished through
		// the app's client.
		host.url(null);
		host.js("androidJ.loadFinished", null);
		// The text has no colon, so it is looked up as a link's text in the page the server
		// returns, and that link's target is followed.
		host.url("Log out");
		// This screen is launched again after logging out of the portal, so it shows the banner
		// for the stay that is still open.
		MainActivity main = (MainActivity) launch(new Intent());
		assertEquals("Back to my stay", text("text_back_to"));
		// Closing from the banner removes it and clears the stay on the server. The screen then
		// shows the visited sites under the title My past stays.
		host.tap("close_btn");
		assertNull(host.find("current_stay_banner"));
		assertNull(Host.server().device(User.getId()).stay);
		assertNotNull(host.find("user_sites_visited"));
		assertEquals("My past stays", main.getSupportActionBar().getTitle());
	}

	@Test
	public void keyLinkStartsTheVisit() {
		// A key link starts a visit straight away. The stay recorded on the server points at the
		// hotel behind that key.
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.hotelapp.example/key/HARBOUR")));
		assertTrue(host.current() instanceof PortalActivity);
		assertEquals(4, Host.server().device(User.getId()).stay.hotelId);
	}

	@Test
	public void otherLinksAndTargetsWithoutAScreenOpenNothing() {
		// A hotel link with a book target neither starts a stay nor leaves the main screen, which
		// still offers the key row.
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.hotelapp.example/hotel/SEAVIEW")).putExtra("target", "book"));
		assertNull(Host.server().device(User.getId()).stay);
		assertNotNull(host.find("ll_show_key"));
	}

	@Test
	public void notificationTargetOpensItsScreen() {
		// The econcierge target shows the text search field. The external target, with its link,
		// opens ExternalActivity.
		launch(new Intent().putExtra("target", "econcierge"));
		assertNotNull(host.find("et_search_text"));
		launch(new Intent().putExtra("target", "external").putExtra("link_external", Host.server().baseUrl() + "/web/2"));
		assertTrue(host.current() instanceof ExternalActivity);
	}

	@Test
	public void accessFeaturesAndPreaccessScreenOpenTheirScreens() {
		launch(new Intent());
		assertNull(host.find("feature_poststay"));
		host.tap("feature_sites_list");
		assertNotNull(host.find("user_sites_list"));
		host.back();
		host.tap("ll_show_key");
		assertNotNull(host.find("userKey"));
	}

	@Test
	public void backOfflineAroundAndUser() {
		launch(new Intent());
		assertEquals(MainApp.getCurrentUser().getName(), ((TextView) host.find("user_name").findViewById(R.id.tvUserName)).getText().toString());
		// The avatar's drawable comes from Picasso, so the image was loaded rather than left as a
		// plain resource.
		assertTrue(((ImageView) host.find("ivUserAvatar")).getDrawable().getClass().getSimpleName().startsWith("Picasso"));
		host.tap("feature_search_text");
		host.back();
		assertNotNull(host.find("ll_show_list"));

		// the hotel around, seen by the radio, shows once the sites are loaded again
		host.beacons("300-1");
		// Taking the network away clears the active network and stops the server, so this launch
		// shows the offline retry button. Turning it back on restarts the server before the retry.
		Host.network(false);
		launch(new Intent());
		assertNotNull(host.find("offline_retry_button"));
		Host.network(true);
		host.tap("offline_retry_button");
		// The sighting of 300-1 is shown only after the retry reloads the sites. It then names
		// Alpine Lodge and offers Go to the hotel.
		assertEquals("Alpine Lodge", text("around_name"));
		assertEquals("Go to the hotel", text("text_back_to"));
	}
}
