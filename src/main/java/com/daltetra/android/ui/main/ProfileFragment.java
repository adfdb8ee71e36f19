/*
 * Loads the user's profiles from the server into a list and lets the user make one of them active.
 * TaskLoadListFromServer fetches the list in the background, parseResponse replaces profileList,
 * and generateList then builds the adapter or refills it on the UI thread. The adapter reports a
 * tap through onSetActiveProfile, which starts TaskSetActiveProfile. On success that task marks
 * the chosen profile active, redraws the list and asks MainFragmentActivity to refresh its
 * sighting list. Both server replies are JSON objects with "Type" and "Data"; type 0 shows the
 * error text in a dialog and type 3 forces a logout.
 */
package com.daltetra.android.ui.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.daltetra.android.ApplicationEx;
import com.daltetra.android.R;
import com.daltetra.android.adapter.ListViewProfileAdapter;
import com.daltetra.android.http.APIConnector;
import com.daltetra.android.listener.BackListenerForFragment;
import com.daltetra.android.model.ProfilePresentationModel;
import com.daltetra.android.utils.MyUrls;
import com.daltetra.android.utils.PreferencesUtils;
import com.daltetra.android.widget.LogoutHelper;
import com.daltetra.android.widget.SystemUiHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ProfileFragment extends Fragment implements View.OnClickListener, ListViewProfileAdapter.OnSetActiveProfileListener {
	private static final String TAG = "ProfileFragment";
	// UI
	private FrameLayout bt_button_refresh;
	/**
	 * Replaced on every onCreateView, while adapter and profileList stay on the instance and are
	 * attached to the new list view.
	 */
	private ListView listview = null;

	private ListViewProfileAdapter adapter;
	private List<ProfilePresentationModel> profileList = new ArrayList<>();
	/**
	 * Non-null only while a set-active request is running. onPreExecute creates one only when none
	 * exists, and onPostExecute dismisses it and resets it to null.
	 */
	private ProgressDialog dialog_loading = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SystemUiHelper.SetSystemUiFlags(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_profile, container, false);
		FrameLayout fl_backButton = (FrameLayout) view.findViewById(R.id.bt_button_back);
		fl_backButton.setOnClickListener(new BackListenerForFragment(this));

		bt_button_refresh = (FrameLayout) view.findViewById(R.id.bt_button_refresh);
		bt_button_refresh.setOnClickListener(this);
		bt_button_refresh.setVisibility(View.VISIBLE);
		listview = (ListView) view.findViewById(R.id.lv_profile);
		listview.setEmptyView(view.findViewById(R.id.empty_view_layout));
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// check token
		if (MyUrls.TOKEN.length() == 0) {
			((ApplicationEx) getActivity().getApplication()).setTokenInMyUrls();
		}

		// Loads only while nothing is held. profileList outlives view recreation on the same
		// instance, so coming back does not refetch; the new list view gets the held adapter. The
		// null check covers a null list from parsing.
		if (profileList == null || profileList.size() == 0) {
			new TaskLoadListFromServer().execute();
		} else if (adapter != null) {
			listview.setAdapter(adapter);
		}
	}

	@Override
	public void onClick(View v) {
		// The adapter is cleared first because generateList appends to an existing adapter.
		// Without the clear, a refresh would show every profile twice.
		if (v.getId() == R.id.bt_button_refresh) { // REFRESH BUTTON
			if (adapter != null) {
				adapter.clear();
			}
			new TaskLoadListFromServer().execute();
		}
	}

	/**
	 * Sets the active flag on the one profile whose id matches and clears it on all the others,
	 * skipping null entries. If no id matches, every profile ends up inactive.
	 */
	private void setNewActiveProfile(int newProfileId) {
		ProfilePresentationModel profile;
		for (int i = 0; i < profileList.size(); i++) {
			profile = profileList.get(i);
			if (profile == null) {
				continue;
			}
			if (newProfileId == profile.getId()) {
				profile.setActive(true);
			} else {
				profile.setActive(false);
			}
		}
	}

	/**
	 * Returns true only for Type 2 with Data true. Type 0, type 3, any other type, and a parse
	 * exception all return false, which onPostExecute turns into the ProfileVFail dialog. A type 0
	 * reply with text therefore shows two dialogs.
	 */
	private boolean parseResponseFromSetActiveProfile(String response) {
		boolean result = false;
		try {
			String responseStr = new String(response.getBytes(), "UTF-8");
			JSONObject jResponse = new JSONObject(responseStr);

			int type = jResponse.optInt("Type");
			if (type == 0) { // error
				String errorMessage = jResponse.optString("Data");
				if (errorMessage != null && errorMessage.length() > 0) {
					showToast(errorMessage);
				}
			} else if (type == 2) { // data
				result = jResponse.optBoolean("Data");
			} else if (type == 3) { // force logout
				LogoutHelper.ForceLogout(getActivity());
			}
		} catch (Exception e) {
			Log.d(TAG, "parseResponseFromSetActiveProfile: " + e.toString());
		}
		return result;
	}

	/**
	 * Uses a different data code from the set-active reply: the list arrives as Type 1. Only that
	 * case returns true and replaces profileList; errors and logouts leave the held list
	 * unchanged.
	 */
	private boolean parseResponse(String response) {
		boolean status = false;
		try {
			String responseStr = new String(response.getBytes(), "UTF-8");
			JSONObject jResponse = new JSONObject(responseStr);

			int type = jResponse.optInt("Type");
			if (type == 0) { // error
				String errorMessage = jResponse.optString("Data");
				if (errorMessage != null && errorMessage.length() > 0) {
					showToast(errorMessage);
				}
			} else if (type == 1) { // data
				Type listType = new TypeToken<List<ProfilePresentationModel>>() {
				}.getType();
				profileList = new ArrayList<ProfilePresentationModel>();
				// Gson builds a new list object from the Data array. For that reason generateList
				// copies the items into an existing adapter instead of handing it the new list.
				profileList = new Gson().fromJson(jResponse.opt("Data").toString(), listType);
				status = true;
			} else if (type == 3) { // force logout
				LogoutHelper.ForceLogout(getActivity());
			}
		} catch (Exception e) {
			Log.d(TAG, "parseResponse: " + e.toString());
		}
		return status;
	}

	/**
	 * Does nothing when the list is null or empty, or when the fragment is detached. The first
	 * successful load creates the adapter over profileList and attaches it. Later loads add each
	 * item to the existing adapter and notify it.
	 */
	private void generateList() {
		if (profileList != null && profileList.size() > 0 && getActivity() != null) {
			if (adapter == null) { // adapter not yet created
				adapter = new ListViewProfileAdapter(getActivity(), R.layout.lv_icon_text_expanded_profile, profileList);
				adapter.setOnSetActiveProfileListener(this);
				listview.setAdapter(adapter);
			} else {
				for (ProfilePresentationModel p : profileList) {
					adapter.add(p);
				}
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Shows an AlertDialog titled Error whose Ok button only closes it. It is posted to the UI
	 * thread because the parse methods call it from doInBackground. It calls getActivity()
	 * directly, so it needs the fragment to be attached.
	 */
	private void showToast(final String msg) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(getActivity()).setTitle(R.string.Error).setMessage(msg).setNegativeButton(R.string.Ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
			}
		});
	}

	@Override
	public void onSetActiveProfile(int position) {
		// Tapping a profile that is already active sends no request. Otherwise the id goes out as
		// a decimal string, so id 42 is sent as "42".
		if (!profileList.get(position).isActive()) {
			new TaskSetActiveProfile().execute(adapter.getItem(position).getId() + "");
		}
	}

	private class TaskLoadListFromServer extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String response = APIConnector.GetProfiles();
			return parseResponse(response);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				generateList();
			}
		}
	}

	private class TaskSetActiveProfile extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			if (dialog_loading == null) {
				dialog_loading = new ProgressDialog(getActivity());
				dialog_loading.setMessage(getResources().getString(R.string.ReportVProgressBarText));
				dialog_loading.setCancelable(false);
				dialog_loading.show();
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// params[0] is the id string from onSetActiveProfile. It is parsed back to an int so
			// setNewActiveProfile can match it against getId().
			String response = APIConnector.SetActiveProfile(params[0]);
			boolean result = parseResponseFromSetActiveProfile(response);
			if (result) {
				setNewActiveProfile(Integer.parseInt(params[0]));
			}

			// Runs whether or not the request succeeded, provided the fragment is still attached.
			if (getActivity() != null) {
				PreferencesUtils preferencesUtils = new PreferencesUtils(getActivity());
				preferencesUtils.cleanDatabase();
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (dialog_loading != null) {
				dialog_loading.dismiss();
				dialog_loading = null;
			}

			if (result) {
				// Redraws the rows with the active flags already changed in doInBackground. The
				// cast below requires the host activity to be a MainFragmentActivity.
				adapter.notifyDataSetChanged();
				if (getActivity() != null){
					((MainFragmentActivity) getActivity()).refreshSightingListFragment();
				}
			} else {
				showToast(getResources().getString(R.string.ProfileVFail));
			}
		}
	}
}
