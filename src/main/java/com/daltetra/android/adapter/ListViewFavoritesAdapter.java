/*
 * Binds favourite sightings into list_item_sight rows: indicator, rarity, species, reporter,
 * region, sub-region, image and sound markers, and a reported time. The constructor keeps the item
 * list and a colour palette, and getCount, getItem and getView all read that list by position.
 * getView builds the view holder once per new row and refills every field on each bind.
 * getDateTimeText compares the sighting's UTC instant with local midnight to choose which
 * short-time format to show.
 */
package com.daltetra.android.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltetra.android.R;
import com.daltetra.android.enumeration.EnumUtils;
import com.daltetra.android.model.DateTimeModel;
import com.daltetra.android.model.MySightingModel;
import com.daltetra.android.model.SightingModel;
import com.daltetra.android.model.SightingUserModel;
import com.daltetra.android.utils.MyUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ListViewFavoritesAdapter extends ArrayAdapter<MySightingModel> {

	private MySightingModel model;

	private LayoutInflater mInflater;
	/**
	 * Positions used by getCount, getItem and getView index this list directly.
	 */
	public ArrayList<MySightingModel> items;
	private Context context;
	private SightingModel sightingModel;
	private TypedArray listColors;

	public ListViewFavoritesAdapter(Context context, int textViewResourceId, ArrayList<MySightingModel> items) {
		super(context, textViewResourceId, items);

		listColors = context.getResources().obtainTypedArray(R.array.listColors);
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.items = items;
	}

	@Override
	public void add(MySightingModel object) {
		super.add(object);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public MySightingModel getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they shift when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Overwritten on every bind; it only holds the item of the latest bound row.
		this.model = items.get(position);

		ViewHolderAlarm viewHolder;

		// Palette cycling: with 4 colours, position 9 uses colour 9 % 4 = 1.
		int colorPos = position % this.listColors.length();

		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.list_item_sight, null);
			viewHolder = new ViewHolderAlarm();
			viewHolder.iv_indicator = (ImageView) convertView.findViewById(R.id.iv_indicator);
			viewHolder.tv_sight_sender = (TextView) convertView.findViewById(R.id.tv_sight_sender);
			viewHolder.tv_sight_name = (TextView) convertView.findViewById(R.id.tv_sight_name);
			viewHolder.tv_sight_rarity = (TextView) convertView.findViewById(R.id.tv_sight_rarity);
			viewHolder.tv_sight_sub_region = (TextView) convertView.findViewById(R.id.tv_sight_sub_region);
			viewHolder.tv_sight_region = (TextView) convertView.findViewById(R.id.tv_sight_region);
			viewHolder.tv_sight_time = (TextView) convertView.findViewById(R.id.tv_sight_time);
			viewHolder.iv_read = (ImageView) convertView.findViewById(R.id.iv_read);
			viewHolder.iv_has_image = (ImageView) convertView.findViewById(R.id.iv_has_image);
			viewHolder.iv_has_sound = (ImageView) convertView.findViewById(R.id.iv_has_sound);
			viewHolder.rl_loadmore = (RelativeLayout) convertView.findViewById(R.id.rl_loadmore);

			convertView.setTag(viewHolder);
			// Runs only when a row is first inflated, so a recycled row's text sizes are not
			// adjusted a second time.
			MyUtils.fixTextSize(convertView, 1);
		} else {
			viewHolder = (ViewHolderAlarm) convertView.getTag();
		}

		sightingModel = model.getBirdSighting();

		convertView.setBackgroundColor(listColors.getColor(colorPos, 0));
		// The sighting and its bird must both be non-null here, as neither is checked before use
		// below.
		int trustworthy = sightingModel.getTrustworthy();
		int circumstance = sightingModel.getCircumstance();
		int indicatorId = EnumUtils.getIndicatorId(trustworthy, circumstance);
		viewHolder.iv_indicator.setImageDrawable(context.getResources().getDrawable(indicatorId));
		viewHolder.tv_sight_rarity.setVisibility(View.VISIBLE);
		// String concatenation turns a null rarity name into the visible text "null".
		viewHolder.tv_sight_rarity.setText("" + sightingModel.getBird().getRarityName());

		String speciesName = sightingModel.getBird().getName();
		// A name equal to "null" in any letter case is treated as missing and the international
		// name is shown instead.
		if (speciesName != null && !speciesName.equalsIgnoreCase("null")) {
			viewHolder.tv_sight_name.setText(speciesName);
		} else {
			viewHolder.tv_sight_name.setText(sightingModel.getBird().getInternationalName());
		}

		SightingUserModel sightingUserModel = sightingModel.getReporter();
		// Only the reporter's name is shown here, with no club; a missing reporter collapses the
		// view with GONE.
		if (sightingUserModel != null) {
			viewHolder.tv_sight_sender.setVisibility(View.VISIBLE);
			viewHolder.tv_sight_sender.setText(sightingUserModel.getName());
		} else {
			viewHolder.tv_sight_sender.setVisibility(View.GONE);
		}

		viewHolder.tv_sight_region.setText(sightingModel.getRegion());
		// The sub-region view is collapsed with GONE when absent, while the region text is always
		// set.
		if (sightingModel.getSubRegion() != null) {
			viewHolder.tv_sight_sub_region.setVisibility(View.VISIBLE);
			viewHolder.tv_sight_sub_region.setText(sightingModel.getSubRegion());
		} else {
			viewHolder.tv_sight_sub_region.setVisibility(View.GONE);
		}

		String shortTime = getDateTimeText(sightingModel.getMobileReportedDate());
		viewHolder.tv_sight_time.setText(shortTime);
		viewHolder.iv_read.setVisibility(model.isRead() ? View.INVISIBLE : View.VISIBLE);
		// INVISIBLE, unlike GONE, keeps each marker's space in the row layout.
		viewHolder.iv_has_image.setVisibility(sightingModel.isHasImages() ? View.VISIBLE : View.INVISIBLE);

		viewHolder.iv_has_sound.setVisibility(sightingModel.isHasSound() ? View.VISIBLE: View.INVISIBLE);

		viewHolder.iv_read.setVisibility(View.INVISIBLE);
		viewHolder.rl_loadmore.setVisibility(View.GONE);

		return convertView;
	}

	private String getDateTimeText(DateTimeModel dateTimeModel) {

		String shortTime;
		// Should give year, month, day. Hour, seconds etc. all set to zero
		Date reportedUtcTime = dateTimeModel.getUTCDateTime().getDate();
		// A new GregorianCalendar holds the current moment in the device's default time zone, so
		// clearing hour through millisecond gives local midnight today.
		Calendar calendar = new GregorianCalendar();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		Date startOfToday = calendar.getTime();
		// Date holds an instant, so this compares absolute times. With the device at UTC+2, local
		// midnight is 22:00 UTC the day before, so a sighting at 23:30 UTC that day counts as
		// today and uses toShortTime(false).
		if (reportedUtcTime.before(startOfToday)) {
			shortTime = dateTimeModel.toShortTime(true);
		} else {
			shortTime = dateTimeModel.toShortTime(false);
		}
		return shortTime;
	}

}
