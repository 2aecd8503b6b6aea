/*
 * Keeps one DBhelper for the whole process. Its getSqlDB opens equipment.db in the directory from
 * ApplicationAttr, and opens it again whenever it finds it closed. getAllDevices reads dvr_usr
 * through it and turns each row into an EyeHomeDevice.
 */
package com.dallatia.rxcam.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dallatia.rxcam.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's one shared connection to equipment.db, opened through DBOpenHelper. It may be
 * created from a field initializer, so the database opens on the first getSqlDB. close() keeps
 * the shared database open, because callers go on using the database they got before it.
 */
public class DBhelper {
	private static final int DB_VERSION = 5;

	private static DBhelper instance = null;

	private final Context context;

	private DBOpenHelper openHelper = null;

	private SQLiteDatabase db = null;

	private DBhelper(Context context) {
		this.context = context;
	}

	/**
	 * The first caller's context is kept and later contexts are ignored; synchronized so two
	 * threads cannot create two instances.
	 */
	public static synchronized DBhelper getInstance(Context context) {
		if (instance == null) {
			instance = new DBhelper(context);
		}
		return instance;
	}

	/**
	 * Opens the database again when it was closed; returns null when it can't be opened.
	 */
	public synchronized SQLiteDatabase getSqlDB() {
		if (db == null || !db.isOpen()) {
			// Called on every open, before the directory from ApplicationAttr is used.
			AppUtil.initDBPath(context);
			// The application context is preferred, so the helper does not keep an activity;
			// context is the fallback when it is null.
			Context appContext = context.getApplicationContext();
			openHelper = new DBOpenHelper(appContext != null ? appContext : context,
					ApplicationAttr.getEyehomedbdir() + "equipment.db", null, DB_VERSION);
			try {
				db = openHelper.getWritableDatabase();
			} catch (RuntimeException e) {
				e.printStackTrace();
				db = null;
			}
		}
		return db;
	}

	public void close() {
	}

	/**
	 * The saved devices from dvr_usr, or null when there are none.
	 */
	public EyeHomeDevice[] getAllDevices() {
		SQLiteDatabase database = getSqlDB();
		if (database == null) {
			return null;
		}
		List<EyeHomeDevice> devices = new ArrayList<EyeHomeDevice>();
		Cursor cursor = database.rawQuery("select id, devicename, deviceip, deviceport, usrname, usrpwd, "
				+ "chnum, ddnsid, useddnsid from dvr_usr order by id", null);
		while (cursor.moveToNext()) {
			EyeHomeDevice device = new EyeHomeDevice();
			device.setDevDBid(cursor.getInt(0));
			device.setDeviceName(cursor.getString(1));
			device.setDeviceIP(cursor.getString(2));
			device.setDevicePort(cursor.getInt(3));
			device.setUsrName(cursor.getString(4));
			device.setUsrPassword(cursor.getString(5));
			device.setChannelNum(cursor.getInt(6));
			device.setDdnsid(cursor.getString(7));
			// useddnsid is stored as an integer, and only 1 counts as true.
			device.setUseDDNSid(cursor.getInt(8) == 1);
			devices.add(device);
		}
		cursor.close();
		// Gives null rather than an empty array, which is what the callers' null checks expect.
		return devices.isEmpty() ? null : devices.toArray(new EyeHomeDevice[devices.size()]);
	}
}
