package com.dallatia.rxcam.mediamanager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dallatia.rxcam.util.DataObserver;

/**
 * Passes the live-stream messages of the native client to the live screen's handler: the
 * message code as what, with a Bundle of "dvrId" and "channel" and arg1 = the value. A new frame
 * becomes message 109 with arg1 = dvrId and arg2 = channel.
 */
public class LiveVideoViewerManager implements DataObserver {
	/**
	 * Type of the messages about live streams.
	 */
	private static final int TYPE_LIVE = 1;

	private final Handler mHandler;

	public LiveVideoViewerManager(Handler handler) {
		mHandler = handler;
	}

	@Override
	public void ViewInfoUpdate(int type, int msgType, int channel, int dvrId, int value) {
		if (type != TYPE_LIVE) {
			return;
		}
		Message msg = mHandler.obtainMessage(msgType, value, 0);
		Bundle bundle = new Bundle();
		bundle.putInt("dvrId", dvrId);
		bundle.putInt("channel", channel);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	@Override
	public void viewUpdate(int dvrId, int channel) {
		mHandler.obtainMessage(109, dvrId, channel).sendToTarget();
	}
}
