/*
 * A registered device that starts without network lands on OfflineFragment with the action bar
 * hidden. After the retry tap, with the network back, the main screen switches to
 * ChooseScreenFragment and shows the action bar again.
 */
package com.zenlatia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.zenlatia.activity.ChooseScreenFragment;
import com.zenlatia.activity.MainActivity;
import com.zenlatia.fragment.OfflineFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import launcher.Host;

@RunWith(RobolectricTestRunner.class)
public class OfflineStartTest {
	@BeforeClass
	public static void server() throws Exception {
		Host.server();
		// Stores the device's id and secret as after an earlier start, so this start skips
		// registration.
		Device.registered();
	}

	/** J24: a start with no network shows the offline screen; with the network back, retry loads the sites. */
	@Test
	public void offlineScreenAndRetry() throws Exception {
		Host host = new Host();
		Host.network(false);
		try {
			host.start(MainActivity.class);
		} finally {
			Host.network(true);
		}
		AppCompatActivity main = (AppCompatActivity) host.current();
		assertTrue(shown(main) instanceof OfflineFragment);
		assertFalse(main.getSupportActionBar().isShowing());

		host.tap("offline_retry_button");
		// waitFor returns quietly after about 10 s, so the assertion below is what fails if the
		// fragment never changes.
		Device.waitFor(host, () -> shown(main) instanceof ChooseScreenFragment);
		assertTrue(shown(main) instanceof ChooseScreenFragment);
		assertTrue(main.getSupportActionBar().isShowing());
	}

	private static Fragment shown(AppCompatActivity main) {
		return main.getFragmentManager().findFragmentById(R.id.fragment_main);
	}
}
