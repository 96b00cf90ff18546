package cn.com.alvevan.thirdpart.zxing.activity;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.com.alvevan.R;
import cn.com.alvevan.core.AIUtility;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Camera preview that reads a QR code: each preview frame is decoded until one holds a code,
 * whose text becomes the session key of the paired mode (AIUtility.sessionKey_QR); then the
 * activity finishes.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private Camera camera;
	private SurfaceHolder surfaceHolder;
	/**
	 * True from surfaceCreated until surfaceDestroyed; the camera can only preview onto a live
	 * surface.
	 */
	private boolean hasSurface = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		surfaceHolder = ((SurfaceView) findViewById(R.id.capture_preview)).getHolder();
		surfaceHolder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The surface outlives a pause; after a stop it is created again, and surfaceCreated
		// opens the camera.
		if (hasSurface) {
			openCamera();
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// Released on every pause so the camera is free; onResume or surfaceCreated opens it
			// again.
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void openCamera() {
		try {
			// Opens the first back-facing camera.
			camera = Camera.open();
			camera.setPreviewDisplay(surfaceHolder);
			// Only the display turns to portrait; preview frames stay in sensor orientation.
			camera.setDisplayOrientation(90);
			// One frame per registration, so decoding a frame never overlaps the next one.
			camera.setOneShotPreviewCallback(this);
			camera.startPreview();
		} catch (IOException e) {
			finish();
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Frame size comes from the camera parameters, not from the view.
		Camera.Size size = camera.getParameters().getPreviewSize();
		String text = decode(data, size.width, size.height);
		if (text != null) {
			AIUtility.getInstance().sessionKey_QR = text;
			finish();
		} else {
			// No code in this frame: ask for one more.
			camera.setOneShotPreviewCallback(this);
		}
	}

	/**
	 * Reads a QR code from the luminance plane of an NV21 frame; null when the frame holds none.
	 */
	String decode(byte[] data, int width, int height) {
		// The first width * height bytes of NV21 are luminance; the chroma after them is ignored.
		// false means no horizontal flip.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		try {
			// ReaderException covers both a frame with no code and a code that fails to decode.
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			return null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Guards against opening the camera twice for one surface.
		if (!hasSurface) {
			hasSurface = true;
			openCamera();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// onResume then waits for surfaceCreated instead of opening onto a destroyed surface.
		hasSurface = false;
	}
}
