/*
 * Lists the user's own sightings from the local "mysighting" table, syncing with the server in
 * requests of 15. When the activity is created with no items, TaskLoadMySightings requests either
 * the first page (empty table) or an update bounded by the table's stored update date. It stores
 * the reply and reads every row back into items. When the adapter reports the end of the list,
 * TaskLoadMySightingsMore requests rows starting one second before the table's last item date and
 * inserts the new ones. It re-reads the table into resultItems, which generateList copies into
 * items. isLoading prevents overlapping page loads, and isReachEnd, set by a short or empty page,
 * is passed to the adapter. Tapping a row opens the edit screen for its row id.
 */
package com.daltetra.android.ui.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.daltetra.android.ApplicationEx;
import com.daltetra.android.R;
import com.daltetra.android.adapter.ListViewAlarmAdapter;
import com.daltetra.android.database.SightingTableManager;
import com.daltetra.android.http.APIConnector;
import com.daltetra.android.model.DateTimeModel;
import com.daltetra.android.model.MySightingModel;
import com.daltetra.android.model.PollModel;
import com.daltetra.android.model.SightingMessageModel;
import com.daltetra.android.model.SightingModel;
import com.daltetra.android.utils.MyUrls;
import com.daltetra.android.widget.LogoutHelper;
import com.daltetra.android.widget.SystemUiHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

@SuppressWarnings({"ALL", "ConstantConditions"})
public class MySightingListFragment extends Fragment
{
	private final String TAG = "MySightingListFragment";

	// Tags choose the request built by getPollModel and how parseResponse stores the reply. Flags
	// tell generateList why it was called, and only FLAG_FROM_BACKKEY changes what it does.
	private final static int TAG_UPDATE = 3;
	private final static int TAG_FIRST_PAGE = 4;
	private final static int TAG_NEXT_PAGE = 5;
	private final static int FLAG_FROM_BACKKEY = 6;
	private final static int FLAG_FROM_LOADMORE = 7;
	private final static int FLAG_FROM_UPDATE = 8;

	// Set when a load starts and cleared by generateList; onReachEnd starts a page only while this
	// is false.
	private boolean isLoading = false;
	// Nothing here ever resets this to false, so it stays true for the fragment's life; it is
	// passed to the adapter on every rebuild.
	private boolean isReachEnd = false;

	// Current UTC time, refreshed by each getPollModel call.
	private DateTimeModel current_DateTime;
	private SightingTableManager tm;

	private ArrayList<MySightingModel> items = new ArrayList<>();
	// Rows read on the worker by a page load; generateList copies them into items on the UI
	// thread.
	private ArrayList<MySightingModel> resultItems;

	private ListView listView;
	private RelativeLayout empty_view_layout;
	private ListViewAlarmAdapter mListAdapter;
	private TextView tv_empty_text;
	// Kept so onDestroy can cancel whichever load is running.
	TaskLoadMySightings mTaskLoadMySightings;
	TaskLoadMySightingsMore mTaskLoadMySightingsMore;

	public MySightingListFragment(){}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SystemUiHelper.SetSystemUiFlags(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.listfragment_mysighting_layout, container, false);

		empty_view_layout = v.findViewById(R.id.empty_view_layout);
		tv_empty_text = v.findViewById(R.id.tv_empty_text);

		listView = v.findViewById(R.id.lv_mysightings);
		listView.setEmptyView(empty_view_layout);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				MySightingModel sighting = mListAdapter.getItem(position);
				OpenIntentView(sighting.getRowId());
			}
		});

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Makes sure the token is set before any load builds a request.
		if (MyUrls.TOKEN.length() == 0) {
			ApplicationEx app = (ApplicationEx) getActivity().getApplication();
			app.setTokenInMyUrls();
		}

		// A recreated view keeps its items, so only an empty list triggers a load; otherwise the
		// rows are rebound with a new adapter.
		if (items == null || items.size() == 0)
		{
			loadListFromDb();
		}
		else
		{
			generateList(FLAG_FROM_BACKKEY);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (mTaskLoadMySightingsMore != null) {
			mTaskLoadMySightingsMore.cancel(true);
		}
		if (mTaskLoadMySightings != null) {
			mTaskLoadMySightings.cancel(true);
		}
	}


	private void loadListFromDb()
	{
		mTaskLoadMySightings = new TaskLoadMySightings();
		mTaskLoadMySightings.execute();
	}


	// The calendar is read in UTC, so every field is UTC. MONTH is zero-based, so December gives
	// 11, which becomes 12.
	private void setDateTimeModels() {
		Calendar today = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		int yyyy = today.get(Calendar.YEAR);
		int MM = today.get(Calendar.MONTH) + 1;
		int dd = today.get(Calendar.DAY_OF_MONTH);

		int HH = today.get(Calendar.HOUR_OF_DAY);
		int mm = today.get(Calendar.MINUTE);
		int ss = today.get(Calendar.SECOND);
		int ms = today.get(Calendar.MILLISECOND);

		current_DateTime = new DateTimeModel(yyyy, MM, dd, HH, mm, ss, ms);
	}


	// Every request asks for 15 rows. The first page starts at now with no second date, and an
	// update pairs now with the table's update date. The next page starts one second before the
	// last item's date, so 10:00:00 gives 09:59:59. Any other tag returns null.
	private PollModel getPollModel(int TagFlag) {

		setDateTimeModels();
		PollModel pm = null;
		DateTimeModel from_dtm;
		DateTimeModel to_dtm;

		switch (TagFlag)
		{
			case TAG_FIRST_PAGE:
				pm = new PollModel(15, current_DateTime, null, true);
				break;

			case TAG_UPDATE:
				to_dtm = new DateTimeModel(tm.getUpdateDate(0, -1L));
				pm = new PollModel(15, current_DateTime, to_dtm, true);
				break;

			case TAG_NEXT_PAGE:
				from_dtm = new DateTimeModel(tm.getLastItemDate(2, -1L))
						.minusOneSecond();
				pm = new PollModel(15, from_dtm, null, true);
				break;
		}
		return pm;
	}


	// Does nothing once the fragment is detached. With rows, a new adapter and reach-end listener
	// are built when there is no adapter, the adapter is empty, or the call comes after a back-key
	// return. Otherwise items is refilled from resultItems and the adapter is notified. With no
	// rows, the plain text becomes the empty view.
	private void generateList(int flag)
	{
		if (getActivity() == null) { return; }

		if (items != null && items.size() != 0 )
		{
			if (mListAdapter == null || mListAdapter.isEmpty() || flag == FLAG_FROM_BACKKEY)
			{
				mListAdapter = new ListViewAlarmAdapter(getActivity(), R.layout.list_item_sight, items, 2);
				mListAdapter.setIsEnd(isReachEnd);
				listView.setAdapter(mListAdapter);
				listView.setEmptyView(empty_view_layout);

				mListAdapter.setOnReachEndListener(new ListViewAlarmAdapter.OnReachEndListener() {
					@Override
					public void onReachEnd() {
						if (!isLoading) {
							mTaskLoadMySightingsMore = new TaskLoadMySightingsMore();
							mTaskLoadMySightingsMore.execute();
							isLoading = true;
						}
					}
				});
			}
			else
			{
				items.clear();
				// resultItems stays null until a page load has run, so items is then left cleared.
				if (resultItems != null) {
					items.addAll(resultItems);
				}
				mListAdapter.setIsEnd(isReachEnd);
				mListAdapter.notifyDataSetChanged();
			}
		}
		else
		{
			listView.setEmptyView(tv_empty_text);
		}
		isLoading = false;
		// The loading layout is hidden after every call, whether or not rows arrived.
		empty_view_layout.setVisibility(View.GONE);
	}


	private void OpenIntentView(int rowId)
	{
		// The edit screen receives the local row id and is told this is not a draft.
		Bundle args = new Bundle();
		args.putInt("rowid", rowId);
		args.putBoolean("isDraft", false);

		SightingEditFragment sightingEditFragment = new SightingEditFragment();
		sightingEditFragment.setArguments(args);
		((MainFragmentActivity) getActivity()).openSightingEditFragment(sightingEditFragment, MainFragmentActivity.FRAGMENT_TAG_SIGHTING_EDIT);
	}


	private class TaskLoadMySightings extends AsyncTask<Void, Void, Integer>
	{

		@Override
		protected void onPreExecute()
		{
			isLoading = true;
			if (tm == null) {
				tm = new SightingTableManager(getActivity(), "mysighting");
			}
		}


		@Override
		protected Integer doInBackground(Void... voids)
		{
			String response;
			PollModel pm;
			int tag = 0;

			// A non-empty table gets the update request; an empty one gets the first page.
			long total = tm.getRowCount();
			if (total > 0) {
				tag = TAG_UPDATE;
				pm = getPollModel(TAG_UPDATE);
				response = APIConnector.GetUserSightings(pm);
			} else {
				tag = TAG_FIRST_PAGE;
				pm = getPollModel(TAG_FIRST_PAGE);
				response = APIConnector.GetUserSightings(pm);
			}

			int result = 0;
			// Both storing and reading happen on the worker, and items is replaced before
			// onPostExecute calls generateList.
			if (tm != null && !isCancelled()) {
				result = parseResponse(response, tag);
				items = tm.getAllLiteMySightingRows();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			generateList(FLAG_FROM_UPDATE);
		}
	}


	private class TaskLoadMySightingsMore extends AsyncTask<Void, Void, Integer>
	{

		@Override
		protected void onPreExecute()
		{
			isLoading = true;
			// Starts each page with an empty list; doInBackground then replaces it with every row
			// in the table.
			resultItems = new ArrayList<>();
			if (tm == null) {
				tm =new SightingTableManager(getActivity(), "mysighting");
			}
		}


		@Override
		protected Integer doInBackground(Void... voids)
		{
			PollModel pm = getPollModel(TAG_NEXT_PAGE);

			String response = APIConnector.GetUserSightings(pm);

			int result = 0;
			if (tm != null && !isCancelled()) {
				result = parseResponse(response, TAG_NEXT_PAGE);
				// Re-reads the whole table, not just the new page, so generateList can replace
				// items wholesale.
				resultItems = tm.getAllLiteMySightingRows();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// -1 comes from a non-data reply or a parse failure; it is also treated as the end of
			// the list.
			if (result == -1) {
				isReachEnd = true;
				mListAdapter.setIsEnd(isReachEnd);
			}
			generateList(FLAG_FROM_LOADMORE);
		}
	}


	// Error replies show a dialog with the server text, or "Error" when it is empty. Data replies
	// are stored according to TagFlag and return their size. Logout and failures return -1, while
	// an empty next page returns 0 and marks the end.
	private int parseResponse(String response, int TagFlag)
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
						showToast(errorMsg);
					}
					else
					{
						showToast("Error");
					}
					break;

				case 1:
					Type listType = new TypeToken<List<SightingMessageModel>>() {}.getType();
					List<SightingMessageModel> tmpList = new ArrayList<>();

					switch (TagFlag)
					{
						case TAG_FIRST_PAGE:
							// A missing Data field makes toString throw, so the method returns -1.
							tmpList = new Gson().fromJson(json.opt("Data").toString(), listType);
							if (tmpList.size() > 0) {
								addListToDB(tmpList);
							}
							totalResult = tmpList.size();
							break;

						case TAG_UPDATE:
							tmpList = new Gson().fromJson(json.opt("Data").toString(), listType);
							if (tmpList.size() > 0) {
								updateListToDB(tmpList);
							}
							totalResult = tmpList.size();
							break;

						case TAG_NEXT_PAGE:
							tmpList = new Gson().fromJson(json.opt("Data").toString(), listType);
							if (tmpList.size() > 0) {
								addListToDB(tmpList);
							} else {
								// An empty next page marks the end here, before onPostExecute sees
								// its 0.
								if (mListAdapter != null){
									isReachEnd = true;
									mListAdapter.setIsEnd(isReachEnd);
								}
							}
							totalResult = tmpList.size();
							break;
					}
					break;

				case 3:
					LogoutHelper.ForceLogout(getActivity());
					break;
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "parseResponse: " + e.toString());
		}

		return totalResult;
	}


	// Inserts only ids not already in the table, so overlapping pages add no duplicates; 15
	// sightings with 2 known ids insert 13.
	private void addListToDB(List<SightingMessageModel> list)
	{
		// A page smaller than the requested size means there is nothing more to load
		if (list.size() < 15) {
			isReachEnd = true;
		}
		List<SightingModel> addList = new ArrayList<>();

		for (SightingMessageModel messageModel : list)
		{
			SightingModel sighting = messageModel.getBirdSighting();
			if (!tm.isSightingExist(sighting.getId())) {
				addList.add(sighting);
			}
		}

		tm.addRowBatch(addList, true);
	}


	// Known ids are updated in one batch and new ids inserted in another, so an update reply can
	// also bring in rows not seen before.
	private void updateListToDB(List<SightingMessageModel> list)
	{
		List<SightingModel> addList = new ArrayList<>();
		List<SightingModel> updateList = new ArrayList<>();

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


	// Shows a modal error dialog with a single OK button. It posts to the UI thread because
	// parseResponse runs on the worker.
	private void showToast(final String msg)
	{
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {

				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.Error)
						.setMessage(msg)
						.setNegativeButton(R.string.Ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which) {}
						})
						.show();
			}
		});
	}



}
