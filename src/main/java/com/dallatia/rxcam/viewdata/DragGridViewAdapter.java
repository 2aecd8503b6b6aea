/*
 * Serves the module's shared window layouts to a grid, one per position, and wires their buttons
 * to the current screen. The layouts belong to the VideoViewerModule singleton, so the same views
 * come back each time a screen builds this adapter.
 */
package com.dallatia.rxcam.viewdata;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dallatia.rxcam.customwidget.MediaView;
import com.dallatia.rxcam.mediamanager.VideoViewerModule;
import com.dallatia.rxcam.viewidget.VideoViewerLayout;

/**
 * The 36 live windows of VideoViewerModule, by absolute index. Each window's "+" button gets the
 * given touch listener and its PTZ arrows post to the given handler. context must be the
 * MediaView.DirectionChangeListener that drags on a window move.
 */
public class DragGridViewAdapter extends BaseAdapter {
	private final VideoViewerLayout[] videoViewerLayouts;

	public DragGridViewAdapter(Context context, View.OnTouchListener plusTouchListener, Handler handler) {
		// The array comes from the module singleton, so every adapter shares the same layouts.
		videoViewerLayouts = VideoViewerModule.getInstance(context).getVideoViewsLayout();
		for (VideoViewerLayout layout : videoViewerLayouts) {
			layout.getVideoViewer().getmLivePlusImageBtn().setOnTouchListener(plusTouchListener);
			// The cast throws ClassCastException if context does not implement the listener.
			layout.setmHandler(handler, (MediaView.DirectionChangeListener) context);
			// The windows outlive the screen that used them: none starts out selected.
			layout.setBgColor(true);
		}
	}

	@Override
	public int getCount() {
		return videoViewerLayouts.length;
	}

	@Override
	public Object getItem(int position) {
		return videoViewerLayouts[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored; the same layout is returned for a position every time.
		return videoViewerLayouts[position];
	}
}
