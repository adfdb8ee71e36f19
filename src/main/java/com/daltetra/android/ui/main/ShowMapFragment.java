/*
 * Shows a bird location on a Google map inside a nested child map fragment. In select mode it also
 * lets the user tap the map to move that point and hand it back to the hosting activity. The point
 * lives in bird_lat and bird_lng: it is read from the arguments or saved state in onCreateView,
 * saved again in onSaveInstanceState, and treated as unset while both are 0. The map arrives
 * asynchronously: setMyMap asks the child fragment for it, and onMapReady stores it and runs
 * setUpMap, which checks the location permission before mapSetup turns on the my-location layer.
 * Location fixes then reach onMyLocationChange, which fills the point from the user position while
 * it is still unset.
 */
package com.daltetra.android.ui.main;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.daltetra.android.R;
import com.daltetra.android.listener.BackListenerForFragment;
import com.daltetra.android.widget.SystemUiHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class ShowMapFragment extends Fragment implements View.OnClickListener,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMyLocationChangeListener,
        OnMapReadyCallback {

    /**
     * Bundle keys shared by the arguments and the saved state; ShowMapFragmentActivity sets the
     * select flag through the third one.
     */
    public static final String BUNDLE_KEY_BIRD_LATITUDE = "bird_latitude";
    public static final String BUNDLE_KEY_BIRD_LONGITUDE = "bird_longitude";
    public static final String BUNDLE_KEY_SELECT_FROM_MAP = "select_from_map";
    private static final String TAG = "ShowMapFragment";
    private static final String FRAGMENT_TAG_MAP = "nested_map";
    /**
     * Zoom used whenever the camera centres on the bird point, and on the user's first location
     * fix when no point is stored.
     */
    private static final int MAP_ZOOM_LEVEL_BIRD = 11;
    private static final int MAP_ZOOM_LEVEL_USER = 11;
    /**
     * The chosen point, with 0.0 in both meaning no point yet; these two, not birdLocationLatLng,
     * are what the back button and getBirdLocationLatLng return.
     */
    private double bird_lat;
    private double bird_lng;
    /**
     * Null until onMapReady; onClick and setUpMapIfNeeded test it, while the other map calls
     * assume it is already set.
     */
    private GoogleMap mMap;
    private LatLng birdLocationLatLng = null;
    private LatLng userLocationLatLng = null;
    /**
     * Created on the first showBirdLocation call that has a usable point, and only moved after
     * that.
     */
    private Marker birdMarker;
    private MiniMapFragment mMapFragment;
    /**
     * True when the host wants a point chosen: map taps are then registered and the back button
     * returns the point through this fragment's onClick.
     */
    private boolean isSelectFromMap = false;
    private Button bt_map_street, bt_map_satellite;
    private ImageView iv_center_user, iv_center_bird, iv_change_map;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        SystemUiHelper.SetSystemUiFlags(activity);
        // Prepares the Maps library so its factory classes, such as BitmapDescriptorFactory, can
        // be used once the map is shown.
        MapsInitializer.initialize(activity);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_select_sites_map, container, false);

        Bundle args = getArguments();
        if (args != null && savedInstanceState == null) {
            // Arguments start the map; once recreated, the saved state holds the point selected
            savedInstanceState = getArguments();
        }
        if (savedInstanceState != null) {
            // Missing keys read as 0.0, which the rest of the class treats as no point; arguments
            // without coordinates leave both at 0.0.
            bird_lat = savedInstanceState.getDouble(BUNDLE_KEY_BIRD_LATITUDE, 0.0);
            bird_lng = savedInstanceState.getDouble(BUNDLE_KEY_BIRD_LONGITUDE, 0.0);
            birdLocationLatLng = new LatLng(bird_lat, bird_lng);
            isSelectFromMap = savedInstanceState.getBoolean(BUNDLE_KEY_SELECT_FROM_MAP, false);
            // With no stored point, a user location that is already known becomes the point, so
            // the marker and the returned value start there.
            if ((bird_lat == 0 && bird_lng == 0) && userLocationLatLng != null) {
                bird_lat = userLocationLatLng.latitude;
                bird_lng = userLocationLatLng.longitude;
                birdLocationLatLng = new LatLng(bird_lat, bird_lng);
            }
        }

        FrameLayout button_back = (FrameLayout) view.findViewById(R.id.bt_button_back);

        if (isSelectFromMap) {
            //if this is a fragmentActivity, then we need to return the coordinates selected.
            button_back.setOnClickListener(this);
        } else {
            // otherwise just navigate back
            button_back.setOnClickListener(new BackListenerForFragment(this));
        }

        iv_center_user = (ImageView) view.findViewById(R.id.iv_center_user);
        iv_center_bird = (ImageView) view.findViewById(R.id.iv_center_bird);
        iv_change_map = (ImageView) view.findViewById(R.id.iv_change_map);
        iv_center_user.setOnClickListener(this);
        iv_center_bird.setOnClickListener(this);
        iv_change_map.setOnClickListener(this);

        bt_map_street = (Button) view.findViewById(R.id.bt_map_street);
        bt_map_satellite = (Button) view.findViewById(R.id.bt_map_satellite);
        bt_map_street.setOnClickListener(this);
        bt_map_satellite.setOnClickListener(this);
        // The map starts in normal type, so the street button starts disabled; onClick and
        // toggleMapType keep exactly one of the pair enabled.
        bt_map_street.setEnabled(false);
        bt_map_satellite.setEnabled(true);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The child map fragment is added only now, after the layout holding
        // nested_map_fragment_container has been inflated.
        addMapFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving the current point keeps a tapped location across recreation; onCreateView reads
        // it back instead of the arguments.
        outState.putDouble(BUNDLE_KEY_BIRD_LATITUDE, bird_lat);
        outState.putDouble(BUNDLE_KEY_BIRD_LONGITUDE, bird_lng);
        outState.putBoolean(BUNDLE_KEY_SELECT_FROM_MAP, isSelectFromMap);
        super.onSaveInstanceState(outState);
    }


    private void addMapFragment() {
        // Reusing the child found by tag stops a second map fragment being added after the
        // fragment manager restores the first.
        mMapFragment = (MiniMapFragment) getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_MAP);
        if (mMapFragment == null) {
            mMapFragment = MiniMapFragment.newInstance();
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.nested_map_fragment_container, mMapFragment, FRAGMENT_TAG_MAP);
            fragmentTransaction.commit();
        }
    }


    /**
     * Public entry that starts map setup; the map is requested only while mMap is still null.
     */
    public void setMyMap() {
        setUpMapIfNeeded();
    }


    private void setUpMapIfNeeded() {
        // getMapAsync answers through onMapReady on this fragment; the child under
        // FRAGMENT_TAG_MAP must be a SupportMapFragment for the cast to hold.
        if (mMap == null) {
            ((SupportMapFragment) getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_MAP)).getMapAsync(this);
        }
    }

    private void setUpMap() {
        requestLocationPermission(); //get the location coordinates of the user and shows it in a map

        // Both coordinates must be non-zero to show the stored point. Otherwise a known user
        // location is used, and with neither the camera falls back to a fixed point at zoom 5.
        if (bird_lat != 0 && bird_lng != 0) {
            // Display this place
            showBirdLocation();

        } else if (userLocationLatLng != null) {
            // Display the 'my location' place...
            showMyLocation(MAP_ZOOM_LEVEL_BIRD);
            // Only the marker point is set here; bird_lat and bird_lng are filled from the user
            // location by onMyLocationChange.
            birdLocationLatLng = userLocationLatLng;
            showBirdLocation();
        } else {

            // Fall back to a default overview
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(59.4, 14.0), 5));

        }

        // Without select mode, taps on the map do nothing, so a view-only map cannot move the
        // point.
        if (isSelectFromMap) {
            mMap.setOnMapClickListener(this);
            mMap.setOnMarkerClickListener(this);
        }
        // The built-in my-location button is hidden; iv_center_user plays that role through
        // showMyLocation.
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
    }


    private void mapSetup() {

        // Runs only once location permission is granted, because enabling the my-location layer
        // needs it. It also registers onMyLocationChange, the only place that sets
        // userLocationLatLng.
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.setMyLocationEnabled(true);
        mMap.setOnMyLocationChangeListener(this);
        // The camera listener only logs the target and zoom.
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

            @Override
            public void onCameraChange(CameraPosition position) {
                Log.d(TAG, "" + position.target.latitude + " -- " + position.target.longitude + " --- " + position.zoom);

            }
        });
    }


    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // The answer arrives in onRequestPermissionsResult under the same request code 123,
            // which then calls mapSetup.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 123);

        } else {
            mapSetup();

        }
    }


    @Override
    public void onClick(View v) {
        // The map buttons do nothing until the map has loaded.
        if (mMap == null && v.getId() != R.id.bt_button_back) {
            return;
        }
        switch (v.getId()) {
            case R.id.bt_button_back:
                ((ShowMapFragmentActivity) getActivity()).returnActivityResult(bird_lat, bird_lng);
                break;
            case R.id.iv_center_bird:
                showBirdLocation();
                break;
            case R.id.iv_center_user:
                // A zoom of 0 tells showMyLocation to pan without changing the zoom.
                showMyLocation(0);
                break;
            case R.id.iv_change_map:
                toggleMapType();
                break;
            case R.id.bt_map_street:
                // Each street or satellite tap disables its own button and enables the other, the
                // same pairing toggleMapType keeps.
                bt_map_street.setEnabled(false);
                bt_map_satellite.setEnabled(true);
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                break;
            case R.id.bt_map_satellite:
                bt_map_street.setEnabled(true);
                bt_map_satellite.setEnabled(false);
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            default:
                break;
        }
    }


    private void toggleMapType() {

        // Flips between normal and satellite and keeps the two buttons in step; terrain and hybrid
        // are left unchanged, and this code never sets them.
        switch (mMap.getMapType()) {
            case GoogleMap.MAP_TYPE_NORMAL:
                bt_map_street.setEnabled(true);
                bt_map_satellite.setEnabled(false);
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case GoogleMap.MAP_TYPE_SATELLITE:
                bt_map_street.setEnabled(false);
                bt_map_satellite.setEnabled(true);
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case GoogleMap.MAP_TYPE_TERRAIN:
                break;
            case GoogleMap.MAP_TYPE_HYBRID:
                break;
        }
    }


    private void showMyLocation(float zoom) {
        // Does nothing until a location fix has arrived. A zoom of 0 only pans; any other value,
        // such as 11, also zooms.
        if (userLocationLatLng != null) {
            if (zoom == 0) {
                mMap.moveCamera(CameraUpdateFactory.newLatLng(userLocationLatLng));
            } else {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(userLocationLatLng, zoom));
            }
        }
    }


    private void showBirdLocation() {
        if (birdLocationLatLng != null) {
            // A point with either coordinate at 0 is treated as unset, and nothing is drawn or
            // moved.
            if (birdLocationLatLng.latitude != 0 && birdLocationLatLng.longitude != 0) {
                // The marker is added once and afterwards only repositioned, so repeated calls
                // never stack markers.
                if (birdMarker == null) {
                    birdMarker = mMap.addMarker(new MarkerOptions().position(birdLocationLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_bird)));
                }
                birdMarker.setPosition(birdLocationLatLng);
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(birdLocationLatLng, MAP_ZOOM_LEVEL_BIRD));
            }
        }
    }


    @Override
    public void onMapClick(LatLng point) {
        // A tap replaces the chosen point, including the values returned on back, and redraws the
        // marker there.
        bird_lat = point.latitude;
        bird_lng = point.longitude;
        birdLocationLatLng = point;
        showBirdLocation();
    }


    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false leaves the map's default marker handling in place.
        return false;
    }


    public LatLng getBirdLocationLatLng() {
        // Rebuilt from bird_lat and bird_lng, so the caller gets exactly what the back button
        // would return: 0.0, 0.0 when nothing was chosen.
        birdLocationLatLng = new LatLng(bird_lat, bird_lng);
        return birdLocationLatLng;
    }

    @Override
    public void onMyLocationChange(Location location) {
        // Only the first fix centres the camera, and only when no point is stored; later fixes
        // just replace the position.
        if (userLocationLatLng == null) {
            userLocationLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            if (bird_lat == 0 && bird_lng == 0) {
                showMyLocation(MAP_ZOOM_LEVEL_BIRD);
            }
        } else {
            userLocationLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        }
        // While no point is stored, the user position is adopted. For example, a fix at 45.0, 10.0
        // makes those the returned values, and later fixes then leave the point alone.
        if (bird_lat == 0 && bird_lng == 0) {
            bird_lat = userLocationLatLng.latitude;
            bird_lng = userLocationLatLng.longitude;
            birdLocationLatLng = new LatLng(bird_lat, bird_lng);
        }
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Storing the map before setUpMap lets it and the click handlers use mMap.
        mMap = googleMap;
        setUpMap();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 123:

                // grantResults is empty when the request was interrupted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On denial mapSetup never runs, so the my-location listener stays
                    // unregistered and userLocationLatLng stays null.
                    mapSetup();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
