package us.evtalix.metro.controllers.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import us.evtalix.metro.controllers.RoutesActivity;

/**
 * BroadcastReceiver used for updating the RoutesActivity UI about the current progress of the
 * database update within the UpdateDatabaseService.  There is no way to control the process from
 * the Update UI - only to receive its progress excluding built-in Android components like the
 * notification panel that updates as the progress occurs within the service.
 */
public class ProgressReceiver extends BroadcastReceiver{

    /**
     * Process updates and process failures according to their current message percentage or
     * failure.
     * <p>
     * @param context The context triggering this receiver.  This is ignored.
     * @param intent The Intent being received and provided.  This gives the action performed,
     *               which is how progress updates and errors are identified.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // The two actions are checked independently. Any exception, including the case where no
        // RoutesActivity is current, is swallowed and the broadcast is dropped.
        if ("us.evtalix.PROGRESS".equals(intent.getAction())) {
            try {
                // A missing progress extra counts as 0.
                RoutesActivity.current.receiveUpdate(intent.getFloatExtra("progress", 0));
            } catch (Exception ex) {}
        }

        if ("us.evtalix.FAILURE".equals(intent.getAction())) {
            try {
                // No failure detail travels with the broadcast, so a bare Exception is passed on.
                RoutesActivity.current.receiveError(new Exception());
            } catch (Exception ex) {}
        }
    }
}
