/* The launcher's run of the app inside Robolectric's sandbox: reads commands from standard input. */
package launcher;

import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import com.estimote.sdk.Beacon;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Session {
	@BeforeClass
	public static void startServer() {
		Host.server();
	}

	@Test
	public void run() throws Exception {
		Host host = new Host();
		host.start(new Intent().setClassName(RuntimeEnvironment.getApplication(), Launcher.activity));
		System.out.print(host.screen());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			String[] w = line.trim().split(" ", 3);
			try {
				switch (w[0]) {
				case "": continue;
				case "quit": return;
				case "show": break;
				case "tap": host.tap(line.trim().substring(4)); break;
				case "type": host.type(w[1], w.length > 2 ? w[2].replace("\\n", "\n") : ""); break;
				case "back": host.back(); break;
				case "menu": host.menu(w[1]); break;
				case "network": Host.network(w[1].equals("on")); host.settle(); break;
				case "page": host.page(); break;
				case "bluetooth": host.bluetooth(w[1].equals("on")); break;
				case "beacons":
					String[] b = line.trim().split(" +");
					List<Beacon> seen = new ArrayList<>();
					for (int i = 1; i + 2 < b.length; i += 3) seen.add(new Beacon(b[i], Integer.parseInt(b[i + 1]), Integer.parseInt(b[i + 2])));
					host.beacons(seen);
					break;
				case "link": host.link(w[1]); break;
				case "location":
					if (w[1].equals("off")) host.location(null, null);
					else host.location(Double.valueOf(w[1]), Double.valueOf(w[2]));
					break;
				case "intent":
					// an action, or an activity class of the app; then a URI and name=value extras
					Intent intent = new Intent(w[1]).setPackage(RuntimeEnvironment.getApplication().getPackageName());
					try {
						intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), Class.forName(w[1]).getName());
					} catch (ClassNotFoundException e) {
						// an action
					}
					for (String a : w.length > 2 ? w[2].split(" ") : new String[0]) {
						if (a.matches("\\w+=.*")) intent.putExtra(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
						else intent.setData(Uri.parse(a));
					}
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					RuntimeEnvironment.getApplication().startActivity(intent);
					host.settle();
					break;
				default: System.out.println("commands: show, tap, type, back, menu, network, page, link, location, bluetooth, beacons, intent, quit"); continue;
				}
			} catch (RuntimeException e) {
				System.out.println("! " + e);
			}
			if (host.current() == null) return;
			System.out.print(host.screen());
		}
	}
}
