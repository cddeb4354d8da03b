package us.evtalix.metro.model;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import us.evtalix.metro.R;
import us.evtalix.metro.model.entities.builders.CachingBuilder;

/**
 * Rebuilds the app's database from the agency's published data: the transit data zip and the two
 * XML documents. Its progress is broadcast as "us.evtalix.PROGRESS" with the running total, from 0
 * to 100, as the float extra "progress", and shows in a notification while it works; a failure is
 * broadcast as "us.evtalix.FAILURE" and leaves the database as it was.
 */
public class UpdateDatabaseService extends Service {
    private static final String CHANNEL = "update";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The shares of the total that DatabaseUpdater does not report: 8.33 is one twelfth.
     */
    private static final float TRANSIT_DATA_DOWNLOAD = 25f;
    private static final float DOCUMENT_DOWNLOAD = 8.3333333333f;
    private static final float SEEDING = 20.833333333f;

    /**
     * The running update, which broadcasts the progress; null when none runs.
     */
    private static volatile UpdateDatabaseService running = null;
    private static float progress = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = this;
        progress = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.updating), NotificationManager.IMPORTANCE_LOW));
        }
        new Thread(() -> {
            update();
            running = null;
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    private void update() {
        try {
            Resources resources = getResources();
            byte[] transitData = download(resources.getString(R.string.transit_data));
            broadcastProgress(TRANSIT_DATA_DOWNLOAD);
            Document platformGroups = parse(download(resources.getString(R.string.platform_groups)));
            broadcastProgress(DOCUMENT_DOWNLOAD);
            Document patterns = parse(download(resources.getString(R.string.patterns)));
            broadcastProgress(DOCUMENT_DOWNLOAD);

            SQLiteDatabase database = new MetroDatabaseHelper().getWritableDatabase();
            // One transaction: a failure part way leaves the old tables in place.
            database.beginTransaction();
            try {
                DatabaseUpdater.initialiseDatabase(database, resources);
                broadcastProgress(SEEDING);
                DatabaseUpdater.runTransitDataStatements(new ZipInputStream(new ByteArrayInputStream(transitData)), database);
                DatabaseUpdater.runPlatformGroupStatements(platformGroups, database);
                DatabaseUpdater.runRouteStatements(patterns, database);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
                CachingBuilder.flushCaches(database);
            }
            // The last share is what the rounding of the shares before it left.
            broadcastProgress(100 - progress);
        } catch (Exception e) {
            sendBroadcast(new Intent("us.evtalix.FAILURE").setPackage(getPackageName()));
        }
    }

    private static byte[] download(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            MetroDatabaseHelper.copy(in, out);
            return out.toByteArray();
        }
    }

    private static Document parse(byte[] document) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(document));
    }

    /**
     * Adds a share to the running update's total and broadcasts the total.
     */
    static void broadcastProgress(float share) {
        UpdateDatabaseService service = running;
        if (service == null) {
            return;
        }
        progress += share;
        service.sendBroadcast(new Intent("us.evtalix.PROGRESS").setPackage(service.getPackageName()).putExtra("progress", progress));

        ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, new NotificationCompat.Builder(service, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(R.string.updating))
                .setProgress(100, (int) progress, false)
                .setOngoing(true)
                .build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
