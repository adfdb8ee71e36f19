/*
 * Stores and loads the sites belonging to one region, whose id is fixed at construction and
 * written into each row. Sites can be inserted one at a time through addRow or buffered through
 * insertRowBulk. insertRowBulk reuses one precompiled insert statement and writes each batch of up
 * to 20 inside a single transaction. deleteAllRows and getAllRows act only on rows carrying this
 * region id, and every method logs database errors instead of throwing them.
 */
package com.daltetra.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.daltetra.android.model.SiteModel;

import java.util.ArrayList;
import java.util.List;

public class SiteTableManager extends DatabaseOperator {
	public static final String TABLE_SITE = "site";
	public static final String KEY_SITE_ID = "id";
	public static final String KEY_SITE_NAME = "name";
	public static final String KEY_SITE_LATITUDE = "latitude";
	public static final String KEY_SITE_LONGITUDE = "longitude";
	public static final String KEY_SITE_COUNTRY = "country";
	public static final String KEY_SITE_REGION = "region";
	public static final String KEY_SITE_REGIONID = "regionid";

	private static final String TAG = "SiteTableManager";
	/**
	 * Number of buffered sites that forces insertRowBulk to write them out.
	 */
	private static final int BULK_SIZE = 20;

	/**
	 * Sites waiting for the next flush; emptied after every flush, even one that fails.
	 */
	List<SiteModel> insertList = new ArrayList<SiteModel>(BULK_SIZE);

	private int regionId;
	SQLiteStatement insertStatement;

	public SiteTableManager(Context context, int regionId) {
		super(context);

		this.regionId = regionId;

		// Compiled once per instance; insertRowBulk binds the seven placeholders in this column
		// order.
		insertStatement = db().compileStatement(
				String.format("insert into %s(%s,%s,%s,%s,%s,%s,%s) "
						+ "values (?,?,?,?,?,?,?)", TABLE_SITE, KEY_SITE_ID,
						KEY_SITE_NAME, KEY_SITE_LATITUDE, KEY_SITE_LONGITUDE,
						KEY_SITE_COUNTRY, KEY_SITE_REGION, KEY_SITE_REGIONID));
	}

	public long addRow(SiteModel site) {

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_SITE_ID, site.getId());
		initialValues.put(KEY_SITE_NAME, site.getName());
		initialValues.put(KEY_SITE_LATITUDE, site.getLatitude());
		initialValues.put(KEY_SITE_LONGITUDE, site.getLongitude());
		initialValues.put(KEY_SITE_COUNTRY, site.getCountry());
		initialValues.put(KEY_SITE_REGION, site.getRegion());
		initialValues.put(KEY_SITE_REGIONID, regionId);
		long rowId;
		try {
			rowId = db().insert(TABLE_SITE, null, initialValues);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			rowId = -1;
		}

		return rowId;
	}

	/**
	 * Buffers the site and flushes once 20 are queued, or earlier when writefile is true and
	 * anything is queued; pass null with writefile true to flush the remainder. Returns the rows
	 * written by this call, or 0 when it only buffered. With 45 sites and writefile false, the
	 * 20th and 40th calls each flush 20 rows and 5 stay buffered until the final flush.
	 */
	public long insertRowBulk(SiteModel site, boolean writefile) {
		long inserted = 0;

		if (site != null)
			insertList.add(site);

		if (insertList.size() >= BULK_SIZE
				|| (insertList.size() > 0 && writefile)) {
			db().beginTransaction();
			try {
				for (SiteModel model : insertList) {
					// Stops values from the previous row carrying over into this one. A null name,
					// country or region is bound as NULL, which the per-row catch below skips.
					insertStatement.clearBindings();
					insertStatement.bindLong(1, model.getId());
					DatabaseUtils.bindObjectToProgram(insertStatement, 2, model.getName());
					insertStatement.bindDouble(3, model.getLatitude());
					insertStatement.bindDouble(4, model.getLongitude());
					DatabaseUtils.bindObjectToProgram(insertStatement, 5, model.getCountry());
					DatabaseUtils.bindObjectToProgram(insertStatement, 6, model.getRegion());
					insertStatement.bindLong(7, regionId);

					// Each row is tried on its own, so one failed insert is logged and skipped
					// while the rest of the batch still commits.
					try {
						insertStatement.execute();
						inserted++;
					} catch (SQLException e) {
						Log.d(TAG,
								"Problem with insert SITE ID:" + model.getId());
					} catch (Exception e) {
						Log.d(TAG, e.toString());
					}
				}

				db().setTransactionSuccessful();
			} finally {

				insertList.clear();
				db().endTransaction();
			}

		}
		return inserted;
	}

	/*
	 * Delete all sites for this region
	 */
	public int deleteAllRows() {
		try {
			// Returns the number of rows removed, or 0 if the delete throws.
			return db().delete(TABLE_SITE, KEY_SITE_REGIONID + '=' + regionId,
					null);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			return 0;
		}
	}

	/*
	 * Get all sites for region
	 */
	public ArrayList<SiteModel> getAllRows() {

		ArrayList<SiteModel> list = new ArrayList<SiteModel>();

		Cursor cursor = null;
		try {
			cursor = db().query(
					TABLE_SITE,
					new String[] { KEY_SITE_ID, KEY_SITE_NAME,
							KEY_SITE_LATITUDE, KEY_SITE_LONGITUDE,
							KEY_SITE_COUNTRY, KEY_SITE_REGION },
					KEY_SITE_REGIONID + '=' + regionId, null, null, null,
					KEY_SITE_NAME + " ASC");
			// Columns are read by their index in the projection; the region id is not selected, so
			// the returned models are not given it.
			if (cursor != null) {

				cursor.moveToFirst();
				if (cursor.isAfterLast() == false) {
					do {
						SiteModel site = new SiteModel();
						site.setId(cursor.getInt(0));
						site.setName(cursor.getString(1));
						site.setLatitude(cursor.getDouble(2));
						site.setLongitude(cursor.getDouble(3));
						site.setCountry(cursor.getString(4));
						site.setRegion(cursor.getString(5));
						list.add(site);
					} while (cursor.moveToNext());
				}

			}
		} catch (SQLException e) {
			Log.d(TAG, "getAllRows: " + e.toString());
		} catch (Exception e) {
			Log.d(TAG, "getAllRows: " + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}

			System.gc();
		}

		return list;
	}
}
