/*
 * Holds one trip's route, service and shape ids, its headsign, direction, perceived direction and
 * stored bounds. The related route, service, shape and stop times are loaded on first use and
 * cached until forgetRelated clears them. The Favouritable display methods take colour and names
 * from the route. Favourite state is read once, kept in a field and written back by saveFavourite.
 * Queries such as first, last, median and schedule stop times go straight to StopTimeBuilder.
 * Trips compare by arrival times, position by position.
 */
package us.evtalix.metro.model.entities;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import java.util.List;
import java.util.Set;

import us.evtalix.metro.controllers.helpers.LargeInnerCircleDrawable;
import us.evtalix.metro.model.MetroDatabaseHelper;
import us.evtalix.metro.model.entities.builders.RouteBuilder;
import us.evtalix.metro.model.entities.builders.ServiceBuilder;
import us.evtalix.metro.model.entities.builders.ShapeBuilder;
import us.evtalix.metro.model.entities.builders.StopBuilder;
import us.evtalix.metro.model.entities.builders.StopTimeBuilder;
import us.evtalix.metro.model.entities.builders.TripBuilder;

public class Trip implements Entity<Integer>, Favouritable, Comparable<Trip> {
    // Properties
    public enum Direction {
        /**
         * 0 and 1 are the codes that the int constructor maps through getDirectionWithCode.
         */
        TO(0), FRO(1);

        private int code;

        Direction(int code) {
            this.code = code;
        }

        /**
         * A linear search over values. A code with no match, such as 2, returns null, and the int
         * constructor then stores a null direction.
         */
        public static Direction getDirectionWithCode(int code) {
            for (Direction direction : values()) {
                if (direction.getCode() == code) {
                    return direction;
                }
            }

            return null;
        }

        public int getCode() {
            return code;
        }
    }

    private int id = 0;
    private String routeId = "";
    private int serviceId = 0;
    private String headsign = "";
    private Direction direction = null;
    private int shapeId = 0;
    private String perceivedDirection = "";
    /**
     * The bounds are stored as passed to the constructor; nothing here derives or checks them.
     */
    private double minLatitude = 0;
    private double maxLatitude = 0;
    private double minLongitude = 0;
    private double maxLongitude = 0;

    // Associations
    private Route route = null;
    private Service service = null;
    private Shape shape = null;
    private List<StopTime> stopTimes = null;

    /**
     * Null until isFavourite or setFavourite sets it; saveFavourite needs it to be non-null.
     */
    private Boolean favourite = null;

    /**
     * Converts the numeric direction code, then delegates to the Direction constructor below.
     */
    public Trip(int id, String routeId, int serviceId, String headsign, int direction, int shapeId, String perceivedDirection, double minLatitude, double maxLatitude, double minLongitude, double maxLongitude) {
        this(id, routeId, serviceId, headsign, Direction.getDirectionWithCode(direction), shapeId, perceivedDirection, minLatitude, maxLatitude, minLongitude, maxLongitude);
    }

    public Trip(int id, String routeId, int serviceId, String headsign, Direction direction, int shapeId, String perceivedDirection, double minLatitude, double maxLatitude, double minLongitude, double maxLongitude) {
        setId(id);
        setRouteId(routeId);
        setServiceId(serviceId);
        setHeadsign(headsign);
        setDirection(direction);
        setShapeId(shapeId);
        setPerceivedDirection(perceivedDirection);
        setMinLatitude(minLatitude);
        setMaxLatitude(maxLatitude);
        setMinLongitude(minLongitude);
        setMaxLongitude(maxLongitude);
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    public String getRouteId() {
        return routeId;
    }

    private void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    private int getServiceId() {
        return serviceId;
    }

    private void setServiceId(int serviceId) {
        this.serviceId = serviceId;
    }

    public String getHeadsign() {
        return headsign;
    }

    private void setHeadsign(String headsign) {
        this.headsign = headsign;
    }

    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    private int getShapeId() {
        return shapeId;
    }

    private void setShapeId(int shapeId) {
        this.shapeId = shapeId;
    }

    // Interface methods.

    @Override
    public Drawable getIcon(int sizeInDp, Context context, SQLiteDatabase database) {
        // The size is converted from dp to pixels for the current display; 40dp at density 2.0 is
        // 80 px.
        return new LargeInnerCircleDrawable(getRoute(database).getColour(context), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeInDp, context.getResources().getDisplayMetrics()));
    }

    @Override
    public int getTextColour(Context context, SQLiteDatabase database) {
        return getRoute(database).getTextColour(context);
    }

    @Override
    public String getShortIdentifier(SQLiteDatabase database) {
        return getRoute(database).getShortName();
    }

    @Override
    public String getLongName(SQLiteDatabase database) {
        return getRoute(database).getLongName();
    }

    @Override
    public  String getFurtherInformation(Context context) {
        return getHeadsign();
    }

    // Relationship methods.

    public Route getRoute(SQLiteDatabase database) {
        // Loaded once through RouteBuilder and cached until forgetRelated. The icon, colour and
        // name methods above all depend on it.
        if (route == null) {
            route = RouteBuilder.getInstance(database).loadFor(this);
        }

        return route;
    }

    /**
     * getService and getShape get their builder instances without a database.
     */
    public Service getService() {
        if (service == null) {
            service = ServiceBuilder.getInstance().load(getServiceId());
        }

        return service;
    }

    public Shape getShape() {
        if (shape == null) {
            shape = ShapeBuilder.getInstance().load(getShapeId());
        }

        return shape;
    }

    public String getPerceivedDirection() {
        return perceivedDirection;
    }

    private void setPerceivedDirection(String perceivedDirection) {
        this.perceivedDirection = perceivedDirection;
    }

    public double getMinLatitude() {
        return minLatitude;
    }

    private void setMinLatitude(double minLatitude) {
        this.minLatitude = minLatitude;
    }

    public double getMaxLatitude() {
        return maxLatitude;
    }

    private void setMaxLatitude(double maxLatitude) {
        this.maxLatitude = maxLatitude;
    }

    public double getMinLongitude() {
        return minLongitude;
    }

    private void setMinLongitude(double minLongitude) {
        this.minLongitude = minLongitude;
    }

    public double getMaxLongitude() {
        return maxLongitude;
    }

    private void setMaxLongitude(double maxLongitude) {
        this.maxLongitude = maxLongitude;
    }

    public boolean isFavourite(SQLiteDatabase database) {
        if (favourite == null) {
            favourite = TripBuilder.getInstance(database).checkIfTripIsFavourite(this);
        }

        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public List<StopTime> getStopTimes(SQLiteDatabase database) {
        // Cached after the first query, unlike the query helpers further down.
        if (stopTimes == null) {
            stopTimes = StopTimeBuilder.getInstance(database).loadFor(this);
        }

        return stopTimes;
    }

    /**
     * Checks the stop of every stop time and returns the one nearest the given point, or null when
     * the trip has no stop times.
     */
    public Stop getClosestStopTo(double latitude, double longitude, SQLiteDatabase database) {
        Stop stopToTest = null;
        Double closestDistance = null;

        for (StopTime stopTime : getStopTimes(database)) {
            Stop stop = stopTime.getStop(database);

            // Flat distance in degrees; the strict less-than keeps the earlier stop on a tie. From
            // (0,0), stops at (0,3) and (1,1) give 3 and about 1.41, so the second stop wins.
            double distance = Math.sqrt(Math.pow(stop.getLatitude() - latitude, 2) + Math.pow(stop.getLongitude() - longitude, 2));
            if (closestDistance == null || distance < closestDistance) {
                closestDistance = distance;
                stopToTest = stop;
            }
        }

        return stopToTest;
    }

    /**
     * These helpers query StopTimeBuilder on every call and cache nothing.
     */
    public StopTime getStopTimeFrom(Stop stop, SQLiteDatabase database) {
        return StopTimeBuilder.getInstance(database).loadFor(this, stop);
    }

    public StopTime getFirstStopTime(SQLiteDatabase database) {
        return StopTimeBuilder.getInstance(database).loadFirstFor(this);
    }

    public StopTime getLastStopTime(SQLiteDatabase database) {
        return StopTimeBuilder.getInstance(database).loadLastFor(this);
    }

    public List<StopTime> getScheduleStopTimes(SQLiteDatabase database) {
        return StopTimeBuilder.getInstance(database).loadScheduleTimesFor(this);
    }

    public StopTime getMedianStopTime(SQLiteDatabase database) {
        return StopTimeBuilder.getInstance(database).getMedianStopTimeFor(this);
    }

    /**
     * Gets its own writable database instead of taking one. It unboxes favourite, so isFavourite
     * or setFavourite must run first or a NullPointerException follows. It then
     * inserts-or-replaces or deletes the favourite_trips row for this id and refreshes the
     * builder's favourite cache.
     */
    public void saveFavourite() {
        SQLiteDatabase database = new MetroDatabaseHelper().getWritableDatabase();

        if (favourite) {
            ContentValues values = new ContentValues();
            values.put("trip_id", getId());

            database.replace("favourite_trips", null, values);
        } else {
            database.delete("favourite_trips", "trip_id = ?", new String[] {getId().toString()});
        }

        // Refresh cache.
        TripBuilder.getInstance(database).refreshFavourites();
    }

    public Set<Stop> getStopsWithin(double north, double south, double west, double east, SQLiteDatabase database) {
        return StopBuilder.getInstance(database).loadTripStopsWithin(this, north, south, west, east);
    }

    /**
     * Clears the cached route, service, shape and stop times so the next getter reloads them; the
     * favourite flag and the plain fields are kept.
     */
    public void forgetRelated() {
        route = null;
        service = null;
        shape = null;
        stopTimes = null;
    }

    /**
     * Walks both trips' stop times in list order and compares arrival times at each shared
     * position. The first position where one trip arrives earlier decides, returning -1 or 1. For
     * example, arrivals 08:00, 08:10 against 08:00, 08:15 return -1 at the second position.
     */
    public int compareTo(Trip trip, SQLiteDatabase database) {
        List<StopTime> stopTimes = getStopTimes(database);
        List<StopTime> compareToStopTimes = trip.getStopTimes(database);

        int j;
        for (j = 0; j < Math.min(stopTimes.size(), compareToStopTimes.size()); j++) {
            StopTime stopTime = stopTimes.get(j);
            StopTime compareToStopTime = compareToStopTimes.get(j);

            if (stopTime.getArrivalTime().before(compareToStopTime.getArrivalTime())) {
                return -1;
            } else if (stopTime.getArrivalTime().after(compareToStopTime.getArrivalTime())) {
                return 1;
            }
        }

        // All shared positions matched, so the shorter trip sorts first: 1 stop time against 2
        // gives -1.
        return stopTimes.size() - compareToStopTimes.size();
    }

    @Override
    public int compareTo(Trip trip) {
        SQLiteDatabase database = new MetroDatabaseHelper().getReadableDatabase();

        return compareTo(trip, database);
    }
}
