package com.zenlatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenlatia.activity.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import launcher.Host;

/** J14's error replies, each with its message; the last case stops the server for good. */
@RunWith(RobolectricTestRunner.class)
public class SiteLoginErrorsTest {
	@BeforeClass
	public static void server() {
		Host.server();
	}

	@Test
	public void eachErrorReplyShowsItsMessage() {
		Host host = Guest.open();
		host.tap("ll_show_key");
		String invalid = host.current().getString(R.string.error_invalid_key);
		host.type("userKey", "NOPE");
		host.tap("submit");
		assertEquals(invalid, ShadowToast.getTextOfLatestToast());
		// an event key without the identity the event asks for
		host.type("userKey", "SPRING24");
		host.tap("submit");
		assertEquals(invalid + " #1", ShadowToast.getTextOfLatestToast());
		Host.server().stop();
		host.type("userKey", "SEAVIEW");
		host.tap("submit");
		assertEquals(host.current().getString(R.string.error_connection), ShadowToast.getTextOfLatestToast());
		assertTrue(host.current() instanceof MainActivity);
	}
}
