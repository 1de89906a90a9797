package com.zenlatia;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zenlatia.activity.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import launcher.Host;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@BeforeClass
	public static void server() {
		Host.server();
	}

	@Test
	public void appStartsOnTheMainLayout() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MainApp);
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNotNull(MainApp.apiService);
		assertNotNull(main.findViewById(R.id.toolbar));
		assertNotNull(main.findViewById(R.id.fragment_main));
	}
}
