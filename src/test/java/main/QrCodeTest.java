/*
 * Tests of linking through a QR code. The test clicks DetectActivity's QR button, builds the
 * scanner activity from the intent that click starts, feeds NV21 preview frames to Robolectric's
 * shadow camera, and then hands the scanner's result back to DetectActivity by hand. They check
 * which server address the app keeps and whether RemoteCtrlActivity starts. A last test checks
 * FitXYStrategy's choice of preview size.
 */
package main;

import static main.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.example.fitcom.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zxing.camera.FitXYStrategy;
import com.zxing.util.Size;

import Nets.NetsComm;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class QrCodeTest {
	@After
	public void tearDown() {
		stopServers();
	}

	/** An NV21 preview frame: the QR code (or nothing) on white, grey chroma. */
	static byte[] frame(String text, int width, int height) throws Exception {
		// NV21 holds a full-size luma plane and a chroma plane at half that size, so the buffer is
		// width*height*3/2; for 640x480 that is 307200 + 153600 = 460800 bytes.
		byte[] nv21 = new byte[width * height * 3 / 2];
		// Every luma byte becomes 0xff (white); the next line sets the chroma bytes to 128, which
		// gives no colour.
		Arrays.fill(nv21, (byte) 0xff);
		Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
		if (text != null) {
			// The code is drawn as a height-by-height square in the left part of the luma plane,
			// with dark modules set to luma 0; this needs width to be at least height, or the rows
			// would run into each other.
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height, height);
			for (int y = 0; y < height; y++)
				for (int x = 0; x < height; x++)
					if (code.get(x, y))
						nv21[y * width + x] = 0;
		}
		return nv21;
	}

	/** Scans the text from DetectActivity's QR button and hands the scanner's result back. */
	static DetectActivity scan(String text) throws Exception {
		DetectActivity detect = Robolectric.buildActivity(DetectActivity.class, launchIntent()).setup().get();
		detect.findViewById(R.id.detectQrCode).performClick();
		Intent open = shadowOf(detect).getNextStartedActivityForResult().intent;
		// The camera permission must be granted before the scanner is built, so that it opens the
		// camera during setup.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		ContinuousCaptureActivity scanner = Robolectric.buildActivity(ContinuousCaptureActivity.class, open)
				.setup().get();
		// The scanner's camera is reached through its m_camera field, and the frames are sized
		// from its preview size so the decoder reads them as whole frames.
		Camera camera = ReflectionHelpers.getField(scanner, "m_camera");
		Camera.Size size = camera.getParameters().getPreviewSize();

		// A blank frame decodes to nothing, so the scanner must keep running.
		shadowOf(camera).invokePreviewCallback(frame(null, size.width, size.height));
		assertFalse(scanner.isFinishing());
		shadowOf(camera).invokePreviewCallback(frame(text, size.width, size.height));
		assertTrue(scanner.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		Intent result = shadowOf(scanner).getResultIntent();
		// The decoded text comes back under the extra textMsg.
		assertEquals(text, result.getStringExtra("textMsg"));
		// startActivityForResult records the scanner in both of the shadow's queues; this drains
		// the plain queue so that remoteScreenStarted sees only later starts.
		shadowOf(detect).getNextStartedActivity();
		// receiveResult calls DetectActivity's onActivityResult as if the scanner had returned,
		// and idling runs the work it posts.
		shadowOf(detect).receiveResult(open, Activity.RESULT_OK, result);
		shadowOf(Looper.getMainLooper()).idle();
		return detect;
	}

	static boolean remoteScreenStarted(DetectActivity detect) {
		// Drains every pending start, so a second call sees only starts made after the first.
		for (Intent next; (next = shadowOf(detect).getNextStartedActivity()) != null;)
			if (next.getComponent().getClassName().equals(RemoteCtrlActivity.class.getName()))
				return true;
		return false;
	}

	@Test
	public void scannedCodeConnectsToTheLocalSubnetAddress() throws Exception {
		startServer("PC-Q", 20501, "4321");
		String expected = lanAddress();

		// The text carries two addresses joined by '#'; the app must link to the one equal to this
		// machine's LAN address, not to the loopback address.
		DetectActivity detect = scan("127.0.0.1#" + expected + "@20501@4321");
		waitFor("the remote screen", 10000, () -> remoteScreenStarted(detect));
		assertEquals(expected, NetsComm.GetServerIp());

		StandInServer server = AppTestSupport.servers.get(0);
		DetectActivity refused = scan("127.0.0.1@20501@1111");
		waitFor("the refused link", 10000, () -> logHas(server, "link refused"));
		// The sleep and idle give a late start the chance to be posted, so its absence after a
		// refused password is real.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(remoteScreenStarted(refused));
	}

	@Test
	public void textNotOfTheFormConnectsNowhere() throws Exception {
		// These texts have no '@', lack a password, have too many fields, or have a non-numeric
		// port; each must leave the server info at the marker "none" set before the scan.
		for (String text : new String[] { "hello", "127.0.0.1@20502", "a@1@b@c", "127.0.0.1@port@4321" }) {
			NetsComm.SetServerInfo("none", 0, "");
			scan(text);
			assertEquals("none", NetsComm.GetServerIp());
		}
	}

	@Test
	public void previewSizeIsTheClosestInScaleAndShape() {
		Size desired = new Size(1920, 1080);
		// The desired size is 16:9, and 1280x720 must win over the larger 4:3 sizes; the 0x0 entry
		// must not break the choice.
		Size best = new FitXYStrategy().getBestPreviewSize(Arrays.asList(new Size(640, 480),
				new Size(1280, 720), new Size(1920, 1440), new Size(0, 0)), desired);
		assertEquals(1280, best.width);
		assertEquals(720, best.height);
	}
}
