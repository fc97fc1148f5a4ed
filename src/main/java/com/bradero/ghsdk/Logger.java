/*
 * Sends log text to the native logger with every '%' doubled to '%%' (printf-style escaping).
 * Plain messages are dropped when the native level is none. Exception stack traces are always
 * sent.
 */
package com.bradero.ghsdk;

import java.io.PrintWriter;
import java.io.StringWriter;

class Logger {
    /**
     * Hex-dumps at most 64 bytes, 16 per line. For 100 bytes it prints four lines, then "... and
     * 36 bytes more".
     */
    public static String binaryToString(byte[] bytes) {
        StringBuilder log = new StringBuilder();
        int max_bytes = 16 * 4;
        for (int i = 0; i < Math.min(max_bytes, bytes.length); i++) {
            if (i > 0 && i % 16 == 0) log.append("\n");
            log.append(String.format("%02x ", bytes[i]));
        }

        int more_bytes = bytes.length - max_bytes;
        if (more_bytes > 0) {
            log.append(String.format("\n... and %d bytes more", more_bytes));
        }
        return log.toString();
    }

    /**
     * Unlike log, this ignores the log level.
     */
    public static void exception(String tag, Exception e) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        e.printStackTrace(printWriter);
        String message = stringWriter.toString();

        BradeRoSdkLib.LoggerLog(tag, message.replace("%", "%%"));
    }

    /**
     * Reduces the native level to two values: none, or all for anything else.
     */
    public static Types.LogLevel getLogLevel()
    {
        return BradeRoSdkLib.LoggerGetLogLevel() == Types.LogLevel.kLogLevelNone.toInt() ? Types.LogLevel.kLogLevelNone : Types.LogLevel.kLogLevelAll;
    }

    public static void log(String tag, String message) {
        if (getLogLevel() != Types.LogLevel.kLogLevelNone) {
            BradeRoSdkLib.LoggerLog(tag, message.replace("%", "%%"));
        }
    }

    public static void setLogLevel(Types.LogLevel logLevel) {
        BradeRoSdkLib.LoggerSetLogLevel(logLevel.toInt());
    }
}
