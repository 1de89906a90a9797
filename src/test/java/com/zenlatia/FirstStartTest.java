package com.zenlatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.zenlatia.activity.MainActivity;
import com.zenlatia.activity.WelcomeSliderActivity;
import com.zenlatia.fonticon.TypefaceHolder;
import com.zenlatia.model.User;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import launcher.Host;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
	@BeforeClass
	public static void server() {
		Host.server();
	}

	/**
	 * J1: no stored id: the device registers its new key, stores id and secret, tries push, then shows the carousel.
	 * J28: the carousel's icons draw with the icon font MainApp loads; other text keeps the default font.
	 */
	@Test
	public void firstStartRegistersTheDevice() throws Exception {
		Host host = new Host();
		host.start(MainActivity.class);
		Device.waitFor(host, () -> Utils.readInternalStoragePrivate("secret").length() > 0);

		assertTrue(host.current() instanceof WelcomeSliderActivity);
		TextView icon = host.current().findViewById(R.id.icon_slider);
		assertNotNull(TypefaceHolder.getTypeface());
		assertSame(TypefaceHolder.getTypeface(), icon.getTypeface());
		assertNotSame(TypefaceHolder.getTypeface(), ((TextView) host.current().findViewById(R.id.title_slider)).getTypeface());
		List<StubServer.Device> all = Host.server().devices();
		StubServer.Device d = all.get(all.size() - 1); // the newest
		assertEquals(d.rawKey, Utils.bytesToHex(MainApp.getCurrentUser().getRawKey()));
		assertEquals(d.iv, Utils.bytesToHex(MainApp.getCurrentUser().getIv()));
		assertEquals("73", d.info.get("build").getAsString());
		assertEquals(d.id, User.getId());
		assertEquals("Guest " + d.id, MainApp.getCurrentUser().getName());
		assertEquals(d.id, Utils.readInternalStoragePrivate("id"));
		assertEquals(d.secret, Utils.readInternalStoragePrivate("secret"));
		assertEquals("", MainApp.getCurrentUser().getGcmId()); // push tried: no Google services here
	}

	/** J27: a build without the carousel hides the user's name and avatar while the first use lasts, and shows them once a stay has started. */
	@Test
	public void userShowsAgainOnceTheFirstUseEnds() throws Exception {
		System.setProperty("res.display_carrousel", "false");
		Host host = new Host();
		try {
			host.start(MainActivity.class);
			Device.waitFor(host, () -> host.find("ll_show_key") != null);
			assertNull(host.find("ivUserAvatar"));
			host.tap("ll_show_key");
			host.type("userKey", "SEAVIEW");
			host.tap("submit");
			host.start(MainActivity.class);
			Device.waitFor(host, () -> host.find("ivUserAvatar") != null);
			host.tap("ivUserAvatar");
			assertNotNull(host.popup());
		} finally {
			host.close(); // a new device again for the other first starts
			MainApp.setUser(null);
			Utils.deleteInternalStoragePrivate("id");
			System.clearProperty("res.display_carrousel");
		}
	}

	/** A first start that cannot reach the server ends on the offline screen, not on a spinner. */
	@Test
	public void unreachableServerShowsTheOfflineScreen() throws Exception {
		Host host = new Host();
		Host.server().stop();
		try {
			host.start(MainActivity.class);
		} finally {
			Host.server().start();
		}
		assertNotNull(host.find("offline_retry_button"));
	}
}
