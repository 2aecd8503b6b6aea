/*
 * Extends HorizontalScrollView to keep a time bar in step with scrolling and to report when a
 * scroll has settled. onScrollChanged moves the TimeBarUtil start time, redraws the progress bar,
 * sends message 1002 and records the position. Once the finger has lifted, each offset query posts
 * the recorded position for a check 100 ms later. If the position has not changed by then, message
 * 1001 is sent. setRefresh(true) suppresses this for programmatic scrolls.
 */
package com.dallatia.rxcam.timebar;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import java.lang.ref.WeakReference;

public class TimeBarHorizontalScrollView extends HorizontalScrollView
{
	private static final String TAG = TimeBarHorizontalScrollView.class.getSimpleName();

	private ShowTimeProgressBar mShowTimeProgressBar;

	private Handler mHandler;

	private boolean isActionUp = false;

	private Handler localHandler;

	private TimeBarUtil mTimeBarUtil;

	private boolean isRefresh = false;

	private int mBeforePosX = -1;

	public TimeBarHorizontalScrollView(Context context)
	{
		super(context);
		init();
	}

	public TimeBarHorizontalScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public TimeBarHorizontalScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		// Records only whether the latest touch event was ACTION_UP. It returns false so normal
		// scrolling and flinging still happen.
		this.setOnTouchListener(new OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					isActionUp = true;
				}
				else
				{
					isActionUp = false;
				}
				return false;
			}
		});
		localHandler = new ProcessHandler(this);
	}

	/**
	 * A static nested class holds no reference to the outer view. The weak reference lets delayed
	 * messages drop silently once the view is gone.
	 */
	static class ProcessHandler extends Handler
	{
		WeakReference<TimeBarHorizontalScrollView> mWeakReference;

		public ProcessHandler(TimeBarHorizontalScrollView tbhsv)
		{
			mWeakReference = new WeakReference<TimeBarHorizontalScrollView>(tbhsv);
		}

		@Override
		public void handleMessage(Message msg)
		{
			TimeBarHorizontalScrollView tbhsv = mWeakReference.get();
			if (tbhsv == null)
				return;
			switch (msg.what)
			{
			case 0:
				Bundle bundle = msg.getData();
				tbhsv.sendMsgAfterStopScroll(bundle);
				break;

			default:
				break;
			}
		}
	}

	// Notifies the handler once the scroll position no longer changes
	private void sendMsgAfterStopScroll(Bundle bundle)
	{
		int currentPosX = bundle.getInt("posX");
		// For example, scrolling stops at 500 and a check for 500 is posted; 100 ms later the
		// position is still 500, so 1001 is sent. If the view had moved to 520, nothing happens
		// and a later check carries 520. A lift with no scroll at all also matches, because both
		// values are -1.
		if (mBeforePosX == currentPosX)
		{
			if (mHandler != null)
				mHandler.sendEmptyMessage(1001);
			isActionUp = false;
			mBeforePosX = -1;
		}
	}

	@Override
	protected int computeHorizontalScrollOffset()
	{
		// While refreshing, no check is posted. The flag is then cleared, so it covers only a
		// single offset query.
		if (!isRefresh && isActionUp)
		{
			Message msg = new Message();
			msg.what = 0;
			Bundle extras = new Bundle();
			extras.putInt("posX", mBeforePosX);
			msg.setData(extras);
			localHandler.sendMessageDelayed(msg, 100);
		}
		isRefresh = false;
		return super.computeHorizontalScrollOffset();
	}

	@Override
	public void fling(int velocityX)
	{
		super.fling(velocityX);
	}

	/**
	 * Must be called before the user scrolls, because onScrollChanged uses the progress bar and
	 * handler whenever a TimeBarUtil is set.
	 */
	public void init(ShowTimeProgressBar mShowTimeProgressBar, Handler mHandler, TimeBarUtil mTimeBarUtil)
	{
		this.mShowTimeProgressBar = mShowTimeProgressBar;
		this.mHandler = mHandler;
		this.mTimeBarUtil = mTimeBarUtil;
	}

	public boolean isRefresh()
	{
		return isRefresh;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		if (!isRefresh && mTimeBarUtil != null)
		{
			mTimeBarUtil.setStartCalendar(l);
			mShowTimeProgressBar.invalidate();
			mHandler.sendEmptyMessage(1002);
			mBeforePosX = l;
		}
	}

	public void setRefresh(boolean isRefresh)
	{
		this.isRefresh = isRefresh;
	}

	public void setmTimeBarUtil(TimeBarUtil mTimeBarUtil)
	{
		this.mTimeBarUtil = mTimeBarUtil;
	}

}
