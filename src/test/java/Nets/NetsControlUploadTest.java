/*
 * Checks upload packet encoding: a 150000-byte image is cut into 60000, 60000 and 30000-byte
 * packets behind 12-byte headers, and the file path sends a first packet with subCmd 1, then file
 * data once a reply gives a session id.
 */
package Nets;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NetsControlUploadTest {
	@Test
	public void dataPacketsCarryTheirHeaderAndAtMost60000Bytes() {
		byte[] data = new byte[150000];
		// Multiplying by 31 makes neighbouring chunks differ, so a wrong offset fails the content
		// check.
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 31);
		NetsControlUpload upload = NetsControlUpload.getInstance();
		upload.LoadImage(data, data.length);

		ByteBuffer buffer = ByteBuffer.allocate(60012);
		int[] sizes = { 60000, 60000, 30000 };
		for (int index = 0, offset = 0; index < sizes.length; offset += sizes[index++]) {
			upload.EncodeDataReqPackage(buffer, 0x01020304, index);
			assertEquals(0, buffer.position());
			assertEquals(12 + sizes[index], buffer.limit());
			byte[] packet = new byte[buffer.remaining()];
			buffer.get(packet);

			// Header bytes: 17, 0, 2, 0, then the session id little-endian (0x01020304 as 4, 3, 2,
			// 1), the index as a little-endian short, and the length little-endian; 30000 gives
			// 0x30, 0x75.
			assertArrayEquals(new byte[] { 17, 0, 2, 0, 4, 3, 2, 1, (byte) index, 0,
					(byte) sizes[index], (byte) (sizes[index] >> 8) }, Arrays.copyOf(packet, 12));
			NetsComm.PacketHeaderInfo header = new NetsComm.PacketHeaderInfo();
			NetsComm.DecodeHeader(header, packet);
			assertEquals(sizes[index], header.dataLen);
			assertArrayEquals(Arrays.copyOfRange(data, offset, offset + sizes[index]),
					Arrays.copyOfRange(packet, 12, packet.length));
		}
	}

	@Test
	public void callbackPathSendsTheFirstPacketThenFileDataAfterASmallerImage() throws Exception {
		NetsControlUpload upload = NetsControlUpload.getInstance();
		upload.LoadImage(new ByteArrayOutputStream(), "empty.jpg");
		File file = File.createTempFile("notes", ".txt");
		byte[] data = new byte[1000];
		Arrays.fill(data, (byte) 7);
		Files.write(file.toPath(), data);
		assertEquals(1000, upload.LoadFile(file.getPath()));

		ByteBuffer buffer = ByteBuffer.allocate(60012);
		upload.DispatchWriteMsg(buffer);
		NetsComm.PacketHeaderInfo header = new NetsComm.PacketHeaderInfo();
		NetsComm.DecodeHeader(header, Arrays.copyOf(buffer.array(), 12));
		assertEquals(1, header.subCmd);
		assertEquals(25 + file.getName().length(), buffer.limit());

		// A reply with session 9 and no payload; the next packet holds all 1000 file bytes, so 12
		// + 1000 = 1012.
		header.sessionId = 9;
		header.dataLen = 0;
		assertTrue(upload.DispatchMsg(header, null, buffer));
		assertEquals(1012, buffer.limit());
		assertArrayEquals(data, Arrays.copyOfRange(buffer.array(), 12, 1012));
	}
}
