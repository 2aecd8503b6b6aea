/*
 * Creates an OpenGL ES 2 surface whose renderer either clears the screen or asks SCDevice to draw
 * the frame of the device channel chosen by setRenderDevice. Rendering runs only when DrawFrame
 * requests it, and it runs on the GL thread. The fields set by the setters are therefore read at
 * draw time, not when they are set.
 */
package com.dallatia.rxcam.viewidget;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.dallatia.rxcam.network.SCDevice;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows the video of one device channel; the native renderer draws each frame. Frames are drawn
 * on request only, when DrawFrame is called.
 */
public class OpenGLSurfaceView extends GLSurfaceView {
	private int dvrId = 0;
	private int channel = 0;
	/**
	 * Starts true, so a new view shows a cleared surface until a caller turns drawing on.
	 */
	private boolean clearFlag = true;

	public OpenGLSurfaceView(Context context) {
		super(context);
		setEGLContextClientVersion(2);
		setRenderer(new Renderer() {
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				// Runs on the GL thread each time a surface is created, so the native GL setup is
				// redone after the surface is lost.
				SCDevice.getInstance().opengl2Init();
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
				gl.glViewport(0, 0, width, height);
			}

			@Override
			public void onDrawFrame(GL10 gl) {
				// While clearFlag is set, dvrId and channel are ignored, and only the color buffer
				// is wiped.
				if (clearFlag) {
					gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
				} else {
					SCDevice.getInstance().render(dvrId, channel);
				}
			}
		});
		// Must come after setRenderer. With RENDERMODE_WHEN_DIRTY, no frame is drawn until
		// requestRender is called.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	public void setRenderDevice(int dvrId, int channel) {
		this.dvrId = dvrId;
		this.channel = channel;
	}

	/**
	 * While set, each frame clears the view instead of drawing the stream.
	 */
	public void setClearFlag(boolean clearFlag) {
		this.clearFlag = clearFlag;
	}

	public void DrawFrame() {
		requestRender();
	}
}
