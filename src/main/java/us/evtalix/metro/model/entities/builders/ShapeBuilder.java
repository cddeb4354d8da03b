package us.evtalix.metro.model.entities.builders;

import us.evtalix.metro.model.entities.Shape;

/**
 * Class to build Shapes
 * Has no configuration options as no data is in the database
 *
 * Usage:
 *   ShapeBuilder.getInstance().load(id)
 */

public class ShapeBuilder extends CachingBuilder<Integer, Shape> {

    private static ShapeBuilder instance;

    /**
     * Private constructor, use getInstance
     */
    private ShapeBuilder() {}

    /**
     * Gets an instance of ShapeBuilder
     *
     * @return instance
     */
    public static ShapeBuilder getInstance() {
        // Not tied to any database, so one instance serves the whole process and flushCaches only
        // clears its cache.
        if (instance == null) {
            instance = new ShapeBuilder();
        }
        return instance;
    }

    /**
     * Creates a Shape with id
     *
     * @param id the id of the shape
     * @return Shape with id id
     */
    public Shape load(int id) {
        // A Shape is built from the ID alone, and repeated loads with the same ID return the same
        // object.
        if (!inCache(id)) {
            addToCache(new Shape(id));
        }
        return getFromCache(id);
    }
}
