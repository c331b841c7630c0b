/*
 * Puts the app's static state back before every test and undoes a test's global changes after it,
 * so tests can run in any order in one process. Subclasses also get shortcuts for the app context,
 * today's date in the app's format, cutting the network, and serving a settings file to the app.
 */
package com.sms.gallery.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import androidx.core.content.FileProvider;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sms.gallery.app.utils.AdConstants;
import com.sms.gallery.app.utils.AppUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AdStandIn;

/**
 * Robolectric test base: puts back the app's static state between tests and stops the server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Captured once when the class loads, before any test changes them, so every test starts from
     * the ids the app ships with.
     */
    private static final String GOOGLE_BANNER = AdConstants.googleBannerAdUnitId;
    private static final String GOOGLE_INTERSTITIAL = AdConstants.googleInterstitialAdUnitId;
    private Thread.UncaughtExceptionHandler crashHandler;

    @Before
    public void resetApp() throws Exception {
        // FileProvider keeps the roots it read in a static cache; each test has its own storage.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Saved so that a test which installs its own crash handler does not leak it into the next
        // test.
        crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        SplashActivity.rateCounterUpdated = false;
        // The folder list is static and outlives activities; if it were left filled, the next test
        // would see the previous test's folders.
        DashboardActivity.folders.clear();
        BaseAdActivity.googleInterstitial = null;
        BaseAdActivity.facebookInterstitial = null;
        AdConstants.googleBannerAdUnitId = GOOGLE_BANNER;
        AdConstants.googleInterstitialAdUnitId = GOOGLE_INTERSTITIAL;
        AdConstants.facebookBannerAdUnitId = "";
        AdConstants.facebookInterstitialAdUnitId = "";
        AdStandIn.fill = false;
    }

    @After
    public void stopServices() {
        Phone.stopServer();
        AdStandIn.fill = false;
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    static Context app() {
        return Phone.app();
    }

    static String today() {
        // Formats the current time with the app's own formatter in the dd-MM-yyyy pattern, so
        // expected values match what the app writes.
        return AppUtils.formatDate(new Date().getTime(), "dd-MM-yyyy");
    }

    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing both network types leaves no connection info, which the app treats as being
        // offline.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
    }

    /** The settings the server stand-in ships for the app. */
    static JsonObject serverSettings() throws Exception {
        String config = Files.readString(new File("stubs/server/app-config.json").toPath());
        // Returns only the object under the app's package name, which is the part the app reads.
        return JsonParser.parseString(config).getAsJsonObject().getAsJsonObject("com.sms.gallery.app");
    }

    /** Starts the server stand-in answering the app with these settings (null: an unknown package). */
    static void serve(JsonObject settings) throws Exception {
        JsonObject config = new JsonObject();
        // With null the config has no entry for the package, as for an app the server does not
        // know.
        if (settings != null) {
            config.add("com.sms.gallery.app", settings);
        }
        File file = File.createTempFile("app-config", ".json");
        // Each call writes a new file, and each one is removed when the JVM exits.
        file.deleteOnExit();
        Files.writeString(file.toPath(), config.toString());
        Phone.startServer(file);
    }
}
