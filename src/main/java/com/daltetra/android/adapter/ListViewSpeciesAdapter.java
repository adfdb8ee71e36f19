/*
 * Supplies bird species rows to a list view, with text filtering and a first-letter section index
 * for fast scrolling. Two list references are kept: allItems is the full list given at
 * construction, and subItems is the list currently shown, which getCount, getItem and getView read
 * from. The filter builds a new subItems from allItems, then the section index is rebuilt from it
 * and the view is told to refresh. Section lookups rely on alphaIndexer and sections, which always
 * describe the current subItems.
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
import com.daltetra.android.model.SightingBirdModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ListViewSpeciesAdapter extends ArrayAdapter<SightingBirdModel> implements Filterable, SectionIndexer{

	/**
	 * Created on first getFilter call and reused afterwards, so every caller shares one filter.
	 */
	private PTypeFilter filter;
    public List<SightingBirdModel> subItems; 
    public List<SightingBirdModel> allItems; 
    private LayoutInflater mInflater;
    /**
     * Maps a first letter to the lowest position in subItems whose name starts with it.
     */
    private HashMap<String, Integer> alphaIndexer;
    /**
     * The sorted distinct first letters; the index of a letter here is its section number.
     */
    private String[] sections;
	
	public ListViewSpeciesAdapter(Context context, int textViewResourceId, List<SightingBirdModel> subItems) {
		super(context, textViewResourceId, subItems);
		mInflater = LayoutInflater.from(context);		
		this.subItems = subItems;
		this.allItems = subItems;
  	    setupSectionIndexer();    	    
	}
	
	private void setupSectionIndexer(){
		
	    // map each first letter to the first position that starts with it
	    alphaIndexer = new HashMap<String, Integer>();
	    // Walking backwards means the last put for each letter is its lowest index. For example,
	    // with "Auk" at 0 and "Avocet" at 1, "A" maps to 0. An empty name makes substring throw.
	    // The index is rebuilt for the shown list after each filtering.
	    for (int i = subItems.size() - 1; i >= 0; i--) {
	      alphaIndexer.put(subItems.get(i).getName().substring(0, 1), i);
	    }

	    // Sorting the HashMap keys gives sections in alphabetical order, whatever order the map
	    // returns them in.
	    Set<String> sectionLetters = alphaIndexer.keySet();
	    ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
	    Collections.sort(sectionList);
	    sections = new String[sectionList.size()];
	    sectionList.toArray(sections);
  
	}
	
	@Override
	public int getCount() {
	  return subItems.size();
	}
	
	@Override
	public SightingBirdModel getItem(int pos) {
		return subItems.get(pos);
	}
	
	@Override
	public long getItemId(int pos) {
		// Position doubles as id, so ids change whenever filtering changes the shown list.
		return pos;
	}
	
	class ViewHolder {
	  TextView tv_species_name;
	}	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row already carries its ViewHolder as a tag, which avoids a findViewById call
		// on every bind.
		ViewHolder holder = null;
	    
		if (convertView == null) {
	      convertView = mInflater.inflate(R.layout.lv_item_species, null);
	      holder = new ViewHolder();
	      holder.tv_species_name = (TextView) convertView.findViewById(R.id.tv_species_name);
	      convertView.setTag(holder);
	    } else {
	      holder = (ViewHolder) convertView.getTag();
	    }
	    
	    holder.tv_species_name.setText(subItems.get(position).getName());
	    
		return convertView;
	}	

	@Override
	public Filter getFilter(){
	    if (filter == null){
	        filter = new PTypeFilter();
	    }
	    return filter;
	}
	
	private class PTypeFilter extends Filter{ 
		  
	    @Override
	    protected FilterResults performFiltering(CharSequence constraint) {
	        FilterResults filterResults = new FilterResults();
	        ArrayList<SightingBirdModel> tempList=new ArrayList<SightingBirdModel>();
	        //constraint is the text to filter against, allItems is the data set to filter from
	        if(constraint != null && constraint.toString().length() > 0){
	            
	        	//iterate through it and add to tempList each object that matches the filter.
	        	for(int i=0; i<allItems.size(); i++){
	        		
	        		String text = allItems.get(i).getName().toLowerCase();
	        		// Matching is a case-insensitive substring test, and items keep their order
	        		// from allItems; for example the constraint "owl" keeps "Barn Owl" and "Snowy
	        		// Owl".
	        		if(text.contains(constraint.toString().toLowerCase())){
	        			tempList.add(allItems.get(i));
	        		}
	        	}
	        	
	            filterResults.values = tempList;
	            filterResults.count = tempList.size();
	        }else {
	        	
	        	// A null or empty constraint restores the full list as the shown list.
	        	synchronized(allItems){
	        		filterResults.values = allItems;
	        		filterResults.count = allItems.size();
	        	}
	        	
	        }	       
	        return filterResults;
	    }

	    @Override
	    protected void publishResults(CharSequence constraint, FilterResults results) {
	    	
	    	subItems = ((ArrayList<SightingBirdModel>)results.values);
	    	setupSectionIndexer();
	            notifyDataSetChanged();
	    }
	}

	@Override
	public int getPositionForSection(int section) {
		// Converts a section number to a row; with sections ["A","B"] and "B" first at row 4,
		// section 1 returns 4; a section outside the array throws.
		return alphaIndexer.get(sections[section]);
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}
	
}
