package us.evtalix.metro.model.entities.builders;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import us.evtalix.metro.model.entities.Calendar;
import us.evtalix.metro.model.entities.Route;
import us.evtalix.metro.model.entities.Trip;

/**
 * Builds Calendars from a database
 *
 * Usage:
 * To Build a calendar from a calendar id:
 *   CalendarBuilder.getInstance(database).load(id)
 *
 * To Build all Calendars:
 *   CalendarBuilder.getInstance(database).loadAll(new ArrayList<Calendar>())
 *
 * To Build calendars for a route with directions and perceived directions:
 *   CalendarBuilder.getInstance(database).loadFor(route, database)
 */

public class CalendarBuilder extends EntityBuilder<Integer, Calendar> {
    private static final String TABLE_NAME = "calendars";
    private static final String ID_FIELD = "calendar_id";

    private static CalendarBuilder instance;

    private CalendarBuilder(SQLiteDatabase database) {
        super(database);
    }

    /**
     * Gets an instance of the CalendarBuilder for a database
     *
     * This method prevents the caching of entities from multiple databases into the one
     * CalendarBuilder
     *
     * @param database the database which to build Calendars from
     * @return a CalendarBuilder for database
     */
    public static CalendarBuilder getInstance(SQLiteDatabase database) {
        // Reference comparison: any other SQLiteDatabase object, even on the same file, gets a
        // fresh builder with an empty cache, and the old builder's cache is dropped with it.
        if (instance == null || instance.database != database)
            instance = new CalendarBuilder(database);
        return instance;
    }

    @Override
    public Calendar createFromCursor(Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, so every
        // query feeding this method must select all calendar columns.
        int idField = cursor.getColumnIndexOrThrow(ID_FIELD);
        int serviceIdField = cursor.getColumnIndexOrThrow("service_id");
        int mondayField = cursor.getColumnIndexOrThrow("monday");
        int tuesdayField = cursor.getColumnIndexOrThrow("tuesday");
        int wednesdayField = cursor.getColumnIndexOrThrow("wednesday");
        int thursdayField = cursor.getColumnIndexOrThrow("thursday");
        int fridayField = cursor.getColumnIndexOrThrow("friday");
        int saturdayField = cursor.getColumnIndexOrThrow("saturday");
        int sundayField = cursor.getColumnIndexOrThrow("sunday");
        int startDateField = cursor.getColumnIndexOrThrow("start_date");
        int endDateField = cursor.getColumnIndexOrThrow("end_date");

        int id = cursor.getInt(idField);
        // Only the first row seen for an ID becomes a Calendar; later rows with that ID return the
        // cached object even if their other columns differ.
        if (!inCache(id)) {
            addToCache(new Calendar(
                cursor.getInt(idField),
                cursor.getInt(serviceIdField),
                cursor.getInt(mondayField),
                cursor.getInt(tuesdayField),
                cursor.getInt(wednesdayField),
                cursor.getInt(thursdayField),
                cursor.getInt(fridayField),
                cursor.getInt(saturdayField),
                cursor.getInt(sundayField),
                cursor.getString(startDateField),
                cursor.getString(endDateField)));
        }
        return getFromCache(id);
    }

    /**
     * Gets all Calendars for a Route
     *
     * Also returns the directions and perceived directions for that Calendar and route
     *
     * @param route the route which to find Calendars for
     * @param database the database to load the Calendars from
     * @return a list of all Calendars for the route along with their Trip.Direction's and perceived directions
     */
    public List<Pair<Calendar, List<Pair<Trip.Direction, String>>>> loadFor(Route route, SQLiteDatabase database) {
        // DISTINCT over the calendar and direction columns gives one row per calendar, direction
        // and perceived direction, so a calendar serving both directions comes back twice.
        // Ordering by service_id, then direction, keeps a calendar's rows together in
        // direction-code order.
        Cursor cursor = database.rawQuery("SELECT " +
                "DISTINCT calendars.*, trips.direction, trips.perceived_direction " +
                "FROM trips, calendars " +
                "WHERE trips.service_id = calendars.service_id " +
                "AND trips.route_id = ? " +
                "ORDER BY calendars.service_id ASC, trips.direction ASC",
            new String[]{ route.getId() });
        List<Pair<Calendar, List<Pair<Trip.Direction, String>>>> results = new ArrayList<>();
        int directionField, perceivedDirectionField;
        // No matching trips gives an empty list.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            directionField = cursor.getColumnIndex("direction");
            perceivedDirectionField = cursor.getColumnIndex("perceived_direction");
            do {
                Calendar calendar = createFromCursor(cursor);
                Trip.Direction direction = Trip.Direction.getDirectionWithCode(cursor.getInt(directionField));
                String perceivedDirection = cursor.getString(perceivedDirectionField);
                Integer foundCalendarIndex = null;
                int i = 0;
                // checking if calendar is already in results
                while (i < results.size()) {
                    // Identity comparison works because createFromCursor returns the cached
                    // instance, so every row of one calendar yields the same object. Example: rows
                    // (1, dir 0), (1, dir 1), (2, dir 0) give [(1, [dir 0, dir 1]), (2, [dir 0])].
                    if (results.get(i).first == calendar) {
                        foundCalendarIndex = i;
                    }
                    i++;
                }
                // adding new direction and perceived direction to the calendar's entry
                if (foundCalendarIndex != null) {
                    results.get(foundCalendarIndex)
                           .second
                           .add(new Pair<>(direction, perceivedDirection));
                } else {
                    List<Pair<Trip.Direction, String>> directions = new ArrayList<>();
                    directions.add(new Pair<>(direction, perceivedDirection));
                    results.add(new Pair<>(calendar, directions));
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return results;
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
