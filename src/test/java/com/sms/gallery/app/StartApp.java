/*
 * Runs the app end to end from its launcher entry, with sample pictures, the server and storage
 * permission in place. The splash is built from the launch intent and stepped through looper time
 * until its logo fade ends, and again until it finishes. The activity it started is then built,
 * the service that activity asked for is run by hand, and the dashboard is waited on until its
 * folders show. A PNG is taken of each of the two screens, and the server is stopped in every
 * case.
 */
package com.sms.gallery.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.sms.gallery.app.utils.MediaTrackerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app on Robolectric, which stands in for the phone: `mvn -B test -Dtest=StartApp`.
 * Writes a PNG of each screen it reaches under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Phone.loadSamples();
        Phone.startServer();
        Phone.grantStorage();
        try {
            // The launcher intent names the first activity, so the run follows the manifest and
            // not a fixed class.
            Intent launch = Phone.app().getPackageManager().getLaunchIntentForPackage(Phone.app().getPackageName());
            Activity splash = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            View logo = splash.findViewById(R.id.img_animation_logo);
            Phone.waitFor("the logo to fade in", () -> {
                // Each check moves looper time on by 100 ms, so the animation advances while
                // waitFor also gives real time.
                Phone.advance(100);
                return logo.getAnimation().hasEnded();
            });
            // The canvas used for the PNG leaves out a view that keeps an ended animation's
            // transformation; the logo looks the same without it.
            logo.clearAnimation();
            Phone.screenshot(splash, "1-splash");
            Phone.waitFor("the splash to finish", () -> {
                Phone.advance(100);
                return splash.isFinishing();
            });
            DashboardActivity dashboard = Phone.startNext(splash);
            // Robolectric records a service start without running it, so the test creates the
            // service and delivers a start command itself.
            Intent service = shadowOf(dashboard).getNextStartedService();
            Robolectric.buildService(MediaTrackerService.class, service).create().startCommand(0, 1);
            RecyclerView folders = dashboard.findViewById(R.id.rv_folder);
            Phone.waitFor("the folder list", () -> folders.getAdapter() != null
                    && dashboard.findViewById(R.id.progressBar).getVisibility() == View.GONE);
            // About 5 s of looper time and 1 s of real time, so loading and animations can finish
            // before the screenshot.
            for (int i = 0; i < 50; i++) {
                Phone.advance(100);
                Thread.sleep(20);
            }
            Phone.screenshot(dashboard, "2-dashboard");
        } finally {
            // In a finally block, so a failed wait does not leave the server running.
            Phone.stopServer();
        }
    }
}
