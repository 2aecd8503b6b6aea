/*
 * Holds showViews windows taken from the shared DragGridViewAdapter and measures them into equal
 * grid cells. In full screen the fullView window gets the whole page and the others get zero size.
 * Touch handling chooses between a select, a double-tap toggle and a full-screen swipe. Selections
 * leave through OnDragMultiViewListener and mode changes through mHandler. setAdapter must come
 * before anything that reaches obtainView or addItems, and setmHandler before the first double
 * tap. fullView is relative to the page, while the adapter and liveMiniViewList are indexed
 * absolutely; getCurrPageIndex supplies the offset.
 */
package com.dallatia.rxcam.customwidget;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dallatia.rxcam.viewdata.DragGridViewAdapter;
import com.dallatia.rxcam.viewdata.LiveMiniView;
import com.dallatia.rxcam.viewidget.Intents;
import com.dallatia.rxcam.viewidget.VideoViewerLayout;

import java.util.List;

/**
 * One pager page: showViews windows in a grid (4 as 2x2, 6 as 3x2, 8 as 4x2, 9 as 3x3, 16 as
 * 4x4). Page pageIndex shows the adapter's windows pageIndex*showViews onwards.
 * A tap selects a window and a double tap toggles it full screen, sending handler message
 * ACTION_RESET_ALL_VIDEO_WINDOWS_FULLSCREEN or _NORMALSCREEN (back) so the other pages follow.
 * In full screen a horizontal swipe shows the next or previous window; past the page's first or
 * last window the pager turns.
 */
public class MultiViewLayout extends ViewGroup {
	/**
	 * True while one window fills the page.
	 */
	public boolean isScaledToFull;
	/**
	 * 1 while the page is settled. A full-screen swipe past the page's edge sets 2 (forwards) or 0
	 * (backwards) before the pager turns.
	 */
	public int mNextView = 1;
	/**
	 * True while a full-screen swipe on this page is followed, so the pager keeps out of it.
	 */
	public boolean isOnTouch;

	private final int pageIndex;
	/**
	 * Windows per page; resizeDragItem changes it, which also moves this page's first absolute
	 * index.
	 */
	private int showViews;
	private final List<LiveMiniView> liveMiniViewList;
	private final LinearLayout cloudLayout;
	private DragGridViewAdapter mAdapter;
	private OnDragMultiViewListener mListener;
	private Handler mHandler;
	private boolean isViewPageScrolling;
	/**
	 * Page-relative index of the window shown in full screen.
	 */
	private int fullView;
	private float downX;
	/**
	 * The window and time of the previous down, used to detect a double tap; -1 means none is
	 * pending.
	 */
	private int lastDownView = -1;
	private long lastDownTime;

	public MultiViewLayout(Context context, int pageIndex, int showViews, List<LiveMiniView> liveMiniViewList,
			LinearLayout cloudLayout) {
		super(context);
		this.pageIndex = pageIndex;
		this.showViews = showViews;
		this.liveMiniViewList = liveMiniViewList;
		this.cloudLayout = cloudLayout;
	}

	public void setAdapter(DragGridViewAdapter adapter) {
		mAdapter = adapter;
		addItems();
	}

	public void setOnDragMultiViewListener(OnDragMultiViewListener l) {
		mListener = l;
	}

	public void setmHandler(Handler handler) {
		mHandler = handler;
	}

	/**
	 * While the pager scrolls, taps are ignored.
	 */
	public void setViewPageScrolling(boolean isScrolling) {
		isViewPageScrolling = isScrolling;
	}

	/**
	 * Index of the page's first window in the adapter and in the mini view list.
	 */
	public int getCurrPageIndex() {
		// Worked: page 2 with 4 windows starts at 8, so it shows windows 8 to 11.
		return pageIndex * showViews;
	}

	/**
	 * index is absolute, as in the adapter.
	 */
	public VideoViewerLayout obtainView(int index) {
		return (VideoViewerLayout) mAdapter.getItem(index);
	}

	/**
	 * view is page-relative.
	 */
	public boolean isUseVideoView(int view) {
		return liveMiniViewList.get(getCurrPageIndex() + view).isUsed();
	}

	public boolean isScaledToFull() {
		return isScaledToFull;
	}

	/**
	 * Lays the page out anew with modeViews windows.
	 */
	public void resizeDragItem(int modeViews) {
		showViews = modeViews;
		// Reset because the old index may not exist in the new layout: window 8 of a 9-window page
		// has no place on a 4-window page.
		fullView = 0;
		// The children are rebuilt from the adapter for the new count and the new page offset.
		addItems();
		requestLayout();
	}

	/**
	 * Full-screen layout; isKeepView false shows the page's first window.
	 */
	public void resizeDragItemByFullScreen(boolean isKeepView) {
		if (!isKeepView) {
			// The arrows are hidden before fullView is overwritten, because afterwards the old
			// window's index is lost.
			obtainView(getCurrPageIndex() + fullView).hidePTZArrowTool();
			fullView = 0;
		}
		requestLayout();
	}

	public void resizeDragItemByNormalScreen() {
		obtainView(getCurrPageIndex() + fullView).hidePTZArrowTool();
		requestLayout();
	}

	/**
	 * Selects a page-relative window, as a tap on it does.
	 */
	public void videoViewClick(int view) {
		if (mListener != null) {
			mListener.itemPositionClick(view);
		}
	}

	/**
	 * Shows a page-relative window in full screen, with the PTZ arrows while the PTZ panel is open
	 * and the window plays.
	 */
	public void setViewPagerCurrentItem(int view) {
		// Hides the arrows on the current full-screen window first, so at most one window shows
		// them.
		obtainView(getCurrPageIndex() + fullView).hidePTZArrowTool();
		fullView = view;
		// changeScreen sets isScaledToFull before calling here, so arrows appear only in full
		// screen and never in the grid.
		if (isScaledToFull && cloudLayout.getVisibility() == View.VISIBLE && isUseVideoView(view)) {
			obtainView(getCurrPageIndex() + view).showPTZArrowTool();
		}
		requestLayout();
	}

	private void addItems() {
		// Cleared first so the page holds only the windows for the current count and page.
		removeAllViews();
		for (int j = 0; j < showViews; j++) {
			addView((View) mAdapter.getItem(getCurrPageIndex() + j));
		}
	}

	private int columns() {
		// 4 windows give 2 columns, 6 and 9 give 3, and every other count gives 4; with 8 that is
		// 4x2, with 16 it is 4x4.
		return (showViews == 4) ? 2 : (showViews == 6 || showViews == 9) ? 3 : 4;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		int columns = columns();
		// Rows round up: 6 windows over 3 columns give 2 rows, and 9 give 3.
		int rows = (getChildCount() + columns - 1) / columns;
		for (int i = 0; i < getChildCount(); i++) {
			int w = width / columns;
			// Worked: a 1080x720 page with 6 windows gives cells of 360x360.
			int h = height / Math.max(rows, 1);
			if (isScaledToFull) {
				// The other windows are measured 0x0 rather than removed, so they stay attached
				// and viewAt skips them by their zero width.
				w = (i == fullView) ? width : 0;
				h = (i == fullView) ? height : 0;
			}
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int columns = columns();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Cells are placed by index: window 4 in 3 columns goes to column 1 of row 1.
			int left = isScaledToFull ? 0 : (i % columns) * child.getMeasuredWidth();
			int top = isScaledToFull ? 0 : (i / columns) * child.getMeasuredHeight();
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			int view = viewAt(ev.getX(), ev.getY());
			// Returning false on a gap, or while the pager moves, leaves the whole gesture to the
			// parent.
			if (view < 0 || isViewPageScrolling) {
				return false;
			}
			downX = ev.getX();
			// Only a down in full screen starts a swipe.
			isOnTouch = isScaledToFull;
			// Every down selects, so the first tap of a double tap already selects its window.
			videoViewClick(view);
			// Both downs must hit the same window within the system double-tap timeout;
			// lastDownView resets, so a third tap starts a new pair.
			if (view == lastDownView && ev.getEventTime() - lastDownTime < ViewConfiguration.getDoubleTapTimeout()) {
				lastDownView = -1;
				changeScreen(view);
			} else {
				lastDownView = view;
				lastDownTime = ev.getEventTime();
			}
			return true;
		case MotionEvent.ACTION_UP:
			float dx = ev.getX() - downX;
			// A swipe must cover more than a quarter of the page width, so at least 271 px on a
			// 1080 px page; a swipe to the left (dx < 0) goes to the next window.
			if (isOnTouch && Math.abs(dx) > getWidth() / 4) {
				moveView(dx < 0);
			}
			isOnTouch = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			isOnTouch = false;
			return true;
		default:
			return true;
		}
	}

	/**
	 * Page-relative index of the window at x, y, or -1.
	 */
	private int viewAt(float x, float y) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getWidth() > 0 && x >= child.getLeft() && x < child.getRight() && y >= child.getTop()
					&& y < child.getBottom()) {
				return i;
			}
		}
		return -1;
	}

	private void changeScreen(int view) {
		// Flipped first, because setViewPagerCurrentItem reads it to decide on the arrows.
		isScaledToFull = !isScaledToFull;
		if (isScaledToFull) {
			setViewPagerCurrentItem(view);
			mHandler.sendEmptyMessage(Intents.ACTION_RESET_ALL_VIDEO_WINDOWS_FULLSCREEN);
		} else {
			resizeDragItemByNormalScreen();
			mHandler.sendEmptyMessage(Intents.ACTION_RESET_ALL_VIDEO_WINDOWS_NORMALSCREEN);
		}
	}

	private void moveView(boolean isNext) {
		int view = fullView + (isNext ? 1 : -1);
		// Within the page, the neighbouring window is selected and shown without turning the
		// pager.
		if (view >= 0 && view < showViews) {
			videoViewClick(view);
			setViewPagerCurrentItem(view);
			return;
		}

		// The parent must be the ViewPager, or this cast throws.
		ViewPager pager = (ViewPager) getParent();
		int page = pageIndex + (isNext ? 1 : -1);
		// On the first or the last page the swipe does nothing.
		if (page >= 0 && page < pager.getAdapter().getCount()) {
			// Set before setCurrentItem so the value is already in place when the page change is
			// handled.
			mNextView = isNext ? 2 : 0;
			pager.setCurrentItem(page);
		}
	}

	/**
	 * Receives the selections; positions are page-relative.
	 */
	public interface OnDragMultiViewListener {
		void itemPositionClick(int oPosition);

		void itemsCountChange(int count);
	}
}
