/*
 * Walks the newer main screen's popup menu in one test. Four items each open a dialog that is
 * checked by title and closed with button1. Share sends an ACTION_SEND intent out of the app, and
 * help moves to the carousel. The screen is then started again so that clearing the user can be
 * confirmed, which sends /v3/device/clearUser to the server.
 */
package com.zenlatia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.zenlatia.activity.WelcomeSliderActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import launcher.Host;

/** The newer main screen's popup menu (J29), launched directly against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class PopupMenuTest {
	@BeforeClass
	public static void server() {
		Host.server();
	}

	@Test
	public void popupMenuDialogsShareHelpAndClearUser() {
		Host host = new Host();
		host.start(MainActivity.class);
		// Each start pushes a new activity onto the host's stack, and the taps below go to the one
		// on top.
		host.start(MainActivity.class);
		// Each pair is a menu id and the title its dialog shows. button1 closes that dialog before
		// the next round opens the popup again.
		for (String[] item : new String[][] {{"it_advisor", "Advisor"}, {"it_support", "Support"}, {"it_legals", "Legal notice"}, {"it_version", "Version"}}) {
			host.tap("popup_menu");
			host.menu(item[0]);
			assertEquals(item[1], ((TextView) host.find("alertTitle")).getText().toString());
			host.tap("button1");
		}
		host.tap("popup_menu");
		host.menu("it_share");
		// Sharing leaves the app, so it shows up only as the last intent recorded in outside.
		assertEquals(Intent.ACTION_SEND, host.outside.get(host.outside.size() - 1).getAction());

		host.tap("popup_menu");
		host.menu("it_help");
		assertTrue(host.current() instanceof WelcomeSliderActivity);

		// Help left the carousel on top, so the screen is started again to reach its popup menu.
		host.start(MainActivity.class);
		host.tap("popup_menu");
		host.menu("clear_user");
		host.tap("button1");
		assertTrue(Host.server().requests().contains("/v3/device/clearUser"));
	}
}
