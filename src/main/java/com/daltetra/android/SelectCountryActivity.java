/*
 * Shows a searchable country list and, once a country is chosen, opens SelectRegionActivity for
 * it, passing RESULT_OK back to its own caller when that screen returns it. Loading runs in two
 * steps: TaskLoadListFromDB reads cached rows through a CountryTableManager, and only when it
 * finds none does TaskLoadListFromServer fetch the list, parse it with parseResponse, sort it by
 * name and store it in the table. Both tasks share tm and itemList with onDestroy, guarded by this
 * activity's lock. Text typed in the search bar filters whatever adapter is currently shown.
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

import com.daltetra.android.adapter.ListViewCountryAdapter;
import com.daltetra.android.database.CountryTableManager;
import com.daltetra.android.http.APIConnector;
import com.daltetra.android.model.CountryModel;
import com.daltetra.android.widget.LogoutHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

// Country selection screen; picking a country opens the region selection.
public class SelectCountryActivity extends Activity {

    private FrameLayout bt_button_back;
    private TextView tv_header_title;
    private ListView listview = null;
    private EditText et_search;
    private Context context;

    private ListViewCountryAdapter myAdapter;
    private RelativeLayout empty_view_layout;
    /**
     * Country last tapped in the list, read from the adapter at click time.
     */
    private CountryModel model;
    private final String TAG = "SelCountryAct";
    /**
     * Replaced by the DB task's result, then by parseResponse on a background thread when the
     * server is used; generateListView builds the adapter from it.
     */
    private List<CountryModel> itemList;
    /**
     * True only when the table already held rows, in which case saveItemListToDatabase clears the
     * table before inserting.
     */
    private boolean isExist = false;

    /**
     * Created in the DB task's onPreExecute and closed and nulled in onDestroy; a null value tells
     * the tasks the screen is gone.
     */
    private CountryTableManager tm;

    private TaskLoadListFromDB mTaskLoadListFromDB;
    private TaskLoadListFromServer mTaskLoadListFromServer;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard hidden on entry so the list is visible until the user taps the search
        // bar.
        getWindow().setWindowAnimations(android.R.style.Animation_Toast);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_select_species);
        context = this;

        empty_view_layout = (RelativeLayout) findViewById(R.id.empty_view_layout);

        tv_header_title = (TextView) findViewById(R.id.tv_page_title);
        tv_header_title.setVisibility(View.VISIBLE);
        tv_header_title.setText(getResources().getString(R.string.Country));

        bt_button_back = (FrameLayout) findViewById(R.id.bt_button_back);
        bt_button_back
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        listview = (ListView) findViewById(R.id.lv_species);
        listview.setFastScrollEnabled(true);
        listview.setEmptyView(empty_view_layout);

        // Opens region selection for the tapped country, with groupMode true and customid 0.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {

                model = myAdapter.getItem(position);

                Intent intent = new Intent();
                intent.setClass(SelectCountryActivity.this, SelectRegionActivity.class);
                intent.putExtra("countryid",model.getId());
                intent.putExtra("groupMode",true);
                intent.putExtra("customid",0);
                // Request code 0 is the one onActivityResult checks.
                startActivityForResult(intent, 0);
            }
        });


        et_search = (EditText) findViewById(R.id.et_searchbar_search);
        et_search.setFocusable(true);
        et_search.addTextChangedListener(filterTextWatcher);
        et_search.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter only hides the keyboard; filtering already happens as the text changes.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(et_search.getWindowToken(),
                            0);
                    return true;
                }
                return false;
            }
        });

        mTaskLoadListFromDB = new TaskLoadListFromDB();
        mTaskLoadListFromDB.execute();

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Detached so later text changes no longer reach the watcher.
        et_search.removeTextChangedListener(filterTextWatcher);

        if(mTaskLoadListFromDB!=null)
            mTaskLoadListFromDB.cancel(true);
        if(mTaskLoadListFromServer!=null)
            mTaskLoadListFromServer.cancel(true);

        // Nulling tm makes the server task skip sorting and saving when it finishes after
        // destruction. A read or save under way ends first: both hold this activity's lock.
        synchronized (this) {
            if(tm!=null) {
                tm.close();
                tm = null;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Returns an empty RESULT_OK intent to the caller and closes this screen.
     */
    private void sendActvityResult(){
        Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                sendActvityResult();
            }
        }
    }

    /**
     * Called from a background task. It returns true only for Type 1, after replacing itemList
     * with the parsed Data. Type 0 shows Data in an error dialog, and Type 3 forces logout. Other
     * types, a null response or any parse error return false; the last two show a communication
     * error.
     */
    private boolean parseResponse(String response) {
        try {
            // A null response throws here, which the catch reports as a communication error.
            String json = new String(response.getBytes(), "UTF-8");
            JSONObject jObj = new JSONObject(json);

            // optInt yields 0 when Type is missing or not a number, so such a reply takes the
            // error-dialog path.
            int type = jObj.optInt("Type");

            switch (type) {
                case 0:

                    // optString yields "" for a missing Data, so no dialog opens then.
                    String strData = jObj.optString("Data");
                    if (strData != null && strData.length() > 0) {
                        showToast(strData);
                    }

                    break;

                case 1:
                    Type listType = new TypeToken<List<CountryModel>>() {
                    }.getType();
                    // The Data value's JSON text is parsed by Gson; if Data is missing, opt
                    // returns null and toString throws into the catch.
                    itemList = new Gson().fromJson(jObj.opt("Data")
                            .toString(), listType);

                    return true;
                case 3:
                    LogoutHelper.ForceLogout(SelectCountryActivity.this);
                    break;
            }
        } catch (Exception e) {
            Log.d(TAG, "parseResponse: " + e.toString());
            // No reply (network failure, timeout) or one that is not JSON.
            showToast(getString(R.string.ComError));
        }
        return false;
    }

    /**
     * Must run with tm open and under the activity lock, as TaskLoadListFromServer does; each
     * country goes through insertRowBulk with false, and one closing call passes null and true.
     */
    private void saveItemListToDatabase(){

        if(isExist){
            tm.deleteAllRows();
        }

        for(CountryModel item:itemList){
            tm.insertRowBulk(item, false);
        }
        tm.insertRowBulk(null,true);
    }

    /**
     * Builds a new adapter from itemList and reapplies any search text typed before the data
     * arrived.
     */
    private void generateListView(){

        if (itemList != null) {

            myAdapter = new ListViewCountryAdapter(this, R.layout.lv_item_species, itemList);
            listview.setAdapter(myAdapter);

        } else {
            listview.setAdapter(null);
        }

        // The empty view is dropped for good once a list has been set, so it no longer appears
        // even while a filter matches nothing.
        empty_view_layout.setVisibility(View.GONE);
        listview.setEmptyView(null);

        String searched_string = et_search.getText().toString();
        if (searched_string != null && searched_string.length() > 0) {
            myAdapter.getFilter().filter(searched_string);
        }

    }
    /**
     * Orders countries by name ignoring case, so "albania" sorts before "Brazil".
     */
    private void sortItemList() {
        Comparator<CountryModel> comparator = new Comparator<CountryModel>() {
            @Override
            public int compare(CountryModel left, CountryModel right) {
                return left.getName().compareToIgnoreCase(right.getName());
            }
        };

        Collections.sort(itemList, comparator);
    }

    /**
     * Shows an error dialog with the given message, posted to the UI thread.
     */
    private void showToast(final String strMsg) {

        // May be called from a background task; dialogs must be built on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(SelectCountryActivity.this);
                builder.setTitle(R.string.Error);
                builder.setMessage(strMsg);
                // The button has no action of its own; tapping it just closes the dialog.
                builder.setNegativeButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Filters on every edit; before the first adapter exists, edits are ignored and
     * generateListView applies the text later.
     */
    private TextWatcher filterTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {

            if (myAdapter != null)
                myAdapter.getFilter().filter(s.toString());

        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

    };

    /**
     * First load step: reads cached countries and falls back to the server when there are none.
     */
    private class TaskLoadListFromDB extends AsyncTask<Void, Void, ArrayList<CountryModel>> {

        protected void onPreExecute() {

            // Runs on the UI thread before doInBackground, so tm exists when the read starts.
            tm = new CountryTableManager(SelectCountryActivity.this);
        }

        protected ArrayList<CountryModel> doInBackground(Void... params) {

            ArrayList<CountryModel> itemList = null;
            // Holding the lock keeps onDestroy from closing tm during the read, and the null check
            // skips the read if it already did.
            synchronized (SelectCountryActivity.this) {
                if(tm!=null && !isCancelled())
                    itemList = tm.getAllRows();
            }

            return itemList;
        }

        protected void onPostExecute(ArrayList<CountryModel> result) {

            itemList = result;

            // A null or empty cache counts as no data and starts the server load.
            if (itemList != null && itemList.size() > 0) {

                //Already exist
                isExist = true;
                sortItemList();
                generateListView();
            }
            else{

                //new
                itemList = new ArrayList<>();
                mTaskLoadListFromServer = new TaskLoadListFromServer();
                mTaskLoadListFromServer.execute();

            }
        }

    }

    /**
     * Second load step: fetches, parses, sorts and caches the countries, then shows them.
     */
    private class TaskLoadListFromServer extends AsyncTask<Void, Void, Boolean> {

        protected void onPreExecute() {
        }

        protected Boolean doInBackground(Void... params) {

            // Blocking network call, which is why it runs in doInBackground.
            String getResponse = APIConnector.GetCountries();
            boolean retVal = parseResponse(getResponse);
            if(retVal){

                synchronized (SelectCountryActivity.this) {
                    // Sorting and saving are skipped when the screen was destroyed or the task
                    // cancelled.
                    if(tm!=null && !isCancelled())
                    {
                        sortItemList();
                        saveItemListToDatabase();
                    }
                }

            }

            return retVal;
        }

        protected void onPostExecute(Boolean parseResult) {

            // On a failed parse the list is left as it was; parseResponse has already shown any
            // dialog.
            if(parseResult)
                generateListView();

        }
    }

}
