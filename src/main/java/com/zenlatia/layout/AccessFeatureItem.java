package com.zenlatia.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.zenlatia.MainApp;
import com.zenlatia.R;
import com.zenlatia.activity.MainActivity;
import com.zenlatia.event.AccessFeatureSelectedEvent;
import com.zenlatia.model.ScreenConfig;

import de.greenrobot.event.EventBus;

/**
 * A button of the main screen that opens one way in to a hotel (search, key, list...). Its action
 * names the screen; a tap posts an AccessFeatureSelectedEvent for it. Whether it applies follows
 * the login options of the user's sites, as the choice screen does.
 */
public class AccessFeatureItem extends LinearLayout {

    private String action;

    public AccessFeatureItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AccessFeatureItem);
        action = a.getString(R.styleable.AccessFeatureItem_action);
        a.recycle();

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new AccessFeatureSelectedEvent(getAction(), getExtras()));
            }
        });
    }

    public String getAction() {
        return action;
    }

    /**
     * Sets the visibility to match, so only the features that apply are shown. False until the
     * sites are loaded.
     */
    public boolean isActive() {
        ScreenConfig screen = MainActivity.getHomeScreen();
        boolean active = false;
        if (screen != null) {
            switch (action) {
                case "searchGeo": active = screen.hasSearchGeo; break;
                case "searchText": active = screen.hasSearchText; break;
                case "searchTree": active = MainApp.getCurrentUser().searchTree != null; break;
                case "sitesList": active = MainApp.getCurrentUser().sitesList.size() > 0; break;
                case "loginKey": active = screen.hasLoginKey; break;
                case "poststay": active = MainApp.getCurrentUser().sitesVisited.size() > 0; break;
            }
        }
        setVisibility(active ? VISIBLE : GONE);
        return active;
    }

    public Bundle getExtras() {
        Bundle extras = new Bundle();
        ScreenConfig screen = MainActivity.getHomeScreen();
        extras.putBoolean("visited+key", screen != null && screen.hasVisitedKey);
        return extras;
    }
}
