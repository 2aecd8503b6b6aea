/*
 * Plays back one day of recorded video from one channel of a remote device, with a scrollable time
 * bar that follows and steers the stream. onCreate reads the device, date and channel from the
 * intent, builds the bar and asks the device for that day's recordings. The answer arrives through
 * ProcessHandler as ACTION_SEARCH_DAY_DONE; the rows are merged into cached VideoOneDayInfo
 * segments and playback then starts. While the screen is visible, TimeBarRefreshThread polls the
 * play position each second so the bar can follow it, and a drag ends in
 * processPlayVideoByDragTime, which restarts the stream at the nearest recorded point.
 * ProcessHandler's cases and the click listeners share the media flags and play fields
 * (isMediaPlaying, isMediaPaused, playSpeedIndex, playYear and so on), so a change to one path
 * must keep those flags consistent for the others.
 */
package com.dallatia.rxcam.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.db.EyeHomeDevice;
import com.dallatia.rxcam.mediamanager.PlaybackVideoViewerManager;
import com.dallatia.rxcam.network.PlayInfo;
import com.dallatia.rxcam.network.SCDevice;
import com.dallatia.rxcam.network.SearchChannelObject;
import com.dallatia.rxcam.timebar.CalendarProgressBar;
import com.dallatia.rxcam.timebar.ShowTimeProgressBar;
import com.dallatia.rxcam.timebar.TimeBarHorizontalScrollView;
import com.dallatia.rxcam.timebar.TimeBarUtil;
import com.dallatia.rxcam.timebar.VideoHourOfDayInfo;
import com.dallatia.rxcam.timebar.VideoOneDayInfo;
import com.dallatia.rxcam.util.AppUtil;
import com.dallatia.rxcam.util.CrashHandler;
import com.dallatia.rxcam.util.RalayStopTimerTask;
import com.dallatia.rxcam.util.TimerTaskManager;
import com.dallatia.rxcam.viewidget.DataUpdater;
import com.dallatia.rxcam.viewidget.Intents;
import com.dallatia.rxcam.viewidget.OpenGLSurfaceView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;

public class RemoteVideoPlayActivity extends Activity {
	private static final String TAG = RemoteVideoPlayActivity.class
			.getSimpleName();
	private PlaybackVideoViewerManager mPlaybackVideoViewerManager;
	private FrameLayout glViewFrameLayout;

	private LinearLayout.LayoutParams layoutParams;
	private LinearLayout progressLayout;
	private LayoutInflater mInflater;
	public OpenGLSurfaceView mGLView;

	private LinearLayout playbackPause_btn_layout;
	private LinearLayout playbackStop_btn_layout;
	private LinearLayout playbackSnapshot_btn_layout;
	private LinearLayout playbackRecord_btn_layout;
	private LinearLayout playbackSound_btn_layout;
	private LinearLayout playbackPlaySlow_btn_layout;
	private LinearLayout playbackPlayFast_btn_layout;

	private ImageView playbackStop_img;
	private ImageView playbackRecord_img;
	private ImageView playbackSound_img;

	private TextView showChannelInfoText;
	private TextView playbackSpeedText;
	/**
	 * Set true only when NET_MSG_RECORD_PLAY_OPEN_STREAM_SUCCESS arrives, and cleared by
	 * resetMediaStatus; pause, resume, record, snapshot and speed changes all require it.
	 */
	private boolean isMediaPlaying = false;
	/**
	 * Set by resetMediaStatus after a stop; doStopPlaybackVideo uses it to decide whether the stop
	 * button restarts the day or stops the stream.
	 */
	private boolean isMediaStoped = false;
	private boolean isMediaRecording = false;
	private boolean isMediaPaused = false;
	/**
	 * Set in onStop and cleared in onStart, so onStart resumes the stream only after a real trip
	 * to the background.
	 */
	private boolean isOnPauseBackground = false;
	/**
	 * Mirrors the sound button; every playMute call passes 0 when this is true and 1 when it is
	 * false.
	 */
	private boolean AudioOpen = false;
	/**
	 * Both ids stay -1 until initDevice and initResultData set them, and startRender draws nothing
	 * while either is -1.
	 */
	private int playDvrId = -1;
	private int playChannel = -1;
	/**
	 * Index into playSpeeds; entry 4 is 1, normal speed, which getSpeedInfo labels "x1".
	 */
	private int playSpeedIndex = 4;
	private String deviceName = "";
	private SCDevice scDevice = null;
	private TimeBarUtil mTimeBarUtil;
	private TimeBarHorizontalScrollView mTimeBarHorizontalScrollView;
	private ShowTimeProgressBar mShowTimeProgressBar;
	/**
	 * Makes the global layout listener in initTimeBar measure the bar width only on its first
	 * call.
	 */
	private boolean isSetTimeBarWidth = false;
	private DataUpdater mDataUpdater;
	/**
	 * Switched to UTC in initTimeBar so refreshSelectVideoTimeBar can split device timestamps into
	 * UTC fields.
	 */
	private Calendar mCurrCalendar = Calendar.getInstance();
	private Date mCurrDate = new Date();
	private ImageButton mReduceBtn;
	private ImageButton mScaleBtn;
	private FrameLayout mPlaybackFrameLayout;
	/**
	 * While true, refreshSelectVideoTimeBar leaves the bar alone; it is cleared when a stream
	 * opens or when a drag ends with nothing playing.
	 */
	private boolean isDraging = false;
	/**
	 * Month is 1-based here; every Calendar.set call subtracts 1 from it.
	 */
	private int playYear;
	private int playMonth;
	private int playDay;
	private int mNormalScreenWidth;
	private Handler mHandler = null;
	private CalendarProgressBar mCalendarProgressBar;
	/**
	 * Runs the relay time-limit tasks; onDestroy cancels it.
	 */
	private Timer relayStopTimer = new Timer();
	private String ddnsid;
	private TimerTaskManager timerTaskManager;
	private boolean isClose = false;

	/**
	 * Sets the bar width and whether it shows video. Loading the segment data for the bar runs off
	 * the UI thread, and ACTION_REFRESH_TIME_BAR_INFO then redraws both bars on the UI thread.
	 */
	private void buildTimeBar(int barWidth, boolean hasVideo) {
		// The width comes back from mTimeBarUtil rather than straight from barWidth, so the view
		// and the util always agree on it.
		ViewGroup.LayoutParams layoutParams = mCalendarProgressBar
				.getLayoutParams();
		mTimeBarUtil.setTimeBarWidth(barWidth);
		layoutParams.width = mTimeBarUtil.getmTimeBarWidth();
		mCalendarProgressBar.setLayoutParams(layoutParams);
		mCalendarProgressBar.setHasVideoTime(hasVideo);

		if (hasVideo) {
			// The worker thread gets a copy because getVideoOneDayInfo appends to the live list on
			// the UI thread.
			final List<VideoOneDayInfo> days = new ArrayList<VideoOneDayInfo>(getmVideoOneDayInfoList());
			new Thread() {
				@Override
				public void run() {
					mCalendarProgressBar.init(playDvrId, playChannel, days);
					// refresh the time bar views
					mHandler.sendEmptyMessage(Intents.ACTION_REFRESH_TIME_BAR_INFO);
				}
			}.start();
		} else {
			// With no video there is nothing to load, so the bar is only redrawn at once.
			mCalendarProgressBar.invalidate();
		}
	}

	/**
	 * Toggles recording: it starts only while playing, not already recording and with a device;
	 * otherwise an active recording is stopped.
	 */
	private void doRecordPlaybackVideo() {
		if (isMediaPlaying && scDevice != null && !isMediaRecording) {
			isMediaRecording = true;
			String fileName = AppUtil.getMediaFileName("VIDEO", "");
			scDevice.playRecordStart(playDvrId, playChannel,
					ApplicationAttr.getRecordVideoDir() + fileName);
			// The row stores the escaped device name, the channel as 1-based (channel 0 is saved
			// as 1) and the file name under the video directory.
			String sql = "insert into videos values(null, '"
					+ AppUtil.sqliteEscape(deviceName) + "', '"
					+ (playChannel + 1) + "', '" + fileName + "')";
			DBhelper dbHelper = DBhelper.getInstance(this);
			dbHelper.getSqlDB().execSQL(sql);
			dbHelper.close();
			playbackRecord_img
					.setBackgroundResource(R.drawable.live_record_view_a2);
		} else if (isMediaRecording) {
			mediaStopRecord();
		}
	}

	/**
	 * The row and the toast depend on snapshot returning a positive value; on any other result
	 * nothing is recorded.
	 */
	private void doSnapShot() {
		if (isMediaPlaying && scDevice != null) {
			String fileName = AppUtil.getMediaFileName("IMAGE", "");
			if (SCDevice.snapshot(playDvrId, playChannel,
					ApplicationAttr.getSnapshotImageDir() + fileName, 0) > 0) {
				DBhelper dbHelper = DBhelper.getInstance(this);
				String sql = "insert into images values(null, '"
						+ AppUtil.sqliteEscape(deviceName) + "', '"
						+ (playChannel + 1) + "', '" + fileName + "')";
				dbHelper.getSqlDB().execSQL(sql);
				dbHelper.close();
				Toast.makeText(this, R.string.snapshot_done, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * The stop button has four meanings, checked in this order: at any speed other than x1 it
	 * returns to x1 and clears the pause; paused at x1 it resumes; stopped it restarts the whole
	 * day; playing it stops and draws an empty bar.
	 */
	private void doStopPlaybackVideo() {
		if (scDevice != null) {
			// Compares against the label shown, so playbackSpeedText must always hold a
			// getSpeedInfo result.
			if (!playbackSpeedText.getText().equals(getSpeedInfo(4))) {
				resetPlaySpeed();
				isMediaPaused = false;
				playbackStop_img.setBackgroundResource(R.drawable.livestop);
			} else {
				if (isMediaPaused) {
					playbackStop_img.setBackgroundResource(R.drawable.livestop);
					mediaResume();
					resetPlaySpeed();
				} else {
					if (isMediaStoped) {
						isMediaStoped = false;
						mediaStart();
						playbackStop_img
								.setBackgroundResource(R.drawable.livestop);
						resetPlaySpeed();
						buildTimeBar(mNormalScreenWidth, true);
					} else {
						mediaStop();
						buildTimeBar(mNormalScreenWidth, false);
					}
				}
			}
		}
	}

	/**
	 * Labels match playSpeeds by index: negative entries are the slow rates, so index 1 (value -8)
	 * reads "x1/8" and index 7 (value 8) reads "x8". Any index outside 0..8 yields an empty
	 * string.
	 */
	private String getSpeedInfo(int speedIndex) {
		String speedInfo = "";

		if (speedIndex == 0) {
			speedInfo = "x1/16";
		} else if (speedIndex == 1) {
			speedInfo = "x1/8";
		} else if (speedIndex == 2) {
			speedInfo = "x1/4";
		} else if (speedIndex == 3) {
			speedInfo = "x1/2";
		} else if (speedIndex == 4) {
			speedInfo = "x1";
		} else if (speedIndex == 5) {
			speedInfo = "x2";
		} else if (speedIndex == 6) {
			speedInfo = "x4";
		} else if (speedIndex == 7) {
			speedInfo = "x8";
		} else if (speedIndex == 8) {
			speedInfo = "x16";
		}

		return speedInfo;
	}

	/**
	 * Returns the latest end second among the day's merged segments, e.g. segments ending at 3600
	 * and 7200 give 7200. An empty list leaves -1, which keeps the drag loop in
	 * processPlayVideoByDragTime from running.
	 */
	private long getStopTime(Boolean isRegionPlay, int dvrId, int channel,
			int year, int month, int day) {
		VideoOneDayInfo videoOneDayInfo = getVideoOneDayInfo(
				isRegionPlay, dvrId, channel, year, month, day, 3);
		List<VideoHourOfDayInfo> videoHourOfDayInfoList = videoOneDayInfo
				.getVideoHourOfDayInfoList();
		long stopTime = -1;
		if (videoHourOfDayInfoList == null) {
			return -1;
		}
		int arryLen = videoHourOfDayInfoList.size();
		for (int i = 0; i < arryLen; i++) {
			VideoHourOfDayInfo videoHourOfDayInfo = videoHourOfDayInfoList
					.get(i);
			stopTime = videoHourOfDayInfo.getEndSeconds() > stopTime ? videoHourOfDayInfo
					.getEndSeconds() : stopTime;
		}
		return stopTime;
	}

	/**
	 * dayPlan is a bit mask in which bit i marks day i+1, so 5 (binary 101) marks days 1 and 3;
	 * only bits 0 to 30 are checked, and -1 counts as no days at all.
	 */
	private boolean hasDay(int dayPlan, int selectedDay) {
		if (dayPlan != -1) {
			for (int i = 0; i < 31; i++) {
				if (((dayPlan >> i) & 1) != 0) {
					int day = i + 1;
					if (day == selectedDay) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Result of hasHourOfDay; hasTime stays false when no segment holds or follows the asked time.
	 */
	class PlayHourInfo {
		boolean hasTime = false;
		int startHour = 0;
		int startMin = 0;
		int startSec = 0;
	}

	/**
	 * Walks the segments in list order, which follows the search rows. A time inside a segment
	 * (start inclusive, end exclusive) is kept as asked, a time before a segment jumps to that
	 * segment's start, and a time after every segment leaves hasTime false. With segments
	 * 01:00-02:00 and 05:00-06:00, 03:00:00 is 10800 s, past the first and before 18000, so the
	 * result is 05:00:00; 06:30 gives hasTime false.
	 */
	private PlayHourInfo hasHourOfDay(Boolean isRegionPlay, int dvrId,
			int channel, int year, int month, int day, int hour, int min, int sec) {
		PlayHourInfo tempPlayHourInfo = new PlayHourInfo();
		VideoOneDayInfo videoOneDayInfo = getVideoOneDayInfo(
				isRegionPlay, dvrId, channel, year, month, day, 3);
		List<VideoHourOfDayInfo> videoHourOfDayInfoList = videoOneDayInfo
				.getVideoHourOfDayInfoList();
		if (videoHourOfDayInfoList == null) {
			// Null is returned only when the day has no segment list at all, which differs from
			// the empty-result case below.
			return null;
		}
		int arryLen = videoHourOfDayInfoList.size();
		int seconds = hour * 60 * 60 + min * 60 + sec;
		for (int i = 0; i < arryLen; i++) {
			VideoHourOfDayInfo videoHourOfDayInfo = videoHourOfDayInfoList
					.get(i);
			if (seconds == videoHourOfDayInfo.getStartSeconds()) {
				tempPlayHourInfo.hasTime = true;
				tempPlayHourInfo.startHour = hour;
				tempPlayHourInfo.startMin = min;
				tempPlayHourInfo.startSec = sec;
				return tempPlayHourInfo;
			}
			if (seconds > videoHourOfDayInfo.getStartSeconds()
					&& seconds < videoHourOfDayInfo.getEndSeconds()) {
				tempPlayHourInfo.hasTime = true;
				tempPlayHourInfo.startHour = hour;
				tempPlayHourInfo.startMin = min;
				tempPlayHourInfo.startSec = sec;
				return tempPlayHourInfo;
			}
			if (seconds < videoHourOfDayInfo.getStartSeconds()) {
				// jump to the start of the next recorded segment
				tempPlayHourInfo.hasTime = true;
				tempPlayHourInfo.startHour = videoHourOfDayInfo.getStartHour();
				tempPlayHourInfo.startMin = videoHourOfDayInfo
						.getStartMinute();
				tempPlayHourInfo.startSec = videoHourOfDayInfo
						.getStartSecond();
				return tempPlayHourInfo;
			}
		}
		return tempPlayHourInfo;
	}

	/**
	 * The device and data updater are singletons set up once, but a new PlaybackVideoViewerManager
	 * is made on each call, bound to the current mHandler.
	 */
	private void initDevice() {
		if (scDevice == null) {
			scDevice = SCDevice.getInstance();
			scDevice.init();
		}

		if (mDataUpdater == null) {
			mDataUpdater = DataUpdater.getInstance();
			scDevice.setDataUpdater(mDataUpdater);
		}

		mPlaybackVideoViewerManager = new PlaybackVideoViewerManager(mHandler);
		if (timerTaskManager == null) {
			timerTaskManager = TimerTaskManager.getInstance();
		}

		// The device is looked up by its name alone, with -1 in the first argument; its DVR id and
		// ddnsid drive every later device call.
		EyeHomeDevice device = DevicesManager.getInstance().getCertainDevice(
				-1, deviceName);
		playDvrId = device.getDvrId();
		ddnsid = device.getDdnsid();
		mGLView.setRenderDevice(playDvrId, playChannel);
		// Registered before the search so that its answer (ACTION_SEARCH_DAY_DONE) cannot arrive
		// before onStart.
		mDataUpdater.registerObserver(mPlaybackVideoViewerManager);
		scDevice.searchDay(playDvrId, playChannel, playYear, playMonth,
				playDay, 3);
	}

	private void initHeadListener() {
		HeadLayout headLayout = (HeadLayout) this
				.findViewById(R.id.remoteplay_head);
		// The back control in the header finishes the activity, which leads to onDestroy stopping
		// playback.
		headLayout.setTitle(R.string.undo, R.string.menu_playback_title, 0);
		headLayout.undo_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Fields are filled only when the extras carry isremote as true; otherwise playChannel stays
	 * -1 and the date fields stay 0.
	 */
	private void initResultData() {
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				if (bundle.getBoolean("isremote")) {
					deviceName = bundle.getString("devicename");
					playYear = bundle.getInt("year");
					playMonth = bundle.getInt("month");
					playDay = bundle.getInt("day");
					playChannel = bundle.getInt("channel");
				}
			}
		}
	}

	private void initTimeBar() {
		// Only mCurrCalendar changes zone; the calendars built below keep the default zone.
		mCurrCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		mTimeBarUtil = new TimeBarUtil(1, 2);
		Calendar calendar = Calendar.getInstance();
		// Midnight of the play day in the default zone; the month is 1-based in playMonth and
		// 0-based in Calendar.
		calendar.set(playYear, playMonth - 1, playDay, 0, 0, 0);
		mTimeBarUtil.setStartDate(calendar);
		mPlaybackFrameLayout = (FrameLayout) this
				.findViewById(R.id.playback_progressbar);
		mTimeBarHorizontalScrollView = (TimeBarHorizontalScrollView) this
				.findViewById(R.id.timebar_horizontalscrollview);
		mCalendarProgressBar = (CalendarProgressBar) this
				.findViewById(R.id.playback_progress_bar);
		mCalendarProgressBar.setmTimeBarUtil(mTimeBarUtil);
		mShowTimeProgressBar = (ShowTimeProgressBar) this
				.findViewById(R.id.timebar_currenttime_show);
		mShowTimeProgressBar.setMTimeBarUtil(mTimeBarUtil);
		// The scroll view gets the handler so its own events reach ProcessHandler.
		mTimeBarHorizontalScrollView.init(mShowTimeProgressBar, mHandler,
				mTimeBarUtil);
		mScaleBtn = (ImageButton) findViewById(R.id.scale_button);
		mScaleBtn.setOnClickListener(mTimeBarBtnonClickListener);
		mReduceBtn = (ImageButton) findViewById(R.id.reduce_button);
		mReduceBtn.setOnClickListener(mTimeBarBtnonClickListener);
		// The bar width is only known after layout, so the first build waits for a global layout
		// pass; later passes return at once because of isSetTimeBarWidth.
		mPlaybackFrameLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (!isSetTimeBarWidth) {
							mNormalScreenWidth = mPlaybackFrameLayout
									.getMeasuredWidth();
							isSetTimeBarWidth = true;
							buildTimeBar(mNormalScreenWidth, true);
						}
					}
				});
	}

	private void initView() {
		glViewFrameLayout = (FrameLayout) this
				.findViewById(R.id.remotevideoplay_view);
		// The video frame fills the width, and its height is taken from MainActivity.width.
		layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, MainActivity.width);
		glViewFrameLayout.setLayoutParams(layoutParams);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent; loadProgressGLView attaches it over the video and the stream
		// handlers remove it again.
		progressLayout = (LinearLayout) mInflater.inflate(
				R.layout.progress, null);

		mGLView = new OpenGLSurfaceView(this);

		playbackPause_btn_layout = (LinearLayout) findViewById(R.id.playback_pause_btn_layout);
		playbackPause_btn_layout.setOnClickListener(onClickListener);

		playbackStop_btn_layout = (LinearLayout) findViewById(R.id.playback_stop_btn_layout);
		playbackStop_btn_layout.setOnClickListener(onClickListener);

		playbackSnapshot_btn_layout = (LinearLayout) findViewById(R.id.playback_snapshot_btn_layout);
		playbackSnapshot_btn_layout.setOnClickListener(onClickListener);

		playbackRecord_btn_layout = (LinearLayout) findViewById(R.id.playback_record_btn_layout);
		playbackRecord_btn_layout.setOnClickListener(onClickListener);

		playbackSound_btn_layout = (LinearLayout) findViewById(R.id.playback_sound_btn_layout);
		playbackSound_btn_layout.setOnClickListener(onClickListener);

		playbackPlaySlow_btn_layout = (LinearLayout) findViewById(R.id.playback_play_slow_btn_layout);
		playbackPlaySlow_btn_layout.setOnClickListener(onClickListener);
		playbackPlayFast_btn_layout = (LinearLayout) findViewById(R.id.playback_play_fast_btn_layout);
		playbackPlayFast_btn_layout.setOnClickListener(onClickListener);

		showChannelInfoText = (TextView) findViewById(R.id.playback_channelinfo_text);
		playbackSpeedText = (TextView) findViewById(R.id.playback_Playff_text);

		playbackStop_img = (ImageView) findViewById(R.id.playback_stop_btn);
		playbackRecord_img = (ImageView) findViewById(R.id.playback_record_btn);
		playbackSound_img = (ImageView) findViewById(R.id.playback_sound_btn);

	}

	/**
	 * The frame holds mGLView first and the progress overlay second, so a child at index 1 marks
	 * the overlay as shown; both adds are skipped if already done.
	 */
	private void loadProgressGLView() {
		if (mGLView.getParent() == null) {
			glViewFrameLayout.addView(mGLView);
		}
		if (glViewFrameLayout.getChildAt(1) == null) {
			glViewFrameLayout.addView(progressLayout);
		}
	}

	/**
	 * Does nothing unless a stream is playing, so onStop before the stream opens sends no pause.
	 */
	private void mediaPause() {
		if (isMediaPlaying && scDevice != null) {
			isMediaPaused = true;
			scDevice.playPause(playDvrId, playChannel);
		}
	}

	private void mediaResume() {
		if (isMediaPlaying && scDevice != null) {
			isMediaPaused = false;
			scDevice.playResume(playDvrId, playChannel);
		}
	}

	/**
	 * Always plays the full day, 00:00:00 to 23:59:59, then sets the mute state to match the sound
	 * button.
	 */
	private void mediaStart() {
		if (scDevice != null) {
			loadProgressGLView();
			mGLView.setClearFlag(false);
			scDevice.playStart(playDvrId, playChannel, playYear, playMonth,
					playDay, 0, 0, 0, 23, 59, 59);
			if (AudioOpen) {
				scDevice.playMute(playDvrId, playChannel, 0);
			} else {
				scDevice.playMute(playDvrId, playChannel, 1);
			}
		}
	}

	private void mediaStartSuccess() {
	}

	/**
	 * An active recording is stopped before the stream, and resetMediaStatus then clears the view
	 * and marks the media stopped.
	 */
	protected void mediaStop() {
		if (scDevice != null) {
			if (isMediaRecording) {
				mediaStopRecord();
			}
			scDevice.playStop(playDvrId, playChannel);
			resetMediaStatus();
		}
	}

	/**
	 * Expects scDevice to be set; every caller checks it first or runs after initDevice.
	 */
	private void mediaStopRecord() {
		playbackRecord_img.setBackgroundResource(R.drawable.liverecord);
		isMediaRecording = false;
		scDevice.playRecordStop(playDvrId, playChannel);
	}

	/**
	 * With nothing playing, the drag is simply ended; otherwise the progress overlay is shown and
	 * a month search is requested, and isDraging stays set until a stream opens.
	 */
	private void playVideoByDragTime() {
		if (!isMediaPlaying) {
			isDraging = false;
		} else {
			loadProgressGLView();
			scDevice.searchMonth(playDvrId, playYear, playMonth);
		}
	}

	private void processSearchDayResult() {
		// Stored in a field because getVideoOneDayInfo reads the search rows from it. When
		// the result is null, playback is not started.
		searchRetDetail = scDevice.searchDayDetail(playDvrId, playChannel);
		if (searchRetDetail != null) {
			// Builds and caches the merged segments so the bar and later lookups find them in
			// mVideoOneDayInfoList.
			getVideoOneDayInfo(true, playDvrId, playChannel, playYear,
					playMonth, playDay, 3);
			// start playback of the searched day
			mHandler.sendEmptyMessage(Intents.ACTION_INIT_DEFAULT_TIME_BAR);
		}
	}

	/**
	 * dayPlan arrives as msg.arg1 of ACTION_SEARCH_CHANNEL_DAY. The loop walks forward from the
	 * selected time until it finds a recorded point to play from. It gives up once the selection
	 * leaves playDay or reaches the day's last recording end. Failure is reported through
	 * ACTION_RESET_DEFAULT_TIME_BAR.
	 */
	private void processPlayVideoByDragTime(int dayPlan) {
		// Works on a copy of the selected time, which it advances day by day and writes back to
		// the selection at each step.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(mTimeBarUtil.getSelectTime().getTimeInMillis());
		int firstDay = calendar.get(Calendar.DAY_OF_MONTH);
		int closeIntervalHour = calendar.get(Calendar.HOUR_OF_DAY);
		int closeIntervalMinute = calendar.get(Calendar.MINUTE);
		int closeIntervalSecond = calendar.get(Calendar.SECOND);
		// hasDay is recomputed only when playDay changes inside the loop, keeping the bit test off
		// most passes.
		int tempPlayDay = playDay;
		boolean hasDay = hasDay(dayPlan, playDay);
		long stopTime = getStopTime(true, playDvrId, playChannel, playYear,
				playMonth, playDay);

		// The loop runs only while the selection is still on playDay, the bar's stop time is after
		// its start, and the selected time of day lies before the last recording end. Selecting
		// 23:10 (83400 s) when the last segment ends at 22:00 (79200 s) skips the loop and goes
		// straight to the no-record reset.
		while (firstDay == playDay
				&& mTimeBarUtil.getStopCalendar().getTimeInMillis() > mTimeBarUtil
						.getStartTime().getTimeInMillis()
				&& TimeBarUtil.getSeconds(closeIntervalHour,
						closeIntervalMinute, closeIntervalSecond) < stopTime) {
			if (tempPlayDay != playDay) {
				hasDay = hasDay(dayPlan, playDay);
				tempPlayDay = playDay;
			}
			Log.i(TAG, "hasDay===============" + hasDay + "  playDay="
					+ playDay);
			if (hasDay) {
				// When getUseDay() is 1, the date fields stay on playDay; otherwise they follow
				// the calendar as it advances.
				if (mTimeBarUtil.getUseDay() != 1) {
					playYear = calendar.get(Calendar.YEAR);
					playMonth = calendar.get(Calendar.MONTH) + 1;
					playDay = calendar.get(Calendar.DATE);
				}

				closeIntervalHour = calendar.get(Calendar.HOUR_OF_DAY);
				closeIntervalMinute = calendar.get(Calendar.MINUTE);
				closeIntervalSecond = calendar.get(Calendar.SECOND);

				PlayHourInfo hourOfDay = hasHourOfDay(true, playDvrId,
						playChannel, playYear, playMonth, playDay,
						closeIntervalHour, closeIntervalMinute,
						closeIntervalSecond);
				Log.i(TAG, "hasHour===============" + hourOfDay.hasTime
						+ "  hour=" + closeIntervalHour);
				// The selection moves to the chosen start, and the old stream is stopped before
				// the new one opens from there to the end of the day.
				if (hourOfDay != null && hourOfDay.hasTime) {
					calendar.set(playYear, playMonth - 1, playDay,
							hourOfDay.startHour, hourOfDay.startMin,
							hourOfDay.startSec);
					mTimeBarUtil.getSelectTime().setTimeInMillis(
							calendar.getTimeInMillis());
					if (isMediaRecording) {
						mediaStopRecord();
					}
					scDevice.playStop(playDvrId, playChannel);
					scDevice.playStart(playDvrId, playChannel, playYear,
							playMonth, playDay, hourOfDay.startHour,
							hourOfDay.startMin, hourOfDay.startSec, 23, 59,
							59);
					if (AudioOpen) {
						scDevice.playMute(playDvrId, playChannel, 0);
					} else {
						scDevice.playMute(playDvrId, playChannel, 1);
					}
					return;
				} else {
					// No segment at or after this time, so the search moves to the next midnight;
					// the next pass then fails the firstDay check and ends.
					calendar.add(Calendar.DATE, 1);
					calendar.set(Calendar.HOUR_OF_DAY, 0);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, 0);
					mTimeBarUtil.getSelectTime().setTimeInMillis(
							calendar.getTimeInMillis());
				}
			} else {
				// When getUseDay() is 1 and the day has no recording, the stream is stopped at
				// once without the bar reset below.
				if (mTimeBarUtil.getUseDay() == 1) {
					Toast.makeText(this, R.string.playback_no_record, Toast.LENGTH_SHORT).show();
					scDevice.playStop(playDvrId, playChannel);
					return;
				} else {
					calendar.add(Calendar.DATE, 1);
					calendar.set(Calendar.HOUR_OF_DAY, 0);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, 0);

					mTimeBarUtil.getSelectTime().setTimeInMillis(
							calendar.getTimeInMillis());
				}
			}
		}

		// Reached when no recorded point was found; the stream is stopped only if one is open.
		if (isMediaPlaying || isMediaPaused) {
			scDevice.playStop(playDvrId, playChannel);
		}
		Toast.makeText(this, R.string.playback_no_record, Toast.LENGTH_SHORT).show();
		// reset playback
		mHandler.sendEmptyMessage(Intents.ACTION_RESET_DEFAULT_TIME_BAR);
	}

	/**
	 * The argument is divided by 1000 to get milliseconds, so it is in microseconds. Its UTC
	 * fields are reused as local wall-clock fields to compare with the selection.
	 */
	private void refreshSelectVideoTimeBar(long microseconds) {
		if (!isDraging && isMediaPlaying) {
			mCurrDate.setTime(microseconds / 1000);
			mCurrCalendar.setTime(mCurrDate);
			Calendar playTime = Calendar.getInstance();
			playTime.set(mCurrCalendar.get(Calendar.YEAR),
					mCurrCalendar.get(Calendar.MONTH),
					mCurrCalendar.get(Calendar.DAY_OF_MONTH),
					mCurrCalendar.get(Calendar.HOUR_OF_DAY),
					mCurrCalendar.get(Calendar.MINUTE),
					mCurrCalendar.get(Calendar.SECOND));
			long timeDiff = Math.abs(mTimeBarUtil.getSelectTime()
					.getTimeInMillis() - playTime.getTimeInMillis());
			// Moves the bar only for a gap over one second and at most 86399 s: 10:00:00 selected
			// and 10:00:05 played differs by 5000 ms and moves it, while sub-second jitter and
			// day-long jumps do not.
			if (timeDiff <= 86399000 && timeDiff > 1000) {
				if (mTimeBarUtil.getSelectTime().getTimeInMillis() < mTimeBarUtil
						.getStopCalendar().getTimeInMillis()) {
					mTimeBarUtil.getSelectTime().setTimeInMillis(
							playTime.getTimeInMillis());
					long offsetMillis = mTimeBarUtil.getSelectTime()
							.getTimeInMillis()
							- mTimeBarUtil.getFirstTime().getTimeInMillis();
					// Seconds since the bar's first time times the width of one second; with
					// getOneSecWidth() of 0.5, an offset of 3,600,000 ms scrolls to 1800 px.
					int dateWidth = (int) (offsetMillis / 1000 * mTimeBarUtil
							.getOneSecWidth());
					// Refresh is set before scrolling so the scroll view treats the move as a
					// refresh, as in the scale buttons' listener.
					mTimeBarHorizontalScrollView.setRefresh(true);
					mTimeBarHorizontalScrollView.scrollTo(dateWidth, 0);
					mShowTimeProgressBar.invalidate();
				}
			}
		}
	}

	/**
	 * Removes only the overlay and keeps mGLView, so frames show once the stream opens.
	 */
	private void removeProgress() {
		View progressLayout = glViewFrameLayout.getChildAt(1);
		if (progressLayout != null) {
			glViewFrameLayout.removeView(progressLayout);
		}
	}

	/**
	 * Puts the screen in the stopped state: the GL view clears, both views leave the frame, the
	 * stop button shows the play icon, and any relay time-limit task for this device is removed.
	 */
	private void resetMediaStatus() {
		mGLView.setClearFlag(true);
		unLoadProgressGLView();
		playbackStop_img.setBackgroundResource(R.drawable.play_play);
		isMediaStoped = true;
		isMediaPlaying = false;
		stopRalayTimerTask(ddnsid);
	}

	/**
	 * Returns to x1 (playSpeeds[4] is 1). Sound is turned back on only if the button has it on,
	 * since videoPlayFF mutes on every speed change.
	 */
	private void resetPlaySpeed() {
		playSpeedIndex = 4;
		scDevice.playFF(playDvrId, playChannel, playSpeeds[playSpeedIndex]);
		if (AudioOpen) {
			scDevice.playMute(playDvrId, playChannel, 0);
		}
		playbackSpeedText.setText(getSpeedInfo(playSpeedIndex));
	}

	/**
	 * Only a DDNS device connected through a P2P relay gets the limit, and only once per ddnsid
	 * while a task for it exists.
	 */
	private void startRalayTimerTask() {
		EyeHomeDevice device = DevicesManager.getInstance().getCertainDevice(
				-1, deviceName);
		if (device != null && device.isUseDDNSid()) {
			if (device.getConnectStatus() == PlayInfo.NetTypeP2PRelay.getValue()) {
				if (!timerTaskManager
						.isTimerTaskExist(device.getDdnsid())) {
					RalayStopTimerTask timerTask = new RalayStopTimerTask(
							device.getDdnsid()) {
						@Override
						public void run() {
							// Runs on the timer thread, so the reset is posted to the handler and
							// mediaStop runs on the UI thread.
							Message message = new Message();
							// reset playback
							message.what = Intents.ACTION_RESET_DEFAULT_TIME_BAR;
							Bundle bundle = new Bundle();
							bundle.putString("ddnsid", getDdnsid());
							message.setData(bundle);
							mHandler.sendMessage(message);
						}
					};
					// Ten minutes: 10 * 60 * 1000 = 600,000 ms.
					relayStopTimer.schedule(timerTask, 10 * 60 * 1000);
					Toast.makeText(RemoteVideoPlayActivity.this,
							R.string.relay_mode_connection, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	private void stopRalayTimerTask(String ddnsid) {
		// A null or empty ddnsid means no relay task was set for this device, so nothing is
		// removed.
		if (ddnsid != null && !"".equals(ddnsid)) {
			timerTaskManager.removeTimerTask(ddnsid);
		}
	}

	/**
	 * The overlay is looked up at index 1 before mGLView is removed; removing mGLView first would
	 * shift the overlay to index 0.
	 */
	private void unLoadProgressGLView() {
		View progressLayout = glViewFrameLayout.getChildAt(1);
		if (progressLayout != null) {
			glViewFrameLayout.removeView(progressLayout);
		}
		if (mGLView.getParent() != null) {
			glViewFrameLayout.removeView(mGLView);
		}
	}

	/**
	 * Steps the speed index by one within 0..8 and sends the new rate, muting the stream. From
	 * index 4 the fast button gives index 5, rate 2, label "x2". At either end the index stays, no
	 * call is made, and the end label is returned, so fast at index 8 still returns "x16".
	 */
	private String videoPlayFF(boolean isAddSpeed) {
		String speed = "";
		int tempIndex = playSpeedIndex;
		if (isAddSpeed) {
			tempIndex++;
		} else {
			tempIndex--;
		}
		if (-1 < tempIndex && tempIndex < playSpeeds.length) {
			playSpeedIndex = tempIndex;
			scDevice.playFF(playDvrId, playChannel, playSpeeds[playSpeedIndex]);
			scDevice.playMute(playDvrId, playChannel, 1);
			speed = getSpeedInfo(playSpeedIndex);
		} else if (tempIndex >= playSpeeds.length) {
			speed = getSpeedInfo(playSpeeds.length - 1);
		} else if (tempIndex < 0) {
			speed = getSpeedInfo(0);
		}
		return speed;
	}

	/**
	 * 移除所有数据
	 * */
	public void clearmVideoOneDayInfoList() {
		// Empties the cache, so getVideoOneDayInfo would rebuild days from the current
		// searchRetDetail.
		mVideoOneDayInfoList.clear();
	}

	/**
	 * 判断指定字段的录像是否在播放列表中,有则返回列表该项数据.
	 **/
	public VideoOneDayInfo getExistVideoOneDayInfo(int dvrId,
			int channel, int year, int month, int day) {
		// Entries with an empty segment list never match, so such a day is rebuilt and appended
		// again on the next getVideoOneDayInfo call.
		int arryLen = mVideoOneDayInfoList.size();
		VideoOneDayInfo videoOneDayInfo = null;
		for (int i = 0; i < arryLen; i++) {
			videoOneDayInfo = mVideoOneDayInfoList.get(i);
			if (videoOneDayInfo != null
					&& videoOneDayInfo.getVideoHourOfDayInfoList().size() > 0
					&& videoOneDayInfo.getDvrId() == dvrId
					&& videoOneDayInfo.getChannel() == channel
					&& videoOneDayInfo.getYear() == year
					&& videoOneDayInfo.getMonth() == month
					&& videoOneDayInfo.getDay() == day) {
				return videoOneDayInfo;
			}
		}
		return null;
	}

	public Handler getHandler() {
		return mHandler;
	}

	/**
	 * Rows of the last day search, set in processSearchDayResult; getVideoOneDayInfo builds
	 * segments from whatever this holds when a day is not yet cached.
	 */
	private SearchChannelObject[] searchRetDetail;

	/**
	 * 获取指定字段的录像日期列表
	 **/
	public VideoOneDayInfo getVideoOneDayInfo(boolean isRegionPlay,
			int dvrId, int channel, int year, int month, int day,
			int videoType) {
		// A cached day with segments is returned as it is, without looking at the search rows
		// again.
		VideoOneDayInfo videoOneDayInfo = getExistVideoOneDayInfo(dvrId,
				channel, year, month, day);
		if (videoOneDayInfo == null) {
			// Without isRegionPlay nothing is built or cached and null is returned.
			if (isRegionPlay) {
				SearchChannelObject[] searchRets = searchRetDetail;
				videoOneDayInfo = new VideoOneDayInfo(dvrId, channel, year,
						month, day);
				SearchChannelObject tempNodeInfo = new SearchChannelObject();
				// With no search rows, the new empty day is returned but not cached.
				if (searchRets != null) {
					int arryLen = searchRets.length;
					for (int i = 0; i < arryLen; i++) {
						if (i == 0) {
							tempNodeInfo.type = searchRets[i].type;
							tempNodeInfo.startHour = searchRets[i].startHour;
							tempNodeInfo.startMin = searchRets[i].startMin;
							tempNodeInfo.startSec = searchRets[i].startSec;
							tempNodeInfo.endHour = searchRets[i].endHour;
							tempNodeInfo.endMin = searchRets[i].endMin;
							tempNodeInfo.endSec = searchRets[i].endSec;
						} else {
							int lastNodeEndSeconds = TimeBarUtil.getSeconds(
									tempNodeInfo.endHour, tempNodeInfo.endMin,
									tempNodeInfo.endSec);
							int nextNodeSeconds = TimeBarUtil.getSeconds(
									searchRets[i].startHour,
									searchRets[i].startMin,
									searchRets[i].startSec);
							// merge adjacent segments of the same type
							if ((lastNodeEndSeconds >= nextNodeSeconds || lastNodeEndSeconds + 1 == nextNodeSeconds)
									&& tempNodeInfo.type == searchRets[i].type) {
								tempNodeInfo.endHour = searchRets[i].endHour;
								tempNodeInfo.endMin = searchRets[i].endMin;
								tempNodeInfo.endSec = searchRets[i].endSec;
							} else {
								int tempNodeStartSeconds = TimeBarUtil
										.getSeconds(tempNodeInfo.startHour,
												tempNodeInfo.startMin,
												tempNodeInfo.startSec);
								int tempNodeEndSeconds = TimeBarUtil
										.getSeconds(tempNodeInfo.endHour,
												tempNodeInfo.endMin,
												tempNodeInfo.endSec);
								VideoHourOfDayInfo videoHourOfDayInfo = new VideoHourOfDayInfo(
										tempNodeInfo.type,
										tempNodeInfo.startHour,
										tempNodeInfo.startMin,
										tempNodeInfo.startSec,
										tempNodeInfo.endHour,
										tempNodeInfo.endMin,
										tempNodeInfo.endSec, tempNodeStartSeconds,
										tempNodeEndSeconds);
								videoOneDayInfo.getVideoHourOfDayInfoList()
										.add(videoHourOfDayInfo);
								tempNodeInfo.type = searchRets[i].type;
								tempNodeInfo.startHour = searchRets[i].startHour;
								tempNodeInfo.startMin = searchRets[i].startMin;
								tempNodeInfo.startSec = searchRets[i].startSec;
								tempNodeInfo.endHour = searchRets[i].endHour;
								tempNodeInfo.endMin = searchRets[i].endMin;
								tempNodeInfo.endSec = searchRets[i].endSec;
							}
						}
						// The segment still being built is stored after the last row, so a single
						// row yields one segment.
						if (i == arryLen - 1) {
							int tempNodeStartSeconds = TimeBarUtil.getSeconds(
									tempNodeInfo.startHour,
									tempNodeInfo.startMin,
									tempNodeInfo.startSec);
							int tempNodeEndSeconds = TimeBarUtil.getSeconds(
									tempNodeInfo.endHour, tempNodeInfo.endMin,
									tempNodeInfo.endSec);
							VideoHourOfDayInfo videoHourOfDayInfo = new VideoHourOfDayInfo(
									tempNodeInfo.type, tempNodeInfo.startHour,
									tempNodeInfo.startMin,
									tempNodeInfo.startSec, tempNodeInfo.endHour,
									tempNodeInfo.endMin, tempNodeInfo.endSec,
									tempNodeStartSeconds, tempNodeEndSeconds);
							videoOneDayInfo.getVideoHourOfDayInfoList().add(
									videoHourOfDayInfo);
						}
					}
					// Cached even when the rows produced no segments; getExistVideoOneDayInfo then
					// skips it.
					mVideoOneDayInfoList.add(videoOneDayInfo);
				}
			} else {
				videoOneDayInfo = null;
			}
		}
		return videoOneDayInfo;
	}

	public List<VideoOneDayInfo> getmVideoOneDayInfoList() {
		// The live list is returned, not a copy; buildTimeBar copies it before handing it to a
		// thread.
		return mVideoOneDayInfoList;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.remotevideoplay);
		initHeadListener();
		// The handler must exist before initTimeBar and initDevice, which both pass it on.
		// initResultData must run before initTimeBar and initDevice, which read the date, channel
		// and device name it sets.
		mHandler = new ProcessHandler(this);
		initView();
		initResultData();
		initTimeBar();
		initDevice();
		// The progress overlay shows until the stream opens and
		// NET_MSG_RECORD_PLAY_OPEN_STREAM_SUCCESS removes it.
		loadProgressGLView();
		isOnPauseBackground = false;
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Pause acts only while playing and not paused; the stop button then shows the play
			// icon, because doStopPlaybackVideo resumes a paused stream.
			if (v.getId() == R.id.playback_pause_btn_layout) {
				if (isMediaPlaying && !isMediaPaused) {
					if (scDevice != null) {
						playbackStop_img.setBackgroundResource(R.drawable.play_play);
						mediaPause();
					}
				}
			} else if (v.getId() == R.id.playback_stop_btn_layout) {
				doStopPlaybackVideo();
			} else if (v.getId() == R.id.playback_snapshot_btn_layout) {
				doSnapShot();
			} else if (v.getId() == R.id.playback_record_btn_layout) {
				doRecordPlaybackVideo();
			} else if (v.getId() == R.id.playback_sound_btn_layout) {
				// Toggles sound, matching the icon, AudioOpen and the device mute state (0 on, 1
				// off).
				if (scDevice != null) {
					if (!AudioOpen) {
						playbackSound_img.setBackgroundResource(R.drawable.sound_on);
						AudioOpen = true;
						scDevice.playMute(playDvrId, playChannel, 0);
					} else {
						playbackSound_img.setBackgroundResource(R.drawable.sound_off);
						AudioOpen = false;
						scDevice.playMute(playDvrId, playChannel, 1);
					}
				}
			} else if (v.getId() == R.id.playback_play_slow_btn_layout
					|| v.getId() == R.id.playback_play_fast_btn_layout) {
				Log.i(TAG, "isMediaPlaying===" + isMediaPlaying
						+ " isMediaPaused=" + isMediaPaused);
				// Speed changes are ignored while paused or not playing.
				if (isMediaPlaying && !isMediaPaused) {
					if (scDevice != null) {
						String speedText = "";
						if (v.getId() == R.id.playback_play_slow_btn_layout) {
							speedText = videoPlayFF(false);
						} else if (v.getId() == R.id.playback_play_fast_btn_layout) {
							speedText = videoPlayFF(true);
						}
						// At any speed other than x1 the stop button shows the play icon, since
						// pressing it then returns to normal speed.
						if (!speedText.equals("x1")) {
							playbackStop_img
									.setBackgroundResource(R.drawable.play_play);
						} else {
							playbackStop_img
									.setBackgroundResource(R.drawable.livestop);
						}
						playbackSpeedText.setText(speedText);
					}
				}
			}
		}
	};

	View.OnClickListener mTimeBarBtnonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.scale_button) {
				// Scale steps the bar to its previous type and reduce to its next type, then the
				// bar is rebuilt at the measured width.
				mTimeBarUtil.init(1, mTimeBarUtil.getPreviousType());
				buildTimeBar(mNormalScreenWidth, true);
			} else if (view.getId() == R.id.reduce_button) {
				mTimeBarUtil.init(1, mTimeBarUtil.getNextType());
				buildTimeBar(mNormalScreenWidth, true);
			}
			// scrollTo stops at the laid-out width, so the bar is laid out at its new width first.
			// Refresh keeps the selected time while that layout moves the scroll offset.
			mTimeBarHorizontalScrollView.setRefresh(true);
			mTimeBarHorizontalScrollView.measure(View.MeasureSpec.makeMeasureSpec(mTimeBarHorizontalScrollView.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(mTimeBarHorizontalScrollView.getHeight(), View.MeasureSpec.EXACTLY));
			mTimeBarHorizontalScrollView.layout(mTimeBarHorizontalScrollView.getLeft(), mTimeBarHorizontalScrollView.getTop(),
					mTimeBarHorizontalScrollView.getRight(), mTimeBarHorizontalScrollView.getBottom());
			// Milliseconds from the bar start to the selection, e.g. 2 h gives 7,200,000 ms,
			// scrolled to 7200 s times the one-second width.
			long selectTime = mTimeBarUtil.getSelectTime().getTimeInMillis()
					- mTimeBarUtil.getStartTime().getTimeInMillis();
			mTimeBarHorizontalScrollView.setRefresh(true);
			mTimeBarHorizontalScrollView.scrollTo(
					(int) (selectTime / 1000 * mTimeBarUtil.getOneSecWidth()),
					0);
		}
	};

	/**
	 * 86,399,000 ms, one day less one second, the same value as the bound written out in
	 * refreshSelectVideoTimeBar.
	 */
	private final int totalSeconds = 86399 * 1000;
	/**
	 * Playback rates for the device in index order; negative values are the slow rates that
	 * getSpeedInfo shows as fractions.
	 */
	private int[] playSpeeds = new int[] { -16, -8, -4, -2, 1, 2, 4, 8, 16 };
	private List<VideoOneDayInfo> mVideoOneDayInfoList = new ArrayList<VideoOneDayInfo>();

	/**
	 * Static with a weak reference, so queued messages do not keep a finished activity alive; a
	 * message that arrives after the activity is gone is dropped.
	 */
	static class ProcessHandler extends Handler {
		WeakReference<RemoteVideoPlayActivity> mWeakReference;

		public ProcessHandler(RemoteVideoPlayActivity activity) {
			mWeakReference = new WeakReference<RemoteVideoPlayActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (mWeakReference == null) {
				CrashHandler.saveCrashInfo2File("RemoteVideoPlayActivity-889");
				return;
			}
			RemoteVideoPlayActivity activity = mWeakReference.get();
			if (activity == null) {
				CrashHandler.saveCrashInfo2File("RemoteVideoPlayActivity-888");
				return;
			}
			switch (msg.what) {
			case Intents.NET_MSG_RECORD_PLAY_OPEN_STREAM_FAIL:
				Log.i(TAG, "NET_MSG_RECORD_PLAY_OPEN_STREAM_FAIL-----------");
				activity.loadProgressGLView();
				break;
			case Intents.NET_MSG_RECORD_PLAY_OPEN_STREAM_SUCCESS:
				// playback stream started
				activity.isDraging = false;
				activity.removeProgress();
				activity.isMediaPlaying = true;
				// If the stream opened at or past the bar's stop time, the bar scrolls to its
				// start, playback stops and the selection goes back to the start time.
				if (activity.mTimeBarUtil.getSelectTime().getTimeInMillis() >= activity.mTimeBarUtil
						.getStopCalendar().getTimeInMillis()) {
					activity.mTimeBarHorizontalScrollView.scrollTo(0, 0);
					activity.doStopPlaybackVideo();
					activity.mTimeBarUtil.getSelectTime().setTimeInMillis(
							activity.mTimeBarUtil.getStartTime()
									.getTimeInMillis());
				}
				break;
			case Intents.ACTION_REFRESH_VIDEO_VIEW:
				// new frame available
				activity.startRender(activity.playDvrId, activity.playChannel);
				break;
			case Intents.ACTION_REFRESH_TIME_BAR_INFO:
				activity.mCalendarProgressBar.invalidate();
				activity.mShowTimeProgressBar.invalidate();
				break;
			case Intents.ACTION_INIT_DEFAULT_TIME_BAR:
				// Sent once the day search has rows: starts the full-day stream, shows the device
				// name with the 1-based channel and the speed label, and rebuilds the bar with
				// video.
				activity.mediaStart();
				activity.mediaStartSuccess();
				String showDeviceName = activity.deviceName
						+ " "
						+ activity.getString(R.string.channel)
						+ " "
						+ (activity.playChannel + 1);
				activity.showChannelInfoText.setText(showDeviceName);
				activity.playbackSpeedText.setText(activity
						.getSpeedInfo(activity.playSpeedIndex));
				activity.buildTimeBar(activity.mNormalScreenWidth, true);
				break;
			case Intents.ACTION_REFRESH_TIME_BAR:
				// The timestamp is the play time TimeBarRefreshThread reads from the device, in
				// microseconds.
				activity.refreshSelectVideoTimeBar(msg.getData().getLong("timestamp"));
				break;
			case Intents.ACTION_SEARCH_DAY_DONE:
				activity.processSearchDayResult();
				break;
			case Intents.ACTION_SEARCH_CHANNEL_DAY:
				activity.processPlayVideoByDragTime(msg.arg1);
				break;
			case 1001:
				// Calls playVideoByDragTime, which ends the drag or requests the month search.
				activity.playVideoByDragTime();
				break;
			case 1002:
				// While this is set, the once-a-second ticks (ACTION_REFRESH_TIME_BAR) leave the bar
				// alone, so they do not fight the user's drag.
				activity.isDraging = true;
				break;
			case Intents.ACTION_RESET_DEFAULT_TIME_BAR:
				// Stops playback and redraws the bar without video; used for the no-record case
				// and the relay time limit.
				activity.mediaStop();
				activity.buildTimeBar(activity.mNormalScreenWidth, false);
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {

		// Playback stops first, while scDevice and the views are still set.
		mediaStop();
		relayStopTimer.cancel();
		isMediaPlaying = false;
		isMediaRecording = false;
		isOnPauseBackground = false;
		playDvrId = -1;
		playChannel = -1;
		playSpeedIndex = 4;
		// Clearing mHandler stops TimeBarRefreshThread from posting, since it reads the field
		// before each send.
		mHandler = null;
		mGLView = null;
		clearmVideoOneDayInfoList();

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		isClose = false;
		// Only a return from onStop resumes; the observer dropped in onStop is registered again,
		// and the speed goes back to x1.
		if (isOnPauseBackground) {
			mDataUpdater.registerObserver(mPlaybackVideoViewerManager);
			isOnPauseBackground = false;
			mediaResume();
			resetPlaySpeed();
		}

		// A new poller starts on every start. The one from before the last onStop stops on its
		// next check of isClose.
		new Thread(new TimeBarRefreshThread()).start();
	}

	public void startRender(int dvrId, int channel) {
		// Draws only after a DVR id and channel are set, through the render device given to
		// mGLView in initDevice.
		if (playDvrId != -1 && playChannel != -1) {
			if (mGLView != null) {
				mGLView.DrawFrame();
			}
		}
	}

	@Override
	protected void onStop() {
		isClose = true;
		// Marks that the stream was paused by leaving the screen, so onStart resumes it at normal
		// speed.
		isOnPauseBackground = true;
		// Pauses only if a stream is playing; unregistering then stops the viewer manager from
		// getting data while the screen is hidden.
		mediaPause();
		mDataUpdater.unRegisterObserver(mPlaybackVideoViewerManager);
		super.onStop();
	}

	/**
	 * Each onStart starts one of these; it runs until isClose is set, holding its own timestamp
	 * and message fields.
	 */
	class TimeBarRefreshThread implements Runnable {
		long timestamp = 0;
		Message msg = null;

		@Override
		public void run() {
			while (!isClose) {
				if (scDevice == null)
					continue;
				// Polls the play time once a second and hands it to the UI thread as
				// ACTION_REFRESH_TIME_BAR.
				// The loop ends once onStop sets isClose.
				timestamp = scDevice.getPlayTime(playDvrId, playChannel);
				msg = Message.obtain();
				msg.what = Intents.ACTION_REFRESH_TIME_BAR;
				Bundle data = new Bundle();
				data.putLong("timestamp", timestamp);
				msg.setData(data);
				// onDestroy clears mHandler, so it is read once.
				Handler handler = mHandler;
				if (handler != null) {
					handler.sendMessage(msg);
				}
				try {
					Thread.sleep(1 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
