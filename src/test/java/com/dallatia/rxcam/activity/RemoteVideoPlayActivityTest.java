/*
 * Plays back a recorded day of channel 0 through RemoteVideoPlayActivity and checks the transport
 * buttons, the time bar and the calls it makes on NativeRecorder and SCDevice. setUp logs in "nvr"
 * before each test and keeps its id in dvrId. open builds the activity and waits until its private
 * isMediaPlaying flag is true, so every test starts with playback running. Times are compared as
 * seconds of the day: selected reads the bar's cursor, playClock converts the device's play time,
 * and getOneSecWidth turns a second into the scroll offset that scrollX reads.
 */
package com.dallatia.rxcam.activity;

import static com.dallatia.rxcam.AppTestSupport.context;
import static com.dallatia.rxcam.AppTestSupport.idleFor;
import static com.dallatia.rxcam.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dallatia.rxcam.AppTestRunner;
import com.dallatia.rxcam.AppTestSupport;
import com.dallatia.rxcam.R;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.network.SCDevice;
import com.dallatia.rxcam.timebar.TimeBarUtil;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.NativeRecorder;

/**
 * Remote playback of the stand-in recorder 192.168.1.10:9000, whose channel 0 recorded on
 * 2026-12-01 from 08:00:00 to 09:30:00 and from 13:00:00 to 14:00:00.
 */
@RunWith(AppTestRunner.class)
public class RemoteVideoPlayActivityTest {
	private int dvrId;
	private ActivityController<RemoteVideoPlayActivity> controller;
	private RemoteVideoPlayActivity activity;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.prepare();
		dvrId = AppTestSupport.loginDevice("nvr", "192.168.1.10", 9000, "admin", "123456").getDvrId();
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	/**
	 * The month is one-based here. DatePickerDialog counts months from 0, so the 11 passed to it
	 * later is the same month.
	 */
	private static Intent playIntent(int day) {
		return new Intent(context(), RemoteVideoPlayActivity.class).putExtra("isremote", true)
				.putExtra("devicename", "nvr").putExtra("channel", 0).putExtra("year", 2026)
				.putExtra("month", 12).putExtra("day", day);
	}

	private void open(Intent intent) {
		controller = Robolectric.buildActivity(RemoteVideoPlayActivity.class, intent).setup();
		activity = controller.get();
		waitForPlaying();
	}

	private void waitForPlaying() {
		// The private flag is read again by reflection on every poll.
		waitFor(() -> ReflectionHelpers.<Boolean>getField(activity, "isMediaPlaying"));
	}

	private TimeBarUtil bar() {
		return ReflectionHelpers.getField(activity, "mTimeBarUtil");
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idleFor(100);
	}

	/** Seconds of the day of the selected time. */
	private int selected() {
		// The select time minus the bar's start time, in seconds. For example 13:30 gives 48600.
		return (int) ((bar().getSelectTime().getTimeInMillis() - bar().getStartTime().getTimeInMillis()) / 1000);
	}

	/** Seconds of the day of the recorder's play clock. */
	private int playClock() {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// getPlayTime divided by 1000 is used as milliseconds and read in UTC. A clock at 08:00:00
		// gives 28800.
		c.setTimeInMillis(SCDevice.getInstance().getPlayTime(dvrId, 0) / 1000);
		return TimeBarUtil.getSeconds(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
	}

	private int scrollX() {
		return activity.findViewById(R.id.timebar_horizontalscrollview).getScrollX();
	}

	/** Drags the bar with a finger until the cursor is on the second of the day, and lets go. */
	private void dragTo(int second) {
		View bar = activity.findViewById(R.id.timebar_horizontalscrollview);
		// The pixel offset of the second: at 0.5 px a second, 48600 gives 24300.
		int target = (int) (second * bar().getOneSecWidth());
		long t = SystemClock.uptimeMillis();
		// The finger starts at 300 when the bar must scroll right, so it has room to move left, or
		// at 20 otherwise.
		float x = target > scrollX() ? 300 : 20, y = 20;
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// A first 30 px move in the drag direction starts the scroll before the remaining distance
		// is measured.
		x += target > scrollX() ? -30 : 30;
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
		// Moves by whatever is left between target and the scroll so far, then holds still for 1 s
		// so the release carries no fling.
		x -= target - scrollX();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_MOVE, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x, y, 0));
		// A frame of the screen: drawing the bar's scroll bar tells it that the scrolling stopped.
		bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void opensDayFromMainScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_playback).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		// Playback asks ChannelSetActivity for a device with request code 5 and fetchDevice 1.
		assertEquals(5, pick.requestCode);
		assertEquals(1, pick.intent.getIntExtra("fetchDevice", 0));
		ChannelSetActivity channels = Robolectric.buildActivity(ChannelSetActivity.class, pick.intent).setup().get();
		ExpandableListView list = channels.findViewById(R.id.playbacklistview);
		list.expandGroup(0);
		idleFor(100);
		// Position 1 is the first channel row under the expanded device header.
		list.performItemClick(list.getChildAt(1), 1, 0);
		assertEquals(5, shadowOf(channels).getResultCode());
		shadowOf(main).receiveResult(pick.intent, 5, shadowOf(channels).getResultIntent());
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(2026, 11, 1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(100);
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(RemoteVideoPlayActivity.class.getName(), play.getComponent().getClassName());
		open(play);
		assertTrue(NativeRecorder.messageLog().contains("2,208,0," + dvrId + ",0"));
		assertTrue(NativeRecorder.messageLog().contains("2,26,0," + dvrId + ",0"));
		// Playback starts at the day's first recording, 8 × 3600 = 28800 seconds, within 2
		// seconds.
		assertEquals(8 * 3600, playClock(), 2);
		assertEquals("nvr Channel 1", text(R.id.playback_channelinfo_text));
		assertEquals("x1", text(R.id.playback_Playff_text));
		// The bar shows the segments: a recorded second in colour, a second of the gap not.
		View calendar = activity.findViewById(R.id.playback_progress_bar);
		Bitmap bitmap = Bitmap.createBitmap(calendar.getWidth(), calendar.getHeight(), Bitmap.Config.ARGB_8888);
		calendar.draw(new Canvas(bitmap));
		// Second 0 of the bar sits half the progress bar's width in, under the cursor, so a second
		// s is at x = half + s × one-second width.
		int half = activity.findViewById(R.id.playback_progressbar).getWidth() / 2;
		int row = calendar.getHeight() - 2;
		int recorded = bitmap.getPixel(half + (int) (13.5 * 3600 * bar().getOneSecWidth()), row);
		int gap = bitmap.getPixel(half + (int) (11 * 3600 * bar().getOneSecWidth()), row);
		// 13.5 h and 8.5 h fall inside recordings and 11 h in the gap, so the two recorded pixels
		// match each other and differ from the gap.
		assertTrue(recorded != gap && bitmap.getPixel(half + (int) (8.5 * 3600 * bar().getOneSecWidth()), row) == recorded);
		// The bar follows the play clock.
		waitFor(() -> selected() >= 8 * 3600 + 3 && scrollX() == (int) (selected() * bar().getOneSecWidth()));
	}

	@Test
	public void pausesStopsChangesSpeedAndSound() {
		open(playIntent(1));
		// When paused, the stop button resumes; when playing, it stops; when stopped, it starts
		// playback again.
		click(R.id.playback_pause_btn_layout);
		assertTrue(NativeRecorder.isPlayPaused(dvrId, 0));
		click(R.id.playback_stop_btn_layout);
		assertFalse(NativeRecorder.isPlayPaused(dvrId, 0));
		click(R.id.playback_stop_btn_layout);
		assertFalse(NativeRecorder.isPlaybackRunning(dvrId, 0));
		click(R.id.playback_stop_btn_layout);
		waitForPlaying();
		assertTrue(NativeRecorder.isPlaybackRunning(dvrId, 0));
		for (int i = 0; i < 5; i++) {
			click(R.id.playback_play_fast_btn_layout);
		}
		// Five presses of fast end at x16.
		assertEquals("x16", text(R.id.playback_Playff_text));
		int from = playClock();
		idleFor(500);
		// At x16, 500 ms of play moves the clock at least 6 seconds.
		assertTrue(playClock() - from >= 6);
		click(R.id.playback_stop_btn_layout);
		assertEquals("x1", text(R.id.playback_Playff_text));
		for (int i = 0; i < 5; i++) {
			click(R.id.playback_play_slow_btn_layout);
		}
		assertEquals("x1/16", text(R.id.playback_Playff_text));
		click(R.id.playback_stop_btn_layout);
		assertEquals("x1", text(R.id.playback_Playff_text));
		// Sound starts muted: the first press unmutes and the second mutes again.
		click(R.id.playback_sound_btn_layout);
		assertFalse(NativeRecorder.isPlayMuted(dvrId, 0));
		click(R.id.playback_sound_btn_layout);
		assertTrue(NativeRecorder.isPlayMuted(dvrId, 0));
	}

	@Test
	public void takesSnapshotAndRecords() {
		open(playIntent(1));
		click(R.id.playback_snapshot_btn_layout);
		click(R.id.playback_record_btn_layout);
		idleFor(1000);
		click(R.id.playback_record_btn_layout);
		for (String table : new String[] { "images", "videos" }) {
			Cursor c = DBhelper.getInstance(context()).getSqlDB().rawQuery("select * from " + table, null);
			assertTrue(c.moveToFirst());
			assertEquals("nvr", c.getString(1));
			// Rows store the channel one-based, so channel 0 is saved as "1".
			assertEquals("1", c.getString(2));
			File file = new File((table.equals("images") ? ApplicationAttr.getSnapshotImageDir()
					: ApplicationAttr.getRecordVideoDir()) + c.getString(3));
			assertTrue(file + " exists", file.length() > 0);
			c.close();
		}
		assertEquals("Snapshot saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dragPlaysFromTheChosenTime() {
		open(playIntent(1));
		dragTo(13 * 3600 + 1800);
		int chosen = selected();
		// The drag lands within 4 seconds of 13:30, which is 48600.
		assertEquals(13 * 3600 + 1800, chosen, 4);
		waitFor(() -> NativeRecorder.messageLog().contains("2,207,0," + dvrId + ",17"));
		waitFor(() -> Math.abs(playClock() - chosen) <= 2);
		// In the gap, playback goes on at the next recording.
		dragTo(11 * 3600);
		waitFor(() -> Math.abs(playClock() - 13 * 3600) <= 2);
		// After the day's last recording there is nothing left to play.
		dragTo(20 * 3600);
		waitFor(() -> "No recording at this time".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(NativeRecorder.isPlaybackRunning(dvrId, 0));
	}

	@Test
	public void zoomKeepsTheSelectedTimeUnderTheCursor() {
		open(playIntent(1));
		dragTo(13 * 3600 + 1800);
		waitFor(() -> Math.abs(playClock() - (13 * 3600 + 1800)) <= 6);
		// Pausing keeps the play clock from moving the cursor while the zoom changes.
		click(R.id.playback_pause_btn_layout);
		int chosen = selected();
		// Two zoom-ins and three zoom-outs. Each must change the scale, keep the chosen second and
		// leave scrollX at chosen × the new width.
		for (int zoom : new int[] { R.id.scale_button, R.id.scale_button, R.id.reduce_button, R.id.reduce_button,
				R.id.reduce_button }) {
			float before = bar().getOneSecWidth();
			click(zoom);
			assertTrue(bar().getOneSecWidth() != before);
			assertEquals(chosen, selected());
			assertEquals((int) (chosen * bar().getOneSecWidth()), scrollX());
		}
	}

	@Test
	public void leavingPausesAndComingBackResumesAtNormalSpeed() {
		open(playIntent(1));
		click(R.id.playback_play_fast_btn_layout);
		assertEquals("x2", text(R.id.playback_Playff_text));
		controller.pause().stop();
		// Leaving pauses playback. Coming back resumes it at x1, so 2 s of play moves the clock 2
		// ± 1 seconds.
		assertTrue(NativeRecorder.isPlayPaused(dvrId, 0));
		controller.restart().resume();
		idleFor(100);
		assertFalse(NativeRecorder.isPlayPaused(dvrId, 0));
		assertEquals("x1", text(R.id.playback_Playff_text));
		int from = playClock();
		idleFor(2000);
		assertEquals(from + 2, playClock(), 1);
		// covered and uncovered without being stopped, the screen starts no second poller
		int pollers = AppTestSupport.threadsRunning("TimeBarRefreshThread");
		controller.pause().resume();
		assertEquals(pollers, AppTestSupport.threadsRunning("TimeBarRefreshThread"));
	}
}
