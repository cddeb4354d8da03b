package us.evtalix.metro;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import feed.FeedServer;
import us.evtalix.metro.controllers.RoutesActivity;

/**
 * What the start and database-making runs share with the tests: the feed stand-in serving the
 * sample data, and the main thread run until the app has done what is awaited.
 */
public final class Launch {
    public static final File SAMPLE = new File("sample");

    private Launch() {
    }

    public static FeedServer serve(File folder) throws IOException {
        FeedServer server = new FeedServer(folder, FeedServer.PORT);
        server.start();
        return server;
    }

    /**
     * Runs the main thread's messages, while the app's background tasks work, until the condition
     * holds; fails after ten seconds.
     */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A finger lifted from the map at a place, as a person taps it; the app then handles it. */
    public static void tap(RoutesActivity activity, GoogleMap map, LatLng place) {
        Point point = map.getProjection().toScreenLocation(place);
        long now = SystemClock.uptimeMillis();
        activity.findViewById(R.id.map).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        activity.findViewById(R.id.map).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, point.x, point.y, 0));
        until(() -> true);
    }
}
