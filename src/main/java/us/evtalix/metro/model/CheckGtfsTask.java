package us.evtalix.metro.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;

import com.google.transit.realtime.GtfsRealtime;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import us.evtalix.metro.R;
import us.evtalix.metro.controllers.RoutesActivity;
import us.evtalix.metro.model.entities.builders.TripBuilder;

/**
 * Asynchronous task to check for a current update of the Metro application.
 */
public class CheckGtfsTask extends AsyncTask<Context, Void, Boolean> {

    /**
     * This is set in doInBackground and read in onPostExecute. AsyncTask makes the background
     * write visible on the UI thread.
     */
    private Context context = null;

    /**
     * Asynchronously make a connection with the web and download the data to check for an update.
     * The trip update feed contains a number of trips that are then checked against what is in
     * the local database.
     * <p>
     * @param params The context used to retrieve the URL.
     * @return True if the check was successful and no new update is required, or if the feed could
     *         not be read.  False if there is a mismatch and an update is needed.
     */
    @Override
    protected Boolean doInBackground(Context... params) {

        SQLiteDatabase db = (new MetroDatabaseHelper()).getReadableDatabase();
        context = params[0];

        GtfsRealtime.FeedMessage feed;
        try {
            // A bad URL in resources is a build error, not a runtime condition, so it is raised as
            // an Error rather than reported as a result.
            URL url = new URL(context.getResources().getString(R.string.trip_update));
            try (InputStream stream = url.openStream()) {
                feed = GtfsRealtime.FeedMessage.parseFrom(stream);
            }
        } catch (MalformedURLException ex) {
            throw new Error("Malformed URL");
        } catch (IOException ex) {
            // An unreachable or unreadable feed counts as up to date, so the user is not prompted
            // while offline.
            return true;
        }
        TripBuilder builder = TripBuilder.getInstance(db);
        for (GtfsRealtime.FeedEntity entity : feed.getEntityList()) {
            // Each feed entity id is read as a numeric trip id; a non-numeric id throws
            // NumberFormatException. One unknown trip is enough to ask for an update, and an empty
            // feed never asks.
            if (builder.load(Integer.parseInt(entity.getId())) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Perform UI Task upon completing the check of the update.  If an update is needed, a dialog
     * is presented to allow the user to start it.
     * <p>
     * @param upToDate The results from the check which determine if a new update is needed.
     */
    @Override
    protected void onPostExecute(Boolean upToDate) {
        // False means the feed named a trip the local database lacks.
        if (!upToDate) {
            Resources resources = context.getResources();
            String updates = resources.getString(R.string.updates);
            String message = resources.getString(R.string.update_message);
            String yes = resources.getString(android.R.string.yes);
            String no = resources.getString(android.R.string.no);
            (new AlertDialog.Builder(context))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(updates)
                    .setMessage(message)
                    .setPositiveButton(yes, (dialog, which) -> {
                        // The progress holder is shown through the static current activity before
                        // the service starts. The application context is used for the Intent so it
                        // does not hold this activity.
                        RoutesActivity.current.findViewById(R.id.updatingHolder).setVisibility(View.VISIBLE);
                        Intent intent = new Intent(context.getApplicationContext(), UpdateDatabaseService.class);
                        context.startService(intent);
                    })
                    .setNegativeButton(no, null)
                    .show();
        }
    }
}
