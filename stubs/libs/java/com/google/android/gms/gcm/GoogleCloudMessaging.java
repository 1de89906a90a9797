/* Stand-in for Google Cloud Messaging (Google Play services), which no registry serves: it answers as a device without Google services does. */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

/**
 * Push registration. Without Google services no sender can register, so every register call
 * fails with SERVICE_NOT_AVAILABLE, the error the service gives when it cannot be reached.
 */
public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance = null;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * @return never: throws IOException("SERVICE_NOT_AVAILABLE")
     */
    public String register(String... senderIds) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
