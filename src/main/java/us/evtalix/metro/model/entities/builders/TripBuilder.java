package us.evtalix.metro.model.entities.builders;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Set;

import us.evtalix.metro.model.entities.Calendar;
import us.evtalix.metro.model.entities.Route;
import us.evtalix.metro.model.entities.Service;
import us.evtalix.metro.model.entities.Shape;
import us.evtalix.metro.model.entities.Stop;
import us.evtalix.metro.model.entities.StopTime;
import us.evtalix.metro.model.entities.Trip;

public class TripBuilder extends EntityBuilder<Integer, Trip> {
    private final static String TABLE_NAME = "trips";
    private final static String ID_FIELD = "trip_id";

    private static TripBuilder instance;
    /**
     * Each builder keeps the favourites of its own database.
     */
    private List<Trip> favouriteTrips;

    private TripBuilder(SQLiteDatabase database) {
        super(database);
    }

    public static TripBuilder getInstance(SQLiteDatabase database) {
        if (instance == null || instance.database != database) {
            instance = new TripBuilder(database);
        }
        return instance;
    }

    @Override
    public Trip createFromCursor(Cursor cursor) {
        int idColumn = cursor.getColumnIndexOrThrow(ID_FIELD);
        int routeIdColumn = cursor.getColumnIndexOrThrow("route_id");
        int serviceIdColumn = cursor.getColumnIndexOrThrow("service_id");
        int headsignColumn = cursor.getColumnIndexOrThrow("headsign");
        int directionColumn = cursor.getColumnIndexOrThrow("direction");
        int shapeIdColumn = cursor.getColumnIndexOrThrow("shape_id");
        int perceivedDirectionColumn = cursor.getColumnIndexOrThrow("perceived_direction");
        int minLatitudeColumn = cursor.getColumnIndexOrThrow("min_latitude");
        int maxLatitudeColumn = cursor.getColumnIndexOrThrow("max_latitude");
        int minLongitudeColumn = cursor.getColumnIndexOrThrow("min_longitude");
        int maxLongitudeColumn = cursor.getColumnIndexOrThrow("max_longitude");


        int id = cursor.getInt(idColumn);

        if (!inCache(id)) {
            Trip trip = new Trip(
                    cursor.getInt(idColumn),
                    cursor.getString(routeIdColumn),
                    cursor.getInt(serviceIdColumn),
                    cursor.getString(headsignColumn),
                    cursor.getInt(directionColumn),
                    cursor.getInt(shapeIdColumn),
                    cursor.getString(perceivedDirectionColumn),
                    cursor.getDouble(minLatitudeColumn),
                    cursor.getDouble(maxLatitudeColumn),
                    cursor.getDouble(minLongitudeColumn),
                    cursor.getDouble(maxLongitudeColumn)
            );

            addToCache(trip);
        }

        return getFromCache(id);
    }

    /**
     * After the first load the same list object is cleared and refilled, so a list already
     * returned by loadFavourites reflects the refresh.
     */
    public void refreshFavourites() {
        // This uses SQLite's "IN <table>" form to match against the rows of favourite_trips.
        List<Trip> newFavourites = makeMany("trip_id IN favourite_trips", new ArrayList<Trip>());

        if (favouriteTrips == null) {
            favouriteTrips = newFavourites;
        } else {
            favouriteTrips.clear();
            favouriteTrips.addAll(newFavourites);
        }
    }

    public List<Trip> loadFavourites() {
        if (favouriteTrips == null) {
            refreshFavourites();
        }

        return favouriteTrips;
    }

    /**
     * Get a trip associated with the given Route that contains the given Stop.
     *
     * @param stop the stop the trip has to contain
     * @param route the route the trip has to belong to
     * @return the first matching Trip, or null if there is none
     */
    public Trip loadTripContainingStopInRoute(Stop stop, Route route) {

        // Construct a join to find a trip & its stop time associated with the stop -> return first.
        String query = "SELECT DISTINCT trips.* " +
            "FROM stop_times, trips " +
            "WHERE stop_times.trip_id = trips.trip_id " +
            "AND trips.route_id = ? " +
            "AND stop_times.stop_id = ?" +
            " LIMIT 1";

        // Route ids are strings while stop ids are ints. With no ORDER BY, which matching trip
        // comes first is not fixed.
        Cursor cursor = database.rawQuery(query, new String[]{ route.getId(), Integer.toString(stop.getId()) });
        List<Trip> result = makeCollectionFromCursor(cursor, new ArrayList<Trip>());
        cursor.close();

        if (result.size() > 0) {
            return result.get(0);
        }

        return null;

    }

    /**
     * Get all trips for the Route within the given rough bounds.
     *
     * Trips that have no stops within the bounds are left out.
     *
     * @param route the route whose trips are to be loaded
     * @param latFrom rough North-West corner latitude
     * @param latTo rough South-East corner latitude
     * @param longFrom rough South-West corner longitude
     * @param longTo rough North-East corner longitude
     * @param database database used to look up the stops of each trip
     *
     * @return trips
     */
    public List<Trip> loadTripsForRouteWithin(Route route, double latFrom, double latTo, double longFrom, double longTo, SQLiteDatabase database) {

        // Get the trips for that route using min and max latitude and longitude checks
        String query = "SELECT * FROM trips " +
            "WHERE route_id = ? AND " +
            "min_longitude < ? AND " +
            "max_longitude > ? AND " +
            "min_latitude < ? AND " +
            "max_latitude > ? " +
            "GROUP BY shape_id";

        // This is a bounding-box overlap test with strict comparisons. latFrom is the northern
        // edge, so a trip box must have min_latitude below it and max_latitude above latTo. For
        // example, with latFrom 45.6 and latTo 45.5, a trip spanning 45.4–45.55 passes. Boxes that
        // only touch an edge are excluded. GROUP BY shape_id keeps one trip per shape.
        Cursor cursor = this.database.rawQuery(query, new String[]{
            route.getId(),
            Double.toString(longTo),
            Double.toString(longFrom),
            Double.toString(latFrom),
            Double.toString(latTo)
        });
        List<Trip> result = makeCollectionFromCursor(cursor, new ArrayList<Trip>());
        cursor.close();

        // Additional check; if it has no stops within the bounds, remove it.
        ListIterator<Trip> iterator = result.listIterator();
        while (iterator.hasNext()) {
            Trip trip = iterator.next();
            // The stop check uses the database parameter, while the query above uses this
            // builder's own database.
            if (trip.getStopsWithin(latFrom, latTo, longFrom, longTo, database).size() < 1) {
                iterator.remove();
            }
        }

        return result;

    }

    /**
     * Column names cannot be bound as parameters, so the weekday is spliced into the SQL as a
     * column name. Locale.ROOT keeps the lowercasing independent of the device locale. This relies
     * on the enum names matching the calendars columns.
     */
    public List<Trip> loadTripsForRouteAndDay(Route route, Calendar.WeekDay weekDay, Trip.Direction direction) {
        String query =
            "SELECT DISTINCT trips.* " +
            "FROM trips, calendars " +
            "WHERE trips.service_id = calendars.service_id " +
            "AND calendars." + weekDay.name().toLowerCase(Locale.ROOT) + " = 1 " +
            "AND trips.route_id = ? " +
            "AND trips.direction = ?";

        // The direction is matched by its numeric code.
        Cursor cursor = database.rawQuery(query, new String[]{ route.getId(), Integer.toString(direction.getCode()) });
        ArrayList<Trip> result = makeCollectionFromCursor(cursor, new ArrayList<Trip>());
        cursor.close();

        return result;
    }

    public List<Trip> loadFor(Route route) {
        return makeMany("route_id=?", new String[]{route.getId()}, new ArrayList<Trip>());
    }

    public Set<Trip> loadFor(Service service) {
        return makeMany("service_id=?", new String[]{Integer.toString(service.getId())}, new HashSet<Trip>());
    }

    public Set<Trip> loadFor(Shape shape) {
        return makeMany("shape_id = ?", new String[]{ Integer.toString(shape.getId()) }, new HashSet<Trip>());
    }

    public Trip loadFor(StopTime stopTime) {
        return load(stopTime.getTripId());
    }

    public boolean checkIfTripIsFavourite(Trip trip) {
        // This always yields exactly one row whose value is 1 or 0, so moveToFirst needs no check.
        String query = "SELECT ? IN favourite_trips AS is_favourite";
        Cursor favouriteCheck = database.rawQuery(query, new String[] { trip.getId().toString() });

        favouriteCheck.moveToFirst();
        boolean isFavourite = favouriteCheck.getInt(favouriteCheck.getColumnIndex("is_favourite")) == 1;

        favouriteCheck.close();

        return isFavourite;
    }

    @Override
    public String getIdField() {
        return ID_FIELD;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
