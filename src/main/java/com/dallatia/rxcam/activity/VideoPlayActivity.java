/*
 * Plays a recorded video file through SCMediaPlayer and draws its frames into an
 * OpenGLSurfaceView, with controls for play or stop, pause, single step, slower and faster speed,
 * mute and snapshot. onCreate reads the file path, device name and channel from the intent extras,
 * builds the views, creates the static mHandler and starts playback. Start success or failure,
 * progress updates and end of media all arrive as messages on that handler, so their UI work runs
 * on the main thread. Two background threads started in onStart poll the player for progress and
 * clear seek bookkeeping until onStop sets isClose. Several views and flags are static, so they
 * are shared across instances of the activity.
 */
package com.dallatia.rxcam.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.media.SCMediaPlayer;
import com.dallatia.rxcam.network.PlayInfo;
import com.dallatia.rxcam.network.SCDevice;
import com.dallatia.rxcam.util.AppUtil;
import com.dallatia.rxcam.util.CrashHandler;
import com.dallatia.rxcam.util.DataObserver;
import com.dallatia.rxcam.viewidget.DataUpdater;
import com.dallatia.rxcam.viewidget.Intents;
import com.dallatia.rxcam.viewidget.OpenGLSurfaceView;

import java.lang.ref.WeakReference;

/**
 * 视频回放的类
 */
public class VideoPlayActivity extends Activity implements DataObserver {
	private static final String TAG = VideoPlayActivity.class.getSimpleName();
	/**
	 * Static so the static startRender can reach it; onDestroy sets it to null, after which
	 * startRender draws nothing.
	 */
	public static OpenGLSurfaceView mGLView; // GLSurfaceView类，视频的显示
	private SCMediaPlayer scMediaPlayer = null;// 视频播放的类
	private LinearLayout playslow_btn_layout, playpause_btn_layout; // 慢播暂停下一帧播放
	private ImageView localplayplay; // 开始、停止、正常播放
	private LinearLayout playplay_btn_layout, playstep_btn_layout,playfast_btn_layout,snapshot_btn_layout; // 开始、单帧、快放、截图
	private static TextView progressTimeText; // 当前播放时间
	private static TextView durationText; // 总时间
	private TextView localplay_speed; // 播放速度的显示
	private static TextView localplay_state = null; // 当前播放状态的显示，比如暂停、停止、快慢放等
	private static SeekBar localPlaySeekbar;// 进度条
	private ImageButton sound_btn;// 静音设置
	private LinearLayout glViewlinearLayout;//放在GLSurfaceView的LinearLayout
	private LinearLayout.LayoutParams layoutParams;//LinearLayout（放在GLSurfaceView的）的布局参数
	/**
	 * Read by the refresh thread, which posts no progress while the user holds the seekbar, so the
	 * thumb is not pulled away from the finger.
	 */
	private static boolean isDraging = false;// 判断用户是否拖动滚动条
	private final boolean PLAY = true, NotPlay = false;// 播放、不播放状态
	private final boolean STOP = true;
	private boolean isPlayingFF =false; // 播放的快慢放
	private boolean AudioOpen =false; // 是否打开声音
	/**
	 * Set by mediaStart before the player is started and cleared on start failure or stop; the
	 * slow, pause, fast and step handlers leave the player alone unless it is true.
	 */
	private static boolean isPlaying = false;
	/**
	 * Loop condition of both background threads started in onStart.
	 */
	private static boolean isClose = false; // 判断当前的activity是否运行
	private int mMediaDuration; // 进度条的总时间
	/**
	 * Duration units per seekbar step: mMediaDuration / 10000, so progress 10000 means the whole
	 * file. It stays 0 until processPlaySuccess runs, and callers check for that.
	 */
	private float seekrate;
	private String videoPath = "";// 视频路径
	private String devName = "";// 设备名称
	private String chnum = "";// 回放的通道号
	/**
	 * Seek bookkeeping: seekFlag holds the sign of the last progress change, currTime the raw
	 * target of the last seek and oldTime the raw player time when the drag began. The refresh
	 * thread uses them to hold back progress posts until the player has reached the seek target.
	 */
	private int userDragProgress = 0;
	private int seekFlag = 0; 
	private long currTime,oldTime;
	private DataUpdater mDataUpdater;
	/**
	 * Index into playSpeeds; 4 selects speed 1, the normal rate.
	 */
	private int playSpeedIndex = 4;// 播放速度的引用
	/**
	 * Previous raw player time sampled by the refresh thread, used to skip posting when the time
	 * has not moved.
	 */
	private long   oldTimestamp;

	private PlayButtonManager playBtnManager = null;
	private static Handler mHandler = null; // 消息处理的handle
	
	
	/**
	 * 更新播放进度的时间
	 * @param time
	 * @return
	 */
	private String formatTime(int time){
		// Takes milliseconds and returns HH:MM:SS with two-digit padding. For example, 3725000
		// gives 3725 seconds, hour 1, minute (3725-3600)/60 = 2 and second 5, so "01:02:05". Zero
		// or negative input gives "00:00:00".
		if(time<=0)
			return "00:00:00";
		else if(time<=oneMinuteMillis){
			int second = time/1000;
			if(second<10)
				return "00:00:0"+second;
			else
				return "00:00:"+second;
		}else if(time<=oneHourMillis){
			int second = time/1000;
			int minute = second/60;
			int remainSecond = second%60;
			String tempstrMin;
			if(minute<10)
				tempstrMin = "0"+minute;
			else
				tempstrMin = String.valueOf(minute);
			String tempstrSec;
			if(remainSecond<10){
				tempstrSec = "0"+remainSecond;
			}else{
				tempstrSec = String.valueOf(remainSecond);
			}
			return "00:"+tempstrMin + ":" + tempstrSec;
		}else{
			int second = time/1000;
			int hour = second/3600;
			int minute = (second - 3600*hour)/60;
			int remainSecond = (second - 3600*hour)%60;
			String tempstrhour;
			if(hour<10)
				tempstrhour = "0"+hour;
			else
				tempstrhour = String.valueOf(hour);
			String tempstrMin;
			if(minute<10)
				tempstrMin = "0"+minute;
			else
				tempstrMin = String.valueOf(minute);
			String tempstrSec;
			if(remainSecond<10){
				tempstrSec = "0"+remainSecond;
			}else{
				tempstrSec = String.valueOf(remainSecond);
			}
			return tempstrhour+":" + tempstrMin + ":" + tempstrSec;
		}
	}
	
	/**
	 * 获取播放速度的信息
	 * @param speedIndex
	 * @return
	 */
	private String getSpeedInfo(int speedIndex){
		// The labels pair index for index with playSpeeds, so -16 at index 0 is shown as "x1/16".
		// Any index outside 0..8 gives an empty string.
		String strSpeed = "";
		if(speedIndex == 0){
			strSpeed = "x1/16";
		}else if(speedIndex == 1){
			strSpeed = "x1/8";
		}else if(speedIndex == 2){
			strSpeed = "x1/4";
		}else if(speedIndex == 3){
			strSpeed = "x1/2";
		}else if(speedIndex == 4){
			strSpeed = "x1";
		}else if(speedIndex == 5){
			strSpeed = "x2";
		}else if(speedIndex == 6){
			strSpeed = "x4";
		}else if(speedIndex == 7){
			strSpeed = "x8";
		}else if(speedIndex == 8){
			strSpeed = "x16";
		}
		return strSpeed;
	}
	
	/**
	 * 获取intent传过来的值，并将值赋予相应的变量
	 */
	private void initData() {
		// Created here so that every click listener finds a manager.
		playBtnManager = new PlayButtonManager();
		 Intent intent = getIntent();
		// Without extras the three fields keep their empty defaults. When extras exist but a key
		// is missing, Bundle.getString returns null.
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				videoPath = bundle.getString("videopath");
				devName = bundle.getString("devicename");
				chnum = bundle.getString("channel");
			} 
		} 
		
	}

	/**
	 * 初始化SDK,并注册监听器
	 */
	private void initDevice() {
		SCDevice.getInstance().init();
		// The player is built once and wired to the DataUpdater singleton. onStart later registers
		// with that same mDataUpdater, which works because onCreate finishes before onStart.
		if (scMediaPlayer == null) {
			scMediaPlayer = new SCMediaPlayer();
			if (mDataUpdater == null) {
				mDataUpdater = DataUpdater.getInstance();
			}
			scMediaPlayer.setDataUpdater(mDataUpdater);
		}
		

	}

	/**
	 * 初始化头布局的组件的监听器
	 */
	private void initHeadListener() {
		HeadLayout headlayout = (HeadLayout) findViewById(R.id.videoplay_head);
		// The title reads as the device name, a dash, the channel label and the channel number.
		headlayout.setTitle(getString(R.string.undo), devName + "-" + getString(R.string.channel) + chnum, null);
		// 返回键的监听器
		headlayout.undo_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
	 
	/**
	 * 初始化视频播放及控制按钮
	 */
	private void initView() {
		glViewlinearLayout = (LinearLayout) findViewById(R.id.videoplay_view); 
		// The video area's height is taken from MainActivity.width.
		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, MainActivity.width);
		glViewlinearLayout.setLayoutParams(layoutParams);
		mGLView = new OpenGLSurfaceView(this); 
		mGLView.setRenderDevice(0,0);
		glViewlinearLayout.addView(mGLView);
		
		playslow_btn_layout = (LinearLayout) findViewById(R.id.playslow_btn_layout);
		playslow_btn_layout.setOnClickListener(playslowListener);
		playpause_btn_layout = (LinearLayout) findViewById(R.id.playpause_btn_layout);
		playpause_btn_layout.setOnClickListener(playpauseListener);
		localplayplay = (ImageView) findViewById(R.id.playplay_btn);
		playplay_btn_layout = (LinearLayout) findViewById(R.id.playplay_btn_layout);
		playplay_btn_layout.setOnClickListener(playplayListener);
		playfast_btn_layout = (LinearLayout) findViewById(R.id.playfast_btn_layout);
		playfast_btn_layout.setOnClickListener(playfastListener);
		playstep_btn_layout = (LinearLayout) findViewById(R.id.playstep_btn_layout);
		playstep_btn_layout.setOnClickListener(playstepListener);
		progressTimeText = (TextView) findViewById(R.id.localplay_progresstime_text);
		durationText = (TextView) findViewById(R.id.localplay_duration_text);
		localplay_state = (TextView) findViewById(R.id.localplay_state_text);
		localplay_speed = (TextView) findViewById(R.id.localplay_speed_text);
		sound_btn = (ImageButton) findViewById(R.id.localplay_sound_btn);
		sound_btn.setOnClickListener(soundListener);//添加监听事件
		snapshot_btn_layout = (LinearLayout) findViewById(R.id.snapshot_btn_layout);
		snapshot_btn_layout.setOnClickListener(snapshotListener);
		localPlaySeekbar = (SeekBar) findViewById(R.id.localplayseekbar);
		localPlaySeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			int time = 0;
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				
				// Android also calls this for programmatic setProgress calls, so refreshSeekBar
				// updates these fields during normal playback too. A positive seekFlag means the
				// thumb moved forward. For example, with seekrate 12 and progress 5000, the label
				// shows formatTime(60000), "00:01:00".
				seekFlag = progress-userDragProgress;
				userDragProgress = progress;
				time = (int) (seekrate * userDragProgress);
				
				progressTimeText.setText(formatTime(time));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				isDraging = true;
				// Records where the player was when the drag began, so a backward seek can be
				// recognised later.
				oldTime = oldTimestamp;
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Reverses the /1000 scaling from processPlaySuccess back to raw player time. For
				// example, with seekrate 12 and progress 5000 the target is times[0] + 60,000,000.
				// After the seek, the speed returns to x1 and the button switches to its stop
				// image.
				currTime = times[0] + (long)(seekrate * userDragProgress *1000f);
				scMediaPlayer.localSeek(currTime);
				resetPlaySpeed();
				if (playBtnManager.isPlay()) {
					playBtnManager.setStop(STOP);
				}
				isDraging = false;
			}
		});
	}
	
	/**
	 * 截图
	 */
	View.OnClickListener snapshotListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (scMediaPlayer != null) {
				// After a positive return from SCDevice.snapshot, a row with the device name,
				// channel and file name goes into the images table, and a toast confirms the
				// snapshot.
				String imageFileName = AppUtil.getMediaFileName("IMAGE", "");
				
				if(SCDevice.snapshot(0,0,ApplicationAttr.getSnapshotImageDir() + imageFileName,0) > 0){
					DBhelper dbHelper = DBhelper.getInstance(VideoPlayActivity.this);
					String sql_insert_images = "insert into images values(null, ?, ?, ?)";
					dbHelper.getSqlDB().execSQL(sql_insert_images, new Object[] { devName, chnum, imageFileName });
					dbHelper.close();
					Toast.makeText(VideoPlayActivity.this, getString(R.string.snapshot_done), Toast.LENGTH_SHORT).show();
				}
				
			}
			
		}
	};
	
	

	/**
	 * Speeds sent to localPlayFF, ordered slowest to fastest; negative values are the fractional
	 * speeds shown by getSpeedInfo.
	 */
	private int[] playSpeeds = { -16, -8, -4, -2, 1, 2, 4, 8, 16 };

	View.OnClickListener playslowListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The unbraced if covers only the nested if. The button-state update below runs even
			// when nothing is playing.
			if(isPlaying)
			if (scMediaPlayer != null) {
				String strSpeed = videoPlayFF(false);
				// Any speed other than x1 sets isPlayingFF, so the next press of the play button
				// restores normal speed instead of resuming.
				if(!strSpeed.equals("x1")){
					if(!isPlayingFF) isPlayingFF = true;
				}
				setSpeedMsgState(strSpeed);
				setPlayMsgState("");
			}
			// Puts the play button back in its play state, so the next press resumes or restores
			// speed.
			if (!playBtnManager.isPlay()) {
				playBtnManager.setPlay(PLAY);
			}
		}
	};
	View.OnClickListener playpauseListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			// Pausing only calls the player and shows the pause label; the play button's resume
			// branch undoes it.
			if(isPlaying)
			if (scMediaPlayer != null) {
				scMediaPlayer.localPlayPause();
				setPlayMsgState(getString(R.string.pause));
			}
			if (!playBtnManager.isPlay()) {
				playBtnManager.setPlay(PLAY);
			}
		}
	};

	View.OnClickListener playplayListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// With the play state set, the button restores x1 after a speed change, resumes after
			// a pause or step (unmuting if sound is on), or restarts the file once playback has
			// stopped. Without the play state it stops playback.
			if (scMediaPlayer != null) {
				if (playBtnManager.isPlay()) {// true 播放 false 停止
					if (isPlayingFF) {
						resetPlaySpeed();
						isPlayingFF = false;
						setPlayMsgState(getString(R.string.playing));
						playBtnManager.setStop(STOP);
					} else {
						if (isPlaying) {
							scMediaPlayer.localPlayResume();
							if (AudioOpen) {
								scMediaPlayer.localPlayMute(0);
							}
							playBtnManager.setStop(STOP);
						} else {
					
							mediaStart();
							playBtnManager.setStop(STOP);
						}
						setPlayMsgState(getString(R.string.playing));
					}
				} else {
					if (playBtnManager.isStop()) {
						mediaStop();
					}
				}
			} 
		}
	};

	View.OnClickListener playfastListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Same flow as the slow button, but the speed index moves up.
			if(isPlaying)
			if (scMediaPlayer != null) {
				String strSpeed = videoPlayFF(true);
				if(!strSpeed.equals("x1")){
					if(!isPlayingFF) isPlayingFF = true;
				}
				setSpeedMsgState(strSpeed);
				setPlayMsgState("");
			}
			if (!playBtnManager.isPlay()) {
				playBtnManager.setPlay(PLAY);
			}
		}
	};
	
	
	
	
	View.OnClickListener playstepListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if(isPlaying)
			if (scMediaPlayer != null) {
				// Sound is muted for stepping, but AudioOpen is left unchanged, so resuming later
				// turns sound back on.
				scMediaPlayer.localPlayMute(1);
				scMediaPlayer.localPlayStep();
				setPlayMsgState(getString(R.string.stepin));
			}
			if (!playBtnManager.isPlay()) {
				playBtnManager.setPlay(PLAY);
			}
		}
	};
	
	
	View.OnClickListener soundListener = new View.OnClickListener() {
		// The player's mute argument: 0 turns sound on and 1 turns it off, the same values used
		// throughout the class.
		final int ON = 0;// 打开
		final int OFF = 1;// 关闭

		@Override
		public void onClick(View view) {
			if (scMediaPlayer != null) {
				if (!AudioOpen) {
					AudioOpen = true;
					scMediaPlayer.localPlayMute(ON);// 打开声音
					sound_btn.setBackgroundResource(R.drawable.sound_on);
				} else {
					AudioOpen = false;
					scMediaPlayer.localPlayMute(OFF);// 关闭声音
					sound_btn.setBackgroundResource(R.drawable.sound_off);
				}
			}
		}
	};
	
	/**
	 * 回放开始
	 */
	private void mediaStart() {
		// mediaStart needs the player from initDevice and the views from initView. The success or
		// failure message is handled after this method returns, so processPlaySuccess runs later
		// on the handler's thread.
		localPlaySeekbar.setProgress(0);// 进度条重置
		if (scMediaPlayer != null) {
			isPlaying = true;
			mGLView.setClearFlag(false);			
			if (scMediaPlayer.localStart(ApplicationAttr.getRecordVideoDir() + videoPath) > 0) { //开启回放
				AudioOpen = false;//变量重置
				scMediaPlayer.localPlayMute(1);//关闭声音
				sound_btn.setBackgroundResource(R.drawable.sound_off);
				mHandler.sendEmptyMessage(Intents.ACTION_LOCAL_PLAY_SUCCESS);
			} else {
				mHandler.sendEmptyMessage(Intents.ACTION_LOCAL_PLAY_FAIL);
				isPlaying = false;
			}
			setPlayMsgState(getString(R.string.playing));
		}
	}	
	
	
	/**
	 * Called from the play button, at end of media, from onPause and again from onStop. It leaves
	 * isPlaying false and the button in its play state, so the next press goes through mediaStart.
	 */
	private void mediaStop() {
		localPlaySeekbar.setProgress(0);
		setPlayMsgState(getString(R.string.stop));
		if (scMediaPlayer != null) {
			resetPlaySpeed();
			scMediaPlayer.localStop();
			mGLView.setClearFlag(true);
			isPlayingFF = false;
			isPlaying = false;
		}
		playBtnManager.setPlay(PLAY);
	}
	
	
	
	
	
	
	
	/**
	 * Holds the activity weakly so queued messages do not keep a destroyed activity alive. Codes:
	 * ACTION_LOCAL_PLAY_SUCCESS, _FAIL (start failed), _REFRESH_SEEKBAR (progress) and _END (end
	 * of media).
	 */
	static class ProcessHandler  extends Handler{
		WeakReference<VideoPlayActivity> mWeakReference = null;
		public ProcessHandler(VideoPlayActivity activity){
			mWeakReference = new WeakReference<VideoPlayActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			if(mWeakReference != null){
				// If the activity has already been collected, a marker is written through
				// CrashHandler and the message is dropped.
				VideoPlayActivity activity = mWeakReference.get();
				if(activity == null){
					CrashHandler.saveCrashInfo2File("VideoPlayActivity-888");
					return ;
				}
				switch (msg.what) {
				case Intents.ACTION_LOCAL_PLAY_SUCCESS: // 回放开启成功
					activity.processPlaySuccess();
					break;
				case Intents.ACTION_LOCAL_PLAY_FAIL: // 回放开启失败
					Log.i(TAG, "ACTION_LOCAL_PLAY_FAIL---------------");
					Toast.makeText(activity, activity.getString(R.string.play_fail), Toast.LENGTH_SHORT).show();
					break;
				case Intents.ACTION_LOCAL_PLAY_REFRESH_SEEKBAR: // 更新播放进度
					activity.refreshSeekBar(msg.getData());
					break;
				case Intents.ACTION_LOCAL_PLAY_END: // 播放结束
					// End of media is handled exactly like a user stop.
					activity.mediaStop();
					break;
				default:
					break;
				}
			}else{
				CrashHandler.saveCrashInfo2File("VideoPlayActivity-889");
			}
		}
	}
	

	private void processPlaySuccess() {
		// Fills times with the start and end of the file in the player's raw units. For example, a
		// range of 120,000,000 gives mMediaDuration 120000, seekrate 12 and the label "00:02:00".
		scMediaPlayer.getLocalRange(times);
		mMediaDuration = (int) ((times[1] - times[0]) / 1000);
		seekrate = mMediaDuration / 10000f;
		durationText.setText(formatTime(mMediaDuration));
	}
	
	private void refreshSeekBar(Bundle data){
		// The timestamp is in the same units as mMediaDuration. For example, 60000 / seekrate 12
		// puts the thumb at 5000. The seekrate check avoids dividing by zero before the range is
		// known.
		int timestamp = data.getInt("timestamp");
		progressTimeText.setText(formatTime(timestamp));
		if (seekrate > 0) {
			float mCurrentProgress = timestamp / seekrate;
			if (localPlaySeekbar != null && mCurrentProgress != localPlaySeekbar.getProgress()) {
				localPlaySeekbar.setProgress((int) mCurrentProgress);
			}
		}
	}
	
	/**
	 * 重置播放速度
	 */
	private void resetPlaySpeed(){
		// Index 4 maps to speed 1. Sound is switched back on if the user enabled it, because speed
		// changes mute the player.
		playSpeedIndex = 4;
		scMediaPlayer.localPlayFF(playSpeeds[playSpeedIndex]);
		if(AudioOpen) scMediaPlayer.localPlayMute(0);
		setSpeedMsgState(getSpeedInfo(playSpeedIndex));
	}

	/**
	 * 设置播放状态的显示
	 * @param str
	 */
	private void setPlayMsgState(String str) {
		localplay_state.setText(str);
	}

	/**
	 * 设置播放速度状态的显示
	 * @param str
	 */
	private void setSpeedMsgState(String str) {
		localplay_speed.setText(str);
	}

	class PlayButtonManager {
		boolean isplaybtn = false;
		boolean isstopbtn = true;

		public boolean isPlay() {
			return isplaybtn;
		}

		public boolean isStop() {
			return isstopbtn;
		}

		public void setPlay(boolean play) {
			isplaybtn = play;
			// 图片设置成正常播放
			localplayplay.setBackgroundResource(R.drawable.play_play);
		}

		public void setStop(boolean stop) {
			isstopbtn = stop;
			isplaybtn = false;
			localplayplay.setBackgroundResource(R.drawable.livestop);
		}
	}
	
	/**
	 * @param width 画面区域宽度
	 * @param height 画面区域高度
	 */
	public static void startRender(int width, int height) {
		// A width or height of -1 skips drawing, as does a view already cleared by onDestroy.
		if (width != -1 && height != -1 && mGLView != null) {
			mGLView.DrawFrame();
		}
	}
	
	/**
	 * 实现播放的快慢放
	 * @param isFastForward 开启快/慢放
	 * @return 慢/快放的比例
	 */
	private String videoPlayFF(boolean isFastForward){
		// Moves one step in either direction. Inside 0..8 the player receives the new speed and is
		// muted; outside it, nothing is sent and the label of the end stop is returned. For
		// example, pressing fast at index 8 gives 9, so the result is still "x16".
		int speedIndex = playSpeedIndex;
		if(isFastForward){
			++speedIndex;
		}else{
			--speedIndex;
		}
		String strSpeed = "";
		if((-1<speedIndex)&&(speedIndex<playSpeeds.length)){
			playSpeedIndex = speedIndex;
			scMediaPlayer.localPlayFF(playSpeeds[speedIndex]);
			scMediaPlayer.localPlayMute(1);//关闭声音
			strSpeed = getSpeedInfo(speedIndex);
		}else{
			if(speedIndex>=playSpeeds.length){//超过16X时停在16X
				strSpeed = getSpeedInfo(playSpeeds.length-1);
			}else if(speedIndex<0){//小于1/16X时停在1/16X
				strSpeed = getSpeedInfo(0);
			}
		}
		return strSpeed;
	}
	
	class ResetPlayDataRunnable implements Runnable{
		@Override
		public void run() {
			// Every 1.5 s the seek bookkeeping is cleared, so a seek target the player never
			// reports cannot hold back progress updates for long.
			while(!isClose){
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {				
					e.printStackTrace();
				}
				if(seekFlag!= 0) seekFlag = 0;
				if(currTime!= 0) currTime = 0L;
				if(oldTime!= 0) oldTime = 0L;
			}
		}
	}
	
	/**
	 * 主要用来更新seekbar进度
	 */
	class RefreshPlaySeekbarRunnable implements Runnable{
		Message msg = null;
		Bundle data = null;
		long timestampTemp = 0L;
		int timestamp = 0;
		@Override
		public void run() {
			while(!isClose){
				// Polls every 200 ms, and only while playing and not dragging.
				if((!isDraging)&&(isPlaying)){ 
					oldTimestamp = timestampTemp;
					timestampTemp = scMediaPlayer.getLocalTime();
					if(timestampTemp == 0L){
						timestamp = 0;
					}else{
						// Raw time is scaled by /1000 to match mMediaDuration, and formatTime
						// reads the result as milliseconds.
						timestamp = (int) ((timestampTemp - times[0]) / 1000);
					}
					
					// After a forward seek, the player time must reach the target. After a
					// backward seek, it must lie between the target and the time the drag began.
					// With no seek pending, all values are zero and the first clause holds for any
					// non-negative time.
					if(((seekFlag>=0)&&(timestampTemp>=currTime))||((seekFlag<=0)&&((timestampTemp>=currTime)&&(timestampTemp<=oldTime)))){
						// Nothing is posted before processPlaySuccess has filled times[] and seekrate.
						if((timestamp > 0)&&(oldTimestamp != timestampTemp)&&(seekrate > 0)){
							msg = new Message();
							msg.what = Intents.ACTION_LOCAL_PLAY_REFRESH_SEEKBAR;
							data = new Bundle();
							data.putInt("timestamp", timestamp);
							msg.setData(data);
							mHandler.sendMessage(msg);
							seekFlag = 0;
							currTime = 0L;
							oldTime = 0L;
						}
					}
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	
	/**
	 * Filled by getLocalRange: index 0 is the file start and index 1 is the end, both in raw
	 * player units.
	 */
	long[] times = new long[2];
	private int oneMinuteMillis = 1*60*1000;
	private int oneHourMillis = 60*60*1000;
	@Override
	public void ViewInfoUpdate(int image, int catchingCount, int cecIndex,
			int userPresetIndex, int cruisePresetIndex) {
		// At end of media the thumb goes to full and the stop is posted, so mediaStop runs on the
		// handler's thread.
		if(image == PlayInfo.PlayMsgMediaEnd.getValue()){
			localPlaySeekbar.setProgress(10000);
			mHandler.sendEmptyMessage(Intents.ACTION_LOCAL_PLAY_END);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.videoplay);
		initData();
		initHeadListener();
		initView();
		// Must be created before mediaStart, which posts a start success or failure through
		// mHandler. It is built on the UI thread, so its messages run there.
		mHandler = new ProcessHandler(this);
		// initDevice must run before mediaStart; without a player, mediaStart starts nothing.
		initDevice();
		mediaStart();
	}
	
	
	@Override
	protected void onPause() {
		mediaStop();
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		// The static references are cleared so they do not hold this activity after it is
		// destroyed.
		mGLView.onPause();//停止渲染
		mGLView = null;
		mHandler = null;
		localPlaySeekbar = null;
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {			
		// Registration is what delivers viewUpdate and ViewInfoUpdate to this activity.
		mDataUpdater.registerObserver(this);
		isClose = false;
		// A new pair of threads starts on every start. The pair from the previous start ends
		// because onStop set isClose to true.
		new Thread(new RefreshPlaySeekbarRunnable()).start();
		new Thread(new ResetPlayDataRunnable()).start();
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		// Setting isClose first makes both threads leave their loops after their current sleep.
		isClose = true;
		mDataUpdater.unRegisterObserver(this);
		mediaStop();
		super.onStop();
	}

	@Override
	public void viewUpdate(int handle, int channel) {
		// handle and channel are not used; every update draws one frame, since 0,0 passes
		// startRender's -1 check.
		startRender(0, 0);
	}
	
}
