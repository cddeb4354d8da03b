/*
 * Builds Stop entities from the stops table and keeps one object per stop ID in the inherited
 * cache. It also answers stop queries that join stop_times, trips, routes, stop_group_stops and
 * favourite_stops. getInstance keeps one builder per SQLiteDatabase object, so passing another
 * database discards the old builder and all of its state. Besides the ID cache there are two more
 * pieces of state. The stop served by the most routes is cleared by flushCache. The favourites
 * list survives flushes and changes only through refreshFavourites.
 */
package us.evtalix.metro.model.entities.builders;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import us.evtalix.metro.model.entities.Stop;
import us.evtalix.metro.model.entities.StopGroup;
import us.evtalix.metro.model.entities.StopTime;
import us.evtalix.metro.model.entities.Trip;

public class StopBuilder extends EntityBuilder<Integer, Stop> {
    private static final String TABLE_NAME = "stops";
    private static final String ID_FIELD = "stop_id";

    private static StopBuilder instance;

    /**
     * The favourites of this builder's database, not cleared by flushCache. The same list object
     * is refilled in place, so lists already handed out by loadFavourites see later refreshes.
     */
    private List<Stop> favouriteStops;

    /**
     * Memoised result of getAverageStop. Null means it has not been computed yet, and flushCache
     * resets it so the next call queries again.
     */
    private Stop averageStop;

    /**
     * Private constructor which sets the instance's database to database
     *
     * @param database the database which the builder reads from
     */
    private StopBuilder(SQLiteDatabase database) {
        super(database);
        averageStop = null;
    }

    /**
     * Gets an instance of the StopBuilder
     *
     * @param database the database which the builder reads from
     * @return a StopBuilder on database
     */
    public static StopBuilder getInstance(SQLiteDatabase database) {
        // Databases are compared by reference. Any other SQLiteDatabase object gets a fresh
        // builder with an empty cache and no favourites, and alternating between two databases
        // rebuilds the builder each time.
        if (instance == null || instance.database != database)
            instance = new StopBuilder(database);
        return instance;
    }

    @Override
    public Collection<Stop> loadAll(Collection<Stop> stops) {
        // "1 = 1" selects every row, and the rows come back sorted by name.
        return makeMany("1 = 1", "name", stops);
    }

    @Override
    public Stop createFromCursor(Cursor cursor) {
        int idField = cursor.getColumnIndexOrThrow(ID_FIELD);
        int codeField = cursor.getColumnIndexOrThrow("code");
        int nameField = cursor.getColumnIndexOrThrow("name");
        int latitudeField = cursor.getColumnIndexOrThrow("latitude");
        int longitudeField = cursor.getColumnIndexOrThrow("longitude");
        int urlField = cursor.getColumnIndexOrThrow("url");

        // Only the first row seen for an ID becomes a Stop. Later rows with that ID get the cached
        // object back, and their other columns are never read, so database changes stay hidden
        // until flushCache.
        int id = cursor.getInt(idField);
        if (!inCache(id)) {
            addToCache(new Stop(
                cursor.getInt(idField),
                cursor.getString(codeField),
                cursor.getString(nameField),
                cursor.getDouble(latitudeField),
                cursor.getDouble(longitudeField),
                cursor.getString(urlField)));
        }

        return getFromCache(id);
    }

    /**
     * Gets the stop served by the most routes, or an empty Stop if there is none
     */
    public Stop getAverageStop() {
        if (averageStop == null) {
            // Counts distinct routes per stop through the stop_times, trips and routes join and
            // keeps the top row. Stops with no stop_times rows never appear, and createFromCursor
            // ignores the extra route_count column.
            Cursor cursor = database.rawQuery(
                "SELECT stops.*, COUNT(DISTINCT routes.route_id) AS route_count " +
                "FROM stops, stop_times, trips, routes " +
                "WHERE stop_times.stop_id = stops.stop_id " +
                "AND stop_times.trip_id = trips.trip_id " +
                "AND trips.route_id = routes.route_id " +
                "GROUP BY stops.stop_id " +
                "ORDER BY route_count DESC " +
                "LIMIT 1",
                new String[]{});
            ArrayList<Stop> result = makeCollectionFromCursor(cursor,
                new ArrayList<Stop>());
            cursor.close();
            if (result.size() > 0) {
                averageStop = result.get(0);
            } else {
                // When the join yields no rows, the empty Stop is memoised, so later calls return
                // it without a query until flushCache.
                averageStop = new Stop();
            }
        }
        return averageStop;
    }

    /**
     * Retrieves all the Stops which are contained within a StopGroup
     *
     * @param stopGroup the group which the Stops are part of
     * @return a set of stops contained within the stop group
     */
    public Set<Stop> loadFor(StopGroup stopGroup) {
        Cursor cursor = database.rawQuery(
            "SELECT stops.* " +
            "FROM stops, stop_group_stops " +
            "WHERE stop_group_stops.stop_id = stops.stop_id " +
            "AND stop_group_stops.stop_group_id = ?",
            new String[]{ Integer.toString(stopGroup.getId()) });
        // Join rows for the same stop resolve to the same cached object, so the HashSet holds each
        // stop once.
        Set<Stop> stops = makeCollectionFromCursor(cursor, new HashSet<Stop>());
        cursor.close();
        return stops;
    }

    public void refreshFavourites() {
        // SQLite treats "IN favourite_stops" as a membership test against that table's rows.
        List<Stop> newFavourites = makeMany("stop_id IN favourite_stops", new ArrayList<Stop>());
        if (favouriteStops == null) {
            favouriteStops = newFavourites;
        } else {
            // The list is refilled in place rather than replaced, so every list already returned
            // by loadFavourites shows the new contents.
            favouriteStops.clear();
            favouriteStops.addAll(newFavourites);
        }
    }

    public List<Stop> loadFavourites() {
        // Only the first call queries the database. Later calls return the same list, and
        // flushCache does not reset it.
        if (favouriteStops == null) {
            refreshFavourites();
        }
        return favouriteStops;
    }

    @Override
    public void flushCache() {
        super.flushCache();
        // The memoised average stop is cleared together with the ID cache, while favouriteStops is
        // left as it is.
        averageStop = null;
    }

    public boolean checkIfStopIsFavourite(Stop stop) {
        Cursor cursor =
            database.rawQuery(
                "SELECT ? IN favourite_stops AS is_favourite",
                new String[]{ stop.getId().toString() });
        // A SELECT without FROM always returns exactly one row, and is_favourite is 1 when the
        // bound ID is found in favourite_stops.
        cursor.moveToFirst();
        boolean result = (cursor.getInt(cursor.getColumnIndex("is_favourite")) == 1);
        cursor.close();
        return result;
    }

    public Stop loadFor(StopTime stopTime) {
        // Goes through load, so a stop already in the cache is returned without a query.
        return load(stopTime.getStopId());
    }

    public Set<Stop> loadTripStopsWithin(Trip trip, double north, double south, double west, double east) {
        // All four bounds are strict comparisons, so stops lying on an edge are excluded. For
        // example, with west -1 and east 1, longitude 0.5 passes but 1.0 does not. The argument
        // array follows the placeholder order: east, west, north, south.
        Cursor cursor =
            database.rawQuery(
                "SELECT stops.* " +
                "FROM stops, stop_times " +
                "WHERE stop_times.trip_id = ? " +
                "AND stop_times.stop_id = stops.stop_id " +
                "AND stops.longitude < ? " +
                "AND stops.longitude > ? " +
                "AND stops.latitude < ? " +
                "AND stops.latitude > ?",
                new String[]{
                    trip.getId().toString(),
                    Double.toString(east),
                    Double.toString(west),
                    Double.toString(north),
                    Double.toString(south)
                });
        Set<Stop> result = makeCollectionFromCursor(cursor, new HashSet<Stop>());
        cursor.close();
        return result;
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
