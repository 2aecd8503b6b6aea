/*
 * Subclasses supply run; the ddnsid is fixed when the task is created and serves as
 * TimerTaskManager's key.
 */
package com.dallatia.rxcam.util;

import java.util.TimerTask;

/**
 * A timer task that stops the relay connection of one DDNS device.
 */
public abstract class RalayStopTimerTask extends TimerTask {
	private final String ddnsid;

	public RalayStopTimerTask(String ddnsid) {
		this.ddnsid = ddnsid;
	}

	public String getDdnsid() {
		return ddnsid;
	}
}
