/*
 * Runs in the background and sends each report string given to execute in its own POST to the
 * report endpoint, as a form with the package name. A failing report is logged and the loop moves
 * on, so one failure does not drop the reports after it.
 */
package com.sms.gallery.app.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.sms.gallery.app.network.DeviceInfo;
import com.sms.gallery.app.utils.AppLog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts crash reports, with the package name, to the app server's report endpoint.
 */
public class CrashReportSender extends AsyncTask<String, Void, Void> {

    private final Context context;

    public CrashReportSender(Context context) {
        // Keeps the application context, so the task does not hold on to an activity that was
        // passed in.
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(String... reports) {
        for (String report : reports) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(DeviceInfo.getServerUrl(context, "report")).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                String body = "package_name=" + URLEncoder.encode(context.getPackageName(), "UTF-8")
                        + "&report=" + URLEncoder.encode(report, "UTF-8");
                // The stream is closed before the response is read, which ends the request body.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
                // Reading the response code makes the connection complete the exchange; the code
                // is only logged.
                AppLog.logDebug("CrashReportSender", "report sent: " + connection.getResponseCode());
                connection.disconnect();
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
        return null;
    }
}
