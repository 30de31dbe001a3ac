/*
 * Scans a QR code with the camera and hands its text back to the caller. onResume opens the camera
 * and registers this activity for preview frames, while the surface callbacks supply or drop the
 * holder, so startPreview runs from whichever of the two arrives last. Every frame goes to
 * onPreviewFrame, which reads the frame's luminance and tries a QR decode; the first success sets
 * RESULT_OK with the text and finishes. onPause undoes onResume in reverse order and resets the
 * torch flag along with the camera.
 */
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.app.cqcb.activity.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;

/**
 * 扫描二维码: shows the camera's preview and decodes its frames; the first code found goes back
 * as extra "result" with RESULT_OK. Cancel goes back without one; the light button turns the
 * torch on and off.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {
	/**
	 * Open only between onResume and onPause and null otherwise, which startPreview checks before
	 * using it.
	 */
	private Camera camera;
	/**
	 * Set while the preview surface exists; surfaceDestroyed clears it, so a later startPreview
	 * waits for a new surface.
	 */
	private SurfaceHolder holder;
	/**
	 * The torch state last written by the light button; each click flips it and then writes the
	 * matching flash mode.
	 */
	private boolean light;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
		findViewById(R.id.btn_cancel_scan).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		findViewById(R.id.btn_light_scan).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				light = !light;
				// The parameters are read, changed and written back as a whole, because changing
				// the returned object alone does not reach the camera.
				Camera.Parameters p = camera.getParameters();
				p.setFlashMode(light ? Camera.Parameters.FLASH_MODE_TORCH
						: Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(p);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The callback is set before the preview starts so that no frame is delivered without a
		// handler.
		camera = Camera.open();
		camera.setPreviewCallback(this);
		startPreview();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The callback is removed before stopping and releasing, so no frame arrives for a
		// released camera; nulling the field makes startPreview return early until the next
		// resume.
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;
		light = false;
	}

	/** Starts the preview once both the camera and the surface are there. */
	private void startPreview() {
		// Called from both onResume and surfaceCreated: the first of the two returns here, and the
		// second does the work.
		if (camera == null || holder == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		this.holder = holder;
		startPreview();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the reference is dropped; the camera itself is stopped and released in onPause.
		this.holder = null;
	}

	/**
	 * Decodes one preview frame (YUV, the camera's preview size); a frame without a code is
	 * skipped.
	 */
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The crop covers the whole frame (left 0, top 0, full width and height), so every part of
		// the preview is searched; false means no mirroring.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width,
				size.height, 0, 0, size.width, size.height, false);
		try {
			// HybridBinarizer turns luminance into black and white; decode throws a
			// ReaderException subclass when no code is found or it cannot be read, and that ends
			// the handling of this frame.
			Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
			setResult(RESULT_OK, new Intent().putExtra("result", result.getText()));
			finish();
		} catch (ReaderException e) {
			// 本帧没有二维码
		}
	}
}
