/*
 * Keys a list of segments by device, channel and date, so the time bar can pick the ones for the
 * day and channel it shows.
 */
package com.dallatia.rxcam.timebar;

import java.util.ArrayList;
import java.util.List;

/**
 * The recorded segments of one device channel on one day (month 1-based).
 */
public class VideoOneDayInfo {
	private int dvrId;
	private int channel;
	private int year;
	private int month;
	private int day;
	/**
	 * Returned live by its getter, so segments are added through getVideoHourOfDayInfoList.
	 */
	private List<VideoHourOfDayInfo> videoHourOfDayInfoList = new ArrayList<VideoHourOfDayInfo>();

	public VideoOneDayInfo(int dvrId, int channel, int year, int month, int day) {
		this.dvrId = dvrId;
		this.channel = channel;
		this.year = year;
		this.month = month;
		this.day = day;
	}

	public List<VideoHourOfDayInfo> getVideoHourOfDayInfoList() {
		return videoHourOfDayInfoList;
	}

	public int getDvrId() {
		return dvrId;
	}

	public int getChannel() {
		return channel;
	}

	public int getYear() {
		return year;
	}

	/**
	 * 1 to 12; CalendarProgressBar compares it with Calendar.MONTH + 1.
	 */
	public int getMonth() {
		return month;
	}

	public int getDay() {
		return day;
	}
}
