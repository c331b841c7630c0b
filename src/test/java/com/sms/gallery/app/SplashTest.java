/*
 * Drives SplashActivity through its timed start, the settings fetch and crash reporting. launch
 * records the uptime clock before building the activity, so advanceTo can move the looper to a
 * time measured from the launch, however far earlier steps have already moved it. fetch passes the
 * settings to serve, launches, moves past 2.1 s and waits in real time until LAST_META_DATE reads
 * today, which marks the answer as handled; the tests then read the stored preferences. The fade
 * ends at 1 s and the dashboard starts at 3 s, so checks at 2.9 s and 3.5 s fall on either side of
 * it.
 */
package com.sms.gallery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.sms.gallery.app.crash.CrashHandler;
import com.sms.gallery.app.utils.AdConstants;
import com.sms.gallery.app.utils.AdUtils;
import com.sms.gallery.app.utils.AppUtils;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The splash, the daily settings fetch and crash reports. */
public class SplashTest extends AppTestBase {

    /**
     * Uptime at the latest launch; advanceTo counts from it.
     */
    private long launchTime;

    private SplashActivity launch() {
        launchTime = SystemClock.uptimeMillis();
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /** Moves the clock to this long after the launch (starting the splash already runs its fade). */
    private void advanceTo(long sinceLaunch) {
        // Moves only the difference from the current uptime: if the clock already stands at launch
        // + 1000, advanceTo(2100) moves it 1100 ms.
        Phone.advance(launchTime + sinceLaunch - SystemClock.uptimeMillis());
    }

    /** Lets the splash fetch the settings and waits until the answer has been handled. */
    private SplashActivity fetch(JsonObject settings) throws Exception {
        serve(settings);
        SplashActivity splash = launch();
        // Moving to 2.1 s after launch lets the splash's delayed steps run, the fetch among them,
        // before the real-time wait starts.
        advanceTo(2100);
        // The failed-fetch test shows the date is left unchanged when no reply is handled, so
        // today's date here means the answer went through.
        Phone.waitFor("the settings answer", () -> AppUtils.getStringPref(app(), "LAST_META_DATE", "").equals(today()));
        return splash;
    }

    /** The fade takes 1 s, and the dashboard follows 2 s later. */
    private void assertOpensTheDashboard(SplashActivity splash) {
        // 3.5 s is past the 1 s fade plus the 2 s wait.
        advanceTo(3500);
        assertTrue(splash.isFinishing());
        // Reading the next started activity also takes it off the shadow's record.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
    }

    /** The "no service" alert is up and the splash opens nothing, however long it waits. */
    private void assertStaysBehindTheAlert(SplashActivity splash) {
        assertEquals(app().getString(R.string.no_service_available), alertMessage());
        // Twice the 3 s at which the dashboard would otherwise start.
        advanceTo(6000);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /** Gives the fetch real time to run, without moving the clock. */
    private void settle() throws Exception {
        // About 50 × 10 ms of real time, running due looper tasks without moving looper time, so a
        // fetch that was going to finish has finished.
        for (int i = 0; i < 50; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static String alertMessage() {
        // The alert must be the latest dialog and still showing; its text is in the platform's
        // message view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void firstRunSeedsSettingsCountsTheOpenAndOpensTheDashboard() throws Exception {
        Phone.startServer();
        // The preferences are seeded while the activity is set up, before any time passes.
        SplashActivity splash = launch();

        assertEquals(100, AppUtils.getIntPref(app(), "google_ad_ratio", 0));
        assertEquals(5, AppUtils.getIntPref(app(), "rate_us_count", 0));
        assertEquals(7, AppUtils.getIntPref(app(), "interstitial_position", 0));
        assertEquals(5, AppUtils.getIntPref(app(), "direct_position", 0));
        assertTrue(AppUtils.getBooleanPref(app(), "show_progress", false));
        assertFalse(AppUtils.getBooleanPref(app(), AdConstants.DISABLE_AD_KEY, true));
        // The open count starts at 1 on the first launch, and the rate counter is stored as the
        // string "1".
        assertEquals(1, AppUtils.getIntPref(app(), "app_open_count", 0));
        assertEquals("1", AppUtils.getStringPref(app(), "rate_us_counter", ""));
        // The screen text has the form " (width X height Dpi-density)", with a leading space.
        assertTrue(AppUtils.getStringPref(app(), "screen_information", "").matches(" \\(\\d+ X \\d+ Dpi-\\d+\\)"));
        assertEquals(today(), AppUtils.getStringPref(app(), "last_user_ad_update_date", ""));

        // At 100 ms before the 3 s mark nothing has been started yet.
        advanceTo(2900);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertOpensTheDashboard(splash);
    }

    @Test
    public void openCountStopsAtMinusOneAndTheRateCounterRisesOncePerProcess() throws Exception {
        // An open count of -1 must survive two launches, being neither raised nor reseeded.
        AppUtils.saveIntPref(app(), "app_open_count", -1);
        AppUtils.saveIntPref(app(), "rate_us_count", 9);
        // Today's date as the last fetch date keeps the splash from fetching in this test.
        AppUtils.saveStringPref(app(), "LAST_META_DATE", today());
        launch();
        launch();
        assertEquals(-1, AppUtils.getIntPref(app(), "app_open_count", 0));
        // Still "1" after two launches in the same process.
        assertEquals("1", AppUtils.getStringPref(app(), "rate_us_counter", ""));
        // A stored rate_us_count is kept and not reset to the default of 5.
        assertEquals(9, AppUtils.getIntPref(app(), "rate_us_count", 0));
    }

    @Test
    public void disabledAccountShowsTheAlertAndStays() throws Exception {
        // A disabled account is enough for the alert even with the fetch already done today.
        AppUtils.saveBooleanPref(app(), AdConstants.DISABLE_ACCOUNT_KEY, true);
        AppUtils.saveStringPref(app(), "LAST_META_DATE", today());
        SplashActivity splash = launch();
        assertStaysBehindTheAlert(splash);
    }

    @Test
    public void statusOneStoresTheServerSettings() throws Exception {
        // The reply from serverSettings is changed field by field so each value can be traced: b.e
        // to update_app, b.g to interstitial_position, b.l to rate_us_count and b.o.b to the
        // banner id.
        JsonObject settings = serverSettings();
        settings.getAsJsonObject("b").addProperty("e", 2);
        // The position arrives as the string "4" and is stored as the int 4.
        settings.getAsJsonObject("b").addProperty("g", "4");
        settings.getAsJsonObject("b").addProperty("l", 3);
        settings.getAsJsonObject("b").getAsJsonObject("o").addProperty("b", "server-banner");
        fetch(settings);

        assertEquals("server-banner", AppUtils.getStringPref(app(), AdConstants.BANNER_AD_ID_KEY, ""));
        // The banner id is also set on the static AdConstants field.
        assertEquals("server-banner", AdConstants.googleBannerAdUnitId);
        assertEquals(4, AppUtils.getIntPref(app(), "interstitial_position", 0));
        assertEquals(3, AppUtils.getIntPref(app(), "rate_us_count", 0));
        assertEquals(2, AppUtils.getIntPref(app(), "update_app", 0));
        assertEquals(settings.getAsJsonObject("b").get("f").getAsString(), AppUtils.getStringPref(app(), "update_url", ""));
        assertTrue(AppUtils.getBooleanPref(app(), "rotate_data", false));
        assertFalse(AppUtils.getBooleanPref(app(), AdConstants.DISABLE_AD_KEY, true));
        // The whole reply is kept under updateappdata, so the new banner id appears in it.
        assertTrue(AppUtils.getStringPref(app(), "updateappdata", "").contains("server-banner"));
        // reload_ad_view off: the shared banner starts loading at once.
        assertTrue(AdUtils.hasAdView(app()));
    }

    @Test
    public void statusTwoEnablesADisabledAccountAndTheSplashGoesOn() throws Exception {
        AppUtils.saveBooleanPref(app(), AdConstants.DISABLE_ACCOUNT_KEY, true);
        // An old fetch date makes the splash fetch even though the account is disabled.
        AppUtils.saveStringPref(app(), "LAST_META_DATE", "01-01-2020");
        JsonObject settings = serverSettings();
        settings.addProperty("a", 2);
        // With "c" set to 1 the stored ad switch comes out as disabled, while status 2 enables the
        // account again.
        settings.addProperty("c", 1);
        SplashActivity splash = fetch(settings);
        assertFalse(AppUtils.getBooleanPref(app(), AdConstants.DISABLE_ACCOUNT_KEY, true));
        assertTrue(AppUtils.getBooleanPref(app(), AdConstants.DISABLE_AD_KEY, false));
        // Once the reply has enabled the account, the splash goes on to the dashboard instead of
        // stopping at the alert.
        assertOpensTheDashboard(splash);
    }

    @Test
    public void statusThreeDisablesTheAccount() throws Exception {
        // A reply with only status 3 and no settings body.
        JsonObject settings = new JsonObject();
        settings.addProperty("a", 3);
        SplashActivity splash = fetch(settings);
        assertTrue(AppUtils.getBooleanPref(app(), AdConstants.DISABLE_ACCOUNT_KEY, false));
        assertStaysBehindTheAlert(splash);
    }

    @Test
    public void anotherStatusOnlyRecordsTheDate() throws Exception {
        JsonObject settings = serverSettings();
        // With status 0 only the fetch date is written: updateappdata stays empty and
        // direct_position keeps its seeded 5.
        settings.addProperty("a", 0);
        fetch(settings);
        assertEquals("", AppUtils.getStringPref(app(), "updateappdata", ""));
        assertEquals(5, AppUtils.getIntPref(app(), "direct_position", 0));
    }

    @Test
    public void emptyIdsKeepTheStoredOnes() throws Exception {
        AppUtils.saveStringPref(app(), AdConstants.BANNER_AD_ID_KEY, "stored-banner");
        JsonObject settings = serverSettings();
        // An empty banner id in the reply leaves the stored one in place.
        settings.getAsJsonObject("b").getAsJsonObject("o").addProperty("b", "");
        fetch(settings);
        assertEquals("stored-banner", AppUtils.getStringPref(app(), AdConstants.BANNER_AD_ID_KEY, ""));
    }

    @Test
    public void facebookShareOf100FallsBackToGoogleOnlyWithoutFacebookIds() throws Exception {
        JsonObject settings = serverSettings();
        // The ratio fields "a" and "b" in b.m are set to 0 and 100.
        JsonObject ratios = settings.getAsJsonObject("b").getAsJsonObject("m");
        ratios.addProperty("a", 0);
        ratios.addProperty("b", 100);
        // With no ids for the other network in b.n, the whole share goes to google_ad_ratio and
        // facebook_ad_ratio stays 0.
        fetch(settings);
        assertEquals(100, AppUtils.getIntPref(app(), "google_ad_ratio", 0));
        assertEquals(0, AppUtils.getIntPref(app(), "facebook_ad_ratio", -1));

        // Stopped before the next fetch serves the changed reply.
        Phone.stopServer();
        // An old fetch date, so the second launch fetches again.
        AppUtils.saveStringPref(app(), "LAST_META_DATE", "01-01-2020");
        JsonObject ids = settings.getAsJsonObject("b").getAsJsonObject("n");
        ids.addProperty("a", "fb-interstitial");
        ids.addProperty("c", "fb-banner");
        // Once b.n holds ids, the share of 100 stays with that network and its banner id is
        // stored.
        fetch(settings);
        assertEquals(0, AppUtils.getIntPref(app(), "google_ad_ratio", -1));
        assertEquals(100, AppUtils.getIntPref(app(), "facebook_ad_ratio", 0));
        assertEquals("fb-banner", AppUtils.getStringPref(app(), AdConstants.FB_BANNER_AD_ID_KEY, ""));
    }

    @Test
    public void aFailedFetchOnlyLogsAndTheSplashGoesOn() throws Exception {
        // With nothing served, the fetch date stays unset and the splash still opens the dashboard
        // on time.
        serve(null);
        SplashActivity splash = launch();
        advanceTo(2100);
        // settle is used instead of waitFor because nothing is written that could be waited on.
        settle();
        assertEquals("", AppUtils.getStringPref(app(), "LAST_META_DATE", ""));
        assertOpensTheDashboard(splash);
    }

    @Test
    public void settingsAreFetchedOnceADayAndOnlyOnline() throws Exception {
        JsonObject settings = new JsonObject();
        settings.addProperty("a", 3);
        serve(settings);
        // The reply would disable the account, so an account that stays enabled shows that no
        // fetch ran while today's date was stored.
        AppUtils.saveStringPref(app(), "LAST_META_DATE", today());
        launch();
        advanceTo(2100);
        settle();
        assertFalse(AppUtils.getBooleanPref(app(), AdConstants.DISABLE_ACCOUNT_KEY, false));

        AppUtils.saveStringPref(app(), "LAST_META_DATE", "01-01-2020");
        // With an old date but no connection, the date stays unchanged, so no fetch ran.
        offline();
        launch();
        advanceTo(2100);
        settle();
        assertEquals("01-01-2020", AppUtils.getStringPref(app(), "LAST_META_DATE", ""));
    }

    @Test
    public void anUncaughtExceptionIsReportedToTheServer() throws Exception {
        Phone.startServer();
        List<Throwable> passedOn = new ArrayList<>();
        // Installed before the launches, so the app's handler has this one to pass crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        launch();
        // The second launch checks that installing the handler again still gives one report and
        // one pass-on per crash.
        launch();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashHandler);
        Throwable crash = new IllegalStateException("gallery crashed");
        // Called directly, as the runtime would call it on an uncaught exception.
        handler.uncaughtException(Thread.currentThread(), crash);
        // REPORTS was removed when the server started, so its appearance means a report has
        // reached the server.
        Phone.waitFor("the crash report", () -> Phone.REPORTS.exists());
        // More real time lets any second report arrive before the count is taken.
        settle();
        assertEquals(List.of(crash), passedOn);
        String report = Files.readString(Phone.REPORTS.toPath());
        // Splitting on the marker and subtracting one counts how often it occurs.
        assertEquals(1, report.split("MESSAGE : gallery crashed").length - 1);
        assertTrue(report.startsWith("com.sms.gallery.app\n"));
        assertTrue(report.contains("java.lang.IllegalStateException: gallery crashed"));
        assertTrue(report.contains("CLASS : SplashActivity<br>MESSAGE : gallery crashed"));
    }
}
