/*
 * Tests the ad behaviour of the dashboard, album and viewer screens under Robolectric, writing the
 * ad preferences directly and driving a controlled clock. launch records the start time, so at()
 * moves the clock to a point measured from that launch. AdStandIn.fill decides whether ad requests
 * made while it is set succeed. banners records each view class put into a screen's ad slot, and
 * the counter tests call the AppUtils rules directly and check the counters those rules leave in
 * preferences.
 */
package com.sms.gallery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sms.gallery.app.utils.AdConstants;
import com.sms.gallery.app.utils.AdUtils;
import com.sms.gallery.app.utils.AppUtils;
import com.sms.gallery.app.utils.MyApplication;
import com.sms.gallery.app.utils.PrefKeys;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.AdStandIn;

/** Banner ads with their rotation, and the interstitial step before navigation. */
public class AdsTest extends AppTestBase {

    /**
     * Compared against the recorded classes to tell which network's banner reached the slot.
     */
    private static final Class<?> GOOGLE = com.google.android.gms.ads.AdView.class;
    private static final Class<?> FACEBOOK = com.facebook.ads.AdView.class;
    /**
     * Uptime in ms when the last launch began; at() counts from it, and the rotation test moves it
     * to the moment the banner hid.
     */
    private long start;

    @Before
    public void adsOn() {
        // Runs before each test, so every test begins with storage access and the first-ad switch
        // on.
        Phone.grantStorage();
        set(PrefKeys.FIRST_AD_ENABLED, true, "rate_us_count", 99);
    }

    /** Stores preferences given as name, value pairs. */
    private static void set(Object... pairs) {
        // Reads the arguments two at a time, so an odd count throws. The value's type picks the
        // saver, and anything that is not Boolean or Integer is cast to String, so a Long would
        // throw ClassCastException. For example, set("a", true, "b", 3) stores boolean a and int
        // b.
        for (int i = 0; i < pairs.length; i += 2) {
            String key = (String) pairs[i];
            Object value = pairs[i + 1];
            if (value instanceof Boolean) {
                AppUtils.saveBooleanPref(app(), key, (Boolean) value);
            } else if (value instanceof Integer) {
                AppUtils.saveIntPref(app(), key, (Integer) value);
            } else {
                AppUtils.saveStringPref(app(), key, (String) value);
            }
        }
    }

    private static int pref(String key) {
        // -1 marks an unset key, so an absent counter is told apart from one reset to 0.
        return AppUtils.getIntPref(app(), key, -1);
    }

    private <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        // Recorded before setup, so the times passed to at() include creating, starting and
        // resuming the activity.
        start = SystemClock.uptimeMillis();
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Moves the clock to this long after the last launch. */
    private void at(long sinceLaunch) {
        // Advances by the gap still left: launched at 1000 and now at 1400, at(1500) moves the
        // clock 100 ms.
        Phone.advance(start + sinceLaunch - SystemClock.uptimeMillis());
    }

    private DashboardActivity dashboard() {
        return launch(DashboardActivity.class, null).get();
    }

    /** The dashboard's folders from the samples, then the Camera album opened as a row tap does. */
    private ActivityController<AlbumDetailsActivity> album() throws Exception {
        Phone.loadSamples();
        DashboardActivity dashboard = dashboard();
        // The album is launched only after the dashboard has finished listing folders, so the
        // Camera folder exists when the album starts.
        Phone.waitFor("the folders", () -> dashboard.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return launch(AlbumDetailsActivity.class,
                new Intent(app(), AlbumDetailsActivity.class).putExtra("folder_name", "Camera"));
    }

    private static LinearLayout slot(Activity activity) {
        return activity.findViewById(R.id.adLayout);
    }

    /** Records the class of every view the screen puts into its ad slot. */
    private static List<Class<?>> banners(Activity activity) {
        List<Class<?>> added = new ArrayList<>();
        // Replaces any hierarchy listener the slot had and sees only views added after it is set,
        // so it must be installed before the clock reaches the banner's load.
        slot(activity).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            public void onChildViewAdded(View parent, View child) {
                added.add(child.getClass());
                // More than four additions fail the test at once instead of letting the refills
                // run on.
                if (added.size() > 4) {
                    throw new AssertionError("the banner keeps reloading: " + added);
                }
            }

            public void onChildViewRemoved(View parent, View child) {
            }
        });
        return added;
    }

    /** Taps the first cell of the album grid and returns the activity started at once, if any. */
    private static Intent tapCell(AlbumDetailsActivity album) {
        RecyclerView grid = album.findViewById(R.id.rvalbumPhotos);
        grid.getChildAt(0).performClick();
        // Takes the next started intent off the queue, so null means the tap started nothing
        // synchronously, and later calls see only later starts.
        return shadowOf(album).getNextStartedActivity();
    }

    private static boolean interstitialReady() {
        // True while an interstitial is loaded and not yet shown; the tests read a false after a
        // tap as the ad having been shown.
        return BaseAdActivity.googleInterstitial != null && BaseAdActivity.googleInterstitial.isLoaded();
    }

    @Test
    public void perScreenBannerFollowsTheRatioAndIsHiddenInLandscapeOnTheAlbum() throws Exception {
        set("reload_ad_view", true, "google_ad_ratio", 100, "facebook_ad_ratio", 0);
        AdStandIn.fill = true;
        Phone.loadSamples();
        DashboardActivity dashboard = dashboard();
        List<Class<?>> added = banners(dashboard);
        // The per-screen banner arrives between 1400 and 1500 ms after launch; with a ratio of 100
        // to 0 it is always Google.
        at(1400);
        assertEquals(List.of(), added);
        at(1500);
        assertEquals(List.of(GOOGLE), added);
        assertEquals(View.VISIBLE, slot(dashboard).getVisibility());
        assertTrue(dashboard.adLoaded);
        // Lets layout run, so the folder list is measured next to the filled slot.
        Phone.advance(100);
        assertTrue(dashboard.findViewById(R.id.rv_folder).getHeight() > slot(dashboard).getHeight());

        Phone.waitFor("the folders", () -> dashboard.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        set("google_ad_ratio", 0, "facebook_ad_ratio", 100);
        // The album opens in landscape with the ratio flipped to Facebook: the banner still loads
        // and adLoaded is set, but the slot stays GONE.
        RuntimeEnvironment.setQualifiers("+land");
        AlbumDetailsActivity album = launch(AlbumDetailsActivity.class,
                new Intent(app(), AlbumDetailsActivity.class).putExtra("folder_name", "Camera")).get();
        added = banners(album);
        at(1500);
        assertEquals(List.of(FACEBOOK), added);
        assertEquals(View.GONE, slot(album).getVisibility());
        assertTrue(album.adLoaded);
    }

    @Test
    public void sharedBannerIsAttachedOnceLoadedAndMovesToTheViewer() throws Exception {
        AdStandIn.fill = true;
        Phone.loadSamples();
        ActivityController<DashboardActivity> screen = launch(DashboardActivity.class, null);
        LinearLayout slot = slot(screen.get());
        // Without reload_ad_view the app-wide banner is used: at 1500 ms it has loaded but the
        // slot is still empty and hidden, and by 3000 ms it is attached.
        at(1500);
        assertEquals(0, slot.getChildCount());
        assertEquals(View.GONE, slot.getVisibility());
        assertTrue(AdUtils.isAdLoaded(app()));
        at(3000);
        View shared = ((MyApplication) app()).adView;
        assertSame(shared, slot.getChildAt(0));
        assertEquals(View.VISIBLE, slot.getVisibility());

        // The viewer takes the loaded shared banner on resume and shows it even in landscape.
        Phone.waitFor("the folders", () -> !DashboardActivity.folders.isEmpty());
        RuntimeEnvironment.setQualifiers("+land");
        // The dashboard is paused first, as it is when the user navigates away.
        screen.pause();
        PhotoDetailsActivity viewer = launch(PhotoDetailsActivity.class, new Intent(app(), PhotoDetailsActivity.class)
                .putExtra("folder_name", "Camera").putExtra("image_position", 0)).get();
        at(1500);
        assertSame(shared, slot(viewer).getChildAt(0));
        // A view has only one parent, so moving the banner to the viewer leaves the dashboard's
        // slot empty.
        assertEquals(0, slot.getChildCount());
        assertEquals(View.VISIBLE, slot(viewer).getVisibility());
    }

    @Test
    public void aFailingBannerFallsBackOnceToTheOtherNetworkAtRatio100() {
        Phone.mediaStore();
        set("reload_ad_view", true);
        // With one network at 100 and the other at 0, a failed banner is followed by exactly one
        // try on the other network, so two classes are recorded in that order.
        assertEquals(List.of(GOOGLE, FACEBOOK), failingBanners(100, 0));
        assertEquals(List.of(FACEBOOK, GOOGLE), failingBanners(0, 100));
        // Both at 100 (the first network is drawn at random): the fallback itself falls back no further.
        for (int i = 0; i < 6; i++) {
            List<Class<?>> both = failingBanners(100, 100);
            assertEquals(2, both.size());
            assertNotEquals(both.get(0), both.get(1));
        }
        // At 50 and 50 no fallback happens, so only the first attempt is recorded.
        assertEquals(1, failingBanners(50, 50).size());
    }

    private List<Class<?>> failingBanners(int google, int facebook) {
        set("google_ad_ratio", google, "facebook_ad_ratio", facebook);
        // The interstitial asked for at launch fills; the banners then fail.
        AdStandIn.fill = true;
        // The recorder is attached after launch, but the banner is only added later, so no banner
        // is missed.
        List<Class<?>> added = banners(dashboard());
        // From here on every request fails, and 6000 ms leaves room for both the first banner and
        // its fallback.
        AdStandIn.fill = false;
        at(6000);
        return added;
    }

    @Test
    public void rotationHidesTheBannerForThreeSecondsThenShowsIt() {
        Phone.mediaStore();
        set("reload_ad_view", true, "rotate_position", 1);
        // rotate_position 1 lets the first counted action start the rotation step.
        AdStandIn.fill = true;
        DashboardActivity dashboard = dashboard();
        at(1500);
        LinearLayout slot = slot(dashboard);
        assertEquals(View.VISIBLE, slot.getVisibility());

        share(dashboard);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The hide is posted rather than done at once, so main-looper tasks are run one at a time
        // until the slot hides, with 50 tasks as the bound.
        for (int i = 0; i < 50 && slot.getVisibility() == View.VISIBLE; i++) {
            looper.runOneTask();
        }
        assertEquals(View.GONE, slot.getVisibility());
        // Restarts the reference time at the hide, so the next at() calls measure from it: still
        // hidden at 2999 ms and shown again at 3000.
        start = SystemClock.uptimeMillis();
        at(2999);
        assertEquals(View.GONE, slot.getVisibility());
        at(3000);
        assertEquals(View.VISIBLE, slot.getVisibility());
        // The slot holds a single banner after it is shown again, not a second copy.
        assertEquals(1, slot.getChildCount());

        // rotate_data on: no hide phase.
        set("rotate_data", true);
        share(dashboard);
        Phone.advance(3000);
        assertEquals(View.VISIBLE, slot.getVisibility());
    }

    /** Shares from the dashboard's menu, one of the actions that count towards rotation. */
    private static void share(DashboardActivity dashboard) {
        dashboard.findViewById(R.id.menu_options).performClick();
        // Opens the popup through the menu button, then calls its item listener with the share
        // item, as a tap on that item would.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.share));
    }

    @Test
    public void withAdsOffDisabledOrOfflineTheSlotIsRemoved() {
        Phone.mediaStore();
        AdStandIn.fill = true;
        // The loop re-enables ads and the server switch before each launch but never brings the
        // network back, so offline has to stay last in this array.
        Runnable[] stops = {() -> set(PrefKeys.FIRST_AD_ENABLED, false),
            () -> set(AdConstants.DISABLE_AD_KEY, true), AppTestBase::offline};
        for (Runnable stop : stops) {
            set(PrefKeys.FIRST_AD_ENABLED, true, AdConstants.DISABLE_AD_KEY, false);
            ActivityController<DashboardActivity> screen = launch(DashboardActivity.class, null);
            at(3000);
            LinearLayout slot = slot(screen.get());
            assertEquals(1, slot.getChildCount());
            assertEquals(View.VISIBLE, slot.getVisibility());

            stop.run();
            // After the pause and resume the banner is removed, the slot is hidden and no app-wide
            // banner is kept.
            screen.pause().resume();
            assertEquals(0, slot.getChildCount());
            assertEquals(View.GONE, slot.getVisibility());
            assertFalse(AdUtils.hasAdView(app()));
            // Ten seconds later nothing has been reloaded into the slot.
            at(10000);
            assertEquals(0, slot.getChildCount());
        }
    }

    @Test
    public void interstitialWithTheWaitDialogShowsBeforeTheViewerOpens() throws Exception {
        AdStandIn.fill = true;
        set("show_progress", true, "PROGRESS_DELAY", 1000);
        AlbumDetailsActivity album = album().get();
        // Advancing by 0 runs the pending main-thread tasks, so the interstitial requested at
        // launch has loaded.
        Phone.advance(0);
        assertTrue(interstitialReady());

        // With show_progress on, the tap starts nothing at once: it raises ad_counter_progress to
        // 1 and shows the wait dialog.
        assertNull(tapCell(album));
        assertEquals(1, pref("ad_counter_progress"));
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        assertEquals("Please wait...", ((TextView) wait.findViewById(android.R.id.message)).getText().toString());
        // PROGRESS_DELAY is 1000 ms, so at 999 ms the ad is still waiting and nothing has opened.
        Phone.advance(999);
        assertTrue(interstitialReady());
        assertNull(shadowOf(album).getNextStartedActivity());

        // At exactly 1000 ms the ad is shown, the dialog is dismissed, the viewer starts and the
        // counter drops back to 0.
        Phone.advance(1);
        assertFalse(interstitialReady());
        assertFalse(wait.isShowing());
        Intent next = shadowOf(album).getNextStartedActivity();
        assertEquals(PhotoDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, pref("ad_counter_progress"));
        int count = pref("progress_ad_count");
        // A new count is drawn after the ad, and here it lands from 5 to 7.
        assertTrue(count >= 5 && count <= 7);
    }

    @Test
    public void withoutShowProgressTheInterstitialShowsAtOnce() throws Exception {
        AdStandIn.fill = true;
        ActivityController<AlbumDetailsActivity> screen = album();
        AlbumDetailsActivity album = screen.get();
        Phone.advance(0);
        // Without show_progress the ad is shown during the tap itself and no dialog appears.
        assertNull(tapCell(album));
        assertFalse(interstitialReady());
        assertNull(ShadowDialog.getLatestDialog());
        // The viewer start is posted, so it arrives only after the queued tasks run.
        Phone.advance(0);
        Intent next = shadowOf(album).getNextStartedActivity();
        assertEquals(PhotoDetailsActivity.class.getName(), next.getComponent().getClassName());

        // Google fails, Facebook fills: closing its ad resets the counters and opens nothing.
        set("google_ad_ratio", 100);
        // Removes the drawn count directly from the preferences file named after the package.
        app().getSharedPreferences(app().getPackageName(), 0).edit().remove("progress_ad_count").commit();
        // fill is off only while resume requests the Google ad, so that request fails, and it is
        // back on before the Facebook fallback loads.
        AdStandIn.fill = false;
        screen.pause().resume();
        AdStandIn.fill = true;
        Phone.advance(0);
        assertTrue(BaseAdActivity.facebookInterstitial.isAdLoaded());
        assertNull(tapCell(album));
        assertEquals(1, pref("ad_counter_progress"));
        Phone.advance(0);
        assertEquals(0, pref("ad_counter_progress"));
        assertNull(shadowOf(album).getNextStartedActivity());
    }

    @Test
    public void withNoReadyAdDisabledAdsOrOfflineTheViewerOpensAtOnce() throws Exception {
        ActivityController<AlbumDetailsActivity> screen = album();
        AlbumDetailsActivity album = screen.get();
        Phone.advance(0);
        assertFalse(interstitialReady());
        // No fill was set, so no interstitial is ready and the tap opens the viewer directly.
        assertEquals(PhotoDetailsActivity.class.getName(), tapCell(album).getComponent().getClassName());

        AdStandIn.fill = true;
        screen.pause().resume();
        Phone.advance(0);
        assertTrue(interstitialReady());
        set(AdConstants.DISABLE_AD_KEY, true);
        // With the server switch set, a ready interstitial is passed over and the viewer opens at
        // once.
        assertEquals(PhotoDetailsActivity.class.getName(), tapCell(album).getComponent().getClassName());

        set(AdConstants.DISABLE_AD_KEY, false);
        offline();
        assertEquals(PhotoDetailsActivity.class.getName(), tapCell(album).getComponent().getClassName());
        // Five seconds later the ad is still loaded and nothing else has started, so the offline
        // tap neither showed the ad nor dropped it.
        Phone.advance(5000);
        assertTrue(interstitialReady());
        assertNull(shadowOf(album).getNextStartedActivity());
    }

    @Test
    public void progressAdCounterRules() {
        // Equal to the position: true, the counter restarts and a new count is drawn in [pos-2, pos].
        set("interstitial_position", 4, "ad_counter_progress", 4, "progress_ad_counter", 5, "progress_ad_count", 9);
        assertTrue(AppUtils.canShowProgressAd(app()));
        assertEquals(0, pref("progress_ad_counter"));
        // ad_counter_progress is left at 4 here, whereas the rotate rules reset their matching
        // counter.
        assertEquals(4, pref("ad_counter_progress"));
        int count = pref("progress_ad_count");
        assertTrue(count >= 2 && count <= 4);

        // The counter at the position: false, it restarts and a new count is drawn.
        set("ad_counter_progress", 3, "progress_ad_counter", 4, "progress_ad_count", 9);
        assertFalse(AppUtils.canShowProgressAd(app()));
        assertEquals(0, pref("progress_ad_counter"));
        count = pref("progress_ad_count");
        assertTrue(count >= 2 && count <= 4);

        // Reaching the count: true, the count moves past the position.
        set("ad_counter_progress", 3, "progress_ad_counter", 3, "progress_ad_count", 3);
        assertTrue(AppUtils.canShowProgressAd(app()));
        // With position 4 the count becomes 5, one past the position, while the counter stays at
        // 3.
        assertEquals(5, pref("progress_ad_count"));
        assertEquals(3, pref("progress_ad_counter"));

        // Below everything: false, nothing changes.
        set("ad_counter_progress", 2, "progress_ad_count", 3);
        assertFalse(AppUtils.canShowProgressAd(app()));
        assertEquals(3, pref("progress_ad_count"));

        // A small position draws from 1.
        set("interstitial_position", 1, "ad_counter_progress", 1);
        assertTrue(AppUtils.canShowProgressAd(app()));
        // Position 1 gives a range of 1 to 1, so the count is exactly 1.
        assertEquals(1, pref("progress_ad_count"));

        // The increment raises both counters by one: 0 to 1 and 1 to 2.
        AppUtils.incrementProgressAdCounter(app());
        assertEquals(1, pref("progress_ad_counter"));
        assertEquals(2, pref("ad_counter_progress"));
    }

    @Test
    public void rotateAdCounterRules() {
        set("rotate_position", 4, "ad_counter_rotate", 4, "rotate_ad_counter", 5, "rotate_ad_count", 9);
        // Same cases as the progress rules with the rotate keys, except that a true result also
        // resets ad_counter_rotate to 0; the new count is drawn from 2 to 4.
        assertTrue(AppUtils.canShowRotateAd(app()));
        assertEquals(0, pref("rotate_ad_counter"));
        assertEquals(0, pref("ad_counter_rotate"));
        int count = pref("rotate_ad_count");
        assertTrue(count >= 2 && count <= 4);

        set("ad_counter_rotate", 3, "rotate_ad_counter", 4, "rotate_ad_count", 9);
        // The counter at the position gives false, both counters restart at 0 and a new count is
        // drawn.
        assertFalse(AppUtils.canShowRotateAd(app()));
        assertEquals(0, pref("rotate_ad_counter"));
        assertEquals(0, pref("ad_counter_rotate"));
        count = pref("rotate_ad_count");
        assertTrue(count >= 2 && count <= 4);

        set("ad_counter_rotate", 3, "rotate_ad_counter", 3, "rotate_ad_count", 3);
        // Reaching the count gives true, ad_counter_rotate goes to 0 and the count goes to 5, one
        // past position 4.
        assertTrue(AppUtils.canShowRotateAd(app()));
        assertEquals(0, pref("ad_counter_rotate"));
        assertEquals(3, pref("rotate_ad_counter"));
        assertEquals(5, pref("rotate_ad_count"));

        set("ad_counter_rotate", 2, "rotate_ad_count", 3);
        // Below both the position and the count the result is false and nothing changes.
        assertFalse(AppUtils.canShowRotateAd(app()));
        assertEquals(2, pref("ad_counter_rotate"));
        assertEquals(3, pref("rotate_ad_count"));

        // Raises rotate_ad_counter from 3 to 4 and ad_counter_rotate from 2 to 3.
        AppUtils.incrementRotateAdCounter(app());
        assertEquals(4, pref("rotate_ad_counter"));
        assertEquals(3, pref("ad_counter_rotate"));
    }

    @Test
    public void adDaysAndNetworkChoice() {
        set("last_user_ad_update_date", today());
        // With the last update dated today the ad loads; show_ad_after_days is still unset at this
        // point.
        assertTrue(AppUtils.shouldLoadAd(app()));
        set("show_ad_after_days", 2, "last_user_ad_update_date", daysAgo(2));
        // Ads wait for more than the given number of days: 2 days after the update gives false,
        // and 3 days gives true.
        assertFalse(AppUtils.shouldLoadAd(app()));
        set("last_user_ad_update_date", daysAgo(3));
        assertTrue(AppUtils.shouldLoadAd(app()));

        // The network is drawn at random, so 50 rounds check that a ratio of 100 to 0 always gives
        // type 1 and 0 to 100 always gives type 2.
        for (int i = 0; i < 50; i++) {
            set("google_ad_ratio", 100, "facebook_ad_ratio", 0);
            assertEquals(1, AppUtils.getRandomAdType(app()));
            set("google_ad_ratio", 0, "facebook_ad_ratio", 100);
            assertEquals(2, AppUtils.getRandomAdType(app()));
        }
    }

    private static String daysAgo(int days) {
        // 86,400,000 ms is one day, and the long literal keeps the product in long arithmetic; the
        // result is formatted as day-month-year text.
        return AppUtils.formatDate(System.currentTimeMillis() - days * 86_400_000L, "dd-MM-yyyy");
    }
}
