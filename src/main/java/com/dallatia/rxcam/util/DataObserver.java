/*
 * Callbacks for status messages and new-frame notices of one device channel.
 */
package com.dallatia.rxcam.util;

/**
 * Gets the native client's messages from DataUpdater.
 */
public interface DataObserver {
	public void ViewInfoUpdate(int type, int msgType, int channel, int dvrId, int value);

	public void viewUpdate(int dvrId, int channel);
}
