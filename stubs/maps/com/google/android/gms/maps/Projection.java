// Stand-in for Google's maps library (not served by any registry): Web Mercator at 256 dp a tile,
// worked out from the camera and the map view's size.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final LatLng target;
    private final double worldSize;
    private final double density;
    private final int width;
    private final int height;

    Projection(LatLng target, float zoom, float density, int width, int height) {
        this.target = target;
        this.worldSize = 256 * Math.pow(2, zoom);
        this.density = density;
        this.width = width;
        this.height = height;
    }

    private double x(double longitude) {
        return (longitude + 180) / 360 * worldSize;
    }

    private double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }

    /**
     * Works on a flat map with no bearing or tilt, whereas the library's projection also applies
     * the camera's bearing and tilt.
     */
    public LatLng fromScreenLocation(Point point) {
        double x = x(target.longitude) + (point.x - width / 2.0) / density;
        double y = y(target.latitude) + (point.y - height / 2.0) / density;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
        return new LatLng(latitude, x / worldSize * 360 - 180);
    }

    public Point toScreenLocation(LatLng location) {
        return new Point(
                (int) Math.round(width / 2.0 + (x(location.longitude) - x(target.longitude)) * density),
                (int) Math.round(height / 2.0 + (y(location.latitude) - y(target.latitude)) * density));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng northEast = fromScreenLocation(new Point(width, 0));
        LatLng southWest = fromScreenLocation(new Point(0, height));
        return new VisibleRegion(new LatLngBounds(southWest, northEast));
    }
}
