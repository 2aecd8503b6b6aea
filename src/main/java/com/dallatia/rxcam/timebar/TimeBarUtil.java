/*
 * Holds the time bar's day, zoom and screen width, and converts between seconds of the day,
 * positions on the bar and scroll offsets. setTimeBarWidth and setStartDate must be called before
 * positions or times are read, since both start empty. CalendarProgressBar and ShowTimeProgressBar
 * read the same object, so a change of zoom or selection reaches both on their next draw. The
 * Calendar getters return the live fields, not copies.
 */
package com.dallatia.rxcam.timebar;

import java.util.Calendar;

/**
 * The time bar's model. The bar covers one day from midnight; a scroll offset of 0 puts midnight
 * under the cursor in the middle of the screen, and each zoom type has its width per second.
 */
public class TimeBarUtil {
	/** Pixels per second of each zoom type; type 0 is the closest view. */
	private static final float[] ONE_SEC_WIDTHS = { 1f, 0.5f, 0.25f, 0.125f,
			0.0625f };
	/** The last second of the day, 23:59:59. */
	private static final int DAY_LAST_SECOND = 86399;

	private int useDay;
	private int type;
	private int screenWidth;
	/**
	 * firstTime and startTime get the same instant in setStartDate; stopCalendar lies 86399 s
	 * later; selectTime moves with scrolling.
	 */
	private Calendar firstTime = Calendar.getInstance();
	private Calendar startTime = Calendar.getInstance();
	private Calendar stopCalendar = Calendar.getInstance();
	private Calendar selectTime = Calendar.getInstance();

	/**
	 * @param useDay 1 keeps playback on the day the bar was opened with
	 * @param type zoom type, an index of ONE_SEC_WIDTHS
	 */
	public TimeBarUtil(int useDay, int type) {
		// Only useDay and type are set here; the width and dates stay empty until their setters
		// run.
		init(useDay, type);
	}

	public void init(int useDay, int type) {
		this.useDay = useDay;
		this.type = type;
	}

	/** The next closer zoom type, or the closest. */
	public int getPreviousType() {
		return type > 0 ? type - 1 : 0;
	}

	/** The next wider zoom type, or the widest. */
	public int getNextType() {
		return type < ONE_SEC_WIDTHS.length - 1 ? type + 1 : type;
	}

	public float getOneSecWidth() {
		return ONE_SEC_WIDTHS[type];
	}

	public int getUseDay() {
		return useDay;
	}

	/** Sets the visible width of the bar in pixels. */
	public void setTimeBarWidth(int width) {
		screenWidth = width;
	}

	/** The whole bar: the day plus half a screen on each side. */
	public int getmTimeBarWidth() {
		// For example, zoom 0 on a 1080 px screen gives 1080 + 86399 = 87479 px.
		return screenWidth + (int) (DAY_LAST_SECOND * getOneSecWidth());
	}

	/** The x of a second of the day on the whole bar. */
	float getPosition(int seconds) {
		// Half a screen comes first, so second 0 lies right under the cursor when the scroll
		// offset is 0; at zoom 1 on 1080 px, 7200 s lands at 540 + 3600 = 4140.
		return screenWidth / 2f + seconds * getOneSecWidth();
	}

	/** Starts the bar, and selects, at the given day's midnight. */
	public void setStartDate(Calendar calendar) {
		firstTime.setTimeInMillis(calendar.getTimeInMillis());
		// Only milliseconds are cleared; the hour, minute and second of the given calendar are
		// kept as the bar's start.
		firstTime.set(Calendar.MILLISECOND, 0);
		startTime.setTimeInMillis(firstTime.getTimeInMillis());
		// The long literal keeps 86399 * 1000 in long arithmetic.
		stopCalendar.setTimeInMillis(firstTime.getTimeInMillis()
				+ DAY_LAST_SECOND * 1000L);
		selectTime.setTimeInMillis(firstTime.getTimeInMillis());
	}

	/** Selects the time under the cursor at the scroll offset scrollX. */
	public void setStartCalendar(int scrollX) {
		// The offset in pixels becomes whole seconds, dropping fractions, for example scrollX 900
		// at zoom 2 (0.25 px/s) selects 3600 s, 01:00:00 after the start.
		selectTime.setTimeInMillis(firstTime.getTimeInMillis()
				+ (long) (scrollX / getOneSecWidth()) * 1000L);
	}

	public Calendar getSelectTime() {
		return selectTime;
	}

	public Calendar getFirstTime() {
		return firstTime;
	}

	public Calendar getStartTime() {
		return startTime;
	}

	public Calendar getStopCalendar() {
		return stopCalendar;
	}

	/** Seconds of the day, for example 01:02:03 gives 3723. */
	public static int getSeconds(int hour, int min, int sec) {
		return hour * 3600 + min * 60 + sec;
	}
}
