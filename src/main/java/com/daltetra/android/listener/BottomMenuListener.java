/*
 * Drives the main screen's bottom bar: menu, admin mail, online check, new report, submit and
 * mark-as-read buttons, plus the unread admin-message badge. The constructor finds each view in
 * the activity's layout and registers itself as their click listener, so one onClick switch routes
 * all taps. Navigation goes through the activity, using string tags "0" for the main menu, "5" for
 * admin messages and "7" for a new sighting, with a save-draft prompt when the open edit screen
 * asks for it. Background tasks check server reachability and pull new admin messages into the
 * local table, then refresh the badge on the UI thread.
 */
package com.daltetra.android.listener;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.daltetra.android.R;
import com.daltetra.android.database.AdminMessageTableManager;
import com.daltetra.android.database.SightingTableManager;
import com.daltetra.android.http.APIConnector;
import com.daltetra.android.http.ResponseParser;
import com.daltetra.android.model.AdminMessageModel;
import com.daltetra.android.model.DateTimeModel;
import com.daltetra.android.ui.main.AdminMessageListFragment;
import com.daltetra.android.ui.main.MainFragmentActivity;
import com.daltetra.android.ui.main.MainMenuFragment;
import com.daltetra.android.ui.main.SightingEditFragment;
import com.daltetra.android.utils.MyUrls;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONObject;

public class BottomMenuListener implements View.OnClickListener {

    private MainFragmentActivity fa;
    private FrameLayout fl_submit_button;
    private TextView tv_submit_button, tv_today_count;
    private ImageView iv_menu_button, iv_mail_button, iv_report_button, iv_submit_button, iv_online_button, iv_mark_read_button;
    /**
     * Set by quitDialog from the activity so the dialog callbacks can save the draft of the edit
     * screen that was open when navigation began.
     */
    private SightingEditFragment sef;
    private SightingTableManager tm;
    private AdminMessageTableManager tm_admin;

    /**
     * Each listened button must exist in the activity's current layout, since setOnClickListener
     * is called directly on each lookup result.
     */
    public BottomMenuListener(MainFragmentActivity mainFragmentActivity, SightingTableManager tableManager, AdminMessageTableManager admin_Tm){
        this.fa = mainFragmentActivity;

        this.iv_menu_button = (ImageView)fa.findViewById(R.id.iv_menub_button);
        this.iv_menu_button.setOnClickListener(this);

        this.iv_mail_button = (ImageView)fa.findViewById(R.id.iv_mail_button);
        this.iv_mail_button.setOnClickListener(this);

        this.iv_online_button = (ImageView)fa.findViewById(R.id.iv_online_button);
        this.iv_online_button.setOnClickListener(this);

        this.iv_mark_read_button = (ImageView)fa.findViewById(R.id.iv_mark_read_button);
        this.iv_mark_read_button.setOnClickListener(this);

        this.tv_today_count = (TextView)fa.findViewById(R.id.tv_today_count_adm);

        this.iv_report_button = (ImageView)fa.findViewById(R.id.iv_report_button);
        this.iv_report_button.setOnClickListener(this);

        this.iv_submit_button = (ImageView)fa.findViewById(R.id.iv_submit_button);
        this.iv_submit_button.setOnClickListener(this);

        this.fl_submit_button = (FrameLayout)fa.findViewById(R.id.fl_submit_button);
        this.tv_submit_button = (TextView)fa.findViewById(R.id.tv_submit_button);

        this.tm = tableManager;
        this.tm_admin = admin_Tm;
    }

    /**
     * Shows the submit frame while a new sighting is being written; changeToReportButton hides it
     * again when navigating elsewhere.
     */
    public void changeToSubmitButton(){
        this.fl_submit_button.setVisibility(View.VISIBLE);
        this.tv_submit_button.setText(R.string.ReportVSendReport);
    }

    public void changeToReportButton(){this.fl_submit_button.setVisibility(View.GONE);
    }

    private void openNewFragment(Fragment fragment, String backStack)
    {
        fa.openNewFragment(fragment, backStack);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.iv_menub_button:
                // Navigation happens only when the requested screen is not already current, and
                // always through the save-draft check.
                if (!fa.checkIfSameAsCurrent("0"))
                    quitDialog("0");
                break;
            case R.id.iv_mail_button:
                if (!fa.checkIfSameAsCurrent("5"))
                    quitDialog("5");
                break;
            case R.id.iv_online_button:
                new TaskCheckOnlineStatus().execute();
                break;
            case R.id.iv_report_button:
                // A new report starts from an empty back stack; isedit false with rowid -1 makes
                // the edit fragment open a blank sighting rather than an existing row.
                fa.clearBackStack();
                Bundle args = new Bundle();
                args.putBoolean("isedit", false);
                args.putInt("rowid", -1);
                Fragment frag = new SightingEditFragment();
                frag.setArguments(args);
                openNewFragment(frag, "7");
                changeToSubmitButton();
                break;
            case R.id.iv_submit_button:
                fa.submitNewSighting();
                break;
            case R.id.iv_mark_read_button:
                markAsRead();
                break;
            default:
                break;

        }
    }

    /**
     * The cached count is shown right away when the table has rows; the row count is then passed
     * to the task so it can fetch only messages newer than the latest stored one.
     */
    public void refreshUnreadAdminBadge(){
        Long rows_count = tm_admin.getRowCount();
        if (rows_count > 0) displayUnreadAdminCountString();
        new TaskLoadAdminMessagesFromServer().execute(rows_count);
    }

    public void displayUnreadAdminCountString(){
        String todayCountString = getUnreadAdminCountString();
        if (todayCountString.length() != 0) {
            tv_today_count.setVisibility(View.VISIBLE);
            tv_today_count.setText(todayCountString);
        } else {
            tv_today_count.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns the badge text: counts above 99 become "*", zero or below become empty, and e.g. 7
     * becomes "7". A closed table also gives empty text, which hides the badge.
     */
    private String getUnreadAdminCountString(){
        String todayCountString = "";
        if (tm_admin.isOpen()) {
            long todayCount = tm_admin.getUnreadAdminCount();
            if (todayCount > 99)
                todayCountString = "*";
            else if (todayCount <= 0)
                todayCountString = "";
            else todayCountString = "" + todayCount;
        }
        return todayCountString;
    }

    private void markAsRead(){
        AlertDialog.Builder b = new AlertDialog.Builder(fa);
        b.setTitle(R.string.MarkSightingsAsReadTitle);
        b.setMessage(R.string.MarkSightingsAsReadBody);
        b.setPositiveButton(
                R.string.Yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // All sighting rows are marked read in the database first, then each
                        // registered listener is told so it can refresh its own view.
                        tm.markAllRowsRead();
                        for (MainFragmentActivity.OnSetAllSightingsAsReadListener ocl : fa.getOnSetAllSightingsAsReadListenerList())
                            ocl.onSetAllAsRead();
                    }
                }
        );

        b.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        b.show();
    }

    private class TaskCheckOnlineStatus extends AsyncTask<Void, Void, Boolean> {
        /**
         * Created with the task, so the task must be built on the UI thread; the dialog cannot be
         * cancelled and stays until the check returns.
         */
        private ProgressDialog Dialog = new ProgressDialog(fa);

        @Override
        protected void onPreExecute() {
            this.Dialog.setMessage(fa.getResources().getString(R.string.OnlineStatus));
            this.Dialog.setCancelable(false);
            this.Dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String jsonObj = APIConnector.CheckConnection();
            return ResponseParser.getOnlineStatus(jsonObj);
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            this.Dialog.dismiss();
            String dialogMessage = "";
            // Both messages are formatted with the server address, so the user sees which server
            // was checked.
            if (result) dialogMessage = fa.getResources().getString(R.string.OnlineText, MyUrls.SERVER);
            else dialogMessage = fa.getResources().getString(R.string.OfflineText, MyUrls.SERVER);
            AlertDialog.Builder dialog = new AlertDialog.Builder(fa);
            dialog.setTitle(R.string.OnlineStatus).setMessage(dialogMessage)
                    .setNegativeButton(R.string.Ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }).show();
        }

    }

    //Load admin messages
    private class TaskLoadAdminMessagesFromServer extends AsyncTask<Long, Long, Integer> {
        /**
         * The default start date is used as-is when the table is empty, so the first request asks
         * for messages from that date onward.
         */
        private DateTimeModel fromDate_Admin = new DateTimeModel(1, 1, 1, 0, 0, 0, 0);

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Long... increment) {
            String responseText = "";
            if (increment[0] > 0) {      //  if there are rows in the database
                // With stored rows, the start date becomes the newest stored message time returned
                // by the table, which is called with the default's Unix time, so only later
                // messages are requested.
                fromDate_Admin = new DateTimeModel(tm_admin.getLastAdminMessageDateTime(fromDate_Admin.getUnixTime()));
                responseText = APIConnector.GetMessages(fromDate_Admin);
            } else   //  if database is empty
                responseText = APIConnector.GetMessages(fromDate_Admin);

            // Parsing runs on this background thread; error dialogs reach the UI through
            // showToast's runOnUiThread.
            if (tm_admin != null)
                parseResponseAdmin(responseText);  //  if ADMIN messages
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the UI thread after the new rows are stored, so the badge reflects them.
            displayUnreadAdminCountString();
        }
    }


    /**
     * Type 0 shows the reason from Data, or "Error" when it is empty; type 2 holds a message list.
     * Other types and any exception are ignored apart from a stack trace.
     */
    private void parseResponseAdmin(String responseText) {

        try {
            JSONObject jo = new JSONObject(new String(responseText.getBytes(), "UTF-8"));
            int returnType = jo.optInt("Type");
            if (returnType == 0) {
                String reason = jo.optString("Data");
                if (reason == null || reason.length() <= 0)
                    reason = "Error";
                showToast(reason);
            } else if (returnType == 2) {
                Type returnedType = new TypeToken<List<AdminMessageModel>>() {
                }.getType();
                Gson gson = new Gson();
                List<AdminMessageModel> list = gson.fromJson(jo.opt("Data").toString(), returnedType);
                for (AdminMessageModel temp : list) {
                    // Deleted messages are skipped, the update time is converted to UTC before
                    // storing, and a message whose id is already in the table is not added again,
                    // so repeated fetches don't duplicate rows.
                    if (!temp.isDeleted()) {
                        temp.setUpdatedMobile(temp.getUpdatedMobile().getUTCDateTime());
                        if (tm_admin != null && !tm_admin.isAdminMessageExist(temp.getId()))
                            tm_admin.addRow(temp, false);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void quitDialog(final String name){
        sef = fa.getSightingEdit();
        // With no open edit screen, or one that needs no save, the user goes straight to the
        // target screen.
        if (sef != null && sef.isAskForSave()) {
            new AlertDialog.Builder(fa)
                    .setTitle(R.string.SaveDraft)
                    .setMessage(R.string.SaveDraftConfirm)
                    .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Navigation follows only after a successful save and a confirming OK;
                            // if saveDraft returns 0 or less, the user stays on the edit screen
                            // with no message.
                            if (sef.saveDraft() > 0) {
                                new AlertDialog.Builder(fa)
                                        .setTitle(R.string.DraftSaved)
                                        .setMessage(R.string.Success)
                                        .setNeutralButton(
                                                R.string.Ok,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        goToFragment(name);
                                                    }
                                                }
                                        ).show();
                            }
                        }
                    })
                    .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // No discards the draft and navigates; the neutral Cancel button stays
                            // put.
                            goToFragment(name);
                        }
                    })
                    .setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) { }
                    }).show();
        }
        else goToFragment(name);
    }

    private void goToFragment(String name){
        Fragment frag = null;
        // Only "5" and "0" map to fragments, and those are the only names passed from onClick.
        if(name.equals("5")) frag = new AdminMessageListFragment();
        if(name.equals("0")) frag = new MainMenuFragment();
        openNewFragment(frag, name);
        // Leaving for the menu or the message list always hides the submit button.
        changeToReportButton();
    }

    // May be called from a background thread, so the dialog is built on the UI thread
    private void showToast(final String text){
        fa.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder b = new AlertDialog.Builder(fa);
                b.setTitle(R.string.Error);
                b.setMessage(text);
                b.setNegativeButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) { }
                });
                b.show();
            }
        });
    }

}
