/*
 * Drives the dashboard screen. Helpers start it with or without storage access, wait for its
 * folder list, and read each row as its name, its count and the path its thumbnail request loads.
 * Tests cover how folders are grouped and ordered, the Favorites row, the permission request,
 * opening an album, the options menu, the rate-us and update dialogs, pressing back twice to exit,
 * and rebuilds triggered by the media tracker service. Dialog tests set the stored preference
 * counters first, because the dashboard decides what to show from them when it starts.
 */
package com.sms.gallery.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.SingleRequest;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.sms.gallery.app.model.Folder.MediaItem;
import com.sms.gallery.app.utils.AppUtils;
import com.sms.gallery.app.utils.MediaTrackerService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import standin.MediaStoreProvider;

/** The folder list, opening an album, menu, rate-us and update dialogs, back to exit, live updates. */
public class DashboardTest extends AppTestBase {

    /**
     * The store page that the share text, the rate buttons and the update dialog all point to.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.sms.gallery.app";
    private ActivityController<DashboardActivity> controller;
    private DashboardActivity dashboard;
    /**
     * Reassigned by every launch, so after a second start all helpers read the newest dashboard.
     */
    private RecyclerView list;

    /** Starts the dashboard with storage access. */
    private DashboardActivity start() {
        Phone.grantStorage();
        return launch();
    }

    private DashboardActivity launch() {
        controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        dashboard = controller.get();
        list = dashboard.findViewById(R.id.rv_folder);
        return dashboard;
    }

    /** Starts the dashboard with storage access and waits until the folder rows are laid out. */
    private void load() {
        start();
        // The adapter is only set once the scan ends; the short advance then lets the rows lay out
        // so that findViewByPosition finds them.
        Phone.waitFor("the folder list", () -> list.getAdapter() != null);
        Phone.advance(100);
    }

    /** A row as shown: name, count and the path its thumbnail loads. */
    private String row(int position) throws Exception {
        View row = list.getLayoutManager().findViewByPosition(position);
        // The thumbnail's source is read from the private model field of the image request
        // attached to the row's image view, which shows which file each row chose as its cover.
        Field model = SingleRequest.class.getDeclaredField("model");
        model.setAccessible(true);
        Object thumbnail = model.get(new DrawableImageViewTarget((ImageView) row.findViewById(R.id.iv_image)).getRequest());
        return ((TextView) row.findViewById(R.id.tv_folder)).getText() + " "
                + ((TextView) row.findViewById(R.id.tv_folder_size)).getText() + " " + thumbnail;
    }

    private int noData() {
        return dashboard.findViewById(R.id.tvNoDataFound).getVisibility();
    }

    /** Taps the centre of a row. */
    private void tap(int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        // Touch events at the row's centre go through the list's own touch handling, the way a
        // finger would.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event follows the down event by 50 ms, so the pair counts as a tap rather than a
        // long press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private Intent next() {
        // Consumes the queued intent, so each call returns the next one, or null when none is
        // left.
        return shadowOf(dashboard).getNextStartedActivity();
    }

    private void assertStorePage() {
        Intent intent = next();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(STORE, intent.getDataString());
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Writes a video file modified this long ago and adds it to the media store. */
    private static File addVideo(String bucket, String name, long age) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), bucket + "/" + name);
        file.getParentFile().mkdirs();
        // A hundred zero bytes are enough for a file the store indexes; the file's content plays
        // no part here.
        Files.write(file.toPath(), new byte[100]);
        file.setLastModified(System.currentTimeMillis() - age);
        // Registered as a 0x0 video lasting 5000 ms; age pushes its last-modified time into the
        // past.
        MediaStoreProvider.addFile(app(), file, bucket, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, "video/mp4", 0, 0, 5000);
        return file;
    }

    @Test
    public void foldersAreGroupedByBucketNewestFirst() throws Exception {
        List<File> files = Phone.loadSamples();
        // An age of 0 makes this the newest item, so its folder, bucket "0", heads the list and is
        // shown as sdcard with one item.
        File root = addVideo("0", "clip.mp4", 0);
        load();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("sdcard (1) " + root.getPath(), row(0));
        // Folders sort by their newest item, and each row's thumbnail is that newest item.
        assertEquals("Screenshots (2) " + files.get(4).getPath(), row(1));
        assertEquals("Camera (3) " + files.get(2).getPath(), row(2));
        assertEquals(View.GONE, noData());
    }

    private static MediaItem item(String path) {
        MediaItem item = new MediaItem();
        item.setPath(path);
        return item;
    }

    @Test
    public void favoritesRowShowsOnlyTheFavouritesFound() throws Exception {
        List<File> files = Phone.loadSamples();
        String kept = files.get(1).getPath();
        // The first favourite has no file, so the scan drops it; only kept is counted, and the
        // stored list is rewritten to hold it alone.
        AppUtils.saveFavorites(app(), new ArrayList<>(Arrays.asList(item("/sdcard/Camera/gone.png"), item(kept))));
        load();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Favorites (1) " + kept, row(0));
        assertEquals("Screenshots (2) " + files.get(4).getPath(), row(1));
        List<MediaItem> stored = AppUtils.getFavorites(app());
        assertEquals(1, stored.size());
        assertEquals(kept, stored.get(0).getPath());
        List<MediaItem> camera = DashboardActivity.folders.get(2).getMediaItems();
        // The Camera folder marks the item whose path matches a favourite; its other items stay
        // unmarked.
        assertEquals(kept, camera.get(1).getPath());
        assertTrue(camera.get(1).isFavorite());
        assertFalse(camera.get(0).isFavorite());
        // Back from another screen with the favourite removed there: the row goes.
        AppUtils.saveFavorites(app(), new ArrayList<>());
        // Rewriting the favourites and resuming, with no change to the store, is enough to remove
        // the row.
        controller.pause().resume();
        Phone.advance(100);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Screenshots (2) " + files.get(4).getPath(), row(0));
    }

    @Test
    public void storagePermissionIsAskedOnlyWhenBothAreDeniedAndAnEmptyStoreShowsNoData() throws Exception {
        Phone.mediaStore();
        launch();
        // Request code 100 asks for write and read together.
        assertEquals(100, shadowOf(dashboard).getLastRequestedPermission().requestCode);
        String[] both = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        assertArrayEquals(both, shadowOf(dashboard).getLastRequestedPermission().requestedPermissions);
        Phone.advance(3000);
        // Without a grant the scan never starts, so even after three seconds there is no adapter.
        assertNull(list.getAdapter());
        Phone.grantStorage();
        dashboard.onRequestPermissionsResult(100, both, new int[]{0, 0});
        // After the grant the scan starts one second later: nothing has happened at 999 ms, and it
        // runs at 1000 ms.
        Phone.advance(999);
        assertNull(list.getAdapter());
        Phone.advance(1);
        Phone.waitFor("the empty list", () -> list.getAdapter() != null);
        assertEquals(0, list.getAdapter().getItemCount());
        // An empty store gives an empty adapter and shows the no-data text.
        assertEquals(View.VISIBLE, noData());

        shadowOf(Phone.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        // With only write denied there is no request and the list still loads, because the request
        // is made only when both are denied.
        assertNull(shadowOf(dashboard).getLastRequestedPermission());
        Phone.waitFor("the list", () -> list.getAdapter() != null);

        // Denied once before: asked again rather than left empty.
        shadowOf(Phone.app()).denyPermissions(both);
        for (String permission : both) {
            // The rationale flags mark both permissions as refused before, which brings the
            // request back.
            shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        launch();
        assertArrayEquals(both, shadowOf(dashboard).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void tappingARowOpensItsAlbum() throws Exception {
        Phone.loadSamples();
        load();
        tap(1);
        Intent album = next();
        assertEquals(AlbumDetailsActivity.class.getName(), album.getComponent().getClassName());
        assertEquals("Camera", album.getStringExtra("folder_name"));
        // The value extra carries the tapped row's position; Camera is row 1, behind Screenshots.
        assertEquals(1, album.getIntExtra("value", -1));
        // Being offline does not stop the album from opening.
        offline();
        tap(0);
        album = next();
        assertEquals("Screenshots", album.getStringExtra("folder_name"));
        assertEquals(0, album.getIntExtra("value", -1));
    }

    private void menu(int id) {
        dashboard.findViewById(R.id.menu_options).performClick();
        // Runs the item's action on the latest popup menu as if the user had chosen it.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void menuSharesPrivacyAndRates() {
        Phone.mediaStore();
        start();
        menu(R.id.share);
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share Using", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The shared text is a fixed line, then the store page, then a newline.
        assertEquals("Checkout the best Gallery \n" + STORE + "\n", send.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.privacy);
        assertEquals(PrivacyPolicy.class.getName(), next().getComponent().getClassName());
        menu(R.id.rate_us);
        assertStorePage();
        offline();
        menu(R.id.privacy);
        // Offline, privacy opens no screen and shows a no-connection dialog instead.
        assertNull(next());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app().getString(R.string.connection_title), dialogText(dialog, androidx.appcompat.R.id.alertTitle));
        assertEquals(app().getString(R.string.connection_not_available), dialogText(dialog, android.R.id.message));
    }

    @Test
    public void rateUsShowsOnlyOnlineInPortraitOnceTheOpenCountIsReached() {
        Phone.mediaStore();
        AppUtils.saveIntPref(app(), "rate_us_count", 3);
        // The dialog needs the open count to reach rate_us_count, so a count of 2 against 3 shows
        // none.
        AppUtils.saveIntPref(app(), "app_open_count", 2);
        start();
        assertNull(ShadowDialog.getLatestDialog());
        AppUtils.saveIntPref(app(), "app_open_count", 3);
        // At the threshold but in landscape, there is still no dialog.
        RuntimeEnvironment.setQualifiers("land");
        start();
        assertNull(ShadowDialog.getLatestDialog());
        RuntimeEnvironment.setQualifiers("port");
        // In portrait but offline, there is still no dialog, and the count stays at 3, so none of
        // these starts changes it.
        offline();
        start();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(3, AppUtils.getIntPref(app(), "app_open_count", 0));
    }

    /** Starts the dashboard with the open count at the rate-us threshold and returns the dialog shown. */
    private Dialog rateDialog() {
        // With rate_us_count at 4 this count meets it, so the dialog shows and the count is reset
        // to 0.
        AppUtils.saveIntPref(app(), "app_open_count", 4);
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(0, AppUtils.getIntPref(app(), "app_open_count", -5));
        return dialog;
    }

    @Test
    public void rateUsButtons() {
        Phone.mediaStore();
        AppUtils.saveIntPref(app(), "rate_us_count", 4);
        Dialog dialog = rateDialog();
        // Close only dismisses the dialog and starts nothing.
        dialog.findViewById(R.id.img_close).performClick();
        assertFalse(dialog.isShowing());
        assertNull(next());
        for (int id : new int[]{R.id.ll_rate, R.id.ll_last2star}) {
            dialog = rateDialog();
            dialog.findViewById(id).performClick();
            assertFalse(dialog.isShowing());
            assertStorePage();
            // Both store buttons set the count to -1.
            assertEquals(-1, AppUtils.getIntPref(app(), "app_open_count", 0));
        }
        for (int id : new int[]{R.id.ll_first3star, R.id.ll_suggestion}) {
            dialog = rateDialog();
            dialog.findViewById(id).performClick();
            assertFalse(dialog.isShowing());
            Intent mail = next();
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertEquals("text/plain", mail.getType());
            // The mail goes to the support address taken from resources, with a fixed subject that
            // names the app.
            assertArrayEquals(new String[]{app().getString(R.string.support_address)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
            assertEquals("Feedback for " + app().getString(R.string.app_name) + " downloaded from Google Play Store",
                    mail.getStringExtra(Intent.EXTRA_SUBJECT));
        }
        dialog = rateDialog();
        offline();
        // Offline, the suggestion button starts nothing and shows a toast instead.
        dialog.findViewById(R.id.ll_suggestion).performClick();
        assertNull(next());
        assertEquals(app().getString(R.string.connection_not_available), ShadowToast.getTextOfLatestToast());
    }

    /** Starts the dashboard with this update mode and presses a button of the update dialog. */
    private void update(int mode, int button) {
        AppUtils.saveIntPref(app(), "update_app", mode);
        start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.app_update_msg), dialogText(dialog, android.R.id.message));
        dialog.getButton(button).performClick();
        // An advance of 0 runs the work the button posts, so the dismissal and any started intent
        // are in place before the checks.
        Phone.advance(0);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void updateDialogOpensTheStoreAndTypeTwoClosesTheScreen() {
        Phone.mediaStore();
        // A high rate_us_count keeps the rate-us dialog from appearing, so the latest dialog can
        // only be the update one.
        AppUtils.saveIntPref(app(), "rate_us_count", 99);
        AppUtils.saveIntPref(app(), "update_app", 3);
        start();
        // Mode 3 shows no update dialog.
        assertNull(ShadowDialog.getLatestDialog());
        update(1, AlertDialog.BUTTON_POSITIVE);
        assertStorePage();
        assertFalse(dashboard.isFinishing());
        // Mode 2 closes the dashboard whichever button is pressed, while mode 1 leaves it open.
        update(2, AlertDialog.BUTTON_NEGATIVE);
        assertNull(next());
        assertTrue(dashboard.isFinishing());
        update(2, AlertDialog.BUTTON_POSITIVE);
        assertStorePage();
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeavesToTheHomeScreen() {
        Phone.mediaStore();
        start();
        // Set to true so the test can see the exit reset it.
        SplashActivity.rateCounterUpdated = true;
        dashboard.onBackPressed();
        assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
        Phone.advance(2000);
        // 2000 ms after the first press falls outside the window, so this press counts as a new
        // first press and shows a second toast.
        dashboard.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(next());
        assertFalse(dashboard.isFinishing());
        Phone.advance(1999);
        // 1999 ms after the last press falls inside the window, so this press goes to the home
        // screen and finishes the dashboard.
        dashboard.onBackPressed();
        Intent home = next();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(dashboard.isFinishing());
        assertFalse(SplashActivity.rateCounterUpdated);
    }

    @Test
    public void aNewPictureRebuildsTheFoldersAndTheList() throws Exception {
        List<File> files = Phone.loadSamples();
        load();
        Intent service = shadowOf(dashboard).getNextStartedService();
        assertEquals(MediaTrackerService.class.getName(), service.getComponent().getClassName());
        // Built from the intent the dashboard started, so the service registers its observers as
        // it does in the app.
        Robolectric.buildService(MediaTrackerService.class, service).create().startCommand(0, 1);
        // The new picture becomes Camera's newest item, so Camera moves to the top with four items
        // and this picture as its thumbnail.
        File added = Phone.addPicture("Camera", new File("stubs/samples/Screenshots/Screenshot_01.png"), 10);
        Phone.advance(100);
        assertEquals("Camera", DashboardActivity.folders.get(0).getFolderName());
        assertEquals(4, DashboardActivity.folders.get(0).getMediaItems().size());
        assertEquals("Camera (4) " + added.getPath(), row(0));
        assertEquals("Screenshots (2) " + files.get(4).getPath(), row(1));

        // A picture in the storage root with no bucket name joins the root folder, shown as sdcard.
        File top = new File(Environment.getExternalStorageDirectory(), "top.png");
        Files.copy(files.get(0).toPath(), top.toPath());
        // A null bucket name still puts the picture in the storage root's folder.
        MediaStoreProvider.addFile(app(), top, null, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, "image/png", 64, 48, 0);
        Phone.advance(100);
        assertEquals("sdcard (1) " + top.getPath(), row(0));
        // A fresh scan agrees with the list the observer rebuilt.
        load();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("sdcard (1) " + top.getPath(), row(0));
    }

    @Test
    public void theVideoObserverIgnoresFilesOlderThanThreeSeconds() throws Exception {
        Phone.loadSamples();
        // The service runs without any dashboard, so folders is filled only through the service's
        // rebuild.
        Robolectric.buildService(MediaTrackerService.class).create().startCommand(0, 1);
        // An age of 3500 ms is past the three-second limit, so the observer ignores this file and
        // folders stays empty.
        addVideo("Movies", "old.mp4", 3500);
        Phone.advance(100);
        assertTrue(DashboardActivity.folders.isEmpty());
        File video = addVideo("Movies", "new.mp4", 0);
        Phone.advance(100);
        assertEquals("Movies", DashboardActivity.folders.get(0).getFolderName());
        // The rebuild scans the whole store, so the old video is counted along with the new one,
        // which sorts first as the newest.
        assertEquals(2, DashboardActivity.folders.get(0).getMediaItems().size());
        assertEquals(video.getPath(), DashboardActivity.folders.get(0).getMediaItems().get(0).getPath());
        assertEquals(5000, DashboardActivity.folders.get(0).getMediaItems().get(0).getDuration());
    }
}
