/*
 * Plain public fields; channel c is allowed when (mask >> c) & 1 equals 1.
 */
package com.dallatia.rxcam.network;

/**
 * Rights of the logged-in account, filled by the native getUserRight. The channel masks hold one
 * bit per channel, bit 0 for channel 0.
 */
public class UserRightParam {
	public int UserPreview;
	public long PreviewChannel;
	public long PtzControlChannel;
}
