/*
 * Tests the database update flow under Robolectric. A sample feed with two extra trips is served
 * through FeedServer, and RoutesActivity is started and expected to show an update prompt. The
 * first three tests decline the prompt, accept it and run UpdateDatabaseService, or stop the
 * server before accepting; they then check the dialogs, the updating holder, the started service
 * and the rows in the database. The last test calls DatabaseUpdater's three statement runners
 * directly on a fresh database, with hand-built zip and XML input.
 */
package us.evtalix.metro.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalTime;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import feed.FeedServer;
import us.evtalix.metro.Launch;
import us.evtalix.metro.R;
import us.evtalix.metro.controllers.RoutesActivity;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * TemporaryFolder gives each test its own directory, so every test can call newFolder("data")
     * without a clash.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The sample data, copied into the folder, with trip 9001 added, on route 1, running now on every day. */
    static File sampleWithNewTrip(File data) throws Exception {
        // Files.copy without a replace option throws if a file of that name already exists, so the
        // target folder must start empty.
        for (File file : Launch.SAMPLE.listFiles()) {
            Files.copy(file.toPath(), new File(data, file.getName()).toPath());
        }
        // Both writers append (second argument true), so the new rows follow the sample's rows and
        // fall under its header lines.
        try (FileWriter trips = new FileWriter(new File(data, "trips.txt"), true);
             FileWriter times = new FileWriter(new File(data, "stop_times.txt"), true)) {
            // Two trips are added, 9001 and 9002, differing only in their second column (1 and 2).
            // This is why the trips count goes from 288 to 290.
            trips.write("1,1,9001,Hillside,0,,11\n1,2,9002,Hillside,0,,11\n");
            // Minutes since midnight plus five, so the first stop lies five minutes ahead. At
            // 14:30, for example, 52200 / 60 + 5 = 875, and the stops fall at 875, 879, 883, 887
            // and 891, giving 14:35:00 to 14:51:00.
            int start = LocalTime.now().toSecondOfDay() / 60 + 5;
            for (int i = 0; i < 5; i++) {
                // Hours are not wrapped, so near midnight a time past 23 is written. At 23:58,
                // start is 1443, which becomes 24:03:00.
                String time = String.format("%02d:%02d:00", (start + 4 * i) / 60, (start + 4 * i) % 60);
                // On each of the five passes, both trips get the same arrival and departure time,
                // and both numeric columns are i + 1, which runs from 1 to 5.
                times.write(String.format("9001,%s,%s,%d,%d,\n9002,%s,%s,%d,%d,\n", time, time, i + 1, i + 1, time, time, i + 1, i + 1));
            }
        }
        return data;
    }

    /**
     * The latest dialog is read twice because it is null until any alert dialog has been made.
     */
    private static AlertDialog dialog() {
        Launch.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aTripTheDatabaseLacksPromptsAnUpdateThatNoLeavesAlone() throws Exception {
        FeedServer server = Launch.serve(sampleWithNewTrip(folder.newFolder("data")));
        try {
            // Robolectric's setup() takes the activity through create, start and resume, and the
            // update prompt is expected to follow.
            RoutesActivity activity = Robolectric.buildActivity(RoutesActivity.class).setup().get();
            AlertDialog dialog = dialog();
            assertEquals(activity.getString(R.string.update_message), shadowOf(dialog).getMessage().toString());

            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            Launch.until(() -> !dialog.isShowing());
            assertEquals(View.GONE, activity.findViewById(R.id.updatingHolder).getVisibility());
            // getNextStartedService gives null when no startService call was recorded, so
            // declining started no service.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        } finally {
            server.stop();
        }
    }

    @Test
    public void yesRebuildsTheDatabaseWithItsProgressShown() throws Exception {
        FeedServer server = Launch.serve(sampleWithNewTrip(folder.newFolder("data")));
        try {
            RoutesActivity activity = Robolectric.buildActivity(RoutesActivity.class).setup().get();
            // Robolectric only records the service intent and does not run the service. The test
            // therefore builds the service itself from that intent.
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Launch.until(() -> activity.findViewById(R.id.updatingHolder).getVisibility() == View.VISIBLE);
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(UpdateDatabaseService.class.getName(), intent.getComponent().getClassName());

            // Runs the service's onStartCommand with flags 0 and start id 1.
            Robolectric.buildService(UpdateDatabaseService.class, intent).create().startCommand(0, 1);
            ProgressBar progress = activity.findViewById(R.id.progressBar);
            // A progress of 100 marks the end of the update before the database is read.
            Launch.until(() -> progress.getProgress() == 100);

            SQLiteDatabase database = new MetroDatabaseHelper().getReadableDatabase();
            assertEquals("Southbound", DatabaseUtils.stringForQuery(database, "SELECT perceived_direction FROM trips WHERE trip_id = 9001", null));
            assertEquals(3, DatabaseUtils.queryNumEntries(database, "stop_groups"));
            assertEquals(6, DatabaseUtils.queryNumEntries(database, "stop_group_stops"));
            // 290 is the 288 trips left after a failed update plus trips 9001 and 9002.
            assertEquals(290, DatabaseUtils.queryNumEntries(database, "trips"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aFailedUpdateEndsInTheErrorDialog() throws Exception {
        FeedServer server = Launch.serve(sampleWithNewTrip(folder.newFolder("data")));
        RoutesActivity activity = Robolectric.buildActivity(RoutesActivity.class).setup().get();
        AlertDialog prompt = dialog();
        // The server is stopped after the prompt shows but before Yes, so the update runs with the
        // feed server down.
        server.stop();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.until(() -> activity.findViewById(R.id.updatingHolder).getVisibility() == View.VISIBLE);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(UpdateDatabaseService.class, intent).create().startCommand(0, 1);

        // Waits for a dialog other than the prompt; dialog() then waits until that one is showing.
        Launch.until(() -> ShadowAlertDialog.getLatestAlertDialog() != prompt);
        assertEquals(activity.getString(R.string.failed_update), shadowOf(dialog()).getTitle().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.updatingHolder).getVisibility());
        // Still 288, so the failed update did not add the two new trips.
        assertEquals(288, DatabaseUtils.queryNumEntries(new MetroDatabaseHelper().getReadableDatabase(), "trips"));
    }

    /**
     * Arguments alternate between an entry name and its text. Closing the stream in the try writes
     * the zip's central directory before the bytes are taken.
     */
    private static byte[] zip(String... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void theZipsRowsAndTheDocumentsRowsFillTheTables() throws Exception {
        MetroDatabaseHelper.setContext(RuntimeEnvironment.getApplication());
        MetroDatabaseHelper.copyDatabase();
        SQLiteDatabase database = new MetroDatabaseHelper().getWritableDatabase();
        // A freshly initialised database is expected to have no routes, so every row checked below
        // comes from the input here.
        DatabaseUpdater.initialiseDatabase(database, RuntimeEnvironment.getApplication().getResources());
        assertEquals(0, DatabaseUtils.queryNumEntries(database, "routes"));

        DatabaseUpdater.runTransitDataStatements(new ZipInputStream(new ByteArrayInputStream(zip(
                // a byte order mark, a column that is not stored, and a file that is not read
                "routes.txt", "\uFEFFroute_id,agency_id,route_short_name,route_long_name,route_type,route_url\nX,1,X1,Express,3,\n",
                "agency.txt", "agency_id,agency_name\n1,Metro\n",
                "stops.txt", "stop_id,stop_code,stop_name,stop_lat,stop_lon,stop_url\n1,501,North,45.01,-66.0,\n2,502,South,44.99,-66.0,\n",
                "trips.txt", "route_id,service_id,trip_id,trip_headsign,direction_id,block_id,shape_id\nX,1,7,South,0,,70\n",
                "stop_times.txt", "trip_id,arrival_time,departure_time,stop_id,stop_sequence,stop_headsign\n7,10:00:00,10:00:00,1,1,\n7,10:05:00,10:05:00,2,2,\n"))), database);
        // Only one route is loaded, so the first row of the query is that route.
        assertEquals("X1|Express", DatabaseUtils.stringForQuery(database, "SELECT short_name || '|' || long_name FROM routes", null));
        // The route's latitude range is taken from the stops its trip visits: 44.99 is stop 2
        // (South) and 45.01 is stop 1 (North).
        assertEquals("44.99|45.01", DatabaseUtils.stringForQuery(database, "SELECT min_latitude || '|' || max_latitude FROM routes", null));

        // The group lists 501 twice, 999 (not a stop), a Platform with no number, and 502. The
        // expected two rows mean only 501 and 502 are stored, once each.
        DatabaseUpdater.runPlatformGroupStatements(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream((
                "<PlatformGroups><PlatformGroup Name=\"Both\"><Platform PlatformNo=\"501\"/><Platform PlatformNo=\"501\"/>"
                        + "<Platform PlatformNo=\"999\"/><Platform/><Platform PlatformNo=\"502\"/></PlatformGroup></PlatformGroups>").getBytes(StandardCharsets.UTF_8))), database);
        assertEquals("Both", DatabaseUtils.stringForQuery(database, "SELECT name FROM stop_groups", null));
        assertEquals(2, DatabaseUtils.queryNumEntries(database, "stop_group_stops"));

        // RouteTag 70 matches trip 7's shape_id 70. Tag 71 matches no trip, so no row may take its
        // direction Up.
        DatabaseUpdater.runRouteStatements(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
                "<Patterns><Pattern RouteTag=\"70\" Direction=\"Down\"/><Pattern RouteTag=\"71\" Direction=\"Up\"/></Patterns>".getBytes(StandardCharsets.UTF_8))), database);
        assertEquals("Down", DatabaseUtils.stringForQuery(database, "SELECT perceived_direction FROM trips WHERE trip_id = 7", null));
        assertFalse(DatabaseUtils.queryNumEntries(database, "trips", "perceived_direction = 'Up'") > 0);
    }
}
