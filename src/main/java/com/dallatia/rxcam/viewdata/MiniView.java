/*
 * Holds one window's device, channel and state flags through getters and setters. A new object
 * starts with dvrId 0, no device name, viewAnchorPoint 0 and every flag false.
 */
package com.dallatia.rxcam.viewdata;

/**
 * State of one video window: the device and channel it shows and what it is doing.
 */
public class MiniView {
	/**
	 * Starts at -1, outside the channel numbers, until setChannel is called.
	 */
	private int channel = -1;
	private String deviceName;
	private int dvrId;
	private int viewAnchorPoint;
	private boolean used;
	private boolean played;
	private boolean stop;
	private boolean loading;
	private boolean recording;

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public int getDvrId() {
		return dvrId;
	}

	public void setDvrId(int dvrId) {
		this.dvrId = dvrId;
	}

	public int getViewAnchorPoint() {
		return viewAnchorPoint;
	}

	public void setViewAnchorPoint(int viewAnchorPoint) {
		this.viewAnchorPoint = viewAnchorPoint;
	}

	public boolean isUsed() {
		return used;
	}

	public void setUsed(boolean used) {
		this.used = used;
	}

	public boolean isPlayed() {
		return played;
	}

	public void setPlayed(boolean played) {
		this.played = played;
	}

	public boolean isStop() {
		return stop;
	}

	public void setStop(boolean stop) {
		this.stop = stop;
	}

	public boolean isLoading() {
		return loading;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	public boolean isRecording() {
		return recording;
	}

	public void setRecording(boolean recording) {
		this.recording = recording;
	}
}
