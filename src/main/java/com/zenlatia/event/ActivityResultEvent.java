package com.zenlatia.event;

import android.content.Intent;

/**
 * The result of an activity started for a result, passed on to the screens that wait for it.
 */
public class ActivityResultEvent {
    public final int requestCode;
    public final int resultCode;
    public final Intent data;

    public ActivityResultEvent(int requestCode, int resultCode, Intent data) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }
}
