package Nets;

import static org.junit.Assert.*;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class NetsControlUploadTest {
	@Test
	public void dataPacketsCarryTheirHeaderAndAtMost60000Bytes() {
		byte[] data = new byte[150000];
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

			assertArrayEquals(new byte[] { 17, 0, 2, 0, 4, 3, 2, 1, (byte) index, 0,
					(byte) sizes[index], (byte) (sizes[index] >> 8) }, Arrays.copyOf(packet, 12));
			NetsComm.PacketHeaderInfo header = new NetsComm.PacketHeaderInfo();
			NetsComm.DecodeHeader(header, packet);
			assertEquals(sizes[index], header.dataLen);
			assertArrayEquals(Arrays.copyOfRange(data, offset, offset + sizes[index]),
					Arrays.copyOfRange(packet, 12, packet.length));
		}
	}
}
