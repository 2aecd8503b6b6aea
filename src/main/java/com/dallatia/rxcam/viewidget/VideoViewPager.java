/*
 * Pager of multi-view video pages that stops taking over swipe gestures while the current page is
 * being touched or shows a single enlarged view.
 */
package com.dallatia.rxcam.viewidget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dallatia.rxcam.customwidget.MultiViewLayout;

import java.util.List;

public class VideoViewPager extends ViewPager {

    private static final String TAG = VideoViewPager.class.getSimpleName();

    /**
     * 管理page页面中view的list，用于处理手势冲突
     */
    private List<MultiViewLayout> pageViews;


    public VideoViewPager(Context context) {
        super(context);
    }

    public VideoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The list must be indexed like the pager's items, because getCurrentItem is used to look it
     * up.
     */
    public void initVideoPageView(List<MultiViewLayout> pageViews) {
        this.pageViews = pageViews;
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // Before the list is set, interception falls through to normal ViewPager behaviour.
        if(pageViews != null){
            MultiViewLayout curPageView = pageViews.get(getCurrentItem());
            // Returning false leaves the gesture with the page itself, so the pager does not
            // scroll.
            if(curPageView.isOnTouch || (curPageView.isScaledToFull && curPageView.mNextView == 1)){
                return false;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

}
