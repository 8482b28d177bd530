/*
 * Creates and versions the SQLite database chxx.db, which holds three tables: per-issue update
 * times with a data payload, download tasks, and a city list. The table-name constants are shared
 * with DatabaseService, which builds its queries on them. Column order in onCreate matters because
 * DatabaseService reads some columns by position.
 */
package com.artifex.mupdfdemo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelp extends SQLiteOpenHelper{

	/**
	 * Schema version passed to SQLiteOpenHelper. Raising it makes the next open of a database file
	 * stored with a lower version run onUpgrade.
	 */
	private static int version = 4;
	public static final String updateTimeTaskTableName = "update_time";
	public static final String downloadTaskTableName = "download_task";
	public static final String dbName  = "chxx.db";
	public static final String citylistsTableName = "citylist_task";
	
	public DBHelp(Context context) {
		super(context,dbName,null,version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String updateTimeSql = "CREATE TABLE IF NOT EXISTS update_time (updateTimeID INTEGER primary key autoincrement,issue_id varchar(20),"
				+ "time varchar(20),data text)";
		String citylistSql ="CREATE TABLE IF NOT EXISTS citylist_task (citylistID INTEGER primary key autoincrement,cityid varchar(20),cityname varchar(20))";
		String downloadTaskSql = "CREATE TABLE IF NOT EXISTS download_task("
							+"downloadTaskID INTEGER primary key autoincrement,"
							+"issue_id varchar(20),cityid varchar(20),url varchar(256),"
							+"name varchar(80),title varchar(80),"
							+"status integer,state integer,"
							+"coverUrl varchar(256),"
							+"issueDate varchar(40),totalSize integer,"
							+"finishedSize integer,catalog varchar(256),"
							+"fileName varchar(256),createTime varchar(40),alterTime  varchar(40),cityname  varchar(40))";
		db.execSQL(updateTimeSql);
		db.execSQL(downloadTaskSql);
		db.execSQL(citylistSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The upgrade ignores oldVersion and newVersion. All three tables are dropped, so their
		// stored rows are discarded, and then onCreate builds them again empty.
		String updateTimeSql = "DROP TABLE IF EXISTS "+updateTimeTaskTableName;
		String downloadTaskSql = "DROP TABLE IF EXISTS "+downloadTaskTableName;
		String citylistSql = "DROP TABLE IF EXISTS "+citylistsTableName;
		db.execSQL(updateTimeSql);
		db.execSQL(downloadTaskSql);
		db.execSQL(citylistSql);
		onCreate(db);
	}
}
