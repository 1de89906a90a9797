/*
 * Runs the carousel, the intro screen, logging out and kiosk mode on a tablet-sized configuration
 * (w800dp-h1280dp). Most tests open the app through Guest.open and then tap through it. The @After
 * clears res.app_code and res.use_adm, so a build switch set by one test does not reach the next.
 */
package com.zenlatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.zenlatia.activity.IntroScreenActivity;
import com.zenlatia.activity.MainActivity;
import com.zenlatia.activity.SearchTextFragment;
import com.zenlatia.activity.WelcomeSliderActivity;
import com.zenlatia.model.User;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import launcher.Host;

/** The carousel, the intro screen, logging out and kiosk mode (J22, J23, J26), on a tablet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp")
public class WelcomeTest {
	/**
	 * Built up front, which turns on Bluetooth LE and grants the basic permissions. Each test then
	 * replaces it with the host that Guest.open returns.
	 */
	private Host host = new Host();

	@BeforeClass
	public static void server() {
		Host.server();
	}

	@After
	public void close() {
		System.clearProperty("res.app_code");
		System.clearProperty("res.use_adm");
	}

	@Test
	public void carouselFromHelpLeadsToTheMainScreen() {
		host = Guest.open();
		host.tap("Help");
		assertTrue(host.current() instanceof WelcomeSliderActivity);
		// Four taps on slider_next go past the end of the carousel and into MainActivity.
		for (int i = 0; i < 4; i++) host.tap("slider_next");
		assertTrue(host.current() instanceof MainActivity);
		assertTrue(host.find("ll_show_key") != null);
	}

	@Test
	public void introScreenOpensTheChosenScreen() {
		// This app code makes the app open on the intro screen.
		System.setProperty("res.app_code", "seh");
		host = Guest.open();
		assertTrue(host.current() instanceof IntroScreenActivity);
		host.tap("Search by name");
		assertTrue(host.current().getFragmentManager().findFragmentById(R.id.fragment_main) instanceof SearchTextFragment);
	}

	@Test
	public void logOutClearsTheDeviceAndRegistersAgain() throws Exception {
		host = Guest.open();
		// The device id is read before logging out, so the server's record for it can be checked
		// and the new id compared.
		String id = User.getId();
		// The app's private files directory. A stored key and a downloaded PDF are written there
		// so that their removal can be checked.
		File files = new File(Environment.getDataDirectory() + "/data/com.zenlatia/files");
		Files.write(new File(files, "key").toPath(), "SEAVIEW".getBytes());
		Files.write(new File(files, "seaview-daily.pdf").toPath(), new byte[16]);
		host.tap("ivUserAvatar");
		host.menu("clear_user");
		// button1 is the positive button of the confirmation dialog.
		host.tap("button1");
		// After logging out, the old device is gone from the server and a new id is held. The id
		// file holds that new id, the key file is emptied, the PDF is deleted, and the server's
		// latest /v3/device/user request authenticates with the new id.
		assertNull(Host.server().device(id));
		assertNotEquals(id, User.getId());
		assertEquals(User.getId(), new String(Files.readAllBytes(new File(files, "id").toPath())));
		assertEquals("", new String(Files.readAllBytes(new File(files, "key").toPath())));
		assertFalse(new File(files, "seaview-daily.pdf").exists());
		assertEquals(User.getId(), Host.server().lastBody("/v3/device/user").getAsJsonObject("auth").get("id").getAsString());
	}

	@Test
	public void useAdmAsksForDeviceAdminOrStartsLockTask() {
		System.setProperty("res.use_adm", "true");
		host = Guest.open();
		// not the device owner: provisioning is asked, then device admin
		Intent admin = host.outside.get(host.outside.size() - 2);
		assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, host.outside.get(host.outside.size() - 1).getAction());
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
		ComponentName receiver = new ComponentName(host.current(), LuDeviceAdminReceiver.class);
		assertEquals(receiver, admin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		DevicePolicyManager dpm = (DevicePolicyManager) host.current().getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Once the receiver is an active admin and the device owner, reopening the app puts the
		// activity into lock task mode.
		shadowOf(dpm).setActiveAdmin(receiver);
		shadowOf(dpm).setDeviceOwner(receiver);
		host = Guest.open();
		assertTrue(shadowOf(host.current()).isLockTask());
	}
}
