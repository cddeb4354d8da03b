// Stand-in for Google's maps library (not served by any registry): a marker on the stand-in map.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Reads position, title, rotation through live options; the library's marker copies them instead.
 */
public final class Marker {
    private final MarkerOptions options;
    private final List<Marker> map;
    private BitmapDescriptor icon;

    public Marker(MarkerOptions options, List<Marker> map) {
        this.options = options;
        this.map = map;
        this.icon = options.getIcon();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public float getRotation() {
        return options.getRotation();
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void remove() {
        map.remove(this);
    }
}
