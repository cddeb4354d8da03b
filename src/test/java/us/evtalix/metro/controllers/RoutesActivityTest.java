/*
 * Drives RoutesActivity under Robolectric with native graphics and checks what the user sees: the
 * starting camera and route buttons, route selection by tapping, scrolling and the options menu,
 * the stop panel and the ways it closes, the nearest stop, the one-time location request,
 * favourites saved to the database and listed in the drawer, and the help screen. Most tests begin
 * with start, which fills the activity and map fields that every helper reads, so the helpers work
 * only after it. Since the screen changes through map callbacks, actions are followed by
 * Launch.until with the condition the next assertion depends on.
 */
package us.evtalix.metro.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.view.Menu;
import android.widget.HorizontalScrollView;
import android.widget.ListView;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import us.evtalix.metro.Launch;
import us.evtalix.metro.R;
import us.evtalix.metro.Start;
import us.evtalix.metro.model.MetroDatabaseHelper;
import us.evtalix.metro.model.entities.builders.StopBuilder;
import us.evtalix.metro.model.entities.builders.TripBuilder;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoutesActivityTest {
    /**
     * Both are set by start, or directly in the menu test; they stay null until then and the
     * helpers below dereference them.
     */
    private RoutesActivity activity;
    private GoogleMap map;

    /** The app started from its launcher, with its first trip on the map. */
    private void start() {
        start(RoutesActivity.class);
    }

    /**
     * Taking the launcher class lets a subclass such as MenuProbe be started the same way; the
     * polyline condition means assertions run only after the map has a line drawn.
     */
    private void start(Class<? extends RoutesActivity> launcher) {
        activity = Robolectric.buildActivity(launcher).setup().get();
        map = Start.map(activity);
        Launch.until(() -> !map.getPolylines().isEmpty());
    }

    private String text(int id) {
        // id is R.id.title or R.id.subtitle, both inside the action bar's custom view rather than
        // the activity layout.
        return ((TextView) activity.getSupportActionBar().getCustomView().findViewById(id)).getText().toString();
    }

    /**
     * Buttons that are INVISIBLE or GONE are skipped, and names follow child order in the routes
     * layout, so all three showing gives ["1", "2", "3"].
     */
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

        // The target is compared within 1e-9 degrees and the zoom exactly, so the start must
        // centre on exactly 45.0, -66.0 at zoom 13.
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
        // Five stop markers: stop 1 must be green and stop 5 red, and the grey count must reach
        // exactly 3, so with five markers in all the remaining three are the grey ones.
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
        // The first polyline must hold 9 points, independent of the 5 stop markers.
        assertEquals(9, map.getPolylines().get(0).getPoints().size());
    }

    @Test
    public void onlyRoutesInViewShowAndTheFirstOfThemIsSelected() {
        start();

        // only route 2 passes Mill Road
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.0010, -66.0180), 16));
        // The selection follows the camera move through callbacks, so the wait is on the title
        // becoming University before the buttons are checked.
        Launch.until(() -> text(R.id.title).equals("University"));

        assertEquals(List.of("2"), visibleRoutes());
        assertEquals("2 - Mill Road - University - Eastbound", text(R.id.subtitle));
    }

    /** RoutesActivity as the app has it, telling whether its options menu was opened. */
    public static class MenuProbe extends RoutesActivity {
        /**
         * Read after a click on oldMenuButton to show that the button leads to openOptionsMenu; it
         * is set before delegating, so it records the call even if the superclass's work fails.
         */
        boolean menuOpened = false;

        @Override
        public void openOptionsMenu() {
            menuOpened = true;
            super.openOptionsMenu();
        }
    }

    private void tap(LatLng place) {
        // Forwards to Launch.tap with this test's current activity and map, so start must have run
        // first.
        Launch.tap(activity, map, place);
    }

    private Marker marker(String stopId) {
        // Stop markers are titled with their stop id; an unknown id fails with an AssertionError
        // instead of returning null, so callers can chain getPosition directly.
        for (Marker marker : map.getMarkers()) {
            if (marker.getTitle().equals(stopId)) {
                return marker;
            }
        }
        throw new AssertionError("no marker for stop " + stopId);
    }

    private float weight(int id) {
        // Panels open and close by layout weight: the tests expect 1 for an open stop panel, 0 for
        // closed, and 0.8 for the open favourites drawer.
        return ((LinearLayout.LayoutParams) activity.findViewById(id).getLayoutParams()).weight;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Launch.until(() -> true);
    }

    @Test
    public void tappingOrScrollingToARouteSelectsIt() {
        start();
        LinearLayout routes = activity.findViewById(R.id.routes);

        // Child 1 is route 2's button, whose selection shows University as title.
        routes.getChildAt(1).performClick();
        Launch.until(() -> text(R.id.title).equals("University"));
        assertEquals("2 - Mill Road - University - Eastbound", text(R.id.subtitle));

        HorizontalScrollView scroller = activity.findViewById(R.id.routeScroller);
        View third = routes.getChildAt(2);
        // Scrolls so the third button's centre lands in the middle of the scroller: left + width /
        // 2 - scroller width / 2, e.g. left 400, width 100 and scroller width 300 give 150; the
        // test then expects route 3 selected.
        scroller.scrollTo(third.getLeft() + third.getWidth() / 2 - scroller.getWidth() / 2, 0);
        Launch.until(() -> text(R.id.title).equals("Southport"));
        assertEquals("3 - Northgate - Southport - Southeast", text(R.id.subtitle));
    }

    @Test
    public void theMenuListsTheRoutesTripsInViewAndShowsTheOneChosen() {
        // before a route is selected the menu holds a placeholder, which chooses nothing
        activity = Robolectric.buildActivity(MenuProbe.class).setup().get();
        // Clicked before the map is fetched, so nothing has been drawn yet; the action with id 0
        // on this early menu must return false.
        activity.findViewById(R.id.oldMenuButton).performClick();
        assertFalse(shadowOf(activity).getOptionsMenu().performIdentifierAction(0, 0));
        map = Start.map(activity);
        Launch.until(() -> !map.getPolylines().isEmpty());

        click(R.id.oldMenuButton);
        assertTrue(((MenuProbe) activity).menuOpened);
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Two items for route 1's two trips, each titled as a number, the headsign and the
        // direction.
        assertEquals(2, menu.size());
        assertEquals("1. Hillside - Southbound", menu.getItem(0).getTitle().toString());
        assertEquals("2. Harbour - Northbound", menu.getItem(1).getTitle().toString());

        // Item 1 is the northbound trip with headsign Harbour; stop 5, red as the end of the
        // southbound trip, must then turn green.
        activity.onOptionsItemSelected(menu.getItem(1));
        Launch.until(() -> text(R.id.title).equals("Harbour"));
        assertEquals("1 - Harbour - Hillside - Northbound", text(R.id.subtitle));
        Launch.until(() -> Start.colour(marker("5")) == Color.GREEN);

        // a trip chosen with a stop open keeps that stop highlighted
        tap(marker("3").getPosition());
        click(R.id.oldMenuButton);
        menu = shadowOf(activity).getOptionsMenu();
        // The southbound item is chosen by its title ending rather than by index, so the test does
        // not depend on item order.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().endsWith("Southbound")) {
                activity.onOptionsItemSelected(menu.getItem(i));
            }
        }
        // Back on the southbound trip, stop 1 is green again, and stop 3, tapped before the
        // switch, stays green.
        Launch.until(() -> Start.colour(marker("1")) == Color.GREEN);
        assertEquals(Color.GREEN, Start.colour(marker("3")));
    }

    @Test
    public void aTappedStopOpensItsPanelAndCloseBackOrTheMapCloseIt() {
        start();
        // Stop 4 is Park Avenue; its position is kept to compare with the camera later.
        LatLng park = marker("4").getPosition();

        tap(park);
        assertEquals("Park Avenue", ((TextView) activity.findViewById(R.id.stopTitle)).getText().toString());
        // Tapping zooms to 16 centred on the stop; closing returns to zoom 13 but keeps the stop
        // as the centre rather than going back to 45.0, -66.0.
        assertEquals(16f, map.getCameraPosition().zoom, 0);
        assertEquals(park.latitude, map.getCameraPosition().target.latitude, 1e-9);
        Launch.until(() -> weight(R.id.stopInfo) == 1f);

        click(R.id.closeStop);
        Launch.until(() -> weight(R.id.stopInfo) == 0f);
        assertEquals(13f, map.getCameraPosition().zoom, 0);
        assertEquals(park.latitude, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(park.longitude, map.getCameraPosition().target.longitude, 1e-9);

        tap(park);
        Launch.until(() -> weight(R.id.stopInfo) == 1f);
        // Back closes the open panel just as the close button does, and the stop's marker returns
        // to grey.
        activity.onBackPressed();
        Launch.until(() -> weight(R.id.stopInfo) == 0f);
        assertEquals(Color.GRAY, Start.colour(marker("4")));

        tap(marker("4").getPosition());
        Launch.until(() -> weight(R.id.stopInfo) == 1f);
        // Tapping a map point where no marker is expected also closes the panel and leaves stop 4
        // grey.
        tap(new LatLng(45.0100, -66.0100));
        Launch.until(() -> weight(R.id.stopInfo) == 0f);
        assertEquals(Color.GRAY, Start.colour(marker("4")));
    }

    @Test
    public void theNearestStopIsTheTripsStopNearestTheUser() {
        // Permissions, the enabled GPS provider and a last known location at 44.9940, -65.9980 are
        // all set before start, so they are in place when the activity is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(44.9940);
        here.setLongitude(-65.9980);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        start();

        click(R.id.nearestStop);
        assertEquals("Park Avenue", ((TextView) activity.findViewById(R.id.stopTitle)).getText().toString());
    }

    @Test
    public void withoutPermissionTheAppAsksForLocationOnce() throws Exception {
        // askedPermission is static (set with a null target), so its value carries across
        // activities in one process; resetting it makes the first start request permission, and
        // the second start in this test must request none and leave the stop title empty after
        // nearest stop is clicked.
        Field asked = RoutesActivity.class.getDeclaredField("askedPermission");
        asked.setAccessible(true);
        asked.setBoolean(null, false);
        start();
        assertNotNull(shadowOf(activity).getLastRequestedPermission());

        start();
        click(R.id.nearestStop);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals("", ((TextView) activity.findViewById(R.id.stopTitle)).getText().toString());
    }

    private int background(int id) {
        // Returns the drawable resource id the background was created from, so each star's state
        // is checked by resource.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void theStarsToggleAndSaveTheFavouriteTripAndStop() throws Exception {
        start();
        click(R.id.favouriteRoute);
        assertEquals(R.drawable.route_favourite, background(R.id.favouriteRoute));
        tap(marker("3").getPosition());
        click(R.id.favouriteStop);
        assertEquals(R.drawable.stop_favourite, background(R.id.favouriteStop));

        // Reads the app's own metro.db file read-only: exactly one favourite trip, and one
        // favourite row for stop 3.
        SQLiteDatabase saved = SQLiteDatabase.openDatabase(activity.getDatabasePath("metro.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(1, android.database.DatabaseUtils.queryNumEntries(saved, "favourite_trips"));
        assertEquals(1, android.database.DatabaseUtils.queryNumEntries(saved, "favourite_stops", "stop_id = 3"));
        saved.close();
        // another database, a fresh copy of the bundled one, has none of them
        File copy = new File(activity.getCacheDir(), "other.db");
        // Files.copy fails if other.db already exists, so this needs a cache directory without
        // that file.
        try (InputStream in = activity.getAssets().open("metro.db")) {
            Files.copy(in, copy.toPath());
        }
        SQLiteDatabase other = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertTrue(TripBuilder.getInstance(other).loadFavourites().isEmpty());
        assertTrue(StopBuilder.getInstance(other).loadFavourites().isEmpty());
        other.close();

        // A second click on each star toggles it back, and the backgrounds switch to the
        // unfavourite resources.
        click(R.id.favouriteStop);
        assertEquals(R.drawable.stop_unfavourite, background(R.id.favouriteStop));
        click(R.id.favouriteRoute);
        assertEquals(R.drawable.route_unfavourite, background(R.id.favouriteRoute));
    }

    private List<String> drawer() {
        // Rows are built through the adapter; a row with android.R.id.text1 gives that single text
        // (headers and the empty message), any other gives name and info joined by " / ".
        ListView list = activity.findViewById(R.id.favourites);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = row.findViewById(android.R.id.text1);
            rows.add(text != null ? text.getText().toString() : ((TextView) row.findViewById(R.id.name)).getText() + " / " + ((TextView) row.findViewById(R.id.info)).getText());
        }
        return rows;
    }

    @Test
    public void theDrawerListsTheFavouritesSavedAndSelectsOne() {
        start();
        View button = activity.getSupportActionBar().getCustomView().findViewById(R.id.favouritesButton);
        button.performClick();
        // Opening sets the drawer weight to 0.8, a second click sets it back to 0; with nothing
        // saved the list holds only the no_favourites string.
        assertEquals(0.8f, weight(R.id.favouritesHolder), 0);
        assertEquals(List.of(activity.getString(R.string.no_favourites)), drawer());
        button.performClick();
        assertEquals(0f, weight(R.id.favouritesHolder), 0);

        // favourite stops only: headed as stops
        tap(marker("4").getPosition());
        click(R.id.favouriteStop);
        click(R.id.closeStop);
        assertEquals(List.of("Favourite stops", "Park Avenue / Platform 1004"), drawer());

        click(R.id.favouriteRoute);
        // Once a favourite trip exists its section comes first, so the Park Avenue row moves from
        // index 1 to index 3.
        assertEquals(List.of("Favourite routes", "Harbour - Hillside / Hillside", "Favourite stops", "Park Avenue / Platform 1004"), drawer());

        button.performClick();
        ListView list = activity.findViewById(R.id.favourites);
        // Index 3 is the Park Avenue row of the four rows above; choosing it closes the drawer and
        // opens that stop's panel.
        list.performItemClick(list.getChildAt(3), 3, 3);
        Launch.until(() -> weight(R.id.favouritesHolder) == 0f);
        assertEquals("Park Avenue", ((TextView) activity.findViewById(R.id.stopTitle)).getText().toString());
    }

    @Test
    public void theHelpButtonOpensTheHelp() {
        start();
        click(R.id.help);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        // The help layout is a scroll view at the root of the content, whose first child is the
        // text view holding help_text.
        View scroll = ((android.view.ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        TextView text = (TextView) ((android.view.ViewGroup) scroll).getChildAt(0);
        assertEquals(help.getString(R.string.help_text), text.getText().toString());
    }
}
