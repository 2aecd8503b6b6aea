/*
 * Makes every scroll last DURATION ms, whatever duration the caller passes, so a pager that uses
 * this scroller turns each page at the same speed.
 */
package com.dallatia.rxcam.viewidget;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * A pager scroller whose page turn always takes the same time.
 */
public class FixedScroller extends Scroller {
	private static final int DURATION = 500;

	public FixedScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// The caller's duration argument is dropped here; only the positions and distances are
		// passed on.
		super.startScroll(startX, startY, dx, dy, DURATION);
	}
}
