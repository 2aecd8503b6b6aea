/*
 * Opens the device database, whose file path is fixed once, when the class loads, from
 * ApplicationAttr's database directory. The database is created empty, and the dvr_usr table is
 * only changed during upgrades, which add the ddnsid columns and then rebuild the table to the
 * version-5 schema.
 */
package com.dallatia.rxcam.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 
 * 操作数据库，创表，升级数据库
 * 
 */
public class DBOpenHelper extends SQLiteOpenHelper {

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version as
	 * oldVersion.
	 */
	private static final int dbVersion = 5;

	// 数据库名字
	public static String DATABASE_NAME = ApplicationAttr.getEyehomedbdir()+ "equipment.db";

	public DBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	/**
	 * Uses DATABASE_NAME, which was set when the class loaded; if setEyehomedbdir had not been
	 * called by then, the concatenation yields a name starting with "null".
	 */
	public DBOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, dbVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// No tables are created here.
		System.out.println("SQLiteOpenHelper create");
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		System.out.println("SQLiteOpenHelper onOpen");
	}
	
	/**
	 * 升级调用语句
	 * 
	 * @param oldVersion
	 *            原数据库版本号，在SQLiteOpenHelper初始化时重写进来。 不相同时系统自动调用升级代码
	 * @param newVersion
	 *            新数据库版本号，在SQLiteOpenHelper初始化时重写进来。 不相同时系统自动调用升级代码
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A table from before version 4 first gets the ddnsid columns, then the rebuild to version 5
		// runs on it.
		if (oldVersion < 4) {
			db.execSQL("alter table dvr_usr add column ddnsid int;");
			db.execSQL("alter table dvr_usr add column useddnsid int default 0;");
		}
		if (newVersion == 5) {
			// SQLite cannot change column defaults in place, so the table is renamed, recreated
			// with the new schema and defaults, refilled, and then the old copy is dropped.
			db.execSQL(" alter table dvr_usr rename to temp ;");
			db.execSQL
					("create  table dvr_usr(id integer PRIMARY KEY AUTOINCREMENT,devicename TEXT ,deviceip varchar(100),deviceport int DEFAULT 9000,usrname varchar(20) DEFAULT 'admin',usrpwd varchar(20) DEFAULT '',chnum int DEFAULT 4 ,ddnsid int ,useddnsid int DEFAULT 0 );");
			Cursor cursor = db.rawQuery("select * from temp ", null);
			if (cursor != null && cursor.getCount() >= 1) {
				while (cursor.moveToNext()) {
					// Columns are read by position, 1 to 8; position 0, the old id, is skipped.
					String devicename = cursor.getString(1);
					String deviceip = cursor.getString(2);
					int deviceport = cursor.getInt(3);
					String usrname = cursor.getString(4);
					String usrpwd = cursor.getString(5);
					int chnum = cursor.getInt(6);
					String ddnsid = cursor.getString(7);
					int useDdnsid = cursor.getInt(8);
					db.execSQL("insert into dvr_usr values(null,?,?,?,?,?,?,?,?); ",
							new Object[] { devicename, deviceip, deviceport,
									usrname, usrpwd, chnum, ddnsid, useDdnsid });
				}
			}
			// Runs whether or not any rows were copied, closing the cursor before temp is dropped.
			cursor.close();
			db.execSQL("drop table temp ;");
		}
	}
}
