/*
 * Drives a paged live video wall of up to 36 mini-view slots. Each slot records which device
 * channel it shows and whether it is used, loading, played, stopped or recording. Channel picks,
 * page swipes, layout changes and restores all end in onActivityResult, which checks the device
 * and its rights and hands off to handleLiveStart to start the stream through SCDevice. Decoder
 * events, relay timers, popups and PTZ arrows post messages to ProcessHandler, which calls back
 * into the activity on the UI thread. onStop saves the played slots to shared preferences and
 * stops every stream, and onResume schedules a restore of them.
 */
package com.dallatia.rxcam.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.customwidget.MediaView;
import com.dallatia.rxcam.customwidget.MultiViewLayout;
import com.dallatia.rxcam.customwidget.RepeatingImageButton;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.db.EyeHomeDevice;
import com.dallatia.rxcam.mediamanager.LiveVideoViewerManager;
import com.dallatia.rxcam.network.PTZController;
import com.dallatia.rxcam.network.PlayInfo;
import com.dallatia.rxcam.network.SCDevice;
import com.dallatia.rxcam.network.UserRightParam;
import com.dallatia.rxcam.util.AppUtil;
import com.dallatia.rxcam.util.CrashHandler;
import com.dallatia.rxcam.util.RalayStopTimerTask;
import com.dallatia.rxcam.util.TimerTaskManager;
import com.dallatia.rxcam.viewdata.DragGridViewAdapter;
import com.dallatia.rxcam.viewdata.LiveMiniView;
import com.dallatia.rxcam.viewdata.SnapshotInfo;
import com.dallatia.rxcam.viewidget.DataUpdater;
import com.dallatia.rxcam.viewidget.FixedScroller;
import com.dallatia.rxcam.viewidget.Intents;
import com.dallatia.rxcam.viewidget.ModePopupWindow;
import com.dallatia.rxcam.viewidget.VideoViewPager;
import com.dallatia.rxcam.viewidget.VideoViewer;
import com.dallatia.rxcam.viewidget.VideoViewerLayout;
import com.dallatia.rxcam.viewpage.IconPageIndicator;
import com.dallatia.rxcam.viewpage.IconPagerAdapter;
import com.dallatia.rxcam.viewpage.PageIndicator;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

@SuppressWarnings("deprecation")
public class LiveActivity extends Activity implements MediaView.DirectionChangeListener {
	private static final String TAG = LiveActivity.class.getSimpleName();
	/**
	 * Number of LiveMiniView slots created in onCreate. Layouts derived from 32 stay within it: 9
	 * views give 4 pages and 36 slots, 6 views give 6 pages and 36 slots, and 4 views give 8 pages
	 * and 32 slots.
	 */
	public static final int MAX_MINIVIEW_COUNT = 36;
	public final int UPDATE_PASSWORD = 200;

	public final int PLAY_PREVIOUS = 0;
	public final int PLAY_NEXT = 1;
	/**
	 * Singleton fetched and initialized in initDevice. Many stream operations below do nothing
	 * while it is null.
	 */
	public SCDevice scDevice;
	private DevicesManager devManager;
	private TimerTaskManager timerTaskManager;
	/**
	 * scDevice is handed this updater in initDevice. mLiveVideoViewerManager is registered on it
	 * in onResume and onActivityResult and unregistered in onStop.
	 */
	private DataUpdater mDataUpdater;
	private LiveVideoViewerManager mLiveVideoViewerManager;

	/**
	 * Holds the resultCode of the latest onActivityResult call and is read only inside that same
	 * call.
	 */
	private int resultCodeForDeviceInfo = 0;
	private LinearLayout cloudLayout;
	private RepeatingImageButton cloudarrow_up;
	private RepeatingImageButton cloudarrow_down;
	private RepeatingImageButton cloudarrow_left;
	private RepeatingImageButton cloudarrow_right;

	/**
	 * One Timer thread runs the relay stop tasks. onDestroy cancels it, and after that no task can
	 * be scheduled on it.
	 */
	private Timer relayStopTimer = new Timer();
	private RepeatingImageButton cloudscalefocus_near;
	private RepeatingImageButton cloudscalefocus_far;
	private RepeatingImageButton cloudfocus_near;
	private RepeatingImageButton cloudfocus_far;
	private RepeatingImageButton cloudaperture_on;
	private RepeatingImageButton cloudaperture_off;
	private ImageButton cloudset;
	private ImageButton cloudspeex;
	private PTZController ptzController;
	/**
	 * These flags make initCloudButton and initPTZDialog run only on the first tap of the cloud
	 * toolbar button.
	 */
	private boolean isPTZToolInit;
	private boolean isPTZDialogInit;
	/**
	 * Set in onCreate and cleared in onDestroy. startRender drops frames while it is false.
	 */
	public static boolean isOnLive;
	/**
	 * Tells onStop whether to save and stop every stream and tells onResume whether to schedule a
	 * restore. The picker launchers clear it so streams keep running while the picker is open, and
	 * onActivityResult sets it again.
	 */
	public static boolean isLiveToStop = true;
	// 避免用户连续多次全部抓拍，false表示未处于抓拍
	private static boolean isOnSnapShotAll;
	/**
	 * Caption for the selected slot, showing its device name and 1-based channel. Because the
	 * field is static, it points at the caption of the activity that ran initPlayTool most
	 * recently.
	 */
	private static TextView msgText;
	private SeekBar ptzspeexBar;
	private Dialog ptzspeexDialog;
	/**
	 * Page-relative index of the selected window. The PTZ dialogs do nothing while it is -1.
	 */
	private int focusView = 0;
	/**
	 * Windows per page, page count and their product. selectedModeAndRefreshViews,
	 * onActivityResult and restoreLiveStatus change them together.
	 */
	private int showViews = 4;
	private int pages = 8;
	private int totalViews = 32;
	/**
	 * currPosition is the absolute slot of the selected window. currPageIndex is the absolute slot
	 * of the current page's first window, as reported by MultiViewLayout.getCurrPageIndex.
	 * oldCurrPosition holds the previous selection so its background can be reset.
	 */
	private int oldCurrPosition = 0;
	private int currPosition = 0;
	private int currPageIndex = 0;
	private VideoViewPager liveViewPager;
	private LinearLayout livePlayTypeLayout;
	public PageIndicator mIndicator;

	/**
	 * One state record per slot, indexed by absolute slot. onCreate gives each record an anchor
	 * point equal to its index.
	 */
	private ArrayList<LiveMiniView> liveMiniViewList = new ArrayList<LiveMiniView>();
	private DragGridViewAdapter dragGridViewAdapter;
	/**
	 * True while mLiveVideoViewerManager is registered on mDataUpdater, so onResume and
	 * onActivityResult register it only once. onStop clears the flag after unregistering.
	 */
	private boolean isRegister = false;

	private ModePopupWindow mModePopupWindow;
	private PlayRecordPopupWindow mPlayRecordPopupWindow;
	private PlaySnapshotPopupWindow mPlaySnapshotPopupWindow;
	/**
	 * Container whose child at index 2 is removed each time the cloud, record or snapshot panel is
	 * opened.
	 */
	private RelativeLayout toolbar_explorerLayout;

	private ProcessHandler mLiveHandler;
	private LiveViewPageAdapter mLiveViewPageAdapter;
	/**
	 * One MultiViewLayout per page, created by LiveViewPageAdapter. The page listener treats page
	 * i as covering slots i * showViews through i * showViews + showViews - 1.
	 */
	private List<MultiViewLayout> pageViews;

	public boolean isUserOnQuit;

	/**
	 * 视图的size
	 */
	int oldShowViews = 4;

	private int oldPage = 0; // 记住上一次的页面

	/**
	 * True while the PTZ panel is shown. Stopping a stream, receiving a result and opening another
	 * tool all hide the panel and reset this flag.
	 */
	boolean isShowPTZTool = false;
	/**
	 * Speed sent with every PTZ command. It changes only when the user releases the speed SeekBar.
	 */
	private int ptzSpeed = 50;

	/**
	 * 播放工具栏
	 */
	private LinearLayout liveplayStopBtn_layout;
	private ImageView liveplayStopBtn;
	private LinearLayout liveplayStopAllBtn_layout;
	private ImageView liveplayStopAllBtn;
	private LinearLayout liveScreenShottopBtn_layout;
	private LinearLayout liveplayRecordBtn_layout;
	private LinearLayout liveListBtn_layout;
	private LinearLayout liveplayCloudBtn_layout;
	private LinearLayout liveViewModeLayout;

	/**
	 * 录像工具
	 */
	private Button liveRecordHideBtnButton;
	private LinearLayout recordLayoutTwo;
	private LinearLayout recordLayoutThree;
	private LinearLayout recordLayoutFour;
	private ImageView record_view1;
	private ImageView record_view2;
	private ImageView record_view3;
	private ImageView record_view4;
	private ImageView record_view5;
	private ImageView record_view6;
	private ImageView record_view7;
	private ImageView record_view8;
	private ImageView record_view9;
	private ImageView record_view10;
	private ImageView record_view11;
	private ImageView record_view12;
	private ImageView record_view13;
	private ImageView record_view14;
	private ImageView record_view15;
	private ImageView record_view16;

	private LinearLayout record_view1_layout;
	private LinearLayout record_view2_layout;
	private LinearLayout record_view3_layout;
	private LinearLayout record_view4_layout;
	private LinearLayout record_view5_layout;
	private LinearLayout record_view6_layout;
	private LinearLayout record_view7_layout;
	private LinearLayout record_view8_layout;
	private LinearLayout record_view9_layout;
	private LinearLayout record_view10_layout;
	private LinearLayout record_view11_layout;
	private LinearLayout record_view12_layout;
	private LinearLayout record_view13_layout;
	private LinearLayout record_view14_layout;
	private LinearLayout record_view15_layout;
	private LinearLayout record_view16_layout;

	/**
	 * 抓拍工具
	 */
	private LinearLayout snapshotLayoutTwo;
	private LinearLayout snapshotLayoutThree;
	private LinearLayout snapshotLayoutFour;
	private Button liveSnapShotHideBtnButton;
	private ImageButton snapshot_all_view;
	private ImageButton snapshot_view1;
	private ImageButton snapshot_view2;
	private ImageButton snapshot_view3;
	private ImageButton snapshot_view4;
	private ImageButton snapshot_view5;
	private ImageButton snapshot_view6;
	private ImageButton snapshot_view7;
	private ImageButton snapshot_view8;
	private ImageButton snapshot_view9;
	private ImageButton snapshot_view10;
	private ImageButton snapshot_view11;
	private ImageButton snapshot_view12;
	private ImageButton snapshot_view13;
	private ImageButton snapshot_view14;
	private ImageButton snapshot_view15;
	private ImageButton snapshot_view16;

	/**
	 * These lists are filled in window order by the popup initViews methods, so index i holds the
	 * control for page-relative window i. They stay empty until the matching popup is first built.
	 */
	private List<ImageButton> snapshotList = new ArrayList<ImageButton>();
	private List<LinearLayout> recordList = new ArrayList<LinearLayout>();
	private List<ImageView> recordBtnList = new ArrayList<ImageView>();

	/**
	 * Idle and recording button images, both indexed by page-relative window id 0 to 15.
	 * changeRecordState switches between them.
	 */
	private int[] notRecordViews = new int[] { R.drawable.live_record_view_a_1, R.drawable.live_record_view_a_2,
			R.drawable.live_record_view_a_3, R.drawable.live_record_view_a_4, R.drawable.live_record_view_a_5,
			R.drawable.live_record_view_a_6, R.drawable.live_record_view_a_7, R.drawable.live_record_view_a_8,
			R.drawable.live_record_view_a_9, R.drawable.live_record_view_a_10, R.drawable.live_record_view_a_11,
			R.drawable.live_record_view_a_12, R.drawable.live_record_view_a_13, R.drawable.live_record_view_a_14,
			R.drawable.live_record_view_a_15, R.drawable.live_record_view_a_16 };
	private int[] onRecordViews = new int[] { R.drawable.live_record_view_a2_1, R.drawable.live_record_view_a2_2,
			R.drawable.live_record_view_a2_3, R.drawable.live_record_view_a2_4, R.drawable.live_record_view_a2_5,
			R.drawable.live_record_view_a2_6, R.drawable.live_record_view_a2_7, R.drawable.live_record_view_a2_8,
			R.drawable.live_record_view_a2_9, R.drawable.live_record_view_a2_10, R.drawable.live_record_view_a2_11,
			R.drawable.live_record_view_a2_12, R.drawable.live_record_view_a2_13, R.drawable.live_record_view_a2_14,
			R.drawable.live_record_view_a2_15, R.drawable.live_record_view_a2_16 };

	/**
	 * 云台预置点设置窗口
	 */
	private void PTZsetDialog() {
		// A fresh dialog is built on every call. Both buttons parse the typed preset number and
		// act on the slot at currPosition. An unused slot just closes the dialog, and a failed
		// rights check leaves it open.
		if (focusView == -1) {
			return;
		}

		final Dialog ptzsetDialog = new Dialog(LiveActivity.this, R.style.dialog_style);
		View contentView = LayoutInflater.from(LiveActivity.this).inflate(R.layout.live_ptzset_dialog, null);
		final EditText pointsetText = (EditText) contentView.findViewById(R.id.pointset_text);
		Button okbt = (Button) contentView.findViewById(R.id.ptzset_call);
		okbt.getBackground().setAlpha(80);
		okbt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String pointnumstr = pointsetText.getText().toString().trim();
				// An empty or non-numeric entry is ignored and the dialog stays open so the user
				// can correct it.
				if (pointnumstr.length() == 0 || !(AppUtil.checkStrIsNum(pointnumstr))) {
					return;
				}
				int pointnum = Integer.parseInt(pointnumstr);
				LiveMiniView miniView = liveMiniViewList.get(currPosition);

				if (miniView.isUsed()) {
					EyeHomeDevice dev = miniView.getDev();
					int dvrId = dev.getDvrId();
					int channel = miniView.getChannel();
					// The PtzControlChannel mask must have the bit for this channel set. Otherwise
					// a no-right toast is posted and the dialog stays open.
					if (!checkChannelAuthorized(dev.getUsrRight().PtzControlChannel, channel)) {
						toastChannelAuthorized();
						return;
					}

					// The ptzset_call button sends a GOTO preset command for the entered point.
					ptzController.presetPoint(dvrId, channel, "GOTO", pointnum, 0);
				}
				ptzsetDialog.dismiss();
			}
		});

		Button configbt = (Button) contentView.findViewById(R.id.ptzset_goto);
		configbt.getBackground().setAlpha(80);
		configbt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String pointnumstr = pointsetText.getText().toString().trim();
				if (pointnumstr.length() == 0 || !(AppUtil.checkStrIsNum(pointnumstr))) {
					return;
				}
				int pointnum = Integer.parseInt(pointnumstr);
				LiveMiniView miniView = liveMiniViewList.get(currPosition);

				if (miniView.isUsed()) {
					EyeHomeDevice dev = miniView.getDev();
					int dvrId = dev.getDvrId();
					int channel = miniView.getChannel();
					if (!checkChannelAuthorized(dev.getUsrRight().PtzControlChannel, channel)) {
						toastChannelAuthorized();
						return;
					}

					// The ptzset_goto button sends a SET preset command for the entered point.
					ptzController.presetPoint(dvrId, channel, "SET", pointnum, 0);
				}
				ptzsetDialog.dismiss();
			}
		});

		ptzsetDialog.setContentView(contentView);
		ptzsetDialog.setCanceledOnTouchOutside(true);
		ptzsetDialog.show();
	}

	/**
	 * Shows the speed dialog that initPTZDialog built once. The toolbar runs initPTZDialog right
	 * after initCloudButton wires this handler, so the dialog exists by the time the speed button
	 * can be tapped.
	 */
	private void PTZspeexDialog() {
		if (focusView == -1) {
			return;
		}
		if (!ptzspeexDialog.isShowing()) {
			ptzspeexDialog.show();
		}
	}

	/**
	 * 录像/停止录像
	 */
	private void changeRecordState(int viewId, View recordBtn, int currPageIndex) {
		// viewId is page-relative and currPageIndex is the page's first slot. For example, window
		// 2 on the page starting at slot 8 gives anchor 10. The loop then picks the first used
		// slot with anchor 10, and if there is none nothing changes.
		int viewAnchor = viewId + currPageIndex;
		LiveMiniView miniView = null;
		for (int i = 0; i < MAX_MINIVIEW_COUNT; i++) {
			LiveMiniView item = this.liveMiniViewList.get(i);
			if (item.isUsed() && item.getViewAnchorPoint() == viewAnchor) {
				miniView = item;
				break;
			}
		}

		if (miniView == null || scDevice == null) {
			return;
		}

		// Recording starts or stops only when external storage is mounted. Otherwise a toast is
		// shown and the slot keeps its state.
		String strState = Environment.getExternalStorageState();
		if (strState.equals(Environment.MEDIA_MOUNTED) == false) {
			Toast.makeText(LiveActivity.this, getString(R.string.nostorage), Toast.LENGTH_SHORT).show();
			return;
		}

		int dvrId = miniView.getDev().getDvrId();
		int channel = miniView.getChannel();

		if (miniView.isRecording() == false) {

			System.out.println("start live record viewid=" + viewId + " viewAnchor=" + viewAnchor + "pageIndex=" + currPageIndex);

			// The recording flag and button image are updated before liveStartRecord is called,
			// and that call's result is not checked.
			miniView.setRecording(true);
			recordBtn.setBackgroundResource(onRecordViews[viewId]);

			// The file name carries viewId. The same name is passed to liveStartRecord under the
			// record directory and stored in the database row.
			String filename = AppUtil.getMediaFileName("VIDEO", String.valueOf(viewId));

			scDevice.liveStartRecord(dvrId, channel, ApplicationAttr.getRecordVideoDir() + filename);

			// 存到数据库，作为视频录像文件
			String sql = "insert into videos values(null, '" + AppUtil.sqliteEscape(miniView.getDev().getDeviceName()) + "', '"
					+ (miniView.getChannel() + 1) + "', '" + filename + "')";
			DBhelper dbhelper = DBhelper.getInstance(LiveActivity.this);
			SQLiteDatabase db = dbhelper.getSqlDB();
			db.execSQL(sql);
			dbhelper.close();

		} else if (miniView.isRecording() == true) {

			System.out.println("stop live recording viewid=" + viewId + " viewAnchor=" + viewAnchor + "pageIndex=" + currPageIndex);

			miniView.setRecording(false);
			// The idle image is also chosen by viewId, so callers must pass a page-relative index
			// from 0 to 15.
			recordBtn.setBackgroundResource(notRecordViews[viewId]);
			scDevice.liveStopRecord(dvrId, channel);
		}
	}

	/**
	 * 检查是否有视窗处于播放状态
	 */
	private boolean checkAllVideoViewIsPlayed() {
		// Returns true as soon as any slot has played set. That includes slots stopped with their
		// channel kept, which are waiting to be replayed.
		int size = liveMiniViewList.size();
		if (size <= 0) {
			return false;
		}

		for (int i = 0; i < size; i++) {
			LiveMiniView miniView = liveMiniViewList.get(i);
			if (miniView.isPlayed()) {
				return true;
			}

		}

		return false;
	}

	/**
	 * 检查是否有视窗正在使用
	 */
	private boolean checkAllVideoViewIsUsed() {
		// Returns true if any slot currently has a stream running. Callers use it to choose
		// between the stop-all and replay-all icons.
		int size = liveMiniViewList.size();
		if (size <= 0) {
			return false;
		}

		for (int i = 0; i < size; i++) {
			LiveMiniView miniView = liveMiniViewList.get(i);
			if (miniView.isUsed()) {
				return true;
			}

		}

		return false;
	}

	/**
	 * 检查当前通道是否正在播放，如果是，将其关闭，因为不能同时播放同一个视频通道
	 */
	private void checkAndStopSameVideoView(String deviceName, int channel) {
		// Clears only the first slot, in index order, whose channel matches and whose device name
		// matches ignoring case. isNeedPlay is false, so that slot also loses its played flag and
		// will not be replayed. playVideoAfterStopPreVideo calls this after resetting the target
		// slot's channel to -1, so the target slot itself is not matched.
		int size = liveMiniViewList.size();
		LiveMiniView miniView = null;

		for (int i = 0; i < size; i++) {
			miniView = liveMiniViewList.get(i);
			if (miniView.getChannel() == channel && miniView.getDeviceName().equalsIgnoreCase(deviceName)) {
				stopPreVideoView(i, currPageIndex, false);
				break;
			}
		}
	}

	/**
	 * 检测通道权限
	 */
	private boolean checkChannelAuthorized(long channelMasks, int channel) {
		// channelMasks is a bit set of allowed channels. OR-ing in the channel's bit leaves the
		// mask unchanged only if that bit was already set. For example, mask 0b0101 allows
		// channels 0 and 2, while channel 1 turns it into 0b0111, which differs, so channel 1 is
		// refused. Channels outside 0 to 32 are refused outright.
		if (channel < 0 || channel > 32) {
			return false;
		}

		long mask = (1L << channel) | channelMasks;

		if (mask != channelMasks) {
			return false;
		}

		return true;
	}

	private void cleanSharedPreferences() {
		// Wipes the saved "live" preferences so the next restore replays nothing. It runs before a
		// device passed in the launch intent is laid out.
		SharedPreferences sharedPreferences = getSharedPreferences("live", Context.MODE_PRIVATE);
		SharedPreferences.Editor mPreference = sharedPreferences.edit();
		mPreference.clear();
		mPreference.commit();
	}

	/**
	 * 展开/隐藏云台
	 */
	private void doPlayLiveCloud() {

		// doPlayLiveRecord and doSnapshot remove the same child before showing their panels.
		toolbar_explorerLayout.removeView(toolbar_explorerLayout.getChildAt(2));

		MultiViewLayout multiViewLayout = pageViews.get(this.liveViewPager.getCurrentItem());
		VideoViewerLayout videoViewerLayout = multiViewLayout.obtainView(this.currPosition);
		// Hiding the panel brings the caption back. Showing the panel hides the caption, and the
		// arrow overlay appears only if the focused window is in use and its page is scaled to
		// full screen.
		if (isShowPTZTool) {
			cloudLayout.setVisibility(View.GONE);
			LiveActivity.msgText.setVisibility(View.VISIBLE);
			videoViewerLayout.hidePTZArrowTool();
			isShowPTZTool = false;
		} else {
			LiveActivity.msgText.setVisibility(View.GONE);
			cloudLayout.setVisibility(View.VISIBLE);

			if (multiViewLayout.isUseVideoView(this.focusView) && multiViewLayout.isScaledToFull()) {
				videoViewerLayout.showPTZArrowTool();
			}

			isShowPTZTool = true;
		}
	}

	/**
	 * Opens the record popup above the tapped button, creating it lazily. resetRecordTool runs
	 * first so only buttons for the current showViews are visible. The PTZ panel and the snapshot
	 * popup are closed so just one tool panel shows at a time.
	 */
	private void doPlayLiveRecord(View v) {
		if (LiveActivity.msgText.isShown() == false) {
			LiveActivity.msgText.setVisibility(View.VISIBLE);
		}

		if (mPlayRecordPopupWindow == null) {
			mPlayRecordPopupWindow = new PlayRecordPopupWindow(getApplicationContext());
		}

		this.resetRecordTool(this.showViews);

		if (mPlayRecordPopupWindow.getPopupWindow().isShowing() == false) {

			toolbar_explorerLayout.removeView(toolbar_explorerLayout.getChildAt(2));

			if (this.isShowPTZTool) {
				cloudLayout.setVisibility(View.GONE);
				this.isShowPTZTool = false;
			}

			if (mPlaySnapshotPopupWindow != null) {
				mPlaySnapshotPopupWindow.hideWindow();
			}

			mPlayRecordPopupWindow.showWindow(v);
		}
	}

	/**
	 * Works like doPlayLiveRecord, but for the snapshot popup, and it closes the record popup
	 * instead.
	 */
	private void doSnapshot(View v) {
		if (LiveActivity.msgText.isShown() == false) {
			LiveActivity.msgText.setVisibility(View.VISIBLE);
		}

		if (mPlaySnapshotPopupWindow == null) {
			mPlaySnapshotPopupWindow = new PlaySnapshotPopupWindow(getApplicationContext());
		}

		this.resetSnapshotTool(this.showViews);

		if (mPlaySnapshotPopupWindow.getPopupWindow().isShowing() == false) {

			toolbar_explorerLayout.removeView(toolbar_explorerLayout.getChildAt(2));

			if (this.isShowPTZTool) {
				cloudLayout.setVisibility(View.GONE);
				this.isShowPTZTool = false;
			}

			if (mPlayRecordPopupWindow != null) {
				mPlayRecordPopupWindow.hideWindow();
			}
			mPlaySnapshotPopupWindow.showWindow(v);
		}
	}

	/**
	 * 选择设备，播放其全部通道
	 */
	private void getAllChannel() {
		// Opens the picker with request code 4. onActivityResult then branches on the resultCode
		// the picker returns: result 4 lays out the whole device and result 2 plays a single
		// channel.
		LiveActivity.isLiveToStop = false;
		Intent listIntent = new Intent(LiveActivity.this, ChannelSetActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("fetchDevice", 1);
		bundle.putInt("requestCode", 4);
		listIntent.putExtras(bundle);
		startActivityForResult(listIntent, 4);
	}

	/**
	 * 获取所有正在播放的视频通道状态信息
	 */
	private String getAllPlayedInfo() {
		// Builds "channel:devicename:played:slot;" for every played slot. For example, slot 5
		// showing channel 2 of device cam gives "2:cam:true:5;". restoreLiveStatus splits this
		// format back into slots.
		StringBuffer sb = new StringBuffer();
		int size = liveMiniViewList.size();
		for (int j = 0; j < size; j++) {
			LiveMiniView miniView = liveMiniViewList.get(j);

			if (miniView.isPlayed()) {
				sb.append(miniView.getChannel() + ":");
				sb.append(miniView.getDeviceName() + ":");
				sb.append(miniView.isPlayed() + ":");
				sb.append(j + ";");
			}
		}
		return sb.toString().trim();
	}


	/**
	 * 获取正在播放的通道，数据格式 channel:devicename:isStop:position;
	 */
	private String getAllStopInfo() {
		// Uses the same format but lists only slots that are used, not stopped and played. Because
		// of that filter, the third field is always false here. getOneChannel passes the string to
		// the picker as "dataList".
		StringBuffer sb = new StringBuffer();
		int size = liveMiniViewList.size();
		for (int j = 0; j < size; j++) {
			LiveMiniView miniView = liveMiniViewList.get(j);
			if (miniView.isUsed() == true && miniView.isStop() == false && miniView.isPlayed()) {
				sb.append(miniView.getChannel() + ":");
				sb.append(miniView.getDeviceName() + ":");
				sb.append(miniView.isStop() + ":");
				sb.append(j + ";");
			}
		}
		return sb.toString().trim();
	}

	/**
	 * 获取视图的数目
	 */
	private int getPageViews(int channelNum) {
		// Maps a channel count to the smallest layout that fits: 0–4 to 4, 5–6 to 6, 7–8 to 8, 9
		// to 9, and more than 9 to 16. A negative count enters the outer branch but matches no
		// inner case, so it stays at 4. For example, 7 channels give 8 views.
		int views = 4;
		if (channelNum < 0 || channelNum > 4) {
			if (4 < channelNum && channelNum <= 6) {
				views = 6;
			} else if (6 < channelNum && channelNum <= 8) {
				views = 8;
			} else if (8 < channelNum && channelNum <= 9) {
				views = 9;
			} else if (channelNum > 9) {
				views = 16;
			}
		}
		return views;
	}

	public Handler getHandler() {
		return this.mLiveHandler;
	}

	/**
	 * 选择单个通道播放
	 */
	public void getOneChannel() {
		// Opens the picker for a single channel with request code 2 and sends it the list of
		// running slots. isLiveToStop is cleared for the same reason as in getAllChannel.
		LiveActivity.isLiveToStop = false;
		Intent listIntent = new Intent(LiveActivity.this, ChannelSetActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("fetchDevice", 1);
		bundle.putInt("requestCode", 2);
		// 获取正在播放的所有通道状态
		bundle.putString("dataList", this.getAllStopInfo());
		listIntent.putExtras(bundle);
		startActivityForResult(listIntent, 2);
	}

	/**
	 * Asks scDevice to fill a new UserRightParam for dvrId. A negative return, or a null scDevice,
	 * yields null, and handleLiveStart treats null as a failed start.
	 */
	private UserRightParam getUserRight(int dvrId) {
		UserRightParam usrRight = null;

		if (scDevice != null) {
			UserRightParam rightParam = new UserRightParam();
			int ret = scDevice.getUserRight(dvrId, rightParam);

			if (ret >= 0) {
				usrRight = rightParam;
			}
		}

		return usrRight;
	}

	/**
	 * 根据dvrId和通道查找视窗序号
	 */
	public int getRenderView(int dvrId, int channel) {
		// Returns the first slot, in index order, whose channel and dvrId both match, or -1.
		// Cleared slots hold -1 for both, so a live stream matches only a slot still assigned to
		// it.
		LiveMiniView miniView = null;
		int size = liveMiniViewList.size();

		for (int j = 0; j < size; j++) {
			miniView = liveMiniViewList.get(j);
			if (miniView.getChannel() == channel && miniView.getDvrId() == dvrId) {
				return j;
			}
		}

		return -1;
	}

	/**
	 * Scans only slots 0 to 3 for a used slot showing the given device channel.
	 */
	public boolean getUsedDeviceChannel(String deviceName, int channel) {
		EyeHomeDevice dev;
		LiveMiniView miniView = null;

		for (int i = 0; i < 4; i++) {
			miniView = liveMiniViewList.get(i);
			if (miniView.isUsed()) {
				dev = miniView.getDev();
				if (channel == miniView.getChannel() && deviceName.equals(dev.getDeviceName())) {
					return true;
				}
			}
		}
		return false;
	}

	private void handleLiveStart(EyeHomeDevice dev, int channel, int viewIndex, boolean isNeedPlay) {
		int dvrId = dev.getDvrId();
		// The caller has already set the channel, device name and played flag on this slot. On
		// failure the slot ends neither loading nor used but keeps its played flag.
		LiveMiniView miniView = liveMiniViewList.get(viewIndex);

		// User rights are fetched once per device and cached on it. Stopping a view with
		// forgetChannel true clears them, so they are fetched again next time.
		if (dev.getUsrRight() == null) {
			UserRightParam usrRight = this.getUserRight(dev.getDvrId());
			// When the rights cannot be fetched, the slot is only reset. No toast is posted and
			// the progress overlay is left as it is.
			if (usrRight == null) {
				miniView.setLoading(false);
				miniView.setUsed(false);
				return;
			} else {
				dev.setUsrRight(usrRight);
				// 账户是否被禁用
				if (usrRight.UserPreview == 0) {
					this.toastHideVideoView(viewIndex);
					this.toastUserAuthorized();
					miniView.setLoading(false);
					miniView.setUsed(false);
					return;
				}
			}
		}

		// The PreviewChannel bit is checked on every start, including when the rights came from
		// the cache. On refusal, ACTION_HIDE_VIDEO_VIEW removes this slot's progress overlay.
		if (this.checkChannelAuthorized(dev.getUsrRight().PreviewChannel, channel) == false) {
			this.toastHideVideoView(viewIndex);
			this.toastChannelAuthorized();
			miniView.setLoading(false);
			miniView.setUsed(false);
		} else {
			// dvrId and device are stored even when isNeedPlay is false. Those slots stay unused
			// until their page is shown and replays them.
			miniView.setDvrId(dvrId);
			miniView.setDev(dev);

			if (isNeedPlay) {
				miniView.setUsed(true);

				VideoViewerLayout mVideoView = (VideoViewerLayout) this.dragGridViewAdapter.getItem(viewIndex);
				VideoViewer viewer = mVideoView.getVideoViewer();

				// The viewer is bound to dvrId and channel before liveStart is called.
				// setChannelMsg updates the caption only if this slot is the selected one.
				viewer.showGLSurfaceView(false, true);
				viewer.setGLSurfaceView(dvrId, channel, true);

				setChannelMsg(viewIndex);
				scDevice.liveStart(dvrId, channel);
			}
		}
	}

	/**
	 * 初始化云台按键
	 */
	private void initCloudButton() {
		// A single PTZCloudListener serves all ten repeating buttons and tells them apart by view
		// id. The preset and speed buttons open dialogs instead of sending commands.
		PTZCloudListener listener = new PTZCloudListener();
		cloudset = (ImageButton) findViewById(R.id.cloudset_btn);
		cloudarrow_up = (RepeatingImageButton) findViewById(R.id.cloud_arrow_up_btn);
		cloudarrow_up.setRepeatListener(listener);
		cloudarrow_down = (RepeatingImageButton) findViewById(R.id.cloud_arrow_down_btn);
		cloudarrow_down.setRepeatListener(listener);
		cloudarrow_left = (RepeatingImageButton) findViewById(R.id.cloud_arrow_left_btn);
		cloudarrow_left.setRepeatListener(listener);
		cloudarrow_right = (RepeatingImageButton) findViewById(R.id.cloud_arrow_right_btn);
		cloudarrow_right.setRepeatListener(listener);
		cloudscalefocus_near = (RepeatingImageButton) findViewById(R.id.cloudscalefocus_near_btn);
		cloudscalefocus_near.setRepeatListener(listener);
		cloudscalefocus_far = (RepeatingImageButton) findViewById(R.id.cloudscalefocus_far_btn);
		cloudscalefocus_far.setRepeatListener(listener);
		cloudfocus_near = (RepeatingImageButton) findViewById(R.id.cloudfocus_near_btn);
		cloudfocus_near.setRepeatListener(listener);
		cloudfocus_far = (RepeatingImageButton) findViewById(R.id.cloudfocus_far_btn);
		cloudfocus_far.setRepeatListener(listener);
		cloudaperture_on = (RepeatingImageButton) findViewById(R.id.cloudaperture_on_btn);
		cloudaperture_on.setRepeatListener(listener);
		cloudaperture_off = (RepeatingImageButton) findViewById(R.id.cloudaperture_off_btn);
		cloudaperture_off.setRepeatListener(listener);
		cloudspeex = (ImageButton) findViewById(R.id.cloudspeex_btn);

		// 云台预置点设置
		cloudset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PTZsetDialog();
			}
		});

		// 云台速度调节
		cloudspeex.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PTZspeexDialog();
			}
		});
	}

	/**
	 * Each singleton is fetched only once. scDevice.init() runs only when this activity first
	 * obtains the instance, and the DataUpdater is attached to scDevice at the same point.
	 */
	private void initDevice() {
		if (devManager == null) {
			devManager = DevicesManager.getInstance();
		}

		if (scDevice == null) {
			scDevice = SCDevice.getInstance();
			scDevice.init();
		}

		if (timerTaskManager == null) {
			timerTaskManager = TimerTaskManager.getInstance();
		}

		if (mDataUpdater == null) {
			mDataUpdater = DataUpdater.getInstance();
			scDevice.setDataUpdater(mDataUpdater);
		}
	}

	/**
	 * 初始化消息监听
	 */
	private void initHandler() {
		// onCreate calls this before initPageView, so the drag adapter and every page receive a
		// non-null handler.
		if (mLiveHandler == null) {
			mLiveHandler = new ProcessHandler(this);
		}
	}

	HeadLayout mHead;

	/**
	 * 头部监听
	 */
	private void initHeadListener() {
		// The head's back area runs userQuit, just like the hardware back key in onBackPressed.
		mHead = (HeadLayout) this.findViewById(R.id.live_head);
		mHead.setTitle(R.string.undo, R.string.liveplaytitle, 0);
		mHead.undo_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				userQuit();
			}
		});
	}

	/**
	 * 初始化云台速度调节窗口
	 */
	private void initPTZDialog() {

		// The PTZController wraps scDevice and is created once. The speed dialog is inflated once
		// and reused on every open.
		if (ptzController == null) {
			ptzController = new PTZController(scDevice);
		}

		if (ptzspeexDialog == null) {
			ptzspeexDialog = new Dialog(LiveActivity.this, R.style.dialog_style);

			View contentView = LayoutInflater.from(LiveActivity.this).inflate(R.layout.live_ptzspeex_dialog, null);

			if (ptzspeexBar == null) {
				ptzspeexBar = (SeekBar) contentView.findViewById(R.id.ptzspeexseek);
			} else {
				ptzspeexBar.setProgress(ptzSpeed);
			}

			// The latest progress is kept locally and committed to ptzSpeed only when the touch
			// ends, so commands sent during a drag still use the previous speed.
			ptzspeexBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				int totalProgress = 0;

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					this.totalProgress = progress;
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					ptzSpeed = this.totalProgress;
				}
			});

			ptzspeexDialog.setContentView(contentView);
			ptzspeexDialog.setCanceledOnTouchOutside(true);
		}
	}

	/**
	 * 初始化ViewPage航向滚动视图
	 */
	private void initPageView() {
		// dragGridViewAdapter must exist before LiveViewPageAdapter is constructed, because that
		// constructor hands it to every page and also fills pageViews.
		pageViews = new ArrayList<MultiViewLayout>();
		dragGridViewAdapter = new DragGridViewAdapter(this, onLivePlusImageBtnTouchListener, mLiveHandler);
		liveViewPager = (VideoViewPager) findViewById(R.id.pager);

		// 替换ViewPager的滚动器
		try {
			// Replaces ViewPager's private mScroller with a FixedScroller through reflection. If
			// the field is missing or cannot be set, the exception is ignored and the default
			// scroller stays.
			Field mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			AccelerateDecelerateInterpolator sInterpolator = new AccelerateDecelerateInterpolator();
			FixedScroller scroller = new FixedScroller(liveViewPager.getContext(), sInterpolator);
			mScroller.set(liveViewPager, scroller);

		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}

		// 设置页面间距
		liveViewPager.setPageMargin(24);
		// 获取页面视图列表
		liveViewPager.initVideoPageView(pageViews);

		// ViewPager指示点
		mIndicator = (IconPageIndicator) findViewById(R.id.indicator);
		mLiveViewPageAdapter = new LiveViewPageAdapter(this);

		// 给ViewPager设置适配器
		liveViewPager.setAdapter(mLiveViewPageAdapter);
		mLiveViewPageAdapter.notifyDataSetChanged();

		// 对不同视图模式和不同分页的指示点改变
		mIndicator.setViewPager(liveViewPager);
		mIndicator.notifyDataSetChanged();

		// The page change listener is registered through the indicator, which is the object
		// attached to liveViewPager.
		mIndicator.setOnPageChangeListener(new LivePageChangeListener());
		liveViewPager.setCurrentItem(0);
	}

	/**
	 * 初始化播放工具栏
	 */
	private void initPlayTool() {
		// Binds the bottom toolbar and sends every button to toolBarBtnonClickListener, which
		// tells them apart by view id.
		liveplayStopBtn_layout = (LinearLayout) findViewById(R.id.liveplaystop_layout);
		liveplayStopBtn = (ImageView) findViewById(R.id.liveplaystop);
		liveplayStopAllBtn_layout = (LinearLayout) findViewById(R.id.liveplayallstop_layout);
		liveplayStopAllBtn = (ImageView) findViewById(R.id.liveplaystopall);
		liveScreenShottopBtn_layout = (LinearLayout) findViewById(R.id.liveplayscreenshot_layout);
		liveplayRecordBtn_layout = (LinearLayout) findViewById(R.id.liveplaysrecord_layout);
		liveListBtn_layout = (LinearLayout) findViewById(R.id.liveplaylist_layout);
		liveplayCloudBtn_layout = (LinearLayout) findViewById(R.id.liveplaycloud_layout);
		cloudLayout = (LinearLayout) findViewById(R.id.liveplay_cloudtool);
		LiveActivity.msgText = (TextView) findViewById(R.id.liveplay_msg_textview);
		toolbar_explorerLayout = (RelativeLayout) findViewById(R.id.toolbar_explorer);
		liveViewModeLayout = (LinearLayout) findViewById(R.id.viewsmode_layout);

		liveplayStopBtn_layout.setOnClickListener(toolBarBtnonClickListener);
		liveplayStopAllBtn_layout.setOnClickListener(toolBarBtnonClickListener);
		liveScreenShottopBtn_layout.setOnClickListener(toolBarBtnonClickListener);
		liveplayRecordBtn_layout.setOnClickListener(toolBarBtnonClickListener);
		liveListBtn_layout.setOnClickListener(toolBarBtnonClickListener);
		liveplayCloudBtn_layout.setOnClickListener(toolBarBtnonClickListener);
		liveViewModeLayout.setOnClickListener(toolBarBtnonClickListener);
	}

	/**
	 * 判断是否通过“设备搜索界面”进入“实时图像界面”
	 */
	private void isDeviceJumpToLivePlay() {
		// When the activity is launched with a non-empty "name" extra, it clears the saved state.
		// It then calls onActivityResult with request code 4, result code 4 and channel 0, which
		// lays out every channel of that device.
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			String deviceName = bundle.getString("name");
			if (deviceName != null && !deviceName.equalsIgnoreCase("")) {
				this.cleanSharedPreferences();
				Intent resultIntent = new Intent();
				Bundle resultBundle = new Bundle();
				resultBundle.putString("devicename", deviceName);
				resultBundle.putInt("channel", 0);
				resultIntent.putExtras(resultBundle);
				this.onActivityResult(4, 4, resultIntent);
			}
		}
	}

	/**
	 * 在当前页的指定视窗播放视频
	 */
	private void playVideo(String deviceName, int channel, int playview) {
		// Replays a device channel in page-relative window playview. It calls onActivityResult
		// with request code 3 and result code 2, the single-channel path that also clears any
		// other slot showing the same channel. Windows outside the current page are ignored.
		if (playview >= 0 && playview < showViews) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("devicename", deviceName);
			bundle.putInt("channel", channel);
			bundle.putInt("view", playview);
			intent.putExtras(bundle);
			this.onActivityResult(3, 2, intent);
		}
	}

	/**
	 * 播放视频
	 */
	private void playVideoAfterStopPreVideo(int viewIndex, int currPageIndex, String deviceName, int channel,
			boolean isNeedPlay, boolean isNeedCheckAndStopSameVideoView) {
		// 回收视频占用的资源
		this.stopPreVideoView(viewIndex, currPageIndex, isNeedPlay);

		if (isNeedCheckAndStopSameVideoView == true) {
			// 检查当前通道是否已经播放
			this.checkAndStopSameVideoView(deviceName, channel);
		}

		// 更新LiveMiniView对象状态
		LiveMiniView miniView = liveMiniViewList.get(viewIndex);
		// These values are written after the clear, which had reset the channel to -1.
		miniView.setChannel(channel);
		miniView.setDeviceName(deviceName);
		miniView.setPlayed(true);
		miniView.setStop(false);

		// The device is fetched from devManager with -1 and the device name. handleLiveStart then
		// checks rights and starts the stream only when isNeedPlay is true.
		handleLiveStart(this.devManager.getCertainDevice(-1, deviceName), channel, viewIndex, isNeedPlay);
	}
	
	/**
	 * 视频播放成功
	 */
	private void processPlayVideoViewSuccessful(int dvrId, int channel) {
		// Only a slot on the current page reacts. For example, with currPageIndex 8 and showViews
		// 4, slot 10 is handled and slot 3 is ignored. The slot leaves its loading and stopped
		// states, and its progress overlay is popped.
		int index = this.getRenderView(dvrId, channel);
		if (index >= this.currPageIndex && index < this.currPageIndex + this.showViews && index >= 0) {
			LiveMiniView miniView = liveMiniViewList.get(index);

			if (miniView.isLoading()) {
				miniView.setLoading(false);
			}

			if (miniView.isStop()) {
				miniView.setStop(false);
			}

			((VideoViewerLayout) dragGridViewAdapter.getItem(index)).popVideoViewerProgress(dvrId, channel, false, false);
		}
	}

	/**
	 * 清除除第一页外所有页面的子视图
	 */
	private void removeAllViewsInMultiViewLayout() {
		// resetViewPage calls this before it resizes every page.
		int size = pageViews.size();
		for (int i = 1; i < size; i++) {
			pageViews.get(i).removeAllViews();
		}
	}

	/**
	 * 移除加载动画并隐藏云台方向工具
	 */
	private void removeLiveAnimAndView(int viewId, int size) {
		// With size greater than 0, slots 0 to size-1 are covered, for example 32 slots when
		// stopAllLivePlay passes totalViews. With size 0, only viewId is covered. Each covered
		// window has its progress overlay popped and its PTZ arrows hidden.
		if (size > 0) {
			for (int j = 0; j < size; j++) {
				LiveMiniView miniView = liveMiniViewList.get(j);
				VideoViewerLayout mVideoView = (VideoViewerLayout) dragGridViewAdapter.getItem(j);
				mVideoView.popVideoViewerProgress(miniView.getDvrId(), miniView.getChannel(), true, true);
				mVideoView.hidePTZArrowTool();
			}
		} else {
			LiveMiniView miniView = liveMiniViewList.get(viewId);
			VideoViewerLayout mVideoView = (VideoViewerLayout) dragGridViewAdapter.getItem(viewId);
			mVideoView.popVideoViewerProgress(miniView.getDvrId(), miniView.getChannel(), true, true);
			mVideoView.hidePTZArrowTool();
		}
	}

	/**
	 * 重置录像视窗显示
	 */
	private void resetRecordTool(int views) {
		// The popup is created first because its initViews assigns the row layouts and fills
		// recordList. The first loop shows buttons 0 to views-1, and the second makes the rest
		// invisible so they keep their space. For example, 6 views show buttons 0 to 5 and hide 6
		// to 15.
		if (mPlayRecordPopupWindow == null) {
			mPlayRecordPopupWindow = new PlayRecordPopupWindow(getApplicationContext());
		}
		if (views == 4) {
			this.recordLayoutTwo.setVisibility(View.GONE);
			this.recordLayoutThree.setVisibility(View.GONE);
			this.recordLayoutFour.setVisibility(View.GONE);
		} else if (views == 6 || views == 8) {
			this.recordLayoutTwo.setVisibility(View.VISIBLE);
			this.recordLayoutThree.setVisibility(View.GONE);
			this.recordLayoutFour.setVisibility(View.GONE);
		} else if (views == 9) {
			this.recordLayoutTwo.setVisibility(View.VISIBLE);
			this.recordLayoutThree.setVisibility(View.VISIBLE);
			this.recordLayoutFour.setVisibility(View.GONE);
		} else if (views == 16) {
			this.recordLayoutTwo.setVisibility(View.VISIBLE);
			this.recordLayoutThree.setVisibility(View.VISIBLE);
			this.recordLayoutFour.setVisibility(View.VISIBLE);
		}

		for (int i = 0; i < views; i++) {
			this.recordList.get(i).setVisibility(View.VISIBLE);
		}
		for (int i = views; i < 16; i++) {
			this.recordList.get(i).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 重置相机图标视窗的显示
	 */
	private void resetSnapshotTool(int views) {
		// Works like resetRecordTool, using snapshotList and the snapshot rows built by
		// PlaySnapshotPopupWindow.
		if (mPlaySnapshotPopupWindow == null) {
			mPlaySnapshotPopupWindow = new PlaySnapshotPopupWindow(getApplicationContext());
		}

		if (views == 4) {
			this.snapshotLayoutTwo.setVisibility(View.GONE);
			this.snapshotLayoutThree.setVisibility(View.GONE);
			this.snapshotLayoutFour.setVisibility(View.GONE);
		} else if (views == 6 || views == 8) {
			this.snapshotLayoutTwo.setVisibility(View.VISIBLE);
			this.snapshotLayoutThree.setVisibility(View.GONE);
			this.snapshotLayoutFour.setVisibility(View.GONE);
		} else if (views == 9) {
			this.snapshotLayoutTwo.setVisibility(View.VISIBLE);
			this.snapshotLayoutThree.setVisibility(View.VISIBLE);
			this.snapshotLayoutFour.setVisibility(View.GONE);
		} else if (views == 16) {
			this.snapshotLayoutTwo.setVisibility(View.VISIBLE);
			this.snapshotLayoutThree.setVisibility(View.VISIBLE);
			this.snapshotLayoutFour.setVisibility(View.VISIBLE);
		}

		for (int i = 0; i < views; i++) {
			this.snapshotList.get(i).setVisibility(View.VISIBLE);
		}
		for (int i = views; i < 16; i++) {
			this.snapshotList.get(i).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 恢复播放状态
	 */
	private void restoreLiveStatus() {
		// Reads the state written by saveLiveStatus and rebuilds the pages if showViews changed.
		// It then moves the pager to the saved page and replays each saved slot through playVideo.
		// The preferences are cleared at the end whether or not anything was restored.
		SharedPreferences sharedPreferences = getSharedPreferences("live", Context.MODE_PRIVATE);
		SharedPreferences.Editor mPreference = sharedPreferences.edit();
		String dataList = sharedPreferences.getString("datalist", "").trim();

		if (!"".equals(dataList)) {
			// 数据格式 channel:devicename:played:position;
			String[] mDataList = dataList.split(";");
			String[] mData;
			int size = mDataList.length;
			LiveMiniView miniView;

			if (size > 0) {
				currPosition = sharedPreferences.getInt("currPosition", 0);
				this.showViews = sharedPreferences.getInt("showViews", 4);
				this.focusView = sharedPreferences.getInt("focusView", 0);
				this.pages = sharedPreferences.getInt("pages", 8);
				// totalViews is not saved and is recomputed from the saved view count and page
				// count.
				this.totalViews = this.showViews * this.pages;

				if (this.oldShowViews != this.showViews) {
					this.mLiveViewPageAdapter.resetViewPage(this.showViews);
				}

				this.mIndicator.notifyDataSetChanged();
				this.oldShowViews = this.showViews;
				oldPage = sharedPreferences.getInt("currPage", 0);
				MultiViewLayout multiViewLayout = pageViews.get(oldPage);
				liveViewPager.setCurrentItem(oldPage);
				// currPageIndex comes from the restored page's layout, so the replay loop below
				// can turn absolute slots into page-relative windows.
				this.currPageIndex = multiViewLayout.getCurrPageIndex();

				for (int j = 0; j < size; j++) {
					mData = mDataList[j].split(":");

					// 更新miniView
					miniView = liveMiniViewList.get(Integer.valueOf(mData[3]));
					miniView.setChannel(Integer.valueOf(mData[0]));
					miniView.setDeviceName(mData[1]);
					miniView.setPlayed(Boolean.valueOf(mData[2]));
					miniView.setPosition(Integer.valueOf(mData[3]));
					miniView.setStop(false);

					this.playVideo(miniView.getDeviceName(), miniView.getChannel(), miniView.getPosition() - this.currPageIndex);
				}
			}
		}

		mPreference.clear();
		mPreference.commit();
	}

	/**
	 * 保存正在播放状态
	 */
	private void saveLiveStatus() {

		// Nothing is saved unless some slot is in use and some slot is played. onStop then stops
		// everything with forgetChannel true, so this string is the only record of what was
		// showing.
		if (this.checkAllVideoViewIsUsed() == false) {
			return;
		}

		String dataList = this.getAllPlayedInfo();
		if (dataList.equalsIgnoreCase("")) {
			return;
		}

		SharedPreferences sharedPreferences = getSharedPreferences("live", Context.MODE_PRIVATE);
		SharedPreferences.Editor mPreference = sharedPreferences.edit();
		mPreference.putString("datalist", dataList);
		mPreference.putInt("currPosition", currPosition);
		mPreference.putInt("showViews", showViews);
		mPreference.putInt("focusView", focusView);
		mPreference.putInt("pages", pages);
		mPreference.putInt("currPage", this.liveViewPager.getCurrentItem());
		mPreference.commit();
	}

	/**
	 * 
	 * 功能描述：抓拍图片并保存
	 * 
	 * 参数说明：viewId 视频窗口的编号，如果为showViews，则抓取当前页所有拍到的图片。
	 * 
	 */
	private void saveSnapshot(final int viewId) {
		// Snapshots need external storage. A toast is shown when the storage state is unmountable
		// or removed.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTABLE) == true
				|| Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTABLE) == true
				|| Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED) == true
				|| Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED) == true) {
			showToast(R.string.nostorage);
			return;
		}

		DBhelper dbhelper = DBhelper.getInstance(LiveActivity.this);
		final SQLiteDatabase db = dbhelper.getSqlDB();

		// A single window is captured synchronously with mode 0. The image is added to the images
		// table only when snapshot returns a positive value.
		if (viewId >= 0 && viewId < showViews) {
			LiveMiniView miniView = liveMiniViewList.get(currPageIndex + viewId);
			String filename = "";
			if (miniView.isUsed() == true && scDevice != null) {
				filename = AppUtil.getMediaFileName("IMAGE", "");

				int result = SCDevice.snapshot(miniView.getDev().getDvrId(), miniView.getChannel(),
						ApplicationAttr.getSnapshotImageDir() + filename, 0);
				if (result > 0) {
					String sql = "insert into images values(null, '" + AppUtil.sqliteEscape(miniView.getDev().getDeviceName()) + "', '"
							+ (miniView.getChannel() + 1) + "', '" + filename + "')";
					db.execSQL(sql);
					dbhelper.close();

					Toast.makeText(LiveActivity.this, getString(R.string.snapshot_done), Toast.LENGTH_SHORT).show();
				}
			}

		} else { // 抓拍当前页所有视窗
			if (isOnSnapShotAll) { // 前一次抓拍还没完成，不响应本次抓拍
				return;
			}

			// Capture-all runs on a worker thread. The thread calls snapshotCapture, packs the
			// used slots of the current page into SnapshotInfo entries, saves each with mode 1,
			// and ends the batch with releaseSnapshotCapture. While it runs, isOnSnapShotAll
			// blocks a second batch and makes userQuit return early.
			new Thread() {
				public void run() {

					isOnSnapShotAll = true;

					SCDevice.snapshotCapture();
					LiveMiniView miniView = null;
					int firstViewIndex = currPageIndex;
					int viewCount = showViews;
					int lastViewIndex = firstViewIndex + viewCount;
					SnapshotInfo[] rtnSnapshotInfo = new SnapshotInfo[viewCount];
					for (int i = 0; i < viewCount; i++) {
						rtnSnapshotInfo[i] = new SnapshotInfo();
					}
					// sum packs used slots to the front of the array. For example, on a 4-view
					// page where only windows 1 and 3 are used, entries 0 and 1 are filled and
					// entries 2 and 3 stay as constructed.
					int sum = 0;
					for (int i = firstViewIndex; i < lastViewIndex; i++) {
						miniView = liveMiniViewList.get(i);
						if (miniView.isUsed() == true && scDevice != null) {
							rtnSnapshotInfo[sum].dvrId = miniView.getDev().getDvrId();
							rtnSnapshotInfo[sum].channel = miniView.getChannel();
							rtnSnapshotInfo[sum].devName = miniView.getDev().getDeviceName();
							rtnSnapshotInfo[sum].imagepath = AppUtil.getMediaFileName("IMAGE", String.valueOf(i));
							rtnSnapshotInfo[sum].gotPic = true;
							sum++;
						}
					}

					// sum is reused to count images actually saved. The finish message is posted
					// only if at least one capture succeeded.
					sum = 0;
					for (int i = 0; i < viewCount; i++) {
						if (rtnSnapshotInfo[i].gotPic == false) {
							continue;
						}

						int result = SCDevice.snapshot(rtnSnapshotInfo[i].dvrId, rtnSnapshotInfo[i].channel,
								ApplicationAttr.getSnapshotImageDir() + rtnSnapshotInfo[i].imagepath, 1);
						if (result > 0) {
							String sql = "insert into images values(null, '"
									+ AppUtil.sqliteEscape(rtnSnapshotInfo[i].devName) + "', '"
									+ (rtnSnapshotInfo[i].channel + 1) + "', '" + rtnSnapshotInfo[i].imagepath + "')";
							db.execSQL(sql);
							sum++;
						}
					}

					SCDevice.releaseSnapshotCapture();

					isOnSnapShotAll = false;
					if (sum > 0) {
						// 抓拍完成提示
						LiveActivity.this.mLiveHandler.sendEmptyMessage(Intents.ACTION_SNAPSHOT_ALL_FINISH);
					}
				}
			}.start();

			// The UI thread sleeps 500 ms after starting the worker.
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 视图mode click
	 */
	private void selectedModeAndRefreshViews(int modeViews) {
		// Switches to modeViews windows per page. Recording stops, pages becomes ceil(32 /
		// modeViews), and the pager is rebuilt and put on page 0. For example, 6 views give 6
		// pages and 36 slots. Surplus streams are stopped, the new first page is replayed, and the
		// tool popups are resized.
		this.setAllVideoViewsToNormalScreen();
		LiveMiniView miniView = null;

		// Recording is stopped on all 36 views before the layout changes. The record button
		// index is page-relative, computed as anchor minus currPageIndex.
		for (int i = 0; i < MAX_MINIVIEW_COUNT; i++) {
			miniView = liveMiniViewList.get(i);
			if (miniView.isRecording() && !recordBtnList.isEmpty()) {
				changeRecordState(miniView.getViewAnchorPoint() - this.currPageIndex,
						this.recordBtnList.get(miniView.getViewAnchorPoint() - this.currPageIndex), currPageIndex);
			}
		}

		this.oldPage = 0;
		this.showViews = modeViews;
		this.pages = (int) Math.ceil(32.0F / this.showViews);
		this.totalViews = this.pages * this.showViews;
		this.currPageIndex = 0;

		this.mLiveViewPageAdapter.resetViewPage(this.showViews);
		this.mLiveViewPageAdapter.notifyDataSetChanged();

		this.mIndicator.notifyDataSetChanged();
		if (this.liveViewPager.getCurrentItem() != 0) {
			this.liveViewPager.setCurrentItem(0);
		}
		// When the layout shrinks, played views beyond the first page are stopped. They keep their
		// channel and device because forgetChannel is false.
		if (this.oldShowViews > modeViews) {
			LiveMiniView mTmpMiniView = null;

			// 停止多余的播放
			for (int i = modeViews; i < this.totalViews; i++) {
				mTmpMiniView = liveMiniViewList.get(i);
				if (mTmpMiniView.isPlayed()) {
					this.stopLivePlay(i, false, this.currPageIndex);
				}
			}
		}

		// 恢复当前页的播放
		if (this.oldShowViews != modeViews) {
			// Replays first-page slots that are played, not stopped by the user and not already
			// running. Slots that are still in use keep streaming without a restart.
			for (int i = 0; i < modeViews; i++) {
				miniView = liveMiniViewList.get(i);
				if (miniView.isStop() == false && miniView.isPlayed() && miniView.isUsed() == false) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("devicename", miniView.getDeviceName());
					bundle.putInt("channel", miniView.getChannel());
					bundle.putInt("view", i);
					intent.putExtras(bundle);
					this.onActivityResult(3, 2, intent);
				}
			}
		}

		this.oldShowViews = this.showViews;
		this.resetRecordTool(modeViews);
		this.resetSnapshotTool(modeViews);
	}

	/**
	 * Clears isScaledToFull on every page that has it and resizes that page's items back to the
	 * normal grid.
	 */
	private void setAllVideoViewsToNormalScreen() {
		// 恢复正常屏幕
		int size = this.pageViews.size();
		MultiViewLayout view;

		for (int j = 0; j < size; j++) {
			view = this.pageViews.get(j);

			if (view.isScaledToFull) {
				view.isScaledToFull = false;
				view.resizeDragItemByNormalScreen();
			}
		}
	}

	/**
	 * The caption changes only when index is the selected slot. A used slot shows the device name,
	 * a dash, the localized channel word and a 1-based channel, so channel 0 reads as 1. A slot
	 * without a device clears the caption, and an empty device name leaves it unchanged.
	 */
	private void setChannelMsg(int index) {
		if (index >= 0 && index <= this.totalViews) {
			LiveMiniView miniView = liveMiniViewList.get(index);
			if (miniView.getDev() == null) {
				if (index == this.currPosition) {
					LiveActivity.msgText.setText("");
				}
				return;
			}

			String deviceName = miniView.getDev().getDeviceName();

			if (deviceName == null || deviceName.equals("")) {
				return;
			}
			if (index == this.currPosition) {
				if (miniView.isUsed()) {
					StringBuffer strMsg = new StringBuffer().append(deviceName + "-" + getString(R.string.channel) + " "
							+ (miniView.getChannel() + 1));
					LiveActivity.msgText.setText(strMsg);

					// The caption is made visible only while the PTZ panel is closed, because the
					// two share the screen space.
					if (this.isShowPTZTool == false) {
						LiveActivity.msgText.setVisibility(View.VISIBLE);
					}
				} else {
					LiveActivity.msgText.setText("");
				}
			}
		}
	}

	private void setCurrentView(int dvrId, int channel, int viewIndex) {
		this.setChannelMsg(viewIndex);
	}

	/**
	 * The previous selection is reset with true and the new one marked with false. When both are
	 * the same slot, the later call wins and the slot ends marked.
	 */
	private void setSelectedVideoViewsBGColor() {
		VideoViewerLayout viewerLayout;
		viewerLayout = (VideoViewerLayout) dragGridViewAdapter.getItem(oldCurrPosition);
		viewerLayout.setBgColor(true);
		viewerLayout = (VideoViewerLayout) dragGridViewAdapter.getItem(currPosition);
		viewerLayout.setBgColor(false);
	}

	/**
	 * Applies the full-screen or normal state to every page except the current one, whose number
	 * is currPageIndex / showViews. For example, currPageIndex 8 with 4 views skips page 2.
	 */
	private void setOtherPagesFullScreen(boolean isFullScreen) {
		for (int i = 0; i < this.pages; i++) {
			if (i == this.currPageIndex / this.showViews) {
				continue;
			}

			MultiViewLayout multiView = pageViews.get(i);

			if (isFullScreen) {
				multiView.resizeDragItemByFullScreen(false);
				multiView.isScaledToFull = true;
			} else {
				multiView.resizeDragItemByNormalScreen();
				multiView.isScaledToFull = false;
			}

		}
	}

	private void showToast(int id) {
		Toast.makeText(this, id, Toast.LENGTH_SHORT).show();
	}

	/**
	 * With size greater than 0, the progress overlay is pushed on windows 0 to showViews-1;
	 * otherwise only on viewId. ProcessHandler uses the single-window form when loading starts.
	 */
	private void startLiveAnim(int viewId, int size) {
		if (size > 0) {
			for (int j = 0; j < this.showViews; j++) {
				VideoViewerLayout mVideoView = (VideoViewerLayout) dragGridViewAdapter.getItem(j);
				mVideoView.pushVideoViewerProgress();
			}
		} else {
			VideoViewerLayout mVideoView = (VideoViewerLayout) dragGridViewAdapter.getItem(viewId);
			mVideoView.pushVideoViewerProgress();
		}
	}

	private void startRelayTimerTask(EyeHomeDevice dev) {
		if (dev == null) {
			return;
		}

		// 只处理登录类型为1并且是Relay连接的设备
		if (dev.getLoginType() != 1 || dev.getConnectStatus() != PlayInfo.NetTypeP2PRelay.getValue()) {
			return;
		}

		String ddnsid = dev.getDdnsid();
		if (timerTaskManager.isTimerTaskExist(ddnsid) == true) {
			return;
		}

		RalayStopTimerTask ralayStopTimerTask = new RalayStopTimerTask(ddnsid) {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = Intents.ACTION_STOP_RELAY_VIDEO; // 停止Relay连接
				Bundle bd = new Bundle();
				bd.putString("ddnsid", this.getDdnsid());
				msg.setData(bd);
				LiveActivity.this.mLiveHandler.sendMessage(msg);
			}
		};

		// 10分钟后停止Relay连接
		relayStopTimer.schedule(ralayStopTimerTask, 600000L);
		// 600000 ms is 10 minutes. The task then posts ACTION_STOP_RELAY_VIDEO, which stops every
		// view of that device.
		timerTaskManager.insertTimerTask(ralayStopTimerTask);
		Toast.makeText(LiveActivity.this, R.string.relay_mode_connection, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 停止全部播放并移除加载动画
	 */
	private void stopAllLivePlay(boolean forgetChannel) {
		// 停止全部已经启动的视频视窗（改变全部正在录制的视窗的录制状态）
		this.stopAllLiveVideoViews(forgetChannel);

		// This runs after the streams are stopped and clears the overlays and arrows on slots 0 to
		// totalViews-1.
		this.removeLiveAnimAndView(0, this.totalViews);
	}

	/**
	 * 停止全部已经启动的视频视窗（改变全部正在录制的视窗的录制状态）
	 */
	private void stopAllLiveVideoViews(boolean forgetChannel) {
		// All relay tasks are cancelled first. The work then runs in two passes: recordings are
		// stopped while devices are still attached, and then every used or loading slot is stopped
		// and marked unused. Loading is cleared on every slot.
		LiveActivity.msgText.setText("");
		EyeHomeDevice dev;

		this.stopAllRelayTimerTask();

		int size = liveMiniViewList.size();
		LiveMiniView miniView = null;
		int viewAnchor;

		if (scDevice != null) {

			for (int i = 0; i < size; i++) {
				miniView = liveMiniViewList.get(i);
				if (miniView.isUsed() && miniView.isRecording()) {
					viewAnchor = miniView.getViewAnchorPoint();
					// The record button index is page-relative, so it is the anchor minus
					// currPageIndex. For a slot on the current page this lands in 0 to
					// showViews-1.
					this.changeRecordState(viewAnchor - this.currPageIndex, this.recordBtnList.get(viewAnchor - this.currPageIndex),
							this.currPageIndex);
				}
			}

			for (int i = 0; i < size; i++) {
				miniView = liveMiniViewList.get(i);

				if (miniView.isUsed() || miniView.isLoading()) {

					dev = miniView.getDev();
					if (dev != null) {
						int dvrId = dev.getDvrId();
						int channel = miniView.getChannel();
						scDevice.liveStop(dvrId, channel);
					}

					miniView.setUsed(false);
				} else {
					// dev is reused across iterations. Setting it to null for idle slots stops the
					// forgetChannel step from clearing the rights of the previous slot's device.
					dev = null;
				}

				miniView.setLoading(false);

				if (forgetChannel) {
					if (dev != null) {
						dev.setUsrRight(null);
					}

					miniView.setChannel(-1);
					miniView.setDev(null);
					miniView.setDvrId(-1);
					miniView.setPlayed(false);
				}
			}
		}
	}

	private void stopAllRelayTimerTask() {
		this.timerTaskManager.clearTimerTask();
	}

	/**
	 * forgetChannel true also forgets channel, device and user rights, so the view will not be
	 * replayed. False keeps them so it can be.
	 */
	private void stopLivePlay(int viewIndex, boolean forgetChannel, int currPageIndex) {
		if (viewIndex == this.currPosition) {
			LiveActivity.msgText.setText("");
		}

		LiveMiniView miniView = liveMiniViewList.get(viewIndex);
		// Only a used or loading slot has a stream to stop, and such a slot is expected to have
		// its device set.
		if ((miniView.isUsed() || miniView.isLoading()) && scDevice != null) {
			EyeHomeDevice dev = miniView.getDev();
			int dvrId = dev.getDvrId();
			int channel = miniView.getChannel();

			if (miniView.isRecording()) {
				int viewAnchor = miniView.getViewAnchorPoint();
				// currPageIndex here is the first slot of the page that owns this slot, which can
				// differ from the field. For example, LivePageChangeListener passes oldPage *
				// showViews.
				this.changeRecordState(viewAnchor - currPageIndex, this.recordBtnList.get(viewAnchor - currPageIndex), currPageIndex);
			}

			scDevice.liveStop(dvrId, channel);
			this.removeLiveAnimAndView(viewIndex, 0);

			// The device's relay task is removed only when no other used slot among the first
			// totalViews slots shares its DDNS id. For example, two slots on one device keep the
			// task until the second one stops.
			if (dev.isUseDDNSid()) {
				String ddnsid = dev.getDdnsid();
				int counter = 0;
				LiveMiniView item = null;
				for (int j = 0; j < this.totalViews; j++) {
					item = liveMiniViewList.get(j);
					if (item.isUsed() && j != viewIndex) {
						EyeHomeDevice itemDev = item.getDev();
						if (itemDev.isUseDDNSid() && ddnsid.equalsIgnoreCase(itemDev.getDdnsid())) {
							counter++;
						}
					}
				}

				if (counter == 0 && timerTaskManager.isTimerTaskExist(ddnsid)) {
					timerTaskManager.removeTimerTask(ddnsid);
				}
			}

			miniView.setUsed(false);
			miniView.setLoading(false);
			if (forgetChannel) {
				miniView.setChannel(-1);
				dev.setUsrRight(null);
				miniView.setDev(null);
				miniView.setDvrId(-1);
				miniView.setPlayed(false);
			}
		}

		// Even an idle view is reset when forgetChannel is true.
		if (forgetChannel) {
			EyeHomeDevice dev = miniView.getDev();
			miniView.setUsed(false);
			miniView.setChannel(-1);
			if (dev != null) {
				dev.setUsrRight(null);
			}
			miniView.setDev(null);
			miniView.setDvrId(-1);
			miniView.setPlayed(false);
		}

		// Any stop closes the PTZ panel and brings the caption back.
		if (this.isShowPTZTool) {
			cloudLayout.setVisibility(View.GONE);
			LiveActivity.msgText.setVisibility(View.VISIBLE);
			this.isShowPTZTool = false;
		}
	}

	/**
	 * 
	 * 功能描述：停止指定的ddns连接
	 * 
	 */
	private void stopLivePlay(String ddnsid) {
		// Scans only the first totalViews slots, and only in-use slots whose device DDNS id
		// matches ignoring case are stopped.
		if (scDevice == null) {
			return;
		}

		LiveMiniView miniView = null;

		// Each in-use view on this device is stopped with forgetChannel true, which also removes
		// its queued replay.
		for (int i = 0; i < this.totalViews; i++) {
			miniView = liveMiniViewList.get(i);
			if (miniView.isUsed()) {
				if (ddnsid.equalsIgnoreCase(miniView.getDev().getDdnsid())) {
					this.stopLivePlay(i, true, this.currPageIndex);
				}
			}
		}
	}

	/**
	 * 清空视窗
	 */
	private void stopPreVideoView(int viewIndex, int currPageIndex, boolean isNeedPlay) {
		// Empties a slot before it is reused. isNeedPlay true pushes the progress overlay and
		// leaves the slot loading and played; false pops the overlay and clears both flags. Either
		// way the slot ends unused and stopped, with channel and dvrId set to -1, no device, and
		// the device's cached rights dropped, so handleLiveStart fetches the rights again.
		if (viewIndex == this.currPosition) {
			LiveActivity.msgText.setText("");
		}

		VideoViewerLayout mVideoView = (VideoViewerLayout) dragGridViewAdapter.getItem(viewIndex);

		mVideoView.hidePTZArrowTool();

		LiveMiniView miniView = liveMiniViewList.get(viewIndex);
		if (isNeedPlay) {
			mVideoView.pushVideoViewerProgress();
		} else {
			mVideoView.popVideoViewerProgress(miniView.getDvrId(), miniView.getChannel(), true, true);
		}

		EyeHomeDevice dev = null;
		int dvrId;
		int channel;
		if ((miniView.isUsed() || miniView.isLoading()) && scDevice != null) {
			dev = miniView.getDev();

			// A loading slot may have no device yet. In that case -1 is passed as dvrId to the
			// mute and stop calls.
			if (dev != null) {
				dvrId = dev.getDvrId();
			} else {
				dvrId = -1;
			}

			channel = miniView.getChannel();

			if (miniView.isRecording()) {
				this.changeRecordState(miniView.getViewAnchorPoint() - currPageIndex,
						this.recordBtnList.get(miniView.getViewAnchorPoint() - currPageIndex), currPageIndex);
			}
			if (this.currPosition == viewIndex) {
				// The selected slot is muted with -1 before its stream stops, the same value the
				// selection listener uses for the slot being left.
				scDevice.liveMute(dvrId, channel, -1);
			}

			scDevice.liveStop(dvrId, channel);

			if (dev != null && dev.isUseDDNSid()) {
				String ddnsid = dev.getDdnsid();
				int counter = 0;

				// Applies the same relay-task rule as stopLivePlay: the task is removed only when
				// no other used slot shares the DDNS id.
				for (int j = 0; j < this.totalViews; j++) {
					LiveMiniView item = liveMiniViewList.get(j);
					if (item.isUsed() && j != viewIndex) {
						EyeHomeDevice itemDev = item.getDev();
						if (itemDev.isUseDDNSid() && ddnsid.equalsIgnoreCase(itemDev.getDdnsid())) {
							counter++;
						}
					}
				}

				if (counter == 0 && timerTaskManager.isTimerTaskExist(ddnsid)) {
					timerTaskManager.removeTimerTask(ddnsid);
				}
			}
		}

		miniView.setUsed(false);
		if (isNeedPlay) {
			miniView.setLoading(true);
			miniView.setPlayed(true);
		} else {
			miniView.setLoading(false);
			miniView.setPlayed(false);
		}
		miniView.setChannel(-1);

		if (dev != null) {
			dev.setUsrRight(null);
		}

		miniView.setDev(null);
		miniView.setDvrId(-1);
		miniView.setStop(true);
	}

	/**
	 * 移除指定ddnsid的Relay定时任务
	 */
	private void stopRelayTimerTask(String ddnsid) {
		// A null or empty id is ignored.
		if (ddnsid == null || "".equals(ddnsid)) {
			return;
		}

		this.timerTaskManager.removeTimerTask(ddnsid);
	}

	/**
	 * These helpers post to mLiveHandler so the toast or overlay change runs in handleMessage.
	 * Nothing is posted once onDestroy has set the handler to null.
	 */
	private void toastChannelAuthorized() {
		if (mLiveHandler != null) {
			mLiveHandler.sendEmptyMessage(Intents.ACTION_USE_CHANNEL_NO_RIGHT);
		}
	}

	private void toastHideVideoView(int viewId) {
		Message msg = new Message();
		msg.what = Intents.ACTION_HIDE_VIDEO_VIEW;
		// arg1 carries the slot. The handler passes it to removeLiveAnimAndView with size 0.
		msg.arg1 = viewId;
		if (mLiveHandler != null) {
			mLiveHandler.sendMessage(msg);
		}
	}

	private void toastUserAuthorized() {
		if (mLiveHandler != null) {
			mLiveHandler.sendEmptyMessage(Intents.ACTION_USER_NO_RIGHT);
		}
	}

	/**
	 * 关闭
	 */
	private void userQuit() {
		if (isOnSnapShotAll) { // 图像抓拍过程中不允许退出
			return;
		}

		// isUserOnQuit is set and every page is emptied before finish(). onStop then saves and
		// stops the streams if isLiveToStop is set.
		this.isUserOnQuit = true;
		int size = pageViews.size();
		for (int j = 0; j < size; j++) {
			MultiViewLayout mViewLayout = pageViews.get(j);
			mViewLayout.removeAllViews();
		}
		finish();
	}

	/* ******************************云台方向控制*************************************** */
	// 控制云台向下扭动
	@Override
	public void dir_down(int repeat) {
		// Each direction method acts only on the selected slot, and only when it is in use. It
		// checks the PtzControlChannel bit and then sends one command at ptzSpeed. repeat comes
		// from PTZCloudListener (1 on press, 0 on release) or from ProcessHandler's arg1.
		LiveMiniView miniView = liveMiniViewList.get(currPosition);
		if (miniView.isUsed()) {
			EyeHomeDevice dev = miniView.getDev();
			int dvrId = dev.getDvrId();
			int channel = miniView.getChannel();
			if (!checkChannelAuthorized(dev.getUsrRight().PtzControlChannel, channel)) {
				this.toastChannelAuthorized();
				return;
			}

			ptzController.directionDown(dvrId, channel, ptzSpeed, repeat);
		}
	}

	// 控制云台向左扭动
	@Override
	public void dir_left(int repeat) {
		LiveMiniView miniView = liveMiniViewList.get(currPosition);
		if (miniView.isUsed()) {
			EyeHomeDevice dev = miniView.getDev();
			int dvrId = dev.getDvrId();
			int channel = miniView.getChannel();
			if (!checkChannelAuthorized(dev.getUsrRight().PtzControlChannel, channel)) {
				this.toastChannelAuthorized();
				return;
			}

			ptzController.directionLeft(dvrId, channel, ptzSpeed, repeat);
		}
	}

	/**
	 * 控制云台向左下扭动
	 */
	@Override
	public void dir_left_down(int repeat) {
		// The diagonal moves are not reached from the toolbar or ProcessHandler. They are part of
		// MediaView.DirectionChangeListener.
		LiveMiniView miniView = liveMiniViewList.get(currPosition);
		if (miniView.isUsed()) {
			EyeHomeDevice dev = miniView.getDev();
			int dvrId = dev.getDvrId();
			int channel = miniView.getChannel();
			if (!checkChannelAuthorized(dev.getUsrRight().PtzControlChannel, channel)) {
				this.toastChannelAuthorized();
				return;
			}

			ptzController.directionLeftDown(dvrId, channel, ptzSpeed, repeat);
		}
	}

	/**
	 * 控制云台向左上扭动
	 */
	@Override
	public void dir_left_up(int repeat) {
		LiveMiniView miniView = liveMiniViewList.get(currPosition);
		if (miniView.isUsed()) {
			EyeHomeDevice dev = miniView.getDev();
			int dvrId = dev.getDvrId();
			int channel = miniView.getChannel();
			if (!checkChannelAuthorized(dev.getUsrRight().PtzControlChannel, channel)) {
				this.toastChannelAuthorized();
				return;
			}

			ptzController.directionLeftUp(dvrId, channel, ptzSpeed, repeat);
		}
	}

	/**
	 * 控制云台向右扭动
	 */
	@Override
	public void dir_right(int repeat) {
		LiveMiniView miniView = liveMiniViewList.get(currPosition);
		if (miniView.isUsed()) {
			EyeHomeDevice dev = miniView.getDev();
			int dvrId = dev.getDvrId();
			int channel = miniView.getChannel();
			if (!checkChannelAuthorized(dev.getUsrRight().PtzControlChannel, channel)) {
				this.toastChannelAuthorized();
				return;
			}

			ptzController.directionRight(dvrId, channel, ptzSpeed, repeat);
		}
	}

	/**
	 * 控制云台向右下扭动
	 */
	@Override
	public void dir_right_down(int repeat) {
		LiveMiniView miniView = liveMiniViewList.get(currPosition);
		if (miniView.isUsed()) {
			EyeHomeDevice dev = miniView.getDev();
			int dvrId = dev.getDvrId();
			int channel = miniView.getChannel();
			if (!checkChannelAuthorized(dev.getUsrRight().PtzControlChannel, channel)) {
				this.toastChannelAuthorized();
				return;
			}

			ptzController.directionRightDown(dvrId, channel, ptzSpeed, repeat);
		}
	}

	/**
	 * 控制云台向右上扭动
	 */
	@Override
	public void dir_right_up(int repeat) {
		LiveMiniView miniView = liveMiniViewList.get(currPosition);
		if (miniView.isUsed()) {
			EyeHomeDevice dev = miniView.getDev();
			int dvrId = dev.getDvrId();
			int channel = miniView.getChannel();
			if (!checkChannelAuthorized(dev.getUsrRight().PtzControlChannel, channel)) {
				this.toastChannelAuthorized();
				return;
			}

			ptzController.directionRightUp(dvrId, channel, ptzSpeed, repeat);
		}
	}

	/**
	 * 控制云台向上扭动
	 */
	@Override
	public void dir_up(int repeat) {
		LiveMiniView miniView = liveMiniViewList.get(currPosition);
		if (miniView.isUsed()) {
			EyeHomeDevice dev = miniView.getDev();
			int dvrId = dev.getDvrId();
			int channel = miniView.getChannel();
			if (!checkChannelAuthorized(dev.getUsrRight().PtzControlChannel, channel)) {
				this.toastChannelAuthorized();
				return;
			}

			ptzController.directionUp(dvrId, channel, ptzSpeed, repeat);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Serves real picker results and also internal calls from playVideo, page swipes, mode
		// changes and whole-device launches, which pass made-up request and result codes.
		super.onActivityResult(requestCode, resultCode, data);

		// The manager is registered here too because Android delivers onActivityResult before
		// onResume when returning from the picker, while it was unregistered in onStop.
		if (this.isRegister == false) {
			mDataUpdater.registerObserver(this.mLiveVideoViewerManager);
			this.isRegister = true;
		}

		EyeHomeDevice dev;
		String devicename;
		int channel, viewId, viewAnchor;

		if (this.isShowPTZTool) {
			cloudLayout.setVisibility(View.GONE);
			LiveActivity.msgText.setVisibility(View.VISIBLE);
			this.isShowPTZTool = false;
		}

		// isLiveToStop is set again so the next onStop saves and stops the streams.
		this.resultCodeForDeviceInfo = resultCode;
		LiveActivity.isLiveToStop = true;
		Bundle bundle = null;
		// A null Intent changes nothing beyond closing the PTZ panel.
		if (data != null) {

			bundle = data.getExtras();
			devicename = bundle.getString("devicename");
			channel = bundle.getInt("channel");
			viewId = bundle.getInt("view");
			// Turns the page-relative "view" extra into an absolute slot. For example, view 1 with
			// currPageIndex 4 gives slot 5. A result without a "view" extra reads 0.
			viewAnchor = this.currPageIndex + viewId;

			dev = this.devManager.getCertainDevice(-1, devicename);
			// Nothing plays for an unknown device or for one whose password still equals the
			// default.
			if (dev == null) {
				Log.i(LiveActivity.TAG, "LiveActivity EyeHomeDevice is null");
				return;

			} else if (ApplicationAttr.DefaultPassword.equals(dev.getUsrPassword())) {
				Log.i(LiveActivity.TAG, "LiveActivity Password is default");
				return;
			} else {
				// 若账户被禁用,提示用户
				UserRightParam right = dev.getUsrRight();
				// If cached rights show preview disabled, only a toast is posted and no stream
				// starts.
				if (right != null && right.UserPreview == 0) {
					this.toastUserAuthorized();
				} else {
					// The branch is chosen by resultCode, which is stored in
					// resultCodeForDeviceInfo. 4 lays out a whole device and 2 plays a single
					// channel.
					if (this.resultCodeForDeviceInfo == 4) { // 显示设备的全部通道（每个通道显示一个视频）
						// Sizes the layout to the device. For example, 12 channels give 16 views,
						// 2 pages and 32 slots, with playCount and autoPlayCount both 12. With 20
						// channels, playCount is 20 and autoPlayCount 16, so slots 16 to 19
						// receive channels 16 to 19 but start only when page 1 is shown. Slot i
						// always gets channel i.
						int channelNum = dev.getChannelNum();
						this.oldPage = 0;
						this.showViews = getPageViews(channelNum);
						this.oldShowViews = showViews;
						this.pages = (int) Math.ceil(32.0F / this.showViews);
						this.totalViews = this.showViews * this.pages;
						this.currPageIndex = 0;

						this.setAllVideoViewsToNormalScreen();
						this.mLiveViewPageAdapter.resetViewPage(this.showViews);
						this.mLiveViewPageAdapter.notifyDataSetChanged();
						this.mIndicator.notifyDataSetChanged();
						if (this.liveViewPager.getCurrentItem() != 0) {
							this.liveViewPager.setCurrentItem(0);
						}

						int playCount = (this.totalViews < channelNum) ? this.totalViews : channelNum;
						int autoPlayCount = (playCount < this.showViews) ? playCount : this.showViews;

						// 停止多余的视窗
						for (int i = playCount; i < this.totalViews; i++) {
							this.stopPreVideoView(i, this.currPageIndex, false);
						}

						// 设置新的播放视窗
						for (int i = 0; i < playCount; i++) {

							if (i < autoPlayCount) {
								this.playVideoAfterStopPreVideo(i, this.currPageIndex, devicename, i, true, true);
							} else {
								this.playVideoAfterStopPreVideo(i, this.currPageIndex, devicename, i, false, false);
							}
						}

						this.liveplayStopAllBtn.setBackgroundResource(R.drawable.livestopallbtn);
						this.liveplayStopBtn.setBackgroundResource(R.drawable.livestopbtn);
					} else if (this.resultCodeForDeviceInfo == 2) {
						// Request code 3 targets viewAnchor and clears any other slot with the
						// same channel. Code 4 targets viewAnchor without that check. Any other
						// code, such as 2 from getOneChannel, plays into the selected slot.
						if (requestCode == 3) {
							this.playVideoAfterStopPreVideo(viewAnchor, this.currPageIndex, devicename, channel, true, true);
						} else if (requestCode == 4) {
							this.playVideoAfterStopPreVideo(viewAnchor, this.currPageIndex, devicename, channel, true, false);
						} else {
							this.playVideoAfterStopPreVideo(this.currPosition, this.currPageIndex, devicename, channel, true, true);
							viewAnchor = this.currPosition;
						}

						this.liveplayStopAllBtn.setBackgroundResource(R.drawable.livestopallbtn);
						if (viewAnchor == this.currPosition) {
							this.liveplayStopBtn.setBackgroundResource(R.drawable.livestopbtn);
						}

					}

					// The PTZ panel was closed at the top of this method, so the selected window's
					// arrow overlay is hidden here.
					MultiViewLayout mMultiViewLayout = pageViews.get(this.liveViewPager.getCurrentItem());
					VideoViewerLayout videoViewerLayout = mMultiViewLayout.obtainView(this.currPosition);
					LiveMiniView miniView = liveMiniViewList.get(this.currPosition);

					if (this.isShowPTZTool) {
						if (miniView.isUsed() && mMultiViewLayout.isScaledToFull()) {
							videoViewerLayout.showPTZArrowTool();
						}

					} else {
						videoViewerLayout.hidePTZArrowTool();
					}

					// The stop-all icon shows its stop form while any slot runs and its replay
					// form when only stopped-but-played slots remain. The toolbar and selection
					// listener repeat the same rule.
					if (this.checkAllVideoViewIsUsed()) {
						this.liveplayStopAllBtn.setBackgroundResource(R.drawable.livestopallbtn);
					} else if (this.checkAllVideoViewIsPlayed()) {
						this.liveplayStopAllBtn.setBackgroundResource(R.drawable.livestopallbtn_replay);
					} else {
						this.liveplayStopAllBtn.setBackgroundResource(R.drawable.livestopallbtn);
					}

				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		userQuit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.live);

		// The 36 slot records are created before the pages, because LiveViewPageAdapter hands
		// liveMiniViewList to every MultiViewLayout.
		for (int i = 0; i < MAX_MINIVIEW_COUNT; i++) {
			LiveMiniView miniView = new LiveMiniView();
			miniView.setViewAnchorPoint(i);
			liveMiniViewList.add(miniView);
		}

		initHeadListener();
		initHandler();
		initDevice();
		initPlayTool();
		initPageView();
		LiveActivity.isOnLive = true;
		LiveActivity.isLiveToStop = true;
		// The viewer manager is built after initHandler so it gets the live handler.
		// isDeviceJumpToLivePlay may start playback straight away.
		mLiveVideoViewerManager = new LiveVideoViewerManager(mLiveHandler);

		isDeviceJumpToLivePlay();
	}

	@Override
	protected void onDestroy() {
		// Cancelling the timer drops any pending relay stop tasks. mLiveHandler is set to null so
		// the helpers stop posting, and ProcessHandler holds the activity only through a weak
		// reference.
		if (relayStopTimer != null) {
			relayStopTimer.cancel();
		}

		LiveActivity.isOnLive = false;
		int size = pageViews.size();
		for (int j = 0; j < size; j++) {
			MultiViewLayout mViewLayout = pageViews.get(j);
			mViewLayout.removeAllViews();
		}

		pageViews.clear();

		liveMiniViewList.clear();
		snapshotList.clear();
		recordList.clear();
		recordBtnList.clear();
		LiveActivity.isLiveToStop = false;
		mLiveHandler = null;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The observer is registered again if onStop removed it and onActivityResult has not
		// already added it back.
		if (this.isRegister == false) {
			mDataUpdater.registerObserver(this.mLiveVideoViewerManager);
			this.isRegister = true;
		}

		// 当Application在后台已经释放时，重启时恢复数据库的路径
		if (ApplicationAttr.getEyehomedbdir() == null || ApplicationAttr.getEyehomedbdir().equalsIgnoreCase("")) {
			AppUtil.initDBPath(LiveActivity.this);
		}

		DBhelper dbhelper = DBhelper.getInstance(LiveActivity.this);
		EyeHomeDevice[] devices = dbhelper.getAllDevices();

		// Without devices, the device list is not refreshed and no restore is scheduled.
		if (devices == null) {
			dbhelper.close();
			return;
		}

		// 增加devices对象
		devManager.insertDevices(devices);

		// 延时后恢复播放状态
		if (LiveActivity.isLiveToStop) {
			// Restoring is delayed by 100 ms and posted as ACTION_RESTORE_DATA so it runs on the UI
			// thread after onResume has returned.
			new Thread() {
				public void run() {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					LiveActivity.this.mLiveHandler.sendEmptyMessage(Intents.ACTION_RESTORE_DATA);
				}
			}.start();
		}
	}

	/**
	 * "+" 按钮触摸监听：按下时转发给当前页面，抬起时选择通道
	 */
	View.OnTouchListener onLivePlusImageBtnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent ev) {
			// On press, the event is moved to the button's screen position minus the head height
			// and passed to the current page's onTouchEvent. On release, the single-channel picker
			// opens. Returning false leaves the event to other handlers.
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				int[] location = new int[2];
				v.getLocationOnScreen(location);
				int x = location[0];
				int y = location[1] - mHead.getMeasuredHeight();
				MultiViewLayout mViewLayout = pageViews.get(liveViewPager.getCurrentItem());
				ev.setLocation(x, y);

				mViewLayout.onTouchEvent(ev);
			} else if (ev.getAction() == MotionEvent.ACTION_UP) {
				getOneChannel();
			}

			return false;
		}
	};

	/**
	 * 底部工具栏按钮点击监听
	 */
	View.OnClickListener toolBarBtnonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Stop toggles the selected slot. A running stream is stopped with its channel kept
			// and marked stopped so it can be replayed. A played but idle slot on the current page
			// is replayed.
			if (v.getId() == R.id.liveplaystop_layout) {
				LiveMiniView miniView = liveMiniViewList.get(currPosition);
				if (miniView.isUsed()) {
					stopLivePlay(currPosition, false, currPageIndex);
					miniView.setStop(true);
					liveplayStopBtn.setBackgroundResource(R.drawable.livestopbtn_replay);
				} else if (miniView.isPlayed()) {
					int playview = currPosition - currPageIndex;
					if (playview >= 0 && playview < showViews) {
						playVideo(miniView.getDeviceName(), miniView.getChannel(), currPosition - currPageIndex);
						liveplayStopBtn.setBackgroundResource(R.drawable.livestopbtn);
					}
				}

				if (checkAllVideoViewIsUsed()) {
					liveplayStopAllBtn.setBackgroundResource(R.drawable.livestopallbtn);
				} else if (checkAllVideoViewIsPlayed()) {
					liveplayStopAllBtn.setBackgroundResource(R.drawable.livestopallbtn_replay);
				} else {
					liveplayStopAllBtn.setBackgroundResource(R.drawable.livestopallbtn);
				}
			} else if (v.getId() == R.id.liveplayallstop_layout) {
				// If any slot runs, stop-all stops every stream, keeps the channels and marks
				// every slot stopped. Otherwise each played slot is unmarked, and only the ones on
				// the current page are replayed now; the rest wait until their page is shown.
				if (checkAllVideoViewIsUsed()) {
					stopAllLivePlay(false);
					int size = liveMiniViewList.size();
					for (int i = 0; i < size; i++) {
						liveMiniViewList.get(i).setStop(true);
					}
					liveplayStopAllBtn.setBackgroundResource(R.drawable.livestopallbtn_replay);
				} else {
					if (checkAllVideoViewIsPlayed()) {
						int size = liveMiniViewList.size();
						for (int i = 0; i < size; i++) {
							LiveMiniView miniView = liveMiniViewList.get(i);
							int playview = i - currPageIndex;
							if (miniView.isPlayed()) {
								miniView.setStop(false);
								if (playview >= 0 && playview < showViews) {
									playVideo(miniView.getDeviceName(), miniView.getChannel(), playview);
								}
							}
						}
					}
					liveplayStopAllBtn.setBackgroundResource(R.drawable.livestopallbtn);
				}

				LiveMiniView miniView = liveMiniViewList.get(currPosition);
				if (!miniView.isUsed() && miniView.isPlayed()) {
					liveplayStopBtn.setBackgroundResource(R.drawable.livestopbtn_replay);
				} else {
					liveplayStopBtn.setBackgroundResource(R.drawable.livestopbtn);
				}
			} else if (v.getId() == R.id.liveplayscreenshot_layout) {
				doSnapshot(v);
			} else if (v.getId() == R.id.liveplaysrecord_layout) {
				doPlayLiveRecord(v);
			} else if (v.getId() == R.id.liveplaylist_layout) {
				getAllChannel();
			} else if (v.getId() == R.id.liveplaycloud_layout) {
				// The PTZ buttons and the speed dialog are built on the first tap only.
				if (!isPTZToolInit) {
					isPTZToolInit = true;
					initCloudButton();
				}
				if (!isPTZDialogInit) {
					isPTZDialogInit = true;
					initPTZDialog();
				}
				doPlayLiveCloud();
			} else if (v.getId() == R.id.viewsmode_layout) {
				if (mModePopupWindow == null) {
					mModePopupWindow = new ModePopupWindow(getApplicationContext(), mLiveHandler);
				}
				if (mPlayRecordPopupWindow != null) {
					mPlayRecordPopupWindow.hideWindow();
				}
				if (mPlaySnapshotPopupWindow != null) {
					mPlaySnapshotPopupWindow.hideWindow();
				}
				mModePopupWindow.showWindow(v);
			}
		}
	};

	@Override
	protected void onStop() {
		// This runs only when not leaving for the picker. It saves the played slots, stops every
		// stream while forgetting channels, and returns the pages to normal size. The observer is
		// unregistered in every case.
		if (LiveActivity.isLiveToStop) {
			this.saveLiveStatus();
			this.stopAllLivePlay(true);
			this.setAllVideoViewsToNormalScreen();
		}
		mDataUpdater.unRegisterObserver(this.mLiveVideoViewerManager);
		this.isRegister = false;

		super.onStop();
	}

	// 页面滚动时的MultiViewLayout布局和大小
	public void setAllViewPageScrolling(boolean isScrolling) {
		int size = this.pageViews.size();
		MultiViewLayout view;

		for (int j = 0; j < size; j++) {
			view = this.pageViews.get(j);
			view.setViewPageScrolling(isScrolling);
		}
	}

	public void startRender(int dvrId, int channel) {

		// Draws a frame only for a used slot on the current page. Frames for other slots, or after
		// onDestroy, are dropped. ProcessHandler passes dvrId in arg1 and channel in arg2.
		if (LiveActivity.isOnLive == false) {
			return;
		}

		int index = this.getRenderView(dvrId, channel);
		if (index != -1 && index >= this.currPageIndex && index < this.currPageIndex + this.showViews) {
			LiveMiniView miniView = liveMiniViewList.get(index);
			if (miniView.isUsed()) {
				VideoViewerLayout mVideoView = (VideoViewerLayout) dragGridViewAdapter.getItem(index);
				mVideoView.videoViewerDraw();
			}
		}
	}

	/**
	 * 视窗点击监听
	 */
	MultiViewLayout.OnDragMultiViewListener onDragMultiViewListener = new MultiViewLayout.OnDragMultiViewListener() {

		/**
		 * 视窗点击
		 */
		@Override
		public void itemPositionClick(int oPosition) {

			// The new selection is the page start plus oPosition. For example, tapping window 3 on
			// the page starting at slot 8 selects slot 11. The mute switch and icon updates run
			// only when the selection actually moved.
			oldCurrPosition = currPosition;

			focusView = oPosition;
			// 获取当前显示页的viewpager
			int currItem = liveViewPager.getCurrentItem();
			MultiViewLayout viewTmp = pageViews.get(currItem);

			currPageIndex = viewTmp.getCurrPageIndex();
			currPosition = currPageIndex + oPosition;

			// 标识用户选中的视频窗口的新位置
			setSelectedVideoViewsBGColor();

			// 显示当前选择的视频的信息
			setChannelMsg(currPosition);

			// 对旧的视频静音，新的视频打开声音
			if (oldCurrPosition != currPosition) {
				LiveMiniView miniView = liveMiniViewList.get(oldCurrPosition);
				if (miniView.isUsed() && miniView.isPlayed()) {
					scDevice.liveMute(miniView.getDvrId(), miniView.getChannel(), -1);
				}

				miniView = liveMiniViewList.get(currPosition);

				if (miniView.isUsed()) {
					scDevice.liveMute(miniView.getDvrId(), miniView.getChannel(), 0);
				}

				if (!miniView.isUsed() && miniView.isPlayed()) {
					liveplayStopBtn.setBackgroundResource(R.drawable.livestopbtn_replay);
				} else {
					liveplayStopBtn.setBackgroundResource(R.drawable.livestopbtn);
				}

				if (checkAllVideoViewIsUsed()) {
					liveplayStopAllBtn.setBackgroundResource(R.drawable.livestopallbtn);

				} else if (checkAllVideoViewIsPlayed()) {
					liveplayStopAllBtn.setBackgroundResource(R.drawable.livestopallbtn_replay);
				} else {
					liveplayStopAllBtn.setBackgroundResource(R.drawable.livestopallbtn);
				}
			}
		}

		@Override
		public void itemsCountChange(int count) {
			// Sets currPosition directly to the reported count.
			currPosition = count;
		}
	};

	/**
	 * 云台控制响应
	 */
	class PTZCloudListener implements RepeatingImageButton.RepeatListener {
		@Override
		public void onRepeat(View v, boolean start) {

			// The slot and its rights are checked here before the view id is matched. The arrow
			// cases go through dir_*, which checks the rights again. Each press and each release
			// sends one command, with repeat 1 on press and 0 on release.
			LiveMiniView miniView = liveMiniViewList.get(currPosition);
			if (!miniView.isUsed()) {
				return;
			}
			EyeHomeDevice dev = miniView.getDev();
			int dvrId = dev.getDvrId();
			int channel = miniView.getChannel();
			if (!checkChannelAuthorized(dev.getUsrRight().PtzControlChannel, channel)) {
				LiveActivity.this.toastChannelAuthorized();
				return;
			}

			int repeat = start ? 1 : 0;
			if (v.getId() == R.id.cloud_arrow_up_btn) {
				dir_up(repeat);
			} else if (v.getId() == R.id.cloud_arrow_down_btn) {
				dir_down(repeat);
			} else if (v.getId() == R.id.cloud_arrow_left_btn) {
				dir_left(repeat);
			} else if (v.getId() == R.id.cloud_arrow_right_btn) {
				dir_right(repeat);
			} else if (v.getId() == R.id.cloudscalefocus_near_btn) {// 镜头拉近
				ptzController.cameraZoomin(dvrId, channel, ptzSpeed, repeat);
			} else if (v.getId() == R.id.cloudscalefocus_far_btn) {// 镜头拉远
				ptzController.cameraZoomout(dvrId, channel, ptzSpeed, repeat);
			} else if (v.getId() == R.id.cloudfocus_near_btn) {// 调焦+
				ptzController.cameraFocusNear(dvrId, channel, ptzSpeed, repeat);
			} else if (v.getId() == R.id.cloudfocus_far_btn) {// 调焦-
				ptzController.cameraFocusFar(dvrId, channel, ptzSpeed, repeat);
			} else if (v.getId() == R.id.cloudaperture_on_btn) {// 光圈关
				ptzController.cameraIrisClose(dvrId, channel, ptzSpeed, repeat);
			} else if (v.getId() == R.id.cloudaperture_off_btn) {// 光圈开
				ptzController.cameraIrisOpen(dvrId, channel, ptzSpeed, repeat);
			}
		}
	}

	/**
	 * 自定义PagerAdapter用于多图层之间滑动
	 */
	class LiveViewPageAdapter extends PagerAdapter implements IconPagerAdapter {
		/**
		 * Own list of the pages the pager shows. resetViewPage rebuilds it from pageViews.
		 */
		private List<MultiViewLayout> list = new ArrayList<MultiViewLayout>();

		/**
		 * Eight icon entries. getIconResId wraps the index with modulo, so index 8 maps to entry
		 * 0.
		 */
		public final int[] ICONS = new int[] { R.drawable.perm_view_page, R.drawable.perm_view_page,
				R.drawable.perm_view_page, R.drawable.perm_view_page, R.drawable.perm_view_page, R.drawable.perm_view_page,
				R.drawable.perm_view_page, R.drawable.perm_view_page, };

		/**
		 * This is constructed while pages still has its initial 8, so eight layouts are created
		 * and added to both pageViews and list. Later layouts reuse the first pages entries. The
		 * offscreen limit equals pages so every page stays attached.
		 */
		public LiveViewPageAdapter(LiveActivity mLiveActivity) {
			liveViewPager.setOffscreenPageLimit(pages);

			// 为每一个pager页添加视图
			MultiViewLayout view;
			for (int i = 0; i < pages; i++) {
				view = new MultiViewLayout(LiveActivity.this, i, showViews, liveMiniViewList, cloudLayout);
				view.setAdapter(dragGridViewAdapter);
				view.setOnDragMultiViewListener(onDragMultiViewListener);
				view.setmHandler(LiveActivity.this.mLiveHandler);
				pageViews.add(view);
				list.add(view);
			}
		}

		@Override
		public void destroyItem(ViewGroup container, int i, Object obj) {
			// A page is removed only if its index is still within list, which resetViewPage may
			// have shortened.
			if (i < list.size()) {
				container.removeView(list.get(i));
			}
		}

		@Override
		public int getCount() {
			return pages;
		}

		@Override
		public int getIconResId(int index) {
			return ICONS[index % ICONS.length];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int i) {
			MultiViewLayout view = list.get(i);
			container.addView(view);
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

		/**
		 * Empties pages 1 onward and resizes the first pages layouts to modeViews windows. It then
		 * sets the adapter again so the ViewPager instantiates them with the new count.
		 */
		public void resetViewPage(int modeViews) {
			removeAllViewsInMultiViewLayout();
			this.list.clear();
			MultiViewLayout view;

			for (int i = 0; i < pages; i++) {
				view = pageViews.get(i);
				view.resizeDragItem(modeViews);
				this.list.add(pageViews.get(i));
			}

			liveViewPager.setAdapter(this);
			notifyDataSetChanged();

			liveViewPager.setOffscreenPageLimit(pages);

		}

		/**
		 * 功能描述：设置页数
		 * 
		 * @param count
		 *            页视图个数
		 */
		public void setCount(int count) {
			pages = count;
		}
	}

	/**
	 * 页面切换监听
	 */
	class LivePageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
			// Scrolling is flagged on the current page for every state change and is cleared only
			// when the pager becomes idle. Settling requests a fresh layout.
			int currItem = liveViewPager.getCurrentItem();
			MultiViewLayout mViewLayout = pageViews.get(currItem);
			mViewLayout.setViewPageScrolling(true);
			if (ViewPager.SCROLL_STATE_SETTLING == state) {
				mViewLayout.requestLayout();
			}
			/**
			 * 在viewpage切换中进行资源的回收以及播放
			 */
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				mViewLayout.setViewPageScrolling(false);
				currPageIndex = mViewLayout.getCurrPageIndex();

				// 若viewpage的页面切换
				if (oldPage != currItem) {

					// 上一个页面
					MultiViewLayout oldPageLayout = pageViews.get(oldPage);

					// mNextView为1表示停留在当前页
					if (oldPageLayout.mNextView != 1 && mViewLayout.isScaledToFull) {
						// In full-screen mode the swipe also selects a window on the new page.
						// mNextView 0 picks the last window, for example 3 with 4 views, and any
						// other value picks window 0.
						int curr_view;
						if (oldPageLayout.mNextView == 0) { // 滑到前一页，选中新页面的最后一个视窗
							curr_view = showViews - 1;
						} else {
							curr_view = 0;
						}
						mViewLayout.videoViewClick(curr_view);
						mViewLayout.setViewPagerCurrentItem(curr_view);
					}

					LiveMiniView miniView;
					VideoViewerLayout mVideoView;
					int viewIndex;

					// 停止上一页的播放
					for (int j = 0; j < showViews; j++) {
						// The old page covers oldPage * showViews + j. For example, page 1 with 4
						// views covers slots 4 to 7. stopLivePlay gets that page's start so the
						// record-button index stays page-relative.
						viewIndex = j + oldPage * showViews;
						miniView = liveMiniViewList.get(viewIndex);
						mVideoView = oldPageLayout.obtainView(viewIndex);

						if (miniView.isPlayed()) {
							stopLivePlay(viewIndex, false, oldPage * showViews);
						}

						mVideoView.hidePTZArrowTool();
					}

					// 播放当前页
					for (int j = 0; j < showViews; j++) {
						// The new page's slots start at currPageIndex, which was read from its
						// layout above.
						viewIndex = j + currPageIndex;
						miniView = liveMiniViewList.get(viewIndex);
						if (!miniView.isStop() && miniView.isPlayed()) {
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putString("devicename", miniView.getDeviceName());
							bundle.putInt("channel", miniView.getChannel());
							bundle.putInt("view", j);
							intent.putExtras(bundle);
							onActivityResult(3, 2, intent);
						}
					}
				}

				// 旧的index
				oldPage = currItem;
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {

			// Marks the newly selected page's mNextView as 1 and requests a layout of the
			// following page, if there is one.
			MultiViewLayout mViewLayout = pageViews.get(position);
			mViewLayout.mNextView = 1;

			// 刷新下一页
			if ((position + 1) < LiveActivity.this.pageViews.size()) {
				MultiViewLayout mNextViewLayout = LiveActivity.this.pageViews.get(position + 1);
				mNextViewLayout.requestLayout();
			}
		}
	}

	class PlayRecordPopupWindow {

		private final String TAG = PlayRecordPopupWindow.class.getSimpleName();
		private View recordToolView;
		private PopupWindow popupWindow;
		private LinearLayout mViewRecordLayout;
		private int leftMargin;
		private int topMargin;
		private final Context mContext;

		/**
		 * 录像按钮点击监听
		 */
		private View.OnClickListener recordOnClickListener = new View.OnClickListener() {
			// Each record button carries its page-relative window index as a tag, so
			// changeRecordState receives 0 to 15 together with the button to restyle.
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.live_record_hide_btn) {
					if (popupWindow.isShowing()) {
						popupWindow.dismiss();
					}
				} else {
					changeRecordState((Integer) v.getTag(), v, currPageIndex);
				}
			}
		};

		/**
		 * Built with the application context. The popup is neither focusable nor
		 * outside-touchable, so it stays open until its hide button or another tool closes it.
		 */
		public PlayRecordPopupWindow(Context context) {
			this.mContext = context;
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			recordToolView = inflater.inflate(R.layout.live_record_tool, null);
			initViews();
			popupWindow = new PopupWindow(recordToolView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setFocusable(false);
			popupWindow.setOutsideTouchable(false);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
		}

		private void initViews() {
			// initViews also fills the activity's record rows, recordBtnList and recordList.
			// resetRecordTool and recording stops therefore rely on this popup having been built.
			mViewRecordLayout = (LinearLayout) recordToolView.findViewById(R.id.play_record_popupwindow);
			// 第二、三、四行布局
			recordLayoutTwo = (LinearLayout) recordToolView.findViewById(R.id.record_layout_two);
			recordLayoutThree = (LinearLayout) recordToolView.findViewById(R.id.record_layout_three);
			recordLayoutFour = (LinearLayout) recordToolView.findViewById(R.id.record_layout_four);

			/*
			 * 录像按钮，tag为视窗序号
			 */
			record_view1 = (ImageView) recordToolView.findViewById(R.id.live_record_view1_btn);
			record_view1.setTag(0);
			record_view1.setOnClickListener(recordOnClickListener);
			record_view1_layout = (LinearLayout) recordToolView.findViewById(R.id.live_record_view1_btn_layout);
			recordBtnList.add(record_view1);
			recordList.add(record_view1_layout);

			record_view2 = (ImageView) recordToolView.findViewById(R.id.live_record_view2_btn);
			record_view2.setTag(1);
			record_view2.setOnClickListener(recordOnClickListener);
			record_view2_layout = (LinearLayout) recordToolView.findViewById(R.id.live_record_view2_btn_layout);
			recordBtnList.add(record_view2);
			recordList.add(record_view2_layout);

			record_view3 = (ImageView) recordToolView.findViewById(R.id.live_record_view3_btn);
			record_view3.setTag(2);
			record_view3.setOnClickListener(recordOnClickListener);
			record_view3_layout = (LinearLayout) recordToolView.findViewById(R.id.live_record_view3_btn_layout);
			recordBtnList.add(record_view3);
			recordList.add(record_view3_layout);

			record_view4 = (ImageView) recordToolView.findViewById(R.id.live_record_view4_btn);
			record_view4.setTag(3);
			record_view4.setOnClickListener(recordOnClickListener);
			record_view4_layout = (LinearLayout) recordToolView.findViewById(R.id.live_record_view4_btn_layout);
			recordBtnList.add(record_view4);
			recordList.add(record_view4_layout);

			record_view5 = (ImageView) recordToolView.findViewById(R.id.live_record_view5_btn);
			record_view5.setTag(4);
			record_view5.setOnClickListener(recordOnClickListener);
			record_view5_layout = (LinearLayout) recordToolView.findViewById(R.id.live_record_view5_btn_layout);
			recordBtnList.add(record_view5);
			recordList.add(record_view5_layout);

			record_view6 = (ImageView) recordToolView.findViewById(R.id.live_record_view6_btn);
			record_view6.setTag(5);
			record_view6.setOnClickListener(recordOnClickListener);
			record_view6_layout = (LinearLayout) recordToolView.findViewById(R.id.live_record_view6_btn_layout);
			recordBtnList.add(record_view6);
			recordList.add(record_view6_layout);

			record_view7 = (ImageView) recordToolView.findViewById(R.id.live_record_view7_btn);
			record_view7.setTag(6);
			record_view7.setOnClickListener(recordOnClickListener);
			record_view7_layout = (LinearLayout) recordToolView.findViewById(R.id.live_record_view7_btn_layout);
			recordBtnList.add(record_view7);
			recordList.add(record_view7_layout);

			record_view8 = (ImageView) recordToolView.findViewById(R.id.live_record_view8_btn);
			record_view8.setTag(7);
			record_view8.setOnClickListener(recordOnClickListener);
			record_view8_layout = (LinearLayout) recordToolView.findViewById(R.id.live_record_view8_btn_layout);
			recordBtnList.add(record_view8);
			recordList.add(record_view8_layout);

			record_view9 = (ImageView) recordToolView.findViewById(R.id.live_record_view9_btn);
			record_view9.setTag(8);
			record_view9.setOnClickListener(recordOnClickListener);
			record_view9_layout = (LinearLayout) recordToolView.findViewById(R.id.live_record_view9_btn_layout);
			recordBtnList.add(record_view9);
			recordList.add(record_view9_layout);

			record_view10 = (ImageView) recordToolView.findViewById(R.id.live_record_view10_btn);
			record_view10.setTag(9);
			record_view10.setOnClickListener(recordOnClickListener);
			record_view10_layout = (LinearLayout) recordToolView.findViewById(R.id.live_record_view10_btn_layout);
			recordBtnList.add(record_view10);
			recordList.add(record_view10_layout);

			record_view11 = (ImageView) recordToolView.findViewById(R.id.live_record_view11_btn);
			record_view11.setTag(10);
			record_view11.setOnClickListener(recordOnClickListener);
			record_view11_layout = (LinearLayout) recordToolView.findViewById(R.id.live_record_view11_btn_layout);
			recordBtnList.add(record_view11);
			recordList.add(record_view11_layout);

			record_view12 = (ImageView) recordToolView.findViewById(R.id.live_record_view12_btn);
			record_view12.setTag(11);
			record_view12.setOnClickListener(recordOnClickListener);
			record_view12_layout = (LinearLayout) recordToolView.findViewById(R.id.live_record_view12_btn_layout);
			recordBtnList.add(record_view12);
			recordList.add(record_view12_layout);

			record_view13 = (ImageView) recordToolView.findViewById(R.id.live_record_view13_btn);
			record_view13.setTag(12);
			record_view13.setOnClickListener(recordOnClickListener);
			record_view13_layout = (LinearLayout) recordToolView.findViewById(R.id.live_record_view13_btn_layout);
			recordBtnList.add(record_view13);
			recordList.add(record_view13_layout);

			record_view14 = (ImageView) recordToolView.findViewById(R.id.live_record_view14_btn);
			record_view14.setTag(13);
			record_view14.setOnClickListener(recordOnClickListener);
			record_view14_layout = (LinearLayout) recordToolView.findViewById(R.id.live_record_view14_btn_layout);
			recordBtnList.add(record_view14);
			recordList.add(record_view14_layout);

			record_view15 = (ImageView) recordToolView.findViewById(R.id.live_record_view15_btn);
			record_view15.setTag(14);
			record_view15.setOnClickListener(recordOnClickListener);
			record_view15_layout = (LinearLayout) recordToolView.findViewById(R.id.live_record_view15_btn_layout);
			recordBtnList.add(record_view15);
			recordList.add(record_view15_layout);

			record_view16 = (ImageView) recordToolView.findViewById(R.id.live_record_view16_btn);
			record_view16.setTag(15);
			record_view16.setOnClickListener(recordOnClickListener);
			record_view16_layout = (LinearLayout) recordToolView.findViewById(R.id.live_record_view16_btn_layout);
			recordBtnList.add(record_view16);
			recordList.add(record_view16_layout);
			/*
			 * 隐藏按钮
			 */
			liveRecordHideBtnButton = (Button) recordToolView.findViewById(R.id.live_record_hide_btn);
			liveRecordHideBtnButton.setOnClickListener(recordOnClickListener);
		}

		public PopupWindow getPopupWindow() {
			return popupWindow;
		}

		public void hideWindow() {
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
		}

		// 显示在按钮上方
		public void showWindow(View parent) {
			// Measures the layout without constraints and shifts the popup up by its measured
			// height, so it opens above the anchor instead of below it.
			int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

			mViewRecordLayout.measure(w, h);

			leftMargin = 0;
			topMargin = -(mViewRecordLayout.getMeasuredHeight());

			popupWindow.showAsDropDown(parent, leftMargin, topMargin);
		}
	}

	class PlaySnapshotPopupWindow {
		private final String TAG = PlaySnapshotPopupWindow.class.getSimpleName();
		private View snapshotToolView;
		private PopupWindow popupWindow;
		private LinearLayout mViewSnapshotLayout;
		private int leftMargin;
		private int topMargin;
		private final Context mContext;

		private View.OnClickListener snapshotOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The all button passes showViews, which falls outside 0 to showViews-1, so
				// saveSnapshot takes the capture-all branch. The view buttons pass 0 to 15.
				if (v.getId() == R.id.live_snapshot_all_btn) {
					saveSnapshot(showViews);
				} else if (v.getId() == R.id.live_snapshot_view1_btn) {
					saveSnapshot(0);
				} else if (v.getId() == R.id.live_snapshot_view2_btn) {
					saveSnapshot(1);
				} else if (v.getId() == R.id.live_snapshot_view3_btn) {
					saveSnapshot(2);
				} else if (v.getId() == R.id.live_snapshot_view4_btn) {
					saveSnapshot(3);
				} else if (v.getId() == R.id.live_snapshot_view5_btn) {
					saveSnapshot(4);
				} else if (v.getId() == R.id.live_snapshot_view6_btn) {
					saveSnapshot(5);
				} else if (v.getId() == R.id.live_snapshot_view7_btn) {
					saveSnapshot(6);
				} else if (v.getId() == R.id.live_snapshot_view8_btn) {
					saveSnapshot(7);
				} else if (v.getId() == R.id.live_snapshot_view9_btn) {
					saveSnapshot(8);
				} else if (v.getId() == R.id.live_snapshot_view10_btn) {
					saveSnapshot(9);
				} else if (v.getId() == R.id.live_snapshot_view11_btn) {
					saveSnapshot(10);
				} else if (v.getId() == R.id.live_snapshot_view12_btn) {
					saveSnapshot(11);
				} else if (v.getId() == R.id.live_snapshot_view13_btn) {
					saveSnapshot(12);
				} else if (v.getId() == R.id.live_snapshot_view14_btn) {
					saveSnapshot(13);
				} else if (v.getId() == R.id.live_snapshot_view15_btn) {
					saveSnapshot(14);
				} else if (v.getId() == R.id.live_snapshot_view16_btn) {
					saveSnapshot(15);
				} else if (v.getId() == R.id.live_snapshot_hide_btn) {
					if (popupWindow.isShowing()) {
						popupWindow.dismiss();
					}
				}
			}
		};

		public PlaySnapshotPopupWindow(Context context) {
			this.mContext = context;
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			snapshotToolView = inflater.inflate(R.layout.live_snapshot_tool, null);
			initViews();
			popupWindow = new PopupWindow(snapshotToolView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setFocusable(false);
			popupWindow.setOutsideTouchable(false);		
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
		}
		/**
		 * Fills snapshotList in button order and assigns the snapshot rows. The all button is kept
		 * out of the list, so resetSnapshotTool does not change its visibility.
		 */
		private void initViews(){
			mViewSnapshotLayout=(LinearLayout) snapshotToolView.findViewById(R.id.play_snapshot_popupwindow);
			snapshotLayoutTwo=(LinearLayout) snapshotToolView.findViewById(R.id.snapshot_layout_two);
			snapshotLayoutThree=(LinearLayout) snapshotToolView.findViewById(R.id.snapshot_layout_three);
			snapshotLayoutFour=(LinearLayout) snapshotToolView.findViewById(R.id.snapshot_layout_four);
			//抓拍按钮事件监听设置
			snapshot_all_view = (ImageButton) snapshotToolView.findViewById(R.id.live_snapshot_all_btn);
			snapshot_all_view.setOnClickListener(snapshotOnClickListener);
					
			snapshot_view1 = (ImageButton) snapshotToolView.findViewById(R.id.live_snapshot_view1_btn);
			snapshot_view1.setOnClickListener(snapshotOnClickListener);	
			snapshotList.add(snapshot_view1);

			snapshot_view2 = (ImageButton) snapshotToolView.findViewById(R.id.live_snapshot_view2_btn);
			snapshot_view2.setOnClickListener(snapshotOnClickListener);	
			snapshotList.add(snapshot_view2);
					
			snapshot_view3 = (ImageButton) snapshotToolView.findViewById(R.id.live_snapshot_view3_btn);
			snapshot_view3.setOnClickListener(snapshotOnClickListener);	
			snapshotList.add(snapshot_view3);
					
			snapshot_view4 = (ImageButton) snapshotToolView.findViewById(R.id.live_snapshot_view4_btn);
			snapshot_view4.setOnClickListener(snapshotOnClickListener);		
			snapshotList.add(snapshot_view4);
					
			snapshot_view5 = (ImageButton) snapshotToolView.findViewById(R.id.live_snapshot_view5_btn);
			snapshot_view5.setOnClickListener(snapshotOnClickListener);	
			snapshotList.add(snapshot_view5);
					
			snapshot_view6 = (ImageButton) snapshotToolView.findViewById(R.id.live_snapshot_view6_btn);
			snapshot_view6.setOnClickListener(snapshotOnClickListener);	
			snapshotList.add(snapshot_view6);			
					
			snapshot_view7 = (ImageButton) snapshotToolView.findViewById(R.id.live_snapshot_view7_btn);
			snapshot_view7.setOnClickListener(snapshotOnClickListener);	
			snapshotList.add(snapshot_view7);
					
			snapshot_view8 = (ImageButton) snapshotToolView.findViewById(R.id.live_snapshot_view8_btn);
			snapshot_view8.setOnClickListener(snapshotOnClickListener);	
			snapshotList.add(snapshot_view8);
					
			snapshot_view9 = (ImageButton) snapshotToolView.findViewById(R.id.live_snapshot_view9_btn);
			snapshot_view9.setOnClickListener(snapshotOnClickListener);	
			snapshotList.add(snapshot_view9);
					
			snapshot_view10 = (ImageButton) snapshotToolView.findViewById(R.id.live_snapshot_view10_btn);
			snapshot_view10.setOnClickListener(snapshotOnClickListener);	
			snapshotList.add(snapshot_view10);
					
			snapshot_view11 = (ImageButton) snapshotToolView.findViewById(R.id.live_snapshot_view11_btn);
			snapshot_view11.setOnClickListener(snapshotOnClickListener);	
			snapshotList.add(snapshot_view11);
					
			snapshot_view12 = (ImageButton) snapshotToolView.findViewById(R.id.live_snapshot_view12_btn);
			snapshot_view12.setOnClickListener(snapshotOnClickListener);	
			snapshotList.add(snapshot_view12);
					
			snapshot_view13 = (ImageButton) snapshotToolView.findViewById(R.id.live_snapshot_view13_btn);
			snapshot_view13.setOnClickListener(snapshotOnClickListener);	
			snapshotList.add(snapshot_view13);
					
			snapshot_view14 = (ImageButton) snapshotToolView.findViewById(R.id.live_snapshot_view14_btn);
			snapshot_view14.setOnClickListener(snapshotOnClickListener);	
			snapshotList.add(snapshot_view14);			
					
			snapshot_view15 = (ImageButton) snapshotToolView.findViewById(R.id.live_snapshot_view15_btn);
			snapshot_view15.setOnClickListener(snapshotOnClickListener);	
			snapshotList.add(snapshot_view15);
					
			snapshot_view16 = (ImageButton) snapshotToolView.findViewById(R.id.live_snapshot_view16_btn);
			snapshot_view16.setOnClickListener(snapshotOnClickListener);
			snapshotList.add(snapshot_view16);

			liveSnapShotHideBtnButton = (Button) snapshotToolView.findViewById(R.id.live_snapshot_hide_btn);
			liveSnapShotHideBtnButton.setOnClickListener(snapshotOnClickListener);
		}
		public PopupWindow getPopupWindow() {
			return popupWindow;
		}
		public void hideWindow() {
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
		}
		// 显示在按钮上方
		public void showWindow(View parent) {
			// Positions the popup the same way as the record popup, above the tapped button.
			int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

			mViewSnapshotLayout.measure(w, h);

			leftMargin = 0;
			topMargin = -(mViewSnapshotLayout.getMeasuredHeight());

			popupWindow.showAsDropDown(parent, leftMargin, topMargin);
		}
	}

	/**
	 * 本地处理消息队列
	 */
	static class ProcessHandler extends Handler {
		/**
		 * Holds the activity only weakly. If the reference has been cleared, a crash note is
		 * written and the message is dropped.
		 */
		WeakReference<LiveActivity> mWeakReference;

		public ProcessHandler(LiveActivity activity) {
			mWeakReference = new WeakReference<LiveActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (mWeakReference == null) {
				CrashHandler.saveCrashInfo2File("LiveActivity-889");
				return;
			}

			LiveActivity activity = mWeakReference.get();
			if (activity == null) {
				CrashHandler.saveCrashInfo2File("LiveActivity-888");
				return;
			}

			Bundle bundle = msg.getData();
			String ddnsid;
			int channel;
			int dvrId;

			switch (msg.what) {

			case 15: // 视频播放成功
				// The dvrId and channel of the stream come from the message's data bundle.
				dvrId = bundle.getInt("dvrId");
				channel = bundle.getInt("channel");
				activity.processPlayVideoViewSuccessful(dvrId, channel);
				break;

			case 16: // 视频开始加载
				dvrId = bundle.getInt("dvrId");
				channel = bundle.getInt("channel");
				int playView = activity.getRenderView(dvrId, channel);
				// No view shows the channel any more once it was stopped or cleared.
				if (playView >= 0) {
					activity.startLiveAnim(playView, 0);
					LiveMiniView miniView = activity.liveMiniViewList.get(playView);
					miniView.setLoading(true);
				}
				break;

			case Intents.ACTION_SELECTED_SHOWVIEWS_MODE: // 切换视图模式
				// arg1 carries the requested views per page, and a request for the current count
				// is ignored.
				int modeViews = msg.arg1;
				if (activity.showViews != modeViews) {
					activity.selectedModeAndRefreshViews(modeViews);
				}
				break;

			case Intents.ACTION_PLAY_VIDEOS_BY_DEVICE_MANAGER:
				activity.isDeviceJumpToLivePlay();
				break;

			case Intents.ACTION_HIDE_VIDEO_VIEW: // 隐藏视窗
				activity.removeLiveAnimAndView(msg.arg1, 0);
				break;

			case Intents.ACTION_USER_NO_RIGHT: // 用户无权限
				activity.showToast(R.string.authority_limited);
				break;

			case Intents.ACTION_USE_CHANNEL_NO_RIGHT: // 通道无权限
				activity.showToast(R.string.channel_authority_limited);
				break;

			case Intents.ACTION_STOP_RELAY_VIDEO: // 停止Relay连接
				ddnsid = bundle.getString("ddnsid");
				activity.stopLivePlay(ddnsid);
				// ACTION_STOP_RELAY_VIDEO stops every view of the device, then removes the device's
				// relay task.
				activity.stopRelayTimerTask(ddnsid);
				break;

			case Intents.ACTION_REFRESH_VIDEO_VIEW: // 绘制视频
				// arg1 is the dvrId and arg2 the channel of the frame to draw.
				activity.startRender(msg.arg1, msg.arg2);
				break;

			case Intents.ACTION_PTZ_ARROW_UP:
				// arg1 is passed on as the repeat value for the arrow command.
				activity.dir_up(msg.arg1);
				break;

			case Intents.ACTION_PTZ_ARROW_DOWN:
				activity.dir_down(msg.arg1);
				break;

			case Intents.ACTION_PTZ_ARROW_LEFT:
				activity.dir_left(msg.arg1);
				break;

			case Intents.ACTION_PTZ_ARROW_RIGHT:
				activity.dir_right(msg.arg1);
				break;

			case Intents.ACTION_RESET_ALL_VIDEO_WINDOWS_FULLSCREEN:
				activity.setOtherPagesFullScreen(true);
				break;

			case Intents.ACTION_RESET_ALL_VIDEO_WINDOWS_NORMALSCREEN:
				activity.setOtherPagesFullScreen(false);
				break;

			case Intents.ACTION_RESTORE_DATA: // 恢复播放状态
				// After the saved slots are replayed, the selection background is redrawn using
				// the restored currPosition.
				activity.restoreLiveStatus();
				activity.setSelectedVideoViewsBGColor();
				break;

			case Intents.ACTION_SNAPSHOT_ALL_FINISH: // 抓拍完成
				activity.showToast(R.string.snapshot_done);
				break;

			default:
				break;
			}
		}
	}
}
