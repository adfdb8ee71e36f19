package com.daltetra.android.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.daltetra.android.R;
import com.daltetra.android.adapter.ViewPagerSightingAdapter;
import com.daltetra.android.widget.SystemUiHelper;

import java.util.Date;

/**
 * Hosts the today, yesterday and earlier lists as pages 0 to 2 of a ViewPager. The button for the
 * page on screen is kept disabled, whether the page was reached by button or by swipe.
 */
public class SightingMainFragment extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener {

	/**
	 * This key stores the today count as the text shown in its TextView, not the int counter.
	 */
	private static final String BUNDLE_KEY_COUNTER_1 = "counter1";
	private ViewPager mPager;
	private ViewPagerSightingAdapter mPagerAdapter;
	private Button bt_today, bt_yesterday, bt_earlier;
	private TextView tv_today_count, tv_yesterday_count, tv_earlier_count;
	private int counter1, counter2, counter3;
	private boolean updateFlag;
	private boolean isCleared = false;
	private boolean navigatedFromMenu = false;
	private boolean onResumeUpdateSightingList = true;

	public void setNavigatedFromMenu(boolean navigatedFromMenu) {
		this.navigatedFromMenu = navigatedFromMenu;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SystemUiHelper.SetSystemUiFlags(getActivity());
		updateFlag = true;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_sighting_main, container, false);

		mPager = (ViewPager) rootView.findViewById(R.id.vp_sightings);
		// With a limit of 2, all three day pages stay attached whichever one is shown.
		mPager.setOffscreenPageLimit(2);
		mPagerAdapter = new ViewPagerSightingAdapter(getChildFragmentManager());
		mPager.setAdapter(mPagerAdapter);
		mPager.setOnPageChangeListener(this);

		bt_today = (Button) rootView.findViewById(R.id.bt_today);
		bt_yesterday = (Button) rootView.findViewById(R.id.bt_yesterday);
		bt_earlier = (Button) rootView.findViewById(R.id.bt_earlier);

		bt_today.setOnClickListener(this);
		bt_yesterday.setOnClickListener(this);
		bt_earlier.setOnClickListener(this);

		// set today to be the current (disabled button)
		bt_today.setEnabled(false);
		bt_yesterday.setEnabled(true);
		bt_earlier.setEnabled(true);

		tv_today_count = (TextView) rootView.findViewById(R.id.tv_today_count);
		tv_yesterday_count = (TextView) rootView.findViewById(R.id.tv_yesterday_count);
		tv_earlier_count = (TextView) rootView.findViewById(R.id.tv_earlier_count);

		// don't update the list in the first onResume after the view is created
		onResumeUpdateSightingList = false;

		// The flag is taken from the activity on every view creation, replacing any value given
		// through setNavigatedFromMenu.
		navigatedFromMenu = ((MainFragmentActivity) getActivity()).getNavigatedFromMenu();

		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Save the values you need from your textview into "outState"-object
		outState.putString(BUNDLE_KEY_COUNTER_1, tv_today_count.getText().toString());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();

		// the onResumeUpdateSightingList is set to false in onCreateView, so
		// the lists are only updated here when navigated from the menu or on a
		// later resume
		if (onResumeUpdateSightingList || navigatedFromMenu) {

			// Page 0 is the reference for the last download date. Every page is cast to
			// SightingListFragment here and in the loops below.
			SightingListFragment sightingListFragment = (SightingListFragment) mPagerAdapter.instantiateItem(mPager, 0);

			if (sightingListFragment != null) {

				Date lastDownload = sightingListFragment.getDownloadOfSightingsFinishedDate();

				if (lastDownload != null) {

					// the condition is simple, is the title dated different
					// than now, if so it's been shifted, then we need to shift
					// it back
					boolean dateShifted = (sightingListFragment.getCurrentDate().compareTo(lastDownload) != 0);

					// yes, the title {0} date is of another day than now
					if (dateShifted) {

						// Keep the old today count before it is zeroed. counter1 is already 0 when
						// the next call runs, so yesterday is first cleared and only gets
						// previousTodayCount back after the lists are updated.
						int previousTodayCount = counter1;
						updateUnreadCount(0, 0);
						updateUnreadCount(1, counter1);
						updateUnreadCount(2, 0);

						// Read the page before the lists are told about the date change, because
						// each list receives it as an argument.
						int currentPageId = mPager.getCurrentItem();

						for (int i = 0; i < mPagerAdapter.getCount(); i++) {
							SightingListFragment listFragment = (SightingListFragment) mPagerAdapter.instantiateItem(mPager, i);
							// set the new date on all lists
							listFragment.DateHasChanged(currentPageId, navigatedFromMenu);
						}

						// restore the previous today counter on yesterday
						// unless yesterday is the current page
						if (currentPageId != 1)
							updateUnreadCount(1, previousTodayCount);
					}
					// is it the same day?
					else {

						// don't update if we've pressed the "clear
						// sightings" button
						if (!isCleared) {

							boolean checkIfFromSightingDetail = false;

							// Clear the detail flag on every page. Coming back from a detail view
							// skips the server reload and drops the menu flag, so the page is not
							// reset to today.
							for (int i = 0; i < mPagerAdapter.getCount(); i++) {

								SightingListFragment listFragment = (SightingListFragment) mPagerAdapter.instantiateItem(mPager, i);
								// this will then be true if the detail
								// view was displayed and now we are
								// re-displaying the original list view
								boolean navigatedToDetail = listFragment.getNavigatedToSightingDetail();
								if (navigatedToDetail) {
									// we are back on the list
									listFragment.setNavigatedToSightingDetail(false);
									navigatedFromMenu = false;
									checkIfFromSightingDetail = true;
								}
							}

							if (!checkIfFromSightingDetail) {

								// update normally
								if (counter1 == 0) {
									// The loading view is shown only when today has no unread
									// count.
									sightingListFragment.setLoadingView();
								}
								sightingListFragment.updateListFromServer();
							}

							// if we navigated to sighting main from a drawer
							// menu event, set the current page to 0 (today)
							if (navigatedFromMenu) {
								mPager.setCurrentItem(0);
							}
						}
					}
				}
			}
		}

		// now we can update the list on a currentDate change or a new page
		onResumeUpdateSightingList = true;
		// Reset the flags on every resume, here and on the activity, so a later plain resume takes
		// the normal path.
		navigatedFromMenu = false;
		((MainFragmentActivity) getActivity()).setNavigatedFromMenu(false);

		// Set by reLoadAll3Lists. The same-day reload above is skipped once, and the pager returns
		// to today.
		if (isCleared) {
			mPager.setCurrentItem(0);
			isCleared = false;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		updateFlag = true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bt_today:
				mPager.setCurrentItem(0);
				bt_today.setEnabled(false);
				bt_yesterday.setEnabled(true);
				bt_earlier.setEnabled(true);

				break;
			case R.id.bt_yesterday:
				mPager.setCurrentItem(1);
				bt_today.setEnabled(true);
				bt_yesterday.setEnabled(false);
				bt_earlier.setEnabled(true);

				break;
			case R.id.bt_earlier:
				mPager.setCurrentItem(2);
				bt_today.setEnabled(true);
				bt_yesterday.setEnabled(true);
				bt_earlier.setEnabled(false);
				break;
			default:
				break;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Mirrors onClick so swiping and the buttons leave the same button disabled. Positions
		// outside 0 to 2 change nothing.
		switch (position) {
			case 0:
				bt_today.setEnabled(false);
				bt_yesterday.setEnabled(true);
				bt_earlier.setEnabled(true);

				break;

			case 1:
				bt_today.setEnabled(true);
				bt_yesterday.setEnabled(false);
				bt_earlier.setEnabled(true);

				break;

			case 2:
				bt_today.setEnabled(true);
				bt_yesterday.setEnabled(true);
				bt_earlier.setEnabled(false);
				break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	/**
	 * Day 0, 1 or 2 stores the count and shows it on its view. Any other day hides the today view
	 * and leaves all counters unchanged. Counts from 1 to 99 are shown as the number, 100 or more
	 * as "*", and 0 or less hide the view with text "0". For example, 150 shows "*".
	 */
	public void updateUnreadCount(int day, int unreadCount) {

		TextView countView = null;

		switch (day) {
			case 0:
				countView = tv_today_count;
				counter1 = unreadCount;
				break;
			case 1:
				countView = tv_yesterday_count;
				counter2 = unreadCount;
				break;
			case 2:
				countView = tv_earlier_count;
				counter3 = unreadCount;
				break;
			default:
				countView = tv_today_count;
				unreadCount = 0;
				break;
		}

		if (unreadCount <= 0) {
			// hide count_text_view
			countView.setText("0");
			countView.setVisibility(View.INVISIBLE);
		} else if (unreadCount > 0 && unreadCount < 100) {
			// show count_text_view with counter or *
			countView.setText("" + unreadCount);
			countView.setVisibility(View.VISIBLE);
		} else {
			// show count_text_view with counter or *
			countView.setText("*");
			countView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Marks every page for reload and sets isCleared, so the next onResume skips the server update
	 * and goes back to page 0.
	 */
	public void reLoadAll3Lists() {
		// called after clicking on the "clear sightings" button

		// mark every list as needing a reload
		for (int i = 0; i < mPagerAdapter.getCount(); i++) {
			SightingListFragment listFragment = (SightingListFragment) mPagerAdapter.instantiateItem(mPager, i);
			listFragment.setIsNeedReload();
		}
		mPagerAdapter.notifyDataSetChanged();
		// managed in onResume() 
		mPager.setCurrentItem(0);
		
		isCleared = true;
	}

}
