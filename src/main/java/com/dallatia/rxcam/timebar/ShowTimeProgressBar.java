/*
 * Draws a scale around the selected time and a cursor fixed at the horizontal centre. onDraw reads
 * the selected time and zoom from the shared TimeBarUtil, chooses a tick step wide enough for the
 * current zoom, and places each tick by its distance in seconds from the selected time. Nothing is
 * drawn until setMTimeBarUtil is called.
 */
package com.dallatia.rxcam.timebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

/**
 * Drawn over the time bar: the time scale around the selected time and, in the middle, the
 * cursor with the selected time.
 */
public class ShowTimeProgressBar extends View {
	/** Scale steps in seconds; the first one at least MIN_STEP_DP apart is used. */
	private static final int[] STEPS = { 60, 300, 600, 1800, 3600, 7200, 14400 };
	/**
	 * Measured in dp and turned into pixels with the screen density, so ticks keep the same
	 * physical spacing on every screen.
	 */
	private static final int MIN_STEP_DP = 60;

	private TimeBarUtil mTimeBarUtil;
	private Paint paint = new Paint();

	public ShowTimeProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setTextSize(10 * getResources().getDisplayMetrics().density);
	}

	public void setMTimeBarUtil(TimeBarUtil timeBarUtil) {
		mTimeBarUtil = timeBarUtil;
	}

	private static String format(int seconds, boolean withSeconds) {
		if (withSeconds) {
			return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600,
					seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%02d:%02d", seconds / 3600, seconds / 60 % 60);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mTimeBarUtil == null) {
			return;
		}
		float oneSec = mTimeBarUtil.getOneSecWidth();
		// The selected time in whole seconds after the bar's start.
		int select = (int) ((mTimeBarUtil.getSelectTime().getTimeInMillis() - mTimeBarUtil
				.getStartTime().getTimeInMillis()) / 1000);
		float center = getWidth() / 2f;
		// If no step is wide enough, the widest step, 14400 s, is used.
		int step = STEPS[STEPS.length - 1];
		for (int s : STEPS) {
			// For example, with density 2 the gap must reach 120 px: at zoom 0 (1 px/s) 60 s gives
			// only 60 px, so 300 s is chosen; at zoom 4 (0.0625 px/s) 3600 s is the first that
			// gives 225 px.
			if (s * oneSec >= MIN_STEP_DP * getResources().getDisplayMetrics().density) {
				step = s;
				break;
			}
		}
		// The marks from the left edge to the right edge, within the day.
		paint.setColor(Color.WHITE);
		// Rounds down to a whole step so ticks fall on round times, for example select 3725, a
		// half-width of 540 px and 1 px/s: 3185 becomes 3000 with step 300.
		int first = Math.max(0, (int) (select - center / oneSec) / step * step);
		// Ticks stop at the right edge and at 86400, the midnight that ends the day.
		int last = Math.min(86400, (int) (select + center / oneSec));
		float textSize = paint.getTextSize();
		for (int t = first; t <= last; t += step) {
			// A tick t seconds away from the selection sits (t - select) * oneSec pixels from the
			// centre.
			float x = center + (t - select) * oneSec;
			canvas.drawLine(x, 0, x, textSize / 2, paint);
			canvas.drawText(format(t, false), x + 2, textSize * 1.5f, paint);
		}
		paint.setColor(Color.RED);
		canvas.drawLine(center, 0, center, getHeight(), paint);
		paint.setColor(Color.YELLOW);
		// The cursor label shows seconds too; the scale labels show only hours and minutes.
		canvas.drawText(format(select, true), center + 2, getHeight() / 2f - 2, paint);
	}
}
