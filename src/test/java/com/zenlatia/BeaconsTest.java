package com.zenlatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.provider.Settings;

import com.estimote.sdk.BeaconManager;
import com.zenlatia.activity.MainActivity;
import com.zenlatia.activity.PortalActivity;
import com.zenlatia.model.UserVisit;

import java.time.Duration;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import launcher.Host;

/**
 * Beacons seen by the device (J21). Their code is run on the test's clock, so a beacon can be out
 * of sight for long.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zenlatia.commons")
public class BeaconsTest {
	private Host host = new Host();

	@BeforeClass
	public static void server() {
		Host.server();
	}

	private String sent() {
		return Host.server().lastBody("/v3/device/beacons").toString().replaceAll(".*(\"in\")", "$1");
	}

	@Test
	public void bluetoothOffIsPromptedAndRangingStartsWhenOn() {
		Guest.newcomer();
		host.bluetooth(false);
		host.start(MainActivity.class);
		visitSeaview();
		host.tap("Turn on");
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, host.outside.get(host.outside.size() - 1).getAction());
		// still off: the next portal asks again, from its own screen
		host.result(true, null);
		host.url("Log out");
		visitSeaview();
		// the prompt shows on this portal's window, not on the closed one's
		Context prompt = host.dialog().getContext();
		while (!(prompt instanceof Activity)) prompt = ((ContextWrapper) prompt).getBaseContext();
		assertSame(host.current(), prompt);
		host.tap("Turn on");
		host.bluetooth(true);
		host.result(true, null);
		// the radio's next cycle is reported for the hotels' region
		assertEquals(1, BeaconManager.deliverBeacons(List.of()));
		host.url("Log out");
	}

	private void visitSeaview() {
		MainApp.getCurrentUser().startVisit(host.current(), "SEAVIEW", "current");
		host.settle();
		host.url(null);
		host.js("androidJ.loadFinished", null);
	}

	@Test
	public void entriesAndExitsAreSentAndANewStayOpensItsPortal() {
		host = Guest.open();
		host.beacons("100-1");
		assertEquals("\"in\":[\"100-1\"],\"out\":[]}", sent());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(27));
		host.beacons();
		assertEquals("\"in\":[],\"out\":[\"100-1\"]}", sent());
		// a beacon of a hotel that starts stays on sight: the sites are loaded again, with that stay
		host.beacons("200-1");
		assertTrue(host.current() instanceof PortalActivity);
		assertEquals("Hotel du Parc", UserVisit.hotelDatas.get("name"));
		host.url("Log out");
	}
}
