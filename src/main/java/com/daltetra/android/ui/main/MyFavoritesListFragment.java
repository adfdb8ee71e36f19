/*
 * Shows the user's favorite sightings in a list backed by the local "sighting" table. On the first
 * view creation, a background task fetches favorites from the server and parses the JSON reply. It
 * inserts sightings with new ids and updates those already stored, then reads the rows back from
 * the table. onPostExecute hands those rows to items, and generateList wraps them in an adapter.
 * In any other case, including while a load is still running, generateList binds whatever is
 * available, re-reading the table when needed. Tapping a row looks up its row id and opens a
 * detail fragment with paging disabled and a from-date of today's local midnight converted to UTC.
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
import com.daltetra.android.adapter.ListViewFavoritesAdapter;
import com.daltetra.android.database.SightingTableManager;
import com.daltetra.android.http.APIConnector;
import com.daltetra.android.model.DateTimeModel;
import com.daltetra.android.model.MySightingModel;
import com.daltetra.android.model.SightingMessageModel;
import com.daltetra.android.model.SightingModel;
import com.daltetra.android.widget.LogoutHelper;
import com.daltetra.android.widget.SystemUiHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

@SuppressWarnings({"ALL", "ConstantConditions"})
public class MyFavoritesListFragment extends Fragment
{
	// These argument keys are read by the detail fragment; OpenIntentView writes tag, rowId, total
	// and disablePage.
	public static final String BUNDLE_KEY_TAG         = "tag";
	public static final String BUNDLE_KEY_ROWID       = "rowId";
	public static final String BUNDLE_KEY_POSITION    = "position";
	public static final String BUNDLE_KEY_DISABLE_PAGE= "disablePage";
	public static final String BUNDLE_KEY_TOTAL       = "rowtotal";
	private static final String BUNDLE_KEY_ISFIRSTTIME= "isfirsttime";

	// Start of the current local day, expressed in UTC, recomputed on every row tap.
	private DateTimeModel today_Midnight;
	private SightingTableManager tm;
	// Size of items at tap time, passed to the detail fragment as its total.
	private int rowCount;
	// True while the load task runs, which stops onCreateView from starting a second load;
	// generateList clears it when it finishes.
	private boolean isLoading = false;

	// Rows being shown. Loads and rebuilds replace this list rather than merging into it, so a new
	// adapter is built each time it changes.
	private ArrayList<MySightingModel> items = new ArrayList<>();
	private ListView listView;
	private ListViewFavoritesAdapter mListAdapter;
	private TaskLoadSightingFavorites task;
	private TextView tv_empty_text;

	public MyFavoritesListFragment(){}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SystemUiHelper.SetSystemUiFlags(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.listfragment_favorites_layout, container, false);

		tv_empty_text = v.findViewById(R.id.tv_empty_text);

		listView = v.findViewById(R.id.lv_favorites);
		listView.setEmptyView(tv_empty_text);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				MySightingModel sighting = mListAdapter.getItem(position);
				// Uses its own manager, so a tap works even while the tm field is still null.
				SightingTableManager tm = new SightingTableManager(getContext(), "sighting");
				// Maps the tapped sighting to its row id in the table; the detail fragment
				// receives it as rowId.
				int rowId = tm.getRowIdForFavoriteBySightingModel(sighting.getBirdSighting());
				OpenIntentView(rowId, position);
			}
		});


		// Starts a network load only when nothing is shown and no load is running.
		if (items == null || (items.size() == 0 && !isLoading)) {
			task = new TaskLoadSightingFavorites();
			task.execute();
		} else {
			generateList();
		}
		return v;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {

		outState.putBoolean(BUNDLE_KEY_ISFIRSTTIME, false);

		super.onSaveInstanceState(outState);
	}



	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}


	// With rows and no usable adapter, items is wrapped as is. With a populated adapter, or with
	// no rows at all, items is re-read from the table and a new adapter is set. Every path ends by
	// clearing isLoading.
	private void generateList()
	{
		if (items != null && items.size()!=0 )
		{
			if (mListAdapter == null || mListAdapter.isEmpty())
			{
				mListAdapter = new ListViewFavoritesAdapter(getActivity(), R.layout.list_item_sight, items);
				listView.setAdapter(mListAdapter);
			}
			else
			{
				// Empties the list the old adapter holds before items points at a fresh list read
				// from the table.
				items.clear();
				if (tm == null) {
					tm = new SightingTableManager(getActivity(), "sighting");
				}
				items = tm.getAllLiteMySightingRows(true);
				mListAdapter = new ListViewFavoritesAdapter(getActivity(), R.layout.list_item_sight, items);
				listView.setAdapter(mListAdapter);
				mListAdapter.notifyDataSetChanged();
			}
		}
		else
		{
			if (tm == null) {
				tm = new SightingTableManager(getActivity(), "sighting");
			}
			items = tm.getAllLiteMySightingRows(true);
			mListAdapter = new ListViewFavoritesAdapter(getActivity(), R.layout.list_item_sight, items);
			listView.setAdapter(mListAdapter);
			mListAdapter.notifyDataSetChanged();
		}
		isLoading = false;
	}


	private void OpenIntentView(int rowId, int position)
	{
		rowCount = items.size();
		// Must run before the bundle is filled, because fromdate reads today_Midnight.
		setDateTimeModelsLocal();

		Bundle args = new Bundle();
		args.putInt(BUNDLE_KEY_TAG, 3);
		args.putInt(BUNDLE_KEY_ROWID, rowId);
		args.putInt(BUNDLE_KEY_TOTAL, rowCount);
		args.putBoolean(BUNDLE_KEY_DISABLE_PAGE, true);
		args.putLong("fromdate", today_Midnight.getUnixTime());
		args.putLong("todate", -1L);

		SightDetailFragment sightDetailFragment = new SightDetailFragment();
		sightDetailFragment.setArguments(args);
		((MainFragmentActivity) getActivity()).openSightDetailFragment(sightDetailFragment, MainFragmentActivity.FRAGMENT_TAG_SIGHTING_DETAIL);
	}



	// MONTH is zero-based, so 1 is added (March gives 2, then 3). The result is midnight of the
	// local date, passed through getUTCDateTime.
	private void setDateTimeModelsLocal()
	{
		Calendar today = Calendar.getInstance();
		int yyyy = today.get(Calendar.YEAR);
		int MM = today.get(Calendar.MONTH) + 1;
		int dd = today.get(Calendar.DAY_OF_MONTH);

		today_Midnight = new DateTimeModel(yyyy, MM, dd, 0, 0, 0, 0).getUTCDateTime();
	}



	// onPreExecute and onPostExecute run on the UI thread and doInBackground runs on a worker.
	// The rows are read on the worker and handed to items in onPostExecute, on the UI thread.
	private class TaskLoadSightingFavorites extends AsyncTask<Void, Void, Integer>
	{
		/**
		 * Filled on the worker thread and published to items only in onPostExecute.
		 */
		private ArrayList<MySightingModel> rows;

		@Override
		protected void onPreExecute()
		{
			isLoading = true;
			// Creates tm on the UI thread before the worker uses it.
			if (tm == null && getActivity() != null) {
				tm = new SightingTableManager(getActivity(), "sighting");
			}
		}


		@Override
		protected Integer doInBackground(Void... voids)
		{
			// If the request throws, response stays an empty string; JSONObject cannot parse that,
			// so parseResponse returns -1 and the table is still read.
			String response = "";
			try {
				response = APIConnector.GetSightingFavorites();
			} catch (Exception e)
			{
			}

			int result = 0;
			if (!isCancelled()) {
				result = parseResponse(response);
				rows = tm.getAllLiteMySightingRows(true);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the UI thread, so items is replaced before generateList reads it;
			// generateList is skipped once the fragment has no activity.
			items = rows;
			if (getActivity() != null)
				generateList();
		}
	}


	// Returns the item count for a data reply, for example 4 for a Data array of 4 entries. Error
	// replies, logout, unknown types and any exception return -1.
	private int parseResponse(String response)
	{
		int totalResult = -1;

		try
		{
			JSONObject json = new JSONObject(new String(response.getBytes(), "UTF-8"));
			int msgType = json.optInt("Type");

			// Message types: 0 = error, 1 = data, 3 = session must be logged out
			switch (msgType)
			{
				case 0:
					String errorMsg = json.optString("Data");
					if (errorMsg != null && errorMsg.length() > 0)
					{
					}
					break;

				case 1:
					Type listType = new TypeToken<List<SightingMessageModel>>() {}.getType();
					// opt("Data") returns null when the field is missing, so toString throws here;
					// the catch then leaves the result at -1.
					List<SightingMessageModel> tmpList = new Gson().fromJson(json.opt("Data").toString(), listType);

					// An empty array writes nothing and returns 0, not -1.
					if (tmpList.size() > 0) {
						updateListToDB(tmpList);
					}

					totalResult = tmpList.size();
					break;

				case 3:
					// Runs on the worker thread, because parseResponse is called from
					// doInBackground.
					LogoutHelper.ForceLogout(getActivity());
					break;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return totalResult;
	}


	// Splits sightings by whether their id is already in the table: known ids go to one update
	// batch and new ids to one insert batch, so a favorite seen again is not inserted twice.
	private void updateListToDB(List<SightingMessageModel> list)
	{
		List<SightingModel> addList = new ArrayList<>();
		List<SightingModel> updateList = new ArrayList<>();

		if (tm == null) {
			tm = new SightingTableManager(getContext(), "sighting");
		}

		for (SightingMessageModel messageModel : list)
		{
			SightingModel sighting = messageModel.getBirdSighting();

			if (tm.isSightingExist(sighting.getId())) {
				updateList.add(sighting);
			} else {
				addList.add(sighting);
			}
		}

		tm.addRowBatch(addList, true);
		tm.updateRowBatch(updateList);
	}


}
