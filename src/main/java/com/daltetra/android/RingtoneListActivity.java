/*
 * Lists sound entries so the user can preview one and pick it as the notification sound. onCreate
 * reads the "soundSetting" extra into strBundle and, below Android O, starts TaskLoadRingtones,
 * which loads RingtoneObject entries off the UI thread and installs a ListViewRingtoneAdapter on
 * the list. Tapping a row's checkbox goes to ChangeNotificationSound, which stores that entry's
 * URI when strBundle is "notification_sound" and then redraws the list. Tapping the name or the
 * row plays a preview through the adapter's single MediaPlayer. getView marks a row as selected
 * when its URI string equals the stored one, and onDestroy releases any player still held.
 */
package com.daltetra.android;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltetra.android.listener.BackListener;
import com.daltetra.android.model.RingtoneObject;
import com.daltetra.android.utils.PreferencesUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Screen that hosts the sound list; adapter stays null until the load task finds at least one
 * entry.
 */
public class RingtoneListActivity extends Activity {
    /** List view of selecting one of sound set. */
    private ListView listview = null;
    /** List view's adapter for ringtone setting. */
    private ListViewRingtoneAdapter adapter;
    /** Sound setting string passed in the intent extras. */
    private String strBundle = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_species);

        // Settings of the top bar
        RelativeLayout layout_search_bar = (RelativeLayout) findViewById(R.id.layout_search_bar);
        layout_search_bar.setVisibility(View.GONE);

        FrameLayout bt_button_back = (FrameLayout) findViewById(R.id.bt_button_back);
        bt_button_back.setOnClickListener(new BackListener(this));

        // Loads sound list.
        listview = (ListView) findViewById(R.id.lv_species);
        listview.setEmptyView(findViewById(R.id.empty_view_layout));

        // The activity must be started with extras carrying "soundSetting": strBundle is later
        // compared with equals, so a null value would fail in getView and on checkbox taps.
        Bundle bundle = getIntent().getExtras();
        strBundle = bundle.getString("soundSetting");

        // Only below Android O is a load task started; otherwise no adapter is set and the list
        // keeps showing its empty view.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            TaskLoadRingtones task = new TaskLoadRingtones(this);
            task.execute();
        }
    }

    /**
     * Runs safely when no list was ever loaded, because adapter is checked for null before its
     * player is touched.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // A preview still playing ends with the screen.
        if (adapter != null && adapter.md != null) {
            adapter.md.release();
            adapter.md = null;
        }
    }

    /**
     * Adapter that draws each sound row and doubles as the click handler that plays previews,
     * while ChangeNotificationSound handles selection.
     */
    private class ListViewRingtoneAdapter extends ArrayAdapter<RingtoneObject> implements View.OnClickListener {
        private Context context;
        private RingtoneObject model;
        private ChangeNotificationSound changer;

        /**
         * The one preview player shared by every row; onClick replaces it and onDestroy releases
         * it.
         */
        private MediaPlayer md=null;

        private LayoutInflater mInflater;
        private ArrayList<RingtoneObject> items;

        public ListViewRingtoneAdapter(Context context, int layout,
                                       RingtoneObject[] obj) {
            super(context, layout, obj);
            this.context = context;
            mInflater = LayoutInflater.from(context);
            // Kept as a separate list so getCount and getItem read from items rather than from the
            // array given to super.
            items = new ArrayList<RingtoneObject>(Arrays.asList(obj));
            this.changer = new ChangeNotificationSound(this.context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public RingtoneObject getItem(int i) {
            return items.get(i);
        }

        /**
         * Rows are recycled through ViewHolder, so every per-row state (background, checkbox
         * image, tags, listeners) is set again on each call, whether the view is new or reused.
         */
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolder holder;

            if (view == null) {
                view = mInflater.inflate(R.layout.lv_icon_text_expanded_profile, null);

                holder = new ViewHolder();

                holder.iv_profile_checkbox = (ImageView) view.findViewById(R.id.iv_profile_checkbox);
                holder.tv_profile_name = (TextView) view.findViewById(R.id.tv_profile_name);
                holder.ll_profile_item = (LinearLayout) view.findViewById(R.id.ll_profile_item);
                holder.bt_profile_checkbox = (RelativeLayout) view.findViewById(R.id.bt_profile_checkbox);

                view.setTag(holder);
            }
            else {
                holder = (ViewHolder) view.getTag();
            }
            // Stored in a field shared across calls; it only holds the row currently being drawn.
            this.model = this.items.get(position);

            // Rows alternate colours by position parity: position 0 uses profile_item_bg_2,
            // position 1 uses profile_item_bg_1, position 2 uses bg_2 again.
            if (position % 2 == 0) {
                holder.ll_profile_item.setBackgroundColor(context.getResources().getColor(R.color.profile_item_bg_2));
            }
            else {
                holder.ll_profile_item.setBackgroundColor(context.getResources().getColor(R.color.profile_item_bg_1));
            }

            // Stays empty unless the screen edits the notification sound, so then no row is shown
            // as selected.
            String strUri = "";

            if(strBundle.equals("notification_sound")) {
                PreferencesUtils prefer = new PreferencesUtils(context);
                strUri = prefer.getNotificationSoundFromSharedPreferences();
            }

            // The stored preference is read again for every row, so a save followed by
            // notifyDataSetChanged moves the checkmark to the newly chosen row.
            if(this.model.uri.toString().equals(strUri)) {
                // Images and layouts are set to the view.
                holder.iv_profile_checkbox.setImageDrawable(context.getResources().getDrawable(R.drawable.cb_selected));
            }
            else {
                // Images and layouts are set to the view.
                holder.iv_profile_checkbox.setImageDrawable(context.getResources().getDrawable(R.drawable.cb_deselected));
            }

            holder.tv_profile_name.setText(this.model.toString());

            // Set a tag for click events.
            holder.iv_profile_checkbox.setTag(position);
            // Each clickable view carries its row position, because recycled views are reused for
            // other rows and the listeners read the position back from the tag.
            holder.bt_profile_checkbox.setTag(position);
            holder.tv_profile_name.setTag(position);
            holder.ll_profile_item.setTag(position);

            // The checkbox selects the ringtone; the name and the row play it.
            holder.iv_profile_checkbox.setOnClickListener(changer);
            holder.bt_profile_checkbox.setOnClickListener(changer);
            holder.tv_profile_name.setOnClickListener(this);
            holder.ll_profile_item.setOnClickListener(this);

            return view;
        }

        /**
         * Stops and frees any earlier preview before making a new one, so at most one sound plays
         * at a time.
         */
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            if(this.md !=null) { // A player already exists.
                if(this.md.isPlaying()) { // If it is playing, stop it.
                    this.md.stop();
                }
                this.md.release();
                this.md = null;
            }

            // Looks up the item through the outer adapter field, which refers to this same adapter
            // once the load task has set it.
            this.md = MediaPlayer.create(this.context, adapter.getItem(position).uri);
            this.md.start(); // Start playing the selected sound.
        }

        // For ringtone setting switching.
        private class ChangeNotificationSound implements View.OnClickListener {
            private Context context;

            public ChangeNotificationSound(Context context) {
                this.context = context;
            }

            /**
             * Saves the tapped row's URI string as the notification sound and then asks the list
             * to redraw so the checkmarks follow the new choice.
             */
            @Override
            public void onClick(View view) {
                // The tag was set as an Integer in getView and is unboxed here.
                int position = (int) view.getTag();
                RingtoneObject model = adapter.getItem(position);
                String selectedSound = model.uri.toString();

                if(strBundle.equals("notification_sound")) {
                    PreferencesUtils prefer = new PreferencesUtils(context);
                    // Stores ringtone setting.
                    prefer.saveNotificationSoundInSharedPreferences(selectedSound);
                }

                // Redraw runs even when nothing was saved, which leaves the checkmarks unchanged.
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Caches the four row views that getView looks up once per inflated layout.
         */
        private class ViewHolder {
            protected ImageView iv_profile_checkbox;
            protected RelativeLayout bt_profile_checkbox;
            protected LinearLayout ll_profile_item;
            protected TextView tv_profile_name;
        }
    }

    /**
     * Builds the list off the UI thread, then installs the adapter on the UI thread.
     */
    private class TaskLoadRingtones extends AsyncTask<Void, Void, RingtoneObject[]> {
        public TaskLoadRingtones(Context context) {
            super();

            this.context = context;
        }

        protected RingtoneObject[] doInBackground(Void... params) {
            // Reads this.context, which the constructor sets before execute is called.
            return RingtoneObject.getAlarms(this.context);
        }

        protected void onPostExecute(RingtoneObject[] result) {
            // An empty result leaves adapter null and the list on its empty view.
            if (result.length > 0) {
                adapter = new ListViewRingtoneAdapter(this.context, R.layout.lv_icon_text_expanded_profile, result);

                listview.setAdapter(adapter);
            }
        }

        protected void onPreExecute() {}

        private Context context;
    }
}
