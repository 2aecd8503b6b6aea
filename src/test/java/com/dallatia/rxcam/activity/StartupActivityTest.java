/*
 * Drives the splash screen from an empty install. The splash must copy the bundled equipment
 * database from raw resources into the databases folder, create the record, snapshot and crash-log
 * folders, then start the main screen and finish. The main screen then logs in every saved device,
 * and the test checks a good and a bad password through DevicesManager and the device list text. A
 * second test covers a failed copy followed by a resumed splash, and a third covers the about
 * screen's user guide page.
 */
package com.dallatia.rxcam.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.dallatia.rxcam.AppTestRunner;
import com.dallatia.rxcam.AppTestSupport;
import com.dallatia.rxcam.R;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.db.EyeHomeDevice;
import com.dallatia.rxcam.network.PlayInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppTestRunner.class)
public class StartupActivityTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.prepare();
	}

	/** Closes the database and deletes the databases folder with its files. */
	private static File removeDatabaseFolder() {
		// The shared database is closed first so its files can be deleted; the helper instance
		// itself survives.
		DBhelper.getInstance(AppTestSupport.context()).getSqlDB().close();
		File dbDir = new File(ApplicationAttr.getEyehomedbdir());
		// The folder must exist, since listFiles returns null for a missing one; its files are
		// removed first because File.delete fails on a non-empty folder.
		for (File file : dbDir.listFiles()) {
			file.delete();
		}
		dbDir.delete();
		return dbDir;
	}

	@Test
	public void splashCopiesTheDatabaseAndOpensMainScreenWhichLogsInSavedDevices() throws Exception {
		// Only the host's package data folder is left: no databases folder, no equipment.db.
		removeDatabaseFolder();
		// delete removes these folders only if they are empty; later assertions check that the
		// splash recreates them.
		new File(ApplicationAttr.getSnapshotImageDir()).delete();
		new File(ApplicationAttr.getCrashLogSaveDir()).delete();
		StartupActivity splash = Robolectric.buildActivity(StartupActivity.class).setup().get();
		// The next activity starts asynchronously, so the test polls with peek, which leaves the
		// intent in place to be taken afterwards.
		AppTestSupport.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		File dbFile = new File(ApplicationAttr.getEyehomedbdir() + "equipment.db");
		// The copied file must match the raw resource byte for byte, and the helper must have
		// opened that same path.
		assertArrayEquals(splash.getResources().openRawResource(R.raw.equipment).readAllBytes(),
				Files.readAllBytes(dbFile.toPath()));
		assertEquals(dbFile.getPath(), DBhelper.getInstance(splash).getSqlDB().getPath());
		// Shop's credentials log in and Home's give a password error, as asserted below; both are
		// saved with 0 channels.
		AppTestSupport.saveDevice("Shop", "192.168.1.10", 9000, "admin", "123456", 0);
		AppTestSupport.saveDevice("Home", "192.168.1.11", 9000, "admin", "wrong", 0);
		assertTrue(new File(ApplicationAttr.getRecordVideoDir()).isDirectory());
		assertTrue(new File(ApplicationAttr.getSnapshotImageDir()).isDirectory());
		assertTrue(new File(ApplicationAttr.getCrashLogSaveDir()).isDirectory());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// Both devices are looked up by name here and by database id further down, and both
		// lookups must return the same instance.
		EyeHomeDevice shop = DevicesManager.getInstance().getCertainDevice(-1, "Shop");
		EyeHomeDevice home = DevicesManager.getInstance().getCertainDevice(-1, "Home");
		// Waits until Shop is logged in and Home's status has moved away from -1.
		AppTestSupport.waitFor(() -> shop.isLogined() && home.getConnectStatus() != -1);
		// The channel count of 6 comes from the login, not from the saved 0.
		assertEquals(6, shop.getChannelNum());
		assertFalse(home.isLogined());
		assertEquals(PlayInfo.NetMsgLoginPasswordError.getValue(), home.getConnectStatus());
		assertSame(shop, DevicesManager.getInstance().getCertainDevice(shop.getDevDBid(), null));
		assertSame(home, DevicesManager.getInstance().getCertainDevice(home.getDevDBid(), null));
		assertTrue(MainActivity.width > 0);
		// Over a second of idle lets the device list text refresh with the login states.
		AppTestSupport.idleFor(1100);
		String shown = ((TextView) main.findViewById(R.id.main_devices)).getText().toString();
		assertTrue(shown, shown.contains("Shop  192.168.1.10:9000  " + main.getString(R.string.logged_in)));
		assertTrue(shown, shown.contains("Home  192.168.1.11:9000  " + main.getString(R.string.logged_out)));
	}

	@Test
	public void splashLeftAndResumedStillCopiesAMissingDatabaseFile() throws Exception {
		File dbDir = removeDatabaseFolder();
		// A file where the databases folder belongs: the copy fails, and the splash still goes on.
		dbDir.createNewFile();
		// This splash's copy fails because a file sits where the folder belongs, yet it still
		// starts the next screen.
		StartupActivity failed = Robolectric.buildActivity(StartupActivity.class).setup().get();
		AppTestSupport.waitFor(() -> shadowOf(failed).getNextStartedActivity() != null);
		// The databases folder stays, only equipment.db is gone.
		dbDir.delete();
		dbDir.mkdir();
		File dbFile = new File(dbDir, "equipment.db");
		// A fresh splash taken through pause, stop, restart and resume must still copy
		// equipment.db into the existing empty folder.
		ActivityController<StartupActivity> splash = Robolectric.buildActivity(StartupActivity.class).setup();
		splash.pause().stop();
		splash.restart().resume();
		AppTestSupport.waitFor(() -> shadowOf(splash.get()).peekNextStartedActivity() != null);
		assertArrayEquals(splash.get().getResources().openRawResource(R.raw.equipment).readAllBytes(),
				Files.readAllBytes(dbFile.toPath()));
	}

	@Test
	public void aboutLoadsTheUserGuide() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_about).performClick();
		Intent about = shadowOf(main).getNextStartedActivity();
		AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		WebView page = screen.findViewById(R.id.aboutdesc);
		// The web view must load the English guide from assets, and that asset must exist and
		// contain its heading.
		assertEquals("file:///android_asset/help-en/userguide.html", shadowOf(page).getLastLoadedUrl());
		assertTrue(new String(screen.getAssets().open("help-en/userguide.html").readAllBytes()).contains("User guide"));
	}
}
