/*
 * A Google map fragment meant to be nested as a child of ShowMapFragment; once the map view exists
 * it asks the parent to set up the map through setMyMap.
 */
package com.daltetra.android.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daltetra.android.widget.SystemUiHelper;
import com.google.android.gms.maps.SupportMapFragment;

public class MiniMapFragment extends SupportMapFragment {

    public static MiniMapFragment newInstance() {
        return new MiniMapFragment();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        SystemUiHelper.SetSystemUiFlags(getActivity());
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

    	View rootView = super.onCreateView(inflater, container, savedInstanceState);
        
    	// Called after super has created the map view; the parent must be a ShowMapFragment or the
    	// cast fails.
    	initMap();
    	
        return rootView;
    }
    
    private void initMap()
    {
    	((ShowMapFragment) this.getParentFragment()).setMyMap();
    }
}
