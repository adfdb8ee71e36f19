// Stand-in for Google Maps' BitmapDescriptor (the real library needs the Play services app): names
// the drawable resource of a marker's image; the stand-in map draws nothing, so it is not decoded.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
