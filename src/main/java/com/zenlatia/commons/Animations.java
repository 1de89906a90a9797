/*
 * Static helpers that change a Toolbar's look: they slide and fade its plain TextView children in
 * or out, and switch the toolbar between a white style with an inflated logo block and the
 * primary-color style. Children are found by exact runtime class name, so subclasses of TextView
 * or ImageButton are not matched. addLogo and removeLogo form a pair: addLogo tints the navigation
 * icon black and appends the layout, and removeLogo restores the colors, removes the view with id
 * llLogoToolbar and clears that tint.
 */
package com.zenlatia.commons;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlatia.MainApp;
import com.zenlatia.R;

public class Animations {

    public final static int DIRECTION_DOWN = 1;
    public final static int DIRECTION_UP = 2;

    public static void showTextToolbar(Toolbar toolbar, int direction) {
        ObjectAnimator translationAnim;
        ObjectAnimator alphaAnim;

        for(int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i).getClass().getName().equals("android.widget.TextView")) {
                TextView tv = ((TextView)toolbar.getChildAt(i));

                if(direction == DIRECTION_DOWN) {
                    // DIRECTION_DOWN starts the text one toolbar height above its resting place
                    // and slides it down to 0, e.g. a 56 px toolbar animates translationY from -56
                    // to 0.
                    translationAnim = ObjectAnimator.ofFloat(tv, "translationY", toolbar.getHeight()*-1, 0f);

                }
                else {
                    // Any other direction value, DIRECTION_UP included, starts the text one height
                    // below and slides it up to 0.
                    translationAnim = ObjectAnimator.ofFloat(tv, "translationY", toolbar.getHeight(), 0f);
                }

                alphaAnim = ObjectAnimator.ofFloat(tv, "alpha", 0f, 1f);

                // The duration set on the AnimatorSet applies to both animators, and each
                // playTogether call adds its animator, so the slide and the fade run at the same
                // time for 250 ms.
                AnimatorSet s = new AnimatorSet();
                s.setDuration(250);
                s.playTogether(translationAnim);
                s.playTogether(alphaAnim);
                s.start();
            }
        }
    }

    public static void hideTextToolbar(Toolbar toolbar) {
        ObjectAnimator translationAnim;
        ObjectAnimator alphaAnim;

        for(int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i).getClass().getName().equals("android.widget.TextView")) {
                TextView tv = ((TextView)toolbar.getChildAt(i));

                // Hiding moves the text one toolbar height down and fades it to alpha 0; the view
                // stays in the toolbar, so showTextToolbar can bring it back from that offset.
                translationAnim = ObjectAnimator.ofFloat(tv, "translationY", 0f, toolbar.getHeight());
                alphaAnim = ObjectAnimator.ofFloat(tv, "alpha", 1f, 0f);

                AnimatorSet s = new AnimatorSet();
                s.setDuration(250);
                s.playTogether(translationAnim);
                s.playTogether(alphaAnim);
                s.start();
            }
        }
    }

    public static void addLogo(Toolbar toolbar, String title, String subtitle, int logoSrc, LayoutInflater mInflater) {
        toolbar.setBackgroundColor(MainApp.getInstance().getResources().getColor(R.color.white));
        toolbar.setTitleTextColor(MainApp.getInstance().getResources().getColor(R.color.black));

        for(int i = 0; i < toolbar.getChildCount(); i++) {
            // One logo layout is inflated and appended for each child whose class is exactly
            // ImageButton, which is taken to be the navigation button.
            if (toolbar.getChildAt(i).getClass().getName().equals("android.widget.ImageButton")) {
                // attachToRoot is false so the inflated root is returned unattached; addView then
                // places it after all existing children.
                View elt = mInflater.inflate(R.layout.ab_enter_portal, toolbar, false);
                toolbar.addView(elt, toolbar.getChildCount());

                ImageButton navButton = ((ImageButton)toolbar.getChildAt(i));

                // MULTIPLY with black turns the icon's opaque pixels black so it stays visible on
                // the white background set above.
                PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(MainApp.getInstance().getResources().getColor(R.color.black), PorterDuff.Mode.MULTIPLY);
                navButton.getDrawable().setColorFilter(colorFilter);

                ((TextView)elt.findViewById(R.id.tvName)).setText(title);
                ((TextView) elt.findViewById(R.id.tvAddress)).setText(subtitle);
                ImageView logo = ((ImageView) elt.findViewById(R.id.ivImage));
                logo.setImageResource(logoSrc);
            }
        }
    }

    public static void removeLogo(Toolbar toolbar) {
        // Restores the colors that addLogo replaced with white and black.
        toolbar.setBackgroundColor(MainApp.getInstance().getResources().getColor(R.color.colorPrimary));
        toolbar.setTitleTextColor(MainApp.getInstance().getResources().getColor(R.color.white));

        View llLogo = toolbar.findViewById(R.id.llLogoToolbar);
        toolbar.removeView(llLogo);

        for(int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i).getClass().getName().equals("android.widget.ImageButton")) {
                ImageButton navButton = ((ImageButton) toolbar.getChildAt(i));

                navButton.getDrawable().setColorFilter(null);
            }
        }
    }
}
