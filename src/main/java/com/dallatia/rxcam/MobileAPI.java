/*
 * Bridges Java to native libraries that are loaded when the class initializes. One lazily created
 * instance exposes native calls for login, parameters, PTZ, live view, remote and local playback,
 * search and rendering. Static methods forward incoming status updates, render requests, stream
 * info and frames to one registered DataReceiverInterface, and forward raw audio to one shared
 * AudioPlayer. Both targets are static fields, so every caller shares them. The player exists only
 * after getInstance has run, and the stream-info and frame forwarders need setDataUpdater to have
 * been called first.
 */
package com.dallatia.rxcam;

import com.dallatia.rxcam.media.AudioPlayer;
import com.dallatia.rxcam.network.ChannelParam;
import com.dallatia.rxcam.network.DataReceiverInterface;
import com.dallatia.rxcam.network.DeviceProperty;
import com.dallatia.rxcam.network.SearchChannelObject;
import com.dallatia.rxcam.network.UserRightParam;

public class MobileAPI {

	/**
	 * Static, so the single receiver set through setDataUpdater is the target of every forwarding
	 * method; it stays null until that call.
	 */
	private static DataReceiverInterface dataUpdater = null;
	
	private static AudioPlayer audioPlayer = null;

	private static MobileAPI mobileApi = null;

	static {
		// Only a missing OsnClient library is caught and reported. If ffmpeg or RSIOSNet fails to
		// load, the UnsatisfiedLinkError escapes class initialization, and later uses of the class
		// fail as well.
		try {
			System.loadLibrary("OsnClient");
		} catch (UnsatisfiedLinkError e) {
			System.out.println("can't load OsnClient library");
		}
		System.loadLibrary("ffmpeg");
		System.loadLibrary("RSIOSNet");
	}

	private MobileAPI() {
		// Creates the shared player only if none exists, so an existing player is kept rather than
		// replaced.
		if (audioPlayer == null) {
			audioPlayer = new AudioPlayer();
		}
	}

	/**
	 * Lazily creates the single instance; synchronized so that two threads calling at once cannot
	 * each construct one.
	 */
	public synchronized static MobileAPI getInstance() {
		if (mobileApi == null) {
			mobileApi = new MobileAPI();
		}
		return mobileApi;
	}

	public void setDataUpdater(DataReceiverInterface dataUpdater) {
		MobileAPI.dataUpdater = dataUpdater;
	}

	public void audioStop() {
		if (audioPlayer != null)
			audioPlayer.stop();
	}

	public void audioDestroy() {
		if (audioPlayer != null)
			audioPlayer.destroy();
	}
	
	/**
	 * Destroys the audio player first, then the native state; neither static reference is cleared
	 * here.
	 */
	public void destroyAll() {
		audioDestroy();
		destroy();
	}

	/*
	 * audio play
	 */

	public static void write(byte[] audio, int code, int length) {
		// Audio that arrives before getInstance has created the player is dropped; initAudio below
		// behaves the same way.
		if (audioPlayer != null) {
			audioPlayer.write(audio);
		}
	}

	public static void initAudio(int channels, int sampleRate, int bits) {
		if (audioPlayer != null) {
			audioPlayer.init(channels, sampleRate, bits);
		}
	}

	/*
	 * data update
	 */
	private native void destroy();

	public native int init();

	public native static int cpuSupportNeon();

	public static void update(int type, int msgType, int channel, int dvrId, int value) {
		// Reads the static field once into a local, so a concurrent setDataUpdater(null) between
		// the check and the call cannot cause a NullPointerException; with no receiver the event
		// is dropped.
		DataReceiverInterface receiver = dataUpdater;
		if (receiver != null)
			receiver.update(type,msgType, channel, dvrId,value);
	}

	public static void requestRender(int dvrId, int channel) {
		DataReceiverInterface receiver = dataUpdater;
		if (receiver != null)
			receiver.viewUpdate(dvrId, channel);
	}

	/**
	 * Unlike update and requestRender, these four forwarders dereference dataUpdater directly, so
	 * calling them before setDataUpdater throws NullPointerException.
	 */
	public static void nativeVideoInfo(int windowID, int width, int height, int flags, int streamID) {
		dataUpdater.videoInit(windowID, width, height, flags, streamID);
	}

	public static void nativeAudioInfo(int windowID, int bits, int channels,
			int sampleRate, int reset) {
		dataUpdater.audioInit(windowID, bits, channels, sampleRate, reset);
	}
	public static void nativeVideoFrame(byte[] data, long pts, long dts, int number, int streamID) {
		dataUpdater.videoFrame(data, pts, dts, number, streamID);
	}	
	public static void nativeAudioFrame(byte[] data, int number, int streamID) {
		dataUpdater.audioFrame(data, number, streamID);
	}
	
	/* opengl */
	public native void render(int userID, int channel);

	public native void setFocusedView(int x, int y);

	public native void opengl2Init();

	public native void snapshotCapture();
	
	public native void releaseSnapshotCapture();

	/*
	 * login
	 */
	public native int initP2P(String uid);
	public native int login(String[] device, int userID, int loginType);

	public native int loginOut(int userID);

	public native int getDeviceProperty(int userID, DeviceProperty device);

	public native int isAdmin(int userID);

	public native int resetUserPassword(int userID, String newPwd);

	public native int getUserRight(int userID, UserRightParam userRightParam);

	/*
	 * param
	 */
	public native int getParam(int userID, int channel, ChannelParam param);

	public native int setParam(int userID, int channel, ChannelParam param);

	public native byte[] getChannelName(int userID);
	
	public native int getChannelNum(int userID);
	
	/*
	 * ptz
	 */
	public native int ptzControl(int userID, int channel, int command, int param1,
			int param2, int param3);
	
	/*
	 * live view
	 */
	public native int liveStart(int userID, int channel);

	public native int liveStop(int userID, int channel);

	public native int liveMute(int userID, int channel, int mute);

	public native int liveStartRecord(int userID, int channel, String filePath);

	public native int liveStopRecord(int userID, int channel);

	/*
	 * remote play
	 */
	
	public native int playStart(int userID, int channel, int year, int month, int day, int hour, int minute, int second, int endHour, int endMinute, int endSecond);
	
	public native int playPause(int userID, int channel);
	
	public native int playResume(int userID, int channel);
	
	public native int playStop(int userID, int channel);
	
	public native int playSeek(int userID, int channel, int year, int month, int day, int hour, int minute, int second, int endHour, int endMinute, int endSecond);
	
	public native void playMute(int userID, int channel, int mute);
	
	public native void playFF(int userID, int channel, int speed);
	
	public native int playRecordStart(int userID, int channel, String filePath);
	
	public native int playRecordStop(int userID, int channel);
	
	
	public native int searchMonth(int userID, int year, int month);

	public native int searchDay(int userID, int channel, int year, int month, int day, int deviceType);

	public native SearchChannelObject[] searchDayDetail(int userID, int channel);

	public native long getPlayTime(int userID, int channel);
	
	public native int snapshot(int userID, int channel, String path, int imageType);

	/*
	 * local playback
	 */
	public native int localStart(String fileName);

	public native int localStep();

	public native int localStop();

	public native int localPlayFF(int speed);

	public native int localPause();

	public native int localResume();

	public native int localSeek(long seekTime);

	public native void localPlayMute(int mute);

	public native long getLocalTime();

	public native int getLocalRange(long[] recordRange);

	/*
	 * signal mode
	 */
	public native void setNativeMediaMode(int mode);

}
