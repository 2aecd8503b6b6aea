/*
 * Forwards each press and release to a RepeatListener, then lets ImageButton handle the event as
 * usual, so clicks and pressed states still work. CANCEL counts as a release, so a held action
 * also stops when a parent takes over the gesture.
 */
package com.dallatia.rxcam.customwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/**
 * An image button that reports its press and its release to a RepeatListener, so an action can
 * run for as long as the button is held.
 */
public class RepeatingImageButton extends ImageButton {
	private RepeatListener mListener;

	public RepeatingImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRepeatListener(RepeatListener l) {
		mListener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without a listener the button behaves as a plain ImageButton.
		if (mListener != null) {
			int action = event.getActionMasked();
			if (action == MotionEvent.ACTION_DOWN) {
				mListener.onRepeat(this, true);
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				mListener.onRepeat(this, false);
			}
		}
		return super.onTouchEvent(event);
	}

	public interface RepeatListener {
		/**
		 * start is true when the button is pressed and false when it is released.
		 */
		void onRepeat(View v, boolean start);
	}
}
