/*
 * Lets the user pick one site of a region and returns it through the application object. Sites are
 * read first from a local table for the region; only when that gives nothing does a background
 * task POST the region id and custom flag to the server, parse the JSON reply, save the sites and
 * show them. The search box filters whatever adapter is current. Both loading tasks and onDestroy
 * share the table manager and the activity's lock, and the server task's outcome is carried in the
 * type field from parsing to onPostExecute.
 */
package com.daltetra.android;

import android.app.Activity;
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
import android.widget.Toast;

import com.daltetra.android.adapter.ListViewSiteAdapter;
import com.daltetra.android.database.SiteTableManager;
import com.daltetra.android.model.SiteModel;
import com.daltetra.android.utils.MyUrls;
import com.daltetra.android.widget.LogoutHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class SelectRegionSiteActivity extends Activity {
	private static final String LOG_TAG = "SlcRegionSiteActivity";
	/**
	 * Sites shown in the list; replaced wholesale by the database read or by the parsed server
	 * reply.
	 */
	private List<SiteModel> itemList;
	private int regionId;
	private boolean custom;
	private TextView tv_header_title;
	/**
	 * Kept as a field so a cancelled server task can close the stream being parsed.
	 */
	private JsonReader reader;
	/**
	 * Reply code from the server's Type key: 1 means sites arrived, 3 forces a logout, anything
	 * else (including the initial -1 when nothing was parsed) counts as an error.
	 */
	private int type = -1;
	/**
	 * Created lazily before the database read and closed and nulled in onDestroy; every background
	 * use checks it for null under the activity's lock.
	 */
	private SiteTableManager tm;
	private TaskLoadListFromServer mTaskLoadListFromServer;
	private TaskLoadListFromDB mTaskLoadListFromDB;
	private ListViewSiteAdapter myAdapter;
	private ListView listview = null;
	/**
	 * Set only when the local table already held rows, so a later save wipes them before
	 * inserting.
	 */
	private boolean isExist = false;
	private EditText et_search;
	private TextWatcher filterTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			// The adapter exists only after a list is generated, so text typed before then filters
			// nothing, and a new adapter starts unfiltered.
			if (myAdapter != null)
				myAdapter.getFilter().filter(s.toString());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {}
	};
	private RelativeLayout empty_view_layout;
	private TextView tv_listview_empty_view;
	private FrameLayout bt_button_back;
	private ApplicationEx app;
	private SiteModel model;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(android.R.style.Animation_Toast);
		// Keeps the keyboard down on entry so the list, not the search box, gets the screen.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.activity_select_species);

		app = (ApplicationEx) this.getApplication();

		// On a fresh start the region comes from the launching Intent; after recreation the saved
		// value replaces it only when it is non-zero. The custom flag is always read from the
		// Intent.
		if (savedInstanceState == null) {
			regionId = getIntent().getExtras().getInt("regionid");
		} else {
			int _id = savedInstanceState.getInt("regionid");
			if (_id != 0)
				regionId = _id;
		}

		custom = getIntent().getExtras().getBoolean("iscustom");

		TextView title_textview = (TextView) findViewById(R.id.tv_page_title);
		title_textview.setVisibility(View.VISIBLE);
		title_textview.setText(getResources().getString(R.string.DetailVSites));

		bt_button_back = (FrameLayout) findViewById(R.id.bt_button_back);
		bt_button_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// site list empty view
		empty_view_layout = (RelativeLayout) findViewById(R.id.empty_view_layout);
		tv_listview_empty_view = (TextView) this
				.findViewById(R.id.tv_listview_empty_view);

		listview = (ListView) findViewById(R.id.lv_species);
		// enable the fast-scroll thumb
		listview.setFastScrollEnabled(true);
		// The layout set here shows while loading; generateListView swaps in the text view once
		// loading ends.
		listview.setEmptyView(empty_view_layout);

		// listview onItemClick event
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				// Position is taken from the adapter, so it indexes the filtered rows, not
				// itemList.
				model = myAdapter.getItem(position);
				app.setSiteModel(model);
				sendActvityResult();
			}
		});

		et_search = (EditText) findViewById(R.id.et_searchbar_search);
		et_search.setFocusable(true);
		et_search.addTextChangedListener(filterTextWatcher);
		et_search.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the Enter key-down is consumed, to hide the keyboard; every other key
				// returns false and is handled normally.
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					InputMethodManager imm = (InputMethodManager) SelectRegionSiteActivity.this.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(et_search.getWindowToken(), 0);

					return true;
				}
				return false;
			}
		});

		// load the region's sites from the database
		mTaskLoadListFromDB = new TaskLoadListFromDB(this);
		mTaskLoadListFromDB.execute();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Restored in onCreate, since recreation may lose the value otherwise read from the
		// Intent.
		savedInstanceState.putInt("regionid", regionId);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		et_search.removeTextChangedListener(filterTextWatcher);
		// Both tasks are cancelled before tm is closed, so neither keeps using the table
		// afterwards; a read or save under way ends first, as both hold this activity's lock.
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
	 * The result Intent carries no extras; the chosen site is handed over via app.setSiteModel
	 * before this call.
	 */
	private void sendActvityResult() {
		setResult(RESULT_OK, new Intent());
		finish();
	}
	
	/**
	 * Builds a form body, for example id 7 with custom false gives "RegionId=7&Custom=false", and
	 * sends it with JSON accept, form content type and a credential header.
	 */
	private void getRegionSites(int id, boolean custom) {
		StringBuilder sb = new StringBuilder();
		sb.append("RegionId=");
		sb.append(id);
		sb.append("&Custom=");
		sb.append(custom ? "true" : "false");
	
		String url = MyUrls.MobileData_GetRegionSites;
		// No query parameters are used, so restPost adds nothing to the URL.
		ArrayList<NameValuePair> params = null;
		ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
		headers.add(new BasicNameValuePair("Accept",
				"application/json; charset=utf-8"));
		headers.add(new BasicNameValuePair("Content-Type",
				"application/x-www-form-urlencoded; charset=utf-8"));
		headers.add(new BasicNameValuePair("Cred", MyUrls.getB64Auth()));
		restPost(url, params, headers, sb.toString());
	}
	
	/**
	 * Appends params as a query string, for example [("a","1"),("b","x y")] gives "?a=1&b=x+y":
	 * the first pair follows "?" directly because the string then has length 1, later pairs get
	 * "&". A param whose encoding fails is added as an empty string.
	 */
	private void restPost(String url, ArrayList<NameValuePair> params,
			ArrayList<NameValuePair> headers, String body) {
		String combinedParams = "";
		if (params != null && !params.isEmpty()) {
			combinedParams += "?";
			for (NameValuePair p : params) {
				String paramString = "";
				try {
					paramString = p.getName() + "="
							+ URLEncoder.encode(p.getValue(), "UTF-8").replace(' ', '+');
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				if (combinedParams.length() > 1) {
					combinedParams += "&" + paramString;
				} else {
					combinedParams += paramString;
				}
			}
		}

		HttpPost request = new HttpPost(url + combinedParams);

		// add headers
		if (headers != null && !headers.isEmpty()) {
			for (NameValuePair h : headers) {
				request.setHeader(h.getName(), h.getValue());
			}
		}

		if (body != null) {
			try {
				// The body is encoded as UTF-8 explicitly, overriding the client's ISO-8859-1
				// default charset; if building the entity fails the POST is sent without a body.
				request.setEntity(new StringEntity(body,"UTF-8"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		executeRequest(request);
	}
	
	/**
	 * Runs on the server task's background thread; it returns nothing and reports through the type
	 * and itemList fields that readJsonStream sets.
	 */
	private void executeRequest(HttpUriRequest request) {
		// A fresh client and connection manager per request, shut down in the finally block
		// whether or not the call succeeded.
		HttpClient client = createHttpClient();
		try {
			HttpResponse httpResponse = client.execute(request);
			if (httpResponse.getEntity() != null) {
				readJsonStream(httpResponse.getEntity().getContent());
			}
		} catch (Exception e) {
			// Failures are only logged; type keeps its previous value, so the caller neither saves
			// nor rebuilds the list, and tells the user.
			Log.d(LOG_TAG, "executeRequest: " + e.toString());
		} finally {
			if (client != null && client.getConnectionManager() != null)
				client.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Reads one top-level object in a single pass, so the Type and Data keys may come in any
	 * order; other keys are skipped. Malformed JSON throws, which executeRequest catches.
	 */
	public void readJsonStream(InputStream in) throws IOException {
		reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("Type")) {
				type = reader.nextInt();
			} else if (name.equals("Data")) {
				// sites
				itemList = new ArrayList<SiteModel>();
				java.lang.reflect.Type collectionType = new TypeToken<List<SiteModel>>() {}.getType();
				Gson gson = new Gson();
				// Gson reads the Data array straight from the open reader, so the list is built
				// without buffering the whole reply.
				itemList = gson.fromJson(reader, collectionType);
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		reader.close();
	}
	
	private HttpClient getNewHttpClient() {
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			// Connect timeout is 6 s and read timeout 20 s; either expiry ends in executeRequest's
			// catch.
			HttpConnectionParams.setConnectionTimeout(params, 6000);
			HttpConnectionParams.setSoTimeout(params, 20000);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", 
					PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);

			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			return new DefaultHttpClient();
		}
	}
	
	/**
	 * The client actually used for requests: HTTP on port 80 and HTTPS on 443 with the platform's
	 * default socket factories.
	 */
	private DefaultHttpClient createHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.ISO_8859_1);
		HttpConnectionParams.setConnectionTimeout(params, 6000);
		HttpConnectionParams.setSoTimeout(params, 20000);
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		ClientConnectionManager connManager = new ThreadSafeClientConnManager(
				params, registry);
		return new DefaultHttpClient(connManager, params);
	}
	
	/**
	 * Must run with tm non-null under the activity's lock, as the server task does. Rows are
	 * passed one by one with false, then once with null and true after the last row.
	 */
	private void saveItemListToDatabase() {
		if (isExist)
			tm.deleteAllRows();

		for (SiteModel i : itemList) {
			tm.insertRowBulk(i, false);
		}

		tm.insertRowBulk(null, true);
	}

	/**
	 * A null list sets no adapter, so the empty-view text shows instead.
	 */
	private void generateListView() {
		// display list
		if (itemList != null) {
			myAdapter = new ListViewSiteAdapter(this, R.layout.lv_item_species, itemList);
			listview.setAdapter(myAdapter);
		} else {
			listview.setAdapter(null);
		}

		// Hides the loading layout and makes the text view the empty view, so an empty result now
		// shows that text.
		empty_view_layout.setVisibility(View.GONE);
		listview.setEmptyView(tv_listview_empty_view);
	}
	
	/**
	 * Runs first: reads the stored sites off the main thread and decides whether the server must
	 * be asked.
	 */
	private class TaskLoadListFromDB extends AsyncTask<Void, Void, ArrayList<SiteModel>> {
		private Activity activity;

		public TaskLoadListFromDB(Activity activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			// Done on the main thread before the background read, so tm exists when doInBackground
			// checks it.
			if (tm == null)
				tm = new SiteTableManager(SelectRegionSiteActivity.this, regionId);
		}

		@Override
		protected ArrayList<SiteModel> doInBackground(Void... unused) {
			// Holding the activity's lock makes onDestroy wait for the read before closing tm; a
			// cancel or closed table gives null.
			synchronized (SelectRegionSiteActivity.this) {
				if (tm != null && !isCancelled())
					return tm.getAllRows();
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<SiteModel> itemList) {
			SelectRegionSiteActivity.this.itemList = itemList;
			// Null (cancelled or closed) and empty both fall back to the server, which starts from
			// an empty list.
			if (SelectRegionSiteActivity.this.itemList == null || 
					SelectRegionSiteActivity.this.itemList.size() <= 0) {
				SelectRegionSiteActivity.this.itemList = new ArrayList<SiteModel>();
				mTaskLoadListFromServer = new TaskLoadListFromServer(activity);
				mTaskLoadListFromServer.execute();
			} else {
				isExist = true;
				generateListView();
			}
		}
	}
	
	// background asynctask
	private class TaskLoadListFromServer extends AsyncTask<Void, Void, Void> {
		/**
		 * Used for the logout call and the error toast.
		 */
		private Activity activity;
		
		public TaskLoadListFromServer(Activity activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {}

		@Override
		protected void onCancelled() {
			// Closing the reader can make a parse in progress throw, which executeRequest catches.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Blocks this background thread until the request and parsing finish or fail.
			getRegionSites(regionId, custom);
			if (type == 1) {
				synchronized (SelectRegionSiteActivity.this) {
					if (tm != null && !isCancelled()){
						saveItemListToDatabase();
					}
				}
			} else if (type == 3) {
				// Called from the background thread; nothing is saved and onPostExecute shows no
				// toast for this code.
				LogoutHelper.ForceLogout(activity);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			// Shows the freshly saved list only for code 1; code 3 stays silent because the logout
			// has taken over.
			if (type == 1)
				generateListView();
			else if (type != 3) // no reply could be read (network failure, timeout) or an error reply
				Toast.makeText(activity, R.string.ComError, Toast.LENGTH_LONG).show();
		}
	}
}
