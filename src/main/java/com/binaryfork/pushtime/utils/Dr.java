/*
 * A static logging facade: the level methods i, d, e, w and v forward to callLogger with the
 * default or a supplied tag. Helpers turn stack-trace frames into a Class.method:line string.
 * callLogger, ia, ea and wa all have empty bodies, so no call here produces any output.
 */
package com.binaryfork.pushtime.utils;

public class Dr {

    private static final String TAG = "Dr";
    /**
     * These are the stack-frame indexes that getTrace reads.
     */
    private static final int DEPTH = 5;
    private static final int CALLER_DEPTH = 5;
    private static final boolean ENABLE = false;

    public static void i(Object msg) {
        callLogger("i", TAG, msg);
    }

    public static void i(Object msg, String tag) {
        callLogger("i", tag, msg);
    }

    public static void d(Object msg) {
        callLogger("d", TAG, msg);
    }

    public static void d(Object msg, String tag) {
        callLogger("d", tag, msg);
    }

    public static void e(Object msg) {
        callLogger("e", TAG, msg);
    }

    public static void e(Object msg, String tag) {
        callLogger("e", tag, msg);
    }

    public static void w(Object msg) {
        callLogger("w", TAG, msg);
    }

    public static void w(Object msg, String tag) {
        callLogger("w", tag, msg);
    }

    public static void v(Object msg) {
        callLogger("v", TAG, msg);
    }

    public static void v(Object msg, String tag) {
        callLogger("v", tag, msg);
    }

    public static void ia(Object test, Object... messages) {
    }

    public static void ea(Object test, Object... messages) {
    }

    public static void wa(Object test, Object... messages) {
    }

    /**
     * Passes isDepthCall as true to the four-argument callLogger, while the level methods pass
     * false.
     */
    public static void c(Object message) {
        callLogger("i", TAG, message, true);
    }

    public static void callLogger(String type, String tag, Object msg) {
        callLogger(type, tag, msg, false);
    }

    public static void callLogger(String type, String tag, Object msg, boolean isDepthCall) {
    }

    /**
     * Builds "Class.method:line " from frame CALLER_DEPTH. When isCall is true, it prefixes the
     * frame at DEPTH plus "->"; with both at 5, the two halves name the same frame. The array
     * needs at least six elements, or indexing throws ArrayIndexOutOfBoundsException.
     */
    public static String getTrace(StackTraceElement[] sTElement, boolean isCall) {
        String trace = getClassName(sTElement, CALLER_DEPTH)
                + "." + getMethodName(sTElement, CALLER_DEPTH)
                + ":" + getLineNumber(sTElement, CALLER_DEPTH) + " ";
        if (isCall)
            trace = getClassName(sTElement, DEPTH)
                    + "." + getMethodName(sTElement, DEPTH)
                    + ":" + getLineNumber(sTElement, DEPTH)
                    + "->" + trace;
        return trace;
    }

    public static String getClassPackage(StackTraceElement[] sTElement, int depth) {
        return sTElement[depth].getClassName();
    }

    /**
     * Keeps only the text after the last dot, so com.binaryfork.pushtime.utils.Dr becomes Dr. A
     * nested class keeps its $ suffix.
     */
    public static String getClassName(StackTraceElement[] sTElement, int depth) {
        String[] temp = sTElement[depth].getClassName().split("\\.");
        return temp[temp.length - 1];
    }

    public static String getMethodName(StackTraceElement[] sTElement, int depth) {
        return sTElement[depth].getMethodName();
    }

    public static int getLineNumber(StackTraceElement[] sTElement, int depth) {
        return sTElement[depth].getLineNumber();
    }
}
