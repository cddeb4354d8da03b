/*
 * Holds one point of a shape: its coordinates, its sequence number and the id of its shape. The
 * geometry treats latitude and longitude as flat values, so distances come out in degrees and
 * headings come from atan2 on the coordinate differences. The owning shape and the next point are
 * found lazily through the shape's point list and kept in fields once found.
 */
package us.evtalix.metro.model.entities;

import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import us.evtalix.metro.model.entities.builders.ShapeBuilder;

public class ShapePoint implements Entity<Integer> {
    private int id = 0;
    private int shapeId = 0;

    private double longitude = 0;
    private double latitude = 0;
    private int sequence = 0;

    private Double distanceToPreviousShapePoint = null;

    private Shape shape = null;
    private ShapePoint nextShapePoint = null;

    /**
     * Longitude comes before latitude in this parameter list, unlike in LatLng.
     */
    public ShapePoint(int id, int shapeId, double longitude, double latitude, int sequence) {
        setId(id);
        setShapeId(shapeId);
        setLongitude(longitude);
        setLatitude(latitude);
        setSequence(sequence);
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    private int getShapeId() {
        return shapeId;
    }

    private void setShapeId(int shapeId) {
        this.shapeId = shapeId;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public int getSequence() {
        return sequence;
    }

    private void setSequence(int sequence) {
        this.sequence = sequence;
    }

    private Shape getShape() {
        if (shape == null) {
            shape = ShapeBuilder.getInstance().load(getShapeId());
        }

        return shape;
    }

    /**
     * Finds this point's index in the shape's list and takes the element after it, keeping it in
     * nextShapePoint. For the last point nothing is stored, so null is returned and the search
     * runs again on the next call.
     */
    ShapePoint getNextShapePoint(SQLiteDatabase database) {
        // Find the next shape point.
        if (nextShapePoint == null) {
            int myPosition = getShape().getShapePoints(database).indexOf(this);
            if (myPosition < getShape().getShapePoints(database).size() - 1) {
                List<ShapePoint> shapePoints = getShape().getShapePoints(database);
                nextShapePoint = shapePoints.get(myPosition + 1);
            }
        }

        return nextShapePoint;
    }

    /**
     * Flat distance in degrees, sqrt(dLat² + dLon²): a latitude difference of 3 and a longitude
     * difference of 4 give 5. The first result is stored in distanceToPreviousShapePoint, and that
     * stored value is returned on every later call.
     */
    double getDistanceTo(ShapePoint shapePoint) {
        if (distanceToPreviousShapePoint == null) {
            distanceToPreviousShapePoint = Math.sqrt(
                Math.pow(shapePoint.getLatitude() - getLatitude(), 2) +
                        Math.pow(shapePoint.getLongitude() - getLongitude(), 2)
            );
        }

        return distanceToPreviousShapePoint;
    }

    LatLng getCoordinateDistanceTo(ShapePoint shapePoint) {
        return new LatLng(shapePoint.getLatitude() - getLatitude(), shapePoint.getLongitude() - getLongitude());
    }

    /**
     * atan2(dLon, dLat) measures clockwise from north. A point due east gives 90 and due south
     * gives 180. Due west gives -90, which the step below turns into 270.
     */
    double getAngleTo(ShapePoint shapePoint) {
        double angle = Math.toDegrees(
                Math.atan2(
                        shapePoint.getLongitude() - getLongitude(),
                        shapePoint.getLatitude() - getLatitude()
                )
        );

        // Normalise to the range 0 to 360 degrees.
        angle = angle < 0.0 ? angle + 360.0 : angle;

        return angle;
    }
}
