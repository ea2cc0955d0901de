package com.elvaren.base.util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Text settings that depend on the context: the app's typeface and the user's text scale.
 */
public class ContextUtil {

    /**
     * The typeface the app's texts use; the system default, since the app ships no font.
     */
    public static Typeface getTypeface(Context context) {
        // The context is not read.
        return Typeface.DEFAULT;
    }

    /**
     * The user's font size setting as a factor (1 = normal), used to scale text sizes from dimens.
     */
    public static float getTextScale(Context context) {
        if (context == null) {
            return 1f;
        }
        float scale = context.getResources().getConfiguration().fontScale;
        // A zero or unset scale is taken as 1; a scale of 1.3 turns a 14 sp size into about 18.2.
        return scale > 0f ? scale : 1f;
    }
}
