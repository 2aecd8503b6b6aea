/*
 * Keeps a row of icons, one for each page of the pager's IconPagerAdapter. The current page's icon
 * is selected and fully opaque, and the others are dimmed to 40%. The indicator registers itself
 * as the pager's page change listener and forwards every event to the listener given to
 * setOnPageChangeListener. Other code must therefore listen through this class, because setting a
 * listener on the pager would replace the indicator.
 */
package com.dallatia.rxcam.viewpage;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * One icon per page of the pager; the icon of the shown page is selected.
 */
public class IconPageIndicator extends LinearLayout implements PageIndicator, ViewPager.OnPageChangeListener {
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;

	public IconPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setViewPager(ViewPager view) {
		mViewPager = view;
		// Replaces any listener already on the pager, then builds the icons for the pager's
		// current adapter.
		view.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		// Every icon is rebuilt, so a change in the page count or in the icons is picked up.
		removeAllViews();
		// setViewPager must have run first, and the pager's adapter must implement
		// IconPagerAdapter, or the cast throws.
		IconPagerAdapter adapter = (IconPagerAdapter) mViewPager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			ImageView icon = new ImageView(getContext());
			icon.setImageResource(adapter.getIconResId(i));
			addView(icon);
		}
		setCurrentItem(mViewPager.getCurrentItem());
	}

	private void setCurrentItem(int item) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == item);
			// The selected state and the alpha are both set, so an icon without a selected-state
			// drawable still marks the current page by its opacity.
			getChildAt(i).setAlpha(i == item ? 1.0f : 0.4f);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// The icons update before the forwarded listener runs.
		setCurrentItem(position);
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}
}
