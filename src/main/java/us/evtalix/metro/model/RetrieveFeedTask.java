package us.evtalix.metro.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.transit.realtime.GtfsRealtime;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import us.evtalix.metro.R;
import us.evtalix.metro.controllers.helpers.Arrival;
import us.evtalix.metro.controllers.helpers.ArrivalAdapter;
import us.evtalix.metro.model.entities.Stop;
import us.evtalix.metro.model.entities.StopTime;
import us.evtalix.metro.model.entities.Trip;
import us.evtalix.metro.model.entities.builders.TripBuilder;

/**
 * Reads the trip-update feed in the background and lists a stop's coming arrivals, soonest first,
 * on a ListView. A feed that cannot be read leaves a plain line in the list.
 */
public class RetrieveFeedTask extends AsyncTask<Void, Void, List<Arrival>> {

    private final Stop stop;
    private final ListView listView;
    private final Context context;

    public RetrieveFeedTask(Stop stop, ListView listView, Context context) {
        this.stop = stop;
        this.listView = listView;
        this.context = context;
    }

    @Override
    protected List<Arrival> doInBackground(Void... params) {
        SQLiteDatabase database = new MetroDatabaseHelper().getReadableDatabase();
        try (InputStream in = new URL(context.getResources().getString(R.string.trip_update)).openStream()) {
            return arrivals(GtfsRealtime.FeedMessage.parseFrom(in), stop, System.currentTimeMillis() / 1000, database);
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * An arrival for each trip update that has the stop still ahead, soonest first. Each entity id
     * is a trip id, as CheckGtfsTask reads it; a trip the database lacks gives a null trip.
     *
     * @param now the time in seconds since the epoch
     */
    static List<Arrival> arrivals(GtfsRealtime.FeedMessage feed, Stop stop, long now, SQLiteDatabase database) {
        List<Arrival> arrivals = new ArrayList<>();
        for (GtfsRealtime.FeedEntity entity : feed.getEntityList()) {
            GtfsRealtime.TripUpdate update = entity.getTripUpdate();
            for (GtfsRealtime.TripUpdate.StopTimeUpdate stopTimeUpdate : update.getStopTimeUpdateList()) {
                if (stopTimeUpdate.getStopId().equals(stop.getId().toString()) && stopTimeUpdate.hasArrival()) {
                    Trip trip = TripBuilder.getInstance(database).load(Integer.parseInt(entity.getId()));
                    int eta = (int) Math.max(0, (stopTimeUpdate.getArrival().getTime() - now) / 60);
                    float progress = trip == null ? 0 : progress(trip, update, now, database);
                    arrivals.add(new Arrival(trip, eta, progress));
                    break;
                }
            }
        }
        Collections.sort(arrivals, (first, second) -> first.eta.compareTo(second.eta));
        return arrivals;
    }

    /**
     * How far along its trip the bus is, from 0 (first stop) to 1 (last stop): by the trip's
     * stop times, the bus is as far from its next stop, the feed's first stop still ahead, as the
     * feed says it is in time.
     */
    static float progress(Trip trip, GtfsRealtime.TripUpdate update, long now, SQLiteDatabase database) {
        List<StopTime> stopTimes = trip.getStopTimes(database);
        if (update.getStopTimeUpdateCount() == 0 || stopTimes.size() < 2) {
            return 0;
        }
        GtfsRealtime.TripUpdate.StopTimeUpdate next = update.getStopTimeUpdate(0);
        long first = stopTimes.get(0).getArrivalTime().getTime() / 1000;
        long last = stopTimes.get(stopTimes.size() - 1).getArrivalTime().getTime() / 1000;
        for (StopTime stopTime : stopTimes) {
            if (stopTime.getStopSequence() == next.getStopSequence()) {
                long scheduled = stopTime.getArrivalTime().getTime() / 1000 - first;
                float progress = (float) (scheduled - (next.getArrival().getTime() - now)) / (last - first);
                return Math.max(0, Math.min(1, progress));
            }
        }
        return 0;
    }

    @Override
    protected void onPostExecute(List<Arrival> arrivals) {
        if (arrivals == null) {
            listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new String[]{context.getString(R.string.no_arrivals)}));
        } else {
            listView.setAdapter(new ArrivalAdapter(context, arrivals, stop));
        }
    }
}
