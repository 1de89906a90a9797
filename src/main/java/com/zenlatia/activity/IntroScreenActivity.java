/*
 * Shows the first-launch choices screen. Each choice row present in the layout starts
 * MainActivity, passing the row's tag as the "screenToShow" extra. The post-stay row is shown but
 * disabled and greyed when the current user has no visited sites. An action bar item clears the
 * current user.
 */
package com.zenlatia.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlatia.MainApp;
import com.zenlatia.R;

import java.util.ArrayList;
import java.util.List;

public class IntroScreenActivity extends AppCompatActivity {

    /**
     * Set in onCreate and used by the click listeners to start MainActivity and to clear the user.
     */
    private static Activity mActivity;
    /**
     * Null until onCreateOptionsMenu has run; it then holds the logout item's action view.
     */
    public static TextView abDirectUserLogout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stub_init_screen);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // Replaces the text title with a custom view; the default title is hidden so only the
            // custom view shows.
            getSupportActionBar().setCustomView(R.layout.ab_image_title);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
        }
        mActivity = IntroScreenActivity.this;

        LinearLayout llPoststay = (LinearLayout)findViewById(R.id.ll_init_show_poststay);
        // disable button if no visited site
        if ((MainApp.getCurrentUser().sitesVisited.size() == 0) && (llPoststay != null)) {
            llPoststay.setVisibility(View.VISIBLE);
            llPoststay.setEnabled(false);
            llPoststay.findViewById(R.id.fiPoststay).setEnabled(false);
            ((TextView) llPoststay.findViewById(R.id.tvPoststay)).setTextColor(Color.parseColor("#C8C8C8"));
        }

        List<View> llChoices = new ArrayList<>();
        llChoices.add(0,findViewById(R.id.ll_init_show_search_geo));
        llChoices.add(1,findViewById(R.id.ll_init_show_search_text));
        // Added even when disabled above; a disabled view does not deliver touch clicks, so its
        // listener does not fire from a tap.
        llChoices.add(2,llPoststay);
        llChoices.add(3,findViewById(R.id.ll_init_user_account));

        for (int i=0;i<llChoices.size();i++) {
            View entry = llChoices.get(i);
            // Rows missing from the layout come back null from findViewById and get no listener.
            if (entry != null) { // only choices present in the layout
                entry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent home = new Intent(mActivity, MainActivity.class);
                        // Each row needs a tag in the layout; it names the screen MainActivity
                        // should open.
                        home.putExtra("screenToShow",v.getTag().toString());
                        mActivity.startActivity(home);
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ab_init_menu, menu);
        MenuItem itemDirectUserLogout = menu.findItem(R.id.user_direct_logout);
        // The menu item's action view must be a TextView, otherwise this cast fails.
        abDirectUserLogout = (TextView)itemDirectUserLogout.getActionView();
        abDirectUserLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainApp.getCurrentUser().clearUser(mActivity);
            }
        });


        // Returning true makes the menu appear.
        return true;
    }



}
