/*
 * Holds one route's row, with its bounding box, and fetches its trips through the TripBuilder for
 * the database passed in. The colour comes from the route_colours resource array, indexed by the
 * id's hash, so an id keeps the same colour as long as the array is unchanged; the text colour
 * follows from that colour's brightness. The route's full trip list is kept in the object until
 * forgetRelated, while trips within an area or for a day are queried anew on every call.
 */
package us.evtalix.metro.model.entities;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import java.util.List;

import us.evtalix.metro.R;
import us.evtalix.metro.model.entities.builders.TripBuilder;

/**
 * A route with its bounding box. The database holds no colours: each route takes one of the app's
 * route colours by its id.
 */
public class Route implements Entity<String> {
    private String id = "";
    private String shortName = "";
    private String longName = "";
    private int type = 0;
    private String url = "";
    private double minLatitude = 0;
    private double maxLatitude = 0;
    private double minLongitude = 0;
    private double maxLongitude = 0;

    // Associations
    private List<Trip> trips = null;

    public Route(String id, String shortName, String longName, int type, String url, double minLatitude, double maxLatitude, double minLongitude, double maxLongitude) {
        setId(id);
        this.shortName = shortName;
        this.longName = longName;
        this.type = type;
        this.url = url;
        this.minLatitude = minLatitude;
        this.maxLatitude = maxLatitude;
        this.minLongitude = minLongitude;
        this.maxLongitude = maxLongitude;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    public String getShortName() {
        return shortName;
    }

    public String getLongName() {
        return longName;
    }

    public int getColour(Context context) {
        TypedArray colours = context.getResources().obtainTypedArray(R.array.route_colours);
        // floorMod keeps the index within 0 to length minus 1 even for a negative hash; a hash of
        // -7 with 5 colours gives 3, where % would give -2.
        int colour = colours.getColor(Math.floorMod(getId().hashCode(), colours.length()), Color.BLACK);
        // The typed array must be recycled after use; the colour is read out before that.
        colours.recycle();
        return colour;
    }

    /**
     * @return black on a light route colour, white on a dark one
     */
    public int getTextColour(Context context) {
        int colour = getColour(context);
        // Weighted brightness from 0 to 255; pure red gives 0.299 × 255 ≈ 76, under 150, so its
        // text is white, while pure yellow gives about 226 and takes black.
        double brightness = 0.299 * Color.red(colour) + 0.587 * Color.green(colour) + 0.114 * Color.blue(colour);
        return brightness > 150 ? Color.BLACK : Color.WHITE;
    }

    /**
     * Loaded on first use and kept until forgetRelated.
     */
    public List<Trip> getTrips(SQLiteDatabase database) {
        if (trips == null) {
            // Later changes to the database's trips are not seen until forgetRelated clears this
            // list.
            trips = TripBuilder.getInstance(database).loadFor(this);
        }

        return trips;
    }

    public List<Trip> getTripsWithin(double north, double south, double west, double east, SQLiteDatabase database) {
        // Not cached; each call runs a fresh query for the given box.
        return TripBuilder.getInstance(database).loadTripsForRouteWithin(this, north, south, west, east, database);
    }

    public List<Trip> getTripsForDay(Calendar.WeekDay weekDay, Trip.Direction direction, SQLiteDatabase database) {
        // Not cached either; the database parameter only selects the builder instance.
        return TripBuilder.getInstance(database).loadTripsForRouteAndDay(this, weekDay, direction);
    }

    public void forgetRelated() {
        trips = null;
    }
}
