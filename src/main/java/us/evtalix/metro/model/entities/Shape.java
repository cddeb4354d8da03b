package us.evtalix.metro.model.entities;

import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import us.evtalix.metro.model.entities.builders.ShapePointBuilder;

/**
 * A shape is an ordered run of points. Its length is measured in degrees of latitude and
 * longitude, not metres, and is cached after the first position lookup.
 */
public class Shape implements Entity<Integer> {
    private int id = 0;

    private Double length = null;
    private List<ShapePoint> shapePoints = null;

    public Shape(int id) {
        setId(id);
    }

    /**
     * Points are loaded on the first call and kept. The database argument is used only on that
     * call.
     */
    public List<ShapePoint> getShapePoints(SQLiteDatabase database) {
        if (shapePoints == null) {
            shapePoints = ShapePointBuilder.getInstance(database).loadFor(this);
        }

        return shapePoints;
    }

    /**
     * Calculates coordinates and heading at the given progression along the shape, using the Pythagorean theorem.
     *
     * @param progression Progression must be between 0 and 1 inclusive.
     * @return The coordinates and the angle in degrees at that progression.
     */
    public Pair<LatLng, Double> getCoordinatesAtProgression(float progression, SQLiteDatabase database) {
        // Calculate and set length (in coordinate distance) of shape.
        if (length == null) {
            // This is the sum of straight-line distances between consecutive points. The first
            // point has no predecessor and adds nothing.
            double length = 0;
            ShapePoint lastShapePoint = null;

            for (ShapePoint shapePoint : getShapePoints(database)) {
                if (lastShapePoint != null) {
                    length += shapePoint.getDistanceTo(lastShapePoint);
                }

                lastShapePoint = shapePoint;
            }

            this.length = length;
        }

        // Find the location at progression.
        double distanceFromProgression = progression * length;

        // Find location.
        ShapePoint lastShapePoint = null;
        // These defaults are the last point and the heading of the final segment. They are
        // returned when the loop ends without a break, as at progression 1. The shape needs at
        // least two points, or these lookups throw IndexOutOfBoundsException.
        LatLng location = new LatLng(
                getShapePoints(database).get(getShapePoints(database).size() - 1).getLatitude(),
                getShapePoints(database).get(getShapePoints(database).size() - 1).getLongitude()
        );
        double angle = getShapePoints(database).get(getShapePoints(database).size() - 2).getAngleTo(
                getShapePoints(database).get(getShapePoints(database).size() - 1)
        );
        for (ShapePoint shapePoint : getShapePoints(database)) {
            // Check if start point has been set.
            double distanceToLastPoint = 0;
            if (lastShapePoint != null) {
                distanceToLastPoint = shapePoint.getDistanceTo(lastShapePoint);
            }

            // Calculate remaining distance.
            double distanceRemaining = distanceFromProgression - distanceToLastPoint;

            // Special case: distance remaining less than 0, means between this coordinate and the last coordinate.
            if (distanceRemaining < 0 && lastShapePoint != null) {
                // Estimate location: the target lies distanceFromProgression along this segment.
                double multiplier = distanceFromProgression / distanceToLastPoint;
                LatLng coordinateDistance = lastShapePoint.getCoordinateDistanceTo(shapePoint);
                double latitude = lastShapePoint.getLatitude() + coordinateDistance.latitude * multiplier;
                double longitude = lastShapePoint.getLongitude() + coordinateDistance.longitude * multiplier;
                location = new LatLng(latitude, longitude);
                angle = lastShapePoint.getAngleTo(shapePoint);

                break;
            }

            // Special case: spot on. In case of angle, have to assume angle of the last coordinate.
            if (distanceRemaining == 0) {
                location = new LatLng(shapePoint.getLatitude(), shapePoint.getLongitude());
                angle = (lastShapePoint == null) ?
                        shapePoint.getAngleTo(shapePoint.getNextShapePoint(database)) : lastShapePoint.getAngleTo(shapePoint);

                break;
            }

            // Prepare for next iteration.
            lastShapePoint = shapePoint;
            // The target distance is counted from this point for the next segment. For example, a
            // length of 7 at progression 0.5 gives a target of 3.5. That becomes 0.5 after a first
            // segment of length 3.
            distanceFromProgression = distanceRemaining;
        }

        return new Pair<>(location, angle);
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }
}
