/*
 * Keeps a SQLite table of theme ids, each with the Unix time in seconds when it was last set, so
 * the newest theme can be read back and older themes' folders removed. setCurrentTheme replaces
 * any row for an id with a fresh timestamp. getCurrentTheme and cleanData both sort rows newest
 * first: the first returns the top id, and the second deletes folders, and the rows whose folders
 * it removed, from the third row on. emptyThemeTable removes every row. SQLiteOpenHelper creates
 * the table on first open and drops and recreates it when DATABASE_VERSION rises.
 */
package com.greedygame.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;

public class DatabaseHandler extends SQLiteOpenHelper {
 
    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;
 
    // Database Name
    private static final String DATABASE_NAME = "cacheManager";
 
    // Theme table name
    private static final String TABLE_THEME = "theme";
 
    // Theme table column names
    private static final String THEME_ID = "id";
    private static final String THEME_TIMESTAMP = "timestamp";
  
    
    public DatabaseHandler(Context context) {
        // A null cursor factory gives the default cursor; raising DATABASE_VERSION runs onUpgrade,
        // which discards all stored rows.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
 
    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is the primary key, so each theme has at most one row; timestamp holds seconds since
        // the epoch.
        String CREATE_THEME_TABLE = "CREATE TABLE theme(id INTEGER PRIMARY KEY,timestamp INTEGER)";
        db.execSQL(CREATE_THEME_TABLE);
    }
 
    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_THEME);
        // Create tables again
        onCreate(db);
    }
 
    /**
     * @param theme_id - ID of the current theme 
     */
    public void setCurrentTheme(int theme_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        
        // Seconds, not milliseconds, so two calls within the same second store equal timestamps
        // and their later sort order is not fixed by this column.
        long unixTime = System.currentTimeMillis() / 1000L;
        
        values.put(THEME_ID, theme_id);
        // The existing row for this id is deleted before the insert below, so the theme's
        // timestamp is refreshed instead of the insert clashing with the primary key.
        values.put(THEME_TIMESTAMP, unixTime);
 
        // Delete old entries
        db.delete(TABLE_THEME,THEME_ID+"=?",new String[] {String.valueOf(theme_id)});
        // Insert updated row
        db.insert(TABLE_THEME, null, values);
        db.close(); // Closing database connection
    }
 
    // Getting single data
    public int  getCurrentTheme() {
    	
    	// Stays -1 when the table is empty.
    	int theme_id = -1;
    	String selectQuery = "SELECT  * FROM " + TABLE_THEME + " ORDER BY "+THEME_TIMESTAMP+" DESC";

    	SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        
        if(cursor.moveToFirst()){
        	// Column 0 is id; e.g. rows (5, 100) and (7, 200) return 7.
        	theme_id = Integer.parseInt(cursor.getString(0));
        }        
        cursor.close();
        
        return theme_id;
    }    
    
    // Deleting theme folders beyond the two newest
    public void  cleanData(String ROOT_PATH) {    	
    	String selectQuery = "SELECT  * FROM " + TABLE_THEME + " ORDER BY "+THEME_TIMESTAMP+" DESC";
    	
    	SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        
        int count = cursor.getCount();
        
        // The two newest rows are always kept, so nothing happens with two rows or fewer.
        if(count>2){        	
        	// Sized for every row past the second; addIndex counts only those whose folders were
        	// actually removed.
        	String[] toDelete = new String[count-2];
        	
        	String row_id;         	
        	File targetDir;
        	int addIndex =0 ;
        	
        	Log.i("GreedyGame", "data more than 2");
            
            // Position 2 is the third-newest row; with timestamps 300, 200, 100 and 50, the rows
            // stamped 100 and 50 are visited.
            if(cursor.moveToPosition(2)){   
            
           
				do{	       
					row_id = cursor.getString(0);
					targetDir = new File(ROOT_PATH+"/"+row_id);
					
					Log.i("GreedyGame", "Attempt delete " +  targetDir+ " | "+row_id );
					if(targetDir.exists())
					{
						if(targetDir.isDirectory())
						{
							// Only direct children are deleted, so a child folder with content
							// stays, targetDir.delete() then fails and its row is kept.
							String[] children = targetDir.list();
						    for (int i = 0; i < children.length; i++)
						    {
						        File deletetarget = new File(targetDir,children[i]);
						        Boolean status =  deletetarget.delete();
						        Log.i("GreedyGame", ">Deleted  " + deletetarget + " "+ status);
						    }						
						}
						
						// Delete root dir
						if(targetDir.delete())
						{
							Log.i("GreedyGame", "Deleted  " +  targetDir);
							// A row is queued only when its folder existed and was deleted; rows
							// with no folder stay in the table.
							toDelete[addIndex++] = row_id;	
						}
					}
					
	            } while (cursor.moveToNext());
            }
            
            // Clean Database
            for (int i = 0; i < addIndex; i++) {
            	// Rows are removed by id after the cursor walk has finished.
            	db.delete(TABLE_THEME,THEME_ID+"=?",new String[] {toDelete[i]});
            }
        }
        cursor.close();
        
                
    }
 
    /**
     * Leaves the table in place, so getCurrentTheme then returns -1.
     */
    public void emptyThemeTable(){
    	SQLiteDatabase db = this.getWritableDatabase();
 
        // Deleting all rows
        db.delete(TABLE_THEME, null, null);
        db.close(); // Closing database connection
    }    
}
