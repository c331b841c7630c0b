/*
 * Drives the album screen from start to finish. Helpers put pictures into the media store, run the
 * dashboard so its scan fills the shared folder list, then open the album for one folder and read
 * its title, counts, page label and grid. Every test reaches the album in that order, because the
 * album is built from what the dashboard scan left in DashboardActivity.folders. The page helper
 * taps every laid-out cell and collects the position each tap hands to the viewer, so a page is
 * checked both by what is shown and by the absolute indexes it maps to. Later tests rotate, delete
 * store rows or rewrite favourites, and check how the open album follows.
 */
package com.sms.gallery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sms.gallery.app.model.Folder.MediaItem;
import com.sms.gallery.app.utils.AppUtils;
import com.sms.gallery.app.utils.MediaTrackerService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import standin.MediaStoreProvider;

/** The paged grid, the Favorites album, opening the viewer, and the album's part of the live media updates. */
public class AlbumTest extends AppTestBase {

    /**
     * A fresh folder for each test holds the copied pictures, so their names never clash between
     * tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Kept so that rotate and the pause/resume steps drive the same activity that open started;
     * every call to open replaces both fields.
     */
    private ActivityController<AlbumDetailsActivity> controller;
    private AlbumDetailsActivity album;

    /** Puts count pictures in the bucket, p100 the newest. */
    private void pictures(String bucket, int count) throws Exception {
        Phone.mediaStore();
        for (int i = 0; i < count; i++) {
            // Each copy needs its own name because Files.copy refuses a target that already
            // exists; for a count of 13 the files run from p100 to p112.
            File source = new File(tmp.getRoot(), "p" + (100 + i) + ".png");
            Files.copy(new File("stubs/samples/Camera/IMG_0001.png").toPath(), source.toPath());
            // The last argument falls from count to 1, so p100 gets 13 and p112 gets 1, which
            // makes p100 the newest and p112 the last item in the album.
            Phone.addPicture(bucket, source, count - i);
        }
    }

    /** Starts the dashboard and waits until its scan has filled the folder list. */
    private static void dashboard() {
        Phone.grantStorage();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The album reads the folders this scan leaves behind, so opening it before the progress
        // bar goes would find an empty list.
        Phone.waitFor("the folders", () -> dashboard.findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    private AlbumDetailsActivity open(String folder) {
        Intent intent = new Intent(app(), AlbumDetailsActivity.class).putExtra("folder_name", folder);
        controller = Robolectric.buildActivity(AlbumDetailsActivity.class, intent).setup();
        album = controller.get();
        // One simulated second lets the work the album posts while loading run before anything is
        // read.
        Phone.advance(1000);
        return album;
    }

    private String text(int id) {
        return ((TextView) album.findViewById(id)).getText().toString();
    }

    private RecyclerView grid() {
        return album.findViewById(R.id.rvalbumPhotos);
    }

    private void click(int id) {
        album.findViewById(id).performClick();
        Phone.advance(1000);
    }

    private View cell(int index) {
        return grid().findViewHolderForAdapterPosition(index).itemView;
    }

    /** Taps every cell of the page; returns the image_position each tap opens the viewer with. */
    private List<Integer> page() {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < grid().getAdapter().getItemCount(); i++) {
            cell(i).performClick();
            // Each tap queues one started intent, and reading it here consumes it, so the next
            // tap's intent is checked on its own.
            Intent viewer = shadowOf(album).getNextStartedActivity();
            assertEquals(PhotoDetailsActivity.class.getName(), viewer.getComponent().getClassName());
            // A default of -1 makes a viewer intent without a position fail the list comparison.
            positions.add(viewer.getIntExtra("image_position", -1));
        }
        // Every item of the page must also be laid out, so a page larger than the visible grid
        // fails here.
        assertEquals(positions.size(), grid().getChildCount());
        return positions;
    }

    /**
     * The range is half-open: range(6, 12) gives 6 to 11, the absolute positions of the second
     * portrait page.
     */
    private static List<Integer> range(int from, int to) {
        List<Integer> list = new ArrayList<>();
        for (int i = from; i < to; i++) {
            list.add(i);
        }
        return list;
    }

    @Test
    public void thirteenPicturesPageSixAtATime() throws Exception {
        pictures("Trip", 13);
        dashboard();
        open("Trip");
        assertEquals("Trip", text(R.id.album_title));
        assertEquals("(13)", text(R.id.tvPhotoCount));
        // Portrait shows six per page in two columns, so 13 pictures make ceil(13/6) = 3 pages
        // holding 6, 6 and 1.
        assertEquals("1/3", text(R.id.tvPageCount));
        assertEquals(2, ((GridLayoutManager) grid().getLayoutManager()).getSpanCount());
        assertEquals(View.VISIBLE, album.findViewById(R.id.ivitemNext).getVisibility());
        assertEquals(View.VISIBLE, album.findViewById(R.id.ivitemPrev).getVisibility());
        assertEquals(range(0, 6), page());
        // Prev on the first page and next on the last page leave the page unchanged rather than
        // wrapping round.
        click(R.id.ivitemPrev);
        assertEquals("1/3", text(R.id.tvPageCount));
        click(R.id.ivitemNext);
        assertEquals("2/3", text(R.id.tvPageCount));
        // Positions are absolute within the album, so the second page maps to 6 to 11, not 0 to 5.
        assertEquals(range(6, 12), page());
        click(R.id.ivitemNext);
        assertEquals("3/3", text(R.id.tvPageCount));
        assertEquals(Arrays.asList(12), page());
        click(R.id.ivitemNext);
        assertEquals("3/3", text(R.id.tvPageCount));
        assertEquals(Arrays.asList(12), page());
        click(R.id.ivitemPrev);
        assertEquals("2/3", text(R.id.tvPageCount));
        assertEquals(range(6, 12), page());
        click(R.id.ivitemPrev);
        assertEquals("1/3", text(R.id.tvPageCount));
        assertEquals(range(0, 6), page());
    }

    /** The system hands the rotation to the album (it declares orientation changes in the manifest). */
    private void rotate(String orientation) {
        RuntimeEnvironment.setQualifiers(orientation);
        // configurationChange keeps the same activity instance, which is what the album receives
        // when it handles rotation itself.
        controller.configurationChange();
    }

    @Test
    public void rotationRepagesFromPageOneWithEightInFourColumns() throws Exception {
        pictures("Trip", 13);
        dashboard();
        // Offline no banner is set up, which rotation must survive.
        offline();
        open("Trip");
        click(R.id.ivitemNext);
        click(R.id.ivitemNext);
        rotate("+land");
        assertEquals("(13)", text(R.id.tvPhotoCount));
        // Landscape shows eight per page in four columns, so 13 pictures make ceil(13/8) = 2
        // pages, and the album restarts on page one instead of keeping page 3.
        assertEquals("1/2", text(R.id.tvPageCount));
        // The grid stays hidden just after the rotation and only shows once a simulated second has
        // passed.
        assertEquals(View.INVISIBLE, grid().getVisibility());
        Phone.advance(1000);
        assertEquals(View.VISIBLE, grid().getVisibility());
        assertEquals(4, ((GridLayoutManager) grid().getLayoutManager()).getSpanCount());
        assertEquals(range(0, 8), page());
        click(R.id.ivitemNext);
        assertEquals("2/2", text(R.id.tvPageCount));
        // The second landscape page holds the remaining five pictures, positions 8 to 12.
        assertEquals(range(8, 13), page());
        rotate("+port");
        Phone.advance(1000);
        assertEquals("1/3", text(R.id.tvPageCount));
        assertEquals(2, ((GridLayoutManager) grid().getLayoutManager()).getSpanCount());
        assertEquals(range(0, 6), page());

        // Set before open, so the new album starts in landscape rather than rotating into it.
        RuntimeEnvironment.setQualifiers("+land");
        open("Trip");
        assertEquals(4, ((GridLayoutManager) grid().getLayoutManager()).getSpanCount());
        assertEquals("1/2", text(R.id.tvPageCount));
        assertEquals(range(0, 8), page());

        // Eight pictures fill one landscape page but make two in portrait: the arrows come back.
        DashboardActivity.folders.get(0).getMediaItems().subList(8, 13).clear();
        open("Trip");
        // Eight pictures fit one landscape page, so the arrows are hidden; in portrait the same
        // eight need ceil(8/6) = 2 pages.
        assertEquals(View.INVISIBLE, album.findViewById(R.id.ivitemNext).getVisibility());
        rotate("+port");
        assertEquals("1/2", text(R.id.tvPageCount));
        assertEquals(View.VISIBLE, album.findViewById(R.id.ivitemNext).getVisibility());
        assertEquals(View.VISIBLE, album.findViewById(R.id.ivitemPrev).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void videosShowTheirDurationAndPicturesCropToTheTopCentre() throws Exception {
        Phone.loadSamples();
        File[] videos = {tmp.newFile("short.mp4"), tmp.newFile("long.mp4")};
        // 65 000 ms is 1 min 5 s, and 3 725 000 ms is 1 h 2 min 5 s.
        long[] durations = {65_000, 3_725_000};
        for (int i = 0; i < 2; i++) {
            // The second video is modified a minute after the first, so it sorts first; both are
            // newer than the samples, so the videos take cells 0 and 1.
            videos[i].setLastModified(1_800_000_000_000L + i * 60_000L);
            MediaStoreProvider.addFile(app(), videos[i], "Camera", 3, "video/mp4", 64, 48, durations[i]);
        }
        dashboard();
        open("Camera");
        // Three sample pictures plus two videos make five, which is one page of six, so both
        // arrows are hidden.
        assertEquals("(5)", text(R.id.tvPhotoCount));
        assertEquals("1/1", text(R.id.tvPageCount));
        assertEquals(View.INVISIBLE, album.findViewById(R.id.ivitemNext).getVisibility());
        assertEquals(View.INVISIBLE, album.findViewById(R.id.ivitemPrev).getVisibility());
        // Cell 0 is long.mp4, shown with hours as 01:02:05; cell 1 is short.mp4, shown as minutes
        // and seconds only.
        String[] badges = {"01:02:05", "01:05"};
        for (int i = 0; i < 5; i++) {
            View badge = cell(i).findViewById(R.id.video_view);
            assertEquals(i < 2 ? View.VISIBLE : View.GONE, badge.getVisibility());
            if (i < 2) {
                assertEquals(badges[i], ((TextView) cell(i).findViewById(R.id.video_duration)).getText().toString());
            }
        }

        // Cell 3 is a picture whose drawable loads asynchronously, hence the wait.
        ImageView picture = cell(3).findViewById(R.id.iv_image);
        Phone.waitFor("the picture", () -> picture.getDrawable() != null);
        Drawable image = picture.getDrawable();
        int w = image.getIntrinsicWidth();
        int h = image.getIntrinsicHeight();
        // The whole 48x64 picture, not one already cut to the cell.
        assertEquals(48f / 64, (float) w / h, 0.05f);
        // Cells of other shapes: scaled to cover, centred across and with the top edge kept.
        picture.layout(0, 0, w / 2, h * 2);
        Matrix expected = new Matrix();
        expected.setScale(2, 2);
        expected.postTranslate((w / 2 - 2f * w) / 2, 0);
        assertEquals(expected, picture.getImageMatrix());
        // A cell twice as wide and half as tall also needs scale 2. The scaled width 2w fills the
        // cell exactly, so there is no shift across, and the extra height is cut from the bottom
        // only.
        picture.layout(0, 0, w * 2, h / 2);
        expected.setScale(2, 2);
        assertEquals(expected, picture.getImageMatrix());
    }

    @Test
    public void anUpdateClampsTheLastPageAndAGoneFolderClosesTheAlbum() throws Exception {
        pictures("Trip", 13);
        // A Camera picture keeps another folder in the store once all of Trip is deleted.
        Phone.addPicture("Camera", new File("stubs/samples/Camera/IMG_0001.png"), 20);
        dashboard();
        // The tracker service must be running for the store deletions below to reach the open
        // album.
        Robolectric.buildService(MediaTrackerService.class).create().startCommand(0, 1);
        open("Trip");
        click(R.id.ivitemNext);
        // Two taps on next reach page 3, whose only item is p112 at position 12.
        click(R.id.ivitemNext);
        ContentResolver media = app().getContentResolver();
        // Deleting p112 leaves 12 pictures, which make only ceil(12/6) = 2 pages, so page 3 is
        // clamped to 2/2.
        media.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
                new String[] {new File(Environment.getExternalStorageDirectory(), "Trip/p112.png").getPath()});
        Phone.advance(1000);
        assertEquals("(12)", text(R.id.tvPhotoCount));
        assertEquals("2/2", text(R.id.tvPageCount));
        assertEquals(range(6, 12), page());

        // With every Trip row gone the folder no longer exists, and the album finishes itself.
        media.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME + "='Trip'", null);
        Phone.advance(1000);
        assertTrue(album.isFinishing());
    }

    @Test
    public void favouritesAreRebuiltOnEveryResume() throws Exception {
        List<File> samples = Phone.loadSamples();
        ArrayList<MediaItem> favourites = new ArrayList<>();
        for (File file : samples.subList(0, 3)) {
            MediaItem item = new MediaItem();
            item.setPath(file.getPath());
            // Favourites are built by hand as items with a path and media type 1, then stored
            // through the same helper the app uses.
            item.setMediaType(1);
            favourites.add(item);
        }
        AppUtils.saveFavorites(app(), new ArrayList<>(favourites.subList(0, 2)));
        dashboard();
        open("Favorites");
        assertEquals("(2)", text(R.id.tvPhotoCount));
        assertEquals("1/1", text(R.id.tvPageCount));
        assertEquals(View.GONE, album.findViewById(R.id.tvNoFavFound).getVisibility());
        assertEquals(range(0, 2), page());

        AppUtils.saveFavorites(app(), favourites);
        // A pause and resume alone, with no change to the store, must pick up the rewritten
        // favourites.
        controller.pause().resume();
        Phone.advance(1000);
        assertEquals("(3)", text(R.id.tvPhotoCount));
        assertEquals(range(0, 3), page());

        // Seven make two pages; back on the second after four were unfavourited, it is clamped.
        ArrayList<MediaItem> seven = new ArrayList<>(favourites);
        // Duplicates are allowed: three plus three plus one make seven, which need ceil(7/6) = 2
        // pages.
        seven.addAll(favourites);
        seven.add(favourites.get(0));
        AppUtils.saveFavorites(app(), seven);
        controller.pause().resume();
        click(R.id.ivitemNext);
        assertEquals("2/2", text(R.id.tvPageCount));
        AppUtils.saveFavorites(app(), favourites);
        controller.pause().resume();
        Phone.advance(1000);
        // Going back to three favourites needs only one page, so page 2 is clamped to 1/1.
        assertEquals("1/1", text(R.id.tvPageCount));
        assertEquals(range(0, 3), page());

        AppUtils.saveFavorites(app(), new ArrayList<>());
        controller.pause().resume();
        Phone.advance(1000);
        assertEquals("(0)", text(R.id.tvPhotoCount));
        // An empty list shows 0/0, together with the no-favourites text and hidden arrows.
        assertEquals("0/0", text(R.id.tvPageCount));
        assertEquals(View.VISIBLE, album.findViewById(R.id.tvNoFavFound).getVisibility());
        assertEquals(View.INVISIBLE, album.findViewById(R.id.ivitemNext).getVisibility());
        assertEquals(List.of(), page());
    }

    @Test
    public void offlineATapOpensTheViewerAtOnce() throws Exception {
        pictures("Trip", 8);
        dashboard();
        open("Trip");
        // Offline is set after opening, so only the tap happens without a network.
        offline();
        click(R.id.ivitemNext);
        // No Phone.advance comes between the tap and the check, so the viewer intent must already
        // be queued when the tap returns. Eight pictures make two pages, and cell 1 of page 2 is
        // absolute position 6 + 1 = 7.
        cell(1).performClick();
        Intent viewer = shadowOf(album).getNextStartedActivity();
        assertEquals(PhotoDetailsActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("Trip", viewer.getStringExtra("folder_name"));
        assertEquals(7, viewer.getIntExtra("image_position", -1));
    }
}
