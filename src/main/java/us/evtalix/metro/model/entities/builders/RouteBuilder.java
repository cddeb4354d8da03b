package us.evtalix.metro.model.entities.builders;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

import us.evtalix.metro.model.entities.Route;
import us.evtalix.metro.model.entities.Trip;

/**
 * Builds a Route object from a database
 *
 * It also allows the creation of a collection of Routes which pass through
 * a bounding box
 * It can also create a Route which is the parent of a Trip
 *
 * Usage:
 * To build a route with id:
 *   RouteBuilder.getInstance(database).load(id)
 *
 * To build all routes ordered by short name
 *   RouteBuilder.getInstance(database).loadAll(new ArrayList<Route>)
 *
 * To build routes within a bounding box:
 *   RouteBuilder.getInstance(database).getRoutesWithin(north, south, west, east, database)
 *
 * To build a route which is the parent of a Trip
 *   RouteBuilder.getInstance(database).loadFor(trip)
 */
public class RouteBuilder extends EntityBuilder<String, Route> {
    private static final String TABLE_NAME = "routes";

    private static final String ID_FIELD = "route_id";

    private static RouteBuilder instance;

    private RouteBuilder(SQLiteDatabase database) {
        super(database);
    }

    /**
     * Gets an instance of the RouteBuilder class for a database
     *
     * @param database a database with routes to be built
     * @return a RouteBuilder which builds Routes from database
     */
    public static RouteBuilder getInstance(SQLiteDatabase database) {
        // Reference comparison: a different database object replaces the singleton and starts an
        // empty cache.
        if (instance == null || instance.database != database)
            instance = new RouteBuilder(database);
        return instance;
    }

    /**
     * Create a collection including all routes in the database
     *
     * @param results the list which will be used to return the results of this query
     * @return collection of Route objects from the database sorted by short name, numerically first
     */
    @Override
    public Collection<Route> loadAll(Collection<Route> results) {
        // Numeric sort first, then text to break ties. CAST gives 0 for "N1", 2 for "2" and 10 for
        // "10", so the order is "N1", "2", "10", where a text sort would give "10", "2", "N1".
        return makeMany("1 = 1", "CAST(short_name AS INTEGER), short_name", results);
    }

    @Override
    public Route createFromCursor(Cursor cursor) {
        int idField = cursor.getColumnIndexOrThrow(ID_FIELD);
        int shortNameField = cursor.getColumnIndexOrThrow("short_name");
        int longNameField = cursor.getColumnIndexOrThrow("long_name");
        int typeField = cursor.getColumnIndexOrThrow("type");
        int urlField = cursor.getColumnIndexOrThrow("url");
        int minLatitudeField = cursor.getColumnIndexOrThrow("min_latitude");
        int maxLatitudeField = cursor.getColumnIndexOrThrow("max_latitude");
        int minLongitudeField = cursor.getColumnIndexOrThrow("min_longitude");
        int maxLongitudeField = cursor.getColumnIndexOrThrow("max_longitude");

        // Only the first row seen for an ID becomes a Route; later rows return the cached object.
        String id = cursor.getString(idField);
        if (!inCache(id)) {
            addToCache(new Route(
                cursor.getString(idField),
                cursor.getString(shortNameField),
                cursor.getString(longNameField),
                cursor.getInt(typeField),
                cursor.getString(urlField),
                cursor.getDouble(minLatitudeField),
                cursor.getDouble(maxLatitudeField),
                cursor.getDouble(minLongitudeField),
                cursor.getDouble(maxLongitudeField)));
        }
        return getFromCache(id);
    }

    /**
     * Retrieves all routes within a collection of coordinates
     *
     * @param north the latitude of the northern boundary of the bounding box to search within
     * @param south the latitude of the southern boundary of the bounding box to search within
     * @param west the longitude of the western boundary of the bounding box to search within
     * @param east the longitude of the eastern boundary of the bounding box to search within
     * @param database a reference to the database to extract routes from
     * @return a list of routes within the bounding box
     */
    public List<Route> getRoutesWithin(double north, double south, double west, double east, SQLiteDatabase database) {
        // Keeps routes whose bounding box overlaps the search box, using strict comparisons, so
        // boxes that only touch on an edge are left out. The arguments must stay in placeholder
        // order: east, west, north, south. The query runs on this builder's database, while the
        // database parameter is only passed on to getTripsWithin.
        Cursor cursor = 
            this.database.rawQuery(
                "SELECT * FROM routes " +
                "WHERE routes.min_longitude < ? " +
                "AND routes.max_longitude > ? " +
                "AND routes.min_latitude < ? " +
                "AND routes.max_latitude > ? " +
                "ORDER BY CAST(short_name AS INTEGER), short_name",
                new String[]{
                    Double.toString(east),
                    Double.toString(west),
                    Double.toString(north),
                    Double.toString(south)
                });
        List<Route> routes = makeCollectionFromCursor(cursor, new ArrayList<Route>());
        cursor.close();

        // The box overlap is only coarse, so a route is kept only when at least one of its trips
        // lies within the box. Removing through the iterator avoids
        // ConcurrentModificationException. Each route triggers its own getTripsWithin call.
        ListIterator<Route> routeIterator = routes.listIterator();
        while (routeIterator.hasNext()) {
            Route route = routeIterator.next();
            if (route.getTripsWithin(north, south, west, east, database).size() < 1) {
                routeIterator.remove();
            }
        }
        return routes;
    }

    /**
     * Gets a Route which is a parent of a Trip
     *
     * @param trip the trip to find the parent Route of
     * @return the Route which is the parent of a Trip
     */
    public Route loadFor(Trip trip) {
        // Goes through load, so a cached Route is returned without a query.
        return load(trip.getRouteId());
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getIdField() {
        return ID_FIELD;
    }
}
