/* Stand-in for the Crashlytics crash-report SDK, which no registry serves: it reports nothing. Log lines go to the device log. */
package com.crashlytics.android.core;

import android.util.Log;

/**
 * The part of the crash reporter that takes log lines, caught exceptions and keys.
 */
public class CrashlyticsCore {

    private CrashlyticsCore() {
    }

    /**
     * Writes the line to the device log, as the reporter does besides keeping it for a report.
     */
    public void log(int priority, String tag, String msg) {
        Log.println(priority, String.valueOf(tag), String.valueOf(msg));
    }

    /**
     * Writes the exception's stack trace to the device log.
     */
    public void logException(Throwable throwable) {
        Log.println(Log.WARN, "Crashlytics", Log.getStackTraceString(throwable));
    }

    /**
     * Keys would only go with a crash report, and there is none.
     */
    public void setString(String key, String value) {
    }

    public static class Builder {

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
