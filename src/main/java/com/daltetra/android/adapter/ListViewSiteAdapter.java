/*
 * Shows sites as one-line rows, filters them by name as the user types, and supports fast
 * scrolling by first letter. allItems holds the full list passed in, while subItems holds what is
 * currently shown. A published filter result replaces subItems, rebuilds the section index from it
 * and refreshes the list. Each section letter maps to the lowest position in subItems whose name
 * starts with it, with empty or null names counted as "Site".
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
import com.daltetra.android.model.SiteModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ListViewSiteAdapter extends ArrayAdapter<SiteModel> implements Filterable,  SectionIndexer {

	private LayoutInflater mInflater;
	public List<SiteModel> subItems;
	private PTypeFilter filter;
	public List<SiteModel> allItems;
	/**
	 * Sorted distinct first letters; entry i is section i.
	 */
	private String[] sections;
	/**
	 * First letter to lowest position in subItems; rebuilt whenever subItems changes.
	 */
	private HashMap<String, Integer> alphaIndexer;

	public ListViewSiteAdapter(Context context, int textViewResourceId, List<SiteModel> items) {
		super(context, textViewResourceId, items);
		mInflater = LayoutInflater.from(context);
		this.subItems = items;
		this.allItems = items;
		setupSectionIndexer();
	}

	private void setupSectionIndexer() {
		alphaIndexer = new HashMap<String, Integer>();
		// Loop backward so each first letter maps to the lowest position starting with it
		for (int i = this.subItems.size() - 1; i >= 0; i--) {
			String ch = this.subItems.get(i).getName();
			if(ch == null || ch.length() == 0) {
				ch = "Site";
			}
			// The first character keeps its case, so "m" and "M" become separate sections, and the
			// String sort places capitals first.
			ch = ch.substring(0, 1);
			alphaIndexer.put(ch, i);
		}

		Set<String> sectionLetters = alphaIndexer.keySet();

		// create a list from the set to sort
		ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);

		// Example: names Moor, Cove, Marsh give the map C→1, M→0 and sections [C, M], so section 1
		// jumps to position 0.
		Collections.sort(sectionList);

		sections = new String[sectionList.size()];

		sectionList.toArray(sections);
	}


	@Override
	public int getCount() {
		return subItems.size();
	}

	@Override
	public SiteModel getItem(int position) {
		return subItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.lv_item_species, null);
			viewHolder = new ViewHolder();
			viewHolder.tv_species_name = (TextView) convertView.findViewById(R.id.tv_species_name);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		String siteName = subItems.get(position).getName();
		
		if(siteName == null || siteName.length() == 0) {
			// The same placeholder the section index uses, so the shown text and its section
			// letter agree.
			siteName = "Site";
		}
		
		viewHolder.tv_species_name.setText(siteName);
		return convertView;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new PTypeFilter();
		}
		return filter;
	}

	class ViewHolder {
		TextView tv_species_name;
	}

	private class PTypeFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			FilterResults result = new FilterResults();
			List<SiteModel> list = new ArrayList<SiteModel>();
			if (constraint != null && constraint.toString().length() > 0) {

				int count = allItems.size();
				for (int i = 0; i < count; i++) {
					SiteModel site = allItems.get(i);
					String name = allItems.get(i).getName();
					// Matching is a case-insensitive substring test. A null name matches no text.
					if (name != null && name.toLowerCase().contains(constraint.toString().toLowerCase()))
						list.add(site);
				}
				result.values = list;
				result.count = list.size();
				
			} else {
				// Locks on allItems while reading it.
				synchronized (allItems) {
					result.values = allItems;
					result.count = allItems.size();
				}
			}
			return result;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Runs on the UI thread. The cast needs an ArrayList; a filtered result always is one,
			// and an empty constraint hands back allItems itself.
			subItems = (ArrayList<SiteModel>) results.values;
			setupSectionIndexer();
			notifyDataSetChanged();

		}

	}

	@Override
	public int getPositionForSection(int section) {
		// section must lie within 0 to sections.length - 1; every letter in sections is also a key
		// of alphaIndexer, since both come from the same loop.
		String letter = sections[section];
		return alphaIndexer.get(letter);
	}

	@Override
	public int getSectionForPosition(int arg0) {
		return 0;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}
}
