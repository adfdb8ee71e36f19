/*
 * Binds LanguageModel items to list rows. Each row is inflated once from the layout passed to the
 * constructor, and its name TextView is cached in a ViewHolder kept as the row's tag. Recycled
 * rows reuse that holder and only have their text replaced.
 */
package com.daltetra.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.daltetra.android.R;
import com.daltetra.android.model.LanguageModel;

import java.util.List;

/**
 * Shows each language's name in a row of the given layout (lv_item_species), like
 * ListViewCountryAdapter does for countries.
 */
public class ListViewLanguageAdapter extends ArrayAdapter<LanguageModel> {

    private LayoutInflater mInflater;
    private int resource;

    public ListViewLanguageAdapter(Context context, int resource, List<LanguageModel> objects) {
        super(context, resource, objects);
        mInflater = LayoutInflater.from(context);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View currentView, ViewGroup parent) {
        ViewHolder holder;

        if (currentView == null) {
            // Inflated with no parent, so the root's layout params from the XML are not applied.
            // The layout must contain tv_species_name, or the setText below throws.
            currentView = mInflater.inflate(resource, null);

            holder = new ViewHolder();
            holder.tv_species_name = (TextView) currentView.findViewById(R.id.tv_species_name);

            currentView.setTag(holder);
        } else {
            // A recycled row always carries the holder that was stored when it was first inflated.
            holder = (ViewHolder) currentView.getTag();
        }

        // If getName is null, setText shows an empty row.
        holder.tv_species_name.setText(getItem(position).getName());

        return currentView;
    }

    class ViewHolder {
        TextView tv_species_name;
    }
}
