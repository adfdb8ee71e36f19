/*
 * Shows a sighting's comments as rows with author, date and text, and lets the user edit or remove
 * them. Edit appears only on the user's own comments. Remove appears on those comments too and,
 * for users with permission above 4, on comments from their own club. Both buttons use this
 * adapter as click listener and carry the row position in their tag. Edit opens
 * EditCommentFragment with the comment id; remove asks for confirmation and then deletes through
 * the API in a background task. After a successful delete, the list is reloaded from the local
 * comment table for this sighting and sorted.
 */
package com.daltetra.android.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.daltetra.android.R;
import com.daltetra.android.database.CommentTableManager;
import com.daltetra.android.http.APIConnector;
import com.daltetra.android.model.CommentModel;
import com.daltetra.android.model.UserModel;
import com.daltetra.android.ui.main.EditCommentFragment;
import com.daltetra.android.ui.main.MainFragmentActivity;

import java.util.Collections;
import java.util.List;

public class ListViewCommentAdapter extends ArrayAdapter<CommentModel> implements View.OnClickListener {

    private CommentTableManager tm;
    private LayoutInflater mInflater;
    private List<CommentModel> comments;
    private Context context = null;
    private boolean bgColorSwitch = false;
    /**
     * Kept as fields so the delete task can dismiss the confirmation dialog when it finishes.
     */
    private AlertDialog.Builder builder = null;
    private AlertDialog dialog = null;
    private UserModel userInfo;
    /**
     * Used to reload the comments from the local table after a delete.
     */
    private int sightingId;

    /**
     * Bundle key under which the comment id is passed to EditCommentFragment.
     */
    public final String BUNDLE_KEY_SIGHTING_COMMENT_ID = "commentId";

    public ListViewCommentAdapter(Context context, List<CommentModel> objects, UserModel userInfo, int sightingId) {
        // getView inflates comment_item itself, so no row resource is passed.
        super(context, -1, objects);
        mInflater = LayoutInflater.from(context);
        this.comments = objects;
        this.context = context;
        this.userInfo = userInfo;
        this.sightingId = sightingId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        CommentViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.comment_item, null);
            holder = new CommentViewHolder();

            holder.bt_edit = (FrameLayout) convertView.findViewById(R.id.bt_edit);
            // Listeners are attached once per inflated row; the position they act on comes from
            // the tag set on every bind.
            holder.bt_edit.setOnClickListener(this);

            holder.bt_remove = (FrameLayout) convertView.findViewById(R.id.bt_remove);
            holder.bt_remove.setOnClickListener(this);

            holder.tv_comment = (TextView) convertView.findViewById(R.id.tv_comment);
            holder.tv_cAuthor = (TextView) convertView.findViewById(R.id.tv_cAuthor);
            holder.tv_cDate = (TextView) convertView.findViewById(R.id.tv_cDate);

            convertView.setTag(holder);
        } else {
            holder = (CommentViewHolder) convertView.getTag();
        }

        //background blue color
        bgColorSwitch = position % 2 == 1;
        if (bgColorSwitch) {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.bg_dark_blue_lite));
        } else {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.bg_dark_blue));
        }
        // Tags are refreshed on each bind because a recycled row can move to a new position.
        holder.bt_edit.setTag(position);
        holder.bt_remove.setTag(position);
        // The remove check runs first, and the commenter check below can only turn remove on, so
        // users see remove on their own comments even without club rights.
        if (userInfo.getPermission() > 4 && (userInfo.getClubId() == comments.get(position).getUserClubId())) {
            //club admin
            holder.bt_remove.setVisibility(View.VISIBLE);
        } else {
            //is not a club admin
            holder.bt_remove.setVisibility(View.GONE);
        }

        // check whether the commenter is the current user
        if (comments.get(position).isCommentator()) {
            //commenter -> can edit and remove
            holder.bt_edit.setVisibility(View.VISIBLE);
            holder.bt_remove.setVisibility(View.VISIBLE);
        } else {
            // !commenter -> cannot edit
            holder.bt_edit.setVisibility(View.GONE);
            //keep remove button if user is club admin
        }


        // Each value is converted with toString, so a null date, username or text throws here.
        holder.tv_cDate.setText(comments.get(position).getDate().getLocalDateTime().toString());
        holder.tv_cAuthor.setText(comments.get(position).getUsername().toString());
        holder.tv_comment.setText(comments.get(position).getText().toString());

        return convertView;
    }

    static class CommentViewHolder {
        FrameLayout bt_edit;
        FrameLayout bt_remove;
        TextView tv_cAuthor, tv_cDate;
        TextView tv_comment;
    }


    @Override
    public void onClick(View view) {
        // The tag holds the row position boxed as an Integer by setTag in getView, and the cast
        // unboxes it.
        final int position = (int) view.getTag();
        final int commentId = comments.get(position).getId();

        switch (view.getId()) {
            case R.id.bt_edit:

                Fragment fragment = new EditCommentFragment();

                Bundle commentBundle = new Bundle();
                commentBundle.putInt(BUNDLE_KEY_SIGHTING_COMMENT_ID, commentId);
                fragment.setArguments(commentBundle);

                ((MainFragmentActivity) context).openNewFragment(fragment, MainFragmentActivity.FRAGMENT_TAG_SIGHTING_COMMENT_EDIT);

                break;

            case R.id.bt_remove:

                builder = new AlertDialog.Builder(getContext());

                builder.setMessage(R.string.dialog_remove_msg)
                        .setTitle(R.string.bt_remove);

                // The id and position are final so the dialog's listener can pass them to the
                // task.
                builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        new taskRemoveComment(commentId, position).execute();

                    }
                });

                builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //cancel dialog
                        dialog.dismiss();
                    }
                });

                dialog = builder.create();
                dialog.show();

                break;
        }
    }

    /**
     * Deletes on the server off the main thread; onPostExecute then mirrors the delete in the
     * local table and reloads the list.
     */
    private class taskRemoveComment extends AsyncTask<Void, Void, Boolean> {
        private int commentId, position;

        public taskRemoveComment(int commentId, int position) {
            this.commentId = commentId;
            this.position = position;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return APIConnector.deleteSightingComment(commentId);
        }

        @Override
        protected void onPostExecute(Boolean deleted) {
            if (deleted) {
                // remove from db
                tm = new CommentTableManager(getContext());
                tm.deleteComment(commentId);

                // comments is the list the adapter was built on, so clearing and refilling it in
                // place replaces the adapter's data before notifyDataSetChanged.
                comments.clear();
                List<CommentModel> tempComments = tm.getCommentsBySightingId(sightingId);
                // Sorted by CommentModel's natural order.
                Collections.sort(tempComments);
                comments.addAll(tempComments);
                notifyDataSetChanged();

            } else {
                // On failure a long toast shows the generic error string and the list is left
                // unchanged.
                Toast.makeText(getContext().getApplicationContext(), context.getResources().getString(R.string.Error), Toast.LENGTH_LONG).show();
            }
            // Dismisses the confirmation dialog created most recently, on success and failure
            // alike.
            dialog.dismiss();
        }
    }


}
