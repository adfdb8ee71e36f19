/*
 * Writes and reads region rows for one country, using either the region table or the region-groups
 * table, chosen at construction. The instance's country id is stamped onto each inserted row and
 * is also the filter when reading, so reads return only rows for that country. Failures are logged
 * and turned into -1 or a shorter list rather than thrown.
 */
package com.daltetra.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.daltetra.android.model.RegionModel;

import java.util.ArrayList;

public class RegionTableManager extends DatabaseOperator {

	public static final String TABLE_REGION = "region";
	public static final String TABLE_REGION_GROUPS = "region_groups";
	public static final String KEY_REGION_ID = "id";
	public static final String KEY_REGION_NAME = "name";
	public static final String KEY_REGION_CODE = "regioncode";
	public static final String KEY_REGION_CUSTOM = "custom";
	public static final String KEY_REGION_COUNTRYID = "countryid";
	public static final String KEY_REGION_REGIONGROUPID = "regiongroupid";

	private final String TAG = "RegionTableManager";
	
	private String table = TABLE_REGION;
	private int countryId;

	public RegionTableManager(Context context, int countryId,boolean regiongroup) {
		super(context);
		
		this.countryId = countryId;
		// Fixed for the instance's lifetime: addRow and getAllRows both use this table.
		if(regiongroup)
			table = TABLE_REGION_GROUPS;
		else
			table = TABLE_REGION;

	}

	public long addRow(RegionModel model) {

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_REGION_ID, model.getId());
		initialValues.put(KEY_REGION_NAME, model.getName());
		initialValues.put(KEY_REGION_CODE, model
				.getRegionCode());
		// Stored as 1 or 0; getAllRows maps any value above 0 back to true.
		initialValues.put(KEY_REGION_CUSTOM, model.isCustom() ? 1 : 0);
		initialValues.put(KEY_REGION_COUNTRYID, countryId);
		initialValues.put(KEY_REGION_REGIONGROUPID, model.getRegionGroupId());
		long rowId;
		try {
			// The row id from insert is returned to the caller; -1 means the row was not stored,
			// whether SQLite rejected it or an exception was caught.
			rowId = db().insert(table, null, initialValues);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			rowId = -1;
		}

		return rowId;
	}

	/*
	 * returns list of all regions/custom
	 */
	public ArrayList<RegionModel> getAllRows() {
		ArrayList<RegionModel> list = new ArrayList<RegionModel>();

		Cursor cursor = null;
		try {
			cursor = db()
					.query(table,
							new String[] { KEY_REGION_ID, KEY_REGION_NAME,
									KEY_REGION_CODE, KEY_REGION_CUSTOM, KEY_REGION_REGIONGROUPID},
									KEY_REGION_COUNTRYID + '=' + countryId, null, null, null,
									KEY_REGION_NAME + " ASC");
			// Column indexes below follow the projection order: id, name, code, custom, group id.
			// Rows come back sorted by name, and no match yields an empty list.
			if (cursor != null) {
				cursor.moveToFirst();
				if (cursor.isAfterLast() == false) {
					do {
						RegionModel model = new RegionModel();
						model.setId(cursor.getInt(0));
						model.setName(cursor.getString(1));
						model.setRegionCode(cursor
								.getString(2));
						model.setCustom(cursor.getInt(3) > 0);
						model.setRegionGroupId(cursor.getInt(4));
						list.add(model);
					} while (cursor.moveToNext());
				}

			}

		} catch (Exception e) {
			Log.d(TAG, e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}

		}

		return list;
	}

}
