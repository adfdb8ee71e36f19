// Stand-in for Google Maps' UiSettings (the real library needs the Play services app): keeps the
// setting; the stand-in map draws no buttons.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
