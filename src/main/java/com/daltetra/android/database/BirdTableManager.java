/*
 * Stores the bird species list in an SQLite table reached through the inherited db(). Species go
 * in singly through addRow or in batches through insertRowBulk, which buffers models and writes
 * them in one transaction once BULK_SIZE are held or the caller passes last. deleteAllRows empties
 * the table, and getAllRows reads it back sorted by name. The buffer and precompiled insert belong
 * to one instance, so a batch sequence must run on one instance and end with last set. Failures
 * are swallowed and become a default result.
 */
package com.daltetra.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.daltetra.android.model.SightingBirdModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BirdTableManager extends DatabaseOperator{
	
	private static final String TAG = "BirdTableManager";
	
	public static final String TABLE_BIRD   	            = "bird";
	public static final String KEY_BIRD_BIRDID              = "id";
	public static final String KEY_BIRD_NAME                = "name";
	public static final String KEY_BIRD_RARITYNAME          = "rarityname";
	public static final String KEY_BIRD_RARITYDESC          = "raritydesc";
	public static final String KEY_BIRD_RARITYWEIGHT        = "rarityweight";
	public static final String KEY_BIRD_INTERNATIONALNAME	= "internationalname";
	
	private static final int BULK_SIZE = 10;
	
	List<SightingBirdModel> insertList = new ArrayList<SightingBirdModel>(BULK_SIZE);	
	/**
	 * Compiled once; placeholders 1 to 6 follow id, name, rarity name, rarity description, rarity
	 * weight, international name, which the binds in insertRowBulk must match.
	 */
	SQLiteStatement insertStatement;

	public BirdTableManager(Context context) {
		super(context);
		
		insertStatement = db().compileStatement(
			"insert into " + TABLE_BIRD + "(" + KEY_BIRD_BIRDID
				+ "," + KEY_BIRD_NAME + "," + KEY_BIRD_RARITYNAME + "," + KEY_BIRD_RARITYDESC + "," +
				KEY_BIRD_RARITYWEIGHT + "," + KEY_BIRD_INTERNATIONALNAME + ") values (?,?,?,?,?,?)");
	}	

	/**
	 * SQLiteDatabase.insert returns -1 on a failed insert, and -1 is also kept when the call
	 * throws.
	 */
	public long addRow(SightingBirdModel sightingBirdModel) {
		
        // Create a new row of values to insert.
        ContentValues newData = new ContentValues();
        newData.put(KEY_BIRD_BIRDID, sightingBirdModel.getId());
        newData.put(KEY_BIRD_NAME, sightingBirdModel.getName());
        newData.put(KEY_BIRD_RARITYNAME, sightingBirdModel.getRarityName());
        newData.put(KEY_BIRD_RARITYDESC, sightingBirdModel.getRarityDesc());
        newData.put(KEY_BIRD_RARITYWEIGHT, sightingBirdModel.getRarityWeight());
        newData.put(KEY_BIRD_INTERNATIONALNAME, sightingBirdModel.getInternationalName());
        
		long result = -1;
		try{
			// Insert it into the database.
			result = db().insert(TABLE_BIRD, null, newData);
			
		} catch(Exception e){
			
		}
		
		return result;
	}
	
	/**
	 * Returns the rows written by this call, or 0 when it only buffered; for example the tenth
	 * buffered bird triggers a write of all ten, and a call with null and last true flushes the
	 * rest.
	 */
	public long insertRowBulk(SightingBirdModel sightingBirdModel, boolean last) {
    	
    	long result = 0;
    	int i = 0;
        if(sightingBirdModel != null) insertList.add(sightingBirdModel);        
        // insert if there's enough birds in the list
        if (insertList.size() >= BULK_SIZE || (insertList.size() > 0 && last)) {
	        
        	db().beginTransaction();           
	        try {
	        	for(Iterator<SightingBirdModel> iter = insertList.iterator(); iter.hasNext(); ) {
            		SightingBirdModel item = iter.next();
                	
                	// Clears the previous bird's values so none carry into this row.
                	insertStatement.clearBindings();
                	insertStatement.bindLong(1, item.getId());
                	insertStatement.bindString(2, item.getName());
                	insertStatement.bindString(3, item.getRarityName());
                	insertStatement.bindString(4, item.getRarityDesc());
                	insertStatement.bindLong(5, item.getRarityWeight());
                	insertStatement.bindString(6, item.getInternationalName());
					
					try {
						insertStatement.execute();
						i++;
					} catch(SQLException el) {
						Log.d(TAG, "Invalid SQL string: " + insertStatement.toString());
					} catch (Exception e) {
						Log.d(TAG, "Problem with insert BIRD ID:" + item.getId());
					}

                }
	        	// Commits the rows that succeeded, since failed single inserts are caught and
	        	// logged inside the loop.
	        	db().setTransactionSuccessful();                
	        } finally {
	        	// Runs on any outcome, so the buffer is emptied even if the transaction ends
	        	// without commit.
	        	result = i;
	        	insertList.clear();
	            db().endTransaction();
	        }	        
    	}
	    
	    return result;
    }
	

	public int deleteAllRows(){		
		int result = 0;
	    try {
	    	// A null where clause removes every row; the result is the number deleted, or 0 on an
	    	// exception.
	    	result = db().delete(TABLE_BIRD, null, null);
	    } catch(Exception e){
		}         
	    return result;
	}
	
	
	public ArrayList<SightingBirdModel> getAllRows(){
		SQLiteDatabase db = db();
	
	    ArrayList<SightingBirdModel> birdList = new ArrayList<SightingBirdModel>();
	    // Columns are later read by position 0 to 5, so this order must match the reads below.
	    String[] projection = new String[]{ KEY_BIRD_BIRDID, KEY_BIRD_NAME,
                KEY_BIRD_RARITYNAME, KEY_BIRD_RARITYDESC, KEY_BIRD_RARITYWEIGHT,
                KEY_BIRD_INTERNATIONALNAME };
	    
	    String sort_field = KEY_BIRD_NAME+" ASC";
	    
	    try {
	        // Get all rows
	        Cursor c = db.query(TABLE_BIRD, projection, null, null, null, null, sort_field);
	        if (c != null ) {
	        	c.moveToFirst();
	        	// Checked first because the do-while body runs once before moveToNext is tested,
	        	// which would fail on an empty result.
	        	if (!c.isAfterLast()) {
	        	
		   	        do {
			   	        	SightingBirdModel sightingBirdModel = new SightingBirdModel();		    		
		   	        		sightingBirdModel.setId(c.getInt(0));
			                sightingBirdModel.setName(c.getString(1));
			                sightingBirdModel.setRarityName(c.getString(2));
			                sightingBirdModel.setRarityDesc(c.getString(3));
			                sightingBirdModel.setRarityWeight(c.getInt(4));
			                sightingBirdModel.setInternationalName(c.getString(5));
					        birdList.add(sightingBirdModel);		           
			                
		   	        	} while(c.moveToNext());
	        	}
		        c.close();            
	    	}
	    } catch(SQLException e) {
	        Log.d(TAG, e.toString());
	        
	    } catch (Exception e) {
	        Log.d(TAG, e.toString());
	        
		}
	    
	    return birdList;
	}	
	
	
}
