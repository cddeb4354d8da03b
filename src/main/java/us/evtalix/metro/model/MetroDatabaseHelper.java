package us.evtalix.metro.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens the app's database, which copyDatabase first copies from the one bundled in the assets.
 * Every helper hands out the same open database, because the builders compare their database by
 * reference.
 */
public class MetroDatabaseHelper {
    static final String DATABASE_NAME = "metro.db";

    private static Context context = null;
    private static SQLiteDatabase database = null;

    /**
     * A new context (a new application) drops the database opened for the old one.
     */
    public static synchronized void setContext(Context context) {
        if (MetroDatabaseHelper.context != context) {
            MetroDatabaseHelper.context = context;
            database = null;
        }
    }

    /**
     * Copies the bundled database when the app has none yet.
     */
    public static synchronized void copyDatabase() {
        File file = context.getDatabasePath(DATABASE_NAME);
        if (file.exists()) {
            return;
        }
        file.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(DATABASE_NAME); OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        } catch (IOException e) {
            file.delete();
            throw new Error("Could not copy the database", e);
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
    }

    private static synchronized SQLiteDatabase open() {
        if (database == null) {
            database = SQLiteDatabase.openDatabase(context.getDatabasePath(DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        }
        return database;
    }

    public SQLiteDatabase getReadableDatabase() {
        return open();
    }

    public SQLiteDatabase getWritableDatabase() {
        return open();
    }
}
