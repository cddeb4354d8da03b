package us.evtalix.metro.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import us.evtalix.metro.Launch;
import us.evtalix.metro.R;
import us.evtalix.metro.Start;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoutesActivityTest {
    private RoutesActivity activity;
    private GoogleMap map;

    /** The app started from its launcher, with its first trip on the map. */
    private void start() {
        activity = Robolectric.buildActivity(RoutesActivity.class).setup().get();
        map = Start.map(activity);
        Launch.until(() -> !map.getPolylines().isEmpty());
    }

    private String text(int id) {
        return ((TextView) activity.getSupportActionBar().getCustomView().findViewById(id)).getText().toString();
    }

    private List<String> visibleRoutes() {
        List<String> names = new ArrayList<>();
        LinearLayout routes = activity.findViewById(R.id.routes);
        for (int i = 0; i < routes.getChildCount(); i++) {
            if (routes.getChildAt(i).getVisibility() == View.VISIBLE) {
                names.add(((Button) routes.getChildAt(i)).getText().toString());
            }
        }
        return names;
    }

    @Test
    public void startShowsTheFirstTripInViewAroundTheBusiestStop() {
        start();

        assertEquals(45.0, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(-66.0, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(13f, map.getCameraPosition().zoom, 0);
        assertEquals(List.of("1", "2", "3"), visibleRoutes());
        LinearLayout routes = activity.findViewById(R.id.routes);
        assertEquals(1f, routes.getChildAt(0).getScaleX(), 0);
        assertEquals(Color.WHITE, ((Button) routes.getChildAt(0)).getCurrentTextColor());
        // route 3's colour is yellow: its text is black to stay readable
        assertEquals(Color.BLACK, ((Button) routes.getChildAt(2)).getCurrentTextColor());

        assertEquals("Hillside", text(R.id.title));
        assertEquals("1 - Harbour - Hillside - Southbound", text(R.id.subtitle));
        List<Marker> markers = map.getMarkers();
        assertEquals(5, markers.size());
        int grey = 0;
        for (Marker marker : markers) {
            int colour = Start.colour(marker);
            if (marker.getTitle().equals("1")) {
                assertEquals(Color.GREEN, colour);
            }
            if (marker.getTitle().equals("5")) {
                assertEquals(Color.RED, colour);
            }
            grey += colour == Color.GRAY ? 1 : 0;
        }
        assertEquals(3, grey);
        assertEquals(9, map.getPolylines().get(0).getPoints().size());
    }

    @Test
    public void onlyRoutesInViewShowAndTheFirstOfThemIsSelected() {
        start();

        // only route 2 passes Mill Road
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.0010, -66.0180), 16));
        Launch.until(() -> text(R.id.title).equals("University"));

        assertEquals(List.of("2"), visibleRoutes());
        assertEquals("2 - Mill Road - University - Eastbound", text(R.id.subtitle));
    }
}
