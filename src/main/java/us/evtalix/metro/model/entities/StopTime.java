/*
 * Holds one scheduled call of a trip at a stop: arrival and departure times, stop sequence,
 * headsign, and the ids of the trip and the stop. Times come either as Date objects or as HH:mm:ss
 * strings parsed by the second constructor. The trip and stop themselves are loaded lazily through
 * their builders and kept once loaded.
 */
package us.evtalix.metro.model.entities;

import android.database.sqlite.SQLiteDatabase;

import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import us.evtalix.metro.model.entities.builders.StopBuilder;
import us.evtalix.metro.model.entities.builders.TripBuilder;

public class StopTime implements Entity<Integer> {
    private int id = 0;
    private int tripId = 0;
    private Date arrivalTime = null;
    private Date departureTime = null;
    private int stopId = 0;
    private int stopSequence = 0;
    private String stopHeadsign = "";

    /**
     * Cached related rows, null until first requested.
     */
    private Trip trip = null;
    private Stop stop = null;

    public StopTime(int id, int tripId, Date arrivalTime, Date departureTime, int stopId, int stopSequence, String stopHeadsign) {
        setId(id);
        setTripId(tripId);
        setArrivalTime(arrivalTime);
        setDepartureTime(departureTime);
        setStopId(stopId);
        setStopSequence(stopSequence);
        setStopHeadsign(stopHeadsign);
    }

    /**
     * Builds the object with placeholder Time(0) values, then parses both strings as HH:mm:ss in
     * the default locale and time zone, so the times fall on 1 January 1970. SimpleDateFormat is
     * lenient by default, so 25:30:00 parses as 01:30 on the next day. A malformed string raises
     * Error rather than an Exception, which ordinary catch (Exception) blocks do not catch.
     */
    public StopTime(int id, int tripId, String arrivalTime, String departureTime, int stopId, int stopSequence, String stopHeadsign) {
        this(id, tripId, new Time(0), new Time(0), stopId, stopSequence, stopHeadsign);

        try {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            setArrivalTime(format.parse(arrivalTime));
            setDepartureTime(format.parse(departureTime));
        } catch (ParseException e) {
            throw new Error("Could not parse time");
        }

    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    public int getTripId() {
        return tripId;
    }

    private void setTripId(int tripId) {
        this.tripId = tripId;
    }

    public Date getArrivalTime() {
        return arrivalTime;
    }

    private void setArrivalTime(Date arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    public Date getDepartureTime() {
        return departureTime;
    }

    private void setDepartureTime(Date departureTime) {
        this.departureTime = departureTime;
    }

    public int getStopId() {
        return stopId;
    }

    private void setStopId(int stopId) {
        this.stopId = stopId;
    }

    public int getStopSequence() {
        return stopSequence;
    }

    private void setStopSequence(int stopSequence) {
        this.stopSequence = stopSequence;
    }

    public String getStopHeadsign() {
        return stopHeadsign;
    }

    private void setStopHeadsign(String stopHeadsign) {
        this.stopHeadsign = stopHeadsign;
    }

    /**
     * Loaded once through TripBuilder and cached; getStop below works the same way with
     * StopBuilder.
     */
    public Trip getTrip(SQLiteDatabase database) {
        if (trip == null) {
            trip = TripBuilder.getInstance(database).loadFor(this);
        }

        return trip;
    }

    public Stop getStop(SQLiteDatabase database) {
        if (stop == null) {
            stop = StopBuilder.getInstance(database).loadFor(this);
        }

        return stop;
    }
}
