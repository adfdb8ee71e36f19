/*
 * Gives each table manager the writable database of one shared helper singleton, so every manager
 * works on the same connection and close affects them all.
 */
package com.daltetra.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseOperator {

    private CustomSQLiteOpenHelper helper;

    public DatabaseOperator(Context context){
        helper = CustomSQLiteOpenHelper.getSQLiteOpenHelperInstance(context);
    }

    protected SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    public boolean isOpen() {
        return db().isOpen();
    }

    public void close() {
        db().close();
    }
}
