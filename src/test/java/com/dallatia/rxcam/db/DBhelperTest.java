/*
 * Checks that DBhelper's shared database stays open and takes writes after helper.close(). It also
 * checks that once the SQLiteDatabase itself is closed, the helper reopens it for the next query.
 */
package com.dallatia.rxcam.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.dallatia.rxcam.AppTestRunner;
import com.dallatia.rxcam.AppTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class DBhelperTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.prepare();
	}

	@Test
	public void databaseOutlivesCloseAndReopensOnceClosed() {
		DBhelper helper = DBhelper.getInstance(AppTestSupport.context());
		// An empty device table yields null, not an empty array.
		assertNull(helper.getAllDevices());
		SQLiteDatabase db = helper.getSqlDB();
		helper.close();
		AppTestSupport.saveDevice("Shop", "192.168.1.10", 9000, "admin", "123456", 6);
		assertTrue(db.isOpen());
		db.close();
		// db was closed on the line above, so this query only works if the helper reopens the
		// database.
		EyeHomeDevice[] devices = helper.getAllDevices();
		assertEquals(1, devices.length);
		// The saved fields come back unchanged, and DDNS use defaults to false.
		assertEquals("Shop 192.168.1.10 9000 admin 123456 6 false", devices[0].getDeviceName() + " "
				+ devices[0].getDevIP() + " " + devices[0].getDevicePort() + " " + devices[0].getUsrName() + " "
				+ devices[0].getUsrPassword() + " " + devices[0].getChannelNum() + " " + devices[0].isUseDDNSid());
		assertTrue(devices[0].getDevDBid() > 0);
	}
}
