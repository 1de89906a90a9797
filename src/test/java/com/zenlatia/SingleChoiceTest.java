/*
 * Turns off every feature except the site list in the server replacement's data, then registers
 * the device and checks that starting the main activity lands straight on the site list rather
 * than on the choice screen.
 */
package com.zenlatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.FragmentManager;

import com.google.gson.JsonObject;
import com.zenlatia.activity.MainActivity;
import com.zenlatia.activity.SiteListFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import launcher.Host;

@RunWith(RobolectricTestRunner.class)
public class SingleChoiceTest {
	@BeforeClass
	public static void server() throws Exception {
		JsonObject features = Host.server().data().root.getAsJsonObject("features");
		// The five flags are set before the device is registered and before any activity starts,
		// so the app's first start already reads them.
		for (String f : new String[] {"key", "visited+key", "search_geo", "search_text", "search_tree"}) features.addProperty(f, false);
		Device.registered();
	}

	/** J3: when the site list is the only choice, the choice screen gives way to it. */
	@Test
	public void oneChoiceOpensItself() throws Exception {
		Host host = new Host();
		host.start(MainActivity.class);
		FragmentManager fm = host.current().getFragmentManager();
		Device.waitFor(host, () -> fm.findFragmentById(R.id.fragment_main) instanceof SiteListFragment);
		assertTrue(fm.findFragmentById(R.id.fragment_main) instanceof SiteListFragment);
		// A count of exactly one means the site list arrived through one transaction recorded on
		// the back stack.
		assertEquals(1, fm.getBackStackEntryCount());
	}
}
