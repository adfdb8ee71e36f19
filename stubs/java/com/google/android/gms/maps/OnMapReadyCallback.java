// Stand-in for Google Maps' OnMapReadyCallback (the real library needs the Play services app):
// SupportMapFragment.getMapAsync calls it with the map.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
