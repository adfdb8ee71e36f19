/*
 * Shows admin messages from a local table in a pull-to-refresh list, and fetches new ones from the
 * server when the user pulls or when the first database read finds nothing. TaskLoadFromDB reads
 * every row off the UI thread and drops deleted ones. A non-empty result replaces items, rebuilds
 * the adapter and updates the activity's badge. TaskLoadListFromServer asks for messages since the
 * newest stored one, stores the new ones through parseResponseAdmin, then starts another database
 * read. The table manager tm, the items list and msgAdapter are shared by the tasks and the click
 * handlers. Tapping a message marks it read and opens its detail screen.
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
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.daltetra.android.ApplicationEx;
import com.daltetra.android.R;
import com.daltetra.android.adapter.ListViewAdminMsgAdapter;
import com.daltetra.android.database.AdminMessageTableManager;
import com.daltetra.android.http.APIConnector;
import com.daltetra.android.listener.BackListenerForFragment;
import com.daltetra.android.model.AdminMessageModel;
import com.daltetra.android.model.DateTimeModel;
import com.daltetra.android.model.MyAdminMessageModel;
import com.daltetra.android.utils.MyUrls;
import com.daltetra.android.widget.LogoutHelper;
import com.daltetra.android.widget.SystemUiHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AdminMessageListFragment extends Fragment {

    private final static String TAG = "AdminMsgListFragment";
    /**
     * The load tag controls what an empty database result does. A TAG_FROM_FIRST_LOAD read that
     * finds no rows starts a server fetch. A TAG_FROM_LOAD_SERVER read, which follows a fetch,
     * does not, so an empty server answer cannot start a loop of fetches.
     */
    private final static int TAG_FROM_FIRST_LOAD = 0;
    private final static int TAG_FROM_LOAD_SERVER = 1;

    private PullToRefreshListView listView;
    private RelativeLayout empty_view_layout;
    private TextView tv_empty_text;
    /**
     * Replaced as a whole by each non-empty TaskLoadFromDB result; the adapter is built over
     * whatever list this holds at that moment.
     */
    private List<MyAdminMessageModel> items = new ArrayList<>();
    /**
     * Created lazily in the tasks' onPreExecute on the UI thread, then used by doInBackground and
     * parseResponseAdmin on the worker thread.
     */
    private AdminMessageTableManager tm;
    private ListViewAdminMsgAdapter msgAdapter;
    /**
     * Lets an empty list trigger a load only once, even though onActivityCreated runs again each
     * time the view is recreated.
     */
    private boolean isFirstTime = true;
    /**
     * Sent to the server as the start date when the table has no rows, and passed as unix time to
     * getLastAdminMessageDateTime when it has rows.
     */
    private DateTimeModel fromDate_Admin = new DateTimeModel(1, 1, 1, 0, 0, 0, 0);
    private Gson gson;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemUiHelper.SetSystemUiFlags(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_admin_list,
                container, false);

        FrameLayout bt_back = (FrameLayout) view.findViewById(R.id.bt_button_back);
        bt_back.setOnClickListener(new BackListenerForFragment(this));

        listView = (PullToRefreshListView) view.findViewById(R.id.lv_admin_messages);
        empty_view_layout = (RelativeLayout) view.findViewById(R.id.empty_view_layout);
        tv_empty_text = (TextView) view.findViewById(R.id.tv_empty_text);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // the pull-to-refresh list counts its header as the first position
                final int itemPosition = position - 1;
                // msgAdapter exists here because rows, and so clicks, only appear after
                // setListViewAdapter has created it. For example, the first message arrives as
                // position 1 and maps to adapter index 0.
                final MyAdminMessageModel item = msgAdapter.getItem(itemPosition);

                listItemClick(view, item, itemPosition);
            }

        });
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Each pull starts a fresh server fetch; its onPostExecute ends the refresh
                // animation and rereads the table.
                TaskLoadListFromServer task = new TaskLoadListFromServer();
                task.execute();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The application is asked to set the token before any server request this screen may
        // start.
        if (MyUrls.TOKEN.length() == 0) {
            ((ApplicationEx) getActivity().getApplication()).setTokenInMyUrls();
        }

        // With messages already shown, the table is reread on every view recreation. With none,
        // only the first call reads, so returning to an empty screen does not query again.
        if (items != null && items.size() > 0) {
            loadListFromDb(TAG_FROM_FIRST_LOAD);
        } else {
            if (isFirstTime) {
                loadListFromDb(TAG_FROM_FIRST_LOAD);
                isFirstTime = false;
            }
        }

    }

    /**
     * The adapter row is marked read first, so it redraws at once. The local row is updated next,
     * and the server is told in the background. The detail screen opens whether or not the message
     * was unread.
     */
    private void listItemClick(View view, MyAdminMessageModel item, int position) {

        if (!item.isRead()) {
            msgAdapter.setIsRead(position);
            updateUnreadInDatabase(item.getRowId());

            TaskReadMessage task = new TaskReadMessage(item.getAdminMessageModel().getId());
            task.execute();
        }

        openNewFragment(item.getRowId());
    }

    /**
     * The detail screen receives the local row id under "rowid", not the server message id.
     */
    private void openNewFragment(int rowId) {
        Fragment newFragment = new AdminMessageDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("rowid", rowId);
        newFragment.setArguments(bundle);
        ((MainFragmentActivity) getActivity()).openNewFragment(newFragment, MainFragmentActivity.FRAGMENT_TAG_ADMINMESSAGE_DETAIL);
    }

    private void loadListFromDb(int tag) {
        TaskLoadFromDB task = new TaskLoadFromDB(tag);
        task.execute();
    }

    private void generateList() {

        // An empty list leaves any existing adapter in place.
        if (items != null && items.size() > 0) {
            setListViewAdapter();
        }

    }

    private void setListViewAdapter() {
        // The database task can finish after the fragment has detached, when there is no activity
        // to build the adapter with.
        if (getActivity() != null) {
            listView.setEmptyView(empty_view_layout);
            msgAdapter = new ListViewAdminMsgAdapter(getActivity(), R.layout.list_item_admin_msg, items);
            listView.setAdapter(msgAdapter);
        }
    }

    /**
     * Runs on the worker thread inside TaskLoadListFromServer. The envelope's "Type" selects the
     * case: 0 carries error text in "Data", 2 carries the message list, 3 forces a logout, and
     * other values are ignored. Any exception, including a null response failing at getBytes, is
     * logged and swallowed, so the refresh still completes.
     */
    private void parseResponseAdmin(String response) {
        try {
            // getBytes uses the platform default charset and the bytes are then decoded as UTF-8.
            JSONObject object = new JSONObject(new String(response.getBytes(), "UTF-8"));

            int type = object.optInt("Type");

            if (type == 0) {
                String errorMessage = object.optString("Data");
                if (errorMessage != null && errorMessage.length() > 0) {
                    showToast(errorMessage);
                }
            } else if (type == 2) {

                Type typeMsgs = new TypeToken<List<AdminMessageModel>>() {
                }.getType();
                List<AdminMessageModel> msgs;

                gson = new Gson();
                msgs = gson.fromJson(object.opt("Data").toString(), typeMsgs);

                // Deleted messages are skipped. A message is stored only if its id is not in the
                // table yet, so existing rows are never updated from here. Its mobile update time
                // is converted to UTC before storing. Nothing is stored when tm is missing or
                // closed.
                for (AdminMessageModel m : msgs) {
                    if (!m.isDeleted()) {
                        m.setUpdatedMobile(m.getUpdatedMobile().getUTCDateTime());

                        if (tm != null && tm.isOpen()) {
                            if (!tm.isAdminMessageExist(m.getId())) {
                                tm.addRow(m, false);
                            }
                        }
                    }
                }

            } else if (type == 3) {
                LogoutHelper.ForceLogout(getActivity());
            }

        } catch (Exception e) {
            Log.d(TAG, "parseResponseAdmin: " + e.toString());
        }
    }

    /**
     * Reopens the manager if it is null or has been closed, then sets the row's read flag.
     */
    private void updateUnreadInDatabase(int rowId) {

        if (tm == null || !tm.isOpen()) {
            tm = new AdminMessageTableManager(getActivity());
        }

        tm.updateRow(rowId, true);
    }

    private void showToast(final String errorMessage) {
        // Called from parseResponseAdmin on the worker thread, so the dialog is posted to the UI
        // thread; its button only dismisses it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.Error)
                        .setMessage(errorMessage)
                        .setNegativeButton(R.string.Ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();

            }
        });
    }

    /**
     * Tells the server the message with this server id was read; the call's result is ignored.
     */
    private class TaskReadMessage extends AsyncTask<Void, Void, Void> {

        private int id;

        public TaskReadMessage(int messageId) {
            this.id = messageId;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... voids) {

            APIConnector.ReadMessage(id);

            return null;
        }


    }

    private class TaskLoadFromDB extends AsyncTask<Void, Void, ArrayList<MyAdminMessageModel>> {

        int mTag;

        protected TaskLoadFromDB(int tag) {
            this.mTag = tag;
        }

        @Override
        protected void onPreExecute() {
            // Creating the manager here keeps construction on the UI thread before doInBackground
            // reads from it.
            if (tm == null) {
                tm = new AdminMessageTableManager(getActivity());
            }
        }

        @Override
        protected ArrayList<MyAdminMessageModel> doInBackground(Void... voids) {

            ArrayList<MyAdminMessageModel> result = tm.getAllRows();
            ArrayList<MyAdminMessageModel> newResult = new ArrayList<>();

            // Deleted rows stay in the table but are filtered out of what the list shows.
            for (MyAdminMessageModel m : result) {
                if (!m.getAdminMessageModel().isDeleted()) {
                    newResult.add(m);
                }
            }

            return newResult;
        }

        @Override
        protected void onPostExecute(ArrayList<MyAdminMessageModel> result) {

            if (result != null && result.size() > 0) {
                items = result;
                generateList();

                if (getActivity() != null) {
                    ((MainFragmentActivity) getActivity()).updateAdminMessagebadge();
                }

            } else {

                // Only the first load falls back to the server; a read after a fetch that still
                // finds nothing just leaves the list as it is.
                if (mTag == TAG_FROM_FIRST_LOAD) {
                    TaskLoadListFromServer task = new TaskLoadListFromServer();
                    task.execute();
                }

            }

        }

    }

    private class TaskLoadListFromServer extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            if (tm == null) {
                tm = new AdminMessageTableManager(getActivity());
            }
        }

        @Override
        protected Integer doInBackground(Void... voids) {

            // Fetches are incremental once rows exist: the request starts at the newest stored
            // message time, computed by the manager with fromDate_Admin's unix time as input.
            if (tm.getRowCount() > 0) {
                long longDate = tm.getLastAdminMessageDateTime(fromDate_Admin.getUnixTime());
                String response = APIConnector.GetMessages(new DateTimeModel(longDate));
                parseResponseAdmin(response);

            } else {
                String response = APIConnector.GetMessages(fromDate_Admin);
                parseResponseAdmin(response);
            }

            // The returned value is not read by onPostExecute.
            return 1;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            // Ends the pull animation even when the fetch or parse failed, then rereads the table
            // with the server-load tag.
            listView.onRefreshComplete();
            loadListFromDb(TAG_FROM_LOAD_SERVER);
        }
    }

}
