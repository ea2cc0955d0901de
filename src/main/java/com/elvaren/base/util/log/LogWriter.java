package com.elvaren.base.util.log;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Writes one finished Logger line to logcat at the priority of its Logger level.
 */
class LogWriter {

    /**
     * Levels as Logger numbers them: 1 verbose, 2 debug, 3 info, 4 warn, 5 error, 6 assert, and 8
     * the crash-reporting level, which goes to logcat as an error and to the Crashlytics log.
     */
    static void log(int level, String tag, String message) {
        // A filtered line is dropped, not kept for later.
        if (LogFilter.isFiltered(tag)) {
            return;
        }
        switch (level) {
            case 1:
                Log.v(tag, message);
                break;
            case 2:
                Log.d(tag, message);
                break;
            case 3:
                Log.i(tag, message);
                break;
            case 4:
                Log.w(tag, message);
                break;
            case 5:
                Log.e(tag, message);
                break;
            case 6:
                Log.println(Log.ASSERT, tag, message);
                break;
            case 8:
                Log.e(tag, message);
                Crashlytics.log(Log.ERROR, tag, message);
                break;
            // Level 7 and any other number write nothing.
            default:
                break;
        }
    }
}
