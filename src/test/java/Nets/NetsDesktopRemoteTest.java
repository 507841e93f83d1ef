/*
 * Checks frame fetching: no request is written while paused, one 12-byte request while playing and
 * none more until the frame is complete. A subCmd 1 packet gives the JPEG length, three subCmd 2
 * packets carry it, and the handler fires only after the last, leaving a 300 × 120 bitmap and
 * allowing the next request.
 */
package Nets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class NetsDesktopRemoteTest {
	static NetsComm.PacketHeaderInfo header(int subCmd, int index, int dataLen) {
		NetsComm.PacketHeaderInfo header = new NetsComm.PacketHeaderInfo();
		header.cmd = 18;
		header.subCmd = subCmd;
		header.packageIndex = index;
		header.dataLen = dataLen;
		return header;
	}

	@Test
	public void frameIsPutTogetherFromSeveralPacketsAndAskedForOnlyWhilePlaying() throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(300, 120, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		byte[] frame = jpeg.toByteArray();
		List<Integer> shown = new ArrayList<>();
		NetsDesktopMain.getInstance().SetHandlerShowRemoteDesktop(new Handler(Looper.getMainLooper()) {
			public void handleMessage(android.os.Message msg) {
				shown.add(msg.what);
			}
		});
		NetsDesktopRemote remote = NetsDesktopRemote.getInstance();
		// Limit 0 starts with nothing to send, so remaining afterwards counts only what
		// DispatchWriteMsg wrote.
		ByteBuffer write = (ByteBuffer) ByteBuffer.allocate(100).limit(0);
		remote.InitAfterConnect();

		NetsDesktopMain.getInstance().PauseTransferRTData();
		remote.DispatchWriteMsg(write);
		assertEquals(0, write.remaining());
		NetsDesktopMain.getInstance().StartTransferRTData();
		remote.DispatchWriteMsg(write);
		assertEquals(12, write.remaining());
		write.clear();
		remote.DispatchWriteMsg(write);
		assertEquals("one request at a time", 100, write.remaining());

		// Four little-endian length bytes with the top two zero, so the frame must stay under
		// 65536 bytes.
		byte[] size = { (byte) frame.length, (byte) (frame.length >> 8), 0, 0 };
		remote.DispatchMsg(header(1, 0, 4), ByteBuffer.wrap(size), write);
		int third = frame.length / 3;
		for (int i = 0; i < 3; i++) {
			// The last packet takes the remainder, so a 1000-byte frame splits 333, 333, 334.
			int end = i == 2 ? frame.length : (i + 1) * third;
			assertTrue("shown before the last packet", shown.isEmpty());
			remote.DispatchMsg(header(2, i, end - i * third), ByteBuffer.wrap(frame, i * third, end - i * third), write);
			// Running queued main-looper messages lets an early show reach the list before the
			// next check.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, shown.size());
		assertEquals(300, remote.GetBmp().getWidth());
		assertEquals(120, remote.GetBmp().getHeight());
		write.clear().limit(0);
		remote.DispatchWriteMsg(write);
		assertEquals("the next request", 12, write.remaining());
	}
}
