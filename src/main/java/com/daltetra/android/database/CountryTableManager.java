/*
 * Writes country rows either one at a time or in batches, and reads them back sorted by name.
 * Batch inserts queue models in insertList and flush them through one precompiled insert statement
 * inside a single transaction. A caller streaming many countries must finish with a call that sets
 * doInsert, or the last partial batch is never written. Because the schema cascades deletes from
 * country to regions, region groups and, through regions, sites, removing countries here also
 * removes those dependent rows.
 */
package com.daltetra.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.daltetra.android.model.CountryModel;

import java.util.ArrayList;
import java.util.List;

/**
 * CountryTableManager is used as an interface between database and application 
 */
public class CountryTableManager extends DatabaseOperator {

    private static final String TAG = "CountryTableManager";
    public static final String TABLE_COUNTRY = "country";
    public static final String KEY_COUNTRY_ID = "id";
    public static final String KEY_COUNTRY_NAME = "name";
    public static final String KEY_COUNTRY_CODE = "countrycode";

    /**
     * Compiled once in the constructor against the database open at that time, then reused for
     * every batched row.
     */
    SQLiteStatement insertStatement;
    private static final int BULK_SIZE = 20;
    List<CountryModel> insertList;

    /**
     * Create Helper instance according to application context.
     *
     * @param context Application context.
     */
    public CountryTableManager(Context context) {
        super(context);
        insertList = new ArrayList<CountryModel>(BULK_SIZE);
        // A plain insert, so a country ID that already exists fails the primary key and that row
        // is skipped, not replaced.
        String sSql = String.format("insert into %s(%s,%s,%s) values (?,?,?)", TABLE_COUNTRY, KEY_COUNTRY_ID, KEY_COUNTRY_NAME, KEY_COUNTRY_CODE);
        insertStatement = db().compileStatement(sSql);
    }

    /**
     * Queue a record and insert the queued records in one transaction once the
     * bulk size is reached or when doInsert is set.
     *
     * @return Number of inserted records
     */
    public long insertRowBulk(CountryModel country, boolean doInsert) {

        if (country != null)
            insertList.add(country);

        // With BULK_SIZE 20, the first 19 calls only queue and return 0, and the 20th writes all
        // 20. Passing null with doInsert true flushes whatever is left, such as 7 records. An
        // empty queue returns 0 without opening a transaction.
        if (insertList.size() >= BULK_SIZE || (insertList.size() > 0 && doInsert)) {

            long affectedRecords = 0;
            db().beginTransaction();
            try {
                for (CountryModel c : insertList) {

                    insertStatement.clearBindings();
                    insertStatement.bindLong(1, c.getId());
                    insertStatement.bindString(2, c.getName());
                    insertStatement.bindString(3, c.getCountryCode());
                    // A failing row is logged and skipped, so one bad record does not stop the
                    // rest of the batch from committing.
                    try {
                        insertStatement.execute();
                        affectedRecords++;
                    } catch (SQLException e) {
                        Log.d(TAG, "Invalid SQL string: " + insertStatement.toString());
                    } catch (Exception e) {
                        Log.d(TAG, "Problem with insert SITE ID:" + c.getId());
                    }
                }
                // Marked successful even when some rows failed, so the returned count, not the
                // commit, tells how many rows were written.
                db().setTransactionSuccessful();
            } finally {
                // Cleared in finally, so queued records are discarded even if an exception leaves
                // the loop.
                insertList.clear();
                db().endTransaction();
            }
            return affectedRecords;
        } else
            return 0L;
    }

    /**
     * Insert records one by one
     */
    public long addRow(CountryModel country) {
        ContentValues values = new ContentValues();
        values.put(KEY_COUNTRY_ID, country.getId());
        values.put(KEY_COUNTRY_NAME, country.getName());
        values.put(KEY_COUNTRY_CODE, country.getCountryCode());

        try {
            // insert itself returns -1 on a constraint error. The catch gives the same result for
            // other exceptions.
            return db().insert(TABLE_COUNTRY, null, values);
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Delete record from DB
     */
    public int deleteRow(int rowId) {
        try {
            return db().delete(TABLE_COUNTRY, KEY_COUNTRY_ID + "=" + rowId, null);
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Delete all records from DB
     */
    public int deleteAllRows() {
        try {
            // With foreign keys enabled in CustomSQLiteOpenHelper.onOpen, this also removes every
            // region and region group and, through the regions, their sites.
            return db().delete(TABLE_COUNTRY, null, null);
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Update country record in DB
     */
    public int updateRow(int rowId, CountryModel country) {
        ContentValues values = new ContentValues();
        // The ID is only used to find the row, while the name and code are replaced. Returns 0
        // when no row matches or the update throws.
        values.put(KEY_COUNTRY_NAME, country.getName());
        values.put(KEY_COUNTRY_CODE, country.getCountryCode());

        try {
            return db().update(TABLE_COUNTRY, values, KEY_COUNTRY_ID + "=" + rowId, null);
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Get all countries from DB, ordered by name
     */
    public ArrayList<CountryModel> getAllRows() {
        ArrayList<CountryModel> countries = new ArrayList<CountryModel>();
        try {
            Cursor c = db().query(TABLE_COUNTRY, new String[]{KEY_COUNTRY_ID, KEY_COUNTRY_NAME, KEY_COUNTRY_CODE}, null, null, null, null, KEY_COUNTRY_NAME + " ASC");
            if (c != null) {
                c.moveToFirst();
                if (!c.isAfterLast()) {
                    do {
                        CountryModel country = new CountryModel();
                        // Columns are read by position, so these indexes must follow the order of
                        // the projection above.
                        country.setId(c.getInt(0));
                        country.setName(c.getString(1));
                        country.setCountryCode(c.getString(2));
                        countries.add(country);
                    } while (c.moveToNext());
                }
                c.close();
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
        return countries;
    }
}
