/*
 * Holds pending relay stop tasks in one process-wide map keyed by ddnsid. All methods lock on the
 * manager, so tasks can be checked, added and cancelled from any thread. Removing or clearing also
 * cancels, so a task forgotten here no longer runs on its timer.
 */
package com.dallatia.rxcam.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps at most one relay stop task per ddnsid.
 */
public class TimerTaskManager {
	private static TimerTaskManager instance = null;

	private final Map<String, RalayStopTimerTask> tasks = new HashMap<String, RalayStopTimerTask>();

	public static synchronized TimerTaskManager getInstance() {
		if (instance == null) {
			instance = new TimerTaskManager();
		}
		return instance;
	}

	public synchronized boolean isTimerTaskExist(String ddnsid) {
		return tasks.containsKey(ddnsid);
	}

	public synchronized void insertTimerTask(RalayStopTimerTask task) {
		// A second task for the same ddnsid is ignored: the first stays, and the new one is
		// neither stored nor cancelled.
		if (!tasks.containsKey(task.getDdnsid())) {
			tasks.put(task.getDdnsid(), task);
		}
	}

	/**
	 * Cancels the task and forgets it.
	 */
	public synchronized void removeTimerTask(String ddnsid) {
		RalayStopTimerTask task = tasks.remove(ddnsid);
		if (task != null) {
			task.cancel();
		}
	}

	public synchronized void clearTimerTask() {
		// Every stored task is cancelled before the map is emptied.
		for (RalayStopTimerTask task : tasks.values()) {
			task.cancel();
		}
		tasks.clear();
	}
}
