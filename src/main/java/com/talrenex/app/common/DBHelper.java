/*
 * Opens a single SQLite database named "cqcb" at schema version 1 and defines its four tables. The
 * tables are favorite, qrhistory, info and mypl. The same drop-then-create script runs on first
 * creation and on every upgrade, so an upgrade discards all stored rows rather than migrating
 * them.
 */
package com.talrenex.app.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	/**
	 * Lazily filled by getInstance and then reused for every later call.
	 */
	private static DBHelper dbHelp = null;
	
	public static DBHelper getInstance(Context context) {
		if (dbHelp == null) {
			// The context given on the first call is the one kept; later calls ignore theirs.
			dbHelp = new DBHelper(context, "cqcb", null, 1);
		}
		return dbHelp;
	}
	
	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		System.out.println("SQLiteDatabase's OnCreate");
		// Dropping first lets this script run again safely when tables already exist.
		db.execSQL("drop table if exists favorite");
		db.execSQL("drop table if exists qrhistory");
		db.execSQL("drop table if exists info");
		db.execSQL("drop table if exists mypl");
		// 收藏历史，id自增长主键
		db.execSQL("CREATE TABLE favorite(id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "nid TEXT"
				+ ", title TEXT, url TEXT,date TEXT);");
		// 二维码历史，id自增长主键
		db.execSQL("create table qrhistory(id integer primary key autoincrement,"
				+ "type TEXT" + ", content TEXT,date TEXT)");
		// 断点续传，文件从第几块下载的
		db.execSQL("CREATE TABLE info(path VARCHAR(1024), thid INTEGER, done INTEGER, PRIMARY KEY(path, thid))");
		// The nid and ntime columns are plain TEXT with no key or index.
		db.execSQL("CREATE TABLE mypl(id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "name TEXT"
				+ ", time TEXT, url TEXT,content TEXT,title TEXT,nid TEXT,ntime TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		System.out.println("SQLiteDatabase's onUpgrade");
		// Any version change wipes saved favorites, QR history, download progress and mypl rows.
		db.execSQL("drop table if exists favorite");
		db.execSQL("drop table if exists qrhistory");
		db.execSQL("drop table if exists info");
		db.execSQL("drop table if exists mypl");
		db.execSQL("CREATE TABLE favorite(id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "nid TEXT"
				+ ",title TEXT, url TEXT,date TEXT);");
		db.execSQL("create table qrhistory(id integer primary key autoincrement,"
				+ "type TEXT" + ", content TEXT,date TEXT)");
		// The composite key allows one row per (path, thid) pair, so each part of a file keeps its
		// own done count.
		db.execSQL("CREATE TABLE info(path VARCHAR(1024), thid INTEGER, done INTEGER, PRIMARY KEY(path, thid))");
		db.execSQL("CREATE TABLE mypl(id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "name TEXT"
				+ ", time TEXT, url TEXT,content TEXT,title TEXT,nid TEXT,ntime TEXT);");
	}
}
