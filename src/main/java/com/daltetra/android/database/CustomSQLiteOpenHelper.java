/*
 * Creates and upgrades the app's SQLite database. The schema is spelled out here as create
 * statements for messages, three sighting tables, reference data for birds, countries, regions and
 * sites, read markers, comments and an update timestamp. One synchronized singleton is handed to
 * the table managers through DatabaseOperator. Every upgrade drops the listed tables and rebuilds
 * the schema from scratch, so local data is discarded whenever the version changes. Foreign keys
 * are switched on at each writable open, so the cascading deletes declared on region, site and
 * region groups take effect.
 */
package com.daltetra.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * CustomSQLiteOpenHelper is used to create database and tables
 *
 */

public class CustomSQLiteOpenHelper extends SQLiteOpenHelper {

    /**
     * Holds the helper shared by all DatabaseOperator subclasses. It is created on the first
     * request and never cleared here.
     */
    private static CustomSQLiteOpenHelper instance;

    private static final String DB_NAME = "daltetra";
    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade on existing installs, which drops
     * the listed tables and recreates the schema.
     */
    private static final int DB_VERSION = 27;

    /**
     * The read, updatedDate and deleted columns are declared not null, so every insert into
     * adminmessage must supply them.
     */
    private static final String DATABASE_CREATE_ADMINMESSAGE = "create table adminmessage(" +
            "id integer primary key autoincrement not null, " +
            "read integer not null, " +
            "adminMessageId integer, " +
            "adminMessage text, " +
            "adminMessageSender text, " +
            "adminMessageTitle text, " +
            "updatedDate integer not null," +
            "deleted integer not null  " +
            ");";

    /**
     * Shared column list for sighting, mysighting and sighting_draft, so the three tables have the
     * same layout and a change here reaches all of them.
     */
    private static final String SIGHTING_TABLE_COLUMNS = "_id integer primary key autoincrement not null, " +
            "read integer not null, " +
            "sightingId integer, " +
            "edit integer, " +
            "additionalInfo text, " +
            "mobileCreatedDate integer, " +
            "mobileUpdatedDate integer, " +
            "mobileReportedDate integer, " +
            "country text, " +
            "region text, " +
            "sites text, " +
            "location text, " +
            "latitude real, " +
            "longitude real, " +
            "customRegionName text, " +
            "customRegionValue text, " +
            "subRegion text, " +
            "circumstance integer, " +
            "condition integer, " +
            "costume integer, " +
            "quantity integer, " +
            "trustworthy integer, " +
            "reporterClub text, " +
            "reporterEmail text, " +
            "reporterId integer, " +
            "reporterName text, " +
            "reporterPhone text, " +
            "birdId integer, " +
            "birdInternationalName text, " +
            "birdName text, " +
            "birdRarityDesc text, " +
            "birdRarityName text, " +
            "birdRarityWeight integer, " +
            "positionSelection integer," +
            "positionRadius integer," +
            "regions text," +
            "hasImages integer," +
            "images text," +
            "hasSound integer," +
            "sound text," +
            "likedByUser integer," +
            "likeCounter integer," +
            "numberOfComments integer," +
            "isFavorite integer";

    private static final String DATABASE_CREATE_SIGHTING = "create table sighting(" + SIGHTING_TABLE_COLUMNS + " );";

    /**
     * The index statements take table and column names from SightingTableManager constants. Those
     * must match the names in SIGHTING_TABLE_COLUMNS, or onCreate fails.
     */
    private static final String CREATE_INDEX_UPLOADDATE = "CREATE INDEX sighting_index_update_date " + "ON " + SightingTableManager.TABLE_SIGHTING + "(" + SightingTableManager.KEY_mobileUpdatedDate + " DESC" + ")";
    private static final String CREATE_INDEX_UPLOADDATE_MYSIGHT = "CREATE INDEX mysighting_index_update_date " + "ON " + SightingTableManager.TABLE_MYSIGHTING + "(" + SightingTableManager.KEY_mobileUpdatedDate + " DESC" + ")";
    private static final String CREATE_INDEX_REPORTDDATE = "CREATE INDEX sighting_index_report_date " + "ON " + SightingTableManager.TABLE_SIGHTING + "(" + SightingTableManager.KEY_mobileReportedDate + " DESC" + ")";
    private static final String CREATE_INDEX_REPORTDDATE_MYSIGHT = "CREATE INDEX mysighting_index_report_date " + "ON " + SightingTableManager.TABLE_MYSIGHTING + "(" + SightingTableManager.KEY_mobileReportedDate + " DESC" + ")";
    /**
     * Only the sighting table gets an index on the sighting ID. mysighting gets the two date
     * indexes and the draft table gets none.
     */
    private static final String CREATE_INDEX_SIGHTID = "CREATE INDEX sighting_index_sight_id " + "ON " + SightingTableManager.TABLE_SIGHTING + "(" + SightingTableManager.KEY_sightId + " DESC" + ")";

    private static final String DATABASE_CREATE_MYSIGHTING = "create table mysighting(" + SIGHTING_TABLE_COLUMNS + " );";

    private static final String DATABASE_CREATE_DRAFT = "create table sighting_draft(" + SIGHTING_TABLE_COLUMNS + " );";

    private static final String DATABASE_CREATE_BIRD = "create table bird(" +
            "id integer primary key not null, " +
            "name text not null, " +
            "rarityname text not null, " +
            "raritydesc text, " +
            "rarityweight integer, " +
            "internationalname text " +
            ");";

    /**
     * Country is the parent of region and region_groups. With foreign keys on, deleting a country
     * removes the rows that reference it.
     */
    private static final String DATABASE_CREATE_COUNTRY = "create table country(" +
            "id integer primary key not null, " +
            "name text not null, " +
            "countrycode text not null " +
            ");";

    private static final String DATABASE_CREATE_REGION = "create table region(" +
            "id integer primary key not null, " +
            "name text not null, " +
            "regioncode text, " +
            "custom integer not null, " +
            "countryid integer not null, " +
            "regiongroupid integer not null, " +
            "FOREIGN KEY (countryid) REFERENCES country (id) ON DELETE CASCADE " +
            ");";

    /**
     * Sites hang off regions, so a country delete reaches sites in two cascading steps.
     */
    private static final String DATABASE_CREATE_SITE = "create table site(" +
            "id integer primary key not null, " +
            "name text not null, " +
            "latitude text not null, " +
            "longitude text not null, " +
            "country text not null, " +
            "region text not null, " +
            "regionid integer not null, " +
            "FOREIGN KEY (regionid) REFERENCES region (id) ON DELETE CASCADE " +
            ");";

    private static final String DATABASE_CREATE_REGION_GROUPS = "create table region_groups(" +
            "id integer primary key not null, " +
            "name text not null, " +
            "regioncode text, " +
            "custom integer not null, " +
            "countryid integer not null, " +
            "regiongroupid integer not null, " +
            "FOREIGN KEY (countryid) REFERENCES country (id) ON DELETE CASCADE " +
            ");";

    /**
     * The unique ID allows one read marker per ID, so a second insert with the same ID fails
     * unless the caller handles the conflict.
     */
    private static final String DATABASE_CREATE_READ = "create table read(" +
            "id integer unique not null," +
            "updated integer not null," +
            "date integer not null" +
            ");";

    /**
     * The primary key on id is what lets CommentTableManager replace a comment by its ID.
     */
    private static final String DATABASE_CREATE_COMMENTS = "create table comments(" +
            "id integer primary key not null," +
            "sightId integer not null," +
            "username text not null," +
            "text text not null," +
            "date integer not null," +
            "userId integer not null," +
            " currentUser integer not null," +
            "UserClubId integer not null" +
            ");";

    private static final String DATABASE_CREATE_DATAUPDATE = "create table dataUpdate(" +
            "_id integer primary key autoincrement not null, " +
            "lastUpdatedDate integer" +
            ");";

    /**
     * Seeds dataUpdate so the table holds one row right after creation.
     */
    private static final String INIT_DATE = "insert into dataUpdate(lastUpdatedDate) values('2000-01-01 00:00:00.000');";
    private static final String UPDATEDDATE_TABLE_COLUMNS = "_id integer primary key autoincrement not null, " +
            "lastUpdatedDate integer";

    public CustomSQLiteOpenHelper(Context context) {
        // Nothing is opened yet. The file is created or upgraded on the first getWritableDatabase
        // call.
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Synchronized so concurrent first calls cannot build two helpers. The context from the first
     * call is kept and later ones are ignored.
     */
    public static synchronized CustomSQLiteOpenHelper getSQLiteOpenHelperInstance(Context context) {
        if (instance == null)
            instance = new CustomSQLiteOpenHelper(context);
        return instance;
    }

    @Override
    public void onCreate (SQLiteDatabase db) {
        // Each index is created right after its table, because CREATE INDEX fails on a table that
        // does not exist yet.
        db.execSQL(DATABASE_CREATE_ADMINMESSAGE);
        db.execSQL(DATABASE_CREATE_SIGHTING);
        db.execSQL(CREATE_INDEX_UPLOADDATE);
        db.execSQL(CREATE_INDEX_REPORTDDATE);
        db.execSQL(CREATE_INDEX_SIGHTID);
        db.execSQL(DATABASE_CREATE_MYSIGHTING);
        db.execSQL(CREATE_INDEX_UPLOADDATE_MYSIGHT);
        db.execSQL(CREATE_INDEX_REPORTDDATE_MYSIGHT);
        db.execSQL(DATABASE_CREATE_DRAFT);
        db.execSQL(DATABASE_CREATE_BIRD);
        db.execSQL(DATABASE_CREATE_COUNTRY);
        db.execSQL(DATABASE_CREATE_REGION);
        db.execSQL(DATABASE_CREATE_SITE);
        db.execSQL(DATABASE_CREATE_REGION_GROUPS);
        db.execSQL(DATABASE_CREATE_READ);
        db.execSQL(DATABASE_CREATE_COMMENTS);
        db.execSQL(DATABASE_CREATE_DATAUPDATE);
        db.execSQL(INIT_DATE);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Enable foreign key constraints
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Ignores both version numbers. Every upgrade drops these tables, which also drops their
        // indexes, and onCreate then rebuilds the schema and reseeds the update row.
        db.execSQL("DROP TABLE IF EXISTS " + AdminMessageTableManager.TABLE_ADMINMESSAGE);
        db.execSQL("DROP TABLE IF EXISTS " + SightingTableManager.TABLE_SIGHTING);
        db.execSQL("DROP TABLE IF EXISTS " + SightingTableManager.TABLE_MYSIGHTING);
        db.execSQL("DROP TABLE IF EXISTS " + SightingTableManager.TABLE_SIGHTING_DRAFT);
        db.execSQL("DROP TABLE IF EXISTS " + BirdTableManager.TABLE_BIRD);
        db.execSQL("DROP TABLE IF EXISTS " + CountryTableManager.TABLE_COUNTRY);
        db.execSQL("DROP TABLE IF EXISTS " + RegionTableManager.TABLE_REGION);
        db.execSQL("DROP TABLE IF EXISTS " + SiteTableManager.TABLE_SITE);
        db.execSQL("DROP TABLE IF EXISTS " + RegionTableManager.TABLE_REGION_GROUPS);
        db.execSQL("DROP TABLE IF EXISTS " + ReadTableManager.TABLE_READ);
        db.execSQL("DROP TABLE IF EXISTS " + UpdateManager.TABLE_UPDATE);
        db.execSQL("DROP TABLE IF EXISTS " + CommentTableManager.TABLE_COMMENTS);
        onCreate(db);
    }
}
