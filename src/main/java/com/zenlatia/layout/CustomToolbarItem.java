package com.zenlatia.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.zenlatia.R;

/**
 * An action view of the toolbar whose action ("popupMenu", "logout", "showCarrousel" or "none")
 * tells the main screen what a tap does. One marked homeOnly shows only on the home screen.
 */
public class CustomToolbarItem extends LinearLayout {

    private String action;
    private boolean homeOnly;

    public CustomToolbarItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomToolbarItem);
        action = a.getString(R.styleable.CustomToolbarItem_action);
        homeOnly = a.getBoolean(R.styleable.CustomToolbarItem_homeOnly, false);
        a.recycle();
        if (action == null) action = "none";
    }

    public String getAction() {
        return action;
    }

    public boolean isVisible(boolean atHome) {
        return !homeOnly || atHome;
    }
}
