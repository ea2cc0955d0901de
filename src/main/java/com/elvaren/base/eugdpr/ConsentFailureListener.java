/*
 * Handles a failed consent-status update by treating the user as outside the EEA, storing that
 * under "isEEA", and logging the error.
 */
package com.elvaren.base.eugdpr;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvaren.base.util.log.Logger;

final class ConsentFailureListener  {

    final Context context;
    final SharedPreferences preferences;

    ConsentFailureListener(Context context, SharedPreferences preferences) {
        this.context = context;
        this.preferences = preferences;
    }


    public void onFailedToUpdateConsentInfo(String errorDescription) {
        // User's consent status failed to update.
        GdprConsent.cachedEea = false;
        preferences.edit().putBoolean("isEEA", GdprConsent.cachedEea).apply();
        Logger.error("morris eea : " + GdprConsent.cachedEea + " / " + errorDescription);
    }
}
