/*
 * Tests the QR scan path end to end under Robolectric. From a report page, the assistant menu's
 * scan child starts CaptureActivity. The faked surface opens the camera, and the frames are then
 * fed in by hand. A flat grey frame must be ignored. A frame whose luma plane holds a QR code must
 * set AIUtility.sessionKey_QR to the encoded text and finish the activity.
 */
package cn.com.alvevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import cn.com.alvevan.core.AIUtility;
import cn.com.alvevan.host.Host;
import cn.com.alvevan.server.ReportServer;
import cn.com.alvevan.thirdpart.zxing.activity.CaptureActivity;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
	private ReportServer server;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		server = Host.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void theScanChildOpensTheCameraWhoseQrFrameBecomesThePairingKey() throws Exception {
		VoiceAssistantTest.login();
		AIUtility.getInstance().available = true;
		WebViewActivity activity = VoiceAssistantTest.open("R_HOME");
		// The view at index 0 is clicked first to open the children, then the view at index 2,
		// which is the scan child this test is named for.
		activity.aiMenu.getChildAt(0).performClick();
		activity.aiMenu.getChildAt(2).performClick();
		CaptureActivity capture = (CaptureActivity) Host.startNext();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) capture.findViewById(R.id.capture_preview)).getFakeSurfaceHolder();
		// The fake holder's callbacks are invoked directly. CaptureActivity.surfaceCreated opens
		// the camera the first time it sees the surface, which is why the camera is previewing
		// straight afterwards.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		assertTrue(shadowOf(camera).isPreviewing());
		Camera.Size size = camera.getParameters().getPreviewSize();
		// An NV21 frame has width*height luma bytes followed by half as many chroma bytes, hence
		// the 3/2. Every byte at 128 gives a uniform grey with no code in it.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		shadowOf(camera).invokePreviewCallback(frame);
		// With nothing decoded, onPreviewFrame sets the one-shot callback again instead of
		// finishing, so the next frame still reaches it.
		assertFalse(capture.isFinishing());

		BitMatrix code = new QRCodeWriter().encode("pair-7f3a", BarcodeFormat.QR_CODE, size.width, size.height);
		// Only the luma plane is rewritten, black for set modules and white elsewhere, since that
		// is the only plane PlanarYUVLuminanceSource reads.
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
		shadowOf(camera).invokePreviewCallback(frame);
		assertEquals("pair-7f3a", AIUtility.getInstance().sessionKey_QR);
		assertTrue(capture.isFinishing());
	}
}
