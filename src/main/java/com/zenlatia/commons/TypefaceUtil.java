package com.zenlatia.commons;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Replaces one of the framework's default typefaces for the whole process.
 */
public class TypefaceUtil {

    /**
     * Loads the font from the assets and puts it in the static Typeface field of that name, e.g.
     * "SERIF", so every view that asks for that family draws with it. The font must exist in the
     * assets, or createFromAsset throws. If the field cannot be replaced, the default typeface
     * stays and the failure is only logged.
     *
     * @param staticTypefaceFieldName name of a static field of Typeface ("DEFAULT", "SERIF", ...)
     * @param fontAssetName path of the font in the assets, e.g. "fonts/name.ttf"
     */
    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        final Typeface regular = Typeface.createFromAsset(context.getAssets(), fontAssetName);
        try {
            final Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            staticField.setAccessible(true);
            staticField.set(null, regular);
        } catch (NoSuchFieldException e) {
            Log.d("TypefaceUtil", "no typeface field " + staticTypefaceFieldName);
        } catch (IllegalAccessException e) {
            Log.d("TypefaceUtil", "cannot replace typeface " + staticTypefaceFieldName);
        }
    }
}
