/*
 * Builds dvr_usr tables at versions 4 and 3 by hand, then opens each with DBOpenHelper at version
 * 5. The checks confirm that the upgrade keeps every row while renumbering ids from 1 in id order.
 * They also confirm that useddnsid is filled with 0 where the column was missing and that the new
 * table gives column defaults to rows inserted with only a name.
 */
package com.dallatia.rxcam.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.dallatia.rxcam.AppTestRunner;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class DBOpenHelperTest {

	@Test
	public void olderDatabasesAreRebuiltWithTheirRows() {
		Context context = RuntimeEnvironment.getApplication();
		File file = new File(context.getCacheDir(), "old-equipment.db");
		// A file left from an earlier run would already be at version 5 and skip the upgrade, so
		// it is removed first.
		file.delete();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("create table dvr_usr(id integer primary key, devicename TEXT, deviceip varchar(100), "
				+ "deviceport int, usrname varchar(20), usrpwd varchar(20), chnum int, ddnsid int, useddnsid int)");
		old.execSQL("insert into dvr_usr values(7, 'Shop', '192.168.1.10', 9000, 'admin', '123456', 6, '', 0)");
		// Id 9 has an empty ip and useddnsid 1; after the upgrade it becomes id 2, with its empty
		// ip and its 1 kept.
		old.execSQL("insert into dvr_usr values(9, 'Home', '', 9001, 'user', 'pw', 4, '100200300', 1)");
		old.setVersion(4);
		old.close();

		SQLiteDatabase db = new DBOpenHelper(context, file.getPath(), null, 5).getWritableDatabase();
		assertEquals(5, db.getVersion());
		Cursor rows = db.rawQuery("select * from dvr_usr order by id", null);
		assertEquals(2, rows.getCount());
		rows.moveToNext();
		assertEquals("1 Shop 192.168.1.10 9000 admin 123456 6 0", row(rows));
		rows.moveToNext();
		assertEquals("2 Home  9001 user pw 4 1", row(rows));
		rows.close();
		// Inserting only a name shows the new table's defaults: port 9000, user admin, 4 channels
		// and useddnsid 0.
		db.execSQL("insert into dvr_usr(devicename) values('New')");
		Cursor defaults = db.rawQuery("select deviceport, usrname, chnum, useddnsid from dvr_usr where devicename='New'", null);
		defaults.moveToNext();
		assertEquals("9000 admin 4 0", defaults.getString(0) + " " + defaults.getString(1) + " "
				+ defaults.getString(2) + " " + defaults.getString(3));
		defaults.close();
		db.close();

		// A version 3 table has no ddnsid columns yet.
		file.delete();
		old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("create table dvr_usr(id integer primary key, devicename TEXT, deviceip varchar(100), "
				+ "deviceport int, usrname varchar(20), usrpwd varchar(20), chnum int)");
		old.execSQL("insert into dvr_usr values(3, 'Shop', '192.168.1.10', 9000, 'admin', '123456', 6)");
		old.setVersion(3);
		old.close();
		db = new DBOpenHelper(context, file.getPath(), null, 5).getWritableDatabase();
		rows = db.rawQuery("select * from dvr_usr", null);
		rows.moveToNext();
		assertEquals("1 Shop 192.168.1.10 9000 admin 123456 6 0", row(rows));
		rows.close();
		db.close();
	}

	/**
	 * Joins columns 0 to 6 and column 8, skipping column 7, so one string covers id, name, ip,
	 * port, user, password, channels and useddnsid.
	 */
	private static String row(Cursor c) {
		return c.getInt(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getInt(3) + " "
				+ c.getString(4) + " " + c.getString(5) + " " + c.getInt(6) + " " + c.getInt(8);
	}
}
