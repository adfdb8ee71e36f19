/*
 * Holds the text and icon views of one sighting list row, plus a load-more layout and an int type
 * field.
 */
package com.daltetra.android.adapter;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ViewHolderAlarm {
	
	public TextView tv_sight_region;
	public TextView tv_sight_sub_region;
	public TextView tv_sight_name;
	public TextView tv_sight_rarity;
	public TextView tv_sight_time;
	public TextView tv_sight_sender;
	public ImageView iv_has_image;
	public ImageView iv_has_sound;
	public ImageView iv_indicator;
	/**
	 * Package-private unlike the other fields, so only code in this package can reach it.
	 */
	RelativeLayout rl_loadmore;
	public ImageView iv_read;
	public int type;
}
