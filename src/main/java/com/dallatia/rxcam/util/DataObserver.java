package com.dallatia.rxcam.util;

/**
 * Gets the native client's messages from DataUpdater.
 */
public interface DataObserver {
	public void ViewInfoUpdate(int type, int windowID, int streamID, int param1, int param2);

	public void viewUpdate(int windowID, int streamID);
}
