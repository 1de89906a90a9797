/* Stand-in for the Crashlytics crash-report SDK, which no registry serves: it reports nothing. Log lines go to the device log. */
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

/**
 * The crash-report kit. Its static methods and getInstance() work whether or not Fabric.with has
 * run.
 */
public class Crashlytics extends Kit {

    private static Crashlytics instance = null;

    public final CrashlyticsCore core;

    public Crashlytics() {
        this(new CrashlyticsCore.Builder().build());
    }

    private Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    public static synchronized Crashlytics getInstance() {
        if (instance == null) {
            instance = new Crashlytics();
        }
        return instance;
    }

    public static void log(int priority, String tag, String msg) {
        getInstance().core.log(priority, tag, msg);
    }

    public static void logException(Throwable throwable) {
        getInstance().core.logException(throwable);
    }

    public static void setString(String key, String value) {
        getInstance().core.setString(key, value);
    }

    public static class Builder {

        private CrashlyticsCore core = null;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics((core != null) ? core : new CrashlyticsCore.Builder().build());
        }
    }
}
