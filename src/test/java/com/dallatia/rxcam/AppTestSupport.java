/*
 * Puts the app's storage, database and device state in place before each test, and offers helpers
 * that save and log in devices and run the main looper while real time passes. prepare must run
 * first. It points ApplicationAttr at the paths in program.properties, copies the bundled database
 * once, empties four tables, warms up image decoding, resets NativeRecorder and drops all known
 * devices. The waits combine Robolectric's paused main looper with real sleeps, so work on other
 * threads can progress while main-thread messages still get run.
 */
package com.dallatia.rxcam;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.db.EyeHomeDevice;
import com.dallatia.rxcam.network.SCDevice;
import com.dallatia.rxcam.viewidget.DataUpdater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowEnvironment;

import standin.NativeRecorder;

/**
 * Puts the app into the state StartupActivity leaves it in, with empty tables and a fresh
 * stand-in recorder, and waits for the stand-in's messages.
 */
public final class AppTestSupport {
	private AppTestSupport() {
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	public static void prepare() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Properties pro = new Properties();
		pro.load(context().getAssets().open("program.properties"));
		String datapath = pro.getProperty("datapath");
		// The database file name is appended to this path by plain concatenation below, so the
		// dbpath property must end with a path separator.
		ApplicationAttr.setEyehomedbdir(pro.getProperty("dbpath"));
		ApplicationAttr.setRecordVideoDir(datapath);
		ApplicationAttr.setSnapshotImageDir(datapath);
		ApplicationAttr.setCrashLogSaveDir(datapath);
		new File(ApplicationAttr.getRecordVideoDir()).mkdirs();
		new File(ApplicationAttr.getSnapshotImageDir()).mkdirs();
		new File(ApplicationAttr.getCrashLogSaveDir()).mkdirs();
		File dbFile = new File(ApplicationAttr.getEyehomedbdir() + "equipment.db");
		// The bundled database is copied only when the file does not exist yet. Later runs keep
		// the file and rely on the deletes below to empty it.
		if (!dbFile.exists()) {
			dbFile.getParentFile().mkdirs();
			InputStream in = context().getResources().openRawResource(R.raw.equipment);
			OutputStream out = new FileOutputStream(dbFile);
			in.transferTo(out);
			in.close();
			out.close();
		}
		SQLiteDatabase db = DBhelper.getInstance(context()).getSqlDB();
		// Empties these four tables so every test starts with no saved rows, whatever earlier
		// tests left behind.
		for (String table : new String[] { "dvr_usr", "channelinfo", "images", "videos" }) {
			db.execSQL("delete from " + table);
		}
		// Robolectric's native graphics can abort the JVM when its first image decode runs on a
		// worker thread (JniConstants "Class not found"), as the screens' loader threads do.
		File warm = new File(context().getCacheDir(), "warm.jpg");
		// A tiny JPEG is written and decoded on this thread, so the first decode has already
		// happened before any screen's worker thread decodes.
		OutputStream warmOut = new FileOutputStream(warm);
		Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, warmOut);
		warmOut.close();
		BitmapFactory.decodeFile(warm.getPath());
		NativeRecorder.reset();
		DevicesManager.getInstance().deleteAllDevices();
		SCDevice.getInstance().setDataUpdater(DataUpdater.getInstance());
	}

	/**
	 * Saves a device in dvr_usr as the add screen does for an IP device.
	 */
	public static void saveDevice(String name, String ip, int port, String user, String pwd, int chnum) {
		// The values are bound as arguments. The leading null and the two trailing literals fill
		// columns the caller does not set, so the value order must match dvr_usr's column order.
		DBhelper.getInstance(context()).getSqlDB().execSQL(
				"insert into dvr_usr values(null, ?, ?, ?, ?, ?, ?, '', '0')",
				new Object[] { name, ip, port, user, pwd, chnum });
	}

	/**
	 * Saves the device, logs it in through DevicesManager and waits for the stand-in's answer.
	 */
	public static EyeHomeDevice loginDevice(String name, String ip, int port, String user, String pwd) {
		saveDevice(name, ip, port, user, pwd, 0);
		EyeHomeDevice device = null;
		// Finds the device by name among all saved rows. If several rows share the name, the last
		// one wins; if none matches, device stays null and deviceLogin receives null.
		for (EyeHomeDevice saved : DBhelper.getInstance(context()).getAllDevices()) {
			if (saved.getDeviceName().equals(name)) {
				device = saved;
			}
		}
		DevicesManager.getInstance().deviceLogin(device);
		final EyeHomeDevice logging = device;
		// Ends the wait when the login succeeds or when the connect status leaves -1. A failed
		// login therefore also returns, instead of timing out.
		waitFor(() -> logging.isLogined() || logging.getConnectStatus() != -1);
		return device;
	}

	/**
	 * Runs the main looper, its clock kept in step with real time, and lets real time pass until the condition holds, for at most 10 s.
	 */
	public static void waitFor(BooleanSupplier condition) {
		// The deadline uses wall-clock time, not looper time, because the condition may depend on
		// other threads.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Each round advances the looper's clock by 20 ms and runs what is due, then sleeps 20
			// ms of real time. Main-thread timers therefore fire at about the pace of real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// fail throws AssertionError, which is what ends the loop after 10 s.
				fail("condition not met in time");
			}
			sleep(20);
		}
	}

	/**
	 * Lets ms of real time pass while the main looper runs.
	 */
	public static void idleFor(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			sleep(20);
		}
		// A last idle runs anything posted during the final sleep, without advancing the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * How many live threads have a frame of the class whose name ends in className.
	 */
	public static int threadsRunning(String className) {
		int n = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				// Each matching stack frame adds one, so a thread with two such frames adds two. A
				// result of 0 means no live thread has a frame of that class.
				n += frame.getClassName().endsWith(className) ? 1 : 0;
			}
		}
		return n;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag instead of losing it, and the caller's loop carries on.
			Thread.currentThread().interrupt();
		}
	}
}
