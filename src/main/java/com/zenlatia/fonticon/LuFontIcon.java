/*
 * Text view that shows a single glyph from a shared icon typeface, with the glyph text read from
 * the utfCode XML attribute. Both attribute-taking constructors call the static init, which can
 * also style any other TextView given the same attributes.
 */
package com.zenlatia.fonticon;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.zenlatia.R;

public class LuFontIcon extends TextView {

    public LuFontIcon(Context context, AttributeSet attrs) {
        super(context, attrs);

        // In the layout editor preview the icon typeface and text are not applied, so only a plain
        // TextView shows.
        if (!isInEditMode()) {
            init(context, attrs, this);
        }
    }

    public LuFontIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (!isInEditMode()) {
            init(context, attrs, this);
        }
    }

    /**
     * Built without attributes, the view gets no icon typeface, centering or text from this class.
     */
    public LuFontIcon(Context context) {
        super(context);
    }

    /**
     * Returns false and changes nothing when textView is null or the context has no theme.
     * Otherwise it applies the typeface, centering and utfCode text and returns true; a missing
     * utfCode attribute sets null text.
     */
    public static boolean init(Context context, AttributeSet attrs, TextView textView) {
        boolean result = false;
        if (textView != null) {
            Resources.Theme theme = context.getTheme();
            if (theme != null) {
                TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.LuFontIcon);
                if (ta != null) {
                    String utfCode = ta.getString(R.styleable.LuFontIcon_utfCode);

                    Typeface tf = TypefaceHolder.getTypeface();
                    textView.setTypeface(tf);
                    textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    textView.setText(utfCode);
                    // Recycled only after the value is read, because the array must not be used
                    // afterwards.
                    ta.recycle();
                    result = true;
                }
            }
        }
        return result;
    }
}
