/*
 * Static shortcuts that send a message to DmpBase.writeLog at a fixed level, 0 for debug up to 3
 * for error, plus a variant that appends the current thread's call frames to the message before
 * writing it.
 */
package com.huawei.player.dmpbase;

public class CallerLogger {
    static public void debug(String tag, String msg) {
        DmpBase.writeLog(0, tag, msg);
    }

    static public void info(String tag, String msg) {
        DmpBase.writeLog(1, tag, msg);
    }

    static public void warn(String tag, String msg) {
        DmpBase.writeLog(2, tag, msg);
    }

    static public void error(String tag, String msg) {
        DmpBase.writeLog(3, tag, msg);
    }

    static public void logException(String tag, Throwable exception) {
        // Writes at level 3 with only the exception's message; the frames appended are those of
        // the current thread, not of the exception, and a null message becomes an empty string.
        logWithCaller(3, tag, exception.getMessage());
    }

    /**
     * Appends the caller stack, skipping the first three frames, and stops after the first
     * appended frame whose text starts with "java." or "android".
     */
    static public void logWithCaller(int level, String tag, String msg) {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();

        int index = 0;

        if (msg == null)msg = "";
        StringBuilder builder = new StringBuilder(msg);

        for (StackTraceElement element : stack) {
            String stackTrace = element.toString();

            if (index > 2) {
                builder.append("\r\n");
                builder.append(stackTrace);
            }

            if (index > 2 && (stackTrace.startsWith("java.") || stackTrace.startsWith("android")))break;

            index++;
        }
        DmpBase.writeLog(level, tag, builder.toString());
    }
}
