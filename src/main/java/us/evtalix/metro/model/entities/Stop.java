/*
 * Represents a stop with a code, name, coordinates and URL, and lazily loads its stop times, stop
 * groups and favourite flag through builder singletons that take the database passed in. One
 * static helper lines stop times up against an ordered stop list. The other builds a stop sequence
 * for each trip and orders all the stops with Graph. The Searchable and Favouritable methods
 * supply display text, colour and favourite saving. Equality and hashing go by id alone, so Stop
 * works as a set or map key.
 */
package us.evtalix.metro.model.entities;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import us.evtalix.metro.R;
import us.evtalix.metro.model.Graph;
import us.evtalix.metro.model.MetroDatabaseHelper;
import us.evtalix.metro.model.entities.builders.StopBuilder;
import us.evtalix.metro.model.entities.builders.StopGroupBuilder;
import us.evtalix.metro.model.entities.builders.StopTimeBuilder;

public class Stop implements Entity<Integer>, Searchable, Favouritable {
    // Properties
    private int id = 0;
    private String code = "00000";
    private String name = "";
    private double latitude = 0;
    private double longitude = 0;
    private String url = "";

    /**
     * Null until isFavourite queries the builder or setFavourite assigns it; saveFavourite needs
     * it to be non-null.
     */
    private Boolean favourite = null;

    // Relationships
    private List<StopTime> stopTimes = null;
    private Set<StopGroup> stopGroups = null;

    public Stop() {

    }

    public Stop(int id, String code, String name, double latitude, double longitude, String url) {
        setId(id);
        setCode(code);
        setName(name);
        setLatitude(latitude);
        setLongitude(longitude);
        setUrl(url);
    }

    /**
     * Pairs each stop with a stop time in one forward pass. j points at the next unused stop time,
     * which is taken, and j advanced, only when its stop id equals the current stop's id;
     * otherwise null fills that slot, so the result always has one entry per stop. For example,
     * stops A, B, C with stop times for A and C give [time A, null, time C]. Stop times must
     * follow the stops' order, because one that matches no stop at its turn blocks all later ones.
     * intValue compares the ids as numbers, not as Integer references.
     */
    public static List<StopTime> associateStopTimesWithStops(List<StopTime> stopTimes, List<Stop> stops, SQLiteDatabase database) {
        List<StopTime> associatedStopTimes = new ArrayList<>();

        int j = 0;
        for (Stop stop : stops) {
            if (j < stopTimes.size() && stopTimes.get(j).getStop(database).getId().intValue() == stop.getId().intValue()) {
                associatedStopTimes.add(stopTimes.get(j++));
            } else {
                associatedStopTimes.add(null);
            }
        }

        return associatedStopTimes;
    }

    /**
     * Turns each trip's schedule stop times into a list of its stops, in the order the builder
     * returns them. All these lists go to Graph, whose orderTopographically result is returned as
     * one stop list for the trips together.
     */
    public static List<Stop> orderStops(Collection<Trip> trips, SQLiteDatabase database) {
        List<List<Stop>> stopsLists = new ArrayList<>();

        for (Trip trip : trips) {
            List<Stop> stops = new ArrayList<>();
            for (StopTime stopTime : trip.getScheduleStopTimes(database)) {
                stops.add(stopTime.getStop(database));
            }

            stopsLists.add(stops);
        }

        Graph<Stop> graph = new Graph<>(stopsLists);

        return graph.orderTopographically();
    }

    /**
     * All bounds are exclusive.
     *
     * @param north Latitude must be below this.
     * @param south Latitude must be above this.
     * @param west Longitude must be above this.
     * @param east Longitude must be below this.
     * @return Whether the stop lies inside the bounds.
     */
    public boolean isWithinBounds(double north, double south, double west, double east) {
        return latitude < north && latitude > south && longitude > west && longitude < east;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    private void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The database is queried only on the first call. Later calls return the cached flag,
     * including a value set through setFavourite.
     */
    public boolean isFavourite(SQLiteDatabase database) {
        if (favourite == null) {
            favourite = StopBuilder.getInstance(database).checkIfStopIsFavourite(this);
        }

        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public List<StopTime> getStopTimes(SQLiteDatabase database) {
        if (stopTimes == null) {
            stopTimes = StopTimeBuilder.getInstance(database).loadFor(this);
        }

        return stopTimes;
    }

    private Set<StopGroup> getStopGroups(SQLiteDatabase database) {
        if (stopGroups == null) {
            stopGroups = StopGroupBuilder.getInstance(database).loadFor(this);
        }

        return stopGroups;
    }

    /**
     * Unboxes favourite, so isFavourite or setFavourite must run first or a NullPointerException
     * is thrown. replace performs an insert-or-replace on favourite_stops, and the else branch
     * deletes by stop id. The builder's favourite cache is refreshed afterwards so that later
     * lookups see the change.
     */
    public void saveFavourite(SQLiteDatabase database) {
        if (favourite) {
            ContentValues values = new ContentValues();
            values.put("stop_id", getId());

            database.replace("favourite_stops", null, values);
        } else {
            database.delete("favourite_stops", "stop_id = ?", new String[] {getId().toString()});
        }

        // Refresh cache.
        StopBuilder.getInstance(database).refreshFavourites();
    }

    @Override
    public String getPrimaryText() {
        return getName();
    }

    @Override
    public String getLongName(SQLiteDatabase database) {
        return getName();
    }

    @Override
    public String getFurtherInformation(Context context) {
        return context.getString(R.string.platform) + " " + getCode();
    }

    @Override
    public Drawable getIcon(int sizeInDp, Context context, SQLiteDatabase database) {
        return null;
    }

    @Override
    public String getShortIdentifier(SQLiteDatabase database) {
        return "";
    }

    @Override
    public int getTextColour(Context context, SQLiteDatabase database) {
        return Color.WHITE;
    }

    /**
     * Joins the group names with a comma and a space: groups North and East give "North, East",
     * and no groups give an empty string. The order follows the set's iteration order.
     */
    private String stopGroups(SQLiteDatabase database) {
        StringBuilder concatenation = new StringBuilder();
        String separator = "";

        for (StopGroup stopGroup : getStopGroups(database)) {
            concatenation.append(separator);
            concatenation.append(stopGroup.getName());

            separator = ", ";
        }

        return concatenation.toString();
    }

    @Override
    public String getSecondaryText(SQLiteDatabase database) {
        return stopGroups(database);
    }

    /**
     * Orders by name and falls back to the group-list text only when names are equal. Each call
     * gets its own readable database from a new MetroDatabaseHelper.
     */
    @Override
    public int compareTo(Searchable searchable) {
        SQLiteDatabase database = new MetroDatabaseHelper().getReadableDatabase();

        int primaryComparison = getPrimaryText().compareTo(searchable.getPrimaryText());

        return primaryComparison == 0 ?
        getSecondaryText(database).compareTo(searchable.getSecondaryText(database)) : primaryComparison;
    }

    @Override
    public String toString() {
        // This also reads the database, to append the group names.
        SQLiteDatabase database = new MetroDatabaseHelper().getReadableDatabase();

        return getName() + " " + getCode() + " " + getId().toString() + " " + stopGroups(database);
    }

    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }

        // Objects of any other class, including subclasses of Stop, fall back to Object.equals,
        // which is identity. Two Stop objects are equal when their ids match, which agrees with
        // hashCode below.
        if (object.getClass() != Stop.class) {
            return super.equals(object);
        }

        return ((Stop) object).getId().equals(getId());
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }
}
