package us.evtalix.metro.model.entities.builders;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.Set;

import us.evtalix.metro.model.entities.Stop;
import us.evtalix.metro.model.entities.StopGroup;

/**
 * Builds StopGroups from a database
 *
 * Has the ability to load one by ID, all StopGroups or retrieve a set of StopGroups
 * for a Stop
 *
 * Usage:
 * To load a single StopGroup with unique ID:
 *   StopGroupBuilder.getInstance(database).load(id);
 *
 * To load all StopGroups
 *   StopGroupBuilder.getInstance(database).loadAll(collection);
 *
 * To load StopGroups for a Stop
 *   StopGroupBuilder.getInstance(database).loadFor(stop);
 */
public class StopGroupBuilder extends EntityBuilder<Integer, StopGroup> {
    private static final String TABLE_NAME = "stop_groups";
    private static final String ID_FIELD = "stop_group_id";

    private static StopGroupBuilder instance;

    /**
     * Private constructor for the StopGroupBuilder
     *
     * @param database the database which the builder will construct StopGroups from
     */
    private StopGroupBuilder(SQLiteDatabase database) {
        super(database);
    }

    /**
     * Gets an instance of the StopGroupBuilder
     *
     * @param database the database which the builder will construct StopGroups from
     * @return a StopGroupBuilder which reads from database
     */
    public static StopGroupBuilder getInstance(SQLiteDatabase database) {
        // Reference comparison: a different database object replaces the singleton and starts an
        // empty cache.
        if (instance == null || instance.database != database)
            instance = new StopGroupBuilder(database);
        return instance;
    }

    @Override
    public StopGroup createFromCursor(Cursor cursor) {
        int idField = cursor.getColumnIndexOrThrow(ID_FIELD);
        int nameField = cursor.getColumnIndexOrThrow("name");

        int id = cursor.getInt(idField);
        // Only the first row seen for an ID becomes a StopGroup; later rows return the cached
        // object even if their name differs.
        if (!inCache(id)) {
            addToCache(new StopGroup(
                cursor.getInt(idField),
                cursor.getString(nameField)
            ));
        }

        return getFromCache(id);
    }

    /**
     * Gets all StopGroups which a Stop is in
     *
     * @param stop the stop which will be searched for StopGroups
     * @return a set of StopGroups which the Stop is part of
     */
    public Set<StopGroup> loadFor(Stop stop) {
        // Joins through stop_group_stops, the membership table linking stops to groups. The stop
        // ID is bound as text.
        Cursor cursor = 
            database.rawQuery(
                "SELECT stop_groups.* " +
                "FROM stop_groups, stop_group_stops " +
                "WHERE stop_group_stops.stop_group_id = stop_groups.stop_group_id " +
                "AND stop_group_stops.stop_id = ?",
                new String[]{ Integer.toString(stop.getId()) });

        // Duplicate membership rows give one element, since every row maps to the same cached
        // StopGroup.
        HashSet<StopGroup> stopGroups = makeCollectionFromCursor(cursor, new HashSet<StopGroup>());
        cursor.close();
        return stopGroups;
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
