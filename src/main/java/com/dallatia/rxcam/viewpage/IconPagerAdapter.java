/*
 * Lets IconPageIndicator ask a pager adapter for its page count and for an icon resource for each
 * page index.
 */
package com.dallatia.rxcam.viewpage;

/**
 * A pager adapter that gives an icon for each page.
 */
public interface IconPagerAdapter {
	int getIconResId(int index);

	int getCount();
}
