/*
 * Gives local file playback a small front. Every call goes straight to the one shared MobileAPI
 * instance, so all SCMediaPlayer objects drive the same native player. Results are passed back
 * unchanged from the native calls.
 */
package com.dallatia.rxcam.media;

import com.dallatia.rxcam.MobileAPI;
import com.dallatia.rxcam.network.DataReceiverInterface;

/**
 * Plays a recorded file on this phone through the native local player. Times are in
 * microseconds.
 */
public class SCMediaPlayer {
	private final MobileAPI mobileApi = MobileAPI.getInstance();

	public void setDataUpdater(DataReceiverInterface updater) {
		mobileApi.setDataUpdater(updater);
	}

	/**
	 * Returns a positive value when the file opened and playback started.
	 */
	public int localStart(String path) {
		return mobileApi.localStart(path);
	}

	public int localStop() {
		// audioStop runs before localStop, so the sound path is shut before the native player
		// closes the file.
		mobileApi.audioStop();
		return mobileApi.localStop();
	}

	public int localPlayPause() {
		return mobileApi.localPause();
	}

	public int localPlayResume() {
		return mobileApi.localResume();
	}

	public int localPlayStep() {
		return mobileApi.localStep();
	}

	/**
	 * A negative speed n plays at 1/|n|, a positive one at n times.
	 */
	public int localPlayFF(int speed) {
		return mobileApi.localPlayFF(speed);
	}

	/**
	 * 0 turns the sound on and 1 mutes it.
	 */
	public void localPlayMute(int mute) {
		mobileApi.localPlayMute(mute);
	}

	public int localSeek(long time) {
		// time uses the same microsecond scale as getLocalTime and the values that getLocalRange
		// fills in.
		return mobileApi.localSeek(time);
	}

	public long getLocalTime() {
		return mobileApi.getLocalTime();
	}

	/**
	 * Fills range[0] with the start and range[1] with the end of the file.
	 */
	public int getLocalRange(long[] range) {
		// range must hold at least two elements; the native result is returned as is.
		return mobileApi.getLocalRange(range);
	}
}
