/*
 * Stores level times per mode, package and level in one SQLite table and reads them back as
 * LevelRecord objects. The constructor opens a writable database through the nested OpenHelper,
 * which creates the table when the file is first made. It also compiles insert and delete
 * statements that are rebound on each call. The query methods build their filter from the integer
 * arguments and close their cursor before returning. Every method works on the one database opened
 * in the constructor, so close should be the last call made.
 */
package com.galtalix.Tangram.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ScoreHelper {

	private static final String DATABASE_NAME = "TangramScoresDB1.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "scores";
    public static Context context;
    private static final String INSERT_POINT = "insert into " + TABLE_NAME + "(mode, package, level, time) values (?, ?, ?, ?)";
    private static final String DELETE_POINT = "delete from " + TABLE_NAME + " where mode=? and package=? and level=?";
    private static final String UPDATE_POINT = "update " + TABLE_NAME + " set time=? where mode=? and package=? and level=?";

    private SQLiteDatabase db;
    private SQLiteStatement insertStmt;
    private SQLiteStatement deleteStmt;
    public  SQLiteStatement updateStmt;
    
    public ScoreHelper(Context context) {
        ScoreHelper.context = context;
        OpenHelper openHelper = new OpenHelper(ScoreHelper.context);
        this.db = openHelper.getWritableDatabase();
        this.insertStmt = this.db.compileStatement(INSERT_POINT);
        this.deleteStmt = this.db.compileStatement(DELETE_POINT);
        this.updateStmt = this.db.compileStatement(UPDATE_POINT);
    }
    
    public void close()
    {
        this.db.close();
    	
    }

    /**
     * Binds the values in the column order of INSERT_POINT and returns the new row id. The table
     * has no unique key, so a second insert for the same mode, package and level adds another row;
     * callers wanting one row per level must delete or update first.
     */
    public long insert(int mode, int packageNum, int level, long time) {
        this.insertStmt.bindLong(1, mode);
        this.insertStmt.bindLong(2, packageNum);
        this.insertStmt.bindLong(3, level);
        this.insertStmt.bindLong(4, time);
        
        return this.insertStmt.executeInsert();
    }

    public long delete(int mode, int packageNum, int level) {
        this.deleteStmt.bindLong(1, mode);
        this.deleteStmt.bindLong(2, packageNum);
        this.deleteStmt.bindLong(3, level);
        return this.deleteStmt.executeInsert();
    }

    /**
     * Sets the time on every row matching level, mode and package and returns the number of rows
     * changed, which is 0 when no row exists yet.
     */
    public long update(int mode, int packageNum, int level, long time) {
    	ContentValues cv=new ContentValues();
    	cv.put("time", time);
    	return db.update(TABLE_NAME, cv, "level="+Integer.toString(level)+
    			" and mode="+Integer.toString(mode)+" and package="+Integer.toString(packageNum), null);
    }
    public void deleteAll() {
        this.db.delete(TABLE_NAME, null, null);
    }


    /**
     * Returns every row for one mode and package as a LevelRecord. Values are read as strings and
     * parsed back to numbers. The order clause is empty, so rows come in whatever order SQLite
     * yields, and no match gives an empty list.
     */
    public List<LevelRecord> selectAll(int mode, int packageSelect) {
        List<LevelRecord> list = new ArrayList<LevelRecord>();
        Cursor cursor = this.db.query(TABLE_NAME, new String[] { "mode, package, level, time" }, 
        		"mode="+Integer.toString(mode)+" and package="+Integer.toString(packageSelect), 
        		null, null, null, "");
        if (cursor.moveToFirst()) {
            do {
                int recordMode = Integer.parseInt(cursor.getString(0));
                int recordPackage = Integer.parseInt(cursor.getString(1));
                int recordLevel = Integer.parseInt(cursor.getString(2));
                long recordTime = Long.parseLong(cursor.getString(3));
                LevelRecord level = new LevelRecord(recordMode, recordPackage, recordLevel, recordTime);
                list.add(level);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return list;
    }
    
    /**
     * Returns the stored time for one level, or -1 when no row matches; if duplicate rows exist,
     * only the first one returned is used.
     */
    public long selectByLevel(int mode, int packageNum, int level)
    {
        long time=-1;
        Cursor cursor = this.db.query(TABLE_NAME, new String[] { "time" }, "level="+Integer.toString(level)+" and mode="+Integer.toString(mode)+" and package="+Integer.toString(packageNum), 
        		null, null, null, "level asc");
        if (cursor.moveToFirst()) {
            
                time = Long.parseLong(cursor.getString(0));
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return time;
    }
    
    /**
     * Counts rows for the mode and package without reading them, so a level stored twice counts
     * twice.
     */
    public int getCompletedLevel(int mode, int packageNum)
    {
    	Cursor cursor = this.db.query(TABLE_NAME, new String[] { "time" }, " mode="+Integer.toString(mode)+" and package="+Integer.toString(packageNum), 
        		null, null, null, "");
    	int count = cursor.getCount();
    	cursor.close();
    	return count;
    	
    }

    /**
     * Creates the schema when the database file is first made and rebuilds it when
     * DATABASE_VERSION changes.
     */
    private static class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // SQLite gives a column typed "long" numeric affinity, so millisecond times are kept
            // as integers.
            db.execSQL("CREATE TABLE " + TABLE_NAME + "(mode INTEGER, package INTEGER, level INTEGER, time long)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("Example", "Upgrading database, this will drop tables and recreate.");
            // A version change drops the table and recreates it empty, so all stored times are
            // lost.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }
}
