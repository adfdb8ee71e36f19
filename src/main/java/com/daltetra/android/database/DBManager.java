package com.daltetra.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DBManager {

    private SQLiteDatabase db;
    private static final String TAG = "DBManager";

    /**
     * Creates database manager instance according to application context.
     *
     * @param context Application context.
     */
    public DBManager(Context context) {
        // This opens a separate helper instead of the shared singleton. Opening it may run
        // onCreate or onUpgrade.
        db = new CustomSQLiteOpenHelper(context).getWritableDatabase();
    }

    /**
     * Delete the content of the data tables and log the deleted row counts.
     */
    public void clearDatabase() {
        // The deletes happen while the log message is being built. Country is deleted first, so
        // its cascade usually leaves region and site reporting 0. dataUpdate is not cleared.
        Log.d(TAG, "clearDatabase: " +
                db.delete("bird", null, null) + " " +
                db.delete(CountryTableManager.TABLE_COUNTRY, null, null) + " " +
                db.delete("region", null, null) + " " +
                db.delete("site", null, null) + " " +
                db.delete("sighting", null, null) + " " +
                db.delete("sighting_draft", null, null) + " " +
                db.delete("adminmessage", null, null) + " " +
                db.delete("mysighting", null, null) + " " +
                db.delete("region_groups", null, null) + " " +
                db.delete("read", null, null) + " " +
                db.delete(CommentTableManager.TABLE_COMMENTS, null, null));
    }

    /**
     * Close database.
     */
    public void close() {
        db.close();
    }
}
