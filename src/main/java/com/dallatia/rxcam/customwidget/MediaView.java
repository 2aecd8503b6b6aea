/*
 * Records where a touch goes down, and nothing is sent during the drag. When the finger lifts
 * farther than the touch slop away, the drag angle is mapped to one of eight PTZ directions. The
 * listener's start and stop calls for that direction are then made back to back. A tap that stays
 * within the slop sends nothing.
 */
package com.dallatia.rxcam.customwidget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A video area that turns a drag into a PTZ direction while a DirectionChangeListener is set.
 * The direction is started and stopped at once: repeat 1, then 0.
 */
public class MediaView extends FrameLayout {
	private DirectionChangeListener mDirectionListener;
	/**
	 * Set on ACTION_DOWN and read on ACTION_UP.
	 */
	private float downX;
	private float downY;

	public MediaView(Context context) {
		super(context);
	}

	/**
	 * While a listener is set, the view takes the touches on it. null passes them on.
	 */
	public void setDirectionChangeListener(DirectionChangeListener l) {
		mDirectionListener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDirectionListener == null) {
			// Returning false lets the touch reach whatever lies behind.
			return false;
		}

		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			float dx = ev.getX() - downX;
			float dy = ev.getY() - downY;
			// The slop is a scaled pixel distance, so small jitter during a tap sends no move.
			if (Math.hypot(dx, dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				// Eighths of a turn from the right, clockwise because y grows downwards.
				int dir = ((int) Math.round(Math.atan2(dy, dx) / (Math.PI / 4)) + 8) % 8;
				sendDirection(dir, 1);
				sendDirection(dir, 0);
			}
		}
		// Returning true for every event while a listener is set keeps this view receiving the
		// gesture through to ACTION_UP.
		return true;
	}

	/**
	 * default covers 7, right-up.
	 */
	private void sendDirection(int dir, int repeat) {
		switch (dir) {
		case 0:
			mDirectionListener.dir_right(repeat);
			break;
		case 1:
			mDirectionListener.dir_right_down(repeat);
			break;
		case 2:
			mDirectionListener.dir_down(repeat);
			break;
		case 3:
			mDirectionListener.dir_left_down(repeat);
			break;
		case 4:
			mDirectionListener.dir_left(repeat);
			break;
		case 5:
			mDirectionListener.dir_left_up(repeat);
			break;
		case 6:
			mDirectionListener.dir_up(repeat);
			break;
		default:
			mDirectionListener.dir_right_up(repeat);
			break;
		}
	}

	/**
	 * PTZ moves; repeat 1 starts the move and 0 stops it.
	 */
	public interface DirectionChangeListener {
		void dir_up(int repeat);

		void dir_down(int repeat);

		void dir_left(int repeat);

		void dir_right(int repeat);

		void dir_left_up(int repeat);

		void dir_left_down(int repeat);

		void dir_right_up(int repeat);

		void dir_right_down(int repeat);
	}
}
