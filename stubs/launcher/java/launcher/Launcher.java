/*
 * Starts the guest app as a device would (under Robolectric, against the server replacement on
 * 127.0.0.1) and takes commands from standard input, one a line:
 *   show | tap <id or text> | type <id> <text> | back | menu <id> | intent <action or class> [uri]
 *   [name=value...] | url [<url or link text>] | js <bridge>.<method> [arg] | file | result ok|cancel [uri]
 *   | page | link <href> | location <lat> <lng> | location off
 *   | beacons [<major>-<minor>...] | network on|off | bluetooth on|off | quit
 * Argument: the activity to launch (default com.zenlatia.activity.MainActivity).
 */
package launcher;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Launcher {
	public static void main(String[] args) {
		// a property, as the sandbox that runs the app loads its own copy of this class
		if (args.length > 0) System.setProperty("launcher.activity", args[0]);
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = new JUnitCore().run(Session.class);
		for (Failure f : result.getFailures()) System.out.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
