/*
 * Offers a bulk wipe of the app's data tables and a way to close the connection it opened. It
 * builds its own CustomSQLiteOpenHelper rather than the shared singleton, so its connection is
 * separate from the one the table managers use.
 */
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
        db = new CustomSQLiteOpenHelper(context).getWritableDatabase();
    }

    /**
     * Delete the content of the data tables and log the deleted row counts.
     */
    public void clearDatabase() {
        // Deletes run left to right, with country before region and site. With foreign keys on,
        // the country delete already cascades into those tables, so their logged counts can be
        // smaller than the rows they held.
        Log.d(TAG, "clearDatabase: " +
                db.delete(BirdTableManager.TABLE_BIRD, null, null) + " " +
                db.delete(CountryTableManager.TABLE_COUNTRY, null, null) + " " +
                db.delete(RegionTableManager.TABLE_REGION, null, null) + " " +
                db.delete(SiteTableManager.TABLE_SITE, null, null) + " " +
                db.delete(SightingTableManager.TABLE_SIGHTING, null, null) + " " +
                db.delete(SightingTableManager.TABLE_SIGHTING_DRAFT, null, null) + " " +
                db.delete(AdminMessageTableManager.TABLE_ADMINMESSAGE, null, null) + " " +
                db.delete(SightingTableManager.TABLE_MYSIGHTING, null, null) + " " +
                db.delete(RegionTableManager.TABLE_REGION_GROUPS, null, null) + " " +
                db.delete(ReadTableManager.TABLE_READ, null, null) + " " +
                db.delete(CommentTableManager.TABLE_COMMENTS, null, null));
    }

    /**
     * Close database.
     */
    public void close() {
        db.close();
    }
}
