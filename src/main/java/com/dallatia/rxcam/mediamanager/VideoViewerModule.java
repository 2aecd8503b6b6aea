/*
 * Builds 36 split-screen video layouts once and keeps them for the life of the process. They are
 * created in the constructor, using the Context from the first getInstance call; Context arguments
 * passed to later calls are ignored.
 */
package com.dallatia.rxcam.mediamanager;

import android.content.Context;

import com.dallatia.rxcam.viewidget.VideoViewerLayout;

/**
 * 分屏显示对象管理类
 *
 */
public class VideoViewerModule
{
	private final int			MAX_VIDEO_COUNTS	= 36;

	private VideoViewerLayout[]	videoViewerLayouts	= new VideoViewerLayout[MAX_VIDEO_COUNTS];

	private static VideoViewerModule videoViewerManager = null;

	private Context context = null;

	public static synchronized VideoViewerModule getInstance(Context context)
	{
		if (videoViewerManager == null)
			videoViewerManager = new VideoViewerModule(context);
		return videoViewerManager;
	}

	private VideoViewerModule(Context context)
	{
		this.context = context;
		initVideoViews();
	}

	public VideoViewerLayout[] getVideoViewsLayout()
	{
		return videoViewerLayouts;
	}

	public void initVideoViews()
	{
		// Writes slot index i as the GL surface number and as the live button's tag, so a click
		// handler can use the tag to find its slot.
		for (int i = 0; i < MAX_VIDEO_COUNTS; i++)
		{
			videoViewerLayouts[i] = new VideoViewerLayout(context);
			videoViewerLayouts[i].getVideoViewer().setGLSurfaceViewNum(i);
			videoViewerLayouts[i].getVideoViewer().getmLivePlusImageBtn().setTag(i);
		}
	}
}
