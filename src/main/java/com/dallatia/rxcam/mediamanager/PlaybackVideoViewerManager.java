package com.dallatia.rxcam.mediamanager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dallatia.rxcam.util.DataObserver;

/**
 * Hands the native client's playback messages to the playback screen's handler.
 */
public class PlaybackVideoViewerManager implements DataObserver {
	/** Message type of the playback stream and its searches. */
	private static final int TYPE_PLAYBACK = 2;
	/** Message that a new frame can be drawn. */
	private static final int REFRESH_VIDEO_VIEW = 109;

	private Handler mHandler;

	public PlaybackVideoViewerManager(Handler handler) {
		mHandler = handler;
	}

	/**
	 * A playback message is posted with the code as what, a Bundle of "dvrId" and "channel", and
	 * the value (the day mask of a month search) as arg1.
	 */
	@Override
	public void ViewInfoUpdate(int type, int windowID, int streamID, int param1, int param2) {
		if (type != TYPE_PLAYBACK) {
			return;
		}
		Message msg = mHandler.obtainMessage(windowID);
		Bundle data = new Bundle();
		data.putInt("dvrId", param1);
		data.putInt("channel", streamID);
		msg.setData(data);
		msg.arg1 = param2;
		mHandler.sendMessage(msg);
	}

	@Override
	public void viewUpdate(int windowID, int streamID) {
		mHandler.obtainMessage(REFRESH_VIDEO_VIEW, windowID, streamID).sendToTarget();
	}
}
