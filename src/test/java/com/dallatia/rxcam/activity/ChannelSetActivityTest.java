/*
 * Tests ChannelSetActivity's list against NativeRecorder: one row per saved device with its login
 * state, channels for logged-in devices, and a pick that finishes with the device name and channel
 * as the result. Each test starts from AppTestSupport.prepare and two recorder lines, and logs
 * devices in through DevicesManager before the screen opens. The cases cover a login that happens
 * while the screen is open, request code 4 picking channel 0 on expand, the password change
 * required before a pick, and editing a channel name from the main screen.
 */
package com.dallatia.rxcam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dallatia.rxcam.AppTestRunner;
import com.dallatia.rxcam.AppTestSupport;
import com.dallatia.rxcam.R;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.db.EyeHomeDevice;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.NativeRecorder;

@RunWith(AppTestRunner.class)
public class ChannelSetActivityTest {
	@Before
	public void setUp() throws Exception {
		AppTestSupport.prepare();
		NativeRecorder.addRecorder("10.1.0.1 9000 admin abc123 1 4 Door,Yard f f 1");
		NativeRecorder.addRecorder("10.1.0.3 9000 admin 000000 1 2 - 3 3 1");
	}

	private ChannelSetActivity open(int requestCode, String dataList) {
		Intent intent = new Intent(AppTestSupport.context(), ChannelSetActivity.class)
				.putExtra("fetchDevice", 1).putExtra("requestCode", requestCode).putExtra("dataList", dataList);
		// visible() attaches the window, so the list lays out the rows that row() reads.
		return Robolectric.buildActivity(ChannelSetActivity.class, intent).setup().visible().get();
	}

	private static String row(ExpandableListView list, int flatPos) {
		// getChildAt counts only laid-out rows, so the flat position is shifted by the first
		// visible one. A row that is off screen would give null.
		return ((TextView) list.getChildAt(flatPos - list.getFirstVisiblePosition())).getText().toString();
	}

	private static void clickChild(ExpandableListView list, int group, int child) {
		// The flat position counts the group headers and the children of expanded groups above
		// this child.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		// Goes through the list's own click handling, as a tap would, so the screen's child click
		// listener runs.
		list.performItemClick(null, flat, 0);
	}

	@Test
	public void channelPicker() {
		EyeHomeDevice a = AppTestSupport.loginDevice("dvrA", "10.1.0.1", 9000, "admin", "abc123");
		EyeHomeDevice b = AppTestSupport.loginDevice("dvrB", "10.1.0.2", 9000, "admin", "x");
		assertTrue(a.isLogined());
		// dvrB's login ends without success, yet loginDevice still returns because the connect
		// status changed.
		assertFalse(b.isLogined());
		// dataList marks channel 1 of dvrA as already in use.
		ChannelSetActivity activity = open(2, "1:dvrA:false:0;");
		ExpandableListView list = activity.findViewById(R.id.playbacklistview);
		AppTestSupport.idleFor(100);
		// The two spaces between the name and the state are part of the row text.
		assertEquals("dvrA  logged in", row(list, 0));
		assertEquals("dvrB  not logged in", row(list, 1));

		// the screen's timer shows a login that happens while it is open
		NativeRecorder.addRecorder("10.1.0.2 9000 admin x 0 1 - 1 1 1");
		DevicesManager.getInstance().deviceLogin(b);
		// waitFor gives the screen's timer looper time to run and refresh the row.
		AppTestSupport.waitFor(() -> row(list, 1).equals("dvrB  logged in"));

		list.expandGroup(1);
		assertTrue(list.isGroupExpanded(1));
		list.expandGroup(0);
		AppTestSupport.idleFor(100);
		// With group 0 expanded, flat position 0 is its header, and positions 1 to 4 are its four
		// children.
		assertEquals(4, list.getExpandableListAdapter().getChildrenCount(0));
		assertEquals("Channel 01", row(list, 1));
		// Child 1 is labelled "Channel 02" and carries the check mark, so dataList's channel
		// numbers are zero-based child indexes.
		assertEquals("Channel 02  \u2713", row(list, 2));

		clickChild(list, 0, 1); // channel 1 is already in dataList
		assertFalse(activity.isFinishing());
		// Child 3 is free, so picking it finishes the screen with the request code, 2, as its
		// result code.
		clickChild(list, 0, 3);
		assertTrue(activity.isFinishing());
		assertEquals(2, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("dvrA", result.getStringExtra("devicename"));
		assertEquals(3, result.getIntExtra("channel", -1));
	}

	@Test
	public void notLoggedInExpandsToNothingAndRequestFourPicksChannelZero() {
		AppTestSupport.loginDevice("dvrA", "10.1.0.1", 9000, "admin", "abc123");
		AppTestSupport.loginDevice("dvrB", "10.1.0.2", 9000, "admin", "x");
		// A null dataList leaves every channel unmarked.
		ChannelSetActivity activity = open(4, null);
		ExpandableListView list = activity.findViewById(R.id.playbacklistview);
		list.expandGroup(1);
		// dvrB is not logged in, so its group has no children and expanding it does not finish the
		// screen.
		assertEquals(0, list.getExpandableListAdapter().getChildrenCount(1));
		assertFalse(activity.isFinishing());
		list.expandGroup(0);
		// With request code 4, expanding a logged-in device finishes at once with channel 0; no
		// child click is needed.
		assertTrue(activity.isFinishing());
		assertEquals(4, shadowOf(activity).getResultCode());
		assertEquals("dvrA", shadowOf(activity).getResultIntent().getStringExtra("devicename"));
		assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("channel", -1));
	}

	@Test
	public void defaultPasswordIsChangedBeforeThePick() {
		EyeHomeDevice c = AppTestSupport.loginDevice("dvrC", "10.1.0.3", 9000, "admin", "000000");
		ChannelSetActivity activity = open(2, null);
		ExpandableListView list = activity.findViewById(R.id.playbacklistview);
		list.expandGroup(0);
		clickChild(list, 0, 1);
		// Logging in with password 000000 makes the pick ask for a password change first, instead
		// of finishing.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.need_change_password),
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Gives the button's handling looper time to start UpdatePasswdActivity for a result.
		AppTestSupport.idleFor(50);
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(UpdatePasswdActivity.class.getName(), started.getComponent().getClassName());

		ActivityController<UpdatePasswdActivity> passwd = Robolectric.buildActivity(UpdatePasswdActivity.class,
				started).setup();
		EditText first = passwd.get().findViewById(R.id.updatepasswd_new_text);
		EditText second = passwd.get().findViewById(R.id.updatepasswd_confirm_text);
		android.view.View save = passwd.get().findViewById(R.id.next_layout);
		first.setText("new#Pass1");
		second.setText("new#Pass2");
		// A mismatched confirmation and then an empty one are each rejected with a toast, and the
		// screen stays open; only matching values save.
		save.performClick();
		assertEquals(activity.getString(R.string.password_differ), ShadowToast.getTextOfLatestToast());
		second.setText("");
		save.performClick();
		assertEquals(activity.getString(R.string.password_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(passwd.get().isFinishing());
		second.setText("new#Pass1");
		save.performClick();
		assertTrue(passwd.get().isFinishing());
		// Result code 200 is the result that ChannelSetActivity acts on below.
		assertEquals(200, shadowOf(passwd.get()).getResultCode());

		// Counted before the result is delivered, so any later rise comes from the login that the
		// result triggers.
		int loginsBefore = logins();
		// Feeds the password screen's result into ChannelSetActivity's onActivityResult by hand.
		shadowOf(activity).receiveResult(started, 200, shadowOf(passwd.get()).getResultIntent());
		Cursor cursor = DBhelper.getInstance(activity).getSqlDB().rawQuery(
				"select usrpwd from dvr_usr where devicename=?", new String[] { "dvrC" });
		cursor.moveToFirst();
		// The new password is now stored in dvr_usr, and the pending pick of child 1 has finished
		// with result code 2.
		assertEquals("new#Pass1", cursor.getString(0));
		cursor.close();
		assertEquals(2, shadowOf(activity).getResultCode());
		assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("channel", -1));
		// the stand-in keeps the new password: the second login succeeds with it
		AppTestSupport.waitFor(() -> logins() > loginsBefore);
		assertTrue(c.isLogined());
		assertEquals("new#Pass1", c.getUsrPassword());
	}

	private static int logins() {
		int n = 0;
		for (String m : NativeRecorder.messageLog()) {
			// Counts logged messages that start with "0,5,"; the test only needs this count to
			// rise after the password result.
			n += m.startsWith("0,5,") ? 1 : 0;
		}
		return n;
	}

	@Test
	public void channelSettingsFromTheMainScreenShowAndSaveTheName() {
		EyeHomeDevice a = AppTestSupport.loginDevice("dvrA", "10.1.0.1", 9000, "admin", "abc123");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_channel_settings).performClick();
		// getNextStartedActivity takes the intent off the queue.
		Intent settings = shadowOf(main).getNextStartedActivity();
		// Opened with the main screen's intent, so a channel click here opens
		// ChannelInfoSetActivity instead of finishing with a pick.
		ChannelSetActivity activity = Robolectric.buildActivity(ChannelSetActivity.class, settings).setup().visible().get();
		ExpandableListView list = activity.findViewById(R.id.playbacklistview);
		list.expandGroup(0);
		AppTestSupport.idleFor(100);
		assertEquals(4, list.getExpandableListAdapter().getChildrenCount(0));
		clickChild(list, 0, 1);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChannelInfoSetActivity.class.getName(), started.getComponent().getClassName());

		ChannelInfoSetActivity info = Robolectric.buildActivity(ChannelInfoSetActivity.class, started).setup().get();
		EditText name = info.findViewById(R.id.channelinfo_name_text);
		// The field starts with the name of child 1 that the recorder holds.
		assertEquals("Yard", name.getText().toString());
		name.setText("Garden");
		info.findViewById(R.id.next_layout).performClick();
		assertEquals(info.getString(R.string.channel_name_saved), ShadowToast.getTextOfLatestToast());
		// The recorder keeps all channel names in one byte array separated by NUL bytes, and index
		// 1 is the channel just edited.
		String names = new String(NativeRecorder.getChannelName(a.getDvrId()), StandardCharsets.UTF_8);
		assertEquals("Garden", names.split("\0")[1]);
	}
}
