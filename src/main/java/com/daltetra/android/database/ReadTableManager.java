/*
 * Keeps a record of which sightings have been read. Each record is keyed by the sighting id plus
 * that sighting's update time, and records older than 30 days are pruned. addRead stores or
 * replaces a record stamped with the current time in seconds, and isRead counts matching records.
 * Both can call clearOlder to drop expired rows, and database errors are logged, never thrown.
 */
package com.daltetra.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Date;

public class ReadTableManager extends DatabaseOperator {

	public static final String TABLE_READ = "read";
	public static final String KEY_SIGHTING_ID = "id";
	public static final String KEY_UPDATED_DATE = "updated";
	public static final String KEY_DATE_READ = "date";

	private final String TAG = "ReadTableManager";

	public ReadTableManager(Context context) {
		super(context);

	}

	public void addRead(int sightingID, long updatedDate) {

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_SIGHTING_ID, sightingID);
		initialValues.put(KEY_UPDATED_DATE, updatedDate);
		// Stored in seconds since the epoch, the unit clearOlder compares against.
		initialValues.put(KEY_DATE_READ, new Date().getTime() / 1000);

		try {
			// A row that clashes on a unique key replaces the old one instead of failing.
			db().insertWithOnConflict(TABLE_READ, null, initialValues, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {
			android.util.Log.d(TAG, "Error inserting row");
		}

		// delete items older than one month
		clearOlder();
	}

	/*
	 * return true if sighting has been read
	 */
	public boolean isRead(int sightingID, long updatedDate) {
		Cursor cursor = null;
		try {
			// Matching on both columns means a sighting whose update time changes reads as unread
			// until addRead is called with the new time.
			String countQuery = String.format(
					"select count(*) from %s WHERE %s=? AND %s=?", TABLE_READ,
					KEY_SIGHTING_ID, KEY_UPDATED_DATE);
			cursor = db().rawQuery(
					countQuery,
					new String[] { String.valueOf(sightingID),
							String.valueOf(updatedDate) });
			if (cursor != null) {
				cursor.moveToFirst();
				return cursor.getInt(0) > 0;
			}
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// delete items older than one month
		clearOlder();
		return false;
	}

	/*
	 * clears good old cached data
	 */
	private void clearOlder() {
		try {
			long currentDate = new Date().getTime() / 1000;
			long oneMonth = 86400 * 30;
			// Deletes rows read more than 30 days ago: with now at 3,000,000 and a read date of
			// 400,000, 3,000,000 - (400,000 + 2,592,000) = 8,000 > 0, so the row goes.
			db().delete(TABLE_READ,
					"(" + currentDate + "  - (" + KEY_DATE_READ + " + "
							+ oneMonth + ")) > 0", null);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
	}

}
