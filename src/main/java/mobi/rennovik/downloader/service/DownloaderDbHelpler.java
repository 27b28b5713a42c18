/*
 * Stores one row per download task in a single SQLite table, keyed by an autoincrement id and
 * looked up by URL. Callers share the one instance that getInstance creates. An insert returns the
 * new row id, which a task keeps through setDBId, and updateDownloadTaskStatus uses that id to
 * find the row it rewrites. The read methods build DownloadInfo objects from six of the columns. A
 * schema version change drops and recreates the table, so every stored record is lost.
 */
package mobi.rennovik.downloader.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

import mobi.rennovik.downloader.DownloadInfo;

public class DownloaderDbHelpler extends SQLiteOpenHelper {

	private static final int DB_VERSION = 1;
	private static final String DB_NAME = "downloader_db";
	private static final String TABLE_NAME = "downloadtask_info_table";

	private static final String TAG = "DownloaderDbHelpler";
	/**
	 * Created lazily on the first getInstance call; later calls return the same object whatever
	 * context they pass.
	 */
	private static DownloaderDbHelpler sInstance = null;

	public static DownloaderDbHelpler getInstance(Context context) {
		if (sInstance == null)
			sInstance = new DownloaderDbHelpler(context);
		return sInstance;
	}

	private DownloaderDbHelpler(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	public DownloaderDbHelpler(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Insert writes the reserved r_ columns with fixed defaults, and none of the queries below
		// read them.
		String ddl = "CREATE TABLE "
				+ TABLE_NAME
				+ " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "url TEXT," + "error_url INTEGER," + "localpath TEXT,"
				+ "total_size BIGINT,"// Use long to save it.
				+ "finished_size BIGINT,"
				+ "finished_hash TEXT,"
				+ "threads_desc TEXT,"
				+ "last_modified BIGINT,"// the last access time
				+ "r_bigint BIGINT,"// reserved column
				+ "r_text TEXT,"// reserved column
				+ "r_blob BLOB,"// reserved column
				+ "r_int INTEGER)"; // reserved column

		db.execSQL(ddl);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping before onCreate discards all existing rows rather than migrating them.
		String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
		db.execSQL(sql);
		onCreate(db);
	}

	public void deleteTable() {
		SQLiteDatabase db = getWritableDatabase();
		// Clears every row but keeps the table; with AUTOINCREMENT, SQLite does not reset the id
		// sequence on DELETE, so new ids keep counting up.
		String sql = "DELETE FROM " + TABLE_NAME;
		db.execSQL(sql);
	}

	/**
	 * Returns the id of the first row whose url matches, or -1 when none does; with duplicate
	 * URLs, which row comes first is not fixed because there is no ORDER BY.
	 */
	public long getUrlID(String url) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(TABLE_NAME, new String[] { "id" }, "url=?",
				new String[] { url }, null, null, null);

		long id = -1;
		if (c.moveToFirst()) {
			id = c.getLong(0);
		}
		c.close();
		return id;
	}

	public long insertDownloadTask(DownloadTaskInterface task) {
		// Returns -1 for a null task or any exception; db.insert also returns -1 on its own
		// failure.
		long result = -1;
		if (task == null)
			return result;
		try {
			SQLiteDatabase db = getWritableDatabase();

			ContentValues cv = new ContentValues();

			cv.put("url", task.getDownloadUrl());
			cv.put("localpath", task.getLocalFilePath());

			// -1 in total_size and last_modified stays until the first status update writes real
			// values.
			cv.put("total_size", -1);
			cv.put("finished_size", 0);
			cv.put("error_url", 0);
			cv.put("finished_hash", (String) null);
			cv.put("threads_desc", (String) null);
			cv.put("last_modified", -1);
			cv.put("r_bigint", 0);
			cv.put("r_text", (String) null);
			cv.put("r_blob", (byte[]) null);
			cv.put("r_int", 0);

			result = db.insert(TABLE_NAME, null, cv);
		} catch (Exception e) {
		}

		return result;
	}
	
	/**
	 * Same row layout as the other overload; Java picks this one when the argument's static type
	 * is TorrentDownloadTask.
	 */
	public long insertDownloadTask(TorrentDownloadTask task) {
		long result = -1;
		if (task == null)
			return result;
		try {
			SQLiteDatabase db = getWritableDatabase();

			ContentValues cv = new ContentValues();

			cv.put("url", task.getDownloadUrl());
			cv.put("localpath", task.getLocalFilePath());

			cv.put("total_size", -1);
			cv.put("finished_size", 0);
			cv.put("error_url", 0);
			cv.put("finished_hash", (String) null);
			cv.put("threads_desc", (String) null);
			cv.put("last_modified", -1);
			cv.put("r_bigint", 0);
			cv.put("r_text", (String) null);
			cv.put("r_blob", (byte[]) null);
			cv.put("r_int", 0);

			result = db.insert(TABLE_NAME, null, cv);
		} catch (Exception e) {
		}

		return result;
	}

	public void updateDownloadTaskStatus(DownloadTaskInterface task) {
		if (task == null)
			return;

		SQLiteDatabase db = getWritableDatabase();

		// The update commits only if setTransactionSuccessful is reached; an exception from update
		// leaves it unmarked, so endTransaction rolls it back.
		db.beginTransaction();
		try {
			ContentValues cv = new ContentValues();
			// The error branch sets error_url and the timestamp only, leaving the sizes as last
			// saved.
			if (task.getDownloadErrorFlag()) {
				cv.put("error_url", 1);
				cv.put("last_modified", new Date().getTime());
			} else {
				cv.put("finished_size", task.getDownloadedFileLength());
				cv.put("total_size", task.getTotalFileLength());
				cv.put("last_modified", new Date().getTime());
			}
			// Matches the row by the id from insert; with the default id of -1, no row matches and
			// nothing changes.
			db.update(TABLE_NAME, cv, "id=" + task.getDBId(), null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public DownloadInfo[] getAllRecords() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(TABLE_NAME, new String[] { "id", "url", "localpath",
				"total_size", "finished_size", "last_modified" }, null, null,
				null, null, null);

		// Allocated on the first row, so an empty table returns null rather than an empty array;
		// for example, 3 rows give an array of length 3.
		DownloadInfo[] list = null;

		c.moveToFirst();
		int index = 0;
		while (!c.isAfterLast()) {
			if (list == null)
				list = new DownloadInfo[c.getCount()];

			DownloadInfo info = new DownloadInfo();
			info.mID = c.getLong(0);
			info.mDownloadUrl = c.getString(1);
			info.mLocalFileName = c.getString(2);
			info.mTotalSize = c.getLong(3);
			info.mFinishedSize = c.getLong(4);
			info.mLastModified = c.getLong(5);
			list[index++] = info;

			c.moveToNext();
		}

		c.close();
		return list;
	}
	
	 public DownloadInfo getDownloadInfoByUrl(String url) {
	  SQLiteDatabase db = getReadableDatabase();
	  Cursor c = db.query(TABLE_NAME, new String[] { "id", "url", "localpath",
	    "total_size", "finished_size", "last_modified" }, "url=?", new String[] { url }, null, null,
	    null);
	  
	  DownloadInfo info = null;
	  // Null when no row has this URL; if several do, the first returned is used.
	  if(c.moveToFirst()) {	   
	   info = new DownloadInfo();
	   info.mID = c.getLong(0);
	   info.mDownloadUrl = c.getString(1);
	   info.mLocalFileName = c.getString(2);
	   info.mTotalSize = c.getLong(3);
	   info.mFinishedSize = c.getLong(4);
	   info.mLastModified = c.getLong(5);     	  
	  } 
	  c.close();
	  
	  return info;
	 }

	public boolean removeDownloadUrl(String url) {
		boolean result = false;

		if (url != null) {
			SQLiteDatabase db = getWritableDatabase();
			String sql = "DELETE FROM " + TABLE_NAME + " WHERE url=?";
			db.execSQL(sql, new Object[] { url });
			// True whenever url is non-null, even if no row matched and nothing was deleted.
			result = true;
		}

		return result;
	}

}
