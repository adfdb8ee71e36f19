/*
 * Records data refresh timestamps as text and reports the latest one, falling back to a fixed
 * early date when none is stored. Each method closes the database in its finally block, so every
 * call leaves it closed.
 */
package com.daltetra.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

public class UpdateManager extends DatabaseOperator {

	public static final String TABLE_UPDATE = "dataUpdate";
	public static final String DATE_ID = "_id";
	public static final String LAST_UPDATED_DATE = "lastUpdatedDate";

	private final String TAG = "UpdateManager";

	public UpdateManager(Context ctx) {
		super(ctx);
	}

	public long updateDate(String date) {

		ContentValues initialValues = new ContentValues();
		initialValues.put(LAST_UPDATED_DATE, date);
		try {
			// Every call adds a new row; older dates stay and getLastUpdatedDate picks the
			// largest.
			return db().insert(TABLE_UPDATE, null, initialValues);
		} catch (Exception e) {
			Log.d(TAG, "updateDate: " + e.toString());
		} finally {
			if (db() != null && db().isOpen())
				db().close();
		}
		return -1;
	}

	public String getLastUpdatedDate() {
		SQLiteStatement sqlStatement = null;
		try {
			// MAX compares the stored strings as text, so it finds the latest date only while
			// every row uses the same fixed-width layout as the fallback.
			sqlStatement = db().compileStatement(
					"SELECT MAX(lastUpdatedDate) FROM " + TABLE_UPDATE);
			String date = sqlStatement.simpleQueryForString();
			// MAX over an empty table yields one NULL row, which takes the same fallback.
			return date != null ? date : "2000-01-01 00:00:00.000";
		} catch (SQLiteDoneException e) {
			return "2000-01-01 00:00:00.000";
		} finally {
			if (sqlStatement != null)
				sqlStatement.close();
			if (db() != null && db().isOpen())
				db().close();
		}
	}

}
