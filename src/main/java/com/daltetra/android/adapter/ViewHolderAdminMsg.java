/*
 * Holds the title text and read icon views of one admin-message list row.
 */
package com.daltetra.android.adapter;

import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolderAdminMsg {

	public TextView tv_admin_title;
	public ImageView iv_read;
}
