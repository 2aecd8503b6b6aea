/*
 * Declares how an indicator is wired to a ViewPager: it is attached with setViewPager, page change
 * listening goes through setOnPageChangeListener, and notifyDataSetChanged is called when the
 * pages change.
 */
package com.dallatia.rxcam.viewpage;

import android.support.v4.view.ViewPager;

/**
 * Shows which page of a pager is shown. It listens to the pager itself and passes the pager's
 * page changes on to the listener it is given.
 */
public interface PageIndicator {
	void setViewPager(ViewPager view);

	/**
	 * Use this instead of the pager's own listener slot, which the indicator occupies.
	 */
	void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

	/**
	 * Rebuilds the indicator after the pager's pages changed.
	 */
	void notifyDataSetChanged();
}
