/*
 * Makes an empty database file where the app looks for it, points the database helper at the test
 * application, and starts the update service while the sample feed is served. A receiver records
 * the failure broadcast or the progress broadcast that reaches 100, and the main thread is run
 * until one of them arrives; the feed server is stopped either way. A successful build is
 * vacuumed, closed and copied over the bundled asset.
 */
package us.evtalix.metro;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import feed.FeedServer;
import us.evtalix.metro.model.MetroDatabaseHelper;
import us.evtalix.metro.model.UpdateDatabaseService;

/**
 * Makes the bundled database, src/main/assets/metro.db, from the sample data: the feed stand-in
 * serves sample/ and the app's own UpdateDatabaseService builds an empty database from it.
 * Run: mvn -B test -Dtest=MakeDatabase
 */
@RunWith(RobolectricTestRunner.class)
public class MakeDatabase {

    @Test
    public void make() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        File file = application.getDatabasePath("metro.db");
        file.getParentFile().mkdirs();
        // The helper opens the path read-write without creating it, so the file has to exist
        // first.
        SQLiteDatabase.openOrCreateDatabase(file, null).close();
        // Drops any database the helper held for an earlier context.
        MetroDatabaseHelper.setContext(application);

        // One-slot array, so that the anonymous receiver can write the outcome.
        final String[] outcome = {null};
        IntentFilter filter = new IntentFilter("us.evtalix.PROGRESS");
        filter.addAction("us.evtalix.FAILURE");
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Progress totals below 100 are passed over, so the outcome is set only by a
                // failure or by the finishing total.
                if (intent.getAction().equals("us.evtalix.FAILURE") || intent.getFloatExtra("progress", 0) >= 100) {
                    outcome[0] = intent.getAction();
                }
            }
        }, filter);

        FeedServer server = Launch.serve(Launch.SAMPLE);
        try {
            // The service works on its own thread, so this returns at once and until runs the main
            // looper to deliver its broadcasts.
            Robolectric.buildService(UpdateDatabaseService.class).create().startCommand(0, 1);
            Launch.until(() -> outcome[0] != null);
        } finally {
            server.stop();
        }
        if (!outcome[0].equals("us.evtalix.PROGRESS")) {
            throw new AssertionError("the update failed");
        }
        SQLiteDatabase database = new MetroDatabaseHelper().getWritableDatabase();
        // VACUUM compacts the file before it is copied into the assets.
        database.execSQL("VACUUM");
        database.close();
        Files.copy(file.toPath(), new File("src/main/assets/metro.db").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
