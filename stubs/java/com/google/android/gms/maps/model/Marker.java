// Stand-in for Google Maps' Marker (the real library needs the Play services app): a marker on the
// stand-in GoogleMap; it keeps its position.
package com.google.android.gms.maps.model;

public final class Marker {

    private LatLng position;

    public Marker(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }
}
