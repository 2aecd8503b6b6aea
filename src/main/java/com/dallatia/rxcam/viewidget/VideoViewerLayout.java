/*
 * Wraps one VideoViewer in a FrameLayout together with a centered progress bar and four PTZ arrow
 * buttons. The layout's own background, showing through a 2 px padding, serves as the window's
 * border. showPTZArrowTool and hidePTZArrowTool switch the arrows and the video's drag listener on
 * and off together, and both use what was given earlier to setmHandler. Loading is shown by
 * pushVideoViewerProgress and ended by popVideoViewerProgress.
 */
package com.dallatia.rxcam.viewidget;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.MediaView;
import com.dallatia.rxcam.customwidget.RepeatingImageButton;

/**
 * One live window: the video, a loading progress, a border that marks the selected window and
 * the PTZ arrows shown on it in full screen. An arrow sends handler message ACTION_PTZ_ARROW_UP,
 * _DOWN, _LEFT or _RIGHT with arg1 = 1 when pressed and 0 when released.
 */
public class VideoViewerLayout extends FrameLayout {
	private final VideoViewer mVideoViewer;
	private final ProgressBar mProgressBar;
	private final View[] mArrows = new View[4];
	private Handler mHandler;
	/**
	 * Kept here and handed to the video only while the arrows are shown, so drags go nowhere in
	 * the normal view.
	 */
	private MediaView.DirectionChangeListener mDirectionListener;

	public VideoViewerLayout(Context context) {
		super(context);
		// The 2 px padding leaves a frame of background around the video, and setBgColor recolors
		// only that frame.
		setPadding(2, 2, 2, 2);
		setBgColor(true);
		mVideoViewer = new VideoViewer(context);
		addView(mVideoViewer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		mProgressBar = new ProgressBar(context);
		mProgressBar.setVisibility(View.GONE);
		addView(mProgressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		// The four arrays are indexed alike: 0 is up, 1 down, 2 left and 3 right. The index
		// becomes the offset from ACTION_PTZ_ARROW_UP, so this order must match the order of the
		// message codes.
		int[] gravity = { Gravity.TOP | Gravity.CENTER_HORIZONTAL, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
				Gravity.LEFT | Gravity.CENTER_VERTICAL, Gravity.RIGHT | Gravity.CENTER_VERTICAL };
		int[] image = { android.R.drawable.arrow_up_float, android.R.drawable.arrow_down_float,
				android.R.drawable.arrow_up_float, android.R.drawable.arrow_down_float };
		// Left and right reuse the up and down images turned 90 degrees counterclockwise: up
		// turned that way points left, and down points right.
		int[] rotation = { 0, 0, -90, -90 };
		RepeatingImageButton.RepeatListener listener = new RepeatingImageButton.RepeatListener() {
			@Override
			public void onRepeat(View v, boolean start) {
				// Until setmHandler is called, presses and releases are dropped.
				if (mHandler != null) {
					// The tag (0 to 3) is added to ACTION_PTZ_ARROW_UP, so the DOWN, LEFT and
					// RIGHT codes must follow UP by 1, 2 and 3. start is true while the button is
					// held, which sends arg1 = 1, and false on release, which sends 0.
					mHandler.obtainMessage(Intents.ACTION_PTZ_ARROW_UP + (Integer) v.getTag(), start ? 1 : 0, 0).sendToTarget();
				}
			}
		};
		for (int i = 0; i < 4; i++) {
			RepeatingImageButton arrow = new RepeatingImageButton(context, null);
			arrow.setImageResource(image[i]);
			arrow.setRotation(rotation[i]);
			// The index stored here is what onRepeat reads back to pick the direction.
			arrow.setTag(i);
			arrow.setRepeatListener(listener);
			arrow.setVisibility(View.GONE);
			addView(arrow, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, gravity[i]));
			mArrows[i] = arrow;
		}
	}

	/**
	 * The arrows post to handler; a drag on the video goes to listener while the arrows are shown.
	 */
	public void setmHandler(Handler handler, MediaView.DirectionChangeListener listener) {
		mHandler = handler;
		mDirectionListener = listener;
	}

	public VideoViewer getVideoViewer() {
		return mVideoViewer;
	}

	public void showPTZArrowTool() {
		for (View arrow : mArrows) {
			arrow.setVisibility(View.VISIBLE);
		}
		// The field is read at this moment, so setmHandler must be called before the arrows are
		// shown. Otherwise the video gets a null listener.
		mVideoViewer.setDirectionChangeListener(mDirectionListener);
	}

	public void hidePTZArrowTool() {
		for (View arrow : mArrows) {
			arrow.setVisibility(View.GONE);
		}
		// Drags on the video are ignored again once the arrows are hidden.
		mVideoViewer.setDirectionChangeListener(null);
	}

	/**
	 * Shows the loading progress in place of the "+" button.
	 */
	public void pushVideoViewerProgress() {
		mProgressBar.setVisibility(View.VISIBLE);
		mVideoViewer.getmLivePlusImageBtn().setVisibility(View.GONE);
	}

	/**
	 * Hides the loading progress. isClear empties the window that showed dvrId and channel,
	 * isShowPlusBtn brings back its "+" button; with both false the video stays.
	 */
	public void popVideoViewerProgress(int dvrId, int channel, boolean isClear, boolean isShowPlusBtn) {
		mProgressBar.setVisibility(View.GONE);
		if (isClear) {
			// Turns drawing off for the given channel and requests one frame, which wipes the last
			// image from the surface.
			mVideoViewer.setGLSurfaceView(dvrId, channel, false);
			mVideoViewer.drawFrame();
		}
		// The surface stays visible only when it was not cleared. For example, isClear false with
		// isShowPlusBtn false keeps the video and hides the "+". isClear true with isShowPlusBtn
		// true shows an empty window with its "+".
		mVideoViewer.showGLSurfaceView(isShowPlusBtn, !isClear);
	}

	/**
	 * true gives the plain border, false the border of the selected window.
	 */
	public void setBgColor(boolean isNormal) {
		setBackgroundColor(getResources().getColor(isNormal ? R.color.black : R.color.begonia_red));
	}

	/**
	 * A new frame of the window's stream is ready.
	 */
	public void videoViewerDraw() {
		mVideoViewer.drawFrame();
	}
}
