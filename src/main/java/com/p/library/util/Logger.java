/*
 * Thin wrapper over android.util.Log that tags each entry using the calling method's stack frame
 * and writes nothing while enabled is false.
 */
package com.p.library.util;

import android.util.Log;

public class Logger {
    /**
     * Public and mutable, so any code can silence all logging at runtime.
     */
    public static boolean enabled = true;

    /**
     * 日志显示信息
     */
    private static String getCallerTag() {
        String sRtn = "";
        try {
            // Frame 0 is this method and frame 1 is the Logger method, so frame 2 is the code that
            // called Logger.
            StackTraceElement element = (new Throwable()).getStackTrace()[2];
            String className = element.getClassName();
            sRtn = String.format("", className.substring(className.lastIndexOf("") + 1),
                    element.getMethodName(), element.getLineNumber());

            sRtn = "" + sRtn;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sRtn;
    }

    public static void debug(String text) {
        // The tag is only built when enabled, so no stack trace is created while logging is off.
        if (enabled)
            Log.d(getCallerTag(), text);
    }

    public static void debug(String text, Throwable throwable) {
        if (enabled)
            Log.d(getCallerTag(), text, throwable);
    }

    public static void warn(String text) {
        if (enabled)
            Log.w(getCallerTag(), text);
    }

    public static void warn(String text, Throwable throwable) {
        if (enabled)
            Log.w(getCallerTag(), text, throwable);
    }

    public static void info(String text) {
        if (enabled)
            Log.i(getCallerTag(), text);
    }


}
