package com.brivono.fs.trframework;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;

import unnamed.LocalBroadcaster;
import unnamed.LogHelper;
import unnamed.PassiveScanReceiverBase;

/**
 * Receiver for passive BLE scanning.
 */
@TargetApi(26)
public class DKPassiveScanReceiver extends PassiveScanReceiverBase {

    /**
     * Returns the active framework instance for the current context.
     *
     * @param context Valid android context.
     * @return Framework instance, or null if there is none.
     */
    @Override
    public Framework getFramework(Context context) {

        // With no instance, this returns null now and broadcasts a request so one can be created
        // for a later call.
        Framework framework = FrameworkManager.getInstance();

        if (framework == null) {
            requestFrameworkInstance(context);
        }

        return framework;

    }

    /**
     * Broadcasts that a framework instance is needed.
     *
     * @param context Valid android context.
     */
    public final void requestFrameworkInstance(Context context) {

        // Failures are only logged, so a broadcast problem never propagates to the receiver.
        try {

            Intent frameworkCrashIntent = new Intent(
                    "com.onity.directkey.framework.notification.NEED_FRAMEWORK_INSTANCE");

            LocalBroadcaster.getInstance(context).sendBroadcast(frameworkCrashIntent);

        } catch (Exception e) {
            LogHelper.logException(DKPassiveScanReceiver.class, "notifyFrameworkNull", e);
        }

    }

}
