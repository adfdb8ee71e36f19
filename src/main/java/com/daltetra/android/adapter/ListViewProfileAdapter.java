/*
 * Lists profiles in lv_icon_text_expanded_profile rows with alternating backgrounds, a checkbox
 * image marking the active profile, the profile name and its rule-list details. A tap on the
 * checkbox image or its surrounding button reports the row position to the registered
 * OnSetActiveProfileListener. That listener must be set before any such tap, because the adapter
 * calls it without a null check and never changes a profile's active state itself. Tapping the
 * name shows or hides the details.
 */
package com.daltetra.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltetra.android.R;
import com.daltetra.android.model.ProfilePresentationModel;

import java.util.ArrayList;
import java.util.List;

public class ListViewProfileAdapter extends ArrayAdapter<ProfilePresentationModel> {

	/**
	 * Positions used by getCount, getItem, getView and the checkbox callbacks index this list.
	 */
	public ArrayList<ProfilePresentationModel> items;
	
	private LayoutInflater mInflater;
	private Context context;

	private ProfilePresentationModel model;
	private OnSetActiveProfileListener mOnSetActiveProfileListener;

	public ListViewProfileAdapter(Context context, int textViewResourceId, List<ProfilePresentationModel> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		mInflater = LayoutInflater.from(context);
		// The caller must pass an ArrayList, or this cast throws ClassCastException.
		this.items = (ArrayList<ProfilePresentationModel>) objects;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public ProfilePresentationModel getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.lv_icon_text_expanded_profile, null);
			viewHolder = new ViewHolder();
			viewHolder.iv_profile_checkbox = (ImageView) convertView.findViewById(R.id.iv_profile_checkbox);
			viewHolder.tv_profile_name = (TextView) convertView.findViewById(R.id.tv_profile_name);
			viewHolder.tv_profile_details = (TextView) convertView.findViewById(R.id.tv_profile_details);
			viewHolder.ll_profile_item = (LinearLayout) convertView.findViewById(R.id.ll_profile_item);
			viewHolder.bt_profile_checkbox = (RelativeLayout) convertView.findViewById(R.id.bt_profile_checkbox);
			
			convertView.setTag(viewHolder);

		} else {

			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Overwritten on every bind; it only refers to the latest bound row's profile.
		this.model = items.get(position);
		
		// Position 0 gets profile_item_bg_2, position 1 gets profile_item_bg_1, and so on
		// alternately.
		if (position % 2 == 0) {
			viewHolder.ll_profile_item.setBackgroundColor(this.context.getResources().getColor(R.color.profile_item_bg_2));
		} else {
			viewHolder.ll_profile_item.setBackgroundColor(this.context.getResources().getColor(R.color.profile_item_bg_1));
		}

		// Redrawn from isActive() on each bind, so a changed active profile only shows once the
		// rows are bound again.
		if(model.isActive()) {
			viewHolder.iv_profile_checkbox.setImageDrawable(this.context.getResources().getDrawable(R.drawable.cb_selected));
		} else {
			viewHolder.iv_profile_checkbox.setImageDrawable(this.context.getResources().getDrawable(R.drawable.cb_deselected));
		}
		
		// Rebound on every call because rows are recycled; both click listeners read this tag at
		// click time, so they report the row's current position.
		viewHolder.iv_profile_checkbox.setTag(position);
		viewHolder.iv_profile_checkbox.setOnClickListener(new OnClickListener() {  
			@Override  
			public void onClick(View v) { 
				// When v is the checkbox image, findViewById finds the view itself, so this reads
				// the tag set above.
				View checkbox = v.findViewById(R.id.iv_profile_checkbox);
				Integer index = (Integer) checkbox.getTag();
				mOnSetActiveProfileListener.onSetActiveProfile(index); 
			}  
		}); 
		
		viewHolder.bt_profile_checkbox.setOnClickListener(new OnClickListener() {  
			@Override  
			public void onClick(View v) { 
				// Here v is the surrounding button, so the lookup searches its children for the
				// checkbox image, and both taps report the same index.
				View checkbox = v.findViewById(R.id.iv_profile_checkbox);
				Integer index = (Integer) checkbox.getTag();
				mOnSetActiveProfileListener.onSetActiveProfile(index); 
			}  
		}); 

		viewHolder.tv_profile_name.setText(model.getName());
		viewHolder.tv_profile_details.setText(model.getRuleListString());
		
		// Tapping the name shows or hides the profile details
		final ViewHolder finalHolder = viewHolder;
		viewHolder.tv_profile_name.setOnClickListener(new OnClickListener() {  
			@Override  
			public void onClick(View v) { 
				// getView never resets this visibility, so a recycled row keeps whatever state its
				// last tap left.
				if(finalHolder.tv_profile_details.getVisibility() == View.VISIBLE) {
					finalHolder.tv_profile_details.setVisibility(View.GONE);
				} else {
					finalHolder.tv_profile_details.setVisibility(View.VISIBLE);
				}
			}  
		}); 
		return convertView;
	}

	private class ViewHolder {
		protected ImageView iv_profile_checkbox;
		protected TextView tv_profile_name;
		protected TextView tv_profile_details;
		protected LinearLayout ll_profile_item;
		protected RelativeLayout bt_profile_checkbox;
	}

	public interface OnSetActiveProfileListener {
		/**
		 * Receives the row position, which indexes the adapter's items list.
		 */
		public void onSetActiveProfile(int profile);
	}
	
	public void setOnSetActiveProfileListener(OnSetActiveProfileListener activeProfileListener) {
		this.mOnSetActiveProfileListener = activeProfileListener;
	}
}
