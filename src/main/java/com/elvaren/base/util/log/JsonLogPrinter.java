/*
 * Pretty-prints a message that parses as a JSON object or array with four-space indentation, then
 * writes it at debug level one line per log call after a header line, each prefixed by a bar
 * character. Text that fails to parse is logged unchanged. The tag's LogFilter flag is on for the
 * duration.
 */
package com.elvaren.base.util.log;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JsonLogPrinter {
    public static void printJsonBlock(String tag, String msg, String headString) {

        try {
            if (msg.startsWith("{")) {
                final JSONObject jsonObject = new JSONObject(msg);
                msg = jsonObject.toString(4);
            } else if (msg.startsWith("[")) {
                final JSONArray jsonArray = new JSONArray(msg);
                msg = jsonArray.toString(4);
            }
        } catch (JSONException ignored) {
        }

        LogFilter.setFilterEnabled(tag, true);

        String logHeader = headString + Logger.lineSeparator;

        msg = logHeader + msg;
        // The header ends with the separator, so it always becomes the first printed line.
        String[] lines = msg.split(Logger.lineSeparator);
        for (String line : lines) {
            Log.d(tag, "\u2551 " + line);
        }

        LogFilter.setFilterEnabled(tag, false);
    }
}
