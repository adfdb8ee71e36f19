/*
 * Binds draft sightings, each wrapped in a MySightingModel, into list_item_sight rows. The
 * constructor keeps the item list and loads a palette of row colours from resources, and getCount,
 * getItem and getView all read that same list by position. getView reuses a recycled row's view
 * holder or builds a new one. It then fills the indicator, rarity, species name, reporter and
 * reported time, and always hides the read marker and the load-more area.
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
import com.daltetra.android.model.SightingBirdModel;
import com.daltetra.android.model.SightingModel;
import com.daltetra.android.model.SightingUserModel;

import java.util.ArrayList;

public class ListViewDraftAdapter extends ArrayAdapter<MySightingModel> {

	private MySightingModel model;
	private LayoutInflater mInflater;
	/**
	 * Positions handed to getCount, getItem and getView index this list directly.
	 */
	public ArrayList<MySightingModel> items;
	private Context context;
	/**
	 * Row background palette from R.array.listColors; rows cycle through it by position.
	 */
	TypedArray listColors;
	private SightingModel sightingModel;

	public ListViewDraftAdapter(Context context, int textViewResourceId, ArrayList<MySightingModel> items) {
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
		// Ids are plain positions, so a row's id changes when items before it are inserted or
		// removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Overwritten on every bind, so this field only ever holds the item of the most recently
		// bound row.
		this.model = items.get(position);
		ViewHolderAlarm viewHolder;

		// With 3 colours, position 7 gets colour 7 % 3 = 1. An empty palette would make this a
		// division by zero.
		int colorPos = position % listColors.length();

		if (convertView == null) {

			// Inflated once per new row; the region and sub-region views are looked up but this
			// adapter never fills them.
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
			viewHolder.rl_loadmore = (RelativeLayout) convertView.findViewById(R.id.rl_loadmore);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolderAlarm) convertView.getTag();
		}

		// The bird sighting must be non-null, since its fields are read below without a check.
		sightingModel = model.getBirdSighting();
		convertView.setBackgroundColor(listColors.getColor(colorPos, 0));
		int trustworthy = sightingModel.getTrustworthy();
		int circumstance = sightingModel.getCircumstance();
		int indicatorId = EnumUtils.getIndicatorId(trustworthy, circumstance);
		// The indicator image depends on both the trust and the circumstance codes, mapped to a
		// drawable id by EnumUtils.
		viewHolder.iv_indicator.setImageDrawable(context.getResources().getDrawable(indicatorId));
		
		// Made visible on every bind, and its text is cleared below when there is no rarity, so a
		// recycled row never keeps an earlier row's value.
		viewHolder.tv_sight_rarity.setVisibility(View.VISIBLE);
		
		SightingBirdModel bird = sightingModel.getBird();
		if(bird != null && bird.getRarityName() != null) {
			viewHolder.tv_sight_rarity.setText("" + sightingModel.getBird().getRarityName());
		} else {
			viewHolder.tv_sight_rarity.setText("");
		}

		String speciesName = bird != null ? bird.getName() : null;
		// A name equal to the text "null", in any letter case, counts as missing and falls back to
		// the international name; with no bird at all the row shows empty text.
		if (speciesName != null && !speciesName.equalsIgnoreCase("null")) {
			viewHolder.tv_sight_name.setText(speciesName);
		} else {
			viewHolder.tv_sight_name.setText(bird != null ? bird.getInternationalName() : "");
		}

		SightingUserModel sightingUserModel = sightingModel.getReporter();
		if (sightingUserModel != null && sightingUserModel.getName() != null) {
			String sightSender = null;
			// With a club the sender reads "name, club", e.g. "Kim" and "North" give "Kim, North".
			// Without a reporter name the sender view is collapsed with GONE.
			if (sightingUserModel.getClub() != null) {
				sightSender = sightingUserModel.getName() + ", " + sightingUserModel.getClub();
			} else {
				sightSender = sightingUserModel.getName();
			}
			viewHolder.tv_sight_sender.setVisibility(View.VISIBLE);
			viewHolder.tv_sight_sender.setText(sightSender);
		} else {
			viewHolder.tv_sight_sender.setVisibility(View.GONE);
		}

		// The mobile reported date must be non-null, because getDateTimeText calls it directly.
		String shortTime = getDateTimeText(sightingModel.getMobileReportedDate());
		viewHolder.tv_sight_time.setText(shortTime);
		// Set on every bind, so these never appear in this list, even in a recycled row.
		viewHolder.iv_read.setVisibility(View.INVISIBLE);
		viewHolder.rl_loadmore.setVisibility(View.GONE);

		return convertView;
	}

	private String getDateTimeText(DateTimeModel dateTimeModel) {
		return dateTimeModel.toString(false, "");
	}

}
