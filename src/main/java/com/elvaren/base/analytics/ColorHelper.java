/*
 * Converts colour themes into hex strings and turns marker-tagged text into styled Spanned HTML.
 * formatHtml swaps the markers for font and line-break tags coloured from a ColorTheme, and
 * getHtmlString feeds it a string resource. Each theme's hex string comes from colorToHex.
 * Separately, applyColor pushes a colour to every listener held in the view-keyed map.
 */
package com.elvaren.base.analytics;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.Html;
import android.text.Spanned;
import android.view.View;

import com.elvaren.base.util.log.Logger;

import java.util.HashMap;
import java.util.Map;

public class ColorHelper {

    private HashMap<View, ColorListener> listeners;

    private ColorTheme theme;

    @ColorInt
    int color;

    /**
     * Falls back to ERROR's opaque red when no theme is set.
     */
    @ColorInt
    public int getColor() {
        if (theme != null) {
            return theme.getColor();
        }
        return ColorTheme.ERROR.getColor();
    }

    /**
     * Does nothing while the map is null; entries with a null listener are skipped by
     * notifyListener.
     */
    public void applyColor(@ColorInt int color) {
        if (listeners != null) {
            for (Map.Entry<View, ColorListener> entry : listeners.entrySet()) {
                notifyListener(entry.getValue(), color);
            }
        }
    }

    private void notifyListener(ColorListener listener, @ColorInt int color) {
        if (listener != null) {
            listener.onColorChanged(color);
        }
    }


    /**
     * Returns null for null text. The markers are replaced in order: with a null theme, "a
     * -=b=-_=c" becomes "a <font color='#454545'>b</font><br />c" before Html.fromHtml parses it.
     */
    @Nullable
    public static Spanned formatHtml(final String text, @Nullable final ColorTheme theme) {
        if (text == null) {
            return null;
        }
        String target = text;
        target = target.replace("-=", "<font color='#" + (theme == null ? ColorTheme.CAMERA : theme).getHexColor() + "'>");
        target = target.replace("=-", "</font>");
        target = target.replace("_=", "<br />");

        Spanned htmlText;
        htmlText = Html.fromHtml(target);
        return htmlText;
    }

    /**
     * Yields null when context is null or the resource lookup throws. The failure is only logged,
     * and formatHtml then receives null.
     */
    @Nullable
    public static Spanned getHtmlString(Context context, @StringRes int stringId, @Nullable final ColorTheme theme) {
        if (context == null) {
            return null;
        }

        String stringText = null;
        try {
            stringText = context.getString(stringId);
        } catch (Exception e) {
            Logger.errorWithArgs("Tobias", "");
        }

        return formatHtml(stringText, theme);
    }

    /**
     * Masks off the alpha byte and pads to six upper-case digits, so 0xFF454545 gives "454545".
     */
    @Nullable
    public static String colorToHex(@ColorInt int color) {
        try {
            return String.format("%06X", 0xFFFFFF & color);
        } catch (Exception e) {
            Logger.errorWithArgs("Tobias", "Exception : " + e.toString());
        }
        return null;
    }



    /**
     * Each constant overrides getColor with a fully opaque ARGB value. getHexColor drops the alpha
     * so the result fits a #RRGGBB font attribute.
     */
    public enum ColorTheme {
        CAMERA {
            @ColorInt
            @Override
            public int getColor() {
                return 0xFF454545;
            }
        }, BEAUTY {
            @ColorInt
            @Override
            public int getColor() {
                return 0xFFF7A8A8;
            }
        }, VIDEO {
            @ColorInt
            @Override
            public int getColor() {
                return 0xFFB892D0;
            }
        }, ERROR {
            @ColorInt
            @Override
            public int getColor() {
                return 0xFFFF0000;
            }
        };

        @ColorInt
        public abstract int getColor();

        @Nullable
        public String getHexColor() {
            return colorToHex(getColor());
        }
    }

    private interface ColorListener {
        void onColorChanged(int color);
    }



}
