/*
 * Exercises PhotoDetailsActivity, the full-screen viewer, on a 360x640 dp screen. Before each test
 * the samples are loaded; loadFolders stores any favourites and lets the dashboard build its
 * folder list, and open starts the viewer with a folder name and position, as the album would. The
 * pager holds one extra item at each end, so album index i is pager item i + 1, and items 0 and
 * count + 1 show the last and the first picture again, which makes paging wrap. Touches are built
 * as MotionEvents by touch, and looper time is moved between steps so that earlier taps and clicks
 * no longer count.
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
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sms.gallery.app.imagezoom.ImageViewTouch;
import com.sms.gallery.app.model.Folder.MediaItem;
import com.sms.gallery.app.utils.AppUtils;
import com.sms.gallery.app.utils.MediaTrackerService;

import it.sephiroth.android.library.imagezoom.ImageViewTouchBase.DisplayType;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

/** The full-screen viewer, with its part of the live media updates. */
@Config(qualifiers = "w360dp-h640dp")
public class ViewerTest extends AppTestBase {

    /** Camera holds IMG_0003, IMG_0002, IMG_0001 (newest first), Screenshots Screenshot_02, Screenshot_01. */
    private List<File> files;
    /**
     * The viewer opened last; each open replaces it.
     */
    private PhotoDetailsActivity viewer;

    @Before
    public void samples() throws Exception {
        // Runs before each test, so files holds IMG_0001..0003 at indices 0..2 and Screenshot_01
        // and 02 at 3 and 4, each one a minute newer than the one before.
        files = Phone.loadSamples();
    }

    /** Stores these samples as favourites and lets the dashboard build the folders. */
    private void loadFolders(int... favourites) {
        // Each favourite is stored with its path only, taken from files by index.
        ArrayList<MediaItem> stored = new ArrayList<>();
        for (int f : favourites) {
            MediaItem item = new MediaItem();
            item.setPath(files.get(f).getPath());
            stored.add(item);
        }
        AppUtils.saveFavorites(app(), stored);
        Phone.grantStorage();
        // Building the dashboard fills the folder list that the viewer then opens from.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        RecyclerView list = dashboard.findViewById(R.id.rv_folder);
        // The list is ready once it has an adapter and the spinner is gone.
        Phone.waitFor("the folders", () -> list.getAdapter() != null
                && dashboard.findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    /** A 1536-byte video of 1 h 2 min 3 s in the bucket Movies. */
    private static File addVideo() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Movies/clip.mp4");
        file.getParentFile().mkdirs();
        // 1536 zero bytes, which the details dialog shows as 1.5 KB (1536 / 1024).
        Files.write(file.toPath(), new byte[1536]);
        // 480000 ms after the newest sample picture, so its details show a time 8 minutes later.
        file.setLastModified(1_700_000_600_000L);
        // Media type 3 is the MediaStore video type. The video is 640x360 and 3723000 ms long,
        // which is 1 h 2 min 3 s.
        standin.MediaStoreProvider.addFile(app(), file, "Movies", 3, "video/mp4", 640, 360, 3_723_000);
        return file;
    }

    /** Opens the viewer the way the album does. */
    private void open(String folder, int index) {
        Intent intent = new Intent(app(), PhotoDetailsActivity.class);
        // The viewer looks the folder up by its name and starts at this index in it.
        intent.putExtra("folder_name", folder);
        intent.putExtra("image_position", index);
        viewer = Robolectric.buildActivity(PhotoDetailsActivity.class, intent).setup().get();
    }

    private View page(int index) {
        // Each page is tagged "view" plus the album index of the picture it shows.
        return viewer.viewPager.findViewWithTag("view" + index);
    }

    private ImageViewTouch image(int index) {
        return page(index).findViewById(R.id.iv_image);
    }

    private ImageViewTouch thumb(int index) {
        return page(index).findViewById(R.id.iv_thumb_image);
    }

    private ImageViewTouch loaded(int index) {
        ImageViewTouch image = image(index);
        // Pictures load in the background, so this waits in real time until one is set.
        Phone.waitFor("the image", () -> image.getDrawable() != null);
        return image;
    }

    private void click(int id) {
        // A second of looper time first, so a previous click or tap no longer counts against this
        // one.
        Phone.advance(1000);
        viewer.findViewById(id).performClick();
    }

    /** The tag of the page on screen once the pager has settled (as drawn frames would settle it). */
    private Object shown() {
        Phone.advance(1000);
        // Without drawn frames nothing calls computeScroll, so it is called here to apply where
        // the scroller has got to.
        viewer.viewPager.computeScroll();
        for (int i = 0; i < viewer.viewPager.getChildCount(); i++) {
            View child = viewer.viewPager.getChildAt(i);
            // The child whose left edge equals the pager's scroll is the one filling the screen;
            // if none lines up, the result is null.
            if (child.getLeft() == viewer.viewPager.getScrollX()) {
                return child.getTag();
            }
        }
        return null;
    }

    private boolean hearted() {
        ImageView heart = viewer.findViewById(R.id.ivitemFav);
        // Drawables from the same resource share a constant state, so comparing the states tells
        // which icon is set.
        return heart.getDrawable().getConstantState() == app().getDrawable(R.drawable.favourite).getConstantState();
    }

    private int bar() {
        return viewer.findViewById(R.id.bottomLayout).getVisibility();
    }

    private static MotionEvent touch(long down, long time, int action, float... xy) {
        // One pair of coordinates per finger; an odd trailing value is ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // A finger touch from the touchscreen with no meta or button state and a precision of 1.
        return MotionEvent.obtain(down, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** Taps the view's centre, at ms from now (two taps 150 ms apart make a double tap). */
    private static void tap(View view, long at) {
        // Down and up come 50 ms apart, well short of a long press, at a fixed point in the middle
        // of the 360x640 screen.
        long t = SystemClock.uptimeMillis() + at;
        view.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 180, 320));
        view.dispatchTouchEvent(touch(t, t + 50, MotionEvent.ACTION_UP, 180, 320));
    }

    private static void singleTap(View view) {
        // Looper time moves a second before the tap, so it is not paired with an earlier one, and
        // 400 ms after it, past the double-tap timeout, so it counts as a single tap.
        Phone.advance(1000);
        tap(view, 0);
        Phone.advance(400);
    }

    @Test
    public void swipeAndStepWalkThroughTheAlbumAndTheHeartFollows() {
        loadFolders(0);
        open("Camera", 0);
        // Album index 0 is pager item 1.
        assertEquals(1, viewer.viewPager.getCurrentItem());
        // loadFolders(0) made IMG_0001 the favourite, while the viewer starts on the newest
        // picture, IMG_0003.
        assertFalse(hearted());
        // Once the picture is in, a drag to the left turns the page.
        loaded(0);
        // A drag of 280 px to the left, from x 300 to 20, in ten 28 px steps 10 ms apart.
        long t = SystemClock.uptimeMillis();
        viewer.viewPager.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 300, 300));
        for (int i = 1; i <= 10; i++) {
            viewer.viewPager.dispatchTouchEvent(touch(t, t + 10 * i, MotionEvent.ACTION_MOVE, 300 - 28 * i, 300));
        }
        viewer.viewPager.dispatchTouchEvent(touch(t, t + 110, MotionEvent.ACTION_UP, 20, 300));
        assertEquals(2, viewer.viewPager.getCurrentItem());
        assertEquals("view1", shown());
        assertFalse(hearted());
        // The next button moves one more item, to album index 2, which is IMG_0001, the favourite.
        click(R.id.ivitemNext);
        assertEquals(3, viewer.viewPager.getCurrentItem());
        assertEquals("view2", shown());
        assertTrue(hearted());
    }

    @Test
    public void pagesWrapAtBothEndsOfTheList() {
        loadFolders(0);
        open("Camera", 0);
        // Back from item 1 lands on wrap item 0, which shows album index 2, the favourite.
        click(R.id.ivitemPrev);
        assertEquals(0, viewer.viewPager.getCurrentItem());
        assertTrue(hearted());
        assertEquals("view2", shown());
        open("Camera", 2);
        assertEquals(3, viewer.viewPager.getCurrentItem());
        assertTrue(hearted());
        // Forward from the last picture goes to wrap item 4, which shows album index 0.
        click(R.id.ivitemNext);
        assertEquals(4, viewer.viewPager.getCurrentItem());
        assertFalse(hearted());
        assertEquals("view0", shown());
    }

    @Test
    public void theHeartAddsACopyToTheFavouritesAndTakesItOut() {
        loadFolders();
        open("Camera", 0);
        // Only the first click counts; the immediate second click, with no time moved, leaves the
        // heart set.
        click(R.id.ivitemFav);
        viewer.findViewById(R.id.ivitemFav).performClick();
        assertTrue(hearted());
        List<MediaItem> favourites = AppUtils.getFavorites(app());
        assertEquals(1, favourites.size());
        // The viewer's item and the stored copy are separate objects, both marked as favourites.
        MediaItem shown = viewer.imageList.get(0);
        MediaItem copy = favourites.get(0);
        assertTrue(shown.isFavorite() && copy.isFavorite());
        assertEquals(files.get(2).getPath(), copy.getPath());
        assertEquals("IMG_0003.png", copy.getDisplayName());
        // The copy carries the file's size, its decoded size and the date from loadSamples: base +
        // 2 minutes for IMG_0003.
        assertEquals(140, copy.getSize());
        assertEquals("64x48", copy.getWidth() + "x" + copy.getHeight());
        assertEquals(1_700_000_120_000L, copy.getDateAdded());

        click(R.id.ivitemNext);
        click(R.id.ivitemFav);
        assertEquals(2, AppUtils.getFavorites(app()).size());
        click(R.id.ivitemPrev);
        assertTrue(hearted());
        // Unhearting IMG_0003 removes its entry and clears the flag on the viewer's own item.
        click(R.id.ivitemFav);
        assertFalse(hearted());
        assertFalse(shown.isFavorite());
        favourites = AppUtils.getFavorites(app());
        assertEquals(1, favourites.size());
        assertEquals(files.get(1).getPath(), favourites.get(0).getPath());
        // The remaining entry is renumbered to position 0.
        assertEquals(0, favourites.get(0).getPosition());
    }

    @Test
    public void shareSendsTheFileThroughTheProviderWithTheStoreLink() {
        loadFolders();
        open("Camera", 1);
        viewer.findViewById(R.id.ivitemShare).performClick();
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // The file is passed as a content URI from the app's file provider, built from its path
        // under external storage.
        assertEquals(Uri.parse("content://com.sms.gallery.app.provider/external_files/Camera/IMG_0002.png"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Use Amazing Gallery app \nhttps://play.google.com/store/apps/details?id=com.sms.gallery.app",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private Dialog deleteDialog() {
        click(R.id.ivitemDelete);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Delete", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        return dialog;
    }

    @Test
    public void deleteRemovesTheFileAndItsFavouriteAndRescans() {
        // Both screenshots are favourites. The album lists Screenshot_02 first, so index 0 is
        // files[4].
        loadFolders(3, 4);
        open("Screenshots", 0);
        Dialog dialog = deleteDialog();
        // tvBtn2 confirms the delete.
        dialog.findViewById(R.id.tvBtn2).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(files.get(4).exists());
        assertTrue(files.get(3).exists());
        List<MediaItem> favourites = AppUtils.getFavorites(app());
        assertEquals(1, favourites.size());
        assertEquals(files.get(3).getPath(), favourites.get(0).getPath());
        // Only the deleted path is passed to the media scanner.
        assertEquals(Set.of(files.get(4).getAbsolutePath()), ShadowMediaScannerConnection.getSavedPaths());
        assertEquals(1, viewer.imageList.size());
        // The page on screen now shows the remaining 48x64 screenshot.
        ImageViewTouch left = loaded(0);
        assertTrue(left.getDrawable().getIntrinsicWidth() < left.getDrawable().getIntrinsicHeight());
        // With one picture left there is nothing to step to, so the slideshow and step buttons are
        // hidden.
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.ivitemSlide).getVisibility());
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.ivitemNext).getVisibility());
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.ivitemPrev).getVisibility());
        // The folder still has a picture, so the viewer stays open and does not go to the
        // dashboard.
        assertNull(shadowOf(viewer).getNextStartedActivity());
    }

    @Test
    public void deletingTheLastItemRemovesTheFolderAndOpensTheDashboard() throws Exception {
        // A folder holding one copy of IMG_0001, with age 9 so it is newer than all the samples.
        File solo = Phone.addPicture("Solo", new File("stubs/samples/Camera/IMG_0001.png"), 9);
        loadFolders();
        open("Solo", 0);
        Dialog dialog = deleteDialog();
        // tvBtn1 cancels the dialog and back closes it too; neither deletes or scans anything.
        dialog.findViewById(R.id.tvBtn1).performClick();
        assertFalse(dialog.isShowing());
        dialog = deleteDialog();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());
        assertTrue(solo.exists());
        assertEquals(Set.of(), ShadowMediaScannerConnection.getSavedPaths());

        deleteDialog().findViewById(R.id.tvBtn2).performClick();
        // Deleting the only file also removes its empty folder, and both paths are scanned.
        assertFalse(solo.exists());
        assertFalse(solo.getParentFile().exists());
        assertEquals(Set.of(solo.getAbsolutePath(), solo.getParentFile().getAbsolutePath()),
                ShadowMediaScannerConnection.getSavedPaths());
        // With its folder gone, the viewer starts the dashboard and finishes.
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void fullScreenFlipsTheSettingAndRebuildsThePagesWithTheirFit() {
        loadFolders();
        open("Camera", 1);
        ImageView button = viewer.findViewById(R.id.ivitemfullscreen);
        // Kept to show that the pages are replaced and not just refitted.
        View before = page(1);
        click(R.id.ivitemfullscreen);
        // The setting is stored as the string "1" or "0".
        assertEquals("1", AppUtils.getStringPref(app(), "fullscreen", ""));
        assertEquals(app().getDrawable(R.drawable.full_screen).getConstantState(), button.getDrawable().getConstantState());
        // A different page object means the pager's pages were rebuilt.
        assertTrue(page(1) != before);
        // The thumbnails of the landscape pictures 0 and 2 keep their fit, the portrait 1 fits its height.
        Phone.waitFor("the thumbnails", () -> thumb(0).getDrawable() != null && thumb(1).getDrawable() != null
                && thumb(2).getDrawable() != null);
        assertEquals(DisplayType.FIT_IF_BIGGER, thumb(0).getDisplayType());
        assertEquals(DisplayType.FIT_HEIGHT, thumb(1).getDisplayType());
        assertEquals(DisplayType.FIT_IF_BIGGER, thumb(2).getDisplayType());
        // A second press turns full-screen off and puts back the other icon.
        click(R.id.ivitemfullscreen);
        assertEquals("0", AppUtils.getStringPref(app(), "fullscreen", ""));
        assertEquals(app().getDrawable(R.drawable.full_screen_disable).getConstantState(), button.getDrawable().getConstantState());
    }

    @Test
    public void theFitFollowsTheRatioThresholds() {
        loadFolders();
        open("Camera", 0);
        // updateDisplayType is called directly with a height and a width, so the sizes need no
        // real pictures.
        ImageViewTouch image = image(0);
        // Screen 360x640 (ratio 0.5625); fit only with full-screen on.
        // Heights and widths: ratio 0.75 (difference -0.19), 0.37 (+0.19), 0.33 (+0.23), 1.33.
        int[][] portrait = {{4000, 3000}, {2700, 1000}, {3000, 1000}, {3000, 4000}};
        // A picture a little wider in shape than the screen (a negative difference) fits its
        // height, and one a little narrower (a positive difference) fits its width. Further off in
        // either direction, it falls back to FIT_IF_BIGGER.
        DisplayType[] on = {DisplayType.FIT_HEIGHT, DisplayType.FIT_WIDTH, DisplayType.FIT_IF_BIGGER, DisplayType.FIT_IF_BIGGER};
        for (int i = 0; i < portrait.length; i++) {
            // Each size is tried with full-screen on and then off; with it off, every picture gets
            // FIT_IF_BIGGER.
            AppUtils.saveStringPref(app(), "fullscreen", "1");
            viewer.updateDisplayType(portrait[i][0], portrait[i][1], image);
            assertEquals("image " + i, on[i], image.getDisplayType());
            AppUtils.saveStringPref(app(), "fullscreen", "0");
            viewer.updateDisplayType(portrait[i][0], portrait[i][1], image);
            assertEquals(DisplayType.FIT_IF_BIGGER, image.getDisplayType());
        }
        // Landscape 640x360 (ratio 1.78): up to 0.4 away (1.5 and 2 fit, 1.33 does not).
        AppUtils.saveStringPref(app(), "fullscreen", "1");
        // Switches the device to landscape; the viewer is opened again so that it reads the new
        // 640x360 screen.
        RuntimeEnvironment.setQualifiers("+land");
        open("Camera", 0);
        image = image(0);
        viewer.updateDisplayType(2000, 3000, image);
        // 1.78 - 1.5 = +0.28, inside the landscape limit, fits the width.
        assertEquals(DisplayType.FIT_WIDTH, image.getDisplayType());
        viewer.updateDisplayType(1000, 2000, image);
        // 1.78 - 2.0 = -0.22 fits the height.
        assertEquals(DisplayType.FIT_HEIGHT, image.getDisplayType());
        viewer.updateDisplayType(3000, 4000, image);
        // 1.78 - 1.33 = +0.44 is past 0.4.
        assertEquals(DisplayType.FIT_IF_BIGGER, image.getDisplayType());
    }

    private String detail(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aLongPressShowsTheDetailsOfAPictureOrAVideo() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // UTC makes the shown time the same on every machine; the default zone is put back in
        // finally.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            File video = addVideo();
            loadFolders();
            open("Camera", 0);
            image(0).performLongClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("14 Nov 2023", detail(dialog, R.id.image_date));
            assertEquals("Tue 10:15 PM", detail(dialog, R.id.image_time));
            assertEquals("IMG_0003.png", detail(dialog, R.id.image_name));
            // A size under 1 KB is shown in bytes; the sample file is 140 bytes.
            assertEquals("140 B", detail(dialog, R.id.image_size));
            // For a picture, this line shows width x height in pixels.
            assertEquals("64x48px", detail(dialog, R.id.image_resoultion));
            assertEquals(files.get(2).getPath(), detail(dialog, R.id.image_path));
            dialog.findViewById(R.id.tvOk).performClick();
            assertFalse(dialog.isShowing());

            open("Movies", 0);
            image(0).performLongClick();
            dialog = ShadowDialog.getLatestDialog();
            assertEquals("14 Nov 2023", detail(dialog, R.id.image_date));
            // Eight minutes after the picture, matching the 480000 ms between their file times.
            assertEquals("Tue 10:23 PM", detail(dialog, R.id.image_time));
            assertEquals("clip.mp4", detail(dialog, R.id.image_name));
            assertEquals("1.5 KB", detail(dialog, R.id.image_size));
            // For a video, the same line shows its length as hours, minutes and seconds.
            assertEquals("01:02:03", detail(dialog, R.id.image_resoultion));
            assertEquals(video.getPath(), detail(dialog, R.id.image_path));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private List<Integer> pages() {
        List<Integer> pages = new ArrayList<>();
        // Records each selected pager item; the returned list fills as the test goes on.
        viewer.viewPager.addOnPageChangeListener(new androidx.viewpager.widget.ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                pages.add(page);
            }
        });
        return pages;
    }

    @Test
    public void theSlideshowRunsToTheEndOfTheAlbumAndStops() {
        loadFolders();
        open("Camera", 0);
        // A 1 s interval keeps the run short; the field is set before the slideshow starts.
        viewer.slideshowInterval = 1000;
        List<Integer> pages = pages();
        click(R.id.ivitemSlide);
        assertEquals(View.GONE, bar());
        assertNotNull(viewer.slideshowTimer);
        // Waits in real time, since the slide times are taken from the wall clock.
        Phone.waitFor("the slideshow to end", () -> viewer.slideshowTimer == null);
        // From item 1 the slideshow selects items 2, 3 and 4, then stops by itself, clears the
        // timer and shows the bar again.
        assertEquals(List.of(2, 3, 4), pages);
        assertEquals(View.VISIBLE, bar());
    }

    @Test
    public void theFirstSlideTakesHalfTheIntervalAndATapStopsTheShow() {
        loadFolders();
        open("Camera", 2);
        click(R.id.ivitemSlide);
        // Started on the last picture, the slideshow does not start at all, and a toast says this
        // is the last screen.
        assertNull(viewer.slideshowTimer);
        assertEquals(View.VISIBLE, bar());
        assertEquals(app().getString(R.string.last_screen_msg), ShadowToast.getTextOfLatestToast());

        open("Camera", 0);
        viewer.slideshowInterval = 2000;
        List<Integer> pages = pages();
        long start = System.currentTimeMillis();
        // Setting the last slide time to now means only a shortened first wait can explain a slide
        // in under 2 s.
        viewer.lastSlideTime = start;
        click(R.id.ivitemSlide);
        Phone.waitFor("the first slide", () -> pages.size() == 1);
        long first = viewer.lastSlideTime;
        // Half the interval: the first tick (after 1 s) moves on; the full 2 s would not have.
        assertTrue(first - start < 2000);
        Phone.waitFor("the second slide", () -> pages.size() == 2);
        // Every slide after the first waits the full 2 s.
        assertTrue(viewer.lastSlideTime - first >= 2000);
        // Album index 2 is on screen after items 2 and 3; a single tap on it stops the show after
        // two turns.
        singleTap(loaded(2));
        assertNull(viewer.slideshowTimer);
        assertEquals(View.VISIBLE, bar());
        assertEquals(List.of(2, 3), pages);
    }

    @Test
    public void aTapTogglesTheBarAndADoubleTapZooms() {
        loadFolders();
        open("Camera", 0);
        ImageViewTouch image = loaded(0);
        singleTap(image);
        assertEquals(View.GONE, bar());
        singleTap(image);
        assertEquals(View.VISIBLE, bar());
        // Single taps only toggle the bar and leave the zoom at 1.
        assertEquals(1f, image.getScale(), 0.001f);
        // Two taps 150 ms apart, within the double-tap timeout, zoom in; the second of looper time
        // lets the zoom animation finish.
        tap(image, 0);
        tap(image, 150);
        Phone.advance(1000);
        assertTrue(image.getScale() > 1.5f);
    }

    @Test
    public void aPinchZoomsAndStopsTheSlideshow() {
        loadFolders();
        open("Camera", 0);
        ImageViewTouch image = loaded(0);
        click(R.id.ivitemSlide);
        assertNotNull(viewer.slideshowTimer);
        long t = SystemClock.uptimeMillis();
        // Two fingers start 200 px apart at x 80 and 280 and each spread 10 px per step for 7
        // steps, ending 340 px apart.
        image.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 80, 320));
        // The second finger goes down as pointer index 1, shifted into the action's index bits.
        image.dispatchTouchEvent(touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 80, 320, 280, 320));
        for (int i = 1; i <= 7; i++) {
            image.dispatchTouchEvent(touch(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, 80 - 10 * i, 320, 280 + 10 * i, 320));
        }
        image.dispatchTouchEvent(touch(t, t + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 320, 350, 320));
        image.dispatchTouchEvent(touch(t, t + 210, MotionEvent.ACTION_UP, 10, 320));
        assertTrue(image.getScale() > 1.2f);
        // The pinch ends the slideshow and brings the bar back.
        assertNull(viewer.slideshowTimer);
        assertEquals(View.VISIBLE, bar());
    }

    @Test
    public void thePlayButtonOpensTheVideoForAPlayer() throws Exception {
        addVideo();
        loadFolders();
        open("Movies", 0);
        View play = page(0).findViewById(R.id.iv_play);
        assertEquals(View.VISIBLE, page(0).findViewById(R.id.video_layout).getVisibility());
        play.performClick();
        Intent player = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals(Uri.parse("content://com.sms.gallery.app.provider/external_files/Movies/clip.mp4"), player.getData());
        assertEquals("video/*", player.getType());
        // The player is given read access to the content URI.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, player.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        offline();
        play.performClick();
        // Offline, the play button sends the same intent, so playing does not depend on the
        // network.
        assertEquals(player.toUri(0), shadowOf(viewer).getNextStartedActivity().toUri(0));
    }

    @Test
    public void backSlidesAHiddenBarInAndCloses() {
        loadFolders();
        open("Camera", 0);
        singleTap(loaded(0));
        assertEquals(View.GONE, bar());
        // Back brings the hidden bar in and also finishes the viewer.
        viewer.onBackPressed();
        assertEquals(View.VISIBLE, bar());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void aMediaChangeBroadcastReloadsTheAlbum() throws Exception {
        // The tracker service is started first so that a new file leads to a reload.
        Robolectric.buildService(MediaTrackerService.class).create().startCommand(0, 1);
        loadFolders();
        open("Camera", 0);
        // Age 10 makes it the newest picture, so the reloaded album lists it first.
        File added = Phone.addPicture("Camera", new File("stubs/samples/Screenshots/Screenshot_01.png"), 10);
        Phone.waitFor("the reload", () -> viewer.imageList.size() == 4);
        assertEquals(added.getPath(), viewer.imageList.get(0).getPath());
        assertNotNull(page(3));
        // Only media_changes "true" reloads.
        DashboardActivity.folders.clear();
        // The static folder list is emptied first, so a reload would find no Camera folder;
        // "false" leaves the viewer's four items as they are.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("update_data_receiver").putExtra("media_changes", "false"));
        Phone.advance(100);
        assertEquals(4, viewer.imageList.size());
        // With the folder gone, the viewer closes.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("update_data_receiver").putExtra("media_changes", "true"));
        Phone.advance(100);
        // With "true" the viewer reloads, finds no folder and finishes.
        assertTrue(viewer.isFinishing());
    }
}
