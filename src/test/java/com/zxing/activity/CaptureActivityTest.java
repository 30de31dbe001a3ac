/*
 * Tests Main's scan path: the footer's mokou tab, then mk_btn, then CaptureActivity on
 * Robolectric's camera, then what Main does with the decoded text. capture builds the requested
 * screen and calls surfaceCreated by hand so that the camera opens. frame draws a QR code into a
 * synthetic preview frame, and scan feeds a blank frame and then a coded one before handing the
 * result to Main. A link opens the browser, other text opens an SMS draft, and a cancel starts
 * nothing.
 */
package com.zxing.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.app.cqcb.activity.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talrenex.app.AppTestBase;
import com.talrenex.app.ui.Main;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/** 魔扣: Main's scan button, the camera screen on Robolectric's camera, and Main's use of the code. */
public class CaptureActivityTest extends AppTestBase {
	private Main main;

	@Before
	public void openMokou() {
		main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.main_footer_mokou).performClick();
		assertTrue(main.findViewById(R.id.mk_btn).isShown());
		main.findViewById(R.id.mk_btn).performClick();
	}

	/** The camera screen Main asked for, resumed, with its preview surface created. */
	private CaptureActivity capture() {
		// startActivityForResult records the Intent both here and in the plain started list.
		ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), asked.intent.getComponent().getClassName());
		// Removes the plain copy, so that scan's later getNextStartedActivity returns Main's
		// reaction to the result and not this request.
		shadowOf(main).getNextStartedActivity();
		ActivityController<CaptureActivity> c = Robolectric.buildActivity(CaptureActivity.class,
				asked.intent).setup();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(
				(SurfaceView) c.get().findViewById(R.id.preview_view)).getFakeSurfaceHolder();
		// Robolectric's surface never creates itself, so the callbacks are fired here to let the
		// screen open the camera and start the preview.
		for (SurfaceHolder.Callback cb : holder.getCallbacks())
			cb.surfaceCreated(holder);
		return c.get();
	}

	/** An NV21 preview frame of the camera's preview size (640x480), showing text as a QR code. */
	private static byte[] frame(String text) throws Exception {
		int w = 640, h = 480;
		// NV21 is a full-size luma plane followed by interleaved chroma at a quarter of the size
		// each: 640*480*3/2 = 460800 bytes.
		byte[] f = new byte[w * h * 3 / 2];
		// Chroma 128 is neutral and luma 235 is white, so the frame starts as a plain white image.
		Arrays.fill(f, (byte) 128);
		Arrays.fill(f, 0, w * h, (byte) 235);
		if (text != null) {
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300,
					Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
			for (int y = 0; y < 300; y++)
				for (int x = 0; x < 300; x++)
					if (m.get(x, y))
						f[(y + 90) * w + x + 170] = 16;
		}
		return f;
	}

	/** Scans a frame with text; returns what the camera screen hands back to Main. */
	private Intent scan(String text) throws Exception {
		CaptureActivity capture = capture();
		ShadowCamera cam = shadowOf(captureCamera(capture));
		assertTrue(cam.isPreviewing());
		cam.invokePreviewCallback(frame(null));
		assertFalse("a frame without a code is skipped", capture.isFinishing());
		// The frame with a code must finish the screen at once, with RESULT_OK and the text under
		// "result".
		cam.invokePreviewCallback(frame(text));
		assertTrue(capture.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		Intent data = shadowOf(capture).getResultIntent();
		assertEquals(text, data.getStringExtra("result"));
		// Delivers the result to Main as if it came back from CaptureActivity.
		shadowOf(main).receiveResult(new Intent(main, CaptureActivity.class), Activity.RESULT_OK, data);
		return shadowOf(main).getNextStartedActivity();
	}

	/** The camera the screen opened (Robolectric's camera keeps no list of them). */
	private static Camera captureCamera(CaptureActivity capture) throws Exception {
		// Reads the private field camera by reflection; renaming that field breaks these tests.
		Field f = CaptureActivity.class.getDeclaredField("camera");
		f.setAccessible(true);
		return (Camera) f.get(capture);
	}

	@Test
	public void scannedLinkOpensInBrowser() throws Exception {
		Intent browser = scan("https://127.0.0.1/news?id=7");
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://127.0.0.1/news?id=7", browser.getDataString());
	}

	@Test
	public void scannedTextGoesToSmsDraft() throws Exception {
		Intent sms = scan("示例 ftp://x");
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		assertEquals("示例 ftp://x", sms.getStringExtra("sms_body"));
	}

	@Test
	public void lightTogglesTorchAndCancelReturnsNothing() throws Exception {
		CaptureActivity capture = capture();
		Camera cam = captureCamera(capture);
		// Each click toggles the flash between torch and off.
		capture.findViewById(R.id.btn_light_scan).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, cam.getParameters().getFlashMode());
		capture.findViewById(R.id.btn_light_scan).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, cam.getParameters().getFlashMode());

		capture.findViewById(R.id.btn_cancel_scan).performClick();
		assertTrue(capture.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
		assertNull(shadowOf(capture).getResultIntent());
		// A cancelled result with no data makes Main start nothing.
		shadowOf(main).receiveResult(new Intent(main, CaptureActivity.class), Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
