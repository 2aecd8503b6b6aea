/*
 * Stacks an OpenGLSurfaceView that fills the window and a centered "+" button inside a MediaView.
 * It passes the caller's choices through to them: which device channel to draw, whether to clear
 * instead, which of the two is visible, and when to request a frame. The surface starts hidden, so
 * an empty window shows only the button.
 */
package com.dallatia.rxcam.viewidget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.dallatia.rxcam.customwidget.MediaView;

/**
 * The video of one window: the surface the stream is drawn on, and the "+" button that an empty
 * window shows instead.
 */
public class VideoViewer extends MediaView {
	private final OpenGLSurfaceView mGLSurfaceView;
	private final ImageButton mLivePlusImageBtn;
	private int viewNum;

	public VideoViewer(Context context) {
		super(context);
		mGLSurfaceView = new OpenGLSurfaceView(context);
		// INVISIBLE rather than GONE keeps the surface in the layout at full size while it is
		// hidden.
		mGLSurfaceView.setVisibility(View.INVISIBLE);
		addView(mGLSurfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		mLivePlusImageBtn = new ImageButton(context);
		mLivePlusImageBtn.setImageResource(android.R.drawable.ic_input_add);
		addView(mLivePlusImageBtn, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	/**
	 * The window's number, 0 to 35.
	 */
	public void setGLSurfaceViewNum(int num) {
		viewNum = num;
	}

	public ImageButton getmLivePlusImageBtn() {
		return mLivePlusImageBtn;
	}

	public void showGLSurfaceView(boolean isShowPlusBtn, boolean isShowSurface) {
		mLivePlusImageBtn.setVisibility(isShowPlusBtn ? View.VISIBLE : View.GONE);
		// A hidden surface goes back to INVISIBLE, the same state the constructor gives it, while
		// the button uses GONE.
		mGLSurfaceView.setVisibility(isShowSurface ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Points the surface at a device channel. isDraw false clears it instead.
	 */
	public void setGLSurfaceView(int dvrId, int channel, boolean isDraw) {
		mGLSurfaceView.setRenderDevice(dvrId, channel);
		// The flag is the inverse of isDraw. With isDraw false, every later frame is a clear until
		// this is called again with true.
		mGLSurfaceView.setClearFlag(!isDraw);
	}

	public void drawFrame() {
		// Only requests a render; the draw itself happens later on the GL thread.
		mGLSurfaceView.DrawFrame();
	}
}
