/*
 * Turns DataObserver callbacks into Handler messages, so the live screen handles them on the
 * handler's thread instead of the thread that reported them.
 */
package com.dallatia.rxcam.mediamanager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dallatia.rxcam.util.DataObserver;
import com.dallatia.rxcam.viewidget.Intents;

/**
 * Passes the live-stream messages of the native client to the live screen's handler: the
 * message code as what, with a Bundle of "dvrId" and "channel" and arg1 = the value. A new frame
 * becomes message ACTION_REFRESH_VIDEO_VIEW with arg1 = dvrId and arg2 = channel.
 */
public class LiveVideoViewerManager implements DataObserver {
	private final Handler mHandler;

	public LiveVideoViewerManager(Handler handler) {
		mHandler = handler;
	}

	@Override
	public void ViewInfoUpdate(int type, int msgType, int channel, int dvrId, int value) {
		// Only live results pass; playback and other message types are left to their own
		// observers.
		if (type != Intents.PROCESS_LIVE_RESULT) {
			return;
		}
		// arg2 stays 0 because the device and channel travel in the Bundle.
		Message msg = mHandler.obtainMessage(msgType, value, 0);
		Bundle bundle = new Bundle();
		bundle.putInt("dvrId", dvrId);
		bundle.putInt("channel", channel);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	@Override
	public void viewUpdate(int dvrId, int channel) {
		// A frame notice carries only two ids, so they fit in arg1 and arg2 without a Bundle.
		mHandler.obtainMessage(Intents.ACTION_REFRESH_VIDEO_VIEW, dvrId, channel).sendToTarget();
	}
}
