/* Stand-in for the Fabric SDK, which no registry serves: it starts nothing and sends nothing. */
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Entry point that starts the given kits.
 */
public class Fabric {

    /**
     * The kits need no start here: each one works as soon as it is built.
     */
    public static void with(Context context, Kit... kits) {
    }
}
