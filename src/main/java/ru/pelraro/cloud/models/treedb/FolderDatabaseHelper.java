/*
 * Opens one SQLite database per user, named after the email from CloudSettings, and keeps a single
 * process-wide helper that is rebuilt when that email changes. It also caches one readable and one
 * writable connection. onCreate defines the folders, snapshot and loaded-media tables plus a
 * trigger that deletes snapshot rows with their folder row; upgrades and downgrades drop the
 * tables and recreate them rather than migrating data.
 */
package ru.pelraro.cloud.models.treedb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import ru.pelraro.cloud.utils.CloudSettings;

public class FolderDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Raising this number makes onUpgrade discard and rebuild the folders and snapshot tables.
	 */
	private static final int DATABASE_VERSION = 21;
	public interface TableNames {
		String FOLDER_TABLE = "foldertable";
		String SNAPSHOT_TABLE = "foldersnapshottable";
		String LOADED_MEDIA_TABLE = "loadedmeditable";
	}
	private static final String DELETE_TRIGGER_NAME = "FOLDERS_TABLE_DELETE";
	private SQLiteDatabase readableDb;
	private SQLiteDatabase writableDb;
	/**
	 * Each connection is opened once and then returned on every call; synchronized so concurrent
	 * first callers share it.
	 */
	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		if (this.writableDb==null) {
			this.writableDb = super.getWritableDatabase();
		}
		return this.writableDb;
	}
	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		if (this.readableDb==null) {
			this.readableDb = super.getReadableDatabase();
		}
		return this.readableDb;
	}
	private static FolderDatabaseHelper instance;
	private static String currentDbName;
	/**
	 * Returns null when no helper can be built: on the first call if the user is not logged in or
	 * the email is null or empty, and later whenever the email is null, which also clears the
	 * cached instance. Once an instance exists only the email is checked, not the login flag; a
	 * changed email builds and caches a helper for the new database name, and a matching email
	 * returns the cached one.
	 */
	public static FolderDatabaseHelper getInstance(Context context) {
		 FolderDatabaseHelper result = null;
		if (instance == null) {
			 synchronized(FolderDatabaseHelper.class) {
		        if (instance == null) {
		        	String dbName = CloudSettings.getInstance().getUserEmail();
		        	if (CloudSettings.getInstance().isLoggedIn() && dbName!=null && dbName.length()>0) {
		        		result = new FolderDatabaseHelper( context, dbName);
		        		instance = result;
		        	} else {
		        		instance = null;
		        	}
					currentDbName = dbName;
		        } else {
					result = instance;
				}
		     }
		} else {
			synchronized(FolderDatabaseHelper.class) {
				String dbName = CloudSettings.getInstance().getUserEmail();
				if (dbName==null) {
					instance = null;
				} else if (!dbName.equals(currentDbName)) {
					result = new FolderDatabaseHelper( context, dbName);
					instance = result;
					currentDbName = dbName;
				} else {
					result = instance;
				}
			}
		}
		return result;
	}
	/**
	 * The user's email is used as the database file name.
	 */
	private FolderDatabaseHelper(Context context, String filePrefix) {
		super(context, filePrefix, null, DATABASE_VERSION);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		// A folder row inserted with an existing full path replaces the old row instead of
		// failing.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TableNames.FOLDER_TABLE + " ("+
				BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"+
				FolderColumns.FULL_PATH + " TEXT NOT NULL,"+				
				FolderColumns.REVISION + " INTEGER,"+
				FolderColumns.STATE + " INTEGER," +
				FolderColumns.STATE_CODE + " INTEGER," +
				"UNIQUE ("+FolderColumns.FULL_PATH+") ON CONFLICT REPLACE"+
				")");
		createSnapshotTable(db, TableNames.SNAPSHOT_TABLE);
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TableNames.LOADED_MEDIA_TABLE + " ("+
				BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "+
				LoadedMediaColumns.MEDIA_ID + " INTEGER UNIQUE ON CONFLICT REPLACE"+
				")");
		// When a folder row is deleted its snapshot rows are removed too, so callers delete only
		// the folder.
		db.execSQL(
"CREATE TRIGGER " + DELETE_TRIGGER_NAME + " AFTER DELETE ON " + TableNames.FOLDER_TABLE
		+ " BEGIN"
		+ " DELETE FROM " + TableNames.SNAPSHOT_TABLE + "  WHERE "+SnapshotColumns.PARENT_FOLDER_ID+"=old." + BaseColumns._ID+";"
		+ " END;"
		);
	}
	/**
	 * Builds the snapshot schema under any given name; entry names compare case-insensitively
	 * through NOCASE. Index names derive from the table name and lack IF NOT EXISTS, so running
	 * this twice on one table throws.
	 */
	public static void createSnapshotTable(SQLiteDatabase db, String tableName) {   
		db.execSQL("CREATE TABLE  IF NOT EXISTS " + tableName + " ("+
				BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"+
				SnapshotColumns.IS_FOLDER + " BOOLEAN NOT NULL,"+
				SnapshotColumns.NAME + " TEXT NOT NULL COLLATE NOCASE,"+
				SnapshotColumns.PARENT_FOLDER_ID + " INTEGER,"+
				SnapshotColumns.SIZE + " INTEGER,"+
				SnapshotColumns.STATE + " INTEGER," +
				SnapshotColumns.STATE_CODE + " INTEGER," +
				SnapshotColumns.SHA1 + " BLOB," +
				SnapshotColumns.PROGRESS + " INTEGER,"+ 
				SnapshotColumns.MODIFIED_TIME + " INTEGER,"+
				SnapshotColumns.LOCAL_FILE_NAME + " TEXT," +
				SnapshotColumns.MIME_TYPE + " INTEGER," +
				SnapshotColumns.CACHE_INVALID + " BOOLEAN," +
				SnapshotColumns.UPLOADING_TYPE + " INTEGER,"+
				SnapshotColumns.MEDIA_ID + " INTEGER"+
				"  "+
				")");
		db.execSQL("CREATE INDEX " + tableName + "Index0 ON "+tableName+" ("+BaseColumns._ID+")");
		db.execSQL("CREATE INDEX " + tableName + "Index1 ON "+tableName+" ("+SnapshotColumns.STATE+","+BaseColumns._ID+")");
		db.execSQL("CREATE INDEX " + tableName + "Index2 ON "+tableName+" ("+SnapshotColumns.IS_FOLDER+","+SnapshotColumns.NAME+")");
	}
	/**
	 * Drop failures are logged and skipped, and onCreate always runs in finally. Dropping the
	 * folders table also drops its trigger, letting onCreate recreate it; the loaded-media table
	 * is kept, and its CREATE uses IF NOT EXISTS.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String[] tables = new String[] {TableNames.SNAPSHOT_TABLE, TableNames.FOLDER_TABLE};
    	try {
	    	for (String table: tables) {
	    		try {
	    			db.execSQL("DROP TABLE IF EXISTS " + table);
	    		}
	    		catch (Exception e) {
	    			e.printStackTrace();
	    		}				
	    	}
    	} finally {
    		onCreate(db);
    	}
	}
	/**
	 * Unlike onUpgrade, a downgrade also drops the loaded-media table.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String[] tables = new String[] {TableNames.SNAPSHOT_TABLE, TableNames.FOLDER_TABLE, TableNames.LOADED_MEDIA_TABLE};
    	try {
	    	for (String table: tables) {
	    		try {
	    			db.execSQL("DROP TABLE IF EXISTS " + table);
	    		}
	    		catch (Exception e) {
	    			e.printStackTrace();
	    		}				
	    	}
    	} finally {
    		onCreate(db);
    	}
	}
}
