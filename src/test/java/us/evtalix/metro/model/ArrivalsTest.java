/*
 * Checks live arrivals at a stop built from GTFS-realtime messages: the arrival list under a
 * tapped stop, the bus marker a tapped arrival places on the map, the 30 s refresh and its end
 * once the screen is destroyed, and the plain computations RetrieveFeedTask.arrivals,
 * RetrieveFeedTask.progress and Shape.getCoordinatesAtProgression. Screen tests start through
 * started and stopTapped, which fill a one-element map array for the caller and tap 45.0, -66.0.
 * Tests that serve a feed stop the FeedServer in a finally block. The bus marker is told apart
 * from stop markers by its empty title.
 */
package us.evtalix.metro.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.util.Pair;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.transit.realtime.GtfsRealtime;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;

import feed.FeedServer;
import us.evtalix.metro.Launch;
import us.evtalix.metro.R;
import us.evtalix.metro.Start;
import us.evtalix.metro.controllers.RoutesActivity;
import us.evtalix.metro.controllers.helpers.Arrival;
import us.evtalix.metro.controllers.helpers.LargeInnerCircleDrawable;
import us.evtalix.metro.model.entities.Shape;
import us.evtalix.metro.model.entities.Stop;
import us.evtalix.metro.model.entities.Trip;
import us.evtalix.metro.model.entities.builders.StopBuilder;
import us.evtalix.metro.model.entities.builders.TripBuilder;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArrivalsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static SQLiteDatabase database() {
        // Sets the helper's static context, copies the database and opens a writable handle; it is
        // called afresh wherever the tests need one rather than kept in a field.
        MetroDatabaseHelper.setContext(RuntimeEnvironment.getApplication());
        MetroDatabaseHelper.copyDatabase();
        return new MetroDatabaseHelper().getWritableDatabase();
    }

    /** The app started, its first trip's stops on the map. */
    private static ActivityController<RoutesActivity> started(GoogleMap[] map) {
        ActivityController<RoutesActivity> screen = Robolectric.buildActivity(RoutesActivity.class).setup();
        map[0] = Start.map(screen.get());
        // Five markers are the first trip's stops, so later taps find their marker in place.
        Launch.until(() -> map[0].getMarkers().size() == 5);
        return screen;
    }

    /** The app started, Central Station tapped on the map. */
    private static ActivityController<RoutesActivity> stopTapped(GoogleMap[] map) {
        ActivityController<RoutesActivity> screen = started(map);
        Launch.tap(screen.get(), map[0], new LatLng(45.0, -66.0));
        return screen;
    }

    @Test
    public void aStopListsItsComingArrivalsAndATappedOneShowsItsBus() throws Exception {
        FeedServer server = Launch.serve(Launch.SAMPLE);
        try {
            GoogleMap[] map = {null};
            RoutesActivity activity = stopTapped(map).get();
            ListView list = activity.findViewById(R.id.arrivals);
            // Row 0 becomes an Arrival only once the feed has been read; until then it can hold
            // other content, such as the no_arrivals string seen without a feed.
            Launch.until(() -> list.getAdapter().getItem(0) instanceof Arrival);

            int previous = 0;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Arrival arrival = (Arrival) list.getAdapter().getItem(i);
                View row = list.getAdapter().getView(i, null, list);
                TextView badge = row.findViewById(R.id.routeImage);
                String route = arrival.trip.getRoute(database()).getId();
                assertEquals(route, badge.getText().toString());
                assertEquals(arrival.trip.getRoute(database()).getColour(activity), ((ShapeDrawable) ((LargeInnerCircleDrawable) badge.getBackground()).getDrawable(3)).getPaint().getColor());
                String headsign = ((TextView) row.findViewById(R.id.identifier)).getText().toString();
                // Route 3 rows must show a headsign containing " via "; other routes show the
                // trip's own headsign.
                assertTrue(headsign, route.equals("3") ? headsign.contains(" via ") : headsign.equals(arrival.trip.getHeadsign()));
                int minutes = Integer.parseInt(((TextView) row.findViewById(R.id.time)).getText().toString());
                // Each row's time is whole minutes, never below the row above and at most 76, so
                // the list runs soonest first.
                assertTrue(minutes >= previous && minutes <= 76);
                previous = minutes;
            }

            Arrival arrival = (Arrival) list.getAdapter().getItem(0);
            list.performItemClick(null, 0, 0);
            Launch.until(() -> bus(map[0]) != null);
            // The expected place comes from the same shape and progress the arrival holds; second
            // is the heading, compared with the marker's rotation within 1e-3.
            Pair<LatLng, Double> place = arrival.trip.getShape().getCoordinatesAtProgression(arrival.progress, database());
            Marker bus = bus(map[0]);
            assertEquals(place.first.latitude, bus.getPosition().latitude, 1e-9);
            assertEquals(place.first.longitude, bus.getPosition().longitude, 1e-9);
            assertEquals(place.second, bus.getRotation(), 1e-3);
            assertEquals(place.first.latitude, map[0].getCameraPosition().target.latitude, 1e-9);
            assertEquals(arrival.trip.getHeadsign(), ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.title)).getText().toString());

            // restarted with that trip chosen from the favourites, its own arrival tapped
            activity.findViewById(R.id.favouriteRoute).performClick();
            GoogleMap[] restartedMap = {null};
            // A second RoutesActivity in the same process; the trip starred above is row 1 of its
            // drawer, after the "Favourite routes" header.
            RoutesActivity restarted = started(restartedMap).get();
            restarted.getSupportActionBar().getCustomView().findViewById(R.id.favouritesButton).performClick();
            ((ListView) restarted.findViewById(R.id.favourites)).performItemClick(null, 1, 1);
            Launch.until(() -> restartedMap[0].getMarkers().size() == 5);
            Launch.tap(restarted, restartedMap[0], new LatLng(45.0, -66.0));
            ListView arrivals = restarted.findViewById(R.id.arrivals);
            // Matched by identity, so the Trip object in this list must be the very object from
            // the first activity's arrival.
            Launch.until(() -> row(arrivals, candidate -> candidate.trip == arrival.trip) >= 0);
            arrivals.performItemClick(null, row(arrivals, candidate -> candidate.trip == arrival.trip), 0);
            Launch.until(() -> bus(restartedMap[0]) != null);

            // the timer reads the feed again and puts the bus back after 30 s
            android.widget.ListAdapter shown = arrivals.getAdapter();
            Marker shownBus = bus(restartedMap[0]);
            // Advances the main looper 30 s; the adapter must then be replaced, again start with
            // an Arrival, and the bus be a different Marker object.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            Launch.until(() -> arrivals.getAdapter() != shown && arrivals.getAdapter().getItem(0) instanceof Arrival && bus(restartedMap[0]) != shownBus);
            // Clicking the star again toggles off the favourite set above.
            restarted.findViewById(R.id.favouriteRoute).performClick();
        } finally {
            server.stop();
        }
    }

    /** The row of the first arrival that matches, -1 while there is none. */
    private static int row(ListView list, Predicate<Arrival> matches) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Arrival && matches.test((Arrival) list.getAdapter().getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void aTappedArrivalOfATripTheDatabaseLacksChangesNothing() throws Exception {
        // The feed holds a trip that the database does not.
        FeedServer server = Launch.serve(UpdateTest.sampleWithNewTrip(folder.newFolder("data")));
        try {
            GoogleMap[] map = {null};
            RoutesActivity activity = stopTapped(map).get();
            ListView list = activity.findViewById(R.id.arrivals);
            // An arrival for a trip missing from the database carries a null trip, as
            // arrivalsAreTheFeedsTripsWithTheStopAheadSoonestFirst also checks.
            Launch.until(() -> row(list, candidate -> candidate.trip == null) >= 0);
            TextView title = activity.getSupportActionBar().getCustomView().findViewById(R.id.title);
            String shown = title.getText().toString();

            // tasks run on the main thread, so one that throws fails the test
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            list.performItemClick(null, row(list, candidate -> candidate.trip == null), 0);
            Launch.until(() -> true);
            // No bus and an unchanged title: tapping such a row leaves the map and selection as
            // they were.
            assertNull(bus(map[0]));
            assertEquals(shown, title.getText().toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void closingTheStopTakesAwayTheBusKeptWhenAnotherTripIsChosen() throws Exception {
        FeedServer server = Launch.serve(Launch.SAMPLE);
        try {
            GoogleMap[] map = {null};
            RoutesActivity activity = stopTapped(map).get();
            TextView title = activity.getSupportActionBar().getCustomView().findViewById(R.id.title);
            ListView list = activity.findViewById(R.id.arrivals);
            // Waits for an arrival of the trip now shown, matched by headsign equal to the title.
            Launch.until(() -> row(list, candidate -> candidate.trip.getHeadsign().equals(title.getText().toString())) >= 0);

            // tasks run on the main thread, each result handled in the order they were started
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            list.performItemClick(null, row(list, candidate -> candidate.trip.getHeadsign().equals(title.getText().toString())), 0);
            Launch.until(() -> bus(map[0]) != null);

            // the route's other trip, which also stops here, chosen from the menu
            String shown = title.getText().toString();
            activity.findViewById(R.id.oldMenuButton).performClick();
            Launch.until(() -> true);
            Menu menu = shadowOf(activity).getOptionsMenu();
            for (int i = 0; i < menu.size(); i++) {
                // Every item whose title does not contain the shown headsign is chosen, which in
                // this menu is the route's other trip.
                if (!menu.getItem(i).getTitle().toString().contains(shown)) {
                    activity.onOptionsItemSelected(menu.getItem(i));
                }
            }
            Launch.until(() -> true);

            activity.findViewById(R.id.closeStop).performClick();
            Launch.until(() -> true);
            // Closing the stop removes the bus even though another trip was chosen after it was
            // placed.
            assertNull(bus(map[0]));
        } finally {
            server.stop();
        }
    }

    /**
     * Stop markers are titled with ids, so the first marker with an empty title is taken as the
     * bus; null when none exists.
     */
    private static Marker bus(GoogleMap map) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getTitle().equals("")) {
                return marker;
            }
        }
        return null;
    }

    @Test
    public void withoutTheFeedTheArrivalsSaySo() {
        ActivityController<RoutesActivity> screen = stopTapped(new GoogleMap[1]);
        RoutesActivity activity = screen.get();
        ListView list = activity.findViewById(R.id.arrivals);
        // With no server, the list holds a single row, the no_arrivals string.
        Launch.until(() -> activity.getString(R.string.no_arrivals).equals(list.getAdapter().getItem(0)));
        assertEquals(1, list.getAdapter().getCount());

        // once the screen is closed its 30 s timer reads the feed no more
        android.widget.ListAdapter shown = list.getAdapter();
        // Pause, stop and destroy, then run tasks inline and advance 30 s: the adapter must be the
        // same object, so nothing refreshed the list.
        screen.pause().stop().destroy();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertSame(shown, list.getAdapter());
    }

    /**
     * stopsAndMinutes is read in triples of stop id, stop sequence and minutes from now, each
     * arrival at now + 60 * minutes seconds: ("3", "3", "2") with now 1,000,000 gives 1,000,120. A
     * length that is not a multiple of 3 throws ArrayIndexOutOfBoundsException.
     */
    private static GtfsRealtime.FeedEntity update(String tripId, long now, String... stopsAndMinutes) {
        GtfsRealtime.TripUpdate.Builder update = GtfsRealtime.TripUpdate.newBuilder()
                .setTrip(GtfsRealtime.TripDescriptor.newBuilder().setTripId(tripId));
        for (int i = 0; i < stopsAndMinutes.length; i += 3) {
            update.addStopTimeUpdate(GtfsRealtime.TripUpdate.StopTimeUpdate.newBuilder()
                    .setStopId(stopsAndMinutes[i])
                    .setStopSequence(Integer.parseInt(stopsAndMinutes[i + 1]))
                    .setArrival(GtfsRealtime.TripUpdate.StopTimeEvent.newBuilder().setTime(now + 60 * Long.parseLong(stopsAndMinutes[i + 2]))));
        }
        return GtfsRealtime.FeedEntity.newBuilder().setId(tripId).setTripUpdate(update).build();
    }

    @Test
    public void arrivalsAreTheFeedsTripsWithTheStopAheadSoonestFirst() {
        SQLiteDatabase database = database();
        // Feed times are in seconds, so now is in the same unit.
        long now = 1_000_000;
        GtfsRealtime.FeedMessage feed = GtfsRealtime.FeedMessage.newBuilder()
                .setHeader(GtfsRealtime.FeedHeader.newBuilder().setGtfsRealtimeVersion("1.0"))
                // trip 1 (00:05 to 00:21, a stop every 4 minutes) is 2 minutes from its third stop
                .addEntity(update("1", now, "3", "3", "2", "4", "4", "6"))
                // trip 2 has passed Central Station
                .addEntity(update("2", now, "4", "4", "1"))
                // a trip the database lacks, still not started
                .addEntity(update("9999", now, "1", "1", "0", "3", "3", "3"))
                .build();
        Stop central = StopBuilder.getInstance(database).load(3);

        // Trip 2's only update is stop 4, past Central Station (stop 3), so it drops out; trip 1
        // reaches stop 3 in 2 minutes and trip 9999 in 3, giving two arrivals ordered 2, 3.
        List<Arrival> arrivals = RetrieveFeedTask.arrivals(feed, central, now, database);

        assertEquals(2, arrivals.size());
        assertEquals(1, arrivals.get(0).trip.getId().intValue());
        assertEquals(2, arrivals.get(0).eta.intValue());
        // Trip 1 runs 16 minutes, 00:05 to 00:21, reaching its third stop at 00:13; 2 minutes
        // before is 00:11, 6 minutes in, so 6/16.
        assertEquals(6f / 16, arrivals.get(0).progress, 1e-6);
        assertNull(arrivals.get(1).trip);
        assertEquals(3, arrivals.get(1).eta.intValue());
        // The trip missing from the database gets progress 0.
        assertEquals(0f, arrivals.get(1).progress, 0);

        // not yet at its first stop: progress stays at the start
        Trip first = TripBuilder.getInstance(database).load(1);
        // An update 5 minutes before stop 1, sequence 1, gives exactly 0, not a negative fraction.
        assertEquals(0f, RetrieveFeedTask.progress(first, update("1", now, "1", "1", "5").getTripUpdate(), now, database), 0);
    }

    @Test
    public void theBusIsPlacedAlongTheShapeAtItsProgress() {
        SQLiteDatabase database = database();
        // Shape 99 runs east along 45.0 from -66.0 to -65.9, then north to 45.1: two legs of 0.1
        // degrees each, 0.2 in all.
        database.execSQL("INSERT INTO shape_points (shape_id, latitude, longitude, sequence) VALUES (99, 45.0, -66.0, 1), (99, 45.0, -65.9, 2), (99, 45.1, -65.9, 3)");
        Shape shape = new Shape(99);

        // At progress 0 the bus sits on the first point facing 90, the heading of the eastward
        // first leg.
        Pair<LatLng, Double> start = shape.getCoordinatesAtProgression(0, database);
        assertEquals(-66.0, start.first.longitude, 1e-9);
        assertEquals(90, start.second, 1e-9);
        // a fifth of the way is 0.04 along the first (eastward) leg
        Pair<LatLng, Double> fifth = shape.getCoordinatesAtProgression(0.2f, database);
        assertEquals(-65.96, fifth.first.longitude, 1e-6);
        assertEquals(45.0, fifth.first.latitude, 1e-9);
        // three quarters is halfway up the second (northward) leg
        Pair<LatLng, Double> threeQuarters = shape.getCoordinatesAtProgression(0.75f, database);
        assertEquals(45.05, threeQuarters.first.latitude, 1e-6);
        assertEquals(-65.9, threeQuarters.first.longitude, 1e-9);
        assertEquals(0, threeQuarters.second, 1e-9);
        // Progress 1 lands on the last point, 45.1.
        Pair<LatLng, Double> end = shape.getCoordinatesAtProgression(1, database);
        assertEquals(45.1, end.first.latitude, 1e-9);
    }
}
