/*
 * Drives DeviceAddActivity through Robolectric the way a user would. Each test opens the add or
 * edit screen from MainActivity, types into the form and presses save. It then checks the
 * connection status text, the dvr_usr row written to the database and the activity started next.
 * open stores the built activity in screen, and type, text, save and waitStatus all read it, so
 * open must run before any of them. Login results arrive on other threads, so status checks poll
 * through AppTestSupport.waitFor rather than idling once.
 */
package com.dallatia.rxcam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dallatia.rxcam.AppTestRunner;
import com.dallatia.rxcam.AppTestSupport;
import com.dallatia.rxcam.R;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.decode.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.NativeRecorder;

@RunWith(AppTestRunner.class)
public class DeviceAddActivityTest {
	/**
	 * The activity built by the most recent open call. It stays null until open runs, so every
	 * helper that reads it throws before then.
	 */
	private Activity screen;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.prepare();
	}

	/**
	 * A null name takes the add path. A name takes the edit path, which shows a picker dialog
	 * whose items are device names and clicks the item at that name's position in the list.
	 */
	private DeviceAddActivity open(String devicename) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		if (devicename == null) {
			main.findViewById(R.id.main_add_device).performClick();
		} else {
			main.findViewById(R.id.main_edit_device).performClick();
			AlertDialog pick = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			int i = Arrays.asList(shadowOf(pick).getItems()).indexOf(devicename);
			shadowOf(pick).clickOnItem(i);
		}
		Intent intent = shadowOf(main).getNextStartedActivity();
		// On the add path both sides are null: the intent carries no "devicename" extra, so
		// getStringExtra returns null.
		assertEquals(devicename, intent.getStringExtra("devicename"));
		// setup() runs create, start and resume, so the form's views exist and can be read as soon
		// as this returns.
		DeviceAddActivity add = Robolectric.buildActivity(DeviceAddActivity.class, intent).setup().get();
		screen = add;
		return add;
	}

	private void type(int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Every call overwrites all five fields, so a test that reuses the form replaces earlier
	 * entries instead of appending to them.
	 */
	private void fill(String name, String ip, String port, String user, String pwd) {
		type(R.id.dev_name_text, name);
		type(R.id.dev_ip_text, ip);
		type(R.id.dev_port_text, port);
		type(R.id.dev_username_text, user);
		type(R.id.dev_passwd_text, pwd);
	}

	private void save() {
		screen.findViewById(R.id.next_layout).performClick();
	}

	/**
	 * Compares against the localized string of the resource id and polls until the status text
	 * equals it.
	 */
	private void waitStatus(int id) {
		AppTestSupport.waitFor(() -> text(R.id.dev_connect_status_text).equals(screen.getString(id)));
	}

	/**
	 * Returns null when no row has that name. Otherwise it returns the eight columns as text in
	 * select order: name, ip, port, user, password, chnum, ddnsid, useddnsid. Numeric columns come
	 * back in their text form, so a port is "9000".
	 */
	private static String[] row(String name) {
		Cursor c = DBhelper.getInstance(AppTestSupport.context()).getSqlDB().rawQuery("select devicename, "
				+ "deviceip, deviceport, usrname, usrpwd, chnum, ddnsid, useddnsid from dvr_usr where devicename=?",
				new String[] { name });
		String[] r = null;
		if (c.moveToFirst()) {
			r = new String[8];
			for (int i = 0; i < 8; i++) {
				r[i] = c.getString(i);
			}
		}
		c.close();
		return r;
	}

	@Test
	public void addByIpAddressOpensLiveView() {
		DeviceAddActivity add = open(null);
		fill("Office", "192.168.1.10", "9000", "admin", "123456");
		save();
		waitStatus(R.string.connect_success);
		// After a login by address, the saved row has chnum 0, an empty ddnsid and useddnsid 0.
		// The screen still shows the 6 channels the login reported.
		assertEquals("[Office, 192.168.1.10, 9000, admin, 123456, 0, , 0]", Arrays.toString(row("Office")));
		assertEquals("6", text(R.id.dev_chnum_text));
		// A successful login finishes the add screen and starts LiveActivity, passing the device
		// name under "name".
		assertTrue(add.isFinishing());
		Intent live = shadowOf(add).getNextStartedActivity();
		assertEquals(LiveActivity.class.getName(), live.getComponent().getClassName());
		assertEquals("Office", live.getStringExtra("name"));
	}

	@Test
	public void failedLoginsShowTheirReason() {
		DeviceAddActivity add = open(null);
		fill("Office", "192.168.1.10", "9000", "admin", "wrong");
		save();
		// Each failure maps to its own status string: a wrong password, then an unknown user, then
		// an unreachable address.
		waitStatus(R.string.connect_password_err);
		fill("Office", "192.168.1.10", "9000", "nobody", "wrong");
		save();
		waitStatus(R.string.connect_usrname_err);
		fill("Office", "10.9.9.9", "9000", "admin", "123456");
		save();
		waitStatus(R.string.connect_fail);
		// A failed login still leaves the row in the table, updated to the address of the last
		// attempt.
		assertEquals("10.9.9.9", row("Office")[1]);
		assertNull(shadowOf(add).getNextStartedActivity());
		assertFalse(add.isFinishing());
	}

	@Test
	public void badEntriesAreNotSaved() {
		// The existing "Shop" row turns the last bad entry into a duplicate name.
		AppTestSupport.saveDevice("Shop", "192.168.1.12", 9000, "admin", "123456", 20);
		open(null);
		// Each entry breaks one field: an empty name, the literal name "error", an address byte of
		// 300, ports 1024 and 70000, an empty user, an empty password, and finally a name already
		// in the table.
		String[][] bad = { { "", "192.168.1.10", "9000", "admin", "1" }, { "error", "192.168.1.10", "9000", "admin", "1" },
				{ "A", "192.168.1.300", "9000", "admin", "1" }, { "A", "192.168.1.10", "1024", "admin", "1" },
				{ "A", "192.168.1.10", "70000", "admin", "1" }, { "A", "192.168.1.10", "9000", "", "1" },
				{ "A", "192.168.1.10", "9000", "admin", "" }, { "Shop", "192.168.1.10", "9000", "admin", "1" } };
		for (String[] b : bad) {
			fill(b[0], b[1], b[2], b[3], b[4]);
			save();
			// A short idle lets each refused save finish its work before the form is refilled.
			AppTestSupport.idleFor(50);
		}
		// Only the latest toast is checked, and it comes from the final, duplicate-name entry.
		assertEquals(screen.getString(R.string.duplicate_name), ShadowToast.getTextOfLatestToast());
		Cursor c = DBhelper.getInstance(screen).getSqlDB().rawQuery("select count(*) from dvr_usr", null);
		c.moveToFirst();
		// Only the pre-saved "Shop" row exists, so none of the eight entries was written.
		assertEquals(1, c.getInt(0));
		c.close();
		// The status text stays empty because no entry got as far as a login.
		assertEquals("", text(R.id.dev_connect_status_text));
	}

	@Test
	public void defaultPasswordIsChangedAndLogsInAgain() {
		DeviceAddActivity add = open(null);
		// The password "000000" makes a successful login ask for a password change through an
		// AlertDialog.
		fill("Store", "192.168.1.11", "9000", "admin", "000000");
		save();
		waitStatus(R.string.connect_success);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(add.getString(R.string.need_change_password), shadowOf(dialog).getMessage().toString());
		// Confirming the dialog starts UpdatePasswdActivity for a result, which the test builds
		// from the recorded intent.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idleFor(50);
		Intent started = shadowOf(add).getNextStartedActivityForResult().intent;
		UpdatePasswdActivity passwd = Robolectric.buildActivity(UpdatePasswdActivity.class, started).setup().get();
		((EditText) passwd.findViewById(R.id.updatepasswd_new_text)).setText("Str0ng!");
		((EditText) passwd.findViewById(R.id.updatepasswd_confirm_text)).setText("Str0ng!");
		passwd.findViewById(R.id.next_layout).performClick();
		assertEquals(200, shadowOf(passwd).getResultCode());

		// Records the log size first, so that the messages sent after the result are the ones from
		// index before onward.
		int before = NativeRecorder.messageLog().size();
		// Handing back result code 200 writes the new password into the field and the row, and
		// logs in again.
		shadowOf(add).receiveResult(started, 200, shadowOf(passwd).getResultIntent());
		assertEquals("Str0ng!", text(R.id.dev_passwd_text));
		assertEquals("Str0ng!", row("Store")[4]);
		AppTestSupport.waitFor(() -> NativeRecorder.messageLog().size() > before);
		assertTrue(NativeRecorder.messageLog().get(before).startsWith("0,5,"));
		waitStatus(R.string.connect_success);
		save(); // saved again, it keeps the channel count that the login gave
		// After this second save the row keeps chnum "4" from the fresh login.
		assertEquals("4", row("Store")[5]);
	}

	@Test
	public void editShowsSavedValuesAndRenames() {
		AppTestSupport.saveDevice("Shop", "192.168.1.12", 9000, "admin", "123456", 20);
		// Only "Office" is logged in through AppTestSupport, so its edit screen shows a channel
		// count and a success status.
		AppTestSupport.loginDevice("Office", "192.168.1.10", 9000, "admin", "123456");
		open("Office");
		// Joining the seven displayed values with "|" checks them all in one assertion.
		assertEquals("Office|192.168.1.10|9000|admin|123456|6|" + screen.getString(R.string.connect_success),
				text(R.id.dev_name_text) + "|" + text(R.id.dev_ip_text) + "|" + text(R.id.dev_port_text) + "|"
						+ text(R.id.dev_username_text) + "|" + text(R.id.dev_passwd_text) + "|"
						+ text(R.id.dev_chnum_text) + "|" + text(R.id.dev_connect_status_text));
		save(); // unchanged name: no duplicate check
		AppTestSupport.idleFor(50);
		// No toast has been shown in this test at all, so the latest toast is null.
		assertNull(ShadowToast.getTextOfLatestToast());
		type(R.id.dev_name_text, "Shop");
		save();
		AppTestSupport.idleFor(50);
		// Renaming to an existing name is refused with a toast, and the row keeps its old name.
		assertEquals(screen.getString(R.string.duplicate_name), ShadowToast.getTextOfLatestToast());
		assertEquals("Office", row("Office")[0]);
		type(R.id.dev_name_text, "Office2");
		save();
		// A rename replaces the row instead of adding a second one.
		assertNull(row("Office"));
		assertEquals("192.168.1.10", row("Office2")[1]);
		assertEquals("6", row("Office2")[5]); // the channel count is kept
		waitStatus(R.string.connect_success);
	}

	@Test
	public void ddnsIdModeScansTheIdAndSavesIt() throws Exception {
		// Spinner position 1 switches the form to ID mode: the ID row appears and the IP row is
		// hidden.
		DeviceAddActivity add = open(null);
		((Spinner) add.findViewById(R.id.dev_login_mode_spinner)).setSelection(1);
		AppTestSupport.idleFor(50);
		assertEquals(View.VISIBLE, add.findViewById(R.id.login_ddns_id_row).getVisibility());
		assertEquals(View.GONE, add.findViewById(R.id.dev_ip_text_row).getVisibility());
		// The camera button starts CaptureActivity for a result.
		add.findViewById(R.id.openCameraBut).performClick();
		Intent scan = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());

		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
		// previewView and camera are private fields of CaptureActivity, read by reflection. The
		// test calls surfaceCreated on every registered callback itself before it reads the camera
		// field.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(ReflectionHelpers.<SurfaceView>getField(capture,
				"previewView")).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
			cb.surfaceCreated(holder);
		}
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// An NV21 frame takes width*height*3/2 bytes, so 640x480 gives 460800 bytes. An all-zero
		// frame holds no code, so the capture screen must stay open.
		shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
		assertFalse(capture.isFinishing());
		shadowOf(camera).invokePreviewCallback(qrFrame("RX0012AB", size.width, size.height));
		assertTrue(capture.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());

		shadowOf(add).receiveResult(scan, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
		assertEquals("RX0012AB", text(R.id.dev_ddns_id_text));
		type(R.id.dev_name_text, "Remote");
		type(R.id.dev_port_text, "9000");
		type(R.id.dev_username_text, "admin");
		type(R.id.dev_passwd_text, "123456");
		save();
		// In ID mode the ip column stays empty, the scanned ID is saved in ddnsid and useddnsid is
		// 1.
		assertEquals("[Remote, , 9000, admin, 123456, 0, RX0012AB, 1]", Arrays.toString(row("Remote")));
	}

	/** An NV21 frame whose grey plane holds the QR code of text, the rest mid grey. */
	private static byte[] qrFrame(String text, int width, int height) throws Exception {
		// The code is encoded as a height-by-height square so that it fills the frame's full
		// height.
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height, height);
		byte[] frame = new byte[width * height * 3 / 2];
		// 128 is the neutral value for the chroma bytes after the grey plane. The loop below
		// overwrites only the first width*height bytes.
		Arrays.fill(frame, (byte) 128);
		// Centres the square horizontally. With width 640 and height 480, left is 80, so the code
		// covers columns 80 to 559.
		int left = (width - height) / 2;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Pixels outside the square, and light modules inside it, become 255. Dark modules
				// become 0.
				boolean dark = x >= left && x < left + height && m.get(x - left, y);
				frame[y * width + x] = (byte) (dark ? 0 : 255);
			}
		}
		return frame;
	}
}
