/*
 * Adds no behaviour of its own: the constructor only passes the context to the stock
 * MediaController.
 */
package com.zenlatia.commons;

import android.content.Context;
import android.widget.MediaController;

/**
 * Video controller for ExternalActivity.
 */
public class MyMediaController extends MediaController {

    public MyMediaController(Context context) {
        super(context);
    }
}
