/*
 * Stores one download record per app package in a single SQLite table keyed by package, so writing
 * a package again overwrites its row. One helper is kept per application context. Reads go by
 * package or by status and copy each row into a new DownloadData. Columns are read by position in
 * COLUMNS order, so that array and the reading code must change together.
 */
package com.dalrozo.vj.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalrozo.vj.model.DownloadData;

import java.util.ArrayList;

/**
 * Download records in SQLite, one row per package.
 */
public class DownloadDao extends SQLiteOpenHelper {

	private static final String TABLE = "download";
	/**
	 * Order matters: query reads cursor columns 0 to 4 in exactly this order.
	 */
	private static final String[] COLUMNS = { "package", "task_id", "file_path", "status", "count_down" };
	/**
	 * Shared by all callers; getInstance swaps it when the application context differs.
	 */
	private static DownloadDao instance;
	private final Context appContext;

	private DownloadDao(Context appContext) {
		// Version 1; raising it runs onUpgrade, which drops every stored record.
		super(appContext, "vj_download.db", null, 1);
		this.appContext = appContext;
	}

	/** One instance per application context. */
	public static synchronized DownloadDao getInstance(Context context) {
		Context app = context.getApplicationContext();
		// Compares contexts by identity; a different context closes the old helper before making a
		// new one.
		if (instance == null || instance.appContext != app) {
			if (instance != null) {
				instance.close();
			}
			instance = new DownloadDao(app);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// package is the primary key, which lets the CONFLICT_REPLACE in insert swap a whole row.
		db.execSQL("CREATE TABLE " + TABLE + " (package TEXT PRIMARY KEY, task_id TEXT, file_path TEXT, "
				+ "status INTEGER, count_down TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// No migration: an upgrade drops the table and recreates it empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	/** Replaces the row of the record's package. */
	public void insert(DownloadData data) {
		ContentValues values = new ContentValues();
		values.put("package", data.getPackageName());
		values.put("task_id", data.getTaskId());
		values.put("file_path", data.getFilePath());
		values.put("status", data.getDownloadStatus());
		values.put("count_down", data.getCountDownValue());
		// Replace removes the old row and writes this one whole, so a null field in data is stored
		// as NULL rather than keeping the old value.
		getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void delete(String packageName) {
		// A null package does nothing.
		if (packageName != null) {
			getWritableDatabase().delete(TABLE, "package=?", new String[] { packageName });
		}
	}

	/** The record of the package, or null. */
	public DownloadData getByPackage(String packageName) {
		if (packageName == null) {
			return null;
		}
		ArrayList<DownloadData> list = query("package=?", packageName);
		// The primary key allows at most one match.
		return list.isEmpty() ? null : list.get(0);
	}

	/** Records with the status; empty when none. */
	public ArrayList<DownloadData> getByStatus(int status) {
		// Selection arguments are strings, so the status is passed as its decimal text.
		return query("status=?", String.valueOf(status));
	}

	private ArrayList<DownloadData> query(String where, String arg) {
		ArrayList<DownloadData> list = new ArrayList<DownloadData>();
		Cursor c = getReadableDatabase().query(TABLE, COLUMNS, where, new String[] { arg }, null, null, null);
		try {
			while (c.moveToNext()) {
				DownloadData d = new DownloadData();
				d.setPackageName(c.getString(0));
				d.setTaskId(c.getString(1));
				d.setFilePath(c.getString(2));
				d.setDownloadStatus(c.getInt(3));
				d.setCountDownValue(c.getString(4));
				list.add(d);
			}
		} finally {
			// Closed in finally, so a failing read does not leave the cursor open.
			c.close();
		}
		return list;
	}
}
