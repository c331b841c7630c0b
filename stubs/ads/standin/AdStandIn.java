/*
 * Shared control for the ad SDK stand-ins (not part of any real SDK). Provides the fill switch
 * and the helper that delivers stand-in callbacks later on the main thread.
 */
package standin;

import android.os.Handler;
import android.os.Looper;

public final class AdStandIn {

    /**
     * For tests only. False (the default) means every load reports "no fill"; a test may set it
     * to true so that loads report success. Read when a load is called.
     */
    public static boolean fill = false;

    private AdStandIn() {
    }

    /**
     * Runs the callback later on the main thread, never inside the calling method.
     */
    public static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
