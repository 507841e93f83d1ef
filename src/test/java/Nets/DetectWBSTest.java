/*
 * Checks the server scan end to end: detection starts with a handler, five announcements go to a
 * multicast group, and once the handler reports arg1 1 the list must hold two entries. Of the
 * three "PC-1" announcements on port 30001, only the two with different passwords stay and the
 * renamed one is dropped; the one with a wrong declared length and the one with an empty name are
 * dropped too.
 */
package Nets;

import static main.AppTestSupport.waitFor;
import static org.junit.Assert.*;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DetectWBSTest {
	/**
	 * Little-endian layout: total length at 10, port at 12, password length at 14 and bytes from
	 * 15, name length at 22, name from 24; "PC-1" gives 28 bytes, and extraLength makes the
	 * declared total disagree with that.
	 */
	static byte[] announcement(String name, int port, String password, int extraLength) {
		ByteBuffer b = ByteBuffer.allocate(24 + name.length()).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort(10, (short) (24 + name.length() + extraLength)).putShort(12, (short) port);
		b.put(14, (byte) password.length()).put(15, password.getBytes());
		b.putShort(22, (short) name.length()).put(24, name.getBytes());
		return b.array();
	}

	@Test
	public void keepsWellFormedAnnouncementsOncePerAddressPortAndPassword() throws Exception {
		List<Integer> reports = new ArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(android.os.Message msg) {
				reports.add(msg.arg1);
			}
		};
		assertTrue(DetectWBS.getInstance().StartDetect(handler, 2500));
		Thread.sleep(500);

		MulticastSocket socket = new MulticastSocket();
		// Time-to-live 0 keeps the datagrams on this host.
		socket.setTimeToLive(0);
		// A server on the LAN: the interface of the first non-loopback IPv4 address.
		socket.setNetworkInterface(NetworkInterface.getByInetAddress(InetAddress.getByName(NetsComm.getLocalIpv4Addr())));
		InetAddress group = InetAddress.getByName("230.66.88.11");
		for (byte[] datagram : new byte[][] { announcement("PC-1", 30001, "111", 0),
				announcement("PC-1 renamed", 30001, "111", 0), announcement("PC-1", 30001, "222", 0),
				announcement("PC-2", 30002, "111", 1), announcement("", 30003, "111", 0) })
			socket.send(new DatagramPacket(datagram, datagram.length, group, 18998));
		socket.close();

		waitFor("the end of the scan", 5000, () -> reports.contains(1));
		List<NetsComm.WBSInfo> list = new ArrayList<>();
		DetectWBS.getInstance().GetWBSList(list);
		assertEquals(2, list.size());
		assertEquals("PC-1", list.get(0).appName);
		assertEquals(30001, list.get(0).port);
		assertEquals("111", list.get(0).serverPasswd);
		assertEquals("222", list.get(1).serverPasswd);
	}
}
