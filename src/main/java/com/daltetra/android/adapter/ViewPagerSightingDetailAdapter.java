/*
 * Provides a pager of mSize pages, each a SightingDetailPagerFragment built from the same tag,
 * date range and row id given to the constructor. Only the page position differs between pages. As
 * a FragmentStatePagerAdapter it may destroy off-screen page fragments, keeping their saved state,
 * and rebuild them through getItem.
 */
package com.daltetra.android.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.daltetra.android.ui.main.SightingDetailPagerFragment;

public class ViewPagerSightingDetailAdapter extends FragmentStatePagerAdapter {
	
	private final int mSize;
	private int tag;
	private int rowId;
	private long toDate;
	private long fromDate;
	
	public ViewPagerSightingDetailAdapter(FragmentManager fm, int size, int tag, long toDate, long fromDate, int rowId){
		super(fm);
		mSize = size;
		this.rowId = rowId;
		this.tag = tag;
		this.toDate = toDate;
		this.fromDate = fromDate;
	}
	
	@Override
    public int getCount() {
        return mSize;
    }

    @Override
    public Fragment getItem(int position) {    	
        return SightingDetailPagerFragment.newInstance(tag, position, toDate, fromDate, rowId);
    }
}
