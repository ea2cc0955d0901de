package com.velvoro.camera.opposelfie.oppo.camera.oppocam.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;

/**
 * Counts the pictures saved in this camera session and in total. The session count survives an
 * activity re-creation through the saved instance state; the total is kept in the preferences
 * ("savedPictureCount").
 */
public class SessionHelper {

    private static final String KEY_SESSION_COUNT = "sessionPictureCount";
    private int sessionCount;

    /**
     * Takes the session count back from a saved instance state; a null state starts at 0.
     */
    public void restore(Bundle savedInstanceState) {
        // A missing key also starts at 0.
        sessionCount = savedInstanceState != null ? savedInstanceState.getInt(KEY_SESSION_COUNT, 0) : 0;
    }

    public void save(Bundle outState) {
        if (outState != null) {
            outState.putInt(KEY_SESSION_COUNT, sessionCount);
        }
    }

    /**
     * One more picture was saved.
     */
    public void onPictureSaved(Context context) {
        // The session count goes up first and does not depend on the preferences write.
        sessionCount++;
        SharedPreferences prefs = context.getSharedPreferences(CameraSettings.prefsName, Context.MODE_PRIVATE);
        // Read, add one, write. apply() updates the in-memory preferences at once and writes to
        // disk in the background, so the next read already sees the new total.
        prefs.edit().putInt("savedPictureCount", prefs.getInt("savedPictureCount", 0) + 1).apply();
    }

    public int getSessionCount() {
        return sessionCount;
    }
}
