package com.zenlatia;

import android.widget.ListView;

import com.zenlatia.activity.MainActivity;
import com.zenlatia.activity.WelcomeSliderActivity;
import com.zenlatia.model.User;
import com.zenlatia.model.UserSite;

import java.util.ArrayList;
import java.util.List;

import launcher.Host;
import stubserver.StubServer;

/** The guest opens the app as from its launcher icon, past the carousel of the first start. */
final class Guest {
	static Host open() {
		// a new process: no user yet, the stored registration is read again
		MainApp.setUser(null);
		Host host = new Host();
		host.start(MainActivity.class);
		while (host.current() instanceof WelcomeSliderActivity) host.tap("slider_next");
		return host;
	}

	/** The server forgets this device's stay, beacons and past hotels (none before the first start). */
	static void newcomer() {
		if (User.getId() == null) return;
		device().stay = null;
		device().beacons.clear();
		device().visited.clear();
	}

	static StubServer.Device device() {
		return Host.server().device(User.getId());
	}

	static List<String> names(Host host, String list) {
		ListView lv = (ListView) host.find(list);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object item = lv.getAdapter().getItem(i);
			if (item instanceof UserSite) names.add(((UserSite) item).getName());
		}
		return names;
	}

	static int calls(String path) {
		int n = 0;
		for (String p : Host.server().requests()) if (p.equals(path)) n++;
		return n;
	}
}
