/*
 * Binds sighting reports to list rows, tracks which of them the user has read and supports paging
 * at the bottom of the list. Read state is looked up in ReadTableManager by the sighting id
 * together with its mobile-updated Unix time. The lookup runs when an item is added, when a row is
 * bound and when the count is recalculated. Marking an item read writes the same key to that table
 * and then updates unreadCount. When the last row is shown and isEnd is false, that row shows a
 * load-more view and the OnReachEndListener is told to fetch more.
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
import com.daltetra.android.database.ReadTableManager;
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

public class ListViewAlarmAdapter extends ArrayAdapter<MySightingModel> {

    /**
     * Implemented by the owner to load the next page; getView decides when it fires.
     */
    public interface OnReachEndListener {
        public void onReachEnd();
    }

    /**
     * Row colours from R.array.listColors, cycled by position.
     */
    private TypedArray listColors;

    private Context context;
    private LayoutInflater mInflater;
    private MySightingModel model;
    private SightingModel sightingModel;
    public ArrayList<MySightingModel> items;
    private ReadTableManager readManager;
    private int whichList;
    /**
     * Cached number of unread items, kept in step by add, setIsRead, clearItems,
     * calculateUnreadCount and setAllAsRead.
     */
    private int unreadCount = 0;
    /**
     * Set through setIsEnd once the owner has no more pages; while true, the load-more view stays
     * hidden and the listener is not called.
     */
    private boolean isEnd = false;
    private OnReachEndListener mOnReachEndListener;

    public ListViewAlarmAdapter(Context context, int rowResourceId, ArrayList<MySightingModel> items, int whichList) {
        super(context, rowResourceId, items);
        listColors = context.getResources().obtainTypedArray(R.array.listColors);
        this.whichList = whichList;
        this.context = context;
        mInflater = LayoutInflater.from(context);
        this.items = items;
        readManager = new ReadTableManager(context);
        // Fills every item's read flag from the table before the first bind and sets unreadCount.
        calculateUnreadCount();
    }

    @Override
    public void add(MySightingModel item) {
        // ArrayAdapter keeps the list given to its constructor, so super.add also appends to
        // items; the new item's read state is then looked up and counted.
        super.add(item);
        SightingModel sightingModel = item.getBirdSighting();
        boolean isRead = readManager.isRead(sightingModel.getId(), sightingModel.getMobileUpdatedDate().getUnixTime());
        item.setRead(isRead);
        if (!item.isRead()) {
            unreadCount++;
        }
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
        return position;
    }

    public boolean getIsRead(int pos) {
        return items.get(pos).isRead();
    }

    /**
     * Only an unread item is written to the table, so repeat calls do nothing. The count is then
     * rebuilt from the table for all items rather than decremented. The view is not notified, so
     * the icon changes on the next bind.
     */
    public void setIsRead(int pos) {
        if (!getIsRead(pos)) {
            items.get(pos).setRead(true);
            SightingModel sightingModel = items.get(pos).getBirdSighting();
            readManager.addRead(sightingModel.getId(), sightingModel.getMobileUpdatedDate().getUnixTime());
            calculateUnreadCount();
        }
    }

    /**
     * Empties the shared list and zeroes the count without notifying the view; isEnd keeps its
     * current value.
     */
    public void clearItems() {
        items.clear();
        unreadCount = 0;
    }

    @Override
    public View getView(final int position, View currentView, ViewGroup parent) {

        model = items.get(position);
        sightingModel = model.getBirdSighting();
        // Read state is refreshed from the table on every bind, so marks written through other
        // adapters show when the row is redrawn.
        boolean isRead = readManager.isRead(sightingModel.getId(), sightingModel.getMobileUpdatedDate().getUnixTime());
        model.setRead(isRead);

        // With four colours, for example, position 6 uses colour 6 % 4 = 2.
        int colorPos = position % listColors.length();

        ViewHolderAlarm holder;

        if (currentView == null) {
            currentView = mInflater.inflate(R.layout.list_item_sight, null);

            holder = new ViewHolderAlarm();

            holder.iv_indicator = (ImageView) currentView
                    .findViewById(R.id.iv_indicator);

            holder.tv_sight_rarity = (TextView) currentView
                    .findViewById(R.id.tv_sight_rarity);

            holder.tv_sight_name = (TextView) currentView
                    .findViewById(R.id.tv_sight_name);

            holder.tv_sight_sender = (TextView) currentView
                    .findViewById(R.id.tv_sight_sender);

            holder.tv_sight_sub_region = (TextView) currentView
                    .findViewById(R.id.tv_sight_sub_region);

            holder.tv_sight_region = (TextView) currentView
                    .findViewById(R.id.tv_sight_region);

            holder.tv_sight_time = (TextView) currentView
                    .findViewById(R.id.tv_sight_time);

            holder.iv_read = (ImageView) currentView.findViewById(R.id.iv_read);

            holder.iv_has_image = (ImageView) currentView.findViewById(R.id.iv_has_image);

            holder.iv_has_sound = (ImageView) currentView.findViewById(R.id.iv_has_sound);

            holder.rl_loadmore = (RelativeLayout) currentView.findViewById(R.id.rl_loadmore);

            currentView.setTag(holder);

            // Called only for freshly inflated rows, not when a row is recycled.
            MyUtils.fixTextSize(currentView, 1);
        } else {
            holder = (ViewHolderAlarm) currentView.getTag();
        }


        sightingModel = model.getBirdSighting();


        //set listView item background colour
        currentView.setBackgroundColor(listColors.getColor(colorPos, 0));


        int trustworthy = sightingModel.getTrustworthy();
        int circumstance = sightingModel.getCircumstance();

        //set indicator icon
        holder.iv_indicator.setImageDrawable(context.getResources().getDrawable(EnumUtils.getIndicatorId(trustworthy, circumstance)));

        //set rare type
        holder.tv_sight_rarity.setVisibility(View.VISIBLE);
        // Joining with an empty string turns a null rarity name into the text null instead of
        // throwing.
        holder.tv_sight_rarity.setText("" + sightingModel.getBird().getRarityName());

        //bird name
        String birdName = sightingModel.getBird().getName();
        // The name may be missing or hold the literal text null in any case; either way the
        // international name is shown instead.
        if (birdName != null && !birdName.equalsIgnoreCase("null"))
            holder.tv_sight_name.setText(birdName);
        else {
            holder.tv_sight_name.setText(sightingModel.getBird().getInternationalName());
        }

        //get sender
        SightingUserModel sender = sightingModel.getReporter();
        if (sender != null) {
            holder.tv_sight_sender.setVisibility(View.VISIBLE);
            holder.tv_sight_sender.setText(sender.getName());
        } else {
            holder.tv_sight_sender.setVisibility(View.GONE);
        }


        holder.tv_sight_region.setText(sightingModel.getRegion());
        if (sightingModel.getSubRegion() != null) {
            holder.tv_sight_sub_region.setVisibility(View.VISIBLE);
            holder.tv_sight_sub_region.setText(sightingModel.getSubRegion());
        } else {
            holder.tv_sight_sub_region.setVisibility(View.GONE);
        }


        // The reported date sets both which day it falls on and the format used; see
        // getDateTimeText.
        holder.tv_sight_time.setText(getDateTimeText(sightingModel.getMobileReportedDate()));


        //set whether or not the message is read with an icon
        if (model.isRead()) {
            holder.iv_read.setVisibility(View.INVISIBLE);
        } else {
            holder.iv_read.setVisibility(View.VISIBLE);
        }

        holder.iv_has_image.setVisibility(sightingModel.isHasImages() ? View.VISIBLE : View.INVISIBLE);
        holder.iv_has_sound.setVisibility(sightingModel.isHasSound() ? View.VISIBLE : View.INVISIBLE);

        // The listener fires each time the last row is bound while isEnd is false, including
        // redraws caused by scrolling, so it can be called more than once for the same page.
        if (position == getCount() - 1 && !isEnd) {
            holder.rl_loadmore.setVisibility(View.VISIBLE);
            if (mOnReachEndListener != null) {
                mOnReachEndListener.onReachEnd();
            }
        } else {
            holder.rl_loadmore.setVisibility(View.GONE);
        }

        return currentView;
    }

    /**
     * Midnight today in the device's default time zone is the cut-off. A report at 23:00 yesterday
     * falls before it and gets the short form; one at 00:30 today does not.
     */
    private String getDateTimeText(DateTimeModel reportedDate) {
        // dates before today use the short version of the time text
        Date targetDate = reportedDate.getUTCDateTime().getDate();
        Calendar today = new GregorianCalendar();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        boolean shouldUseShortVersionOfTime = targetDate.before(today.getTime());
        return reportedDate.toShortTime(shouldUseShortVersionOfTime);
    }

    /**
     * Recomputes the count from the table for every item, rewriting each read flag as it goes, and
     * returns the new count. With three items of which one is found in the table, it returns 2.
     */
    public int calculateUnreadCount() {
        int unread = 0;
        for (MySightingModel item : items) {
            SightingModel sightingModel = item.getBirdSighting();
            boolean isRead = readManager.isRead(sightingModel.getId(), sightingModel.getMobileUpdatedDate().getUnixTime());
            item.setRead(isRead);
            if (!item.isRead()) {
                unread++;
            }
        }
        unreadCount = unread;
        return unreadCount;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setAllAsRead() {
        for (MySightingModel item : items) {
            if (!item.isRead()) {
                item.setRead(true);
                SightingModel sightingModel = item.getBirdSighting();
                readManager.addRead(sightingModel.getId(), sightingModel.getMobileUpdatedDate().getUnixTime());
                // The flag is read back from the table after writing, so the item shows what the
                // table holds.
                item.setRead(readManager.isRead(sightingModel.getId(), sightingModel.getMobileUpdatedDate().getUnixTime()));
            }
        }
        // Zeroed directly rather than recounted, and the rows are then redrawn.
        unreadCount = 0;
        notifyDataSetChanged();
    }


    public void setOnReachEndListener(OnReachEndListener listener) {
        this.mOnReachEndListener = listener;
    }

    public void setIsEnd(boolean isEnd) {
        this.isEnd = isEnd;
    }


}
