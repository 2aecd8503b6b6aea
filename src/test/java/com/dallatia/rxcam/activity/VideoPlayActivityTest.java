/*
 * Records three seconds of live video through SCDevice into the record folder, registers it in the
 * videos table, and opens it through the main screen's video picker. The test then drives every
 * playback control of VideoPlayActivity. Playback state is read back from NativeRecorder's static
 * getters for mute, current time and range, and from the screen's labels and seek bar. A second
 * test opens a missing file and expects the play-failure toast. The activity field is shared by
 * the text and click helpers, so it must be set before they are used.
 */
package com.dallatia.rxcam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dallatia.rxcam.AppTestRunner;
import com.dallatia.rxcam.AppTestSupport;
import com.dallatia.rxcam.R;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.db.EyeHomeDevice;
import com.dallatia.rxcam.network.SCDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.NativeRecorder;

@RunWith(AppTestRunner.class)
public class VideoPlayActivityTest {
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.prepare();
		MainActivity.width = 480;
	}


	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Idles 30 ms after the click so the work it posts has run before labels or NativeRecorder are
	 * read.
	 */
	private void click(int id) {
		activity.findViewById(id).performClick();
		AppTestSupport.idleFor(30);
	}

	@Test
	public void playsAFileRecordedByTheStandIn() {
		EyeHomeDevice dev = AppTestSupport.loginDevice("nvr", "192.168.1.10", 9000, "admin", "123456");
		SCDevice scDevice = SCDevice.getInstance();
		// Each live call must return 0, and the 200 ms idle lets the stream begin before recording
		// starts.
		assertEquals(0, scDevice.liveStart(dev.getDvrId(), 0));
		AppTestSupport.idleFor(200);
		assertEquals(0, scDevice.liveStartRecord(dev.getDvrId(), 0, ApplicationAttr.getRecordVideoDir() + "rec1.rec"));
		// Three seconds of recording give the 00:00:03 duration checked after the player opens.
		AppTestSupport.idleFor(3000);
		assertEquals(0, scDevice.liveStopRecord(dev.getDvrId(), 0));
		scDevice.liveStop(dev.getDvrId(), 0);

		// The row ties rec1.rec to device nvr, channel 1, which the snapshot query later matches.
		DBhelper.getInstance(AppTestSupport.context()).getSqlDB()
				.execSQL("insert into videos values(null, 'nvr', '1', 'rec1.rec')");
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_videos).performClick();
		ShadowAlertDialog files = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, files.getItems().length);
		files.clickOnItem(0);
		ActivityController<VideoPlayActivity> controller = Robolectric.buildActivity(VideoPlayActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		activity = controller.get();
		assertEquals("00:00:03", text(R.id.localplay_duration_text));
		final SeekBar bar = activity.findViewById(R.id.localplayseekbar);
		// As the seek below shows, a progress of 5000 marks the file's middle, so just after start
		// the progress must be above 0 and below half.
		AppTestSupport.waitFor(() -> bar.getProgress() > 0);
		assertTrue(bar.getProgress() < 5000);
		assertEquals("Playing", text(R.id.localplay_state_text));

		// The first click unmutes and the second mutes again, so playback starts muted.
		click(R.id.localplay_sound_btn);
		assertFalse(NativeRecorder.isLocalMuted());
		click(R.id.localplay_sound_btn);
		assertTrue(NativeRecorder.isLocalMuted());

		// A snapshot taken during playback writes a non-empty image file and an images row for
		// nvr, channel 1.
		click(R.id.snapshot_btn_layout);
		Cursor c = DBhelper.getInstance(activity).getSqlDB()
				.rawQuery("select imagename from images where devicename='nvr' and channel='1'", null);
		assertTrue(c.moveToFirst());
		assertTrue(new java.io.File(ApplicationAttr.getSnapshotImageDir() + c.getString(0)).length() > 0);
		c.close();

		click(R.id.playpause_btn_layout);
		assertEquals("Paused", text(R.id.localplay_state_text));
		// While paused the time must not move, and one step advances it by exactly 40000 in
		// NativeRecorder's time units.
		long paused = NativeRecorder.getLocalTime();
		AppTestSupport.idleFor(200);
		assertEquals(paused, NativeRecorder.getLocalTime());
		click(R.id.playstep_btn_layout);
		assertEquals("Step", text(R.id.localplay_state_text));
		assertEquals(paused + 40000, NativeRecorder.getLocalTime());
		click(R.id.playplay_btn_layout);
		assertEquals("Playing", text(R.id.localplay_state_text));
		AppTestSupport.idleFor(100);
		assertNotEquals(paused + 40000, NativeRecorder.getLocalTime());

		// Seeks by driving the listener the way a drag would: start, move to 5000, stop. The time
		// must then land within 300000 units of the range's midpoint, and the label must show
		// 00:00:01 of the three seconds.
		SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
		seek.onStartTrackingTouch(bar);
		bar.setProgress(5000);
		seek.onStopTrackingTouch(bar);
		long[] range = new long[2];
		NativeRecorder.getLocalRange(range);
		long middle = (range[0] + range[1]) / 2;
		assertTrue(Math.abs(NativeRecorder.getLocalTime() - middle) < 300000);
		AppTestSupport.waitFor(() -> text(R.id.localplay_progresstime_text).equals("00:00:01"));

		// Each click halves or doubles the speed, clamped to x1/16 and x16: four slow clicks from
		// x1 already reach x1/16 and eight fast clicks from there reach x16, so the extra click in
		// each loop checks the limit.
		for (int i = 0; i < 5; i++) {
			activity.findViewById(R.id.playslow_btn_layout).performClick();
		}
		assertEquals("x1/16", text(R.id.localplay_speed_text));
		for (int i = 0; i < 9; i++) {
			activity.findViewById(R.id.playfast_btn_layout).performClick();
		}
		assertEquals("x16", text(R.id.localplay_speed_text));
		// At x16 the file soon ends, so the state becomes Stopped, getLocalRange returns -1 and
		// the bar resets to 0.
		AppTestSupport.waitFor(() -> text(R.id.localplay_state_text).equals("Stopped"));
		assertEquals(-1, NativeRecorder.getLocalRange(range));
		assertEquals(0, bar.getProgress());

		// played again a while after its end, the shown time moves again
		AppTestSupport.idleFor(1000);
		// Play after a stop restarts the file, so both the bar and the time label move again.
		click(R.id.playplay_btn_layout);
		assertEquals("Playing", text(R.id.localplay_state_text));
		AppTestSupport.waitFor(() -> bar.getProgress() > 0 && !text(R.id.localplay_progresstime_text).equals("00:00:00"));

		// after fast play and back to normal speed, play resumes a pause
		click(R.id.playfast_btn_layout);
		// Play after a fast click brings the speed back to x1.
		click(R.id.playplay_btn_layout);
		assertEquals("x1", text(R.id.localplay_speed_text));
		click(R.id.playpause_btn_layout);
		long pausedAgain = NativeRecorder.getLocalTime();
		click(R.id.playplay_btn_layout);
		AppTestSupport.idleFor(100);
		assertNotEquals(pausedAgain, NativeRecorder.getLocalTime());

		// covered and uncovered without being stopped, the screen starts no second progress thread
		int pollers = AppTestSupport.threadsRunning("RefreshPlaySeekbarRunnable");
		// The thread count taken just before is the baseline, so the check holds however many
		// pollers were already running.
		controller.pause().resume();
		assertEquals(pollers, AppTestSupport.threadsRunning("RefreshPlaySeekbarRunnable"));
	}

	@Test
	public void aMissingFileShowsPlayFail() {
		// No file named missing.rec is ever written, so opening it fails and the screen shows the
		// play_fail toast.
		ActivityController<VideoPlayActivity> controller = Robolectric.buildActivity(VideoPlayActivity.class,
				new Intent().putExtra("videopath", "missing.rec").putExtra("devicename", "nvr").putExtra("channel", "1"))
				.setup();
		activity = controller.get();
		AppTestSupport.idleFor(50);
		assertEquals(activity.getString(R.string.play_fail), ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
	}
}
