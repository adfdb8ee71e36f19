// Stand-in for Play services' ConnectionResult (the real library needs the Play services app): the
// status code GoogleApiAvailability reports.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
