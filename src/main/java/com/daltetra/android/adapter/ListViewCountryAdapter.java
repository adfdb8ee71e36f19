/*
 * Lists countries by name, with a text filter and a first-letter section index for fast scrolling.
 * allItems keeps the full list and subItems the list being shown. Both start as the constructor's
 * list, and each filter result replaces subItems. The letter index is rebuilt from subItems after
 * every filter result, so section positions point into the visible list.
 */
package com.daltetra.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.daltetra.android.R;
import com.daltetra.android.model.CountryModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ListViewCountryAdapter extends ArrayAdapter<CountryModel> implements Filterable, SectionIndexer {


    /**
     * Maps each first character to the position of the first name starting with it in subItems.
     */
    HashMap<String, Integer> alphaIndexer;
    /**
     * The keys of alphaIndexer in sorted order, returned by getSections.
     */
    String[] sections;
    private LayoutInflater mInflater;
    public List<CountryModel> subItems;
    public List<CountryModel> allItems;
    private PTypeFilter filter;

    public ListViewCountryAdapter(Context context, int resource,
                                  List<CountryModel> objects) {
        super(context, resource, objects);
        mInflater = LayoutInflater.from(context);

        this.subItems = objects;
        this.allItems = objects;
        setupSectionIndexer();
    }

    private void setupSectionIndexer() {
        alphaIndexer = new HashMap<String, Integer>();
        int size = subItems.size();
        // iterate backwards so each letter maps to its first position
        for (int i = size - 1; i >= 0; i--) {
            // For Albania, Algeria and Belgium, the backward loop ends with A mapped to 0 and B
            // mapped to 2.
            String element = subItems.get(i).getName();
            if (element != null && element.length() > 0) {
                // Keys are case-sensitive single characters, so a and A form separate sections;
                // null or empty names get no section.
                alphaIndexer.put(element.substring(0, 1), i);
            }
        }
        Set<String> sectionLetters = alphaIndexer.keySet();
        ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
        // String order puts uppercase letters before lowercase ones; a section number is an index
        // into this sorted array.
        Collections.sort(sectionList);
        sections = new String[sectionList.size()];
        sectionList.toArray(sections);
    }

    @Override
    public int getCount() {
        return subItems.size();
    }

    @Override
    public CountryModel getItem(int position) {
        return subItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View currentView, ViewGroup parent) {
        ViewHolder holder;


        if (currentView == null) {
            // The species row layout is reused here for country names.
            currentView = mInflater.inflate(R.layout.lv_item_species, null);

            holder = new ViewHolder();
            holder.tv_species_name = (TextView) currentView
                    .findViewById(R.id.tv_species_name);


            currentView.setTag(holder);
        } else {
            holder = (ViewHolder) currentView.getTag();
        }

        String name = subItems.get(position).getName();

        holder.tv_species_name.setText(name);

        return currentView;
    }

    @Override
    public Filter getFilter() {
        // Created on first use and then reused, so the adapter has at most one filter instance.
        if (filter == null)
            filter = new PTypeFilter();
        return filter;
    }

    @Override
    public int getPositionForSection(int section) {
        String letter = sections[section];
        // section must be within sections. The index refers to the list as currently filtered.
        return alphaIndexer.get(letter);
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    class ViewHolder {
        TextView tv_species_name;
    }

    private class PTypeFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();
            List<CountryModel> list = new ArrayList<CountryModel>();

            // A null or empty constraint restores the full list itself, without copying it.
            if (constraint == null || constraint.toString().length() <= 0) {
                synchronized (allItems) {
                    results.values = allItems;
                    results.count = allItems.size();
                }
            } else {
                // A non-empty search builds a new list and leaves allItems unchanged.
                int size = allItems.size();
                for (int i = 0; i < size; i++) {
                    CountryModel item = allItems.get(i);
                    // This is a case-insensitive substring match, so "ger" matches "Algeria",
                    // "Niger" and "Nigeria". A null name matches no text.
                    if (item.getName() != null && item.getName().toLowerCase().contains(constraint.toString().toLowerCase()))
                        list.add(item);
                }
                results.values = list;
                results.count = list.size();

            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // The cast needs an ArrayList, which includes allItems whenever the constraint is
            // empty. Section indices are rebuilt for the filtered list.
            subItems = (ArrayList<CountryModel>) results.values;
            // Rebuilt before notifying, so the fast-scroll index matches the new rows.
            setupSectionIndexer();
            notifyDataSetChanged();

        }

    }
}
