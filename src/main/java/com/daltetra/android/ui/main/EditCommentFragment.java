/*
 * Edits the text of one existing sighting comment. The comment id is read in onCreate from the
 * arguments, or from saved state when there are no arguments. The current text is loaded from the
 * local comment table into the editor. Sending posts the new text to the server, and only after
 * the server accepts it is the text written to the local table. Nothing blocks repeated taps, so
 * each tap starts its own request.
 */
package com.daltetra.android.ui.main;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.daltetra.android.ApplicationEx;
import com.daltetra.android.R;
import com.daltetra.android.database.CommentTableManager;
import com.daltetra.android.http.APIConnector;
import com.daltetra.android.listener.BackListenerForFragment;
import com.daltetra.android.model.CommentModel;
import com.daltetra.android.widget.SystemUiHelper;

public class EditCommentFragment extends Fragment implements View.OnClickListener {

    private int commentId;
    /**
     * An instance field rather than a constant, used as the key both for arguments and for saved
     * state.
     */
    public final String BUNDLE_KEY_SIGHTING_COMMENT_ID = "commentId";
    private EditText tv_comment;
    private TextView tv_charCounter;
    private FrameLayout bt_send;
    private CommentTableManager tm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemUiHelper.SetSystemUiFlags(getActivity());

        Bundle savedState = getArguments() != null ? getArguments()
                : savedInstanceState;

        if (savedState != null) {
            // Defaults to 0 when the key is missing.
            commentId = savedState.getInt(BUNDLE_KEY_SIGHTING_COMMENT_ID, 0);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_comment,
                container, false);

        FrameLayout bt_back = (FrameLayout) view.findViewById(R.id.bt_button_back);
        bt_back.setOnClickListener(new BackListenerForFragment(this));

        bt_send = (FrameLayout) view.findViewById(R.id.bt_send);
        bt_send.setOnClickListener(this);
        tv_charCounter = (TextView) view.findViewById(R.id.tv_charCounter);

        tv_comment = (EditText) view.findViewById(R.id.tv_comment);
        tv_comment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                tv_charCounter.setText(tv_comment.getText().length() + "/500");

                if (tv_comment.getText().length() < 1) {
                    bt_send.setEnabled(false);
                } else {
                    bt_send.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // The manager is opened only for this read and closed right after.
        tm = new CommentTableManager(getContext());
        CommentModel comment = tm.getCommentById(commentId);
        tm.close();
        // setText fires the watcher, so the counter and send button match the loaded text. For
        // example, a 40-character comment shows "40/500" with send enabled.
        tv_comment.setText(comment.getText());
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putInt(BUNDLE_KEY_SIGHTING_COMMENT_ID, commentId);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_send:
                // Each tap starts a new task with the current text.
                taskEditComment task = new taskEditComment(commentId, tv_comment.getText().toString());
                task.execute();
                break;
        }
    }

    private class taskEditComment extends AsyncTask<Void, Void, Boolean> {

        private String comment;

        private int id;

        // Taken while the screen is shown: the result may come after the user has left it.
        private ApplicationEx externalContext;

        public taskEditComment(int id, String comment) {
            this.id = id;

            this.comment = comment;
            this.externalContext = (ApplicationEx) getActivity().getApplication();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            // Without a network connection the edit fails at once and no request is made.
            if (externalContext.haveNetworkConnection()) {
                return APIConnector.editSightingComment(id, comment);
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The local row is changed only after the server accepted the edit. A fresh manager is
            // opened for the update and closed after it.
            if (result) {
                Toast.makeText(externalContext, externalContext.getString(R.string.sendComment), Toast.LENGTH_LONG).show();
                tm = new CommentTableManager(getContext());
                tm.updateSightingComment(id, comment);
                tm.close();

            } else {
                Toast.makeText(externalContext, externalContext.getString(R.string.Error), Toast.LENGTH_LONG).show();
            }
        }

    }
}
