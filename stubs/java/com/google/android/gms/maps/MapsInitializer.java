// Stand-in for Google Maps' MapsInitializer: the real one loads the renderer from the Play services
// app, which the host (Robolectric) lacks. The stand-in map needs no renderer, so there is nothing
// to load.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
