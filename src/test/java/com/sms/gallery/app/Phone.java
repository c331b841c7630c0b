/*
 * Static helpers that play the device's side for the tests and the start run. Samples are copied
 * from the stubs folder onto external storage and registered through MediaStoreProvider, with file
 * times a minute apart so their order is fixed. startServer launches an AppServer, points the
 * app's server preference at it and keeps it in the shared server field until stopServer; crash
 * reports go to REPORTS. waitFor and advance drive the main looper, the first in real time and the
 * second in looper time, while startNext and screenshot act on what an activity asked for or
 * shows.
 */
package com.sms.gallery.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.sms.gallery.app.network.DeviceInfo;
import com.sms.gallery.app.utils.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.AppServer;
import standin.MediaStoreProvider;

/**
 * Does the phone's part for the start and the tests: the media store, the app's server, storage
 * permissions, the main looper, and starting what the app asks the system to start.
 */
public final class Phone {

    /**
     * Deleted before each server start, so its existence afterwards means a report has been
     * written since.
     */
    public static final File REPORTS = new File("target/reports.txt");
    /**
     * Null whenever no server runs, which lets stopServer be called more than once.
     */
    public static AppServer server;

    /**
     * Only static members; never instantiated.
     */
    private Phone() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Registers an empty media store. */
    public static void mediaStore() {
        MediaStoreProvider.register();
    }

    /** Copies the sample pictures to external storage and adds them to the media store, oldest first. */
    public static List<File> loadSamples() throws Exception {
        mediaStore();
        List<File> files = new ArrayList<>();
        // Each subfolder of stubs/samples becomes a bucket named after it. Sorting the folders and
        // then the files gives the same order, and so the same ages, on every run.
        File[] buckets = new File("stubs/samples").listFiles();
        Arrays.sort(buckets);
        for (File bucket : buckets) {
            File[] pictures = bucket.listFiles();
            Arrays.sort(pictures);
            for (File picture : pictures) {
                // The running count is the age, so the first file gets age 0 and each one after it
                // is a minute newer. The returned list is in that order, oldest first.
                files.add(addPicture(bucket.getName(), picture, files.size()));
            }
        }
        return files;
    }

    /** Copies one picture into a bucket folder on external storage and adds it to the media store. */
    public static File addPicture(String bucket, File source, int age) throws Exception {
        // The bucket is a folder under the external storage root, and the file keeps its own name.
        File file = new File(Environment.getExternalStorageDirectory(), bucket + "/" + source.getName());
        file.getParentFile().mkdirs();
        // Files.copy throws if the target already exists, so a source can be added only once per
        // bucket in a test.
        Files.copy(source.toPath(), file.toPath());
        // A fixed base time plus age minutes: age 2 gives base + 120000 ms.
        file.setLastModified(1_700_000_000_000L + age * 60_000L);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decoding only fills in the width and height in the options
        // and builds no bitmap.
        bounds.inJustDecodeBounds = true;
        try (FileInputStream in = new FileInputStream(file)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        // Always entered as an image of type image/png with the decoded size. The last argument is
        // 0 here; addVideo in ViewerTest passes a video's length in milliseconds in that place.
        MediaStoreProvider.addFile(app(), file, bucket, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE,
                "image/png", bounds.outWidth, bounds.outHeight, 0);
        return file;
    }

    /** Starts the server stand-in and points the app's server setting at it. */
    public static AppServer startServer() throws Exception {
        return startServer(new File("stubs/server/app-config.json"));
    }

    public static AppServer startServer(File config) throws Exception {
        REPORTS.delete();
        server = AppServer.start(0, config, REPORTS);
        // From here on, the app sends its requests to this server's base URL.
        AppUtils.saveStringPref(app(), DeviceInfo.SERVER_URL_PREF, server.getBaseUrl());
        return server;
    }

    public static void stopServer() {
        // Does nothing when no server is running, so it can be called from finally blocks without
        // a check.
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    public static void grantStorage() {
        // Granted on the application's shadow, so permission checks in any of the app's activities
        // pass.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Runs the main looper, giving background threads real time, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // A deadline of 20 s of real time. fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Runs whatever the main looper has due now without moving its clock, so results that
            // background threads have posted get handled.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The real pause lets background threads make progress between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Turns the checked interruption into an unchecked one, so callers need no throws
                // clause for it.
                throw new RuntimeException(e);
            }
        }
    }

    /** Moves the main looper's clock on. */
    public static void advance(long millis) {
        // Moves the paused looper's clock on by the given time and runs every task that comes due
        // on the way, such as delayed posts and animation frames.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Starts the activity that the given one asked the system for. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startNext(Activity from) throws Exception {
        // The shadow hands out each started intent only once, so a second call for the same start
        // returns null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            fail(from.getClass().getSimpleName() + " started no activity");
        }
        // The intent's component names the activity class. The cast is unchecked, so a wrong T
        // fails only where the result is used.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // Built with the same intent, so the started activity sees the extras its caller put in.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Writes a PNG of the activity's window. */
    public static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's current size, so the activity must already be laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
