/*
 * Turns DataObserver callbacks into messages on the playback screen's Handler. Non-playback
 * results are dropped, and frame notices become refresh messages that carry the device and
 * channel.
 */
package com.dallatia.rxcam.mediamanager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dallatia.rxcam.util.DataObserver;
import com.dallatia.rxcam.viewidget.Intents;

/**
 * Hands the native client's playback messages to the playback screen's handler.
 */
public class PlaybackVideoViewerManager implements DataObserver {
	private Handler mHandler;

	public PlaybackVideoViewerManager(Handler handler) {
		mHandler = handler;
	}

	/**
	 * A playback message is posted with the code as what, a Bundle of "dvrId" and "channel", and
	 * the value (the day mask of a month search) as arg1.
	 */
	@Override
	public void ViewInfoUpdate(int type, int msgType, int channel, int dvrId, int value) {
		// Live results and any other type are ignored here, so live and playback managers can both
		// be registered at once.
		if (type != Intents.PROCESS_PLAYBACK_RESULT) {
			return;
		}
		Message msg = mHandler.obtainMessage(msgType);
		Bundle data = new Bundle();
		data.putInt("dvrId", dvrId);
		data.putInt("channel", channel);
		msg.setData(data);
		// The value is set after the message is obtained, so arg2 stays 0.
		msg.arg1 = value;
		mHandler.sendMessage(msg);
	}

	@Override
	public void viewUpdate(int dvrId, int channel) {
		// Same form as the live manager's notice: arg1 = dvrId and arg2 = channel.
		mHandler.obtainMessage(Intents.ACTION_REFRESH_VIDEO_VIEW, dvrId, channel).sendToTarget();
	}
}
