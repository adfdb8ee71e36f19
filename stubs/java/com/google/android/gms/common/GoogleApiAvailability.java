// Stand-in for Play services' GoogleApiAvailability: the real one checks that the Play services app
// is installed and up to date, which the host (Robolectric) lacks. Here the stand-ins in this folder
// take that app's place and ship with the app, so they are always available: the check reports
// ConnectionResult.SUCCESS and there is no error to resolve.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    /** Null: no error here has a dialog (the real one returns null for such codes too). */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return null;
    }
}
