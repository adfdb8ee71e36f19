/*
 * Provides a fixed three-page pager in which each page is a SightingListFragment built from its
 * page index 0, 1 or 2.
 */
package com.daltetra.android.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.daltetra.android.ui.main.SightingListFragment;

public class ViewPagerSightingAdapter extends FragmentPagerAdapter {
	public ViewPagerSightingAdapter(FragmentManager fm){
		super(fm);
	}
	
	@Override
	public Fragment getItem(int position){
		// FragmentPagerAdapter calls this only when the page's fragment is not already held by the
		// FragmentManager.
		return SightingListFragment.newInstance(position);
	}
	
	@Override
	public int getCount(){
		return 3;
	}
}
