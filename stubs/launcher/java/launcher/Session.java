/* The launcher's run of the app inside Robolectric's sandbox: reads commands from standard input. */
package launcher;

import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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
		host.start(new Intent().setClassName(RuntimeEnvironment.getApplication(),
				System.getProperty("launcher.activity", "com.zenlatia.activity.MainActivity")));
		System.out.print(host.screen());
		// Input is read aside, so the app's main thread runs on while it waits for the next line.
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String l; (l = in.readLine()) != null; ) lines.add(l);
			} catch (IOException e) {
				// the input ends
			}
			lines.add("quit");
		});
		reader.setDaemon(true);
		reader.start();
		String line;
		while (true) {
			while ((line = lines.poll(100, TimeUnit.MILLISECONDS)) == null) host.settle();
			line = line.replace("{server}", Host.server().baseUrl());
			String[] w = line.trim().split(" ", 3);
			try {
				switch (w[0]) {
				case "": continue;
				case "quit": return;
				case "show": break;
				case "tap": host.tap(line.trim().substring(4)); break;
				case "type": host.type(w[1], w.length > 2 ? w[2].replace("\\n", "\n") : ""); break;
				case "back": host.back(); break;
				case "url": host.url(w.length > 1 ? line.trim().substring(4) : null); break;
				case "js": System.out.println("= " + host.js(w[1], w.length > 2 ? w[2] : null)); break;
				case "beacons": {
					String seen = line.trim().substring(7).trim();
					host.beacons(seen.isEmpty() ? new String[0] : seen.split(" +"));
					break;
				}
				case "network": Host.network(w[1].equals("on")); host.settle(); break;
				case "bluetooth": host.bluetooth(w[1].equals("on")); break;
				case "menu": host.menu(w[1]); break;
				case "page": host.page(); break;
				case "link": host.link(w[1]); break;
				case "location":
					if (w[1].equals("off")) host.location(null, null);
					else host.location(Double.valueOf(w[1]), Double.valueOf(w[2]));
					break;
				case "file": host.fileInput(); break;
				case "result": host.result(w[1].equals("ok"), w.length > 2 ? w[2] : null); break;
				case "intent":
					String app = RuntimeEnvironment.getApplication().getPackageName();
					String[] t = line.trim().split(" +");
					// an action, or a class of the app (".activity.Name"); then a data URI and name=value extras
					Intent intent = t[1].startsWith(".") ? new Intent().setClassName(app, app + t[1])
							: new Intent(t[1]).setPackage(app);
					try {
						intent = new Intent().setClassName(app, Class.forName(t[1]).getName());
					} catch (ClassNotFoundException e) {
						// an action, or a class named from the app's package
					}
					for (int i = 2; i < t.length; i++) {
						String[] kv = t[i].split("=", 2);
						if (!t[i].matches("\\w+=.*")) intent.setData(Uri.parse(t[i]));
						else if (kv[1].matches("-?\\d+")) intent.putExtra(kv[0], Integer.parseInt(kv[1]));
						else intent.putExtra(kv[0], kv[1]);
					}
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// as the launcher icon: a live app's task comes to the front as it is
					if (!Intent.ACTION_MAIN.equals(intent.getAction()) || host.current() == null)
						RuntimeEnvironment.getApplication().startActivity(intent);
					host.settle();
					break;
				default:
					System.out.println("commands: show, tap, type, back, menu, intent, url, js, file, result, beacons,"
							+ " network, bluetooth, page, link, location, quit");
					continue;
				}
			} catch (RuntimeException e) {
				System.out.println("! " + e);
			}
			for (String script : HostWebView.told()) System.out.println("(page) " + script);
			if (host.current() == null) return;
			System.out.print(host.screen());
		}
	}
}
