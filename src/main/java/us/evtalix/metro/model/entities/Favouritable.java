package us.evtalix.metro.model.entities;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;

/**
 * Something that can be a favourite and shows in the favourites drawer.
 */
public interface Favouritable {

    /**
     * @return the badge's background, or null for no badge
     */
    Drawable getIcon(int sizeInDp, Context context, SQLiteDatabase database);

    int getTextColour(Context context, SQLiteDatabase database);

    String getShortIdentifier(SQLiteDatabase database);

    String getLongName(SQLiteDatabase database);

    String getFurtherInformation(Context context);
}
