/*
 * Stores admin messages in an SQLite table reached through the inherited db(). Rows go in singly
 * through addRow or in batches through insertRowBulk, which buffers models in insertList and
 * writes them in one transaction once BULK_SIZE are held or the caller passes last. Read and
 * deleted flags are changed by row id, and queries report existence, counts, the newest update
 * time, all rows newest first, or one row. The buffer and the precompiled insert belong to one
 * instance, so a batch sequence must run on one instance and end with last set. Most failures are
 * swallowed and turned into a default such as -1, 0, false, null or an empty list.
 */
package com.daltetra.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.daltetra.android.model.AdminMessageModel;
import com.daltetra.android.model.DateTimeModel;
import com.daltetra.android.model.MyAdminMessageModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AdminMessageTableManager extends DatabaseOperator{
	private static final String TAG = "AdminMsgTableManager";
	
	public static final String TABLE_ADMINMESSAGE   = "adminmessage";
	public static final String KEY_ROW_ID	        = "id";
	public static final String KEY_read				= "read";
	public static final String KEY_adminMessageId   = "adminMessageId";
	public static final String KEY_adminMessage     = "adminMessage";
	public static final String KEY_adminMessageSender   = "adminMessageSender";
	public static final String KEY_adminMessageTitle    = "adminMessageTitle";
	public static final String KEY_updatedDate		= "updatedDate";
	public static final String KEY_deleted		        = "deleted";
	
	/**
	 * Number of buffered messages that makes insertRowBulk write them out.
	 */
	private static final int BULK_SIZE = 10;
	/**
	 * Column set read by getAllRows; that method finds columns by name, not by position in this
	 * array.
	 */
	public static final String[] PROJECTION_ADMIN = { KEY_ROW_ID, KEY_read, KEY_adminMessageId, KEY_adminMessage,
		KEY_adminMessageSender, KEY_adminMessageTitle, KEY_updatedDate, KEY_deleted };

	/**
	 * Buffer shared across insertRowBulk calls; it is emptied after every flush, including one
	 * where some inserts failed.
	 */
	List<AdminMessageModel> insertList = new ArrayList<AdminMessageModel>(BULK_SIZE);	
	private SQLiteStatement insertStatement;
	
	public AdminMessageTableManager(Context context) {
		super(context);
		// Compiled once per instance; placeholders 1 to 7 follow the column order read,
		// adminMessageId, message, sender, title, updatedDate, deleted, which the binds in
		// insertRowBulk must match. The row id column is left for SQLite to assign.
		insertStatement = db().compileStatement(
			"insert into " + TABLE_ADMINMESSAGE + "(" + KEY_read
				+ ", " + KEY_adminMessageId + ", " + KEY_adminMessage + ", " + KEY_adminMessageSender + ", "
				+ KEY_adminMessageTitle + ", " + KEY_updatedDate + ", "
				+ KEY_deleted + ") values (?,?,?,?,?,?,?)");
	}

	/**
	 * Returns the new row id, or -1 when insertOrThrow throws on a failed insert.
	 */
	public long addRow(AdminMessageModel adminMessageModel, boolean isRead) {
		
        // Create a new row of values to insert.
        ContentValues newData = new ContentValues();
        newData.put(KEY_read, adminMessageModel.isRead());
        newData.put(KEY_adminMessage, adminMessageModel.getMessage());
        newData.put(KEY_adminMessageId, adminMessageModel.getId());
        newData.put(KEY_adminMessageSender, adminMessageModel.getSender());
        newData.put(KEY_adminMessageTitle, adminMessageModel.getTitle());
        // The date is stored as the Unix time number of the model's DateTimeModel, the form
        // getAllRows and getSingleRow convert back.
        newData.put(KEY_updatedDate, adminMessageModel.getUpdatedMobile().getUnixTime());
        newData.put(KEY_deleted, adminMessageModel.isDeleted() ? 1 : 0);
			        
        long result = -1;
        try{        
            // Insert it into the database.
        	result = db().insertOrThrow(TABLE_ADMINMESSAGE, null, newData);
        } catch(Exception e){
		}	    
		return result;
	}
	
    /**
     * Returns the number of rows changed, 0 when no row has that id, or -1 when the update throws.
     */
    public int updateRow(long _id, boolean read_status){	    		
		
        ContentValues updatedData = new ContentValues();
        // SQLite stores the boolean as 1 or 0, which getUnreadAdminCount compares against 0.
        updatedData.put(KEY_read, read_status);
		
        int result = -1;      
        try {
            result = db().update(TABLE_ADMINMESSAGE, updatedData, KEY_ROW_ID + "=" + _id, null);
        } catch(Exception e){
		}
        return result;		
	}
    
    /**
     * Same pattern as updateRow but for the deleted flag.
     */
    public int updateDeleteRow(long _id, boolean deleted){        
        
	    ContentValues updatedData = new ContentValues();
	    updatedData.put(KEY_deleted, deleted);
	    
	    int result = -1;      
	    try {
	    	result = db().update(TABLE_ADMINMESSAGE, updatedData, KEY_ROW_ID + "=" + _id, null);
	    } catch(Exception e){
		}
	    return result;      
    }

	/**
	 * Returns the number of rows written by this call, or 0 when it only buffered. For example,
	 * nine calls with last false each return 0; the tenth writes all ten and returns 10, or 9 if
	 * one insert failed. A call with a null message and last true flushes what remains. The
	 * read_status of the flushing call is applied to every buffered message.
	 */
	public long insertRowBulk(AdminMessageModel adminMessage, boolean read_status, boolean last) {
    	
    	long result = 0;
    	int i = 0;
        if(adminMessage != null) insertList.add(adminMessage);       
       
	    // insert if there's enough messages in the list
	    if (insertList.size() >= BULK_SIZE || (insertList.size() > 0 && last)) {
	        
	    	db().beginTransaction();	    	
	        try {
	        	for(Iterator<AdminMessageModel> iter = insertList.iterator(); iter.hasNext(); ) {
            		AdminMessageModel item = iter.next();
                	
                	// Clears the previous item's values so nothing from it carries into this row.
                	insertStatement.clearBindings();
                	insertStatement.bindLong(1, read_status ? 1 : 0);
                	insertStatement.bindLong(2, item.getId());
                	insertStatement.bindString(3, item.getMessage());
                	insertStatement.bindString(4, item.getSender());
                	insertStatement.bindString(5, item.getTitle());
                	insertStatement.bindLong(6, item.getUpdatedMobile().getUnixTime());
                	insertStatement.bindLong(7, item.isDeleted() ? 1 : 0);
					
					try {
						insertStatement.execute();
						i++;
					} catch(SQLException el) {
						Log.d(TAG, "Invalid SQL string: " + insertStatement.toString());
					} catch (Exception e) {
						Log.d(TAG, "Problem with insert Admin Message ID:" + item.getId());
					}

                }

            	// Commits even when single inserts failed, because their exceptions are caught
            	// inside the loop and the other rows should persist.
            	db().setTransactionSuccessful();                            
	        } finally {
	        	// Runs on any outcome, so the count is kept and the buffer emptied even when the
	        	// transaction is rolled back.
	        	result = i;
	        	insertList.clear();
	            db().endTransaction();                                            
	        }
    	}	   
	    return result;
    }
	
	public boolean isAdminMessageExist(long adminMessageId) {
		boolean result = false;
		try {
			// The id is passed as a bound argument, and LIMIT 1 stops after the first match; any
			// exception yields false.
			Cursor cursor = db().rawQuery(String.format("SELECT 1 FROM %s WHERE %s=? LIMIT 1", 
					TABLE_ADMINMESSAGE, KEY_adminMessageId), 
					new String[] { "" + adminMessageId});
			if (cursor != null && cursor.getCount() > 0) {
				result = true;
			}
			cursor.close();	
		} catch (Exception e) {}
		
	    return result;
	}
	
	/**
	 * Returns every row ordered by updatedDate, newest first, each wrapped with its row id and
	 * read flag; on an exception it returns the rows built so far.
	 */
	public ArrayList<MyAdminMessageModel> getAllRows(){
	    SQLiteDatabase db = db();
	    ArrayList<MyAdminMessageModel> listMyAdminMessage = new ArrayList<MyAdminMessageModel>();
	    String sort_field = KEY_updatedDate+" DESC";
	    	    
	    try {
	        // Get all rows
	        Cursor c = db.query(TABLE_ADMINMESSAGE, PROJECTION_ADMIN, null, null, null, null, sort_field);
	        if (c != null ) {
	    		c.moveToFirst();
	        }
	        
	        // On an empty table moveToFirst leaves the cursor after the last row, so the loop body
	        // never runs.
	        while (!c.isAfterLast()) {
	        	MyAdminMessageModel myAdminMessageModel = new MyAdminMessageModel();
	        	myAdminMessageModel.setRowId(c.getInt(c.getColumnIndex(KEY_ROW_ID)));
	    		myAdminMessageModel.setRead(c.getInt(c.getColumnIndex(KEY_read)) > 0 ? true : false);
	    		
	    		AdminMessageModel adminMessageModel = new AdminMessageModel();
	    		adminMessageModel.setId(c.getInt(c.getColumnIndex(KEY_adminMessageId)));
	    		adminMessageModel.setMessage(c.getString(c.getColumnIndex(KEY_adminMessage)));
	    		adminMessageModel.setSender(c.getString(c.getColumnIndex(KEY_adminMessageSender)));
	    		adminMessageModel.setTitle(c.getString(c.getColumnIndex(KEY_adminMessageTitle)));
	    		adminMessageModel.setUpdatedMobile(
		    		new DateTimeModel(
		    				c.getLong(c.getColumnIndex(KEY_updatedDate))).getLocalDateTime());
	    		adminMessageModel.setDeleted(c.getInt(c.getColumnIndex(KEY_deleted)) > 0 ? true : false);
	    		
	    		myAdminMessageModel.setAdminMessageModel(adminMessageModel);
	    		listMyAdminMessage.add(myAdminMessageModel);
	            c.moveToNext();
	        }
	        c.close();
	    } catch(SQLException e) {
	        e.printStackTrace();
	    } catch (Exception e) {
	    	e.printStackTrace(); 
		}
	    
	    return listMyAdminMessage;
	}
	
	/**
	 * Returns 0 if the count query throws.
	 */
	public long getRowCount() { 
		
		long count = 0;
		SQLiteStatement sqlStat = db().compileStatement("SELECT COUNT(*) FROM " + TABLE_ADMINMESSAGE);
		
		try {
			count = sqlStat.simpleQueryForLong();
		} catch(SQLiteDoneException e) {
			e.toString();
			
		} catch (Exception e) {
			
		} finally {
			sqlStat.close();		
		}
		
        return count; 

    }
	
	/**
	 * defaultDateTime is returned unchanged when the table is empty or the query fails. Otherwise
	 * it returns the newest updatedDate.
	 */
	public long getLastAdminMessageDateTime(long defaultDateTime){
		// Sorting descending with a limit of one means the loop reads at most one row, the newest
		// updatedDate.
		try {
			Cursor c = db().query(TABLE_ADMINMESSAGE, new String[]{ KEY_updatedDate },
					null, null, null, null, KEY_updatedDate+" DESC", "1");
			if (c != null ) {
				c.moveToFirst();
			}
	        
	        while (!c.isAfterLast()) {
	        	defaultDateTime = c.getLong(c.getColumnIndex(KEY_updatedDate));	          
	            c.moveToNext();
	        }
	        c.close();
		} catch (Exception e) {

		}
		return defaultDateTime; 
   }
	
	public long getUnreadAdminCount() { 
		
		long count = 0;
		SQLiteStatement sqlStat = db().compileStatement("SELECT COUNT(*) FROM " + TABLE_ADMINMESSAGE +
															" WHERE " + KEY_read + " = 0");
		
		try {
			// Counts only rows whose read column is 0; returns 0 on failure.
			count = sqlStat.simpleQueryForLong();
		} catch(SQLiteDoneException e) {
			Log.d(TAG, "Returned zero rows: " + e.toString());
		
		} catch (Exception e) {
			
		} finally {			
			sqlStat.close();		
		}
		
        return count; 

    }
	
	/**
	 * Returns null when no row has that id or the query throws; unlike getAllRows the result
	 * carries no row id or read flag.
	 */
	public AdminMessageModel getSingleRow(long rowId){	
	    SQLiteDatabase db = db();
	    String where = KEY_ROW_ID + " = " + rowId;
	    AdminMessageModel adminMessageModel = null;	    
	    try {
	    	// Get the matching row
	        Cursor c = db.query(TABLE_ADMINMESSAGE,null,where,null,null,null,null);	        
                
	        if (c != null) {
	        	c.moveToFirst();
	    	
		        while (!c.isAfterLast()) {
		        	adminMessageModel = new AdminMessageModel();
		    		adminMessageModel.setId(c.getInt(c.getColumnIndex(KEY_adminMessageId)));
		    		adminMessageModel.setMessage(c.getString(c.getColumnIndex(KEY_adminMessage)));
		    		adminMessageModel.setSender(c.getString(c.getColumnIndex(KEY_adminMessageSender)));
		    		adminMessageModel.setTitle(c.getString(c.getColumnIndex(KEY_adminMessageTitle)));
		    		adminMessageModel.setUpdatedMobile(
			    		new DateTimeModel(
			    				c.getLong(c.getColumnIndex(KEY_updatedDate))).getLocalDateTime());
		    		adminMessageModel.setDeleted(c.getInt(c.getColumnIndex(KEY_deleted)) > 0 ? true : false);
		            c.moveToNext();
		        }
		        c.close();
	        }
	    } catch(SQLException e) {
	        e.printStackTrace();
	    } catch (Exception e) {
	    	
		}
	    
	    return adminMessageModel;
	}
}
