/*
 * Shows a searchable, name-sorted list of bird species and returns the tapped one to the calling
 * activity as the "species" extra with RESULT_OK. On create, a background task reads every row
 * through BirdTableManager. When that read yields nothing, a second task fetches the list over
 * HTTP and parses a JSON object whose "Type" and "Data" fields set the shared type and itemList
 * fields. On type 1 that task sorts, stores and shows the list. Both tasks and onDestroy touch tm
 * only while holding the activity's lock, so the manager is not closed in the middle of a read or
 * save.
 */
package com.daltetra.android;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import android.widget.Toast;

import com.daltetra.android.adapter.ListViewSpeciesAdapter;
import com.daltetra.android.database.BirdTableManager;
import com.daltetra.android.http.MySSLSocketFactory;
import com.daltetra.android.model.SightingBirdModel;
import com.daltetra.android.utils.MyUrls;
import com.daltetra.android.widget.LogoutHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

@SuppressWarnings("unused")
public class SelectSpeciesActivity extends Activity {
	private static final String TAG 							= "SelectSpeciesActivity";

	private TaskLoadListFromDB 									mTaskLoadListFromDB;
	private TaskLoadListFromServer 								mTaskLoadListFromServer;
		
	private FrameLayout 										bt_button_back;
	private RelativeLayout 										empty_view_layout;
	private EditText 											et_search;

	private ListViewSpeciesAdapter 								myAdapter;
	/**
	 * Shared by both tasks: the database result, an empty list before the server fetch, or the
	 * parsed "Data" array; the adapter is built over this list.
	 */
	private List<SightingBirdModel> 							itemList;
	private ListView 											listview = null;

	/**
	 * Opened in the database task's onPreExecute, closed and nulled in onDestroy; a null value
	 * tells background work the activity is gone.
	 */
	private BirdTableManager 									tm;

	private SightingBirdModel 									model;
	
	/**
	 * Set from the reply's "Type" field; it stays -1 until a reply is parsed.
	 */
	private int 												type = -1;
	/**
	 * Kept in a field so onCancelled of the server task can close the stream the current parse is
	 * reading.
	 */
	private JsonReader 											reader;
	/**
	 * True only after the database read returned rows; saveItemListToDatabase clears the table
	 * first only in that case.
	 */
	private boolean 											isExist = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.getWindow().setWindowAnimations(android.R.style.Animation_Toast);
		// The keyboard stays hidden on entry even though the search box is focusable.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.activity_select_species);

		/* TITLE ******************************************************************************/
		bt_button_back 				= (FrameLayout) 	findViewById(R.id.bt_button_back);
		bt_button_back.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				finish();
			}			
		});

		TextView tv_page_title 		= (TextView)		findViewById(R.id.tv_page_title);
		tv_page_title.setVisibility(View.VISIBLE);
		tv_page_title.setText(getResources().getString(R.string.BirdSelection));

		/* LIST ******************************************************************************/
		empty_view_layout			= (RelativeLayout) findViewById(R.id.empty_view_layout);

		listview 					= (ListView) 		findViewById(R.id.lv_species);
		listview.setFastScrollEnabled(true);
		// Shows the empty layout while no adapter is set, that is during loading; generateListView
		// detaches it once results arrive.
		listview.setEmptyView(empty_view_layout);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{   
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) 
			{
				// The row is read from the adapter, which the search filter acts on, rather than
				// from itemList.
				model = myAdapter.getItem(position);
				sendActvityResult();
			}
		});	

		et_search					= (EditText)  		findViewById(R.id.et_searchbar_search);
		et_search.setFocusable(true);
		et_search.addTextChangedListener(filterTextWatcher);
		et_search.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter only hides the keyboard and is consumed by returning true; every other key
				// returns false so the EditText handles it normally.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
						(keyCode == KeyEvent.KEYCODE_ENTER)) {
					InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					manager.hideSoftInputFromWindow(et_search.getWindowToken(), 0);
					return true;
				}

				return false;
			}
		});

		// Started after every view is bound, since the task's onPostExecute builds the list into
		// listview.
		mTaskLoadListFromDB = new TaskLoadListFromDB(SelectSpeciesActivity.this);
		mTaskLoadListFromDB.execute();
	}

	/**
	 * Cancels whichever load is still running and closes the table manager that the database task
	 * opened, once a read or save under way has ended (both hold this activity's lock).
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		et_search.removeTextChangedListener(filterTextWatcher);

		if (mTaskLoadListFromDB != null)
			mTaskLoadListFromDB.cancel(true);

		if (mTaskLoadListFromServer != null)
			mTaskLoadListFromServer.cancel(true);

		synchronized (this) {
			if (tm != null) {
				tm.close();
				tm = null;
			}
		}
	}

	/**
	 * Hands the selected model back under the "species" key and closes this screen.
	 */
	private void sendActvityResult() {
		Intent returnInt = new Intent();
		returnInt.putExtra("species", model);
		setResult(RESULT_OK, returnInt);
		finish();
	}

	private TextWatcher filterTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
			// Text typed before either task has built the adapter is not applied; only a later
			// change filters the list.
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

	/********************************************************************************************************************************************
	 * TASK - LOAD SPECIES FROM DATABASE, FALL BACK TO SERVER WHEN EMPTY
	 ********************************************************************************************************************************************
	 */
	private class TaskLoadListFromDB extends AsyncTask<Void, Void, ArrayList<SightingBirdModel>> {
		private Activity activity;

		public TaskLoadListFromDB(Activity activity) {
			this.activity = activity;
		}

		protected void onPreExecute() {
			// Created on the UI thread before doInBackground runs, so the locked read finds it
			// unless onDestroy has already closed it.
			tm = new BirdTableManager(SelectSpeciesActivity.this);
		}

		protected ArrayList<SightingBirdModel> doInBackground(Void... params) {
			synchronized (SelectSpeciesActivity.this) {
				// Returns null instead of reading when onDestroy has nulled tm or the task was
				// cancelled; onPostExecute then falls back to the server.
				if (tm != null && !isCancelled()) {
					return tm.getAllRows();
				}
			}
			return null;
		}

		protected void onPostExecute(ArrayList<SightingBirdModel> result) {
			itemList = result;
			if(itemList != null && itemList.size() > 0)	{
				isExist = true;	
				sortItemList();
				generateListView();
			}
			else {
				// An empty list replaces null so itemList is non-null even if the reply carries no
				// "Data" field.
				itemList = new ArrayList<SightingBirdModel>();
				// The server fetch runs only when the local table gave no rows.
				mTaskLoadListFromServer = (TaskLoadListFromServer) new TaskLoadListFromServer(activity).execute();
			}
		}
	}

	private class TaskLoadListFromServer extends AsyncTask<Void, Void, Void> {
		private Activity activity;

		public TaskLoadListFromServer(Activity activity) {
			this.activity = activity;
		}

		protected void onPreExecute() {}

		@Override
		protected void onCancelled() {
			// Releases the stream the reader wraps on cancellation; reader is still null if no
			// reply has been parsed yet.
			if(reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			getBirdList();
			// Sorting and saving run on the worker thread before onPostExecute shows the list, and
			// only when the reply's Type was 1.
			if(type == 1) {
				sortItemList();

				synchronized (SelectSpeciesActivity.this) {
					// Saving is skipped once onDestroy has closed the manager or the task was
					// cancelled; holding the lock keeps onDestroy from closing tm mid-save.
					if (tm != null && !isCancelled()) {
						saveItemListToDatabase();
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Type 1 shows the list, type 3 forces logout through LogoutHelper, and any other
			// value, including the initial -1, reaches the toast.
			if (type == 1) 
				generateListView();		
			else if (type == 3)
				LogoutHelper.ForceLogout(activity);
			else // no reply could be read (network failure, timeout) or an error reply
				Toast.makeText(activity, R.string.ComError, Toast.LENGTH_LONG).show();
		}
	}

	private void getBirdList() {		
		String url					= MyUrls.MobileData_GetBirdList;

		ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();		
		headers.add(new BasicNameValuePair("Accept","application/json; charset=utf-8"));	
		// Sends the value of MyUrls.getB64Auth() as a "Cred" header; no query parameters are
		// passed.
		headers.add(new BasicNameValuePair("Cred",	MyUrls.getB64Auth()));		

		restGet(url, null, headers);
	}

	private void restGet(String url, ArrayList<NameValuePair> params, ArrayList<NameValuePair> headers) {

		// Example: params a=1 and b=x y give "?a=1&b=x+y"; right after the "?" the string has
		// length 1, so the first pair is added without "&" and later ones with it.
		String combinedParams = "";
		if(params!=null && !params.isEmpty()) {
			combinedParams += "?";

			for(NameValuePair p : params) {
				String paramString = "";
				try {	
					paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8").replace(' ', '+');
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				if(combinedParams.length() > 1) {
					combinedParams += "&" + paramString;
				}
				else {
					combinedParams += paramString;
				}
			}
		}

		// With null or empty params the URL is used unchanged.
		HttpGet request = new HttpGet(url + combinedParams);

		// add headers
		if(headers != null && !headers.isEmpty()) {
			for(NameValuePair h : headers) {
				request.setHeader(h.getName(), h.getValue());
			}
		}		
		executeRequest(request);
	}

	/**
	 * A new client is made for each request. Its connection manager is shut down in finally, after
	 * the body has been read. Any failure is printed, and type keeps its previous value, for which
	 * onPostExecute tells the user.
	 */
	private void executeRequest(HttpUriRequest request) {
		HttpClient client = createHttpClient();
		try {
			HttpResponse httpResponse = client.execute(request);

			// Parsing depends only on the response having an entity, not on its status code, so
			// type comes solely from the JSON body.
			if (httpResponse.getEntity() != null)
				readJsonStream(httpResponse.getEntity().getContent());

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(client != null && client.getConnectionManager() != null)
				client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Reads one JSON object with its fields in any order. "Type" sets type, "Data" is parsed by
	 * Gson into itemList as a list of SightingBirdModel, and other fields are skipped. For
	 * example, {"Type":1,"Data":[...],"Msg":"x"} sets type 1, fills itemList and skips Msg. IO and
	 * parse errors propagate to executeRequest.
	 */
	public void readJsonStream(InputStream in) throws IOException {
		reader = new JsonReader(new InputStreamReader(in, "UTF-8"));

		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("Type")) {
				type = reader.nextInt();
			} 
			else if (name.equals("Data")) {
				Gson gson = new Gson();

				itemList = new ArrayList<SightingBirdModel>();
				Type listType = new TypeToken<List<SightingBirdModel>>() {}.getType();
				// Gson reads the array from the same reader, leaving it at the next name so the
				// loop can continue.
				itemList = gson.fromJson(reader, listType);
			}
			else {
				reader.skipValue();
			}
		}
		reader.endObject();
		reader.close();
	}

	/**
	 * Builds a client with the same 6000 ms connect and 20000 ms read timeouts as
	 * createHttpClient, but over a MySSLSocketFactory given a freshly loaded empty key store. If
	 * any step throws, a default DefaultHttpClient is returned instead.
	 */
	private HttpClient getNewHttpClient() {
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);

			MySSLSocketFactory sf = new MySSLSocketFactory(trustStore);
			sf.setHostnameVerifier(MySSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			int CONNECTION_TIMEOUT = 6000;
			int SO_TIMEOUT = 20000;

			HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			return new DefaultHttpClient();
		}
	}

	/**
	 * Allows 6 seconds to connect and 20 seconds between reads; https uses the default
	 * SSLSocketFactory on port 443 and http uses plain sockets on port 80.
	 */
	private DefaultHttpClient createHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion		(params,	HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, 	HTTP.DEFAULT_CONTENT_CHARSET);
		HttpConnectionParams.setConnectionTimeout	(params, 6000);
		HttpConnectionParams.setSoTimeout			(params, 20000);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http",  PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);        
		return new DefaultHttpClient(ccm, params);
	}

	/**
	 * Called under the activity lock with tm open; each row is inserted with false, then a closing
	 * call passes null and true.
	 */
	private void saveItemListToDatabase() {
		if (isExist) {
			tm.deleteAllRows();
		}

		for (SightingBirdModel bird : itemList) {
			tm.insertRowBulk(bird, false);
		}
		tm.insertRowBulk(null, true);
	}

	/**
	 * With a null list the adapter is cleared; either way the empty layout is hidden and detached,
	 * so it no longer appears even when the list has no rows.
	 */
	private void generateListView() {
		if (itemList != null) 
		{
			myAdapter = new ListViewSpeciesAdapter(SelectSpeciesActivity.this, R.layout.lv_item_species, itemList);
			listview.setAdapter(myAdapter);
		} 
		else {
			listview.setAdapter(null);
		}

		empty_view_layout.setVisibility(View.GONE);
		listview.setEmptyView(null);
	}

	/**
	 * Orders itemList in place by name, ignoring case, so "owl" sorts before "Robin".
	 */
	private void sortItemList() {
		Comparator<SightingBirdModel> comparator = new Comparator<SightingBirdModel>() {
			public int compare(SightingBirdModel o1, SightingBirdModel o2) {
				return o1.getName().compareToIgnoreCase(o2.getName());
			}
		};

		Collections.sort (itemList, comparator);		
	}

}
