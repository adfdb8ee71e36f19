/*
 * Maps sighting records to and from rows of one SQLite table chosen at construction, plus a fixed
 * draft table, through the database handle that db() from DatabaseOperator returns. Scalar fields
 * go into their own columns, and bird and reporter details are flattened into prefixed columns.
 * Sites and regions are packed with MyUtils.createDBString and unpacked with getDBString, images
 * and sounds are stored as Gson JSON text, and dates are stored as the values of getUnixTime. The
 * list methods order rows by mobileUpdatedDate, newest first. The count, date-bound and
 * row-id-at-position queries share the same tab-type bounds, so a position in a counted list maps
 * to one row. Most failures are logged and turned into -1, 0, false, null or an empty list instead
 * of being thrown.
 */
package com.daltetra.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.daltetra.android.model.DateTimeModel;
import com.daltetra.android.model.LikesModel;
import com.daltetra.android.model.MySightingModel;
import com.daltetra.android.model.SightingBirdModel;
import com.daltetra.android.model.SightingImageModel;
import com.daltetra.android.model.SightingModel;
import com.daltetra.android.model.SightingSoundModel;
import com.daltetra.android.model.SightingUserModel;
import com.daltetra.android.model.SingthingCustomRegionsModel;
import com.daltetra.android.utils.MyUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Every query and update goes through db(), which this class inherits. Instances differ only in
 * the table name they are given, so one class serves several sighting tables with the same
 * columns.
 */
public class SightingTableManager extends DatabaseOperator {
	/**
	 * Tag for every Log.d call in this class. The messages carry only the exception text.
	 */
	private final String TAG = "SightingTableManager";
	public static final String TABLE_SIGHTING = "sighting";
	/**
	 * The draft methods write to and read from this table directly. They ignore the tableName
	 * field, so they reach the draft table whatever table the instance was built for.
	 */
	public static final String TABLE_SIGHTING_DRAFT = "sighting_draft";
	public static final String TABLE_MYSIGHTING = "mysighting";

	/**
	 * Local row key, distinct from KEY_sightId. The read, like, comment and favorite updates, the
	 * single-row reads and the draft methods match on this column. In contrast, updateRow,
	 * isSightingExist and the image and sound methods match on KEY_sightId.
	 */
	public static final String KEY_ROW_ID = "_id";
	public static final String KEY_read = "read";
	public static final String KEY_sightId = "sightingId";
	public static final String KEY_edit = "edit";
	public static final String KEY_additionalInfo = "additionalInfo";
	/**
	 * The three date columns hold the numbers returned by DateTimeModel.getUnixTime. Because of
	 * that, the list and count queries can compare them numerically with plain < and >= clauses.
	 */
	public static final String KEY_mobileCreatedDate = "mobileCreatedDate";
	public static final String KEY_mobileUpdatedDate = "mobileUpdatedDate";
	public static final String KEY_mobileReportedDate = "mobileReportedDate";
	public static final String KEY_country = "country";
	public static final String KEY_region = "region";
	/**
	 * Holds the sites array as one string built by MyUtils.createDBString. Readers turn it back
	 * into an array with MyUtils.getDBString.
	 */
	public static final String KEY_sites = "sites";
	public static final String KEY_location = "location";
	public static final String KEY_latitude = "latitude";
	public static final String KEY_longitude = "longitude";
	/**
	 * Together with the next column, stores only the first entry of the sighting's custom regions:
	 * its name, and its region list packed by MyUtils.createDBString.
	 */
	public static final String KEY_customRegion_name = "customRegionName";
	public static final String KEY_customRegion_value = "customRegionValue";
	public static final String KEY_subRegion = "subRegion";
	public static final String KEY_circumstance = "circumstance";
	public static final String KEY_condition = "condition";
	public static final String KEY_costume = "costume";
	public static final String KEY_quantity = "quantity";
	public static final String KEY_trustworthy = "trustworthy";
	public static final String KEY_birdId = "birdId";
	public static final String KEY_birdInternationalName = "birdInternationalName";
	public static final String KEY_birdName = "birdName";
	public static final String KEY_birdRarityDesc = "birdRarityDesc";
	public static final String KEY_birdRarityName = "birdRarityName";
	public static final String KEY_birdRarityWeight = "birdRarityWeight";
	public static final String KEY_reporterId = "reporterId";
	public static final String KEY_reporterName = "reporterName";
	public static final String KEY_reporterEmail = "reporterEmail";
	public static final String KEY_reporterPhone = "reporterPhone";
	public static final String KEY_reporterClub = "reporterClub";
	public static final String KEY_positionSelection = "positionSelection";
	public static final String KEY_positionRadius = "positionRadius";
	public static final String KEY_regions = "regions";
	public static final String KEY_hasImages = "hasImages";
	/**
	 * Images and sounds are stored as Gson JSON arrays. The matching has-flags are kept in
	 * separate columns so that the lite list queries can show them without parsing the JSON.
	 */
	public static final String KEY_images = "images";
	public static final String KEY_hasSounds = "hasSound";
	public static final String KEY_sounds = "sound";
	public static final String KEY_likedByUser = "likedByUser";
	public static final String KEY_likeCounter = "likeCounter";
	public static final String KEY_numberOfComments = "numberOfComments";
	public static final String KEY_isFavorite = "isFavorite";

	/**
	 * The columns read by the two lite list methods. Any column outside this list cannot be read
	 * from their cursors, so a new field shown in the lists must be added here as well.
	 */
	public static final String[] PROJECTION_SIGHTING_LITE = { KEY_ROW_ID,
			KEY_read, KEY_sightId, KEY_mobileReportedDate,
			KEY_mobileUpdatedDate, KEY_country, KEY_region, KEY_subRegion,
			KEY_circumstance, KEY_trustworthy, KEY_reporterClub,
			KEY_reporterName, KEY_birdInternationalName, KEY_birdName,
			KEY_birdRarityName, KEY_hasImages, KEY_hasSounds, KEY_likedByUser,
			KEY_likeCounter, KEY_numberOfComments, KEY_isFavorite };

	/**
	 * The table that every method without "Draft" in its name reads or writes. It is fixed for the
	 * life of the instance.
	 */
	private String tableName;

	/**
	 * Builds a manager bound to one sighting table. Only the draft methods reach the draft table
	 * without being given its name here.
	 */
	public SightingTableManager(Context context, String tableName) {
		super(context);
		this.tableName = tableName;
	}

	/**
	 * Inserts one sighting into tableName and returns the new row id. It returns -1 when
	 * SQLiteDatabase.insert fails or throws. isRead is stored as 1 or 0.
	 */
	public long addRow(SightingModel sighting, boolean isRead) {

		SightingBirdModel birdDetails = sighting.getBird();
		SightingUserModel reporterDetails = sighting.getReporter();
		SingthingCustomRegionsModel customRegions[] = sighting
				.getCustomRegions();

		ContentValues itemValues = new ContentValues();
		itemValues.put(KEY_read, (isRead) ? 1 : 0);
		itemValues.put(KEY_sightId, sighting.getId());
		// Sighting details
		itemValues.put(KEY_edit, sighting.isEdit());
		itemValues.put(KEY_additionalInfo, sighting.getAdditionalInfo());
		// A date is written only when it is not null. A null date leaves that column out of the
		// insert, so the row gets the column's default value.
		if (sighting.getMobileCreatedDate() != null)
			itemValues.put(KEY_mobileCreatedDate, sighting
					.getMobileCreatedDate().getUnixTime());
		if (sighting.getMobileUpdatedDate() != null)
			itemValues.put(KEY_mobileUpdatedDate, sighting
					.getMobileUpdatedDate().getUnixTime());
		if (sighting.getMobileReportedDate() != null)
			itemValues.put(KEY_mobileReportedDate, sighting
					.getMobileReportedDate().getUnixTime());
		itemValues.put(KEY_country, sighting.getCountry());
		itemValues.put(KEY_region, sighting.getRegion());
		itemValues.put(KEY_sites, MyUtils.createDBString(sighting.getSites()));
		itemValues.put(KEY_location, sighting.getLocation());
		itemValues.put(KEY_latitude, sighting.getLatitude());
		itemValues.put(KEY_longitude, sighting.getLongitude());

		// Only the first custom region is kept. A null or empty array leaves both custom-region
		// columns out of the insert.
		if (customRegions != null && customRegions.length > 0) {
			itemValues.put(KEY_customRegion_name, customRegions[0].getName());
			itemValues.put(KEY_customRegion_value,
					MyUtils.createDBString(customRegions[0].getRegions()));
		}

		itemValues.put(KEY_subRegion, sighting.getSubRegion());
		itemValues.put(KEY_circumstance, sighting.getCircumstance());
		itemValues.put(KEY_condition, sighting.getCondition());
		itemValues.put(KEY_costume, sighting.getCostume());
		itemValues.put(KEY_quantity, sighting.getQuantity());
		itemValues.put(KEY_trustworthy, sighting.getTrustworthy());

		// A missing bird leaves every bird column out of the row. The reporter block below does
		// the same for a missing reporter.
		if (birdDetails != null) {
			itemValues.put(KEY_birdId, birdDetails.getId());
			itemValues.put(KEY_birdInternationalName,
					birdDetails.getInternationalName());
			itemValues.put(KEY_birdName, birdDetails.getName());
			itemValues.put(KEY_birdRarityDesc, birdDetails.getRarityDesc());
			itemValues.put(KEY_birdRarityName, birdDetails.getRarityName());
			itemValues.put(KEY_birdRarityWeight, birdDetails.getRarityWeight());
		}

		if (reporterDetails != null) {
			itemValues.put(KEY_reporterClub, reporterDetails.getClub());
			itemValues.put(KEY_reporterEmail, reporterDetails.getEmail());
			itemValues.put(KEY_reporterId, reporterDetails.getId());
			itemValues.put(KEY_reporterName, reporterDetails.getName());
			itemValues.put(KEY_reporterPhone, reporterDetails.getPhoneNumber());
		}

		itemValues.put(KEY_positionSelection, sighting.getPositionSelection());
		itemValues.put(KEY_positionRadius, sighting.getPositionRadius());
		itemValues.put(KEY_regions, MyUtils.createDBString(sighting
				.getRegions()));

		itemValues.put(KEY_hasImages, sighting.isHasImages());
		// When Gson.toJson is given a null array, it writes the text "null" rather than SQL NULL.
		// getSightingImages and getSightingSounds turn that text back into null.
		itemValues.put(KEY_images, new Gson().toJson(sighting.getImages()));

		itemValues.put(KEY_hasSounds, sighting.isHasSound());
		itemValues.put(KEY_sounds, new Gson().toJson(sighting.getSound()));

		// Unlike bird and reporter, the likes object is used without a null check. The sighting
		// must therefore carry a likes object before it is inserted.
		itemValues.put(KEY_likedByUser, sighting.getLikes().isLikedByUser());
		itemValues.put(KEY_likeCounter, sighting.getLikes().getCount());
		itemValues.put(KEY_numberOfComments, sighting.getNumberOfComments());
		itemValues.put(KEY_isFavorite, sighting.isFavorite());

		long id;
		try {
			// insert itself reports a failed insert as -1. The catch maps a thrown exception to
			// the same -1, so callers have one failure value to test.
			id = db().insert(tableName, null, itemValues);
		} catch (Exception error) {
			Log.d(TAG, error.toString());
			id = -1;
		}

		return id;
	}

	/**
	 * Inserts every sighting inside one transaction, so the inserts are committed together. addRow
	 * catches its own insert errors, so a failing row is logged and skipped and the transaction is
	 * still marked successful.
	 */
	public void addRowBatch(List<SightingModel> sightings, boolean isRead) {

		db().beginTransaction();
		Iterator<SightingModel> it = sightings.iterator();
		SightingModel sighting;
		while (it.hasNext()) {
			sighting = it.next();
			addRow(sighting, isRead);
		}
		db().setTransactionSuccessful();
		db().endTransaction();
		// Empties the caller's list after the commit. Callers must not expect the list to hold the
		// sightings afterwards.
		sightings.clear();
	}

	/**
	 * Updates each sighting, matched by its server id, inside one transaction. updateRow swallows
	 * per-row failures, so the batch always commits. As in addRowBatch, the caller's list is
	 * cleared afterwards.
	 */
	public void updateRowBatch(List<SightingModel> sightings) {
		db().beginTransaction();
		Iterator<SightingModel> it = sightings.iterator();
		SightingModel sighting;
		while (it.hasNext()) {
			sighting = it.next();
			updateRow(sighting.getId(), sighting);
		}
		db().setTransactionSuccessful();
		db().endTransaction();
		sightings.clear();
	}

	/**
	 * Adds a new row to the draft table.
	 * 
	 * @param sighting
	 *            - the sighting for this row
	 * @return -1 if the insert fails.
	 */
	public long addRowDraft(SightingModel sighting) {

		// Writes a smaller column set than addRow. It has no custom region, sub-region, likes,
		// comment count or favorite flag, and read is always true. Boolean values in ContentValues
		// are stored by SQLite as 1 and 0, so the read flag matches the 1 that addRow writes.
		SightingBirdModel birdDetails = sighting.getBird();
		SightingUserModel reporterDetails = sighting.getReporter();

		ContentValues itemValues = new ContentValues();
		itemValues.put(KEY_read, true);
		itemValues.put(KEY_sightId, sighting.getId());
		// Sighting details
		itemValues.put(KEY_edit, sighting.isEdit());
		itemValues.put(KEY_additionalInfo, sighting.getAdditionalInfo());
		if (sighting.getMobileCreatedDate() != null)
			itemValues.put(KEY_mobileCreatedDate, sighting
					.getMobileCreatedDate().getUnixTime());
		if (sighting.getMobileUpdatedDate() != null)
			itemValues.put(KEY_mobileUpdatedDate, sighting
					.getMobileUpdatedDate().getUnixTime());
		if (sighting.getMobileReportedDate() != null)
			itemValues.put(KEY_mobileReportedDate, sighting
					.getMobileReportedDate().getUnixTime());
		itemValues.put(KEY_country, sighting.getCountry());
		itemValues.put(KEY_region, sighting.getRegion());
		itemValues.put(KEY_sites, MyUtils.createDBString(sighting.getSites()));
		itemValues.put(KEY_location, sighting.getLocation());
		itemValues.put(KEY_latitude, sighting.getLatitude());
		itemValues.put(KEY_longitude, sighting.getLongitude());
		itemValues.put(KEY_circumstance, sighting.getCircumstance());
		itemValues.put(KEY_condition, sighting.getCondition());
		itemValues.put(KEY_costume, sighting.getCostume());
		itemValues.put(KEY_quantity, sighting.getQuantity());
		itemValues.put(KEY_trustworthy, sighting.getTrustworthy());

		if (birdDetails != null) {
			itemValues.put(KEY_birdId, birdDetails.getId());
			itemValues.put(KEY_birdInternationalName,
					birdDetails.getInternationalName());
			itemValues.put(KEY_birdName, birdDetails.getName());
			itemValues.put(KEY_birdRarityDesc, birdDetails.getRarityDesc());
			itemValues.put(KEY_birdRarityName, birdDetails.getRarityName());
			itemValues.put(KEY_birdRarityWeight, birdDetails.getRarityWeight());
		}

		if (reporterDetails != null) {
			itemValues.put(KEY_reporterClub, reporterDetails.getClub());
			itemValues.put(KEY_reporterEmail, reporterDetails.getEmail());
			itemValues.put(KEY_reporterId, reporterDetails.getId());
			itemValues.put(KEY_reporterName, reporterDetails.getName());
			itemValues.put(KEY_reporterPhone, reporterDetails.getPhoneNumber());
		}

		itemValues.put(KEY_positionSelection, sighting.getPositionSelection());
		itemValues.put(KEY_positionRadius, sighting.getPositionRadius());
		itemValues.put(KEY_regions, MyUtils.createDBString(sighting
				.getRegions()));

		itemValues.put(KEY_hasImages, sighting.isHasImages());
		itemValues.put(KEY_images, new Gson().toJson(sighting.getImages()));

		itemValues.put(KEY_hasSounds, sighting.isHasSound());
		itemValues.put(KEY_sounds, new Gson().toJson(sighting.getSound()));

		long id;
		try {
			// Always inserts into the draft table, whatever tableName holds.
			id = db().insert(TABLE_SIGHTING_DRAFT, null, itemValues);
		} catch (Exception error) {
			Log.d(TAG, error.toString());
			id = -1;
		}

		return id;
	}

	/**
	 * Updates a row of the draft table.
	 * 
	 * @param draftId
	 *            - row id of the draft
	 * @param sighting
	 *            - the new values for this row
	 * @return number of rows affected, 0 if the update fails.
	 */
	public long updateRowDraft(int draftId, SightingModel sighting) {

		SightingBirdModel birdDetails = sighting.getBird();
		SightingUserModel reporterDetails = sighting.getReporter();

		ContentValues itemValues = new ContentValues();
		// The read flag is not in this set, so updating a draft keeps its stored read value. The
		// null-date checks below keep the old stored date when the new one is null.
		itemValues.put(KEY_sightId, sighting.getId());
		// Sighting details
		itemValues.put(KEY_edit, sighting.isEdit());
		itemValues.put(KEY_additionalInfo, sighting.getAdditionalInfo());
		if (sighting.getMobileCreatedDate() != null)
			itemValues.put(KEY_mobileCreatedDate, sighting
					.getMobileCreatedDate().getUnixTime());
		if (sighting.getMobileUpdatedDate() != null)
			itemValues.put(KEY_mobileUpdatedDate, sighting
					.getMobileUpdatedDate().getUnixTime());
		if (sighting.getMobileReportedDate() != null)
			itemValues.put(KEY_mobileReportedDate, sighting
					.getMobileReportedDate().getUnixTime());
		itemValues.put(KEY_country, sighting.getCountry());
		itemValues.put(KEY_region, sighting.getRegion());
		itemValues.put(KEY_sites, MyUtils.createDBString(sighting.getSites()));
		itemValues.put(KEY_location, sighting.getLocation());
		itemValues.put(KEY_latitude, sighting.getLatitude());
		itemValues.put(KEY_longitude, sighting.getLongitude());
		itemValues.put(KEY_circumstance, sighting.getCircumstance());
		itemValues.put(KEY_condition, sighting.getCondition());
		itemValues.put(KEY_costume, sighting.getCostume());
		itemValues.put(KEY_quantity, sighting.getQuantity());
		itemValues.put(KEY_trustworthy, sighting.getTrustworthy());

		if (birdDetails != null) {
			itemValues.put(KEY_birdId, birdDetails.getId());
			itemValues.put(KEY_birdInternationalName,
					birdDetails.getInternationalName());
			itemValues.put(KEY_birdName, birdDetails.getName());
			itemValues.put(KEY_birdRarityDesc, birdDetails.getRarityDesc());
			itemValues.put(KEY_birdRarityName, birdDetails.getRarityName());
			itemValues.put(KEY_birdRarityWeight, birdDetails.getRarityWeight());
		}

		if (reporterDetails != null) {
			itemValues.put(KEY_reporterClub, reporterDetails.getClub());
			itemValues.put(KEY_reporterEmail, reporterDetails.getEmail());
			itemValues.put(KEY_reporterId, reporterDetails.getId());
			itemValues.put(KEY_reporterName, reporterDetails.getName());
			itemValues.put(KEY_reporterPhone, reporterDetails.getPhoneNumber());
		}

		itemValues.put(KEY_positionSelection, sighting.getPositionSelection());
		itemValues.put(KEY_positionRadius, sighting.getPositionRadius());
		itemValues.put(KEY_regions, MyUtils.createDBString(sighting
				.getRegions()));

		itemValues.put(KEY_hasImages, sighting.isHasImages());
		itemValues.put(KEY_images, new Gson().toJson(sighting.getImages()));

		itemValues.put(KEY_hasSounds, sighting.isHasSound());
		itemValues.put(KEY_sounds, new Gson().toJson(sighting.getSound()));

		long count;
		try {
			// Matches the draft by its local _id, not by sighting id. The result is 1 for an
			// existing draft and 0 when no row has that id.
			count = db().update(TABLE_SIGHTING_DRAFT, itemValues,
					KEY_ROW_ID + "=" + draftId, null);
		} catch (Exception error) {
			Log.d(TAG, error.toString());
			count = 0;
		}

		return count;
	}

	/**
	 * Removes all rows in the table.
	 * 
	 * @return - the value returned by the delete, 0 if it fails.
	 */
	public int deleteAllRows() {
		// Passing a null where clause to delete removes every row of tableName. The result is then
		// the number of rows removed.
		int removed;
		try {
			removed = db().delete(tableName, null, null);
		} catch (Exception error) {
			Log.d(TAG, error.toString());
			removed = 0;
		}
		return removed;
	}

	/**
	 * Removes a row from the draft table.
	 * 
	 * @param rowId
	 *            - id of the row to be removed.
	 * @return - number of rows affected.
	 */
	public int deleteDraftRow(long rowId) {
		int removed;
		try {
			// Removes one draft by its local _id. A missing id gives 0 and is not treated as an
			// error.
			removed = db().delete(TABLE_SIGHTING_DRAFT, KEY_ROW_ID + "=" + rowId,
					null);
		} catch (Exception error) {
			Log.d(TAG, error.toString());
			removed = 0;
		}

		return removed;
	}

	public int deleteOldRows(long updateDate) {
		// Deletes rows whose update date is strictly below the cut-off. For example, updateDate
		// 1000 removes a row stamped 999 and keeps one stamped 1000. Rows with a NULL update date
		// never match a < comparison in SQL, so they survive.
		int removed;
		try {
			removed = db().delete(
					tableName,
					KEY_mobileUpdatedDate + "<" + updateDate,
					null);
		} catch (Exception error) {
			Log.d(TAG, error.toString());
			removed = 0;
		}
		return removed;
	}

	/**
	 * Sets the read flag of one row, found by _id, to 1 or 0. The result is the number of rows
	 * changed, or 0 on an exception.
	 */
	public int updateRowAsRead(long rowId, boolean isRead) {
		ContentValues valuesToUpdate = new ContentValues();
		valuesToUpdate.put(KEY_read, isRead ? 1 : 0);
		int count;
		try {
			count = db().update(tableName, valuesToUpdate,
					KEY_ROW_ID + "=" + rowId, null);
		} catch (Exception error) {
			Log.d(TAG, error.toString());
			count = 0;
		}

		return count;
	}

	/**
	 * Same pattern as updateRowAsRead, for the liked-by-user flag. The like counter is not touched
	 * here and is changed only by updateRowLikeCount.
	 */
	public int updateRowAsLikedByUser(long rowId, boolean likedByUser) {
		ContentValues valuesToUpdate = new ContentValues();
		valuesToUpdate.put(KEY_likedByUser, likedByUser ? 1 : 0);
		int count;
		try {
			count = db().update(tableName, valuesToUpdate,
					KEY_ROW_ID + "=" + rowId, null);
		} catch (Exception error) {
			Log.d(TAG, error.toString());
			count = 0;
		}

		return count;
	}

	/**
	 * The parameter count first carries the new like total. It is then overwritten with the number
	 * of rows changed, so the caller gets 1 or 0 back, not the like total.
	 */
	public int updateRowLikeCount(long rowId, int count) {
		ContentValues valuesToUpdate = new ContentValues();
		valuesToUpdate.put(KEY_likeCounter, count);

		try {
			count = db().update(tableName, valuesToUpdate,
					KEY_ROW_ID + "=" + rowId, null);
		} catch (Exception error) {
			Log.d(TAG, error.toString());
			count = 0;
		}

		return count;
	}

	/**
	 * Works like updateRowLikeCount for the comment counter. The returned value is likewise the
	 * number of rows changed, not the comment count.
	 */
	public int updateRowCommentCount(long rowId, int count) {
		ContentValues valuesToUpdate = new ContentValues();
		valuesToUpdate.put(KEY_numberOfComments, count);

		try {
			count = db().update(tableName, valuesToUpdate,
					KEY_ROW_ID + "=" + rowId, null);
		} catch (Exception error) {
			Log.d(TAG, error.toString());
			count = 0;
		}

		return count;
	}

	/**
	 * Sets the favorite flag of one row, found by _id. The favorite row count and the
	 * favorites-only list read this flag as 1.
	 */
	public int updateRowIsFavorite(long rowId, boolean isFavorite) {
		ContentValues valuesToUpdate = new ContentValues();
		valuesToUpdate.put(KEY_isFavorite, isFavorite ? 1 : 0);

		try {
			return db().update(tableName, valuesToUpdate,
					KEY_ROW_ID + "=" + rowId, null);
		} catch (Exception error) {
			Log.d(TAG, error.toString());
			return 0;
		}
	}

	/**
	 * Sets read to 1 on every row of tableName and returns the number of rows changed. An
	 * exception leaves the count at 0 and is not logged.
	 */
	public int markAllRowsRead() {
		ContentValues valuesToUpdate = new ContentValues();
		valuesToUpdate.put(KEY_read, 1);
		int count = 0;
		try {
			count = db().update(tableName, valuesToUpdate, null, null);
		} catch (Exception error) {

		}
		return count;
	}

	/**
	 * Rewrites a row found by its server sighting id, not by _id. Every row that shares that id is
	 * changed. The read flag and the row's _id stay as they are. Like addRow, it needs a non-null
	 * likes object. It returns the number of rows changed, or 0 on an exception.
	 */
	public int updateRow(long sightingId, SightingModel sighting) {
		ContentValues itemValues = new ContentValues();
		// Sighting details
		itemValues.put(KEY_edit, sighting.isEdit());
		itemValues.put(KEY_additionalInfo, sighting.getAdditionalInfo());
		if (sighting.getMobileCreatedDate() != null)
			itemValues.put(KEY_mobileCreatedDate, sighting
					.getMobileCreatedDate().getUnixTime());
		if (sighting.getMobileUpdatedDate() != null)
			itemValues.put(KEY_mobileUpdatedDate, sighting
					.getMobileUpdatedDate().getUnixTime());
		if (sighting.getMobileReportedDate() != null)
			itemValues.put(KEY_mobileReportedDate, sighting
					.getMobileReportedDate().getUnixTime());

		itemValues.put(KEY_country, sighting.getCountry());
		itemValues.put(KEY_region, sighting.getRegion());
		itemValues.put(KEY_sites, MyUtils.createDBString(sighting.getSites()));
		itemValues.put(KEY_location, sighting.getLocation());
		itemValues.put(KEY_latitude, sighting.getLatitude());
		itemValues.put(KEY_longitude, sighting.getLongitude());
		// As in addRow, only the first custom region is stored. A null or empty array keeps the
		// stored custom-region columns unchanged.
		SingthingCustomRegionsModel customRegions[] = sighting
				.getCustomRegions();

		if (customRegions != null && customRegions.length > 0) {
			itemValues.put(KEY_customRegion_name, customRegions[0].getName());
			itemValues.put(KEY_customRegion_value,
					MyUtils.createDBString(customRegions[0].getRegions()));
		}

		itemValues.put(KEY_subRegion, sighting.getSubRegion());
		itemValues.put(KEY_circumstance, sighting.getCircumstance());
		itemValues.put(KEY_condition, sighting.getCondition());
		itemValues.put(KEY_costume, sighting.getCostume());
		itemValues.put(KEY_quantity, sighting.getQuantity());
		itemValues.put(KEY_trustworthy, sighting.getTrustworthy());

		SightingBirdModel birdDetails = sighting.getBird();
		if (birdDetails != null) {
			itemValues.put(KEY_birdId, birdDetails.getId());
			itemValues.put(KEY_birdInternationalName,
					birdDetails.getInternationalName());
			itemValues.put(KEY_birdName, birdDetails.getName());
			itemValues.put(KEY_birdRarityDesc, birdDetails.getRarityDesc());
			itemValues.put(KEY_birdRarityName, birdDetails.getRarityName());
			itemValues.put(KEY_birdRarityWeight, birdDetails.getRarityWeight());
		}

		SightingUserModel reporterDetails = sighting.getReporter();
		if (reporterDetails != null) {
			itemValues.put(KEY_reporterClub, reporterDetails.getClub());
			itemValues.put(KEY_reporterEmail, reporterDetails.getEmail());
			itemValues.put(KEY_reporterId, reporterDetails.getId());
			itemValues.put(KEY_reporterName, reporterDetails.getName());
			itemValues.put(KEY_reporterPhone, reporterDetails.getPhoneNumber());
		}

		itemValues.put(KEY_positionSelection, sighting.getPositionSelection());
		itemValues.put(KEY_positionRadius, sighting.getPositionRadius());
		itemValues.put(KEY_regions, MyUtils.createDBString(sighting
				.getRegions()));

		itemValues.put(KEY_hasImages, sighting.isHasImages());
		itemValues.put(KEY_images, new Gson().toJson(sighting.getImages()));

		itemValues.put(KEY_hasSounds, sighting.isHasSound());
		itemValues.put(KEY_sounds, new Gson().toJson(sighting.getSound()));

		itemValues.put(KEY_likedByUser, sighting.getLikes().isLikedByUser());
		itemValues.put(KEY_likeCounter, sighting.getLikes().getCount());
		itemValues.put(KEY_numberOfComments, sighting.getNumberOfComments());
		itemValues.put(KEY_isFavorite, sighting.isFavorite());

		int count = 0;
		try {
			// The where clause is built from the numeric id, so sightingId 42 produces
			// "sightingId=42".
			count = db().update(tableName, itemValues,
					KEY_sightId + "=" + sightingId, null);
		} catch (Exception error) {
			Log.d(TAG, error.toString());
		}

		return count;
	}

	/**
	 * True when at least one row of tableName has this server id. The query selects the constant 1
	 * with LIMIT 1, so the cursor holds no more than one row, and the method only checks whether
	 * the cursor is empty.
	 */
	public boolean isSightingExist(long sightingId) {
		Cursor cursor = null;
		boolean exist = false;
		try {

			cursor = db().rawQuery(
					"SELECT 1 FROM " + tableName + " WHERE " + KEY_sightId
							+ "=" + sightingId + " LIMIT 1", null);
			if (cursor != null && cursor.getCount() > 0)
				exist = true;
		} catch (Exception error) {
			Log.d(TAG, error.toString());
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return exist;
	}

	/**
	 * Counts the rows of a list, bounded by update dates depending on the tab
	 * type (0 to 3).
	 * 
	 * @param tabType
	 * @param lastDate
	 * @param beforeDate
	 * @return the number of rows, 0 on failure
	 */
	public long getRowCountOfList(int tabType, long lastDate, long beforeDate) {

		// Builds the count query for the tab type on mobileUpdatedDate. Type 0 counts rows at or
		// after lastDate. Type 1 counts rows from lastDate up to, but not including, beforeDate.
		// Type 2 counts rows before beforeDate, and type 3 counts all rows. For example, type 1
		// with lastDate 1000 and beforeDate 2000 counts rows stamped 1000 to 1999.
		String sql = null;

		switch (tabType) {
		case 0:
			sql = "SELECT COUNT(*) FROM " + tableName + " WHERE "
					+ KEY_mobileUpdatedDate + " >= " + lastDate;
			break;
		case 1:
			sql = "SELECT COUNT(*) FROM " + tableName + " WHERE "
					+ KEY_mobileUpdatedDate + " >= " + lastDate + " AND "
					+ KEY_mobileUpdatedDate + "<" + beforeDate;
			break;
		case 2:
			sql = "SELECT COUNT(*) FROM " + tableName + " WHERE "
					+ KEY_mobileUpdatedDate + "<" + beforeDate;
			break;
		case 3:
			sql = "SELECT COUNT(*) FROM " + tableName;
			break;
		}

		// The statement is compiled outside the try, and it is closed in the finally block whether
		// the query succeeds or fails. simpleQueryForLong reads the single COUNT(*) value.
		SQLiteStatement longCount = db().compileStatement(sql);
		long count = 0;
		try {
			count = longCount.simpleQueryForLong();
		} catch (SQLiteDoneException error) {
			Log.d(TAG, error.toString());
		} catch (Exception error) {
			Log.d(TAG, error.toString());
		} finally {
			longCount.close();
		}

		return count;
	}

	/**
	 * Counts the rows of a list, bounded by update dates depending on the tab
	 * type (0 to 2).
	 * 
	 * @param tabType
	 * @param lastDate
	 * @param beforeDate
	 * @return the number of rows, 0 on failure
	 */
	public long getRowCountOfListByUpdateDate(int tabType, long lastDate,
			long beforeDate) {

		// Same bounds as getRowCountOfList for types 0 to 2, without the all-rows case.
		String sql = null;

		switch (tabType) {
		case 0:
			sql = "SELECT COUNT(*) FROM " + tableName + " WHERE "
					+ KEY_mobileUpdatedDate + " >= " + lastDate;
			break;
		case 1:
			sql = "SELECT COUNT(*) FROM " + tableName + " WHERE "
					+ KEY_mobileUpdatedDate + " >= " + lastDate + " AND "
					+ KEY_mobileUpdatedDate + "<" + beforeDate;
			break;
		case 2:
			sql = "SELECT COUNT(*) FROM " + tableName + " WHERE "
					+ KEY_mobileUpdatedDate + "<" + beforeDate;
			break;
		}

		SQLiteStatement longCount = db().compileStatement(sql);
		long count = 0;
		try {
			count = longCount.simpleQueryForLong();
		} catch (SQLiteDoneException error) {
			Log.d(TAG, error.toString());
		} catch (Exception error) {
			Log.d(TAG, error.toString());
		} finally {
			longCount.close();
		}

		return count;
	}

	/**
	 * Returns the newest update date, for list types 1 and 2 only among rows
	 * older than the given date.
	 * 
	 * @param listType
	 * @param lastUpdatedDate
	 * @return the update date, -1 if none is found
	 */
	public long getUpdateDate(int listType, long lastUpdatedDate) {

		// Type 0 takes the newest update date in the whole table. Types 1 and 2 take the newest
		// date strictly before lastUpdatedDate. For example, with rows stamped 500, 900 and 1200
		// and lastUpdatedDate 1000, types 1 and 2 return 900.
		String sql = null;

		switch (listType) {
		case 0:
			sql = "SELECT " + KEY_mobileUpdatedDate + " FROM " + tableName
					+ " ORDER BY " + KEY_mobileUpdatedDate + " DESC LIMIT 1";
			break;
		case 1:
		case 2:
			sql = "SELECT " + KEY_mobileUpdatedDate + " FROM " + tableName
					+ " WHERE " + KEY_mobileUpdatedDate + "<" + lastUpdatedDate
					+ " ORDER BY " + KEY_mobileUpdatedDate + " DESC LIMIT 1";
			break;
		}

		SQLiteStatement longCount = db().compileStatement(sql);
		long updateDate = -1;
		try {
			// An empty result makes simpleQueryForLong throw SQLiteDoneException. That exception
			// is caught, so updateDate keeps its -1 default.
			updateDate = longCount.simpleQueryForLong();
		} catch (SQLiteDoneException error) {
			Log.d(TAG, error.toString());
		} catch (Exception error) {
			Log.d(TAG, error.toString());
		} finally {
			longCount.close();
		}

		return updateDate;
	}

	/**
	 * Returns the oldest update date, for list types 0 and 1 only among rows
	 * newer than the given date.
	 * 
	 * @param listType
	 * @param lastUpdatedDate
	 * @return the update date, -1 if none is found
	 */
	public long getLastItemDate(int listType, long lastUpdatedDate) {

		// Types 0 and 1 take the oldest date strictly after lastUpdatedDate, and type 2 takes the
		// oldest date in the table. For example, with rows stamped 500, 900 and 1200 and
		// lastUpdatedDate 900, types 0 and 1 return 1200.
		String sql = null;
		switch (listType) {
		case 0:
		case 1:
			sql = "SELECT " + KEY_mobileUpdatedDate + " FROM " + tableName
					+ " WHERE " + KEY_mobileUpdatedDate + ">" + lastUpdatedDate
					+ " ORDER BY " + KEY_mobileUpdatedDate + " ASC LIMIT 1";
			break;
		case 2:
			sql = "SELECT " + KEY_mobileUpdatedDate + " FROM " + tableName
					+ " ORDER BY " + KEY_mobileUpdatedDate + " ASC LIMIT 1";
			break;
		}

		SQLiteStatement longCount = db().compileStatement(sql);
		long updateDate = -1;
		try {
			updateDate = longCount.simpleQueryForLong();
		} catch (SQLiteDoneException error) {
			Log.d(TAG, error.toString());
		} catch (Exception error) {
			Log.d(TAG, error.toString());
		} finally {
			longCount.close();
		}

		return updateDate;
	}

	/**
	 * Builds a full MySightingModel from the row under the cursor. It returns null for a null
	 * cursor or one past its last row. The cursor must hold every column, as a query with a null
	 * projection gives, because each column is looked up by name.
	 */
	private MySightingModel createSightingFromCursor(Cursor cursor) {
		if (cursor == null || cursor.isAfterLast())
			return null;

		MySightingModel mySightingModel = new MySightingModel();
		// The wrapper holds the local _id and the read flag. The server sighting fields go into
		// the nested SightingModel.
		mySightingModel.setRowId(cursor.getInt(cursor
				.getColumnIndex(KEY_ROW_ID)));
		mySightingModel.setRead(cursor.getInt(cursor.getColumnIndex(KEY_read)) > 0);

		SightingModel sightingModel = new SightingModel();
		sightingModel.setId(cursor.getInt(cursor.getColumnIndex(KEY_sightId)));

		// Sighting details
		sightingModel.setEdit(cursor.getInt(cursor.getColumnIndex(KEY_edit)) > 0);
		sightingModel.setAdditionalInfo(cursor.getString(cursor
				.getColumnIndex(KEY_additionalInfo)));
		// Each stored unix time is turned back into a local date-time through DateTimeModel. The
		// reverse of the getUnixTime call used when writing.
		sightingModel.setMobileCreatedDate(new DateTimeModel(cursor
				.getLong(cursor.getColumnIndex(KEY_mobileCreatedDate)))
				.getLocalDateTime());
		sightingModel.setMobileReportedDate(new DateTimeModel(cursor
				.getLong(cursor.getColumnIndex(KEY_mobileReportedDate)))
				.getLocalDateTime());
		sightingModel.setMobileUpdatedDate(new DateTimeModel(cursor
				.getLong(cursor.getColumnIndex(KEY_mobileUpdatedDate)))
				.getLocalDateTime());

		sightingModel.setCountry(cursor.getString(cursor
				.getColumnIndex(KEY_country)));
		sightingModel.setRegion(cursor.getString(cursor
				.getColumnIndex(KEY_region)));
		sightingModel.setSites(MyUtils.getDBString(cursor.getString(cursor
				.getColumnIndex(KEY_sites))));
		sightingModel.setLocation(cursor.getString(cursor
				.getColumnIndex(KEY_location)));
		sightingModel.setLatitude(cursor.getDouble(cursor
				.getColumnIndex(KEY_latitude)));
		sightingModel.setLongitude(cursor.getDouble(cursor
				.getColumnIndex(KEY_longitude)));
		// Rebuilds one custom region. Its name comes from one column, and the value column is set,
		// unsplit, as the only element of its region array.
		SingthingCustomRegionsModel[] customRegions = new SingthingCustomRegionsModel[1];
		SingthingCustomRegionsModel customRegion = new SingthingCustomRegionsModel();
		customRegion.setName(cursor.getString(cursor
				.getColumnIndex(KEY_customRegion_name)));
		String[] value = new String[1];
		value[0] = cursor.getString(cursor
				.getColumnIndex(KEY_customRegion_value));
		customRegion.setRegions(value);
		customRegions[0] = customRegion;
		sightingModel.setCustomRegions(customRegions);
		sightingModel.setSubRegion(cursor.getString(cursor
				.getColumnIndex(KEY_subRegion)));
		sightingModel.setCircumstance(cursor.getInt(cursor
				.getColumnIndex(KEY_circumstance)));
		sightingModel.setCondition(cursor.getInt(cursor
				.getColumnIndex(KEY_condition)));
		sightingModel.setCostume(cursor.getInt(cursor
				.getColumnIndex(KEY_costume)));
		sightingModel.setQuantity(cursor.getInt(cursor
				.getColumnIndex(KEY_quantity)));
		sightingModel.setTrustworthy(cursor.getInt(cursor
				.getColumnIndex(KEY_trustworthy)));

		SightingUserModel reporterDetails = new SightingUserModel();
		reporterDetails.setClub(cursor.getString(cursor
				.getColumnIndex(KEY_reporterClub)));
		reporterDetails.setEmail(cursor.getString(cursor
				.getColumnIndex(KEY_reporterEmail)));
		reporterDetails.setId(cursor.getInt(cursor
				.getColumnIndex(KEY_reporterId)));
		reporterDetails.setName(cursor.getString(cursor
				.getColumnIndex(KEY_reporterName)));
		reporterDetails.setPhoneNumber(cursor.getString(cursor
				.getColumnIndex(KEY_reporterPhone)));
		sightingModel.setReporter(reporterDetails);

		// Bird Details
		SightingBirdModel birdDetails = new SightingBirdModel();
		birdDetails.setId(cursor.getInt(cursor.getColumnIndex(KEY_birdId)));
		birdDetails.setInternationalName(cursor.getString(cursor
				.getColumnIndex(KEY_birdInternationalName)));
		birdDetails.setName(cursor.getString(cursor
				.getColumnIndex(KEY_birdName)));
		birdDetails.setRarityDesc(cursor.getString(cursor
				.getColumnIndex(KEY_birdRarityDesc)));
		birdDetails.setRarityName(cursor.getString(cursor
				.getColumnIndex(KEY_birdRarityName)));
		birdDetails.setRarityWeight(cursor.getInt(cursor
				.getColumnIndex(KEY_birdRarityWeight)));
		sightingModel.setBird(birdDetails);

		sightingModel.setPositionSelection(cursor.getInt(cursor
				.getColumnIndex(KEY_positionSelection)));
		sightingModel.setPositionRadius(cursor.getInt(cursor
				.getColumnIndex(KEY_positionRadius)));
		sightingModel.setRegions(MyUtils.getDBString(cursor.getString(cursor
				.getColumnIndex(KEY_regions))));

		// The has-flags count as true only when the stored value is exactly 1, which is what
		// ContentValues writes for true.
		sightingModel.setHasImages(cursor.getInt(cursor
				.getColumnIndex(KEY_hasImages)) == 1 ? true : false);
		// TypeToken supplies the array type that Gson needs to parse the stored JSON back into
		// model objects. For the text "null", Gson gives null.
		Type listType = new TypeToken<SightingImageModel[]>() {
		}.getType();
		sightingModel.setImages(new Gson().fromJson(
				cursor.getString(cursor.getColumnIndex(KEY_images)), listType));

		sightingModel.setHasSound(cursor.getInt(cursor
				.getColumnIndex(KEY_hasSounds)) == 1 ? true : false);
		Type listType2 = new TypeToken<SightingSoundModel[]>() {
		}.getType();
		sightingModel.setSound(new Gson().fromJson(
				cursor.getString(cursor.getColumnIndex(KEY_sounds)), listType2));

		// LikesModel takes the counter first and then the liked flag, the reverse of the order in
		// which addRow reads them.
		sightingModel.setLikes(new LikesModel(cursor.getInt(cursor
				.getColumnIndex(KEY_likeCounter)), cursor.getInt(cursor
				.getColumnIndex(KEY_likedByUser)) == 1 ? true : false));
		sightingModel.setNumberOfComments(cursor.getInt(cursor
				.getColumnIndex(KEY_numberOfComments)));
		sightingModel.setFavorite(cursor.getInt(cursor
				.getColumnIndex(KEY_isFavorite)) == 1 ? true : false);

		mySightingModel.setBirdSighting(sightingModel);

		return mySightingModel;
	}

	/**
	 * Returns a single row.
	 * 
	 * @param rowId
	 * @return the row, or null if it is not found
	 */
	public MySightingModel getSingleRow(long rowId) {
		// Reads the row with the given _id from tableName. The loop keeps the last row it reaches;
		// since _id picks at most one row, that is the only row. An empty result skips the loop
		// body, so null is returned.
		Cursor cursor = null;
		MySightingModel item = null;

		try {
			cursor = db().query(tableName, null, KEY_ROW_ID + " = " + rowId,
					null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();

				while (!cursor.isAfterLast()) {

					item = createSightingFromCursor(cursor);
					cursor.moveToNext();
				}
			}
		} catch (SQLException error) {
			Log.d(TAG, error.toString());
		} catch (Exception error) {
			Log.d(TAG, error.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return item;
	}

	/**
	 * Returns the _id of the row that has this server id and is marked favorite, or -1 when there
	 * is none. If several rows match, simpleQueryForLong takes the first one returned.
	 */
	public int getRowIdForFavoriteBySightingModel(SightingModel sighting) {
		int rowId = -1;
		String sql = "SELECT " + KEY_ROW_ID + " FROM " + tableName + " WHERE "
				+ KEY_sightId + " = " + sighting.getId() + " AND " + KEY_isFavorite
				+ "=1";

		SQLiteStatement longCount = db().compileStatement(sql);
		try {
			// The row id is read as a long and narrowed to int for the return type.
			rowId = (int) longCount.simpleQueryForLong();
		} catch (SQLException error) {
			Log.d(TAG, error.toString());
		} catch (Exception error) {
			Log.d(TAG, error.toString());
		} finally {
			longCount.close();
		}

		return rowId;
	}

	/**
	 * Returns the row id at the given position of a list, depending on the
	 * list type (0 to 3).
	 * 
	 * @param listType
	 * @param position
	 * @param lastUpdatedDate
	 * @param beforeDate
	 * @return the row id, -1 if none is found
	 */
	public long getSightingDetailRowId(int listType, int position,
			long lastUpdatedDate, long beforeDate) {

		// Applies the same bounds as getRowCountOfList, sorted newest first, and skips position
		// rows with OFFSET. Positions 0 to count-1 therefore map to rows in list order. For
		// example, type 0 with position 3 returns the _id of the fourth-newest row at or after
		// lastUpdatedDate.
		String sql = null;
		switch (listType) {
		case 0:
			sql = "SELECT " + KEY_ROW_ID + " FROM " + tableName + " WHERE "
					+ KEY_mobileUpdatedDate + " >= " + lastUpdatedDate
					+ " ORDER BY " + KEY_mobileUpdatedDate + " DESC "
					+ " LIMIT 1 " + "OFFSET " + position;
			break;
		case 1:
			sql = "SELECT " + KEY_ROW_ID + " FROM " + tableName + " WHERE "
					+ KEY_mobileUpdatedDate + " >= " + lastUpdatedDate + " AND "
					+ KEY_mobileUpdatedDate + "<" + beforeDate + " ORDER BY "
					+ KEY_mobileUpdatedDate + " DESC " + " LIMIT 1 " + "OFFSET "
					+ position;
			break;
		case 2:
			sql = "SELECT " + KEY_ROW_ID + " FROM " + tableName + " WHERE "
					+ KEY_mobileUpdatedDate + "<" + beforeDate + " ORDER BY "
					+ KEY_mobileUpdatedDate + " DESC " + " LIMIT 1 " + "OFFSET "
					+ position;
			break;
		case 3:
			// For type 3 the query has no ORDER BY and no OFFSET. The position is not used, and
			// simpleQueryForLong returns the _id of the first row SQLite yields.
			sql = "SELECT " + KEY_ROW_ID + " FROM " + tableName;
			break;
		}

		SQLiteStatement longCount = db().compileStatement(sql);
		long id = -1;
		try {
			id = longCount.simpleQueryForLong();
		} catch (SQLException error) {
			Log.d(TAG, error.toString());
		} catch (Exception error) {
			Log.d(TAG, error.toString());
		} finally {
			longCount.close();
		}

		return id;

	}

	/**
	 * Returns a single row of the draft table.
	 * 
	 * @param rowId
	 * @return the row, or null if it is not found
	 */
	public MySightingModel getSingleDraftRow(long rowId) {
		// Reads the draft with this _id. It fills only the columns that addRowDraft writes, so the
		// read flag, update date, custom region, sub-region, likes, comments and favorite are left
		// at the model's defaults. It returns null when no draft matches or an error occurs.
		Cursor cursor = null;
		MySightingModel item = null;

		try {

			cursor = db().query(SightingTableManager.TABLE_SIGHTING_DRAFT, null,
					KEY_ROW_ID + " = " + rowId, null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();

				while (!cursor.isAfterLast()) {

					item = new MySightingModel();
					item.setRowId(cursor.getInt(cursor
							.getColumnIndex(KEY_ROW_ID)));

					SightingModel sightingModel = new SightingModel();
					sightingModel.setId(cursor.getInt(cursor
							.getColumnIndex(KEY_sightId)));

					// Sighting details
					sightingModel.setEdit(cursor.getInt(cursor
							.getColumnIndex(KEY_edit)) > 0);
					sightingModel.setAdditionalInfo(cursor.getString(cursor
							.getColumnIndex(KEY_additionalInfo)));
					// Only the created and reported dates are read back here, and the update date
					// is left unset.
					sightingModel.setMobileCreatedDate(new DateTimeModel(cursor
							.getLong(cursor
									.getColumnIndex(KEY_mobileCreatedDate)))
							.getLocalDateTime());
					sightingModel.setMobileReportedDate(new DateTimeModel(cursor
							.getLong(cursor
									.getColumnIndex(KEY_mobileReportedDate)))
							.getLocalDateTime());

					sightingModel.setCountry(cursor.getString(cursor
							.getColumnIndex(KEY_country)));
					sightingModel.setRegion(cursor.getString(cursor
							.getColumnIndex(KEY_region)));
					sightingModel.setSites(MyUtils.getDBString(
							cursor.getString(cursor.getColumnIndex(KEY_sites)))
							);
					sightingModel.setLocation(cursor.getString(cursor
							.getColumnIndex(KEY_location)));
					sightingModel.setLatitude(cursor.getDouble(cursor
							.getColumnIndex(KEY_latitude)));
					sightingModel.setLongitude(cursor.getDouble(cursor
							.getColumnIndex(KEY_longitude)));
					sightingModel.setCircumstance(cursor.getInt(cursor
							.getColumnIndex(KEY_circumstance)));
					sightingModel.setCondition(cursor.getInt(cursor
							.getColumnIndex(KEY_condition)));
					sightingModel.setCostume(cursor.getInt(cursor
							.getColumnIndex(KEY_costume)));
					sightingModel.setQuantity(cursor.getInt(cursor
							.getColumnIndex(KEY_quantity)));
					sightingModel.setTrustworthy(cursor.getInt(cursor
							.getColumnIndex(KEY_trustworthy)));

					SightingUserModel reporterDetails = new SightingUserModel();
					reporterDetails.setClub(cursor.getString(cursor
							.getColumnIndex(KEY_reporterClub)));
					reporterDetails.setEmail(cursor.getString(cursor
							.getColumnIndex(KEY_reporterEmail)));
					reporterDetails.setId(cursor.getInt(cursor
							.getColumnIndex(KEY_reporterId)));
					reporterDetails.setName(cursor.getString(cursor
							.getColumnIndex(KEY_reporterName)));
					reporterDetails.setPhoneNumber(cursor.getString(cursor
							.getColumnIndex(KEY_reporterPhone)));
					sightingModel.setReporter(reporterDetails);

					// Bird Details
					SightingBirdModel birdDetails = new SightingBirdModel();
					birdDetails.setId(cursor.getInt(cursor
							.getColumnIndex(KEY_birdId)));
					birdDetails.setInternationalName(cursor.getString(cursor
							.getColumnIndex(KEY_birdInternationalName)));
					birdDetails.setName(cursor.getString(cursor
							.getColumnIndex(KEY_birdName)));
					birdDetails.setRarityDesc(cursor.getString(cursor
							.getColumnIndex(KEY_birdRarityDesc)));
					birdDetails.setRarityName(cursor.getString(cursor
							.getColumnIndex(KEY_birdRarityName)));
					birdDetails.setRarityWeight(cursor.getInt(cursor
							.getColumnIndex(KEY_birdRarityWeight)));
					sightingModel.setBird(birdDetails);

					sightingModel.setPositionSelection(cursor.getInt(cursor
							.getColumnIndex(KEY_positionSelection)));
					sightingModel.setPositionRadius(cursor.getInt(cursor
							.getColumnIndex(KEY_positionRadius)));
					sightingModel.setRegions(MyUtils.getDBString(cursor
							.getString(cursor.getColumnIndex(KEY_regions))));

					sightingModel.setHasImages(cursor.getInt(cursor
							.getColumnIndex(KEY_hasImages)) == 1 ? true : false);
					Type listType = new TypeToken<SightingImageModel[]>() {
					}.getType();
					sightingModel.setImages(new Gson()
							.fromJson(
									cursor.getString(cursor
											.getColumnIndex(KEY_images)),
									listType));

					sightingModel.setHasSound(cursor.getInt(cursor
							.getColumnIndex(KEY_hasSounds)) == 1 ? true : false);
					Type listType2 = new TypeToken<SightingSoundModel[]>() {
					}.getType();
					sightingModel.setSound(new Gson()
							.fromJson(
									cursor.getString(cursor
											.getColumnIndex(KEY_sounds)),
									listType2));

					item.setBirdSighting(sightingModel);
					cursor.moveToNext();
				}
			}
		} catch (SQLException error) {
			Log.d(TAG, error.toString());
		} catch (Exception error) {
			Log.d(TAG, error.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return item;
	}

	/**
	 * Returns lite rows whose update date is at or after beforeDate and strictly before lastDate,
	 * newest first. The bounds are the reverse of the count queries' parameter roles. For example,
	 * lastDate 2000 and beforeDate 1000 return rows stamped 1000 to 1999.
	 */
	public ArrayList<MySightingModel> getAllLiteSightingRows(long lastDate,
			long beforeDate) {
		Cursor cursor = null;
		ArrayList<MySightingModel> itemList = new ArrayList<MySightingModel>();

		try {
			cursor = db().query(
					tableName,
					PROJECTION_SIGHTING_LITE,
					KEY_mobileUpdatedDate + " < " + lastDate + " AND "
							+ KEY_mobileUpdatedDate + " >= " + beforeDate,
					null, null, null, KEY_mobileUpdatedDate + " DESC", null);
			if (cursor != null) {
				cursor.moveToFirst();

				while (!cursor.isAfterLast()) {

					MySightingModel item = new MySightingModel();
					item.setRowId(cursor.getInt(cursor
							.getColumnIndex(KEY_ROW_ID)));
					// Only projection columns are read. The bird gets its names and rarity name,
					// and the reporter gets only club and name.
					item.setRead(cursor.getInt(cursor
							.getColumnIndex(KEY_read)) > 0);

					SightingModel sightingModel = new SightingModel();
					sightingModel.setId(cursor.getInt(cursor
							.getColumnIndex(KEY_sightId)));

					sightingModel
							.setMobileReportedDate(new DateTimeModel(cursor
									.getLong(cursor
											.getColumnIndex(KEY_mobileReportedDate)))
									.getLocalDateTime());
					sightingModel
							.setMobileUpdatedDate(new DateTimeModel(cursor
									.getLong(cursor
											.getColumnIndex(KEY_mobileUpdatedDate)))
									.getLocalDateTime());

					sightingModel.setCountry(cursor.getString(cursor
							.getColumnIndex(KEY_country)));
					sightingModel.setRegion(cursor.getString(cursor
							.getColumnIndex(KEY_region)));
					sightingModel.setSubRegion(cursor.getString(cursor
							.getColumnIndex(KEY_subRegion)));
					sightingModel.setCircumstance(cursor.getInt(cursor
							.getColumnIndex(KEY_circumstance)));
					sightingModel.setTrustworthy(cursor.getInt(cursor
							.getColumnIndex(KEY_trustworthy)));

					SightingUserModel reporterDetails = new SightingUserModel();
					reporterDetails.setClub(cursor.getString(cursor
							.getColumnIndex(KEY_reporterClub)));
					reporterDetails.setName(cursor.getString(cursor
							.getColumnIndex(KEY_reporterName)));
					sightingModel.setReporter(reporterDetails);

					// Bird Details
					SightingBirdModel birdDetails = new SightingBirdModel();
					birdDetails
							.setInternationalName(cursor.getString(cursor
									.getColumnIndex(KEY_birdInternationalName)));
					birdDetails.setName(cursor.getString(cursor
							.getColumnIndex(KEY_birdName)));
					birdDetails.setRarityName(cursor.getString(cursor
							.getColumnIndex(KEY_birdRarityName)));

					sightingModel.setHasImages(cursor.getInt(cursor
							.getColumnIndex(KEY_hasImages)) == 1 ? true : false);
					sightingModel.setHasSound(cursor.getInt(cursor
							.getColumnIndex(KEY_hasSounds)) == 1 ? true : false);

					sightingModel.setLikes(new LikesModel(cursor.getInt(cursor
							.getColumnIndex(KEY_likeCounter)), cursor
							.getInt(cursor.getColumnIndex(KEY_likedByUser)) == 1 ? true
							: false));
					// getColumnIndexOrThrow makes a missing comment column fail at once with an
					// exception. The catch below turns that into a shorter or empty list.
					sightingModel
							.setNumberOfComments(cursor.getInt(cursor
									.getColumnIndexOrThrow(KEY_numberOfComments)));
					sightingModel.setFavorite(cursor.getInt(cursor
							.getColumnIndex(KEY_isFavorite)) == 1 ? true
							: false);

					// Add the bird details into the sighting
					sightingModel.setBird(birdDetails);

					item.setBirdSighting(sightingModel);
					itemList.add(item);

					cursor.moveToNext();
				}
			}
		} catch (SQLException error) {
			Log.d(TAG, error.toString());
		} catch (Exception error) {
			Log.d(TAG, error.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return itemList;
	}

	/**
	 * Returns every lite row, not just favorites.
	 */
	public ArrayList<MySightingModel> getAllLiteMySightingRows() {
		return getAllLiteMySightingRows(false);
	}

	/**
	 * Reads lite rows from tableName, newest first. With favoritesOnly, the rows are limited to
	 * those whose favorite flag is 1. The result has no date bounds and no paging.
	 */
	public ArrayList<MySightingModel> getAllLiteMySightingRows(
			boolean favoritesOnly) {
		Cursor cursor = null;
		ArrayList<MySightingModel> itemList = new ArrayList<MySightingModel>();

		try {
			cursor = favoritesOnly ? db().query(tableName,
					PROJECTION_SIGHTING_LITE, KEY_isFavorite + " = 1", null,
					null, null, KEY_mobileUpdatedDate + " DESC") : db().query(
					tableName, PROJECTION_SIGHTING_LITE, null, null, null,
					null, KEY_mobileUpdatedDate + " DESC");
			if (cursor != null) {
				cursor.moveToFirst();

				while (!cursor.isAfterLast()) {

					MySightingModel item = new MySightingModel();
					item.setRowId(cursor.getInt(cursor
							.getColumnIndex(KEY_ROW_ID)));
					// Every row in this list is marked read, whatever its stored read flag holds.
					item.setRead(true);

					SightingModel sightingModel = new SightingModel();
					sightingModel.setId(cursor.getInt(cursor
							.getColumnIndex(KEY_sightId)));

					sightingModel
							.setMobileReportedDate(new DateTimeModel(cursor
									.getLong(cursor
											.getColumnIndex(KEY_mobileReportedDate)))
									.getLocalDateTime());
					sightingModel
							.setMobileUpdatedDate(new DateTimeModel(cursor
									.getLong(cursor
											.getColumnIndex(KEY_mobileUpdatedDate)))
									.getLocalDateTime());

					sightingModel.setCountry(cursor.getString(cursor
							.getColumnIndex(KEY_country)));
					sightingModel.setRegion(cursor.getString(cursor
							.getColumnIndex(KEY_region)));
					sightingModel.setSubRegion(cursor.getString(cursor
							.getColumnIndex(KEY_subRegion)));
					sightingModel.setCircumstance(cursor.getInt(cursor
							.getColumnIndex(KEY_circumstance)));
					sightingModel.setTrustworthy(cursor.getInt(cursor
							.getColumnIndex(KEY_trustworthy)));

					SightingUserModel reporterDetails = new SightingUserModel();
					reporterDetails.setClub(cursor.getString(cursor
							.getColumnIndex(KEY_reporterClub)));
					reporterDetails.setName(cursor.getString(cursor
							.getColumnIndex(KEY_reporterName)));
					sightingModel.setReporter(reporterDetails);

					// Bird Details
					SightingBirdModel birdDetails = new SightingBirdModel();
					birdDetails
							.setInternationalName(cursor.getString(cursor
									.getColumnIndex(KEY_birdInternationalName)));
					birdDetails.setName(cursor.getString(cursor
							.getColumnIndex(KEY_birdName)));
					birdDetails.setRarityName(cursor.getString(cursor
							.getColumnIndex(KEY_birdRarityName)));

					sightingModel.setHasImages(cursor.getInt(cursor
							.getColumnIndex(KEY_hasImages)) == 1 ? true : false);
					sightingModel.setHasSound(cursor.getInt(cursor
							.getColumnIndex(KEY_hasSounds)) == 1 ? true : false);

					sightingModel.setLikes(new LikesModel(cursor.getInt(cursor
							.getColumnIndex(KEY_likeCounter)), cursor
							.getInt(cursor.getColumnIndex(KEY_likedByUser)) == 1 ? true
							: false));
					sightingModel
							.setNumberOfComments(cursor.getInt(cursor
									.getColumnIndexOrThrow(KEY_numberOfComments)));
					sightingModel.setFavorite(cursor.getInt(cursor
							.getColumnIndex(KEY_isFavorite)) == 1 ? true
							: false);

					// Add the bird details into the sighting
					sightingModel.setBird(birdDetails);

					item.setBirdSighting(sightingModel);
					itemList.add(item);

					cursor.moveToNext();
				}
			}
		} catch (SQLException error) {
			Log.d(TAG, error.toString());
		} catch (Exception error) {
			Log.d(TAG, error.toString());
		} finally {
			// The isClosed check is there so close is called only on a cursor that is still open.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return itemList;

	}

	/**
	 * Counts the rows of the table that match the given clause.
	 * 
	 * @param whereStatement
	 *            - appended to the query, may be empty
	 * @return the number of rows, 0 on failure
	 */
	public long getRowCount(String whereStatement) {

		// The clause is appended raw after the table name, so it must be empty or begin with
		// WHERE. For example, " WHERE isFavorite = 1" gives "SELECT COUNT(*) FROM sighting  WHERE
		// isFavorite = 1".
		String sql = "SELECT COUNT(*) FROM " + tableName + " " + whereStatement;
		SQLiteStatement longCount = db().compileStatement(sql);
		long count = 0;
		try {
			count = longCount.simpleQueryForLong();
		} catch (SQLiteDoneException error) {
			Log.d(TAG, error.toString());
		} catch (Exception error) {
			Log.d(TAG, error.toString());
		} finally {
			longCount.close();
		}

		return count;
	}

	/**
	 * Counts all rows of the table.
	 * 
	 * @return the number of rows, 0 on failure
	 */
	public long getRowCount() {
		// An empty clause counts every row of tableName.
		return getRowCount("");
	}

	/**
	 * Counts the favorite rows of the table.
	 * 
	 * @return the number of rows, 0 on failure
	 */
	public long getFavortieRowCount() {
		// Counts rows whose favorite flag is stored as 1, the value updateRowIsFavorite writes for
		// true.
		return getRowCount(" WHERE " + KEY_isFavorite + " = 1");
	}

	/**
	 * Returns the images of a sighting as models.
	 * 
	 * @param id
	 * @return
	 */
	public SightingImageModel[] getSightingImagesAsModel(int id) {

		// Parses the stored JSON into image models. A null string from getSightingImages makes
		// Gson return null, so a sighting without images yields null, not an empty array.
		Gson gson = new Gson();
		String jsonString = getSightingImages(id);
		Type listType = new TypeToken<SightingImageModel[]>() {
		}.getType();
		return gson.fromJson(jsonString, listType);

	}

	/**
	 * Returns the images of a sighting as a JSON string.
	 * 
	 * @param id
	 * @return
	 */
	public String getSightingImages(int id) {
		Cursor cursor = null;
		String data = null;
		String projection[] = { KEY_images };
		try {
			cursor = db().query(tableName, projection,
					KEY_sightId + " = " + id, null, null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
				// On an empty result, moveToFirst fails and getString throws. A stored SQL NULL
				// makes the equals call throw. Both are caught, so the method returns null.
				data = cursor.getString(cursor.getColumnIndex(KEY_images));
				// Gson writes a null array as the text "null". Turning that text back into null
				// gives callers one value for no images.
				if (data.equals("null"))
					data = null;
			}
		} catch (Exception error) {
			Log.d(TAG, error.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return data;

	}

	/**
	 * Works like getSightingImages for the sound JSON. It reads from the first row that has the
	 * server id, and it returns null for a missing row, a SQL NULL, or the stored text "null".
	 */
	public String getSightingSounds(int id) {
		Cursor cursor = null;
		String data = null;
		String projection[] = { KEY_sounds };
		try {
			cursor = db().query(tableName, projection,
					KEY_sightId + " = " + id, null, null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
				data = cursor.getString(cursor.getColumnIndex(KEY_sounds));
				if (data.equals("null"))
					data = null;
			}
		} catch (Exception error) {
			Log.d(TAG, error.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return data;

	}

	/**
	 * Replaces the image JSON of every row that has this server id. It returns true only if at
	 * least one row changed, so an unknown id gives false, not an error. A null array is stored as
	 * the text "null".
	 */
	public boolean saveSightingImages(int id, SightingImageModel[] record) {
		int count = 0;
		try {
			ContentValues itemValues = new ContentValues();
			itemValues.put(KEY_images, new Gson().toJson(record));
			count = db().update(tableName, itemValues,
					KEY_sightId + "=" + id, null);
			if (count > 0)
				return true;
			else
				return false;
		} catch (Exception error) {
			Log.d(TAG, error.toString());
			return false;
		}
	}

	/**
	 * Same as saveSightingImages for the sound JSON. The has-sound flag is not updated here.
	 */
	public boolean saveSightingSound(int id, SightingSoundModel[] sound) {
		int count = 0;
		try {
			ContentValues itemValues = new ContentValues();
			itemValues.put(KEY_sounds, new Gson().toJson(sound));
			count = db().update(tableName, itemValues,
					KEY_sightId + "=" + id, null);
			if (count > 0)
				return true;
			else
				return false;
		} catch (Exception error) {
			Log.d(TAG, error.toString());
			return false;
		}
	}

}
