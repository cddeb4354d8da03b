/*
 * Launches RoutesActivity under Robolectric with native graphics while a FeedServer from
 * Launch.serve provides Launch.SAMPLE, then prints the action bar texts, camera, route buttons,
 * stop markers and polylines. The activity's GoogleMap is reached through map, and printing starts
 * only once the condition that the map holds a polyline has been given to Launch.until. The server
 * is stopped in a finally block, so it ends even when setup or printing throws. map and colour are
 * public statics that RoutesActivityTest and ArrivalsTest also call to reach the map and read a
 * marker's colour.
 */
package us.evtalix.metro;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import feed.FeedServer;
import us.evtalix.metro.controllers.RoutesActivity;
import us.evtalix.metro.model.MetroDatabaseHelper;
import us.evtalix.metro.model.entities.Stop;
import us.evtalix.metro.model.entities.builders.RouteBuilder;
import us.evtalix.metro.model.entities.builders.StopBuilder;

/**
 * Starts the app as Android would, its launcher RoutesActivity under Robolectric, with the feed
 * stand-in serving the sample data, and prints what the screen shows.
 * Run: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Served before the activity is built; the try begins only after serve returns, so a
        // failed start leaves nothing for the finally block to stop.
        FeedServer server = Launch.serve(Launch.SAMPLE);
        try {
            RoutesActivity activity = Robolectric.buildActivity(RoutesActivity.class).setup().get();
            GoogleMap map = map(activity);
            // print reads the first and last point of each polyline and the markers of the same
            // map, so it runs after at least one polyline exists.
            Launch.until(() -> !map.getPolylines().isEmpty());
            print(activity, map);
        } finally {
            server.stop();
        }
    }

    /** The map the activity's map view hands out. */
    public static GoogleMap map(RoutesActivity activity) {
        // A one-element array lets the lambda, which may capture only effectively final locals,
        // hand the map back out; it holds null until the callback runs.
        final GoogleMap[] map = {null};
        ((MapView) activity.findViewById(R.id.map)).getMapAsync(googleMap -> map[0] = googleMap);
        // getMapAsync delivers the map through its callback, so the return waits on the slot being
        // filled rather than reading it at once.
        Launch.until(() -> map[0] != null);
        return map[0];
    }

    /** The colour in the middle of a marker's icon. */
    public static int colour(Marker marker) {
        // Samples the pixel at (width / 2, height / 2); for a 32 by 32 icon that is (16, 16), and
        // for a 33-wide icon integer division still gives 16, the middle column.
        Bitmap bitmap = marker.getIcon().getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static void print(RoutesActivity activity, GoogleMap map) {
        // Title and subtitle come from the action bar's custom view, not from the activity's own
        // title.
        View bar = activity.getSupportActionBar().getCustomView();
        System.out.println("Title:    " + ((TextView) bar.findViewById(R.id.title)).getText());
        System.out.println("Subtitle: " + ((TextView) bar.findViewById(R.id.subtitle)).getText());

        CameraPosition camera = map.getCameraPosition();
        System.out.println("Map centre: " + camera.target + ", zoom " + camera.zoom);

        System.out.println("Route buttons:");
        LinearLayout routes = activity.findViewById(R.id.routes);
        for (int i = 0; i < routes.getChildCount(); i++) {
            Button button = (Button) routes.getChildAt(i);
            // Each button carries its route id as a view tag under R.id.route_id, and the colour
            // printed is the route's colour loaded from a new readable database handle, not one
            // read from the button.
            int colour = RouteBuilder.getInstance(new MetroDatabaseHelper().getReadableDatabase()).load((String) button.getTag(R.id.route_id)).getColour(activity);
            // Masking with 0xFFFFFF drops the alpha byte so %06X prints six digits: opaque white
            // 0xFFFFFFFF prints as FFFFFF.
            System.out.printf("  %-3s #%06X, text #%06X, %s, scale %.1f%n", button.getText(), colour & 0xFFFFFF, button.getCurrentTextColor() & 0xFFFFFF,
                    button.getVisibility() == View.VISIBLE ? "visible" : "hidden", button.getScaleX());
        }

        System.out.println("Stop markers:");
        StopBuilder stops = StopBuilder.getInstance(new MetroDatabaseHelper().getReadableDatabase());
        for (Marker marker : map.getMarkers()) {
            // Every marker's title is parsed as a numeric stop id, so a marker whose title is not
            // a number makes parseInt throw here.
            Stop stop = stops.load(Integer.parseInt(marker.getTitle()));
            int colour = colour(marker);
            // Only exact matches with the three framework colours get a name; any other colour
            // prints as eight hex digits, alpha included.
            String name = colour == Color.GREEN ? "green" : colour == Color.RED ? "red" : colour == Color.GRAY ? "grey" : String.format("#%08X", colour);
            System.out.printf("  %-16s %-5s at %s%n", stop.getName(), name, marker.getPosition());
        }
        for (PolylineOptions line : map.getPolylines()) {
            // get(0) and get(size - 1) require each polyline to have at least one point; with a
            // single point, start and end print the same.
            System.out.println("Line through " + line.getPoints().size() + " points, from " + line.getPoints().get(0) + " to " + line.getPoints().get(line.getPoints().size() - 1));
        }
    }
}
