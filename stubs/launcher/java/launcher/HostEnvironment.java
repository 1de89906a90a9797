/* Part of the host stand-in: gives the device a data directory of its own (a fresh folder a run). */
package launcher;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

@Implements(Environment.class)
public class HostEnvironment extends ShadowEnvironment {
	private static File data;

	@Implementation
	protected static synchronized File getDataDirectory() {
		if (data == null) {
			try {
				data = Files.createTempDirectory("device-data").toFile();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return data;
	}
}
