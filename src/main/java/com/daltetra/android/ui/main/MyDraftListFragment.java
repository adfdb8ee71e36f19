/*
 * Lists saved draft sightings from the "sighting_draft" table, loaded off the main thread by an
 * AsyncTask that opens the table manager on first use. Results are kept in items, so when the view
 * is recreated while the fragment instance survives, the list is rebuilt without a new query.
 * Tapping a row opens SightingEditFragment with that row id and isDraft true through the host
 * activity.
 */
package com.daltetra.android.ui.main;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.daltetra.android.R;
import com.daltetra.android.adapter.ListViewDraftAdapter;
import com.daltetra.android.database.SightingTableManager;
import com.daltetra.android.model.MySightingModel;
import com.daltetra.android.widget.SystemUiHelper;

import java.util.ArrayList;

public class MyDraftListFragment extends Fragment {

	private static final String BUNDLE_KEY_ISFIRSTTIME = "isfirsttime";

	private SightingTableManager tm;

	private ArrayList<MySightingModel> items = new ArrayList<>();

	private ListView listView;
	private TextView tv_empty_text;

	private ListViewDraftAdapter mListAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    SystemUiHelper.SetSystemUiFlags(getActivity());
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
	    View rootView = inflater.inflate(R.layout.listfragment_draft_layout, container, false);
	    
	    tv_empty_text= rootView.findViewById(R.id.tv_empty_text);

		listView = rootView.findViewById(R.id.lv_draft);
		// The empty text shows while the list has no adapter or an empty one, which covers the
		// case where generateList sets none.
		listView.setEmptyView(tv_empty_text);

	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
		
    			MySightingModel sighting = mListAdapter.getItem(position);
	    		
				OpenIntentView(sighting.getRowId());
	    	}
	    });
	    
	    return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// An empty earlier result counts as not loaded, so drafts are queried again on each view
		// creation until some exist.
		if(items == null || items.size() == 0)
		{
			new TaskLoadAllRows().execute();
		}
		else
		{
			generateList();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    outState.putBoolean(BUNDLE_KEY_ISFIRSTTIME, false);

	    super.onSaveInstanceState(outState);
	}

    @Override
    public void onDestroy() {
        
    	super.onDestroy();
    }


	private void generateList()
	{			
		// getActivity can be null when the load finishes after the fragment detached; then no
		// adapter is set.
		if(items != null && items.size() != 0 && getActivity() != null)
		{
			mListAdapter = new ListViewDraftAdapter(getActivity(), R.layout.list_item_sight, items);
	        listView.setAdapter(mListAdapter);
	    }
	}
	
	private void OpenIntentView(int item_row_id) {
			
		Bundle args = new Bundle();
		args.putInt("rowid", item_row_id);
		args.putBoolean("isDraft", true);
		args.putBoolean("isedit", false);

		Fragment newEditFragment = new SightingEditFragment();
		newEditFragment.setArguments(args);
		
		((MainFragmentActivity) getActivity()).openSightingEditFragment(newEditFragment, MainFragmentActivity.FRAGMENT_TAG_SIGHTING_EDIT);
	
	}
	
	
	private class TaskLoadAllRows extends AsyncTask<Void, Void, ArrayList<MySightingModel>> {

		@Override
		protected void onPreExecute() {
			// Created on the main thread before the background query and reused by later loads.
			if(tm == null)
			{
				tm = new SightingTableManager(getActivity(), "sighting_draft");
			}
		}

		@Override
		protected ArrayList<MySightingModel> doInBackground(Void... params) {
			// Runs on a background thread; the rows are read from the draft table.
			return tm.getAllLiteMySightingRows();
		}

		@Override
		protected void onPostExecute(ArrayList<MySightingModel> result)
		{
			// Replaces any earlier list, then builds the adapter on the main thread.
			items = result;
			generateList();
		}

	}
}
