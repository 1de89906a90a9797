/*
 * Each test enters a stay through portal(), which starts MainActivity, starts a visit with the key
 * "SEAVIEW", finishes the page load and drains HostWebView.told(), so later reads of told() hold
 * only what the test caused. Tests then drive the page through Host, the WebView client and its
 * JavaScript bridges. They check the activities started, the map overlays, the offline pack, the
 * stored kiosk paper and the calls made back into the page. After each test, logOut replays the
 * portal's logout URL; the stub server is shared by all tests.
 */
package com.zenlatia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.VideoView;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.facebook.Session;
import com.mapbox.mapboxsdk.overlay.ItemizedOverlay;
import com.mapbox.mapboxsdk.overlay.Overlay;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MBTilesLayer;
import com.zenlatia.activity.ExternalActivity;
import com.zenlatia.activity.MainActivity;
import com.zenlatia.activity.MapActivity;
import com.zenlatia.activity.NotificationActivity;
import com.zenlatia.activity.PortalActivity;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import launcher.Host;
import launcher.HostWebView;

/** The portal of a stay at the Seaview Hotel and what its page opens (J15 to J20, J25). */
@RunWith(RobolectricTestRunner.class)
public class PortalTest {
	private final Host host = new Host();
	private final Application app = RuntimeEnvironment.getApplication();
	private final String base = Host.server().baseUrl();

	@BeforeClass
	public static void server() {
		Host.server();
	}

	/** The stay's key entered, the portal page loaded. */
	private void portal() {
		host.start(MainActivity.class);
		MainApp.getCurrentUser().startVisit(host.current(), "SEAVIEW", "current");
		host.settle();
		host.url(null);
		host.js("androidJ.loadFinished", null);
		HostWebView.told();
	}

	/** The page logs out, as each visit here ends. */
	@After
	public void logOut() {
		if (PortalActivity.portalWv != null) {
			shadowOf(PortalActivity.portalWv).getWebViewClient().onPageStarted(PortalActivity.portalWv, base + "/portal/1/logout", null);
		}
	}

	private <T extends Activity> T await(Class<T> cls) throws InterruptedException {
		// Polls up to 100 times, 50 ms apart; if the activity never appears, cls.cast throws
		// ClassCastException on whatever activity is current, or returns null when there is none.
		for (int i = 0; i < 100 && !cls.isInstance(host.current()); i++) {
			Thread.sleep(50);
			host.settle();
		}
		return cls.cast(host.current());
	}

	/** What the page is told next: the connection polling looks at the network every 15 s. */
	private List<String> polled() throws InterruptedException {
		List<String> told = new ArrayList<>();
		// The condition is addAll's result, true once told() has returned anything, so this
		// gathers the first non-empty batch, or nothing if waitFor gives up after its 100 rounds.
		Device.waitFor(host, () -> told.addAll(HostWebView.told()));
		return told;
	}

	private int markers() {
		int n = 0;
		for (Overlay o : MapActivity.mapView.getOverlays()) {
			// Counts the items of every ItemizedOverlay and skips all other overlays, so the total
			// is the number of markers.
			if (o instanceof ItemizedOverlay) n += ((ItemizedOverlay) o).size();
		}
		return n;
	}

	@Test
	public void portalLoadsAndLogsOut() {
		portal();
		// the page on the portal host stays in the portal; its load finished hides the spinner
		assertTrue(host.current() instanceof PortalActivity);
		assertFalse(host.current().findViewById(R.id.ll_spinner).isShown());
		host.back();
		// Back in the portal is passed to the page as a goBack call.
		assertEquals(List.of("ZenlaTia.Navigation.goBack();"), HostWebView.told());
		host.url("Log out");
		assertTrue(host.current() instanceof MainActivity);
		assertNull(MainApp.getCurrentUser().getVisit());
	}

	@Test
	public void pageBridgesAndFileInput() throws Exception {
		portal();
		host.network(false);
		// While offline, the navigatorOffline bridge answers 1 and the next poll tells the page
		// setElementsOffline; once online, the next poll tells it setElementsOnline.
		assertEquals(1, host.js("androidOffline.navigatorOffline", null));
		assertEquals(List.of("ZenlaTia.Offline.setElementsOffline('true');"), polled());
		host.network(true);
		assertEquals(List.of("ZenlaTia.Offline.setElementsOnline('true');"), polled());
		host.fileInput();
		// Answers the file chooser with one content URI, which the page is told it received, ahead
		// of the location update.
		host.result(true, "content://media/external/images/media/1");
		host.js("androidLocation.getLocation", null);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(43.7);
		here.setLongitude(7.25);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		// The simulated fix at 43.7, 7.25 reaches the page as Location.update, with 0.0 as the
		// third value.
		host.settle();
		assertEquals(List.of("file input got [content://media/external/images/media/1]", "ZenlaTia.Services.Location.update(43.7, 7.25,0.0);"),
				HostWebView.told());
	}

	@Test
	public void linksGoWhereTheCodeSendsThem() {
		portal();
		WebView wv = PortalActivity.portalWv;
		String other = base.replace("127.0.0.1", "localhost");
		// Each row pairs a link with what it must start: the component class when the intent names
		// one, otherwise the action with the MIME type or, when there is none, the data; null
		// means no activity starts.
		String[][] links = {
			{"tel:+33400000001", "android.intent.action.VIEW tel:+33400000001"},
			{"mailto:desk-1@hotel.example", "android.intent.action.VIEW mailto:desk-1@hotel.example"},
			{other + "/media/1/tour.mp4", "android.intent.action.VIEW video/mp4"},
			{other + "/files/paper.pdf", "com.zenlatia.DownloadReadPdf"},
			{other + "/concierge/1#native=com.example.concierge", ExternalActivity.class.getName()},
			{other + "/web/1", ExternalActivity.class.getName()},
			{base + "/module/offline/cancel", null},
		};
		for (String[] link : links) {
			// a link on the portal host is loaded in the portal, where its start is routed
			shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, link[0]);
			// Only links on the portal host are loaded in the portal, so only they go on to
			// onPageStarted, where their routing happens; here that is the offline cancel link,
			// which starts nothing.
			if (link[0].startsWith(base)) shadowOf(wv).getWebViewClient().onPageStarted(wv, link[0], null);
			Intent started = shadowOf(app).getNextStartedActivity();
			// The link is the assertion message, so a failure names its row.
			assertEquals(link[0], link[1], started == null ? null : started.getComponent() != null ? started.getComponent().getClassName()
					: started.getAction() + " " + (started.getType() != null ? started.getType() : started.getDataString()));
		}
	}

	@Test
	public void mapShowsCategoriesPinsAndLocations() {
		portal();
		host.url("Chez Marius on the map");
		ListView categories = host.current().findViewById(R.id.map_categories);
		assertEquals(2, categories.getCount());
		// One marker at first; Select all raises the count to 4, and choosing Restaurants leaves
		// 2.
		assertEquals(1, markers());
		host.tap("Select all");
		assertEquals(4, markers());
		host.tap("Restaurants");
		assertEquals(2, markers());
		host.menu("button_poi_location");
		// The POI and hotel buttons recentre the map, each checked to within 1e-3 degrees of
		// latitude: 43.6962 for the POI, 43.695 for the hotel.
		assertEquals(43.6962, MapActivity.mapView.getCenter().getLatitude(), 1e-3);
		host.menu("button_hotel_location");
		assertEquals(43.695, MapActivity.mapView.getCenter().getLatitude(), 1e-3);
		host.back();
		// Back from the map is reported to the page as buttonBackPressed.
		assertEquals(List.of("ZenlaTia.Navigation.buttonBackPressed();"), HostWebView.told());
	}

	/** J16: with a POI on the map, the hotel's marker stands at the hotel. */
	@Test
	public void hotelMarkerStandsAtTheHotelBesideAPoi() {
		portal();
		host.url("Chez Marius on the map");
		for (Overlay o : MapActivity.mapView.getOverlays()) {
			// Finds the overlay whose first item is titled Seaview Hotel and checks that item at
			// 43.695, 7.265 within 1e-6; if no overlay matches, the loop ends and the error below
			// fails the test.
			if (o instanceof ItemizedOverlay && ((ItemizedOverlay) o).size() > 0 && "Seaview Hotel".equals(((ItemizedOverlay) o).getItem(0).getTitle())) {
				assertEquals(43.695, ((ItemizedOverlay) o).getItem(0).getPoint().getLatitude(), 1e-6);
				assertEquals(7.265, ((ItemizedOverlay) o).getItem(0).getPoint().getLongitude(), 1e-6);
				return;
			}
		}
		throw new AssertionError("no hotel marker");
	}

	/** J17: an image asked for offline before the pack was saved is served from the pack once it is. */
	@Test
	public void imageMissedOfflineIsServedFromThePackLater() throws Exception {
		portal();
		String image = base + "/img/seaview-banner.png";
		WebView wv = PortalActivity.portalWv;
		host.network(false);
		// Requested while offline, before any pack exists; the response is ignored, because only
		// this early miss matters.
		shadowOf(wv).getWebViewClient().shouldInterceptRequest(wv, image);
		host.network(true);
		host.url("Save for offline use");
		host.js("androidPreloadQueue.get", "[\"" + image + "\"]");
		// Settles up to 100 times until the page is told setState('done'); reaching the limit
		// fails nothing here, and the byte comparison below fails instead.
		for (int i = 0; i < 100 && !HostWebView.told().contains("ZenlaTia.Offline.setState('done');"); i++) host.settle();
		byte[] served = new URL(image).openStream().readAllBytes();
		host.network(false);
		// The offline response must match, byte for byte, what the stub server served online.
		assertArrayEquals(served, shadowOf(wv).getWebViewClient().shouldInterceptRequest(wv, image).getData().readAllBytes());
		host.network(true);
	}

	@Test
	public void offlinePackServesTheOfflinePortalAndMap() throws Exception {
		portal();
		String image = base + "/img/seaview.png";
		host.url("Save for offline use");
		host.js("androidPreloadQueue.get", "[\"" + image + "\"]");
		for (int i = 0; i < 100 && !HostWebView.told().contains("ZenlaTia.Offline.setState('done');"); i++) host.settle();
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getApplicationInfo().dataDir + "/zenlatia_maps.mbtiles", null,
				SQLiteDatabase.OPEN_READONLY); Cursor c = db.rawQuery("SELECT DISTINCT zoom_level FROM tiles ORDER BY 1", null)) {
			// The saved pack's tiles table holds six distinct zoom levels, the lowest being 13.
			assertEquals(6, c.getCount());
			c.moveToFirst();
			assertEquals(13, c.getInt(0));
		}
		// offline, the portal's images come from the pack, as the server served them, and the map from its tiles
		byte[] served = new URL(image).openStream().readAllBytes();
		host.network(false);
		WebView wv = PortalActivity.portalWv;
		assertArrayEquals(served, shadowOf(wv).getWebViewClient().shouldInterceptRequest(wv, image).getData().readAllBytes());
		host.url(base + "/module/map");
		// Offline, the map module takes its tiles from an MBTilesLayer.
		assertTrue(MapActivity.mapView.getTileProvider().getTileSource() instanceof MBTilesLayer);
		host.network(true);
	}

	private File paper() {
		return new File(Environment.getDataDirectory() + "/data/com.zenlatia/files/seaview-daily.pdf");
	}

	@Test
	public void kioskPaperIsStoredEncryptedAndOpened() throws Exception {
		portal();
		host.url("Seaview Daily");
		MuPDFActivity viewer = await(MuPDFActivity.class);
		byte[] plain = Files.readAllBytes(Paths.get("stubs/server/paper.pdf"));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The stored paper is the server's PDF encrypted with AES/CBC/PKCS5Padding under the
		// user's secret key and IV, while the viewer is handed a plain copy.
		cipher.init(Cipher.DECRYPT_MODE, MainApp.getCurrentUser().getSecretKey(), new IvParameterSpec(MainApp.getCurrentUser().getIv()));
		assertArrayEquals(plain, cipher.doFinal(Files.readAllBytes(paper().toPath())));
		assertArrayEquals(plain, Files.readAllBytes(Paths.get(viewer.getIntent().getData().getPath())));
		assertEquals("Seaview Daily", viewer.getIntent().getStringExtra("paperTitle"));
		assertEquals(100, ((ProgressDialog) ShadowDialog.getShownDialogs().get(0)).getProgress());
	}

	@Test
	public void kioskReusesANewerCopyCancelsAndReportsErrors() throws Exception {
		portal();
		long served = Files.getLastModifiedTime(Paths.get("stubs/server/paper.pdf")).toMillis();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, MainApp.getCurrentUser().getSecretKey(), new IvParameterSpec(MainApp.getCurrentUser().getIv()));
		// A local copy holding the bytes of "stored", dated a minute after the server file, counts
		// as newer, so the viewer opens it without a download.
		Files.write(paper().toPath(), cipher.doFinal("stored".getBytes()));
		assertTrue(paper().setLastModified(served + 60000));
		host.url("Seaview Daily");
		MuPDFActivity viewer = await(MuPDFActivity.class);
		assertEquals("stored", new String(Files.readAllBytes(Paths.get(viewer.getIntent().getData().getPath()))));
		host.back();
		host.back();
		// an older copy is downloaded again; cancel stops that download
		assertTrue(paper().setLastModified(served - 60000));
		host.url("Seaview Daily");
		// Waits for the download dialog so that its Cancel button can be tapped; after cancelling,
		// no paper file is left.
		for (int i = 0; i < 100 && host.dialog() == null; i++) host.settle();
		host.tap("Cancel");
		await(PortalActivity.class);
		assertFalse(paper().exists());
		// A paper the server does not know ends in a "File not found" toast, polled for up to 100
		// settles.
		host.url(base + "/module/kiosk/read/none/none-none/None");
		for (int i = 0; i < 100 && !"File not found".equals(ShadowToast.getTextOfLatestToast()); i++) host.settle();
		assertEquals("File not found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void kioskOpensTheStoredPaperOfflineWithoutAToken() throws Exception {
		portal();
		host.url("Seaview Daily");
		await(MuPDFActivity.class);
		host.back();
		host.back();
		// The first read stored the paper, so reading it again with the network off still opens
		// the viewer with its title.
		host.network(false);
		host.url(base + "/module/kiosk/read/seaview-daily/0/Seaview+Daily");
		host.network(true);
		assertEquals("Seaview Daily", await(MuPDFActivity.class).getIntent().getStringExtra("paperTitle"));
	}

	@Test
	public void aNewStaySeenInThePortalOpensItsPortal() {
		portal();
		host.beacons("200-1");
		// Beacon 200-1 starts another stay, and the open portal WebView loads portal 2.
		assertTrue(PortalActivity.portalWv.getUrl().startsWith(base + "/portal/2?"));
	}

	@Test
	public void externalViewerWalksItsHistoryAndPlaysLiveVideo() {
		portal();
		host.url("Hotel web site");
		host.url(null);
		assertFalse(host.current().findViewById(R.id.page_loader).isShown());
		host.url("Book a room");
		host.tap("external_toolbar_back");
		host.url(null);
		View forward = host.current().findViewById(R.id.external_toolbar_next);
		// After Book a room and one back, the external viewer enables forward and disables back;
		// forward then returns to /booking/1.
		assertTrue(forward.isEnabled() && !host.current().findViewById(R.id.external_toolbar_back).isEnabled());
		host.tap("external_toolbar_next");
		host.url(null);
		assertEquals(base + "/booking/1", ((WebView) host.current().findViewById(R.id.webview2)).getUrl());
		host.tap("external_toolbar_close");
		host.url("Beach camera (live)");
		VideoView video = host.current().findViewById(R.id.video_view);
		assertTrue(video.isShown());
		// The live camera link plays in the VideoView from the localhost host, and back returns to
		// the portal.
		assertEquals(base.replace("127.0.0.1", "localhost") + "/media/1/live.m3u8", shadowOf(video).getVideoURIString());
		host.back();
		assertTrue(host.current() instanceof PortalActivity);
	}

	@Test
	public void facebookConnectSendsTheTokenAndTellsThePage() {
		portal();
		host.url("Connect with Facebook");
		assertEquals(app.getString(R.string.facebook_app_id), Session.getActiveSession().getApplicationId());
		// the login page sends the device back with the token
		host.url("fbconnect://success#access_token=TOKEN123&expires_in=5183999");
		assertEquals("TOKEN123", Host.server().lastBody("/v3/device/update").get("facebook").getAsString());
		assertEquals(List.of("ZenlaTia.Social.connectedToFacebook();"), HostWebView.told());
	}

	@Test
	public void notificationOpensTheConversationOrStartsTheApp() {
		portal();
		host.start(new Intent(app, NotificationActivity.class).putExtra("message", 7));
		assertEquals(List.of("ZenlaTia.Conversations.openConversation(7);"), HostWebView.told());
		host.url("Log out");
		// The same notification for message 7 opens the conversation in the page while a stay is
		// open; after logout, it starts MainActivity instead.
		host.start(new Intent(app, NotificationActivity.class).putExtra("message", 7));
		assertTrue(host.current() instanceof MainActivity);
	}
}
