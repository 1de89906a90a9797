package com.zenlatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.zenlatia.activity.IntroScreenActivity;
import com.zenlatia.activity.MainActivity;
import com.zenlatia.activity.WelcomeSliderActivity;
import com.zenlatia.model.User;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import launcher.Host;

/** First use, the intro screen, logging out and kiosk mode (J22, J23, J26); first use runs first. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WelcomeTest {
	private final Host host = new Host();

	@BeforeClass
	public static void server() {
		Host.server();
	}

	@Test
	public void carouselOnFirstUseLeadsToTheMainScreen() {
		host.start(MainActivity.class);
		assertTrue(host.current() instanceof WelcomeSliderActivity);
		for (int i = 0; i < 4; i++) host.tap("slider_next");
		assertTrue(host.current() instanceof MainActivity);
		assertTrue(host.find("ll_show_key") != null);
	}

	@Test
	public void introScreenOpensTheChosenScreen() {
		host.start(IntroScreenActivity.class);
		host.tap("Search by name");
		assertEquals("searchText", host.current().getIntent().getStringExtra("screenToShow"));
	}

	@Test
	public void logOutClearsTheDeviceAndRegistersAgain() throws Exception {
		host.start(MainActivity.class);
		String id = User.getId();
		File files = new File(Environment.getDataDirectory() + "/data/com.zenlatia/files");
		Files.write(new File(files, "key").toPath(), "SEAVIEW".getBytes());
		Files.write(new File(files, "seaview-daily.pdf").toPath(), new byte[16]);
		host.tap("ivUserAvatar");
		host.menu("clear_user");
		host.tap("button1");
		assertNull(Host.server().device(id));
		assertNotEquals(id, User.getId());
		assertEquals(User.getId(), new String(Files.readAllBytes(new File(files, "id").toPath())));
		assertEquals("", new String(Files.readAllBytes(new File(files, "key").toPath())));
		assertFalse(new File(files, "seaview-daily.pdf").exists());
		assertEquals(User.getId(), Host.server().lastBody("/v3/device/user").getAsJsonObject("auth").get("id").getAsString());
	}

	@Test
	public void useAdmAsksForDeviceAdminOrStartsLockTask() {
		Activity main = host.start(MainActivity.class);
		Utils.startKioskMode(main);
		// not the device owner: provisioning is asked, then device admin (the latest start comes first)
		Intent admin = shadowOf(main).getNextStartedActivity();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
		assertEquals("android.app.action.ACTION_PROVISION_MANAGED_PROFILE", shadowOf(main).getNextStartedActivity().getAction());
		ComponentName receiver = new ComponentName(main, LuDeviceAdminReceiver.class);
		assertEquals(receiver, admin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		DevicePolicyManager dpm = (DevicePolicyManager) main.getSystemService(Context.DEVICE_POLICY_SERVICE);
		shadowOf(dpm).setActiveAdmin(receiver);
		shadowOf(dpm).setDeviceOwner(receiver);
		Utils.startKioskMode(main);
		assertTrue(shadowOf(main).isLockTask());
	}
}
