package com.zenlatia.fonticon;

import android.content.res.AssetManager;
import android.graphics.Typeface;

/**
 * Keeps the icon font, loaded once at start, for every LuFontIcon.
 */
public class TypefaceHolder {

    private static Typeface typeface = null;

    /**
     * The font must exist at that path in the assets, or createFromAsset throws.
     */
    public static void init(AssetManager assets, String path) {
        typeface = Typeface.createFromAsset(assets, path);
    }

    /**
     * Null until init has run.
     */
    public static Typeface getTypeface() {
        return typeface;
    }
}
