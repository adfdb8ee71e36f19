/*
 * Shows a menu of six text items; each click builds a new screen and hands it to the host
 * activity's openNewFragment. The report item goes through openSightingEditFragment instead, so
 * the bottom button also switches to submit. The host must be MainFragmentActivity, since every
 * path casts getActivity to it.
 */
package com.daltetra.android.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.daltetra.android.R;
import com.daltetra.android.widget.SystemUiHelper;

public class MainMenuFragment extends Fragment implements View.OnClickListener {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    SystemUiHelper.SetSystemUiFlags(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_main_menu, container, false);
        
        ((TextView) rootView.findViewById(R.id.sightings_item)).setOnClickListener(this);
        ((TextView) rootView.findViewById(R.id.report_item)).setOnClickListener(this);
        ((TextView) rootView.findViewById(R.id.profile_item)).setOnClickListener(this);
        ((TextView) rootView.findViewById(R.id.messages_item)).setOnClickListener(this);
        ((TextView) rootView.findViewById(R.id.settings_item)).setOnClickListener(this);
        ((TextView) rootView.findViewById(R.id.mysightings_item)).setOnClickListener(this);
        
        return rootView;
	}

	@Override
    public void onClick(View v) {
		
		switch (v.getId()) {
		
			case R.id.messages_item:
				
				openNewFragment(new AdminMessageListFragment(), MainFragmentActivity.FRAGMENT_TAG_ADMINMESSAGE_LIST);
				break;
	
			case R.id.mysightings_item:
				openNewFragment(new MySightingMainFragment(), MainFragmentActivity.FRAGMENT_TAG_MYSIGHTING_DRAFT);
				break;
				
			case R.id.sightings_item:
				openNewFragment(new SightingMainFragment(), MainFragmentActivity.FRAGMENT_TAG_SIGHTING_LIST);
				break;
	
	        case R.id.settings_item:         
	        	openNewFragment(new SettingsFragment(), MainFragmentActivity.FRAGMENT_TAG_SETTINGS);
				break;
				
			case R.id.profile_item:
				
				openNewFragment(new ProfileFragment(), MainFragmentActivity.FRAGMENT_TAG_PROFILE);
				break;
	           
			case R.id.report_item:

				// A new report gets rowid -1 and no isDraft flag, unlike a draft, which passes a
				// stored row id and isDraft true.
				Bundle args = new Bundle();
				args.putBoolean("isedit", false);
				args.putInt("rowid", -1);

				Fragment newEditFragment = new SightingEditFragment();
				newEditFragment.setArguments(args);

				((MainFragmentActivity) getActivity())
						.openSightingEditFragment( newEditFragment, MainFragmentActivity.FRAGMENT_TAG_SIGHTING_EDIT);
				break;
		}
    }

	/**
	 * Casts the host activity; fails if this fragment is hosted elsewhere.
	 */
	private void openNewFragment(Fragment newFragment, String TAG) {
		
		((MainFragmentActivity) getActivity()).openNewFragment(newFragment, TAG);
	}
}
