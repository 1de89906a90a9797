/*
 * Part of the host stand-in: the build's flags. The app's string resources hold the flags of one
 * plain phone build (app_code, booking_engine, ...); a system property res.<name> gives a string
 * of the app another value for the run, as another build of the app would have it.
 */
package launcher;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Resources.class)
public class HostResources extends ShadowResources {
	@RealObject
	private Resources real;

	@Implementation
	protected CharSequence getText(int id) {
		if (id >>> 24 == 0x7f && "string".equals(real.getResourceTypeName(id))) {
			String value = System.getProperty("res." + real.getResourceEntryName(id));
			if (value != null) return value;
		}
		return reflector(ResourcesReflector.class, real).getText(id);
	}

	@ForType(Resources.class)
	interface ResourcesReflector {
		@Direct
		CharSequence getText(int id);
	}
}
