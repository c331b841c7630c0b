/*
 * Reports an uncaught throwable under the given activity's name, then passes it to the handler
 * that was the default when this one was built. The constructor does not install the handler; the
 * caller must pass it to Thread.setDefaultUncaughtExceptionHandler.
 */
package com.sms.gallery.app.crash;

import android.app.Activity;

import com.sms.gallery.app.utils.AppLog;

/**
 * Default handler for uncaught exceptions: reports the crash to the app server, then hands the
 * throwable to the handler that was the default before, so the process ends as it would have.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Activity activity;
    private final Thread.UncaughtExceptionHandler previousHandler;

    public CrashHandler(Activity activity) {
        this.activity = activity;
        // A handler from an earlier launch is skipped, so each crash is reported once.
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        this.previousHandler = current instanceof CrashHandler ? ((CrashHandler) current).previousHandler : current;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Errors such as OutOfMemoryError are not Exceptions, so they are wrapped to fit the
        // report call.
        Exception exception = throwable instanceof Exception ? (Exception) throwable : new Exception(throwable);
        AppLog.sendErrorReport(activity, activity.getClass().getSimpleName(), exception);
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
