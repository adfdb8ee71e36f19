/*
 * Binds a list of admin messages to rows that show the message title, a read or unread icon and
 * alternating dark and light backgrounds. The adapter keeps its own reference to the list passed
 * in, and getCount, getItem and getView all read that list directly. setIsRead only flips the flag
 * in memory and does not notify the view, so the icon changes the next time that row is bound.
 */
package com.daltetra.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltetra.android.R;
import com.daltetra.android.model.AdminMessageModel;
import com.daltetra.android.model.MyAdminMessageModel;

import java.util.ArrayList;
import java.util.List;

public class ListViewAdminMsgAdapter extends ArrayAdapter<MyAdminMessageModel> {

    private Context context;
    private LayoutInflater mInflater;
    private MyAdminMessageModel model;
    private AdminMessageModel adminModel;
    public ArrayList<MyAdminMessageModel> items;

    public ListViewAdminMsgAdapter(Context context, int rowResourceId, List<MyAdminMessageModel> items) {
        super(context, rowResourceId, items);
        this.context = context;
        mInflater = LayoutInflater.from(context);
        // The cast requires the caller to pass an ArrayList; any other List implementation throws
        // ClassCastException here.
        this.items = (ArrayList<MyAdminMessageModel>) items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MyAdminMessageModel getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids change whenever the list is reordered or
        // shortened.
        return position;
    }

    public void setIsRead(int pos) {
        items.get(pos).setRead(true);
    }

    @Override
    public View getView(final int position, View currentView, ViewGroup parent) {

        model = items.get(position);

        ViewHolderAdminMsg holder;

        // A recycled row already carries its holder as the tag, so views are looked up only when a
        // row is first inflated.
        if (currentView == null) {
            currentView = mInflater.inflate(R.layout.list_item_admin_msg, null);

            holder = new ViewHolderAdminMsg();

            holder.tv_admin_title = (TextView) currentView
                    .findViewById(R.id.tv_admin_msg_title);

            holder.iv_read = (ImageView) currentView.findViewById(R.id.iv_admin_read);

            currentView.setTag(holder);
        } else {
            holder = (ViewHolderAdminMsg) currentView.getTag();
        }


        adminModel = model.getAdminMessageModel();

        // The icon is set on every bind in both branches, so a recycled row never keeps the
        // previous item's read state.
        if (!model.isRead()) {
            holder.iv_read.setImageDrawable(context.getResources().getDrawable(R.drawable.message_unread));
        } else {
            holder.iv_read.setImageDrawable(context.getResources().getDrawable(R.drawable.message_read));
        }


        // Even positions get the dark selector and odd ones the light one, so rows 0, 2 and 4 are
        // dark and rows 1 and 3 are light.
        if (position % 2 == 0) {
            currentView.setBackgroundResource(R.drawable.lv_item_bg_dark_selector);
        } else {
            currentView.setBackgroundResource(R.drawable.lv_item_bg_lite_selector);
        }

        holder.tv_admin_title.setText(adminModel.getTitle());


        return currentView;
    }

}
