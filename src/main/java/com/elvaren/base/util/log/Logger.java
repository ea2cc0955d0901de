package com.elvaren.base.util.log;

import android.os.Looper;

public class Logger {

    public static final String lineSeparator = System.getProperty("line.separator");

    private static boolean enabled = true;

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static void verbose(String message) {
        logInternal(1, null, message);
    }

    public static void debug(String message) {
        logInternal(2, null, message);
    }

    public static void debugWithArgs(String tag, Object... args) {
        logInternal(2, tag, args);
    }

    public static void info(String message) {
        logInternal(3, null, message);
    }

    public static void infoWithArgs(String tag, Object... args) {
        logInternal(3, tag, args);
    }

    public static void warn(String message) {
        logInternal(4, null, message);
    }

    public static void warnWithArgs(String tag, Object... args) {
        logInternal(4, tag, args);
    }

    public static void logExecute() {
        logInternal(5, null, "execute");
    }

    public static void error(String message) {
        logInternal(5, null, message);
    }

    public static void errorWithArgs(String tag, Object... args) {
        logInternal(5, tag, args);
    }

    /**
     * Short form of error(String).
     */
    public static void e(String message) {
        logInternal(5, null, message);
    }

    /**
     * Debug message under the given tag instead of the caller's file name.
     */
    public static void logTagged(String tag, String message) {
        logInternal(2, tag, message);
    }

    /**
     * Logs at level 8 only when Fabric is initialized; level 8 also bypasses
     * setEnabled(false).
     */
    public static void logFabric(String message) {
    	if (io.fabric.sdk.android.Fabric.isInitialized()) {
            logInternal(8, null, message);
        }
    }

    /**
     * Every public method calls this directly, so the caller of the public method sits at a fixed
     * stack depth that buildLogMessage relies on. Levels run 1 (verbose) to 5 (error), 7 prints a
     * JSON block and 8 is the crash-reporting level.
     */
    private static void logInternal(int logLevel, String logTag, Object... object) {
        // Level 8 is written even while logging is disabled
        if (!enabled && logLevel != 8) {
            return;
        }
        String[] msgParts = buildLogMessage(logTag, object);
        String tag = msgParts[0];
        String msg = msgParts[1];
        String headString = msgParts[2];

        switch (logLevel) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 8:
            LogWriter.log(logLevel, tag, headString + msg);
            break;
        // Level 7 prints the message as a formatted JSON block
        case 7:
            JsonLogPrinter.printJsonBlock(tag, msg, headString);
            break;
        default:
            break;
        }
    }

    /**
     * Build logMessage from Method args
     *
     * @param logTag Tag
     * @param object Some object values
     * @return String array containing: index 0 : Tag index 1 : log Message
     * i.e. Param[0] = value \n Param[1] = value
     * index 2 : Header
     * i.e. [ (MainActivity.java:21)#onCreate  %UI Tread% ]
     */
    private static String[] buildLogMessage(String logTag, Object... object) {
        // The caller is the first frame below the Logger frames (buildLogMessage, logInternal and
        // the public method). Its index differs between runtimes: ART puts VMStack and
        // Thread.getStackTrace on top (index 5), the JVM only Thread.getStackTrace (index 4).
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int callerIndex = 0;
        while (callerIndex < stackTrace.length && !Logger.class.getName().equals(stackTrace[callerIndex].getClassName())) {
            callerIndex++;
        }
        while (callerIndex < stackTrace.length && Logger.class.getName().equals(stackTrace[callerIndex].getClassName())) {
            callerIndex++;
        }
        final StackTraceElement caller = stackTrace[Math.min(callerIndex, stackTrace.length - 1)];
        final String filename = caller.getFileName();
        final String methodName = caller.getMethodName();
        final int lineNumber = caller.getLineNumber();

        String msg;
        String headString;
        String tag;

        // Throws if the method name is empty; method names from the stack never are.
        String methodNameCapital = methodName.substring(0, 1).toUpperCase() + methodName.substring(1);
        // With no tag given, the caller's file name is the tag, e.g. "MainActivity.java".
        tag = logTag == null ? filename : logTag;

        // A null varargs array gets a fixed message; an empty array is formatted as "null" by
        // formatParams.
        msg = object == null ? "Log with null object" : formatParams(object);
        // Example header: "[ (MainActivity.java:21)#OnCreate %UI Tread% ] ". The marker appears
        // only on the main looper thread.
        headString = "[ (" + filename + ":" + lineNumber + ")#" + methodNameCapital + " " + (Thread.currentThread() == Looper.getMainLooper().getThread() ? "%UI Tread%" : "") + " ] ";

        return new String[] { tag, msg, headString };
    }

    /**
     * Formatting the log parameters
     *
     * @param object Object params
     * @return If more than one param, one "Param[i] = value" line per param, otherwise only the value
     */
    private static String formatParams(Object... object) {
        // Two or more params give one "Param[i] = value" line each, after a leading newline, e.g.
        // "\nParam[0] = a\nParam[1] = null\n".
        if (object.length > 1) {
            final StringBuilder text = new StringBuilder();
            text.append("\n");

            for (int i = 0; i < object.length; i++) {
                Object paramObject = object[i];
                if (paramObject == null) {
                    text.append("Param").append("[").append(i).append("]").append(" = ").append("null").append("\n");
                } else {
                    text.append("Param").append("[").append(i).append("]").append(" = ").append(paramObject.toString()).append("\n");
                }
            }

            return text.toString();
        } else {
            // A zero-length array is treated like a single null param.
            Object paramObject = object.length == 0 ? null : object[0];
            if (paramObject == null) {
                return "null";
            }
            return paramObject.toString();
        }
    }
}
