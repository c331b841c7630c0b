/*
 * Logging helpers and an error-report sender; sendErrorReport turns an exception's stack trace
 * into text and passes it, with a class name and the message, to a CrashReportSender task.
 */
package com.sms.gallery.app.utils;

import android.content.Context;

import com.sms.gallery.app.tasks.CrashReportSender;

import java.io.PrintWriter;
import java.io.StringWriter;

public class AppLog {



    public static void logException(Exception e) {
    }

    /**
     * Does nothing when AppUtils.isNetworkAvailable is false; the report joins its parts with <br>
     * separators, e.g. "trace<br><br>CLASS : X<br>MESSAGE : m", and a null message shows as
     * "null".
     */
    public static void sendErrorReport(Context context, String className, Exception e) {
        if (AppUtils.isNetworkAvailable(context)) {

            String errorReport = "";

            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            // printStackTrace writes through the PrintWriter into the StringWriter, so toString
            // then holds the whole trace.
            e.printStackTrace(printWriter);
            errorReport = writer.toString();
            printWriter.close();

            CrashReportSender sender = new CrashReportSender(context);
            sender.execute(new String[]{errorReport + "<br><br>CLASS : " + className + "<br>MESSAGE : " + e.getMessage()});

        }


    }

    public static void logDebug(String tag, String message) {
    }
    public static void logError(String tag, String message) {
    }
    public static void logWarning(String tag, String message) {
    }
    public static void logVerbose(String tag, String message) {
    }
}
