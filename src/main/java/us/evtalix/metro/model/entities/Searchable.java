package us.evtalix.metro.model.entities;

import android.database.sqlite.SQLiteDatabase;

/**
 * Something that can be found by search: a primary text and a secondary text under it.
 */
public interface Searchable extends Comparable<Searchable> {

    String getPrimaryText();

    String getSecondaryText(SQLiteDatabase database);
}
