package us.evtalix.metro.controllers.helpers;

import us.evtalix.metro.model.entities.Trip;

/**
 * A helper to store a trip and an ETA together
 */
public class Arrival {

    /**
     * The trip may be null; ArrivalAdapter then shows a "?" badge and an unknown label.
     */
    public Trip trip;
    /**
     * Minutes until arrival, shown as a whole number.
     */
    public Integer eta;
    public float progress;

    /**
     *
     * @param trip the trip from the prediction
     * @param eta the predicted minutes
     * @param progress the progress indicator
     */
    public Arrival(final Trip trip, final int eta, float progress) {
        this.trip = trip;
        this.progress = progress;
        this.eta = eta;
    }
}
