package us.evtalix.metro.controllers.helpers;

/**
 * Told of the database update's progress and failure by ProgressReceiver.
 */
public interface ProgressListener {

    /**
     * @param progress the update's running total, from 0 to 100
     */
    void receiveUpdate(float progress);

    void receiveError(Exception e);
}
