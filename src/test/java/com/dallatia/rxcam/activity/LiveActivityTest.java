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
import android.widget.PopupWindow;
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
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.NativeRecorder;

@RunWith(AppTestRunner.class)
public class LiveActivityTest {
	private ActivityController<LiveActivity> controller;
	private LiveActivity a;
	private int dvr;

	@Before
	public void setUp() throws Exception {
		prepare();
	}

	@After
	public void tearDown() {
		if (controller != null && !a.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	private void login(String name, String ip, String user, String pwd) {
		dvr = loginDevice(name, ip, 9000, user, pwd).getDvrId();
	}

	private void open(String name) {
		Intent intent = new Intent(context(), LiveActivity.class);
		if (name != null) {
			intent.putExtra("name", name);
		}
		controller = Robolectric.buildActivity(LiveActivity.class, intent).setup();
		a = controller.get();
	}

	/** Opens the 6-channel recorder and waits until its six views play. */
	private void open6() {
		login("dvr6", "192.168.1.10", "admin", "123456");
		open("dvr6");
		waitForRunning(0, 6, true);
	}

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
		return ((List<MultiViewLayout>) ReflectionHelpers.getField(a, "pageViews")).get(i);
	}

	private VideoViewerLayout window(int i) {
		return page(0).obtainView(i);
	}

	/** Lets the screen draw for ms, which runs the pager's page turn. */
	private void frames(long ms) {
		View decor = a.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		for (long t = 0; t < ms; t += 20) {
			decor.draw(new Canvas(bitmap));
			idleFor(20);
		}
	}

	/** A touch on the middle of v, moved by dx, as the screen delivers it. */
	private void touch(View v, int action, float dx) {
		int[] loc = new int[2];
		v.getLocationInWindow(loc);
		long t = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(t, t, action, loc[0] + v.getWidth() / 2f + dx, loc[1] + v.getHeight() / 2f, 0);
		v.getRootView().dispatchTouchEvent(ev);
	}

	private void tap(View v) {
		touch(v, MotionEvent.ACTION_DOWN, 0);
		touch(v, MotionEvent.ACTION_UP, 0);
	}

	private void click(int id) {
		a.findViewById(id).performClick();
		idleFor(50);
	}

	private void clickInPopup(int id) {
		shadowOf((android.app.Application) context()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
		idleFor(50);
	}

	private String msg() {
		return ((TextView) a.findViewById(R.id.liveplay_msg_textview)).getText().toString();
	}

	private int icon(int id) {
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private int rows(String table) {
		return (int) android.database.DatabaseUtils.queryNumEntries(DBhelper.getInstance(context()).getSqlDB(), table);
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void openDeviceChannels() {
		open6();
		assertEquals(6, page(0).getChildCount());
		List<String> log = NativeRecorder.messageLog();
		for (int ch = 0; ch < 6; ch++) {
			assertTrue(log.indexOf("1,16," + ch + "," + dvr + ",0") < log.indexOf("1,15," + ch + "," + dvr + ",0"));
			assertEquals(View.GONE, window(ch).getChildAt(1).getVisibility());
			assertEquals(View.GONE, window(ch).getVideoViewer().getmLivePlusImageBtn().getVisibility());
		}
		assertEquals("dvr6-Channel 1", msg());
		controller.pause().stop().destroy();

		login("dvr20", "192.168.1.12", "admin", "123456");
		open("dvr20");
		waitForRunning(0, 16, true);
		assertEquals(16, page(0).getChildCount());
		assertEquals(16, page(1).getChildCount());
		assertFalse(NativeRecorder.isLiveRunning(dvr, 16));
		((VideoViewPager) a.findViewById(R.id.pager)).setCurrentItem(1);
		frames(700);
		waitForRunning(16, 20, true);
		waitForRunning(0, 16, false);
		assertEquals(View.GONE, window(19).getVideoViewer().getmLivePlusImageBtn().getVisibility());
		assertEquals(View.VISIBLE, window(20).getVideoViewer().getmLivePlusImageBtn().getVisibility());
	}

	@Test
	public void pickOneChannel() {
		login("dvr6", "192.168.1.10", "admin", "123456");
		open(null);
		for (int view : new int[] { 1, 0 }) {
			View plus = window(view).getVideoViewer().getmLivePlusImageBtn();
			touch(plus, MotionEvent.ACTION_DOWN, 0);
			touch(plus, MotionEvent.ACTION_UP, 0);
			Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
			ChannelSetActivity set = Robolectric.buildActivity(ChannelSetActivity.class, picker).setup().get();
			ExpandableListView list = set.findViewById(R.id.playbacklistview);
			list.expandGroup(0);
			list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 2)), 0);
			assertEquals(2, shadowOf(set).getResultCode());
			shadowOf(a).receiveResult(picker, 2, shadowOf(set).getResultIntent());
			waitForRunning(2, 3, true);
			assertEquals("dvr6-Channel 3", msg());
			// view 1 is stopped and keeps its channel for a replay
			click(R.id.liveplaystop_layout);
		}
		// the pick into view 0 cleared view 1, which had the same channel: nothing to replay there
		tap(window(1));
		assertEquals(R.drawable.livestopbtn, icon(R.id.liveplaystop));
		tap(window(0));
		assertEquals(R.drawable.livestopbtn_replay, icon(R.id.liveplaystop));
	}

	@Test
	public void selectView() {
		open6();
		tap(window(1));
		assertEquals(0xFFE0506A, ((ColorDrawable) window(1).getBackground()).getColor());
		assertEquals(0xFF000000, ((ColorDrawable) window(0).getBackground()).getColor());
		assertEquals("dvr6-Channel 2", msg());
		assertFalse(NativeRecorder.isLiveMuted(dvr, 1));
		idleFor(400);
		tap(window(0));
		assertTrue(NativeRecorder.isLiveMuted(dvr, 1));
		assertFalse(NativeRecorder.isLiveMuted(dvr, 0));
		assertEquals(0xFF000000, ((ColorDrawable) window(1).getBackground()).getColor());
	}

	@Test
	public void stopAndReplay() {
		open6();
		click(R.id.liveplaystop_layout);
		assertFalse(NativeRecorder.isLiveRunning(dvr, 0));
		assertEquals(R.drawable.livestopbtn_replay, icon(R.id.liveplaystop));
		assertEquals(R.drawable.livestopallbtn, icon(R.id.liveplaystopall));
		click(R.id.liveplaystop_layout);
		waitForRunning(0, 1, true);
		assertEquals(R.drawable.livestopbtn, icon(R.id.liveplaystop));
		click(R.id.liveplayallstop_layout);
		waitForRunning(0, 6, false);
		assertEquals(R.drawable.livestopbtn_replay, icon(R.id.liveplaystop));
		assertEquals(R.drawable.livestopallbtn_replay, icon(R.id.liveplaystopall));
		click(R.id.liveplayallstop_layout);
		waitForRunning(0, 6, true);
		assertEquals(R.drawable.livestopbtn, icon(R.id.liveplaystop));
		assertEquals(R.drawable.livestopallbtn, icon(R.id.liveplaystopall));
	}

	private void chooseMode(int views) {
		click(R.id.viewsmode_layout);
		ViewGroup modes = (ViewGroup) shadowOf((android.app.Application) context()).getLatestPopupWindow().getContentView();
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
		assertEquals(4, ((VideoViewPager) a.findViewById(R.id.pager)).getAdapter().getCount());
		assertEquals(4, ((ViewGroup) a.findViewById(R.id.indicator)).getChildCount());
		assertEquals(9, page(0).getChildCount());
		assertEquals(9, page(1).getCurrPageIndex());
		waitForRunning(0, 6, true);
		assertEquals(View.VISIBLE, window(6).getVideoViewer().getmLivePlusImageBtn().getVisibility());
		chooseMode(4);
		assertEquals(8, ((VideoViewPager) a.findViewById(R.id.pager)).getAdapter().getCount());
		assertEquals(4, page(0).getChildCount());
		waitForRunning(0, 4, true);
		waitForRunning(4, 6, false);
	}
}
