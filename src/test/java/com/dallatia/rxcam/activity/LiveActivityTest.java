/*
 * Exercises LiveActivity against NativeRecorder, whose queries (isLiveRunning, isLiveMuted,
 * isLiveRecording) and logs (messageLog, ptzLog) show what the activity asked of each device
 * channel. login stores the device id in dvr, which waitForRunning and assertPtz read, so it must
 * come first. open builds the activity and keeps its controller so that tearDown can finish the
 * lifecycle. Views are reached through the activity's private pageViews list by reflection, and a
 * pager page turn only completes while frames keeps drawing the decor view. Channels start and
 * stop on other threads, so most checks poll.
 */
package com.dallatia.rxcam.activity;

import static com.dallatia.rxcam.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.AppTestRunner;
import com.dallatia.rxcam.customwidget.MultiViewLayout;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.viewidget.VideoViewPager;
import com.dallatia.rxcam.viewidget.VideoViewerLayout;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.NativeRecorder;

@RunWith(AppTestRunner.class)
public class LiveActivityTest {
	private ActivityController<LiveActivity> controller;
	private LiveActivity activity;
	/**
	 * The device id from the latest login. Tests that log into a second device overwrite it.
	 */
	private int dvr;

	@Before
	public void setUp() throws Exception {
		prepare();
	}

	@After
	public void tearDown() {
		// Runs the rest of the lifecycle only when a test opened an activity and did not destroy
		// it itself.
		if (controller != null && !activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	private void login(String name, String ip, String user, String pwd) {
		dvr = loginDevice(name, ip, 9000, user, pwd).getDvrId();
	}

	private void open(String name) {
		Intent intent = new Intent(context(), LiveActivity.class);
		// Without a name the intent has no "name" extra; pickOneChannel uses this to start with
		// empty views.
		if (name != null) {
			intent.putExtra("name", name);
		}
		controller = Robolectric.buildActivity(LiveActivity.class, intent).setup();
		activity = controller.get();
	}

	/** Opens the 6-channel recorder and waits until its six views play. */
	private void open6() {
		login("dvr6", "192.168.1.10", "admin", "123456");
		open("dvr6");
		waitForRunning(0, 6, true);
	}

	/**
	 * Checks the half-open channel range [from, to). It polls until every channel's state matches
	 * running, then idles 100 ms so the views can catch up.
	 */
	private void waitForRunning(int from, int to, boolean running) {
		waitFor(() -> {
			for (int ch = from; ch < to; ch++) {
				if (NativeRecorder.isLiveRunning(dvr, ch) != running) {
					return false;
				}
			}
			return true;
		});
		idleFor(100);
	}

	private MultiViewLayout page(int i) {
		// An unchecked cast of the activity's private page list, returning page i's
		// MultiViewLayout.
		return ((List<MultiViewLayout>) ReflectionHelpers.getField(activity, "pageViews")).get(i);
	}

	private VideoViewerLayout window(int i) {
		// Passes the overall view index to page 0's obtainView. The tests use it this way even for
		// views on later pages, such as 19, 20 or 32.
		return page(0).obtainView(i);
	}

	/** Lets the screen draw for ms, which runs the pager's page turn. */
	private void frames(long ms) {
		View decor = activity.getWindow().getDecorView();
		// Draws once per 20 ms step, so frames(700) draws 35 times with an idle after each.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		for (long t = 0; t < ms; t += 20) {
			decor.draw(new Canvas(bitmap));
			idleFor(20);
		}
	}

	/** A touch on v, above its middle (where an empty window has its "+"), moved by dx. */
	private void touch(View v, int action, float dx) {
		int[] loc = new int[2];
		v.getLocationInWindow(loc);
		long t = SystemClock.uptimeMillis();
		// The event sits at half the view's width plus dx and a quarter of its height, in window
		// coordinates.
		MotionEvent ev = MotionEvent.obtain(t, t, action, loc[0] + v.getWidth() / 2f + dx, loc[1] + v.getHeight() / 4f, 0);
		// Dispatching from the root lets the real hierarchy route the event, so parent views see
		// it first.
		v.getRootView().dispatchTouchEvent(ev);
	}

	private void tap(View v) {
		touch(v, MotionEvent.ACTION_DOWN, 0);
		touch(v, MotionEvent.ACTION_UP, 0);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idleFor(50);
	}

	private android.widget.PopupWindow popup() {
		return shadowOf((android.app.Application) context()).getLatestPopupWindow();
	}

	private void clickInPopup(int id) {
		popup().getContentView().findViewById(id).performClick();
		idleFor(50);
	}

	private String msg() {
		return ((TextView) activity.findViewById(R.id.liveplay_msg_textview)).getText().toString();
	}

	private int icon(int id) {
		// The resource id the background was created from shows which icon state is on the button.
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private int rows(String table) {
		return (int) android.database.DatabaseUtils.queryNumEntries(DBhelper.getInstance(context()).getSqlDB(), table);
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void mainScreenOpensLiveView() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_live).performClick();
		assertEquals(LiveActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void openDeviceChannels() {
		open6();
		assertEquals(6, page(0).getChildCount());
		List<String> log = NativeRecorder.messageLog();
		for (int ch = 0; ch < 6; ch++) {
			// For each channel, one logged message must appear at an earlier log position than the
			// other.
			assertTrue(log.indexOf("1,16," + ch + "," + dvr + ",0") < log.indexOf("1,15," + ch + "," + dvr + ",0"));
			// While a channel plays, the window's child 1 and its "+" button are hidden.
			assertEquals(View.GONE, window(ch).getChildAt(1).getVisibility());
			assertEquals(View.GONE, window(ch).getVideoViewer().getmLivePlusImageBtn().getVisibility());
		}
		// The message text is the device name plus "-Channel " and the one-based channel number.
		assertEquals("dvr6-Channel 1", msg());
		controller.pause().stop().destroy();

		login("dvr20", "192.168.1.12", "admin", "123456");
		open("dvr20");
		// A 20-channel device fills two pages of 16, and only page 0's channels start. Channel 16
		// stays idle until its page is shown.
		waitForRunning(0, 16, true);
		assertEquals(16, page(0).getChildCount());
		assertEquals(16, page(1).getChildCount());
		assertFalse(NativeRecorder.isLiveRunning(dvr, 16));
		((VideoViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
		// Turning to page 1 starts channels 16 to 19 and stops 0 to 15. Views from 20 on have no
		// channel, so their "+" shows.
		frames(700);
		waitForRunning(16, 20, true);
		waitForRunning(0, 16, false);
		assertEquals(View.GONE, window(19).getVideoViewer().getmLivePlusImageBtn().getVisibility());
		assertEquals(View.VISIBLE, window(20).getVideoViewer().getmLivePlusImageBtn().getVisibility());
		controller.pause().stop().destroy();

		// the rights of channels 16 to 31 hold on their bits too
		NativeRecorder.addRecorder("192.168.1.14 9000 admin 123456 1 36 - fffffffff fffffffff 1 -");
		login("dvr36", "192.168.1.14", "admin", "123456");
		open("dvr36");
		((VideoViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
		frames(700);
		waitForRunning(16, 32, true);
	}

	@Test
	public void pickOneChannel() {
		login("dvr6", "192.168.1.10", "admin", "123456");
		open(null);
		// Both view 1 and then view 0 get child position 2 of the first device, which the message
		// shows as "Channel 3".
		for (int view : new int[] { 1, 0 }) {
			View plus = window(view).getVideoViewer().getmLivePlusImageBtn();
			touch(plus, MotionEvent.ACTION_DOWN, 0);
			touch(plus, MotionEvent.ACTION_UP, 0);
			Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
			ChannelSetActivity set = Robolectric.buildActivity(ChannelSetActivity.class, picker).setup().get();
			ExpandableListView list = set.findViewById(R.id.playbacklistview);
			list.expandGroup(0);
			list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 2)), 0);
			// ChannelSetActivity finishes with result code 2, which the test hands back unchanged.
			assertEquals(2, shadowOf(set).getResultCode());
			shadowOf(activity).receiveResult(picker, 2, shadowOf(set).getResultIntent());
			waitForRunning(2, 3, true);
			assertEquals("dvr6-Channel 3", msg());
			// view 1 is stopped and keeps its channel for a replay
			click(R.id.liveplaystop_layout);
		}
		// the pick into view 0 cleared view 1, which had the same channel: nothing to replay there
		tap(window(1));
		// Views with a channel to replay show the replay icon; the others show the plain stop
		// icon.
		assertEquals(R.drawable.livestopbtn, icon(R.id.liveplaystop));
		tap(window(0));
		assertEquals(R.drawable.livestopbtn_replay, icon(R.id.liveplaystop));
	}

	/** Taps the "+" of an empty view and picks channel ch of the first device. */
	private void pick(int view, int ch) {
		tap(window(view).getVideoViewer().getmLivePlusImageBtn());
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		ChannelSetActivity set = Robolectric.buildActivity(ChannelSetActivity.class, picker).setup().get();
		ExpandableListView list = set.findViewById(R.id.playbacklistview);
		list.expandGroup(0);
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, ch)), 0);
		shadowOf(activity).receiveResult(picker, 2, shadowOf(set).getResultIntent());
	}

	@Test
	public void recordingOnTheLastPageStopsWithTheLayout() {
		login("dvr6", "192.168.1.10", "admin", "123456");
		open(null);
		chooseMode(6);
		((VideoViewPager) activity.findViewById(R.id.pager)).setCurrentItem(5);
		frames(700);
		pick(32, 2);
		waitForRunning(2, 3, true);
		click(R.id.liveplaysrecord_layout);
		clickInPopup(R.id.live_record_view3_btn);
		assertTrue(NativeRecorder.isLiveRecording(dvr, 2));
		chooseMode(4);
		// Changing the layout stops the recording that was running.
		assertFalse(NativeRecorder.isLiveRecording(dvr, 2));
	}

	@Test
	public void selectView() {
		open6();
		tap(window(1));
		// The selected window's background turns to 0xFFE0506A, and every other window's
		// background is black.
		assertEquals(0xFFE0506A, ((ColorDrawable) window(1).getBackground()).getColor());
		assertEquals(0xFF000000, ((ColorDrawable) window(0).getBackground()).getColor());
		assertEquals("dvr6-Channel 2", msg());
		assertFalse(NativeRecorder.isLiveMuted(dvr, 1));
		idleFor(400);
		tap(window(0));
		// Selecting view 0 mutes channel 1 and unmutes channel 0, so only the selected view has
		// sound.
		assertTrue(NativeRecorder.isLiveMuted(dvr, 1));
		assertFalse(NativeRecorder.isLiveMuted(dvr, 0));
		assertEquals(0xFF000000, ((ColorDrawable) window(1).getBackground()).getColor());
	}

	@Test
	public void stopAndReplay() {
		open6();
		// The stop button acts on the selected view, view 0 at first. It switches to the replay
		// icon while the stop-all icon is unchanged.
		click(R.id.liveplaystop_layout);
		assertFalse(NativeRecorder.isLiveRunning(dvr, 0));
		assertEquals(R.drawable.livestopbtn_replay, icon(R.id.liveplaystop));
		assertEquals(R.drawable.livestopallbtn, icon(R.id.liveplaystopall));
		click(R.id.liveplaystop_layout);
		waitForRunning(0, 1, true);
		assertEquals(R.drawable.livestopbtn, icon(R.id.liveplaystop));
		// Stop-all stops all six channels and switches both icons to replay. The next press starts
		// all six again.
		click(R.id.liveplayallstop_layout);
		waitForRunning(0, 6, false);
		assertEquals(R.drawable.livestopbtn_replay, icon(R.id.liveplaystop));
		assertEquals(R.drawable.livestopallbtn_replay, icon(R.id.liveplaystopall));
		click(R.id.liveplayallstop_layout);
		waitForRunning(0, 6, true);
		assertEquals(R.drawable.livestopbtn, icon(R.id.liveplaystop));
		assertEquals(R.drawable.livestopallbtn, icon(R.id.liveplaystopall));

		// replayed, and replaced by another device before the channels report loading
		int dvr6 = dvr;
		NativeRecorder.addRecorder("10.1.0.1 9000 admin abc123 1 4 - f f 1");
		login("dvr4", "10.1.0.1", "admin", "abc123");
		// The first click stops all channels and idles. The second replays them at once, and the
		// list is opened 100 ms later, before any channel reports loading.
		click(R.id.liveplayallstop_layout);
		activity.findViewById(R.id.liveplayallstop_layout).performClick();
		SystemClock.sleep(100);
		activity.findViewById(R.id.liveplaylist_layout).performClick();
		Intent list = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The device list is never built; its result, code 4 with a device name and channel, is
		// delivered directly.
		shadowOf(activity).receiveResult(list, 4, new Intent().putExtra("devicename", "dvr4").putExtra("channel", 0));
		waitForRunning(0, 4, true);
		// Restores the first device's id so that waitForRunning checks that the replaced channels
		// ended stopped.
		dvr = dvr6;
		waitForRunning(0, 6, false);
	}

	/**
	 * Clicks the popup entry whose text equals the view count; nothing is clicked if none matches.
	 * The 200 ms idle lets the new layout apply.
	 */
	private void chooseMode(int views) {
		click(R.id.viewsmode_layout);
		ViewGroup modes = (ViewGroup) popup().getContentView();
		for (int i = 0; i < modes.getChildCount(); i++) {
			if (((TextView) modes.getChildAt(i)).getText().toString().equals(String.valueOf(views))) {
				modes.getChildAt(i).performClick();
			}
		}
		idleFor(200);
	}

	@Test
	public void changeLayout() {
		open6();
		click(R.id.liveplaysrecord_layout);
		clickInPopup(R.id.live_record_view1_btn);
		assertTrue(NativeRecorder.isLiveRecording(dvr, 0));
		chooseMode(9);
		assertFalse(NativeRecorder.isLiveRecording(dvr, 0));
		// Nine views a page gives 4 pages and 4 indicator children. Page 1's getCurrPageIndex
		// reports 9, which is 1 × 9.
		assertEquals(4, ((VideoViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
		assertEquals(4, ((ViewGroup) activity.findViewById(R.id.indicator)).getChildCount());
		assertEquals(9, page(0).getChildCount());
		assertEquals(9, page(1).getCurrPageIndex());
		waitForRunning(0, 6, true);
		// With only six channels, view 6 has none, so its "+" shows.
		assertEquals(View.VISIBLE, window(6).getVideoViewer().getmLivePlusImageBtn().getVisibility());
		chooseMode(4);
		// Four views a page gives 8 pages. Only the four channels on screen keep running; 4 and 5
		// stop.
		assertEquals(8, ((VideoViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
		assertEquals(4, page(0).getChildCount());
		waitForRunning(0, 4, true);
		waitForRunning(4, 6, false);
	}

	/** Presses and releases a button as a finger does. */
	private void press(View button) {
		long t = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		idleFor(50);
	}

	private void assertPtz(int ch, int command, int p1) {
		List<String> log = NativeRecorder.ptzLog();
		String head = dvr + "," + ch + "," + command + "," + p1;
		// Every press must add exactly two entries, in this order, sharing device, channel,
		// command and parameter and ending in ",1,0" then ",0,0".
		assertEquals(List.of(head + ",1,0", head + ",0,0"), log.subList(log.size() - 2, log.size()));
	}

	/**
	 * Opens the preset dialog, types the preset number and clicks the given button.
	 */
	private void preset(int button, String number) {
		click(R.id.cloudset_btn);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.pointset_text)).setText(number);
		dialog.findViewById(button).performClick();
	}

	@Test
	public void fullScreenAndPtz() {
		open6();
		tap(window(1));
		tap(window(1));
		idleFor(100);
		assertTrue(page(0).isScaledToFull);
		assertTrue(page(1).isScaledToFull);
		// Two taps on the same view scale both pages to full, so the window is as wide as its
		// page.
		assertEquals(page(0).getWidth(), window(1).getWidth());
		click(R.id.liveplaycloud_layout);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.liveplay_cloudtool).getVisibility());
		press(activity.findViewById(R.id.cloud_arrow_up_btn));
		// Before the speed dialog is used, the parameter logged with each press is 50.
		assertPtz(1, 0, 50);
		press(activity.findViewById(R.id.cloudscalefocus_near_btn));
		assertPtz(1, 8, 50);
		press(activity.findViewById(R.id.cloudfocus_far_btn));
		assertPtz(1, 11, 50);
		press(activity.findViewById(R.id.cloudaperture_on_btn));
		assertPtz(1, 13, 50);
		click(R.id.cloudspeex_btn);
		SeekBar speed = ShadowDialog.getLatestDialog().findViewById(R.id.ptzspeexseek);
		speed.setProgress(80);
		// Setting the progress alone does not reach the activity, so the test fires
		// onStopTrackingTouch itself; later commands then carry 80.
		shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
		// the arrows on the video and a drag on it
		View right = window(1).getChildAt(5);
		assertEquals(View.VISIBLE, right.getVisibility());
		press(right);
		assertPtz(1, 3, 80);
		touch(window(1), MotionEvent.ACTION_DOWN, 0);
		// A 60 px drag to the left over the video sends command 2 at the set speed.
		touch(window(1), MotionEvent.ACTION_UP, -60);
		assertPtz(1, 2, 80);
		preset(R.id.ptzset_call, "7");
		// Preset buttons log commands 14 and 15 with the typed number 7 as the parameter.
		assertEquals(dvr + ",1,14,7,0,0", NativeRecorder.ptzLog().get(NativeRecorder.ptzLog().size() - 1));
		preset(R.id.ptzset_goto, "7");
		assertEquals(dvr + ",1,15,7,0,0", NativeRecorder.ptzLog().get(NativeRecorder.ptzLog().size() - 1));
		// the PTZ panel off, a swipe shows the next view, and a double tap goes back
		click(R.id.liveplaycloud_layout);
		// With PTZ off, a 150 px swipe to the left shows the next view full screen.
		swipe(window(1), -150);
		assertEquals("dvr6-Channel 3", msg());
		assertEquals(page(0).getWidth(), window(2).getWidth());
		// past the page's last view the pager turns; back from the next page's first view shows view 6
		for (int view = 2; view < 6; view++) {
			swipe(window(view), -150);
		}
		frames(700);
		assertEquals(1, ((VideoViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
		assertEquals(page(1).getWidth(), window(6).getWidth());
		// Turning to page 1 stops page 0's channels, and the views there are empty on a
		// six-channel device.
		waitForRunning(0, 6, false);
		// Swiping to the right from view 6 goes back to view 5, which is shown as "Channel 6", and
		// page 0's channels start again.
		swipe(window(6), 150);
		frames(700);
		waitForRunning(0, 6, true);
		assertEquals("dvr6-Channel 6", msg());
		assertEquals(page(0).getWidth(), window(5).getWidth());
		idleFor(400);
		tap(window(5));
		tap(window(5));
		idleFor(100);
		// A second double tap restores the grid on both pages.
		assertFalse(page(0).isScaledToFull);
		assertFalse(page(1).isScaledToFull);
	}

	/**
	 * Sends only a down and an up event, dx apart, with no moves in between.
	 */
	private void swipe(View v, float dx) {
		touch(v, MotionEvent.ACTION_DOWN, 0);
		touch(v, MotionEvent.ACTION_UP, dx);
		idleFor(100);
	}

	@Test
	public void rights() {
		// The guest account plays only channels 0 and 1. Channel 2 is refused with a toast, and so
		// is PTZ, so ptzLog stays empty.
		login("guest6", "192.168.1.10", "guest", "guest");
		open("guest6");
		waitForRunning(0, 2, true);
		assertFalse(NativeRecorder.isLiveRunning(dvr, 2));
		assertEquals(activity.getString(R.string.channel_authority_limited), toast());
		ShadowToast.reset();
		click(R.id.liveplaycloud_layout);
		press(activity.findViewById(R.id.cloud_arrow_down_btn));
		assertEquals(activity.getString(R.string.channel_authority_limited), toast());
		assertTrue(NativeRecorder.ptzLog().isEmpty());
		controller.pause().stop().destroy();

		// This account gets the general limit toast: no channel plays and view 0 keeps its "+".
		login("viewer", "192.168.1.13", "viewer", "viewer");
		open("viewer");
		idleFor(300);
		assertEquals(activity.getString(R.string.authority_limited), toast());
		waitForRunning(0, 4, false);
		assertEquals(View.VISIBLE, window(0).getVideoViewer().getmLivePlusImageBtn().getVisibility());
	}

	private String lastFile(String table) {
		// The last cursor row gives columns 1 to 3: device name, one-based channel and file name.
		android.database.Cursor c = DBhelper.getInstance(context()).getSqlDB().rawQuery("select * from " + table, null);
		c.moveToLast();
		String row = c.getString(1) + "," + c.getString(2) + "," + c.getString(3);
		c.close();
		return row;
	}

	@Test
	public void snapshots() {
		open6();
		click(R.id.liveplayscreenshot_layout);
		clickInPopup(R.id.live_snapshot_view2_btn);
		assertEquals(1, rows("images"));
		String[] row = lastFile("images").split(",");
		assertEquals("dvr6", row[0]);
		assertEquals("2", row[1]);
		// The file name is relative to the snapshot directory and must point to a non-empty file.
		assertTrue(new File(com.dallatia.rxcam.db.ApplicationAttr.getSnapshotImageDir() + row[2]).length() > 0);
		assertEquals(activity.getString(R.string.snapshot_done), toast());
		ShadowToast.reset();
		clickInPopup(R.id.live_snapshot_all_btn);
		waitFor(() -> activity.getString(R.string.snapshot_done).equals(toast()));
		// One single snapshot plus six from the batch gives 7 rows.
		assertEquals(7, rows("images"));
	}

	@Test
	public void record() {
		open6();
		click(R.id.liveplaysrecord_layout);
		clickInPopup(R.id.live_record_view1_btn);
		assertTrue(NativeRecorder.isLiveRecording(dvr, 0));
		// While view 1 records, its popup button shows the recording drawable.
		assertEquals(R.drawable.live_record_view_a2_1, shadowOf(
				popup().getContentView()
						.findViewById(R.id.live_record_view1_btn).getBackground()).getCreatedFromResId());
		idleFor(300);
		clickInPopup(R.id.live_record_view1_btn);
		assertFalse(NativeRecorder.isLiveRecording(dvr, 0));
		String[] row = lastFile("videos").split(",");
		assertEquals("dvr6,1", row[0] + "," + row[1]);
		assertTrue(new File(com.dallatia.rxcam.db.ApplicationAttr.getRecordVideoDir() + row[2]).length() > 0);

		// With external storage removed, recording is refused with a toast and no row is added.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		clickInPopup(R.id.live_record_view2_btn);
		assertEquals(activity.getString(R.string.nostorage), toast());
		assertFalse(NativeRecorder.isLiveRecording(dvr, 1));
		assertEquals(1, rows("videos"));
	}

	@Test
	public void leaveAndComeBack() {
		open6();
		// Pausing and stopping stops the channels and saves one ';'-separated entry per view under
		// "datalist" in the "live" preferences.
		controller.pause().stop();
		waitForRunning(0, 6, false);
		assertTrue(activity.getSharedPreferences("live", 0).getString("datalist", "").startsWith("0:dvr6:true:0;1:dvr6:true:1;"));
		controller.restart().resume();
		waitForRunning(0, 6, true);
		// After restart and resume the channels play again and the saved entry is emptied.
		assertEquals("", activity.getSharedPreferences("live", 0).getString("datalist", ""));
		controller.pause().resume();
		idleFor(300);
		// Messages starting "1,15,0," appear twice, from the first open and the restart; pause
		// plus resume adds none.
		long opened = NativeRecorder.messageLog().stream().filter(m -> m.startsWith("1,15,0,")).count();
		assertEquals(2, opened);
	}

	@Test
	public void backFinishesExceptDuringBatchSnapshot() throws Exception {
		open6();
		click(R.id.liveplayscreenshot_layout);
		// Holding NativeRecorder's static LOCK keeps the batch running, so back is ignored until
		// the lock is released.
		Object lock = ReflectionHelpers.getStaticField(NativeRecorder.class, "LOCK");
		synchronized (lock) {
			// the stand-in holds the batch's captures until the lock is released
			clickInPopup(R.id.live_snapshot_all_btn);
			activity.onBackPressed();
			assertFalse(activity.isFinishing());
		}
		waitFor(() -> activity.getString(R.string.snapshot_done).equals(toast()));
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
