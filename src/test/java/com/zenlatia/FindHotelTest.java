/*
 * Each test begins as a guest with no stay. newcomer clears the server's record of this device's
 * stay, beacons and past hotels, Guest.open starts MainActivity past the carousel, and close runs
 * after the test. The searches by text, around a location, by region and from the site list are
 * driven through Host by view id or visible label. Their results are read with Guest.names, which
 * keeps only the UserSite rows of a list.
 */
package com.zenlatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.zenlatia.activity.PortalActivity;
import com.zenlatia.model.UserVisit;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import launcher.Host;

/** J4 to J7: finding a hotel by text, around the device, by region and in the list. */
@RunWith(RobolectricTestRunner.class)
public class FindHotelTest {
	private Host host;

	@BeforeClass
	public static void server() {
		Host.server();
	}

	@Before
	public void open() {
		Guest.newcomer();
		host = Guest.open();
	}

	@After
	public void close() {
		host.close();
	}

	@Test
	public void searchByTextDropsLineBreaksAndStaleReplies() {
		host.tap("ll_show_search_text");
		// The server and its request log are shared by every test, so counts are taken relative to
		// this one; typing only two letters adds no text search request.
		int before = Guest.calls("/v3/sites/search/text");
		host.type("et_search_text", "ho");
		assertEquals(before, Guest.calls("/v3/sites/search/text"));
		host.type("et_search_text", "hotel");
		assertEquals(Arrays.asList("Seaview Hotel", "Hotel du Parc"), Guest.names(host, "lv_search_text"));
		// the query with the line break is sent, then the cleaned one; the first reply comes too late
		host.type("et_search_text", "Ni\nce");
		assertEquals(before + 4, Guest.calls("/v3/sites/search/text"));
		// The field ends as "Nice" and the list matches that query, so the reply to the raw query
		// with the line break is requested but never shown.
		assertEquals("Nice", ((TextView) host.find("et_search_text")).getText().toString());
		assertEquals(Arrays.asList("Seaview Hotel", "Villa Azur"), Guest.names(host, "lv_search_text"));
		host.type("et_search_text", "zzzz");
		// A query that no site matches shows the empty-results view instead of rows.
		assertTrue(host.find("lv_search_text_no_results").isShown());
	}

	@Test
	public void searchByTextDropsSeveralLineBreaks() {
		host.tap("ll_show_search_text");
		// A trailing line break is dropped as well: "Ni\nce\n" ends as "Nice", with the same two
		// results.
		host.type("et_search_text", "Ni\nce\n");
		assertEquals("Nice", ((TextView) host.find("et_search_text")).getText().toString());
		assertEquals(Arrays.asList("Seaview Hotel", "Villa Azur"), Guest.names(host, "lv_search_text"));
	}

	@Test
	public void searchAroundMeWithoutNetworkStopsTheSpinner() {
		host.location(44.7, 7.0);
		// The network is off only while the search starts; the checks then expect the spinner view
		// gone (find returns null) and the empty-results view shown.
		Host.network(false);
		host.tap("ll_show_search_geo");
		Host.network(true);
		assertNull(host.find("ll_spinner_geoloc"));
		assertTrue(host.find("lv_search_geo_no_results").isShown());
	}

	@Test
	public void searchAroundMeListsTheNearestOrAsksForLocation() {
		host.location(44.7, 7.0);
		host.tap("ll_show_search_geo");
		assertEquals(Arrays.asList("Villa Azur", "Seaview Hotel", "Alpine Lodge"), Guest.names(host, "lv_search_geo"));
		host.back();
		// Without a location, the error_gps_desactivated dialog appears; dismissing it with the
		// logout_cancel button leaves the empty-results view.
		host.location(null, null);
		host.tap("ll_show_search_geo");
		assertEquals(host.current().getString(R.string.error_gps_desactivated),
				((TextView) host.dialog().findViewById(android.R.id.message)).getText().toString());
		host.tap(host.current().getString(R.string.logout_cancel));
		assertTrue(host.find("lv_search_geo_no_results").isShown());
	}

	@Test
	public void searchByRegionWalksTheTreeAndBack() {
		host.tap("ll_show_search_tree");
		host.tap("France South");
		host.tap("Alps");
		host.tap("Chamonix");
		assertEquals(Arrays.asList("Alpine Lodge"), Guest.names(host, "lv_results"));
		// Each back goes up one level: two backs from the Chamonix results return to France South,
		// and two more from Nice return to the root, titled title_activity_tree.
		host.back();
		host.back();
		assertEquals("France South", title());
		host.tap("Nice");
		assertEquals(Arrays.asList("Seaview Hotel", "Villa Azur"), Guest.names(host, "lv_results"));
		host.back();
		host.back();
		assertEquals(host.current().getString(R.string.title_activity_tree), title());
		assertTrue(host.find("France North").isShown());
	}

	@Test
	public void siteListRowStartsTheVisit() {
		host.tap("ll_show_list");
		assertEquals(5, Guest.names(host, "user_sites_list").size());
		host.tap("Alpine Lodge");
		assertTrue(host.current() instanceof PortalActivity);
		assertEquals("Alpine Lodge", UserVisit.hotelDatas.get("name"));
		assertNull(host.find("user_sites_list"));
	}

	private String title() {
		return String.valueOf(((android.support.v7.app.AppCompatActivity) host.current()).getSupportActionBar().getTitle());
	}
}
