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
    // Countries of the European Economic Area (the EU, Iceland, Liechtenstein and Norway).
    private static final java.util.List<String> EEA_COUNTRIES = java.util.Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK",
            "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO");

    public static void loadConsent(Context context) {

        // The preference is read once per process; later calls reuse the cached value until
        // cachedEea is reset.
        if (cachedEea == null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing "isEEA" key (no consent update stored) falls back to the device's region.
            cachedEea = preferences.getBoolean("isEEA", EEA_COUNTRIES.contains(context.getResources().getConfiguration().locale.getCountry()));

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
     * Whether the user has not answered the consent overlay yet (no "gdprConsent" saved). The two
     * region checks below always return false regardless of context.
     */
    public static boolean isRegionExempt(Context context) {
        return !PreferenceManager.getDefaultSharedPreferences(context).contains("gdprConsent");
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
     * Saves the agreement given on the consent overlay.
     */
    public static void agree(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("gdprConsent", true).apply();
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
