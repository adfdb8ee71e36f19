/*
 * Shows the comments of one sighting and lets the user add a new one. The sighting id and local
 * row id come from the fragment arguments, or from saved state when there are no arguments. Cached
 * comments are read from the comment table, sorted, and shown below a header row. Sending runs
 * TaskAddComment, which posts the comment and, on success, fetches the sighting's volatile data.
 * From that data it replaces the cached comments, refreshes the list in place and stores the new
 * comment count on the sighting row. isSendingComment blocks a second send until the first one
 * returns.
 */
package com.daltetra.android.ui.main;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.daltetra.android.ApplicationEx;
import com.daltetra.android.R;
import com.daltetra.android.adapter.ListViewCommentAdapter;
import com.daltetra.android.database.CommentTableManager;
import com.daltetra.android.database.SightingTableManager;
import com.daltetra.android.http.APIConnector;
import com.daltetra.android.listener.BackListenerForFragment;
import com.daltetra.android.model.CommentModel;
import com.daltetra.android.model.UserModel;
import com.daltetra.android.model.VolatileDataMessageModel;
import com.daltetra.android.utils.PreferencesUtils;
import com.daltetra.android.widget.LogoutHelper;
import com.daltetra.android.widget.SystemUiHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentFragment extends Fragment implements View.OnClickListener {

    /**
     * Used as the key both in the fragment arguments and in saved state.
     */
    public static final String BUNDLE_KEY_SIGHTING_ID = "sightId";
    /**
     * Kept per instance, so a comment screen on the back stack keeps its own sighting.
     */
    private int sightingId;
    /**
     * Local sighting row whose comment count is updated after a send; read under
     * SightDetailFragment's row-id key.
     */
    private int rowId;
    private ListView lv_commentsList;
    /**
     * The same list object the adapter was given. It is changed in place with clear and addAll, so
     * notifyDataSetChanged is enough to show new comments.
     */
    private List<CommentModel> comments;
    private EditText tv_comment;
    private TextView tv_charCounter;
    private FrameLayout bt_send;
    private PreferencesUtils preferencesUtils;
    private ListViewCommentAdapter cAdapter;
    private CommentTableManager tm;
    private SightingTableManager sm;
    /**
     * Set when a send starts and cleared in both outcomes of TaskAddComment.onPostExecute.
     */
    private boolean isSendingComment = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemUiHelper.SetSystemUiFlags(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.comments_list,
                container, false);

        FrameLayout bt_back = (FrameLayout) view.findViewById(R.id.bt_button_back);
        bt_back.setOnClickListener(new BackListenerForFragment(this));

        // Arguments take precedence, so saved state is read only when the fragment has no
        // arguments.
        Bundle savedState = getArguments() != null ? getArguments()
                : savedInstanceState;

        if (savedState != null) {
            // Bundle.getInt returns 0 for a missing key, so a missing id reads comments for
            // sighting 0.
            sightingId = savedState.getInt(BUNDLE_KEY_SIGHTING_ID);
            rowId = savedState.getInt(SightDetailFragment.BUNDLE_KEY_ROWID);
        }

        preferencesUtils = new PreferencesUtils(getActivity());

        tm = new CommentTableManager(getContext());
        comments = tm.getCommentsBySightingId(sightingId);
        Collections.sort(comments);
        // Both preferences must hold decimal integer strings, because Integer.parseInt throws on
        // anything else.
        cAdapter = new ListViewCommentAdapter(getActivity(), comments, new UserModel(Integer.parseInt(preferencesUtils.getUserPermissionFromSharedPreferences()), Integer.parseInt(preferencesUtils.getUserClubIdFromSharedPreferences())), sightingId);
        cAdapter.notifyDataSetChanged();

        lv_commentsList = (ListView) view.findViewById(android.R.id.list);

        LayoutInflater headerInflater = getLayoutInflater(savedState);
        // The input row is inflated as a list header and added before setAdapter, so it scrolls
        // with the comments as the first list position.
        ViewGroup header = (ViewGroup) headerInflater.inflate(R.layout.comment_add, lv_commentsList, false);
        lv_commentsList.addHeaderView(header);

        lv_commentsList.setAdapter(cAdapter);

        tv_comment = (EditText) view.findViewById(R.id.tv_comment);

        tv_comment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Shows the current length against 500, for example "12/500" after twelve
                // characters. The send button is enabled only while at least one character is
                // present.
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

        bt_send = (FrameLayout) view.findViewById(R.id.bt_send);
        bt_send.setOnClickListener(this);
        // Starts disabled because the field is empty until the user types.
        bt_send.setEnabled(false);

        tv_charCounter = (TextView) view.findViewById(R.id.tv_charCounter);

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
        // Only the sighting id is written, under the same key read back when there are no
        // arguments.
        outState.putInt(BUNDLE_KEY_SIGHTING_ID, sightingId);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_send:
                // Ignores taps while a send is in flight, so one tap sends one comment.
                if (!isSendingComment) {
                    isSendingComment = true;
                    TaskAddComment task = new TaskAddComment(sightingId, tv_comment.getText().toString());
                    task.execute();
                }
                break;
        }
    }

    /**
     * doInBackground returns the volatile-data JSON after a successful post. It returns null when
     * there is no network or the post fails.
     */
    private class TaskAddComment extends AsyncTask<Void, Void, String> {

        private String comment;

        private int id;

        // Taken while the screen is shown: the result may come after the user has left it.
        private ApplicationEx externalContext;

        public TaskAddComment(int id, String comment) {
            this.id = id;

            this.comment = comment;
            // The application context is taken in the constructor, which runs on the UI thread
            // while the fragment is attached.
            this.externalContext = (ApplicationEx) getActivity().getApplication();
        }

        @Override
        protected String doInBackground(Void... voids) {

            if (externalContext.haveNetworkConnection()) {
                boolean result = APIConnector.addSightingComment(id, comment);
                if (result) {
                    // After the comment is accepted, the sighting's current data is fetched so the
                    // list can show the server's copy of all its comments.
                    return APIConnector.getVolatileData(id);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Any non-null result counts as sent. The input is cleared and sending is unlocked
            // before the response is parsed, so a parse error still leaves the screen usable.
            if (result != null) {
                Toast.makeText(externalContext, externalContext.getString(R.string.sendComment), Toast.LENGTH_LONG).show();
                tv_comment.setText("");
                isSendingComment = false;
                try {
                    JSONObject object = new JSONObject(new String(result.getBytes(), "UTF-8"));

                    int type = object.optInt("Type");

                    // An error envelope only logs; the user already saw the success toast.
                    if (type == 0) {
                        String errorMessage = object.optString("Data");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Log.e("VolatileData", errorMessage);
                        } else {
                            Log.e("VolatileData", "no error message from server");
                        }

                    } else if (type == 1) {

                        Type typeSighting = new TypeToken<VolatileDataMessageModel>() {
                        }.getType();

                        Gson gson = new Gson();
                        VolatileDataMessageModel volatileData = gson.fromJson(object.opt("Data").toString(), typeSighting);

                        if (tm == null) {
                            tm = new CommentTableManager(getContext());
                        }
                        // The sighting's cached comments are cleared and the loop below re-adds
                        // every comment the server returned, so the table mirrors the server.
                        for (CommentModel cached : tm.getCommentsBySightingId(id))
                            tm.deleteComment(cached.getId());

                        CommentModel[] items = volatileData.getComments();
                        // Sorted before insertion. The rows are then read back and sorted again,
                        // so the shown order follows CommentModel's natural ordering.
                        Arrays.sort(items);
                        for (CommentModel item : items) {
                            tm.addComment(item, id);
                        }

                        comments.clear();
                        List<CommentModel> serverList = tm.getCommentsBySightingId(id);
                        Collections.sort(serverList);
                        comments.addAll(serverList);

                        if (sm == null) {
                            sm = new SightingTableManager(getContext(), "sighting");
                        }
                        // Keeps the sighting row's comment count equal to the number of comments
                        // just reloaded.
                        sm.updateRowCommentCount(rowId, comments.size());
                        cAdapter.notifyDataSetChanged();

                    } else if (type == 3) {
                        LogoutHelper.ForceLogout(getActivity());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                // A failed send keeps the typed text so the user can retry.
                isSendingComment = false;
                Toast.makeText(externalContext, externalContext.getString(R.string.Error), Toast.LENGTH_LONG).show();
            }
        }

    }

}
