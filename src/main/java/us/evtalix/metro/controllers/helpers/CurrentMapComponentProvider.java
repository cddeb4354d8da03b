package us.evtalix.metro.controllers.helpers;

import android.widget.Button;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import us.evtalix.metro.model.entities.Route;
import us.evtalix.metro.model.entities.Stop;
import us.evtalix.metro.model.entities.Trip;

/**
 * What the map screen currently shows: the selected route, trip, stop and arrival, the routes in
 * view, the selected route's button and the selected stop's marker.
 */
public class CurrentMapComponentProvider {
    /**
     * The bus marker's options, so that it can be added again after the map is cleared; null when
     * no bus is shown.
     */
    public MarkerOptions markerOptions = null;

    /**
     * Refilled in place, so every holder of this list sees the routes now in view.
     */
    private final List<Route> routes = new ArrayList<>();
    /**
     * Single slot holding the selected stop's marker, shared with AddToMapTask.
     */
    private final Marker[] marker = new Marker[]{null};

    private Route route = null;
    private Trip trip = null;
    private Stop stop = null;
    private Button routeView = null;
    private Arrival arrival = null;

    public List<Route> getRoutes() {
        return routes;
    }

    public Marker[] getMarker() {
        return marker;
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public Trip getTrip() {
        return trip;
    }

    public void setTrip(Trip trip) {
        this.trip = trip;
    }

    public Stop getStop() {
        return stop;
    }

    public void setStop(Stop stop) {
        this.stop = stop;
    }

    public Button getRouteView() {
        return routeView;
    }

    public void setRouteView(Button routeView) {
        this.routeView = routeView;
    }

    public Arrival getArrival() {
        return arrival;
    }

    public void setArrival(Arrival arrival) {
        this.arrival = arrival;
    }
}
