/*
 * Builds StopTime objects from rows of the stop_times table and answers lookups by stop, by trip,
 * by position in a trip's stop sequence and by whole-minute arrival times. One shared builder is
 * kept per database object. createFromCursor turns a cursor row into a cached StopTime. The load
 * methods pass their SQL filters and orderings to the inherited makeOne and makeMany helpers,
 * while getMedianStopTimeFor runs its own raw query.
 */
package us.evtalix.metro.model.entities.builders;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import us.evtalix.metro.model.entities.Stop;
import us.evtalix.metro.model.entities.StopTime;
import us.evtalix.metro.model.entities.Trip;

/**
 * Note: this builder uses a cache for created objects.
 */
public class StopTimeBuilder extends EntityBuilder<Integer, StopTime> {
    private final static String TABLE_NAME = "stop_times";
    private final static String ID_FIELD = "stop_time_id";

    /**
     * Shared builder, replaced whenever getInstance receives a different database object.
     */
    private static StopTimeBuilder instance;

    private StopTimeBuilder(SQLiteDatabase database) {
        super(database);
    }

    public static StopTimeBuilder getInstance(SQLiteDatabase database) {
        // Databases are compared by reference, so a different SQLiteDatabase object, even for the
        // same file, replaces the previous builder.
        if (instance == null || instance.database != database) {
            instance = new StopTimeBuilder(database);
        }
        return instance;
    }

    @Override
    public StopTime createFromCursor(Cursor cursor) {
        int idColumn = cursor.getColumnIndexOrThrow(ID_FIELD);
        int tripIdColumn = cursor.getColumnIndexOrThrow("trip_id");
        int arrivalTimeColumn = cursor.getColumnIndexOrThrow("arrival_time");
        int departureTimeColumn = cursor.getColumnIndexOrThrow("departure_time");
        int stopIdColumn = cursor.getColumnIndexOrThrow("stop_id");
        int stopSequenceColumn = cursor.getColumnIndexOrThrow("stop_sequence");
        int stopHeadsignColumn = cursor.getColumnIndexOrThrow("stop_headsign");

        int id = cursor.getInt(idColumn);

        // A StopTime is only constructed for an id not yet cached, so repeated rows with the same
        // id yield one shared object.
        if (!inCache(id)) {
            StopTime stopTime = new StopTime(
                    cursor.getInt(idColumn),
                    cursor.getInt(tripIdColumn),
                    cursor.getString(arrivalTimeColumn),
                    cursor.getString(departureTimeColumn),
                    cursor.getInt(stopIdColumn),
                    cursor.getInt(stopSequenceColumn),
                    cursor.getString(stopHeadsignColumn));

            addToCache(stopTime);
        }

        // Returning from the cache instead of the new local object gives callers the cached
        // instance in both branches.
        return getFromCache(id);
    }

    public StopTime getMedianStopTimeFor(Trip trip) {
        // Find the median StopTime by skipping half of the trip's stop times in sequence order
        String tripId = Integer.toString(trip.getId());

        // The integer division picks the middle row: 5 stop times give OFFSET 2, the third; 4 give
        // OFFSET 1, the lower of the two middle rows.
        String query = "SELECT * FROM stop_times " +
                "WHERE trip_id = ? " +
                "ORDER BY stop_sequence " +
                "LIMIT 1 " +
                "OFFSET (SELECT (COUNT(*) - 1) / 2 FROM stop_times WHERE trip_id = ?)";

        Cursor cursor = database.rawQuery(query, new String[]{ tripId, tripId });
        List<StopTime> result = makeCollectionFromCursor(cursor, new ArrayList<StopTime>());
        cursor.close();

        // A trip with no stop times leaves the list empty, and get(0) then throws
        // IndexOutOfBoundsException.
        return result.get(0);
    }

    /**
     * Get all of the StopTimes for the provided Stop, ordered by arrival time.
     */
    public List<StopTime> loadFor(Stop stop) {
        return makeMany("stop_id=?", new String[] { Integer.toString(stop.getId()) }, "arrival_time", new ArrayList<StopTime>());
    }

    public List<StopTime> loadFor(Trip trip) {
        // arrival_time is read as a string, so this ordering is by the stored text.
        return makeMany("trip_id=?", new String[] { Integer.toString(trip.getId()) }, "arrival_time", new ArrayList<StopTime>());
    }

    public StopTime loadFor(Trip trip, Stop stop) {
        return makeOne("trip_id = ? AND stop_id = ?", new String[] { trip.getId().toString(), Integer.toString(stop.getId()) });
    }

    public StopTime loadFirstFor(Trip trip) {
        // With LIMIT 1 and ascending stop_sequence the set holds at most the first stop time; an
        // empty result makes index 0 throw ArrayIndexOutOfBoundsException.
        return makeMany("trip_id = ?", new String[]{Integer.toString(trip.getId())}, "stop_sequence ASC", 1, new HashSet<StopTime>()).toArray(new StopTime[0])[0];
    }

    public StopTime loadLastFor(Trip trip) {
        return makeMany("trip_id = ?", new String[]{Integer.toString(trip.getId())}, "stop_sequence DESC", 1, new HashSet<StopTime>()).toArray(new StopTime[0])[0];
    }

    public List<StopTime> loadScheduleTimesFor(Trip trip) {
        // Each underscore matches exactly one character, so "08:15:00" is kept and "08:15:30" is
        // not.
        return makeMany(
                "arrival_time LIKE '__:__:00' AND trip_id = ?",
                new String[] { trip.getId().toString() },
                "stop_sequence ASC",
                new ArrayList<StopTime>()
        );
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
