/*
 * Stores, reads, updates and deletes sighting comments in the comments table, using the writable
 * database that DatabaseOperator hands out. Each row is keyed by its comment ID and linked to a
 * sighting by sightId, so the per-sighting list and the count both filter on that column. Dates
 * are stored as a long and rebuilt into DateTimeModel on read. The current-user flag is stored as
 * an integer that the readers treat as true only when it equals 1.
 */
package com.daltetra.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.daltetra.android.model.CommentModel;
import com.daltetra.android.model.DateTimeModel;

import java.util.ArrayList;
import java.util.List;

/**
 * CommentTableManager is used as an interface between database and application 
 */

public class CommentTableManager extends DatabaseOperator {

    public static final String KEY_COMMENT_ID = "id";
    public static final String KEY_TEXT = "text";
    public static final String KEY_SIGHTING_ID = "sightId";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_DATE = "date";
    public static final String KEY_USER_ID = "userId";
    public static final String KEY_CURRENT_USER = "currentUser";
    public static final String KEY_CLUB_ID = "UserClubId";
    public static final String TABLE_COMMENTS = "comments";


    /**
     * Create Helper instance according to application context.
     *
     * @param context Application context.
     */
    public CommentTableManager(Context context) {
        super(context);
    }

    /**
     * Add comment to db
     */
    public long addComment(CommentModel comment, int sightingId) {
        // Flattens the model into column values. The date becomes the long from getTime(), so
        // comment.getDate() and the date inside it must not be null.
        return addComment(comment.getId(), sightingId, comment.getUsername(), comment.getText(), comment.getDate().getDate().getTime(), comment.getUserId(), comment.isCommentator(), comment.getUserClubId());
    }

    /**
     * Add comment to db, replacing an existing comment with the same ID
     *
     * @return Row ID of the inserted comment, or -1 on failure
     */
    public long addComment(int id, int sightId, String username, String text, long date, int userId, boolean currentUser, int clubUserId) {
        ContentValues values = new ContentValues();
        values.put(KEY_COMMENT_ID, id);
        values.put(KEY_SIGHTING_ID, sightId);
        values.put(KEY_USERNAME, username);
        values.put(KEY_TEXT, text);
        values.put(KEY_DATE, date);
        values.put(KEY_USER_ID, userId);
        // The boolean is stored as 1 or 0, which is why the readers below compare the stored value
        // with 1.
        values.put(KEY_CURRENT_USER, currentUser);
        values.put(KEY_CLUB_ID, clubUserId);

        // Stays -1 when the insert throws, for example when a not-null column such as username or
        // text is given null.
        long resultId = -1;
        try {
            // CONFLICT_REPLACE removes any existing row with the same comment ID before inserting.
            // Adding a comment twice therefore overwrites it instead of failing on the primary
            // key.
            resultId = db().insertWithOnConflict(TABLE_COMMENTS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            Log.e("CommentTableManager", "Could not insert comment", e);
        }
        return resultId;
    }

    /**
     * Delete comment from db
     */
    public int deleteComment(int commentId) {
        // Returns the number of deleted rows: at most 1, because the comment ID is the primary
        // key, and 0 if no such comment exists.
        return db().delete(TABLE_COMMENTS, KEY_COMMENT_ID + "=?", new String[]{String.valueOf(commentId)});
    }

    /**
     * Get sighting comment count
     *
     * @return Comment count for sighting
     */
    public int getCount(int sightingId) {
        // Grouping by sightId while filtering on one sightId yields a single row holding the
        // count, or no row at all when the sighting has no comments.
        Cursor c = db().query(TABLE_COMMENTS, new String[]{"COUNT(*)"}, KEY_SIGHTING_ID + "=?", new String[]{String.valueOf(sightingId)}, KEY_SIGHTING_ID, null, null);
        int result = 0;

        if (c != null) {
            // On an empty cursor isAfterLast is already true, so a sighting without comments
            // returns 0. Three stored comments give one row with the value 3.
            if (!c.isAfterLast()) {
                c.moveToFirst();
                result = c.getInt(0);
            }
            c.close();
        }
        return result;
    }

    /**
     * Update sighting comment
     *
     * @return If update was successful
     */
    public boolean updateSightingComment(int id, String text) {
        try {
            ContentValues values = new ContentValues();

            values.put(KEY_TEXT, text);

            // Only the text changes. Returns true when at least one row matched the ID, and false
            // when none did or the update threw.
            int updateResult = db().update(TABLE_COMMENTS, values, KEY_COMMENT_ID + "=" + id, null);
            if (updateResult > 0)
                return true;
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Get all comments by sighting ID
     *
     * @param id the ID of the sighting
     */
    public List<CommentModel> getCommentsBySightingId(int id) {
        List<CommentModel> commentList = new ArrayList<CommentModel>();
        // Sorted by date ascending, so the list runs from the oldest comment to the newest. A
        // sighting with no comments gives an empty list.
        Cursor c = db().query(TABLE_COMMENTS, new String[]{KEY_COMMENT_ID, KEY_TEXT, KEY_USERNAME, KEY_DATE, KEY_USER_ID, KEY_CURRENT_USER, KEY_CLUB_ID}, KEY_SIGHTING_ID + "=?", new String[]{String.valueOf(id)}, null, null, KEY_DATE);

        CommentModel comment;
        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                comment = new CommentModel();
                comment.setId(c.getInt(c.getColumnIndex(KEY_COMMENT_ID)));
                comment.setText(c.getString(c.getColumnIndex(KEY_TEXT)));
                comment.setUsername(c.getString(c.getColumnIndex(KEY_USERNAME)));
                comment.setDate(new DateTimeModel(c.getLong(c.getColumnIndex(KEY_DATE))));
                comment.setUserId(c.getInt(c.getColumnIndex(KEY_USER_ID)));
                int isCurrent = c.getInt(c.getColumnIndex(KEY_CURRENT_USER));
                boolean current = isCurrent == 1;
                comment.setCurrentUser(current);
                comment.setUserClubId(c.getInt(c.getColumnIndex(KEY_CLUB_ID)));
                commentList.add(comment);
                c.moveToNext();
            }
            c.close();
        }

        return commentList;
    }

    /**
     * Get comment by ID
     *
     * @param id the ID of the comment
     */
    public CommentModel getCommentById(int id) {
        // Returned even when no row matches, so callers get a CommentModel with default values
        // rather than null for an unknown ID.
        CommentModel comment = new CommentModel();
        // Selecting all columns lets the loop look each one up by name. The ID is the primary key,
        // so at most one row matches.
        Cursor c = db().query(TABLE_COMMENTS, null, KEY_COMMENT_ID + " = " + id, null, null, null, null);

        if (c != null) {
            c.moveToFirst();
            if (!c.isAfterLast()) {
                do {
                    comment.setId(c.getInt(c.getColumnIndex(KEY_COMMENT_ID)));
                    comment.setText(c.getString(c.getColumnIndex(KEY_TEXT)));
                    comment.setUsername(c.getString(c.getColumnIndex(KEY_USERNAME)));
                    comment.setDate(new DateTimeModel(c.getLong(c.getColumnIndex(KEY_DATE))));
                    comment.setUserId(c.getInt(c.getColumnIndex(KEY_USER_ID)));
                    int isCurrent = c.getInt(c.getColumnIndex(KEY_CURRENT_USER));
                    boolean current = isCurrent == 1;
                    comment.setCurrentUser(current);
                    comment.setUserClubId(c.getInt(c.getColumnIndex(KEY_CLUB_ID)));

                } while (c.moveToNext());
            }
            c.close();
        }

        return comment;
    }
}
