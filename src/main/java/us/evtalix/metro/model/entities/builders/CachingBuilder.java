package us.evtalix.metro.model.entities.builders;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

import us.evtalix.metro.model.entities.Entity;

/**
 * <p>Abstract class for all builders which want caching functionality</p>
 *
 * <p>A builder is meant to build entities of the same type. It can also cache them so that no entity
 * is ever made twice.</p>
 *
 * <p>It also has a static method which can allow all caches to be flushed at once to limit memory
 * use</p>
 *
 * @param <T> the type which the entity ID is
 * @param <E> the type of Entity which the builder can build
 */
public abstract class CachingBuilder<T, E extends Entity<T>> {

    /**
     * Keyed by each entity's own getId(), so the cache holds at most one instance per ID and
     * builders hand back that same object whenever the ID comes up again.
     */
    private Map<T, E> cache;

    /**
     * Default Constructor
     * Creates the cache
     */
    public CachingBuilder() {
        cache = new HashMap<>();
    }

    /**
     * Clears all caches
     *
     * @param database the database used by the app
     */
    public static void flushCaches(SQLiteDatabase database) {
        // Builders tied to a database are fetched through getInstance(database), which may first
        // replace a singleton bound to another database; a replacement starts with an empty cache.
        // ShapeBuilder and ServiceBuilder take no database.
        CalendarBuilder.getInstance(database).flushCache();
        RouteBuilder.getInstance(database).flushCache();
        ServiceBuilder.getInstance().flushCache();
        ShapeBuilder.getInstance().flushCache();
        ShapePointBuilder.getInstance(database).flushCache();
        StopBuilder.getInstance(database).flushCache();
        StopGroupBuilder.getInstance(database).flushCache();
        StopTimeBuilder.getInstance(database).flushCache();
        TripBuilder.getInstance(database).flushCache();
    }

    /**
     * Gets an Entity which is in the cache with its ID
     *
     * @param id the id of the entity desired
     * @return the entity in the cache with ID == id
     */
    public E getFromCache(T id) {
        // Returns null when the ID is not cached.
        return cache.get(id);
    }

    /**
     * Checks if an entity is in the cache
     *
     * @param id the id of the entity being checked
     * @return true if the entity is in the cache
     */
    public boolean inCache(T id) {
        return cache.containsKey(id);
    }

    /**
     * Adds an entity to the cache
     *
     * @param entity the entity to add to the cache
     */
    public void addToCache(E entity) {
        // A second entity with the same ID replaces the first.
        cache.put(entity.getId(), entity);
    }

    /**
     * Called by the static method flushCaches to flush the cache in this object
     */
    public void flushCache() {
        cache.clear();
    }
}
