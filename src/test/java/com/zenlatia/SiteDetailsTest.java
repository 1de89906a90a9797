/*
 * Drives two screens that exist only in some builds, chosen through the res.app_code and
 * res.booking_engine system properties. Each test sets its properties before opening the app,
 * because the app reads them as it starts. The @After closes the host first and then clears both
 * properties, so the next test starts from the defaults. The first test walks from the site list
 * through a site's web and booking pages into the portal. The second checks that the loyalty
 * account page stays hidden until it has loaded.
 */
package com.zenlatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.zenlatia.activity.MainActivity;
import com.zenlatia.activity.PortalActivity;
import com.zenlatia.model.UserVisit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import launcher.Host;

/** J12 and J13, in the builds that have them: a site's details with the booking engine on, the loyalty account. */
@RunWith(RobolectricTestRunner.class)
public class SiteDetailsTest {
	private Host host;

	@BeforeClass
	public static void server() {
		// Starts the server replacement once per process and sets api_url, portal_url, portal_host
		// and tiles_url, so it has to run before the app reads those settings.
		Host.server();
	}

	@After
	public void close() {
		host.close();
		System.clearProperty("res.app_code");
		System.clearProperty("res.booking_engine");
	}

	@Test
	public void siteDetailsOpenThePortalTheWebPageAndTheBookingPage() {
		System.setProperty("res.app_code", "guestandhouse");
		System.setProperty("res.booking_engine", "true");
		host = Guest.open();
		host.tap("ll_show_list");
		// The login count is read before the tap and compared after it, so opening a site's
		// details is proven to send no login request and to stay in MainActivity.
		int logins = Guest.calls("/v3/sites/login");
		host.tap("Alpine Lodge");
		assertTrue(host.current() instanceof MainActivity);
		assertEquals(logins, Guest.calls("/v3/sites/login"));

		host.tap("llBookButton");
		// page() pushes each web view's last loaded URL into its history and runs the client's
		// start and finish callbacks. shown() reads that history, so it needs page() to have run
		// first.
		host.page();
		assertEquals(Host.server().baseUrl() + "/web/1", shown("wvExternalWebsite"));
		host.tap("btnExternalBooking");
		host.page();
		assertEquals(Host.server().baseUrl() + "/booking/1?hotel=1&lang=en", shown("wvExternalBooking"));
		// The href is resolved against the current page: baseUrl/booking/1?hotel=1&lang=en with
		// /booking/1/rooms gives baseUrl/booking/1/rooms, and the query is dropped.
		host.link("/booking/1/rooms");
		assertEquals(Host.server().baseUrl() + "/booking/1/rooms", shown("wvExternalBooking"));
		// The first back returns the booking view to its previous history entry. The next two
		// backs come back to the screen that holds llEnterAppButton.
		host.back();
		assertEquals(Host.server().baseUrl() + "/booking/1?hotel=1&lang=en", shown("wvExternalBooking"));
		host.back();
		host.back();

		host.tap("llEnterAppButton");
		assertEquals("Welcome to Seaview Hotel", ((TextView) host.find("tvIntestitial1")).getText().toString());
		host.tap("btnEnterPortal");
		assertTrue(host.current() instanceof PortalActivity);
		assertEquals("Seaview Hotel", UserVisit.hotelDatas.get("name"));
	}

	@Test
	public void loyaltyAccountPageShowsOnceLoaded() {
		// This app code selects the build that has the loyalty account.
		System.setProperty("res.app_code", "seh");
		host = Guest.open();
		host.tap("ll_user_account");
		// find() returns only views that are shown, so null here means the account view stays
		// hidden while its page loads.
		assertFalse(host.find("wvFidelityAccount") != null);
		host.page();
		assertEquals("https://www.loyaltyclub.example/account/login", shown("wvFidelityAccount"));
		assertFalse(host.find("page_loader") != null);
	}

	/**
	 * Reads the URL of the view's current history item; it fails if page() has not yet put an
	 * entry there.
	 */
	private String shown(String id) {
		WebView web = (WebView) host.find(id);
		return web.copyBackForwardList().getCurrentItem().getUrl();
	}
}
