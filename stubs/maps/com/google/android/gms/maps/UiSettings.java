// Stand-in for Google's maps library (not served by any registry): the stand-in draws no controls,
// so there is nothing to set.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
