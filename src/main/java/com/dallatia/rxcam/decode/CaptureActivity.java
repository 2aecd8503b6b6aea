/*
 * onResume opens the camera when the surface already exists, and otherwise waits for
 * surfaceCreated to open it; onPause always closes it. Each preview frame is decoded on the
 * preview callback. A frame with no code throws ReaderException, and the activity simply waits for
 * the next frame. On the first success the camera is closed before the result is set, so no
 * further frames arrive.
 */
package com.dallatia.rxcam.decode;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Shows the camera preview and decodes each preview frame (NV21, whose first width x height bytes
 * are the grey image) as a QR code. The first code read is returned as RESULT_OK with extra
 * decode_content. The camera is opened once the preview surface exists and released on pause.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private SurfaceView previewView;
	/**
	 * Tracks whether the surface exists across pause and resume, since the surface can outlive a
	 * pause.
	 */
	private boolean hasSurface = false;
	private Camera camera;
	private final QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		previewView = new SurfaceView(this);
		setContentView(previewView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (hasSurface) {
			openCamera(previewView.getHolder());
		} else {
			previewView.getHolder().addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		closeCamera();
		super.onPause();
	}

	private void openCamera(SurfaceHolder holder) {
		// Stops a second open when both onResume and surfaceCreated reach this.
		if (camera != null) {
			return;
		}
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			// No camera, or another app holds it.
			e.printStackTrace();
			finish();
			return;
		}
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	private void closeCamera() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// A frame that was already queued when closeCamera ran finds camera null and is dropped.
		if (camera == null || data == null) {
			return;
		}
		Camera.Size size = cam.getParameters().getPreviewSize();
		// The crop is the whole frame, offset 0,0 at full width and height, and is not mirrored.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
				size.width, size.height, false);
		Result result;
		try {
			result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// No code in this frame; wait for the next one.
			return;
		} finally {
			// Runs after every attempt, whether a code was found or not, because one reader serves
			// every frame.
			reader.reset();
		}
		closeCamera();
		setResult(RESULT_OK, new Intent().putExtra("decode_content", result.getText()));
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			openCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so the next onResume waits for a new surface instead of using the old holder.
		hasSurface = false;
	}
}
