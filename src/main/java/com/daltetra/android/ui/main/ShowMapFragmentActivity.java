/*
 * Hosts ShowMapFragment in select mode and finishes with the chosen point as RESULT_OK extras
 * "lat" and "lon". The intent extras become the fragment's arguments with the select flag always
 * set. Both the fragment's back button and the system back key end through returnActivityResult.
 */
package com.daltetra.android.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.daltetra.android.R;
import com.daltetra.android.widget.SystemUiHelper;
import com.google.android.gms.maps.model.LatLng;

public class ShowMapFragmentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getWindow().setWindowAnimations(android.R.style.Animation_Toast);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        SystemUiHelper.SetSystemUiFlags(this);

        setContentView(R.layout.fragmentactivity_showmap_layout);

        Bundle b = getIntent().getExtras();

        Fragment fragment = new ShowMapFragment();
        if (b == null) {
            b = new Bundle();
        }
        // Forcing the flag on makes the fragment register map taps and route its back button to
        // returnActivityResult.
        b.putBoolean(ShowMapFragment.BUNDLE_KEY_SELECT_FROM_MAP, true);
        fragment.setArguments(b);

        // A recreated activity gets its map fragment back from the fragment manager.
        if (savedInstanceState == null) {
            addNewFragment(fragment);
        }

    }


    public void addNewFragment(Fragment fragment) {

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.map_fragment_container, fragment);
        fragmentTransaction.commit();

    }


    public void returnActivityResult(double lat, double lon) {
        Bundle b = new Bundle();
        // The values are the fragment's bird_lat and bird_lng, each 0.0 when nothing was chosen.
        b.putDouble("lat", lat);
        b.putDouble("lon", lon);
        setResult(RESULT_OK, new Intent().putExtras(b));
        this.finish();
    }


    @Override
    public void onBackPressed() {
        // System back also returns RESULT_OK with the point rather than cancelling; the cast
        // requires the container to hold a ShowMapFragment.
        ShowMapFragment mapFragment = (ShowMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment_container);
        LatLng birdLocation = mapFragment.getBirdLocationLatLng();
        returnActivityResult(birdLocation.latitude, birdLocation.longitude);
    }

}
