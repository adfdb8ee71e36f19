/*
 * Shows one date bucket of bird sightings, chosen by the integer tag in the arguments: 0 covers
 * today's local midnight to tomorrow's, 1 covers yesterday's midnight to today's, and 2 covers
 * everything before yesterday's midnight. Stored rows are first read from the local sighting
 * table. Then the server is polled, its answer is merged into that table, and the list is reread
 * from the table and rebuilt. Four AsyncTask subclasses carry this chain and share the table
 * manager tm, the midnight models and the isLoadingMore and isReachEnd flags with the fragment.
 * Pages hold 15 sightings, and when the adapter reports reaching the end, the next older page is
 * requested.
 */
package com.daltetra.android.ui.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.daltetra.android.ApplicationEx;
import com.daltetra.android.R;
import com.daltetra.android.adapter.ListViewAlarmAdapter;
import com.daltetra.android.database.ReadTableManager;
import com.daltetra.android.database.SightingTableManager;
import com.daltetra.android.http.APIConnector;
import com.daltetra.android.model.DateTimeModel;
import com.daltetra.android.model.MySightingModel;
import com.daltetra.android.model.PollModel;
import com.daltetra.android.model.SightingMessageModel;
import com.daltetra.android.model.SightingModel;
import com.daltetra.android.utils.MyLog;
import com.daltetra.android.widget.LogoutHelper;
import com.daltetra.android.widget.SystemUiHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

public class SightingListFragment extends Fragment implements
        SightDetailFragment.OnUnReadStateChangeListener,
        MainFragmentActivity.OnSetAllSightingsAsReadListener {
    private static final String BUNDLE_KEY_TAG = "mtag";
    private static final String BUNDLE_KEY_ISFIRSTTIME = "isfirsttime";
    private static final String TAG = "SightingListFragment";
    /**
     * Request kinds passed through getPollModel, parseResponse, displayParseResult and
     * generateListView: first page when nothing is cached, next older page, and an incremental
     * update of an already cached range.
     */
    private static final int TAG_FIRST_PAGE = 5;
    private static final int TAG_NEXT_PAGE = 6;
    private static final int TAG_UPDATE = 3;
    /**
     * True from a server task's onPreExecute until generateListView or a null database read clears
     * it; while set, updateListFromServer and the reach-end listener start no new request.
     */
    private boolean isLoadingMore = false;
    private boolean isFirstTime = true;
    /**
     * Set once a page shorter than 15 arrives, or once an empty next page comes back; the adapter
     * mirrors it through setIsEnd.
     */
    private boolean isReachEnd = false;
    private boolean isNeedReload = false;
    /**
     * Date bucket of this fragment (0, 1 or 2); every range, row count and poll request switches
     * on it, and other values fall through with zero bounds.
     */
    private int mTag;
    private PullToRefreshListView lv_sightings;
    private ArrayList<MySightingModel> items;
    private ListViewAlarmAdapter mListAdapter;
    private TextView tv_empty_text;
    private RelativeLayout empty_view_layout;
    private SightingTableManager tm;
    private ReadTableManager readManager;
    /**
     * Current UTC time, used as one end of the poll range for bucket 0.
     */
    private DateTimeModel current_DateTime;
    private DateTimeModel today_Midnight;
    private DateTimeModel tomorrow_Midnight;
    private DateTimeModel yesterday_Midnight;
    private DateTimeModel fromDate_lastItem;
    /**
     * These two are rebuilt from the table on each next-page or update request and are only read
     * inside getPollModel.
     */
    private DateTimeModel toDate_firstItem;
    /**
     * While true, or while the download has not finished, onResume runs the full initial load
     * instead of only checking for a day change.
     */
    private boolean firstUserVisible = true;
    private boolean automaticDownloadOfSightingsFinished = false;
    /**
     * Calendar day on which the last first-page or update response was parsed; onResume compares
     * it with today to detect that midnight has passed.
     */
    private Date date_automaticDownloadOfSightingsFinished = null;
    private TaskLoadNextPageFromServer mTaskLoadNextPageFromServer;
    private TaskLoadListFromServer mTaskLoadListFromServer;
    private TaskLoadFromDB mTaskLoadFromDB;
    private TaskInitalLoad mTaskInitalLoad;
    /**
     * Set when a row is opened in the detail fragment; other classes read and reset it through the
     * accessors below.
     */
    private boolean navigatedToSightingDetail = false;

    public Date getDownloadOfSightingsFinishedDate() {
        return date_automaticDownloadOfSightingsFinished;
    }

    public boolean getNavigatedToSightingDetail() {
        return navigatedToSightingDetail;
    }

    public void setNavigatedToSightingDetail(boolean navigated) {
        navigatedToSightingDetail = navigated;
    }


    public SightingListFragment() {
    }

    /**
     * The tag is kept in the arguments so that onCreate can read it back after the fragment is
     * recreated.
     */
    public static SightingListFragment newInstance(int tag) {

        SightingListFragment fragment = new SightingListFragment();
        Bundle arg = new Bundle();
        arg.putInt(BUNDLE_KEY_TAG, tag);
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemUiHelper.SetSystemUiFlags(this.getActivity());
        // After recreation the tag comes from the saved state written in onSaveInstanceState,
        // otherwise from the arguments set by newInstance.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            mTag = args.getInt(BUNDLE_KEY_TAG);
        } else {
            mTag = savedInstanceState.getInt(BUNDLE_KEY_TAG);
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        // A fragment that already finished downloading reloads only when the calendar day differs
        // from the day of that download, so returning from the detail screen on the same day keeps
        // the list as it is.
        if (firstUserVisible || !automaticDownloadOfSightingsFinished) {
            InitLoadAndUpdate();
        } else {
            Date currentDate = getCurrentDate();
            if (currentDate.compareTo(date_automaticDownloadOfSightingsFinished) != 0) {
                // Passing its own tag makes DateHasChanged reload this fragment whatever its
                // bucket is.
                DateHasChanged(mTag, false);
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.listfragment_sightings_layout, container, false);
        lv_sightings = (PullToRefreshListView) rootView.findViewById(R.id.lv_sightings);
        empty_view_layout = (RelativeLayout) rootView.findViewById(R.id.empty_view_layout);
        tv_empty_text = (TextView) rootView.findViewById(R.id.tv_empty_text);
        // Views are rebuilt while the fragment keeps its fields, so existing items get a fresh
        // adapter. Otherwise the loading layout is shown on first creation or while a download is
        // pending, and the plain empty text is shown once loading is done.
        if (items != null && items.size() > 0) {
            setListViewAdapter();
        } else if (isFirstTime) {
            lv_sightings.setEmptyView(empty_view_layout);
            isFirstTime = false;
        } else if (isLoadingMore || !automaticDownloadOfSightingsFinished) {
            lv_sightings.setEmptyView(empty_view_layout);
        } else {
            lv_sightings.setEmptyView(tv_empty_text);
        }

        // Pull-to-refresh is offered only on bucket 0; the yesterday and older buckets refresh
        // only through the initial load or a day change.
        if (mTag == 2 || mTag == 1) {
            lv_sightings.setMode(PullToRefreshBase.Mode.DISABLED);
        }

        lv_sightings.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        SightDetailFragment fragment = new SightDetailFragment();
                        Bundle args = new Bundle();
                        // The clicked list position is shifted down by one so the detail receives
                        // an index into items, the same index that comes back through
                        // onUnReadStateChange.
                        args.putInt("position", position - 1);
                        args.putInt("tag", mTag);
                        switch (mTag) {
                            case 0:
                                // The detail receives the row total of this bucket and a pair of
                                // bounds so it can page through the same rows; tm must already be
                                // set by one of the tasks, or this call fails.
                                args.putInt(
                                        "rowtotal",
                                        (int) tm.getRowCountOfList(
                                                mTag,
                                                today_Midnight.getUnixTime(), -1));
                                args.putLong("fromdate",
                                        -1);
                                args.putLong("todate",
                                        today_Midnight.getUnixTime());
                                break;
                            case 1:
                                args.putInt(
                                        "rowtotal",
                                        (int) tm.getRowCountOfList(
                                                mTag,
                                                yesterday_Midnight.getUnixTime(),
                                                today_Midnight.getUnixTime()));
                                args.putLong("fromdate",
                                        today_Midnight.getUnixTime());
                                args.putLong("todate",
                                        yesterday_Midnight.getUnixTime());
                                break;
                            case 2:
                                args.putInt(
                                        "rowtotal",
                                        (int) tm.getRowCountOfList(mTag, -1,
                                                yesterday_Midnight.getUnixTime()));
                                args.putLong("fromdate",
                                        yesterday_Midnight.getUnixTime());
                                args.putLong("todate", -1);
                                break;
                            default:
                                break;
                        }
                        fragment.setArguments(args);
                        // The detail reports rows it marks as read back to this fragment, which
                        // updates its items, the read table and the unread counter.
                        fragment.setOnUnReadStateChangeListener(SightingListFragment.this);
                        navigatedToSightingDetail = true;
                        ((MainFragmentActivity) getActivity()).openNewFragment(
                                fragment, MainFragmentActivity.FRAGMENT_TAG_SIGHTING_DETAIL);
                    }
                });
        lv_sightings.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull refresh runs the same server poll as the end of the initial load, so it
                // is an update when rows are cached and a first page when none are.
                updateListFromServer();
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On reload the tag is read again from the arguments and a server poll starts before the
        // listener is registered.
        if (isNeedReload) {
            Bundle args = getArguments();
            mTag = args.getInt(BUNDLE_KEY_TAG);
            updateListFromServer();
            isNeedReload = false;
        }
        ((MainFragmentActivity) getActivity())
                .setOnSetAllSightingsAsReadListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(BUNDLE_KEY_TAG, mTag);
        outState.putBoolean(BUNDLE_KEY_ISFIRSTTIME, isFirstTime);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // cancel(true) keeps onPostExecute from running after destruction, so no task touches the
        // list view or the adapter of a destroyed fragment.
        if (mTaskInitalLoad != null) {
            mTaskInitalLoad.cancel(true);
        }
        if (mTaskLoadFromDB != null) {
            mTaskLoadFromDB.cancel(true);
        }
        if (mTaskLoadListFromServer != null) {
            mTaskLoadListFromServer.cancel(true);
        }
        if (mTaskLoadNextPageFromServer != null) {
            mTaskLoadNextPageFromServer.cancel(true);
        }
    }

    /**
     * Clearing firstUserVisible here means a later onResume takes the day-change check unless the
     * download is still unfinished. The midnight models are refreshed first because every range
     * below is computed from them.
     */
    private void InitLoadAndUpdate() {
        firstUserVisible = false;
        setDateTimeModels();
        long toDate = 0;
        long fromDate = 0;
        switch (this.mTag) {
            case 0:
                fromDate = today_Midnight.getUnixTime();
                toDate = tomorrow_Midnight.getUnixTime();
                break;
            case 1:
                fromDate = yesterday_Midnight.getUnixTime();
                toDate = today_Midnight.getUnixTime();
                break;
            case 2:
                toDate = yesterday_Midnight.getUnixTime();
                // Delete rows more than 14 days earlier than yesterday.
                DeleteEarlier(toDate - 14L * 24 * 60 * 60 * 1000);
                break;
            default:
                break;
        }
        // Upper bound first, then lower bound.
        Long[] fromtoDate = {toDate, fromDate};
        mTaskInitalLoad = new TaskInitalLoad();
        // The chain continues in TaskInitalLoad.onPostExecute, which shows the stored rows and
        // then calls updateListFromServer.
        mTaskInitalLoad.execute(fromtoDate);

    }

    /**
     * Shows the loading layout as the list's empty view, the same view onCreateView uses while a
     * download is pending.
     */
    public void setLoadingView() {
        lv_sightings.setEmptyView(empty_view_layout);
    }

    /**
     * Bucket 0 reloads on any day change, while buckets 1 and 2 reload only when the change is
     * reported for their own tag. When the change comes from a service, the empty view is left
     * alone. The end marker is cleared in every case so that paging can resume.
     */
    public void DateHasChanged(int tag, boolean isComeFromService) {
        setIsNeedReload();
        if (!isComeFromService) {
            lv_sightings.setEmptyView(empty_view_layout);
        }
        if (mTag == 0) {
            InitLoadAndUpdate();
        } else if (mTag == 1 && mTag == tag) {
            InitLoadAndUpdate();
        } else if (mTag == 2 && mTag == tag) {
            InitLoadAndUpdate();
        }
        this.isReachEnd = false;
        if (mListAdapter != null) {
            mListAdapter.setIsEnd(false);
        }
    }

    /**
     * When no table manager is open, a temporary one is created for the delete and dropped again,
     * so the next task's onPreExecute still creates its own manager.
     */
    public void DeleteEarlier(long days14Earlier) {
        if (tm == null) {
            tm = new SightingTableManager(getActivity(),
                    "sighting");
            tm.deleteOldRows(days14Earlier);
            tm = null;
        } else {
            tm.deleteOldRows(days14Earlier);
        }

    }

    /**
     * Empties the adapter and resets every download flag, so the next onResume or
     * InitLoadAndUpdate treats the fragment as never loaded.
     */
    public void setIsNeedReload() {
        if (mListAdapter != null) {
            mListAdapter.clearItems();
        }
        isFirstTime = true;
        this.firstUserVisible = true;
        this.isReachEnd = false;
        this.date_automaticDownloadOfSightingsFinished = null;
        this.automaticDownloadOfSightingsFinished = false;
    }

    public void updateListFromServer() {
        // The current time and the midnights are refreshed because getPollModel builds its ranges
        // from them.
        setDateTimeModels();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Without a network the error dialog is shown, but the task still starts; its poll and
            // parse then run on whatever the connector returns.
            if (!((ApplicationEx) activity.getApplication()).haveNetworkConnection()) {
                showToast(getString(R.string.ComErroHead));
            }
        }
        if (!isLoadingMore) {
            mTaskLoadListFromServer = new TaskLoadListFromServer();
            mTaskLoadListFromServer.execute();
        }
    }

    /**
     * Runs on a task's background thread and writes results into the sighting table. The response
     * Type selects the branch: 0 shows the Data text as an error (or "Error" when it is empty), 1
     * parses Data as a sighting list, and 3 forces a logout. The return value is the parsed list
     * size, or -1 for every other outcome, including an exception or a null response, which throws
     * inside the try.
     */
    private int parseResponse(String jsonString, int tag) {
        int size = -1;
        try {
            JSONObject jObject = new JSONObject(new String(jsonString.getBytes(), "UTF-8"));
            switch (jObject.optInt("Type")) {
                case 0: {
                    jsonString = jObject.optString("Data");
                    if (jsonString == null || jsonString.length() <= 0) {
                        jsonString = "Error";
                    }
                    showToast(jsonString);
                }
                break;

                case 1: {
                    Type listType = new TypeToken<List<SightingMessageModel>>() {
                    }
                            .getType();
                    List<SightingMessageModel> list;
                    switch (tag) {
                        // An update merges new and changed sightings and marks the automatic
                        // download finished for today, which onResume later compares against.
                        case TAG_UPDATE: {
                            list = new Gson().fromJson(jObject.opt("Data")
                                    .toString(), listType);
                            MyLog.d(TAG, "****LoadFromServer TAG_UPDATE size = "
                                    + list.size());
                            if (list.size() > 0) {
                                updateListToDB(list);
                            }
                            size = list.size();
                            automaticDownloadOfSightingsFinished = true;
                            date_automaticDownloadOfSightingsFinished = getCurrentDate();
                        }
                        break;
                        // A first page only adds rows, and addListToDB marks the end when fewer
                        // than 15 arrive.
                        case TAG_FIRST_PAGE: {
                            list = new Gson().fromJson(jObject.opt("Data")
                                    .toString(), listType);
                            MyLog.d(TAG, "****LoadFromServer TAG_FIRST_PAGE size = "
                                    + list.size());
                            if (list.size() > 0) {
                                addListToDB(list);
                            }
                            size = list.size();
                            automaticDownloadOfSightingsFinished = true;
                            date_automaticDownloadOfSightingsFinished = getCurrentDate();
                        }
                        break;
                        // An empty next page is the only signal that older sightings are
                        // exhausted; it is recorded only when an adapter exists to show the end
                        // state.
                        case TAG_NEXT_PAGE: {
                            list = new Gson().fromJson(jObject.opt("Data")
                                    .toString(), listType);
                            MyLog.d(TAG, "****LoadFromServer TAG_NEXT_PAGE size = "
                                    + list.size());
                            if (list.size() > 0) {
                                addListToDB(list);
                            } else {
                                if (mListAdapter != null) {
                                    isReachEnd = true;
                                    mListAdapter.setIsEnd(true);
                                }
                            }
                            size = list.size();
                        }
                        break;
                    }
                }
                break;
                case 3: {
                    LogoutHelper.ForceLogout(getActivity());
                    return size;
                }
                default: {
                }
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Does nothing when the manager is missing or closed. Because the next-page request starts one
     * second before the oldest stored item, a page can repeat rows already stored, so sightings
     * whose id already exists are skipped. For example, a page of 15 with 2 known ids adds 13
     * rows, and no end is marked, since 15 arrived.
     */
    private void addListToDB(List<SightingMessageModel> list) {
        if (tm == null) {
            // do nothing
        } else if (tm.isOpen()) {
            if (list.size() < 15) {
                isReachEnd = true;
            }
            List<SightingModel> listAdd = new ArrayList<SightingModel>();
            for (SightingMessageModel message : list) {
                SightingModel sightingModel = message.getBirdSighting();
                if (!tm.isSightingExist(sightingModel.getId())) {
                    listAdd.add(sightingModel);
                }
            }
            tm.addRowBatch(listAdd, false);
        }
    }

    /**
     * Splits the update by id: unknown sightings are inserted, and known ones overwrite their
     * stored rows through the batch update.
     */
    private void updateListToDB(List<SightingMessageModel> list) {
        if (tm == null) {
            // do nothing
        } else if (tm.isOpen()) {
            List<SightingModel> listAdd = new ArrayList<SightingModel>();
            List<SightingModel> listUpdate = new ArrayList<SightingModel>();
            for (SightingMessageModel message : list) {
                SightingModel sightingModel = message.getBirdSighting();
                if (tm.isSightingExist(sightingModel.getId())) {
                    listUpdate.add(sightingModel);
                } else {
                    listAdd.add(sightingModel);
                }
            }
            tm.addRowBatch(listAdd, false);
            tm.updateRowBatch(listUpdate);
        }
    }

    /**
     * Each known request kind rereads the bucket's rows from the table with the same kind, so
     * generateListView can tell a first page or update from a next page; any other value does
     * nothing.
     */
    private void displayParseResult(int tag) {
        int loadTag = 0;
        switch (tag) {
            case TAG_UPDATE:
                loadTag = TAG_UPDATE;
                loadListFromDb(loadTag);
                break;
            case TAG_FIRST_PAGE:
                loadTag = TAG_FIRST_PAGE;
                loadListFromDb(loadTag);
                break;
            case TAG_NEXT_PAGE:
                loadTag = TAG_NEXT_PAGE;
                loadListFromDb(loadTag);
                break;

            default:
                break;
        }

    }

    /**
     * Builds the same bounds as InitLoadAndUpdate, with bucket 2 keeping a lower bound of 0, but
     * without pruning old rows.
     */
    private void loadListFromDb(int loadType) {
        long fromDate = 0;
        long toDate = 0;
        switch (this.mTag) {
            case 0:
                fromDate = today_Midnight.getUnixTime();
                toDate = tomorrow_Midnight.getUnixTime();
                break;
            case 1:
                fromDate = yesterday_Midnight.getUnixTime();
                toDate = today_Midnight.getUnixTime();
                break;
            case 2:
                toDate = yesterday_Midnight.getUnixTime();
                break;
            default:
                break;
        }
        // Upper bound first, then lower bound.
        Long[] fromtoDate = {toDate, fromDate};
        mTaskLoadFromDB = new TaskLoadFromDB(loadType);
        mTaskLoadFromDB.execute(fromtoDate);
    }

    /**
     * Counts the bucket's rows by update date using today's, yesterday's and -1 bounds.
     * TaskLoadFromDB uses the count alongside the row count to decide whether fewer than a page
     * remain.
     */
    private int getListCountByUpdateDate() {
        long fromDate = 0;
        long toDate = 0;
        long rowCount = 0;
        switch (this.mTag) {
            case 0:
                fromDate = today_Midnight.getUnixTime();
                toDate = -1; // Query more.
                rowCount = tm.getRowCountOfListByUpdateDate(mTag, fromDate, toDate);
                break;
            case 1:
                fromDate = yesterday_Midnight.getUnixTime();
                toDate = today_Midnight.getUnixTime();
                rowCount = tm.getRowCountOfListByUpdateDate(mTag, fromDate, toDate);
                break;
            case 2:
                fromDate = -1; // Query more.
                toDate = yesterday_Midnight.getUnixTime();
                rowCount = tm.getRowCountOfListByUpdateDate(mTag, fromDate, toDate);
                break;
            default:
                break;
        }
        return (int) rowCount;
    }

    private void generateListView(ArrayList<MySightingModel> list, int loadTag) {
        // An empty first page or update shows the plain empty text only once the automatic
        // download has finished; before that the loading layout stays visible. An empty next page
        // falls through and redraws the full stored list.
        if (list.size() == 0
                && (loadTag == TAG_FIRST_PAGE || loadTag == TAG_UPDATE)) {

            if(automaticDownloadOfSightingsFinished) {
                lv_sightings.setEmptyView(tv_empty_text);
            }

        } else {
            // The adapter was built on the items list, so its contents are replaced in place and
            // the adapter is notified rather than rebuilt; the unread count is recalculated
            // because the rows changed.
            if (mListAdapter != null && !mListAdapter.isEmpty()) {
                items.clear();
                if (list != null) {
                    items.addAll(list);
                }
                mListAdapter.notifyDataSetChanged();
                mListAdapter.setIsEnd(isReachEnd);
                mListAdapter.calculateUnreadCount();
                updateUnreadCounter();

            } else {
                // With no adapter, or an empty one, the new list becomes items and a fresh adapter
                // is built on it.
                items = list;
                setListViewAdapter();
            }
        }
        // Each path ends the pull-refresh spinner and releases the loading guard, so another
        // refresh or next page may start.
        lv_sightings.onRefreshComplete();
        isLoadingMore = false;
    }

    private void setListViewAdapter() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The adapter is only built for a non-empty list; an empty list switches the empty
            // view to the plain text instead.
            if (items != null && items.size() > 0) {
                mListAdapter = new ListViewAlarmAdapter(
                        activity, R.layout.list_item_sight, items,
                        mTag);
                mListAdapter.setIsEnd(isReachEnd);
                lv_sightings.setAdapter(mListAdapter);
                lv_sightings.setEmptyView(empty_view_layout);
                updateUnreadCounter();

                mListAdapter.setOnReachEndListener(new ListViewAlarmAdapter.OnReachEndListener() {
                    public void onReachEnd() {
                        // A next page starts only when no other load is running and no pull
                        // refresh is in progress. execute runs onPreExecute at once, which already
                        // sets isLoadingMore; the assignment after it repeats that value.
                        if (!isLoadingMore
                                && !lv_sightings.isRefreshing()) {
                            ApplicationEx appEx = ((ApplicationEx) getActivity()
                                    .getApplication());
                            if (appEx.haveNetworkConnection()) {
                                mTaskLoadNextPageFromServer = new TaskLoadNextPageFromServer();
                                mTaskLoadNextPageFromServer.execute();
                                isLoadingMore = true;
                            } else {
                                showToast(getString(R.string.ComErroHead));
                            }
                        }
                    }
                });
            } else {
                lv_sightings.setEmptyView(tv_empty_text);
            }
        }
    }


    /**
     * Despite its name, it shows an alert dialog with an OK button. The dialog is posted to the UI
     * thread because parseResponse calls it from background threads; getActivity must be non-null
     * when this is called.
     */
    private void showToast(final String text) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.Error);
                builder.setMessage(text);
                builder.setNegativeButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
        });
    }

    @Override
    public void onUnReadStateChange(int position) {
        // Positions at or beyond the current item count are ignored, so a detail opened on rows
        // that were later reloaded away changes nothing.
        if (items.size() > position) {
            items.get(position).setRead(true);
            if (readManager == null) {
                readManager = new ReadTableManager(getActivity());
            }
            SightingModel model = items.get(position).getBirdSighting();
            // The read mark is stored with the sighting's mobile update time, so the stored read
            // state is tied to that version of the row.
            readManager.addRead(model.getId(), model.getMobileUpdatedDate().getUnixTime());
            mListAdapter.notifyDataSetChanged();
            updateUnreadCounter();
        }
    }

    /**
     * Requires the parent fragment to be a SightingMainFragment, which receives the unread count
     * under this fragment's tag; nothing is sent before an adapter exists.
     */
    private void updateUnreadCounter() {
        if (mListAdapter != null) {
            ((SightingMainFragment) getParentFragment()).updateUnreadCount(mTag, mListAdapter.getUnreadCount());
        }
    }

    @Override
    public void onSetAllAsRead() {
        // Without an adapter, only the counter update runs, and it does nothing in that case
        // either.
        if (mListAdapter != null) {
            mListAdapter.setAllAsRead();
        }
        updateUnreadCounter();
    }

    private class TaskInitalLoad extends
            AsyncTask<Long, Void, ArrayList<MySightingModel>> {
        /**
         * The first parameter is the upper bound and the second the lower bound, as built in
         * InitLoadAndUpdate; null is returned when no manager exists or the task was cancelled.
         */
        protected ArrayList<MySightingModel> doInBackground(Long... fromtondate) {
            if (tm != null) {
                if (!isCancelled()) {
                    return tm.getAllLiteSightingRows(fromtondate[0], fromtondate[1]);
                }
            }
            return null;
        }

        /**
         * The table manager is created on the UI thread before the background read, and only when
         * the fragment is still attached.
         */
        protected void onPreExecute() {
            if (tm == null) {
                if (getActivity() != null) {
                    tm = new SightingTableManager(getActivity(),
                            "sighting");
                }
            }
        }

        protected void onPostExecute(ArrayList<MySightingModel> result) {
            // A null result (no table manager) leaves the list as it is, and the server update is
            // still started. A task cancelled in onDestroy never gets here.
            if (result != null) {
                generateListView(result, TAG_UPDATE);
            }
            // The guard is released first; otherwise updateListFromServer would find it set and
            // start no poll.
            isLoadingMore = false;
            updateListFromServer();
        }
    }

    private class TaskLoadFromDB extends
            AsyncTask<Long, Void, ArrayList<MySightingModel>> {
        /**
         * Request kind of the server call that led to this read; generateListView uses it to pick
         * the empty-list handling.
         */
        int load_type = 0;

        protected TaskLoadFromDB(int load_type) {
            this.load_type = load_type;
        }

        protected ArrayList<MySightingModel> doInBackground(Long... fromtondate) {
            if (tm != null) {
                if (!isCancelled()) {
                    return tm.getAllLiteSightingRows(fromtondate[0], fromtondate[1]);
                }
            }
            return null;
        }

        protected void onPreExecute() {
            if (tm == null) {
                if (getActivity() != null) {
                    tm = new SightingTableManager(getActivity(),
                            "sighting");
                }
            }
        }

        /**
         * The end is marked only when both the rows read and the update-date count are under 15.
         * For example, 12 rows with a count of 20 keep paging open, while 12 rows with a count of
         * 9 close it. A null result only releases the loading guard.
         */
        protected void onPostExecute(ArrayList<MySightingModel> result) {
            if (result != null) {
                if (result.size() < 15
                        && getListCountByUpdateDate() < 15) {
                    isReachEnd = true;
                    if (mListAdapter != null) {
                        mListAdapter.setIsEnd(isReachEnd);
                    }
                }
                generateListView(result, load_type);
            } else {
                isLoadingMore = false;
            }
        }
    }

    private class TaskLoadListFromServer extends AsyncTask<Void, Void, Integer> {

        /**
         * Runs the poll on the background thread and returns the request kind, which onPostExecute
         * turns into a table reread.
         */
        protected Integer doInBackground(Void... params) {
            int tag = 0;
            String jsonString = null;

            long cnt = 0;
            if (tm != null && tm.isOpen()) {
                switch (mTag) {
                    case 0:
                        cnt = tm.getRowCountOfList(
                                mTag,
                                today_Midnight.getUnixTime(), -1);
                        break;
                    case 1:
                        cnt = tm.getRowCountOfList(
                                mTag,
                                yesterday_Midnight.getUnixTime(),
                                today_Midnight.getUnixTime());
                        break;
                    case 2:
                        cnt = tm.getRowCountOfList(mTag, -1,
                                yesterday_Midnight.getUnixTime());
                        break;
                    default:
                        break;
                }
            }
            // Any cached row in the bucket switches to an incremental update. For example, 3
            // stored rows for today send an update request from the stored update date, while 0
            // rows send a first page of 15.
            if (cnt > 0) {
                jsonString = APIConnector.pollForSightings(getPollModel(TAG_UPDATE));
                tag = TAG_UPDATE;
            } else {
                jsonString = APIConnector.pollForSightings(getPollModel(TAG_FIRST_PAGE));
                tag = TAG_FIRST_PAGE;
            }

            // The response is parsed only while a manager exists and the task is not cancelled;
            // the tag is returned either way, so onPostExecute still rereads the table.
            if (tm != null) {
                if (!isCancelled()) {
                    parseResponse(jsonString, tag);
                }
            }

            return tag;
        }

        protected void onPreExecute() {
            // Setting the guard before the background work keeps the reach-end listener and
            // further refreshes from starting a second request.
            isLoadingMore = true;
            if (tm == null) {
                tm = new SightingTableManager(getActivity(),
                        "sighting");
            }
        }

        protected void onPostExecute(Integer result) {
            displayParseResult(result);
        }

    }

    private class TaskLoadNextPageFromServer extends AsyncTask<Void, Void, Integer> {

        protected Integer doInBackground(Void... params) {
            // The request starts one second before the oldest stored item of the bucket, as
            // getPollModel builds it for TAG_NEXT_PAGE.
            String jsonString = APIConnector.pollForSightings(getPollModel(TAG_NEXT_PAGE));
            if (tm != null) {
                if (!isCancelled()) {
                    parseResponse(jsonString, TAG_NEXT_PAGE);
                }
            }
            return TAG_NEXT_PAGE;
        }

        protected void onPreExecute() {
            isLoadingMore = true;
            if (tm == null) {
                tm = new SightingTableManager(getActivity(),
                        "sighting");
            }
        }

        protected void onPostExecute(Integer result) {
            displayParseResult(result);
        }
    }

    /**
     * Built from the local year, month plus one and day. Callers only compare two such values for
     * equality, so the result differs exactly when the local calendar day differs.
     */
    protected Date getCurrentDate() {
        Calendar c = new GregorianCalendar();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        return new Date(year, month, day);
    }

    private void setDateTimeModels() {
        // The current time is taken in UTC, while the midnights below are taken on the local
        // calendar.
        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);
        int millisecond = c.get(Calendar.MILLISECOND);
        current_DateTime = new DateTimeModel(year, month, day, hour, minute,
                second, millisecond);
        setDateTimeModelsLocal();
    }

    /**
     * Each midnight is built from local year, month plus one and day, then converted with
     * getUTCDateTime. Calendar.add steps back one day for yesterday and then forward two for
     * tomorrow, with month and year rollover handled by Calendar.
     */
    private void setDateTimeModelsLocal() {
        Calendar c = Calendar.getInstance();
        int year, month, day;
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DAY_OF_MONTH);
        today_Midnight = new DateTimeModel(year, month, day, 0, 0, 0, 0);
        today_Midnight = today_Midnight.getUTCDateTime();
        c.add(Calendar.DAY_OF_MONTH, -1);
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DAY_OF_MONTH);
        yesterday_Midnight = new DateTimeModel(year, month, day, 0, 0, 0, 0);
        yesterday_Midnight = yesterday_Midnight.getUTCDateTime();
        c.add(Calendar.DAY_OF_MONTH, 2);
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DAY_OF_MONTH);
        tomorrow_Midnight = new DateTimeModel(year, month, day, 0, 0, 0, 0);
        tomorrow_Midnight = tomorrow_Midnight.getUTCDateTime();
    }

    /**
     * Returns null for an unknown request kind or bucket. First and next pages ask for 15 items.
     * Updates for buckets 0 and 1 ask for Integer.MAX_VALUE items from the bucket's stored update
     * date, while bucket 2 sends the same request as its first page.
     */
    private PollModel getPollModel(int tag) {
        switch (mTag) {
            case 0: {
                switch (tag) {
                    case TAG_FIRST_PAGE: {
                        return new PollModel(
                                15,
                                today_Midnight, current_DateTime, false);
                    }
                    case TAG_NEXT_PAGE: {
                        // Subtracting one second from the oldest stored item's time makes the next
                        // page overlap the stored rows by that boundary; addListToDB skips the
                        // repeated ids.
                        long lastUnixTimestamp = tm.getLastItemDate(mTag, today_Midnight.getUnixTime());
                        fromDate_lastItem = new DateTimeModel(lastUnixTimestamp);
                        fromDate_lastItem = fromDate_lastItem.minusOneSecond();
                        return new PollModel(
                                15,
                                fromDate_lastItem, today_Midnight, true);
                    }
                    case TAG_UPDATE: {
                        // The -1 bound asks the table for the update date of bucket 0's rows
                        // without an upper limit; the update then runs from that date to the
                        // current UTC time.
                        long updateDate = tm.getUpdateDate(mTag, -1);
                        toDate_firstItem = new DateTimeModel(updateDate);
                        return new PollModel(
                                Integer.MAX_VALUE,
                                toDate_firstItem, current_DateTime, false);
                    }
                }
                break;
            }
            case 1: {
                switch (tag) {
                    case TAG_FIRST_PAGE: {
                        return new PollModel(
                                15,
                                today_Midnight, yesterday_Midnight, true);
                    }
                    case TAG_NEXT_PAGE: {
                        long lastUnixTimestamp = tm.getLastItemDate(mTag, yesterday_Midnight.getUnixTime());
                        fromDate_lastItem = new DateTimeModel(lastUnixTimestamp);
                        fromDate_lastItem = fromDate_lastItem.minusOneSecond();
                        return new PollModel(
                                15,
                                fromDate_lastItem, yesterday_Midnight, true);
                    }
                    case TAG_UPDATE: {
                        long updateDate = tm.getUpdateDate(mTag, today_Midnight.getUnixTime());
                        toDate_firstItem = new DateTimeModel(updateDate);
                        return new PollModel(
                                Integer.MAX_VALUE,
                                today_Midnight, toDate_firstItem, true);
                    }
                }
                break;
            }
            case 2: {
                switch (tag) {
                    case TAG_FIRST_PAGE: {
                        return new PollModel(
                                15,
                                yesterday_Midnight, null, true);
                    }
                    case TAG_NEXT_PAGE: {
                        long lastUnixTimestamp = tm.getLastItemDate(mTag, -1);
                        fromDate_lastItem = new DateTimeModel(lastUnixTimestamp);
                        fromDate_lastItem = fromDate_lastItem.minusOneSecond();
                        return new PollModel(
                                15,
                                fromDate_lastItem, null, true);
                    }
                    case TAG_UPDATE: {
                        long updateDate = tm.getUpdateDate(mTag, yesterday_Midnight.getUnixTime());
                        toDate_firstItem = new DateTimeModel(updateDate);
                        return new PollModel(
                                15,
                                yesterday_Midnight, null, true);
                    }
                }
                break;
            }
            default:
                break;
        }
        return null;
    }
}
