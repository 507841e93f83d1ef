/*
 * Checks that TryConnect needs the full 20-byte echo of its link packet: a 10-byte reply followed
 * by close fails, while an echo delayed 2000 ms still links, and the link then carries a 12-byte
 * packet there and back.
 */
package Nets;

import static org.junit.Assert.*;

import org.junit.Test;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class NetsUploadClientTest {
	/**
	 * Takes each connection's 20-byte link packet; answers with its first 10 bytes and closes when
	 * echoDelay is negative, else echoes it after echoDelay ms and then echoes 12-byte packets.
	 */
	static ServerSocket server(int echoDelay) throws IOException {
		// Port 0 takes a free port on loopback; closing the socket makes accept throw, ending the
		// accept loop.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (true) {
				try {
					Socket s = server.accept();
					// One thread per connection, so the slow echo blocks only its own client; any
					// error just ends that thread.
					new Thread(() -> {
						try (Socket socket = s) {
							DataInputStream in = new DataInputStream(socket.getInputStream());
							OutputStream out = socket.getOutputStream();
							byte[] link = new byte[20], packet = new byte[12];
							in.readFully(link);
							if (echoDelay < 0) {
								out.write(link, 0, 10);
								return;
							}
							Thread.sleep(echoDelay);
							out.write(link);
							while (true) {
								in.readFully(packet);
								out.write(packet);
							}
						} catch (Exception e) {
						}
					}).start();
				} catch (IOException e) {
					return;
				}
			}
		}).start();
		return server;
	}

	@Test
	public void linkNeedsTheWholeEchoAndKeepsTheConnectionOfASlowOne() throws Exception {
		// Both servers close at the end of the try, which stops their accept threads.
		try (ServerSocket shortReply = server(-1); ServerSocket slow = server(2000)) {
			NetsComm.SetServerInfo("127.0.0.1", shortReply.getLocalPort(), "1234");
			assertFalse(new NetsUploadClient().TryConnect());

			NetsComm.SetServerInfo("127.0.0.1", slow.getLocalPort(), "1234");
			NetsUploadClient client = new NetsUploadClient();
			assertTrue(client.TryConnect());
			byte[] packet = { 17, 0, 2, 0, 9, 0, 0, 0, 0, 0, 0, 0 }, answer = new byte[12];
			assertTrue(client.Write(packet, 12));
			assertTrue(client.Read(answer, 12));
			assertArrayEquals(packet, answer);
		}
	}
}
