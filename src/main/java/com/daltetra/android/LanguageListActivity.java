/*
 * Shows the server's list of species languages, sorted by name ignoring case, and returns the
 * tapped one to the calling activity. onCreate reuses the species-selection layout with its search
 * bar hidden, wires the row click, then starts TaskLoadLanguages. That task fetches and parses the
 * list in the background; on success, onPostExecute builds the adapter on the UI thread. A tap
 * puts the row's code and name into the result Intent under "languageCode" and "language", sets
 * RESULT_OK and finishes.
 */
package com.daltetra.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltetra.android.adapter.ListViewLanguageAdapter;
import com.daltetra.android.http.APIConnector;
import com.daltetra.android.listener.BackListener;
import com.daltetra.android.model.LanguageModel;
import com.daltetra.android.widget.LogoutHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class LanguageListActivity extends Activity {
    private List<LanguageModel> itemList ;
    private LanguageModel model ; 
    private ListView listview = null ;   
    private ListViewLanguageAdapter myAdapter;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setWindowAnimations(android.R.style.Animation_Toast);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_select_species);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_search_bar);
        // The search bar from the shared layout is hidden because this screen only lists and
        // picks.
        layout.setVisibility(View.GONE);
        /** click and back **/
        FrameLayout bt_back = (FrameLayout) findViewById(R.id.bt_button_back);
        bt_back.setOnClickListener(new BackListener(this));
        
        TextView main_page_title = (TextView) findViewById(R.id.tv_page_title);
        main_page_title.setVisibility(View.VISIBLE);
        main_page_title.setText(getResources().getString(R.string.SettingsVSpeciesLang));
        
        listview = (ListView) findViewById(R.id.lv_species);        
        listview.setFastScrollEnabled(true);
        // Until an adapter with items is set, the empty view stays visible, which is also what
        // remains when loading fails.
        listview.setEmptyView(findViewById(R.id.empty_view_layout));
        /**  pick a language and return it **/
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {            
	    	@Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	    	{
	    		// myAdapter is set only once loading succeeds, and before that the list has no
	    		// rows, so a click never reaches here with a null adapter.
	    		model = (LanguageModel) myAdapter.getItem(position);
	            
	    		sendActvityResult(model.getCode(),model.getName());
	    		
	    	}
        });
        TaskLoadLanguages  task = new TaskLoadLanguages ();
		task.execute();
            
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    

    /**
     * Fetch and parse run off the UI thread; the ListView is touched only in onPostExecute, which
     * runs on the UI thread.
     */
    private class TaskLoadLanguages  extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            
        }
        
        @Override
        protected Boolean doInBackground(Void... arg0) {
        	String response = APIConnector.GetAvailableSpecimenLanguages();
            // parseResponse stores the sorted list in itemList, and its dialogs post themselves to
            // the UI thread, so it can run here.
            return parseResponse(response);
            
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            
            // On false nothing changes here; any error dialog was already shown during parsing.
            if (result) {
            	
                generateListView();

            }
        }
        
    }

    /** get the result and send it to pre activity **/
	private void sendActvityResult(String code,String name){
        Intent intent = new Intent();
	    intent.putExtra("languageCode", code);
	    intent.putExtra("language", name);
	    setResult(RESULT_OK,intent);   
	    finish();		
	}
	
	
    /**
     * Type 1 parses Data as a JSON array of LanguageModel with Gson, sorts it and returns true.
     * Type 0 shows a non-empty Data as an error, and Type 3 forces a logout. Every other Type is
     * ignored, and all of these return false. Example: {"Type":0,"Data":"x"} shows a dialog with
     * x, and the list stays empty.
     */
    private boolean parseResponse(String aResponse) {
        try
        {
        	JSONObject jObject = new JSONObject(new String(aResponse.getBytes(),"UTF-8"));
            
            int type = jObject.optInt("Type");
            
            if (type == 0) {
               String data = jObject.optString("Data");
    	       
    	       if (data != null && data.length() > 0) {
                   showToast(data);
    	       }
            } else if (type == 1) {
	        	Type listType = new TypeToken<List<LanguageModel>>() {}.getType();
	        	// opt("Data").toString() hands Gson the raw array text. A Type 1 reply without
	        	// Data makes opt return null, and the toString call then throws into the catch,
	        	// which shows the communication error.
	        	itemList = new Gson().fromJson(jObject.opt("Data").toString(), listType);
	        	sortItemList();
	        	return true; 
        	}else if (type == 3) {
				// Runs on the background thread that called parseResponse, with this activity
				// passed in.
				LogoutHelper.ForceLogout(this);
			}
        } catch (Exception e) {
        	e.printStackTrace();   
        	// No reply (network failure, timeout) or one that is not JSON.
        	showToast(getString(R.string.ComError));
        }
        
        return false;
        
    }
    
    private void generateListView() {
    	// With no list the adapter is cleared, leaving the empty view on screen.
    	if (itemList != null) {
     		myAdapter = new ListViewLanguageAdapter(
     				this,
     				R.layout.lv_item_species,  /** item --  xml **/
     				itemList ); /** data**/
	    
     		this.listview.setAdapter(myAdapter);			
		} else {
			listview.setAdapter(null);
		}
    }
    
    private void sortItemList() {
    	Comparator<LanguageModel> comparator = new Comparator<LanguageModel>() {
			@Override
			public int compare(LanguageModel lhs, LanguageModel rhs) {
				// Orders by name ignoring case, so "english" sorts before "French". A null name
				// throws during the sort, and parseResponse's catch turns that into the
				// communication error.
				return lhs.getName().compareToIgnoreCase(rhs.getName());		
	        }
    	};
		  Collections.sort(itemList, comparator);
    }
    
    /**
     * Shows a modal error dialog whose only button closes it. Called from the background task, so
     * the dialog is built on the UI thread.
     */
    private void showToast(final String aString) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(LanguageListActivity.this)

				.setTitle(R.string.Error)

				.setMessage(aString).setNegativeButton(R.string.Ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

							}

						}).show();
			}
		});

	}
}
