package com.zenlatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenlatia.activity.MainActivity;
import com.zenlatia.activity.PortalActivity;
import com.zenlatia.model.UserVisit;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import launcher.Host;

/**
 * Beacons seen by the device (J21). Their code is run on the test's clock, so a beacon can be out
 * of sight for long; the beacon manager lives for the process, so the Bluetooth test runs first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zenlatia.commons")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BeaconsTest {
	private final Host host = new Host();

	@BeforeClass
	public static void server() {
		Host.server();
	}

	private String sent() {
		return Host.server().lastBody("/v3/device/beacons").toString().replaceAll(".*(\"in\")", "$1");
	}

	@Test
	public void bluetoothOffIsPromptedAndRangingStartsWhenOn() {
		host.bluetooth(false);
		host.start(MainActivity.class);
		MainApp.getUser_2().startVisit(host.current(), "SEAVIEW", "current");
		host.settle();
		host.url(null);
		host.js("androidJ.loadFinished", null);
		host.tap("Turn on");
		host.bluetooth(true);
		host.result(true, null);
		host.beacons("100-2");
		assertEquals("\"in\":[\"100-2\"],\"out\":[]}", sent());
		host.url("Log out");
	}

	@Test
	public void entriesAndExitsAreSentAndANewStayOpensItsPortal() {
		host.start(MainActivity.class);
		host.beacons("100-1");
		assertEquals("\"in\":[\"100-1\"],\"out\":[]}", sent());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(27));
		host.beacons();
		assertEquals("\"in\":[],\"out\":[\"100-1\",\"100-2\"]}", sent());
		// a beacon of a hotel that starts stays on sight: the sites are loaded again, with that stay
		host.beacons("200-1");
		assertTrue(host.current() instanceof PortalActivity);
		assertEquals("Hotel du Parc", UserVisit.hotelDatas.get("name"));
	}
}
