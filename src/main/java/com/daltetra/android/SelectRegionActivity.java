/*
 * Shows a searchable list of region groups or regions for one country, taken from the local table
 * or, when that has nothing for the current view, from the server. onCreate reads the country,
 * mode and group id, wires up the views and starts TaskLoadListFromDB. That task's onPostExecute
 * either builds the adapter or starts TaskLoadListFromServer, which parses the reply, sorts it by
 * name, stores it and then builds the adapter. Both tasks and onDestroy lock on the activity, so
 * the table manager is not closed while a task is using it. Picking a group opens another instance
 * in region mode, picking a region opens the site list, and an OK result from either is passed
 * back up.
 */
package com.daltetra.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltetra.android.adapter.ListViewRegoinAdapter;
import com.daltetra.android.database.RegionTableManager;
import com.daltetra.android.http.APIConnector;
import com.daltetra.android.model.RegionModel;
import com.daltetra.android.utils.MyUrls;
import com.daltetra.android.widget.LogoutHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class SelectRegionActivity extends Activity {

	private final String TAG = "SelectRegionAct";
	private ApplicationEx app;
	private Context context;
	private EditText et_search;
	private FrameLayout bt_button_back;
	private RegionTableManager tm;
	private ListViewRegoinAdapter myAdapter;
	private RelativeLayout empty_view_layout;
	private TextView tv_listview_empty_view;
	private RegionModel model;
	private ListView listview = null;
	private List<RegionModel> itemList;
	private int countryId;
	private int customId;
	/**
	 * True lists the groups themselves. False lists only the regions whose group id equals
	 * customId.
	 */
	private boolean regionGroupMode = false;
	private boolean isExist = false;
	private TaskLoadListFromDB mTaskLoadListFromDB;
	private TaskLoadListFromServer mTaskLoadListFromServer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(android.R.style.Animation_Toast);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_select_species);
		context = this;
		app = (ApplicationEx) getApplication();
		// An empty token is filled in from the application before any server request can run.
		if (MyUrls.TOKEN.length() == 0) {
			app.setTokenInMyUrls();
		}
		// A fresh start reads the intent extras, which must be present because getExtras() is used
		// without a null check. A restore reads the keys written in onSaveInstanceState.
		if (savedInstanceState == null) {
			countryId = getIntent().getExtras().getInt("countryid");
			regionGroupMode = getIntent().getExtras().getBoolean("groupMode");
			customId = getIntent().getExtras().getInt("customid");
		} else {
			int n = savedInstanceState.getInt("countryid");
			if (n != 0)
				countryId = n;
			regionGroupMode = savedInstanceState.getBoolean("groupMode");
			customId = savedInstanceState.getInt("customid");
		}
        // init view called header
        TextView tv_page_title = (TextView) findViewById(R.id.tv_page_title);
        tv_page_title.setVisibility(View.VISIBLE);
        if (regionGroupMode) {
        	tv_page_title.setText(getResources().getString(R.string.RegionGroup));
        } else {
        	tv_page_title.setText(getResources().getString(R.string.Region));
        }
		bt_button_back = (FrameLayout) findViewById(R.id.bt_button_back);
		bt_button_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		empty_view_layout = (RelativeLayout) findViewById(R.id.empty_view_layout);
		tv_listview_empty_view = (TextView) findViewById(R.id.tv_listview_empty_view);
		// init view select region
        listview =  (ListView) findViewById(R.id.lv_species);
        listview.setFastScrollEnabled(true);
        // The loading layout stands in as the empty view until generateListView swaps in the text
        // view.
        listview.setEmptyView(empty_view_layout);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				model = myAdapter.getItem(position);
				Intent intent = new Intent();
				// The chosen group's id becomes customId of a new instance for the same country,
				// which then lists that group's regions.
				if (regionGroupMode) {
					// If it is a group region, we drill down further
					intent.setClass(SelectRegionActivity.this, SelectRegionActivity.class);
					intent.putExtra("countryid", SelectRegionActivity.this.countryId);
					intent.putExtra("customid", model.getId());
					intent.putExtra("groupMode", false);
					// Request code 0 matters: onActivityResult only reacts to code 0 together with
					// RESULT_OK.
					startActivityForResult(intent, 0);
				} else {
					// The region consists of sites and shall be displayed
					intent.setClass(SelectRegionActivity.this, SelectRegionSiteActivity.class);
		        	intent.putExtra("regionid", model.getId());
		        	intent.putExtra("iscustom", model.isCustom());
		        	startActivityForResult(intent, 0);					
				}
			}
		});
        // init view select search
		et_search = (EditText) findViewById(R.id.et_searchbar_search);
        et_search.setFocusable(true);
		// Each edit is passed to the adapter's filter. Before the adapter exists, the edit is
		// ignored.
		et_search.addTextChangedListener(filterTextWatcher);
		et_search.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter on key down only hides the keyboard and is consumed. Every other key is
				// left to the default handling.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
	                if (keyCode == KeyEvent.KEYCODE_ENTER) {
	                	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	                	imm.hideSoftInputFromWindow(et_search.getWindowToken(), 0);
	                    return true;
	                }
	            }
	            return false;
			}
		});
		// get all records from this database
		mTaskLoadListFromDB = new TaskLoadListFromDB();
		mTaskLoadListFromDB.execute();
	}

	@Override
	public void onSaveInstanceState(Bundle inState) {
		inState.putInt("countryid", countryId);
		inState.putBoolean("groupMode", regionGroupMode);
		inState.putInt("customid", customId);
		super.onSaveInstanceState(inState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancel(true) may interrupt the tasks, and they check isCancelled again under the lock
		// before touching tm.
		et_search.removeTextChangedListener(filterTextWatcher);
		if (mTaskLoadListFromDB != null) mTaskLoadListFromDB.cancel(true);
		if (mTaskLoadListFromServer != null) mTaskLoadListFromServer.cancel(true);
		// A read or save under way ends first: the tasks hold this activity's lock while they use tm.
		synchronized (this) {
			if (tm != null) {
				tm.close();
				tm = null;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing the text runs the watcher. On return from a child screen, this resets the
		// filter to the full list.
		et_search.setText("");
	}

	/**
	 * Finishing with RESULT_OK makes each parent instance do the same in onActivityResult, so the
	 * whole drill-down chain closes.
	 */
	private void sendActvityResult() {
		Intent intent = new Intent();
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			sendActvityResult();
		}
	}

	// ################## LIST PREPARATION ###################
	
	private List<RegionModel> getRegionGroupList(int groupId) {
		// Scans itemList once and returns a new list, which is empty when nothing matches.
		// itemList must not be null here.
		List<RegionModel> regionGroupList = new ArrayList<RegionModel>();
		for (RegionModel model : itemList) {
			if (model.getRegionGroupId() == groupId) {
				regionGroupList.add(model);
			}
		}
		return regionGroupList;
	}

	// ##################### FILTER BACKGROUND TASKS ##################

	private TextWatcher filterTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
			if (myAdapter != null) myAdapter.getFilter().filter(s.toString());
		}
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};

	/**
	 * Returns true only for Type 1 with a parsed list. Type 0 reports the message in Data, and
	 * Type 3 forces a logout. Other types, a null response or malformed JSON return false, so the
	 * list view is not rebuilt; the last two show a communication error.
	 */
	private boolean parseResponse(String response) {
		boolean newData = false;
		try {
			// A null response throws here and is handled by the catch as a communication error.
			JSONObject jsonObj = new JSONObject(new String(response.getBytes(), "UTF-8"));
			int type = jsonObj.optInt("Type");
			if (type == 0) {
				String errorMsg = jsonObj.optString("Data");
				if (errorMsg != null && errorMsg.length() > 0) {
					showToast(errorMsg);
				}
			} else if (type == 1) {
				TypeToken<List<RegionModel>> token = new TypeToken<List<RegionModel>>() {
				};
				// Data holds the region array, which Gson turns into RegionModel objects. They are
				// appended to the empty list that the DB task prepared.
				List<RegionModel> someRegion = new Gson().fromJson(jsonObj.opt("Data").toString(), token.getType());
				itemList.addAll(someRegion);
				newData = true;
			} else if (type == 3) {
				// Type 3 means the session is no longer valid, so the user is logged out.
				LogoutHelper.ForceLogout(this);
			}
		} catch (Exception e) {
			Log.d(TAG, "parseResponse: "+e.toString());
			// No reply (network failure, timeout) or one that is not JSON.
			showToast(getString(R.string.ComError));
		}
		return newData;
	}

	/**
	 * The caller holds the activity lock and has already checked that tm is not null.
	 */
	private void saveItemListToDatabase() {
		for (RegionModel model : itemList) {
			tm.addRow(model);
		}
	}

	private void generateListView() {
		if (itemList != null) {
			myAdapter = new ListViewRegoinAdapter(SelectRegionActivity.this,
					R.layout.lv_item_species, regionGroupMode?itemList:getRegionGroupList(customId));
			listview.setAdapter(myAdapter);
		} else {
			listview.setAdapter(null);
		}
		// After the first result the loading layout is hidden, so an empty list or filter now
		// shows the text view.
		empty_view_layout.setVisibility(View.GONE);
		listview.setEmptyView(tv_listview_empty_view);
	}
	
	private class TaskLoadListFromDB extends AsyncTask<Void, Void, ArrayList<RegionModel>> {
		@Override
		protected void onPreExecute() {
			// The manager is created on the UI thread and reused if it already exists. onDestroy
			// sets it back to null.
			if (tm == null)
				tm = new RegionTableManager(SelectRegionActivity.this, countryId, regionGroupMode);
		}
		@Override
		protected ArrayList<RegionModel> doInBackground(Void... params) {
			// The lock stops onDestroy from closing tm during the read. A closed manager or a
			// cancelled task yields null, which falls through to the server load.
			synchronized (SelectRegionActivity.this) {
				if (tm != null && !isCancelled())
					return tm.getAllRows();
				else
					return null;
			}
		}
		@Override
		protected void onPostExecute(ArrayList<RegionModel> result) {
			itemList = result;
			// Check first whether we got an itemList from the database
			if (itemList != null) {
				// Local rows count only if they fill the current view: any row in group mode, or
				// at least one row of customId in region mode. Otherwise the server is asked.
				if ((regionGroupMode && itemList.size() > 0) || 
					(!regionGroupMode && getRegionGroupList(customId).size() > 0)) {
					isExist = true;
					generateListView();
				} else {
					itemList = new ArrayList<RegionModel>();
					mTaskLoadListFromServer = new TaskLoadListFromServer();
					mTaskLoadListFromServer.execute();
				}
			} else {
				itemList = new ArrayList<RegionModel>();
				mTaskLoadListFromServer = new TaskLoadListFromServer();
				mTaskLoadListFromServer.execute();
			}
		}
	}
	
	private class TaskLoadListFromServer extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			String respString = null;
			// The network call and parseResponse run on the background thread without the lock.
			// This is why showToast posts to the UI thread.
			if (regionGroupMode) 
				respString = APIConnector.GetRegionGroups(countryId);
			else
				respString = APIConnector.GetRegions(countryId, customId);
			boolean newData = parseResponse(respString);
			// Sorting and saving happen only for new data while the manager is still open. The
			// sorted list is the one the adapter then shows.
			synchronized (SelectRegionActivity.this) {
				if (newData && tm != null && !isCancelled()) {
					sortItemList();
					saveItemListToDatabase();
				}
			}
			return newData;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// On false the adapter is not built and the loading layout stays as the empty view.
			if (result) {
				generateListView();
			}
		}
	}

	// ##################### LIST SORTING ROUTINES ###################

	private void sortItemList() {
		Comparator<RegionModel> comparatorName = new Comparator<RegionModel>() {
			public int compare(RegionModel one, RegionModel other) {
				// Names are compared ignoring case, so "alpha" sorts before "Beta".
				return one.getName().compareToIgnoreCase(other.getName());
			}
		};
		Collections.sort(itemList, comparatorName);
	}
	
	// ######################### HELPERS ########################

	private void showToast(final String msg) {
		// Called from the background task, so the dialog is built on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				// Shows a modal error dialog rather than a toast. Its OK button only dismisses the
				// dialog.
				new AlertDialog.Builder(SelectRegionActivity.this)
				.setTitle(R.string.Error)
				.setMessage(msg)
				.setNegativeButton(R.string.Ok,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int w) {
					}
				}).show();
			}
		});
	}
}
