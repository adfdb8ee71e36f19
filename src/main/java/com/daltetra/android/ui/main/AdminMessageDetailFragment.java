/*
 * Shows one admin message, read from the local table by the row id passed in the arguments, and
 * lets the user delete it after confirming. onCreateView builds the views and the
 * DeleteClickListener. onActivityCreated then loads the row, fills the text views and hands the
 * row id to that listener, so the listener exists before it is configured. Deleting flags the
 * local row, sends the delete to the server on an AsyncTask using the message's own id, and goes
 * back without waiting for the server. The host activity is cast to MainFragmentActivity for the
 * badge update and the back navigation.
 */
package com.daltetra.android.ui.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.daltetra.android.R;
import com.daltetra.android.database.AdminMessageTableManager;
import com.daltetra.android.http.APIConnector;
import com.daltetra.android.listener.BackListenerForFragment;
import com.daltetra.android.model.AdminMessageModel;
import com.daltetra.android.widget.SystemUiHelper;

public class AdminMessageDetailFragment extends Fragment {
    /**
     * Key of the int argument naming the local row to show; the same row id is later used for the
     * delete.
     */
    public static final String BUNDLE_KEY_ROWID = "rowid";

	private TextView tv_admin_title, tv_admin_sender, tv_admin_datetime, tv_admin_message;
	private AdminMessageTableManager tm;
    private AdminMessageModel amm;
    private DeleteClickListener deleteListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemUiHelper.SetSystemUiFlags(getActivity());
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.activity_admin_message, container, false);
		tv_admin_title = (TextView) view.findViewById(R.id.tv_admin_title);
		tv_admin_sender = (TextView) view.findViewById(R.id.tv_admin_sender);
		tv_admin_datetime = (TextView) view.findViewById(R.id.tv_admin_datetime);
		tv_admin_message = (TextView) view.findViewById(R.id.tv_admin_message);

		// タイトル部分の戻るボタン
        FrameLayout backButton = (FrameLayout) view.findViewById(R.id.bt_button_back);
        backButton.setOnClickListener(new BackListenerForFragment(this));

        FrameLayout deleteButton = (FrameLayout) view.findViewById(R.id.bt_button_right1);
        TextView deleteButtonLabel = (TextView) view.findViewById(R.id.tv_button_right1_text);
        deleteButtonLabel.setText(getResources().getString(R.string.Delete));
        deleteButton.setVisibility(View.VISIBLE);
        deleteListener = new DeleteClickListener();
        deleteButton.setOnClickListener(deleteListener);

        return view;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // get arguments
        Bundle b = getArguments();
        int rowId;
        // With no arguments, or no value under the key, the row id is 0.
        if (b != null) {
            rowId = b.getInt(BUNDLE_KEY_ROWID);
        } else {
            rowId = 0;
        }

        if (tm == null) {
            tm = new AdminMessageTableManager(getActivity());
        }
        // The loaded model is kept because the server delete needs its id, which is separate from
        // the local row id.
        amm = tm.getSingleRow(rowId);

        tv_admin_title.setText(amm.getTitle());
        tv_admin_sender.setText(amm.getSender());
        tv_admin_datetime.setText(amm.getUpdatedMobile().toString());
        tv_admin_message.setText(amm.getMessage() + "\n  ");

        deleteListener.setRowId(rowId);

        // update the admin message badge
        ((MainFragmentActivity)getActivity()).updateAdminMessagebadge();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // delete in database
    private void updateDeletedInDatabase(int rowId, boolean delete) {
        // A new manager is created when none exists or the existing one is closed, before the flag
        // is written.
        if (tm == null || !tm.isOpen()) {
            tm = new AdminMessageTableManager(getActivity());
        }

        tm.updateDeleteRow(rowId, delete);
    }

    private class DeleteClickListener implements View.OnClickListener {

        /**
         * Stays 0 until onActivityCreated sets it, so a tap before then targets row 0.
         */
        private int rowId;

        public void setRowId(int id) {
            rowId = id;
        }
        @Override
        public void onClick(View view) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.SettingsVAskSure)
                    .setMessage(R.string.DeleteConfirm)
                    .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                        public void onClick (DialogInterface dialog, int which) {
                            // The local row is flagged first, then the server request runs in the
                            // background and the screen goes back at once, so the server outcome
                            // is never reported here.
                            updateDeletedInDatabase(rowId, true);

                            // delete from the server
                            new TaskDeleteMessage(amm.getId()).execute();

                            // return to the previous screen
                            ((MainFragmentActivity) getActivity()).BackButtonClick();
                        }
                    })
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        public void onClick (DialogInterface dialog, int which) {
                            // nothing
                        }
                    })
                    .show();
        }
    }

    // delete message task
    private class TaskDeleteMessage extends AsyncTask<Void, Void, Void> {
        private int id;
        public TaskDeleteMessage(int id) {
            this.id = id;
        }
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected Void doInBackground(Void... params){
            // The result of the server call is ignored; there is no onPostExecute.
            APIConnector.DeleteMessage(id);
            return null;
        }
    }

}
