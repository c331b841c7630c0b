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
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Exception exception = throwable instanceof Exception ? (Exception) throwable : new Exception(throwable);
        AppLog.sendErrorReport(activity, activity.getClass().getSimpleName(), exception);
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
