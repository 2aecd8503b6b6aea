/*
 * Draws a dark strip the width of the whole time bar and marks each recorded segment on its lower
 * half. init picks the segments for one device, channel and the bar's day from the search results,
 * and onDraw maps their second counts to x through the shared TimeBarUtil. setmTimeBarUtil must be
 * called before init, and setHasVideoTime(true) before anything but the background is drawn.
 */
package com.dallatia.rxcam.timebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The whole day's bar, inside the time bar's scroll view, with the recorded segments of the
 * played channel drawn in the colour of their type.
 */
public class CalendarProgressBar extends View {
	private TimeBarUtil mTimeBarUtil;
	private boolean hasVideoTime = false;
	private List<VideoHourOfDayInfo> segments = new ArrayList<VideoHourOfDayInfo>();
	private Paint paint = new Paint();

	public CalendarProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setmTimeBarUtil(TimeBarUtil timeBarUtil) {
		mTimeBarUtil = timeBarUtil;
	}

	public void setHasVideoTime(boolean hasVideoTime) {
		this.hasVideoTime = hasVideoTime;
	}

	/**
	 * Takes the segments of the bar's day for the channel from the list, a copy that the caller
	 * took on the UI thread. Runs off the UI thread; the caller redraws afterwards.
	 */
	public void init(int dvrId, int channel, List<VideoOneDayInfo> list) {
		// The day shown is the bar's start time, so setStartDate must have run on the TimeBarUtil
		// first.
		Calendar day = mTimeBarUtil.getStartTime();
		List<VideoHourOfDayInfo> found = new ArrayList<VideoHourOfDayInfo>();
		for (VideoOneDayInfo info : list) {
			// Calendar counts months from 0, so March is 2 there and is matched against a stored
			// month of 3.
			if (info.getDvrId() == dvrId && info.getChannel() == channel
					&& info.getYear() == day.get(Calendar.YEAR)
					&& info.getMonth() == day.get(Calendar.MONTH) + 1
					&& info.getDay() == day.get(Calendar.DAY_OF_MONTH)) {
				found.addAll(info.getVideoHourOfDayInfoList());
			}
		}
		// The new list replaces the old one in a single assignment, so onDraw sees either the old
		// list or the new one, never one half-filled.
		segments = found;
	}

	/** The colour of a segment type: 1 plain recording, any other an alarm recording. */
	private static int typeColor(int type) {
		return type == 1 ? Color.rgb(0x3C, 0xB3, 0x71) : Color.rgb(0xE0, 0x50, 0x6A);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.DKGRAY);
		// Without video time, or before a TimeBarUtil is set, only the grey background is drawn.
		if (!hasVideoTime || mTimeBarUtil == null) {
			return;
		}
		// Segments take the lower half of the view, from its middle down to the bottom.
		float top = getHeight() / 2f;
		for (VideoHourOfDayInfo segment : segments) {
			paint.setColor(typeColor(segment.getType()));
			// For example, with a 1080 px screen at zoom 0, a segment from 3600 to 3660 s runs
			// from x = 4140 to x = 4200.
			canvas.drawRect(mTimeBarUtil.getPosition(segment.getStartSeconds()), top,
					mTimeBarUtil.getPosition(segment.getEndSeconds()), getHeight(), paint);
		}
	}
}
