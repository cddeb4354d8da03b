package us.evtalix.metro.model.entities.builders;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Collection;

import us.evtalix.metro.model.entities.Entity;

/**
 * Abstract class which simplifies creation of an object which builds other objects from a database
 *
 * @param <T> the type which the ID of the entity is
 * @param <E> the base type of Entity which the builder can build
 */

public abstract class EntityBuilder<T, E extends Entity<T>> extends CachingBuilder<T, E> {
    /**
     * Each subclass's getInstance compares this by reference to decide whether to build a new
     * singleton.
     */
    protected SQLiteDatabase database;

    /**
     * Constructor which sets up connection to the database
     *
     * @param database the database to build entities from
     */
    EntityBuilder(SQLiteDatabase database) {
        super();
        this.database = database;
    }

    /**
     * Gets all rows in the table where query is true
     *
     * @param query a boolean query which must be satisfied by the row in order to be selected
     * @return a cursor which contains information about all results
     */
    private Cursor getRows(String query) {
        // A null column list selects every column, which createFromCursor needs. With null args
        // the query must contain no '?' placeholders.
        return
            database.query(
                    getTableName(),
                    null,
                    query,
                    null,
                    null,
                    null,
                    null);
    }

    /**
     * Gets all rows in the table where query is true, replacing any '?' characters with items
     * from args
     *
     * @param query a boolean query which must be satisfied by the row in order to be selected
     * @param args the content to replace '?' characters with
     * @return a cursor which contains information about all results
     */
    private Cursor getRows(String query, String[] args) {
        return
            database.query(
                    getTableName(),
                    null,
                    query,
                    args,
                    null,
                    null,
                    null);
    }

    /**
     * Gets all rows in the table where query is true, replacing any '?' characters with items
     * from args and limiting results to limit rows
     *
     * @param query a boolean query which must be satisfied by the row in order to be selected
     * @param args the content to replace '?' characters with
     * @param limit the maximum number of objects to retrieve
     * @return a cursor which contains information about all results
     */
    private Cursor getRows(String query, String[] args, int limit) {
        // The limit is passed as text to the query overload that takes a LIMIT clause.
        return
            database.query(
                getTableName(),
                null,
                query,
                args,
                null,
                null,
                null,
                Integer.toString(limit));
    }

    /**
     * Gets all rows in the table where query is true with results organised by orderBy
     *
     * @param query a boolean query which must be satisfied by the row in order to be selected
     * @param orderBy a string containing ordering methods supported by SQLite
     * @return a cursor which contains information about all results
     */
    private Cursor getRows(String query, String orderBy) {
        // The orderBy string becomes the ORDER BY clause unchanged, so it must be valid SQLite
        // ordering syntax.
        return
            database.query(
                    getTableName(),
                    null,
                    query,
                    null,
                    null,
                    null,
                    orderBy);
    }
    /**
     * Gets all rows in the table where query is true, replacing any '?' characters with items
     * from args with results organised by orderBy
     *
     * @param query a boolean query which must be satisfied by the row in order to be selected
     * @param args the content to replace '?' characters with
     * @param orderBy a string containing ordering methods supported by SQLite
     * @return a cursor which contains information about all results
     */
    private Cursor getRows(String query, String[] args, String orderBy) {
        return
            database.query(
                    getTableName(),
                    null,
                    query,
                    args,
                    null,
                    null,
                    orderBy);
    }
    /**
     * Gets all rows in the table where query is true, replacing any '?' characters with items
     * from args with results organised by orderBy and a maximum number of rows set by limit
     *
     * @param query a boolean query which must be satisfied by the row in order to be selected
     * @param args the content to replace '?' characters with
     * @param orderBy a string containing ordering methods supported by SQLite
     * @param limit the maximum number of rows to extract
     * @return a cursor which contains information about all results
     */
    private Cursor getRows(String query, String[] args, String orderBy, int limit) {
        return
            database.query(
                getTableName(),
                null,
                query,
                args,
                null,
                null,
                orderBy,
                Integer.toString(limit));
    }

    /**
     * Builds one object from the database where query evaluates to true
     *
     * Will use args to replace all '?' characters in query
     *
     * @param query boolean query used to find a certain row
     * @param args content which is used to replace all '?' characters in query
     */
    public E makeOne(String query, String[] args) {
        // Returns null when no row matches. With a limit of 1 and no ordering, the row returned
        // among several matches is not defined.
        E result = null;
        Cursor cursor = getRows(query, args, 1);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            result = createFromCursor(cursor);
        }
        cursor.close();
        return result;
    }

    /**
     * Builds a collection of items from all rows of the Cursor with the entities being stored in
     * result
     *
     * @param cursor cursor over the rows to build entities from
     * @param result list which will have entities inserted into it
     *
     * @return list containing all constructed entities
     */
    <C extends Collection<E>> C makeCollectionFromCursor(Cursor cursor, C result) {
        // The count check keeps an empty cursor from being read, and moveToFirst positions the
        // first row before the do-while body runs. The collection passed in is filled and
        // returned, and the cursor stays open for the caller to close. Because each row yields its
        // cached instance, a Set collapses repeated rows into one element.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                result.add(createFromCursor(cursor));
            } while (cursor.moveToNext());
        }
        return result;
    }

    /**
     * Builds a collection of items from the database where query evaluates to true
     *
     * @param query a database query which must be satisfied for data to be built
     * @param result object to store the data built from the database
     * @return result, which will contain the requested data
     */
    <C extends Collection<E>> C makeMany(String query, C result) {
        // Every makeMany closes the cursor it opened once the collection is filled.
        Cursor cursor = getRows(query);
        result = makeCollectionFromCursor(cursor, result);
        cursor.close();
        return result;
    }

    /**
     * Builds a collection of items from the database where query evaluates to true, replacing all
     * instances of '?' with values from args
     *
     * @param query a database query which must be satisfied for data to be built
     * @param args an array of values which is used to replace all instances of '?' in query
     * @param result object to store the data built from the database
     * @return result, which will contain the requested data
     */
    <C extends Collection<E>> C makeMany(String query, String[] args, C result) {
        Cursor cursor = getRows(query, args);
        result = makeCollectionFromCursor(cursor, result);
        cursor.close();
        return result;
    }

    /**
     * Builds a collection of items from the database where query evaluates to true, sorted by orderBy
     *
     * @param query a database query which must be satisfied for data to be built
     * @param orderBy a string used to sort data being retrieved by
     * @param result object to store the data built from the database
     * @return result, which will contain the requested data
     */
    <C extends Collection<E>> C makeMany(String query, String orderBy, C result) {
        Cursor cursor = getRows(query, orderBy);
        result = makeCollectionFromCursor(cursor, result);
        cursor.close();
        return result;
    }

    /**
     * Builds a collection of items from the database where query evaluates to true, sorted by orderBy
     * and replacing all instances of '?' in query with values from args
     *
     * @param query a database query which must be satisfied for data to be built
     * @param args an array of values which is used to replace all instances of '?' in query
     * @param orderBy a string used to sort data being retrieved by
     * @param result object to store the data built from the database
     * @return result, which will contain the requested data
     */
    <C extends Collection<E>> C makeMany(String query, String[] args, String orderBy, C result) {
        Cursor cursor = getRows(query, args, orderBy);
        result = makeCollectionFromCursor(cursor, result);
        cursor.close();
        return result;
    }

    /**
     * Builds a collection of items from the database where query evaluates to true, sorted by orderBy
     * and replacing all instances of '?' in query with values from args
     *
     * Returns at most limit items
     *
     * @param query a database query which must be satisfied for data to be built
     * @param args an array of values which is used to replace all instances of '?' in query
     * @param orderBy a string used to sort data being retrieved by
     * @param limit maximum number of rows to retrieve
     * @param result object to store the data built from the database
     * @return result, which will contain the requested data
     */
    <C extends Collection<E>> C makeMany(String query, String[] args, String orderBy, int limit, C result) {
        Cursor cursor = getRows(query, args, orderBy, limit);
        result = makeCollectionFromCursor(cursor, result);
        cursor.close();
        return result;
    }

    /**
     * Creates an object from the database by ID
     *
     * @param id the ID of the entity required
     * @return the entity that was built
     */
    public E load(T id) {
        // A cache hit skips the query and returns the same instance as earlier loads.
        if (inCache(id)) {
            return getFromCache(id);
        }
        // The ID is bound as text. Example: load(42) on calendars runs "calendar_id=?" with
        // ["42"].
        return makeOne(getIdField() + "=?", new String[]{ id.toString() });
    }

    /**
     * Loads all entities of type E from the database
     *
     * @param results the list which will be used to return the results of this query
     * @return a list containing all requested entities
     */
    public Collection<E> loadAll(Collection<E> results) {
        // "1 = 1" is always true, so every row is selected. No ordering is applied; subclasses
        // override this to sort.
        return makeMany("1 = 1", results);
    }

    /**
     * Constructs an E from a Cursor pointing to a row in a the table returned by getTableName()
     *
     * @param cursor a Cursor pointing to a row in the table returned by getTableName()
     * @return an E constructed from the row
     */
    protected abstract E createFromCursor(Cursor cursor);

    /**
     * Gets the name of the table which E is contained in
     *
     * @return the name of the table which E is contained in
     */
    public abstract String getTableName();

    /**
     * Gets the name of the column containing the ID field of E
     *
     * @return the name of the column containing the ID field of E
     */
    public abstract String getIdField();
}
