/*
 * Signs in as a member with fine location granted and opens the first row of today's list, then
 * drives the detail page's dial, directions and legend controls, each checked through the intent
 * or dialog it produces. The map button swaps in ShowMapFragment, whose nested SupportMapFragment
 * is awaited and its GoogleMap fetched with getMapAsync. A camera listener stores every reported
 * position in camera[0], so the marker tap, the street and satellite buttons and both centre
 * buttons are checked against the latest camera. The GPS fix reaches the map through the location
 * manager, the route the my-location layer listens on.
 */
package com.daltetra.android;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.daltetra.android.ui.main.MainFragmentActivity;
import com.daltetra.android.ui.main.ShowMapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: from a sighting's detail, its map (marker, street/satellite, centre buttons), directions, dial and the symbol legend. */
public class SightingMapTest extends ServerTest {

    @Test
    public void detailOpensMapDirectionsDialAndLegend() {
        // Granted before the activity starts, because the map's my-location layer asks for
        // location updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainFragmentActivity main = start(MEMBER, MEMBER_PASSWORD);
        // Row 0's coordinates, 59.671 and 17.39, come back below in the directions URI, the marker
        // tap and the centre-bird check.
        View page = openTodayRow(main, 0); // Common Crane, reported by Maja Member

        page.findViewById(R.id.tv_detail_phone).performClick();
        // getNextStartedActivity removes the intent it returns, so each click's intent is read in
        // the order the clicks happened.
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+46 70 111 11 11", dial.getDataString());
        page.findViewById(R.id.bt_show_directions).performClick();
        assertEquals("google.navigation:q=59.671,17.39", shadowOf(main).getNextStartedActivity().getDataString());
        page.findViewById(R.id.iv_indicator).performClick();
        // The legend is an AlertDialog, and getLatestAlertDialog returns the one shown last.
        String legend = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(legend, legend.startsWith(main.getString(R.string.SymbolMessageboxShape)));

        page.findViewById(R.id.bt_show_map).performClick();
        // The map page replaces the detail in the same container.
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        assertTrue(shown instanceof ShowMapFragment);
        // These clicks come before the nested map exists and are followed by no assertion, so they
        // only have to not throw.
        for (int button : new int[]{R.id.bt_map_satellite, R.id.iv_change_map, R.id.iv_center_bird})
            shown.getView().findViewById(button).performClick(); // before the map has loaded
        // The nested map fragment is added later under the tag "nested_map", so waitFor polls
        // until it appears.
        waitFor(() -> shown.getChildFragmentManager().findFragmentByTag("nested_map") != null);
        // A one-element array lets the lambda store the map, since a lambda can only capture
        // effectively final locals.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) shown.getChildFragmentManager().findFragmentByTag("nested_map")).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        CameraPosition[] camera = new CameraPosition[1];
        // Set after the map has loaded, so camera[0] holds only positions caused by the steps
        // below; it stays null until the first move.
        map[0].setOnCameraChangeListener(position -> camera[0] = position);
        // click() is test-only: a point exactly equal to a marker's position goes to the marker
        // listener, and unless that returns true the map moves there with newLatLng, keeping the
        // zoom.
        map[0].click(new LatLng(59.671, 17.39)); // a tap on the bird's marker centres the map on it
        assertAt(59.671, 17.39, camera[0]);

        View view = shown.getView();
        view.findViewById(R.id.bt_map_satellite).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map[0].getMapType());
        // The satellite button is disabled while satellite is shown and enabled again once street
        // is chosen.
        assertFalse(view.findViewById(R.id.bt_map_satellite).isEnabled());
        view.findViewById(R.id.bt_map_street).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map[0].getMapType());
        assertTrue(view.findViewById(R.id.bt_map_satellite).isEnabled());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.85);
        fix.setLongitude(17.64);
        // simulateLocation hands the fix to the registered GPS listeners, whose callbacks run on
        // the main looper.
        shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Runs the posted location callback so the fix is known before centring on the user.
        shadowOf(Looper.getMainLooper()).idle();
        view.findViewById(R.id.iv_center_user).performClick();
        assertAt(59.85, 17.64, camera[0]);
        view.findViewById(R.id.iv_center_bird).performClick();
        assertAt(59.671, 17.39, camera[0]);
        // After centring on the bird the zoom must be exactly 11 (delta 0).
        assertEquals(11, camera[0].zoom, 0);
    }

    /**
     * Compares exactly (delta 0) and throws NullPointerException if no camera move has been
     * reported yet.
     */
    private static void assertAt(double latitude, double longitude, CameraPosition camera) {
        assertEquals(latitude, camera.target.latitude, 0);
        assertEquals(longitude, camera.target.longitude, 0);
    }

    /** Signs in and starts the main screen. */
    private static MainFragmentActivity start(String email, String password) {
        // The sign-in comes first because setupActivity creates, starts and resumes the activity
        // in one call.
        signIn(email, password);
        return Robolectric.setupActivity(MainFragmentActivity.class);
    }
}
