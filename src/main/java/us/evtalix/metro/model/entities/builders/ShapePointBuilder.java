package us.evtalix.metro.model.entities.builders;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import us.evtalix.metro.model.entities.Shape;
import us.evtalix.metro.model.entities.ShapePoint;

/**
 * Class which builds ShapePoints from a database
 *
 * Usage:
 * 
 * To get one by ID:
 *   ShapePointBuilder.getInstance(database).load(id);
 *
 * To get all shape points in the database:
 *   ShapePointBuilder.getInstance(database).loadAll(results);
 *
 * To get all shape points for a shape:
 *   ShapePointBuilder.getInstance(database).loadFor(shape);
 */

public class ShapePointBuilder extends EntityBuilder<Integer, ShapePoint> {
    private static final String TABLE_NAME = "shape_points";
    private static final String ID_FIELD = "shape_point_id";

    private static ShapePointBuilder instance;

    private ShapePointBuilder(SQLiteDatabase database) {
        super(database);
    }

    /**
     * Gets an instance of ShapePointBuilder tied to a certain database
     *
     * @param database the database which will determine which ShapePoints to retrieve
     * @return an instance of the ShapePointBuilder with the right database
     */
    public static ShapePointBuilder getInstance(SQLiteDatabase database) {
        // Reference comparison: a different database object replaces the singleton and starts an
        // empty cache.
        if (instance == null || instance.database != database)
            instance = new ShapePointBuilder(database);
        return instance;
    }

    @Override
    public ShapePoint createFromCursor(Cursor cursor) {
        int idField = cursor.getColumnIndexOrThrow(ID_FIELD);
        int shapeIdField = cursor.getColumnIndexOrThrow("shape_id");
        int longitudeField = cursor.getColumnIndexOrThrow("longitude");
        int latitudeField = cursor.getColumnIndexOrThrow("latitude");
        int sequenceField = cursor.getColumnIndexOrThrow("sequence");

        // Boxed here because it serves as the cache key.
        Integer id = cursor.getInt(idField);
        // Only the first row seen for an ID becomes a ShapePoint; later rows return the cached
        // object.
        if (!inCache(id)) {
            addToCache(new ShapePoint(
                cursor.getInt(idField),
                cursor.getInt(shapeIdField),
                cursor.getDouble(longitudeField),
                cursor.getDouble(latitudeField),
                cursor.getInt(sequenceField)
            ));
        }
        return getFromCache(id);
    }

    /**
     * Loads all ShapePoints for a single Shape
     *
     * @param shape the Shape to load ShapePoints
     * @return a List of ShapePoints in the correct sequence to build the Shape from
     */
    public List<ShapePoint> loadFor(Shape shape) {
        // Sorted by sequence so the points come in drawing order. The shape ID is bound as text.
        return makeMany(
                "shape_id=?",
                new String[] { Integer.toString(shape.getId()) },
                "sequence",
                new ArrayList<>());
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
