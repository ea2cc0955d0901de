package com.elvaren.base.eugdpr;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elvaren.base.util.log.Logger;

/**
 * 용어 설명
 * The European Union's General Data Protection Regulation (EU GDPR)
 */
public class GdprConsent {

    // EEA flag loaded from preferences; null until loaded.
    static Boolean cachedEea;
    private static boolean eeaFlag = false;

    public static void loadConsent(Context context) {

        // The preference is read once per process; later calls reuse the cached value until
        // cachedEea is reset.
        if (cachedEea == null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing "isEEA" key counts as outside the EEA.
            cachedEea = preferences.getBoolean("isEEA", false);

            String[] publisherIds = {"pub-0000000000000000"};
        }
    }

    public static boolean isEea() {

        // Before loadConsent runs, the region is reported as non-EEA.
        if (cachedEea == null) {

            Logger.error("morris isEEA ? : " + cachedEea);
            return false;
        }
        return cachedEea;
    }

    /**
     * These region checks always return false regardless of context.
     */
    public static boolean isRegionExempt(Context context) {
        return false;
    }

    public static boolean isRegionOptedOut(Context context) {
        return false;
    }


    public static boolean isRegionOptedIn(Context context) {
        return false;
    }


    /**
     * Whether the user has agreed to personalised ads (default preferences "gdprConsent"; agreed
     * until withdrawn).
     */
    public static boolean hasConsent(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("gdprConsent", true);
    }

    /**
     * Withdraws the consent when given, gives it again when withdrawn; returns the new state.
     */
    public static boolean toggleConsent(Context context) {
        boolean consent = !hasConsent(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("gdprConsent", consent).apply();
        return consent;
    }
}
