package com.zenlatia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Launched from a notification. It forwards the notification, then always finishes without showing
 * anything.
 */
public class NotificationActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // log on the message has received
        Crashlytics.getInstance().core.log(Log.DEBUG, "NotificationActivity", "New messages received" + this.getIntent().toString());

        // Opens the conversation in the portal only when its web view exists. Otherwise the app is
        // started from MainActivity.
        if (PortalActivity.portalWv != null && this.getIntent().hasExtra("message")) {
            // the portal webview is available
            // and the notification is for a specific message
            Bundle extras = this.getIntent().getExtras();
            PortalActivity.portalWv.loadUrl("javascript:ZenlaTia.Conversations.openConversation(" + extras.getInt("message") + ");");
        } else {
            // We launch the application if not already started
            Intent homeIntent = new Intent(this, MainActivity.class);
            startActivity(homeIntent);
        }

        finish();
    }
}
