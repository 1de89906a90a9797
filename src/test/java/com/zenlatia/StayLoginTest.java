/*
 * Drives logging into a stay by key or by event key, the current-stay and site-around panels, and
 * entering from past stays. Before each test the device is reset with Guest.newcomer and the app
 * is then opened. After each test the host is closed and res.app_code is cleared. The checks read
 * the app's static visit data, its private storage, and the request bodies and device state kept
 * by the server replacement.
 */
package com.zenlatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zenlatia.activity.PortalActivity;
import com.zenlatia.model.UserVisit;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import launcher.Host;

/** J8 to J11 and J14: logging into a stay with a key or an event key, the current stay, the site around, past stays. */
@RunWith(RobolectricTestRunner.class)
public class StayLoginTest {
	private Host host;

	@BeforeClass
	public static void server() {
		Host.server();
	}

	@Before
	public void open() {
		// The reset runs before the app opens, so the first screen reflects a device with no stay.
		Guest.newcomer();
		host = Guest.open();
	}

	@After
	public void close() {
		host.close();
		System.clearProperty("res.app_code");
	}

	@Test
	public void emptyKeyIsInvalid() {
		host.tap("ll_show_key");
		// The login count is read before submitting an empty key. It is unchanged afterwards, so
		// the empty key is rejected on the device with a toast and no request is sent.
		int before = Guest.calls("/v3/sites/login");
		host.tap("submit");
		assertEquals(host.current().getString(R.string.error_invalid_key), ShadowToast.getTextOfLatestToast());
		assertEquals(before, Guest.calls("/v3/sites/login"));
	}

	@Test
	public void siteLoginKeepsTheStayAndOpensThePortalOnTheVisitUrl() {
		host.tap("ll_show_key");
		host.type("userKey", "SEAVIEW");
		host.tap("submit");
		assertEquals("Seaview Hotel", UserVisit.hotelDatas.get("name"));
		assertEquals("43.695", UserVisit.hotelDatas.get("latitude"));
		assertEquals(1, UserVisit.int_timer);
		assertEquals("SEAVIEW", Utils.readInternalStoragePrivate("key"));
		// The expiry is stored as digits only.
		assertTrue(Utils.readInternalStoragePrivate("expires").matches("\\d+"));
		assertTrue(host.current() instanceof PortalActivity);
		assertTrue(MainApp.getCurrentUser().getVisit().getUrl().startsWith(Host.server().baseUrl() + "/portal/1?stay="));
	}

	@Test
	public void eventLoginPrefillsTheIdentityAndSendsWhatIsFilled() {
		// The host opened by @Before is closed, because the app code has to be set before the app
		// opens.
		host.close();
		System.setProperty("res.app_code", "glb");
		JsonObject known = new JsonObject();
		known.addProperty("firstname", "Ann");
		known.addProperty("company", "Acme");
		// The identity is stored under the upper-case key while the user types it in lower case.
		// The Ann prefill therefore shows only if the event key is matched without regard to case.
		Guest.device().identities.put("SPRING24", known);
		host = Guest.open();
		host.tap("ll_show_seminar");
		host.type("etEventKey", "spring24");
		host.tap("btnEventLogin");
		assertEquals("Spring Sales Conference", ((TextView) host.find("tvSeminarName")).getText().toString());
		assertEquals("Ann", ((TextView) host.find("etEventFirstname")).getText().toString());
		assertEquals("", ((TextView) host.find("etEventLastname")).getText().toString());
		host.type("etEventLastname", "Lee");
		// The company is spaces only. The body sent carries firstname Ann (prefilled) and lastname
		// Lee (typed), but no company. The expected JSON also fixes the order of the fields.
		host.type("etEventCompany", "  ");
		host.tap("btnEventIdentity");
		JsonObject identity = Host.server().lastBody("/v3/sites/login").getAsJsonObject("identity");
		assertEquals("{\"firstname\":\"Ann\",\"lastname\":\"Lee\"}", identity.toString());
		assertTrue(host.current() instanceof PortalActivity);
		assertEquals("Spring Sales Conference", UserVisit.hotelDatas.get("name"));
	}

	@Test
	public void currentStayClosesOnTheServerAndSiteAroundGoesOnOrEnters() {
		host.tap("ll_show_key");
		host.type("userKey", "PARC75");
		host.tap("submit");
		// The app is reopened after the key login so that the main screen shows the current-stay
		// panel.
		host = Guest.open();
		assertEquals("Hotel du Parc", ((TextView) host.find("current_stay_name")).getText().toString());
		// No view has this id name, so find() falls back to matching the text.
		assertTrue(host.find("Key for another device: PARC75").isShown());
		// Closing the stay clears it on the server, and the site then appears among the visited
		// sites.
		host.tap("close_stay");
		assertNull(Guest.device().stay);
		assertEquals(Arrays.asList("Hotel du Parc"), Guest.names(host, "user_sites_visited"));

		Guest.newcomer();
		// Records a sighting of beacon 100-1, stamped with the current time in seconds, before the
		// app opens.
		Guest.device().beacons.put("100-1", System.currentTimeMillis() / 1000);
		host = Guest.open();
		assertEquals("Seaview Hotel", ((TextView) host.find("around_name")).getText().toString());
		host.tap("outside_hotel");
		assertTrue(host.find("ll_show_search_text").isShown());
		host = Guest.open();
		host.tap("ll_around_site");
		assertTrue(host.current() instanceof PortalActivity);
		assertEquals("Seaview Hotel", UserVisit.hotelDatas.get("name"));
	}

	@Test
	public void postStayVisitDoesNotKeepTheKey() {
		host.close();
		// The host is closed before the device's visited list and the stored key are changed, so
		// the next open sees both changes.
		Guest.device().visited.addAll(Arrays.asList(1, 2));
		Utils.deleteInternalStoragePrivate("key");
		host = Guest.open();
		assertEquals(Arrays.asList("Hotel du Parc", "Seaview Hotel"), Guest.names(host, "user_sites_visited"));
		host.tap("Seaview Hotel");
		assertTrue(host.current() instanceof PortalActivity);
		assertEquals("Seaview Hotel", UserVisit.hotelDatas.get("name"));
		// Entering from past stays leaves the stored key empty, since it was deleted above.
		assertEquals("", Utils.readInternalStoragePrivate("key"));
	}
}
