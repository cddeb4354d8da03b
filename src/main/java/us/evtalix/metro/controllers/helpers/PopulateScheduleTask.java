package us.evtalix.metro.controllers.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Pair;
import android.util.TypedValue;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import us.evtalix.metro.model.MetroDatabaseHelper;
import us.evtalix.metro.model.entities.Calendar;
import us.evtalix.metro.model.entities.Route;
import us.evtalix.metro.model.entities.Stop;
import us.evtalix.metro.model.entities.StopTime;
import us.evtalix.metro.model.entities.Trip;

/**
 * Asynchronous task to populate the schedule data within a table.
 */
public class PopulateScheduleTask extends AsyncTask<Object, Void, Pair<List<Stop>, List<List<StopTime>>>> {

    private TableLayout table;
    private Context context;

    /**
     * Constructor for a PopulateScheduleTask process.  It just holds onto the table and context.
     * <p>
     * @param table The table to holds onto so it can be worked on later.
     * @param context The context used to create the table's views.
     */
    public PopulateScheduleTask(TableLayout table, Context context) {
        this.table = table;
        this.context = context;
    }

    /**
     * Perform a query for all necessary data to put into the table.  This will perform it
     * asynchronously.
     * <p>
     * @param params The parameters to conduct the query with.  They are:
     *                   Route Associated Route
     *                   WeekDay Day of the week.
     *                   Direction Direction of the route.
     * @return A pair representing the column headers in the first item and a List of List items
     *         representing rows and then cells within those rows in the second item.
     */
    @Override
    protected Pair<List<Stop>, List<List<StopTime>>> doInBackground(Object[] params) {
        // This runs on a worker thread. The params are cast by position, so they must be passed as
        // Route, WeekDay, Direction in that order, or a ClassCastException is thrown.
        SQLiteDatabase db = (new MetroDatabaseHelper()).getReadableDatabase();
        List<Trip> trips = ((Route) params[0]).getTripsForDay((Calendar.WeekDay) params[1], (Trip.Direction) params[2], db);
        // The comparison itself reads the database, so the sort needs the open db.
        Collections.sort(trips, (trip, trip2) -> trip.compareTo(trip2, db));
        List<Stop> columns = Stop.orderStops(trips, db);
        List<List<StopTime>> rows = new ArrayList<>();
        for (Trip trip : trips) {
            // Each row must hold one entry per stop in columns, because onPostExecute indexes
            // every row by stop position. A null entry means the trip has no time at that stop.
            rows.add(Stop.associateStopTimesWithStops(trip.getScheduleStopTimes(db), columns, db));
        }
        return new Pair<>(columns, rows);
    }

    /**
     * Code that runs on the UIThread.  This is used to update the UI.  Replace the UI's table with
     * the retrieved data.
     * <p>
     * @param result The data retrieved during the communication with the GTFS database.
     */
    @Override
    protected void onPostExecute(Pair<List<Stop>, List<List<StopTime>>> result) {
        // Existing rows are cleared so a repeated run replaces the table instead of appending to
        // it.
        table.removeAllViewsInLayout();
        // The pattern gives 24-hour times such as 17:05.
        DateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // 10dp is converted to pixels for the current screen; at a density of 2.0 this gives 20px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, table.getResources().getDisplayMetrics());
        // The table is transposed: each TableRow is one stop, labelled with its text, followed by
        // that stop's time in every trip.
        for (int stopIndex = 0; stopIndex < result.first.size(); stopIndex++) {
            TableRow row = new TableRow(context);
            table.addView(row);
            TextView tv = new TextView(context);
            tv.setText(result.first.get(stopIndex).getPrimaryText());
            tv.setPadding(padding, padding, padding, padding);
            row.addView(tv);
            for (List<StopTime> tripStopTimes : result.second) {
                StopTime stopTime = tripStopTimes.get(stopIndex);
                tv = new TextView(context);
                if (stopTime != null) {
                    tv.setText(sdf.format(stopTime.getArrivalTime()));
                } else {
                    tv.setText("-----");
                }
                tv.setPadding(padding, padding, padding, padding);
                row.addView(tv);
            }
        }
    }
}
