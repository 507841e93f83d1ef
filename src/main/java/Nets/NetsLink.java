/*
 * Drives one TCP connection from the connect handshake until it ends. Connect, Stop and the
 * thread's exit check share the object lock, so a reconnect and a loss report cannot interleave.
 * The link thread alternates a send pass, filled by the callback, with a 20 ms poll for the next
 * header, so queued output goes out between polls.
 */
package Nets;

import Utils.BasicUtils;

import android.os.Handler;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * 一条到服务器的TCP链路(控制或桌面): 先发连接包并等回显, 之后把收到的包交给NetCallback,
 * 发送它填充的数据, 空闲时发心跳包并用Compare跳过心跳回显. 链路断开时通知handler(arg1 0),
 * 连接成功时arg1 1.
 */
class NetsLink {
	private static final int TCP_LINK_TIME_OUT = 3000;
	private static final int POLL_TIME_OUT = 20;
	private static final int HEARTBEAT_INTERVAL = 1000;

	private final NetCallback m_netCallback;
	private Handler m_handler = null;
	private volatile Socket m_socket = null;
	private volatile boolean m_bRunFlag = false;
	private long m_lastWriteTime;


	NetsLink(NetCallback netCallback) {
		m_netCallback = netCallback;
	}

	void SetHandler(Handler handler) {
		m_handler = handler;
	}

	// 连接NetsComm中的服务器, 成功时启动收发线程
	synchronized boolean Connect() {
		// Closes any earlier socket first; that socket's thread then sees m_socket changed and
		// exits without reporting a loss.
		Stop();
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(NetsComm.GetServerIp(),
					NetsComm.GetServerPort()), TCP_LINK_TIME_OUT);
			socket.setSoTimeout(TCP_LINK_TIME_OUT);
			socket.getOutputStream().write(NetsComm.GetLinkBuf(), 0, NetsComm.GetLinkBufLen());

			// The server must echo the 20-byte connect packet exactly within 3000 ms, or the
			// connect fails.
			byte[] echo = new byte[NetsComm.GetLinkBufLen()];
			new DataInputStream(socket.getInputStream()).readFully(echo);
			if (!Arrays.equals(echo, NetsComm.GetLinkBuf())) {
				socket.close();
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			try {
				socket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return false;
		}

		// m_socket is set before the thread starts, since linkThread captures it as its own
		// socket.
		m_socket = socket;
		m_netCallback.InitAfterConnect();
		m_lastWriteTime = System.currentTimeMillis();
		m_bRunFlag = true;
		new Thread(linkThread).start();
		BasicUtils.HandlerMsg(m_handler, 1, 0);
		return true;
	}

	// 主动停止, 不通知handler
	synchronized void Stop() {
		// Clearing the flag before closing means the thread, woken by the close, exits without a
		// loss message.
		m_bRunFlag = false;
		if (m_socket != null) {
			try {
				m_socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			m_socket = null;
		}
	}

	// 发送写缓存中position到limit的数据, 然后清空(limit 0)
	private void Send(OutputStream outputStream, ByteBuffer writeBuffer) throws IOException {
		if (writeBuffer.hasRemaining()) {
			outputStream.write(writeBuffer.array(), writeBuffer.position(),
					writeBuffer.remaining());
			m_lastWriteTime = System.currentTimeMillis();
		}
		writeBuffer.clear();
		// limit 0 makes hasRemaining false until a callback clears and refills the buffer.
		writeBuffer.limit(0);
	}

	private void LinkThreadFun(Socket socket) throws IOException {
		NetsTimer timer = NetsTimer.getInstance();
		DataInputStream inputStream = new DataInputStream(socket.getInputStream());
		OutputStream outputStream = socket.getOutputStream();
		byte[] readBuf = new byte[NetsComm.HEADER_LEN + 65535];
		ByteBuffer writeBuffer = ByteBuffer.allocate(NetsComm.HEADER_LEN + 65535);
		writeBuffer.limit(0);
		NetsComm.PacketHeaderInfo recvHeaderInfo = new NetsComm.PacketHeaderInfo();
		while (m_bRunFlag && m_socket == socket) {
			m_netCallback.DispatchWriteMsg(writeBuffer);
			Send(outputStream, writeBuffer);

			// A heartbeat goes out only after 1000 ms with no write, so regular traffic keeps
			// postponing it.
			if (System.currentTimeMillis() - m_lastWriteTime >= HEARTBEAT_INTERVAL) {
				outputStream.write(timer.GetPacket(), 0, timer.GetPacketLen());
				m_lastWriteTime = System.currentTimeMillis();
			}

			// 短超时等待包头的第一个字节, 以便继续发送
			socket.setSoTimeout(POLL_TIME_OUT);
			int first;
			try {
				first = inputStream.read();
			} catch (SocketTimeoutException e) {
				continue;
			}
			// -1 means the server closed the stream; returning lets run report the loss.
			if (first < 0)
				return;

			socket.setSoTimeout(TCP_LINK_TIME_OUT);
			readBuf[0] = (byte) first;
			inputStream.readFully(readBuf, 1, NetsComm.HEADER_LEN - 1);
			// When Compare matches, the header is dropped without reading any payload.
			if (timer.Compare(readBuf, NetsComm.HEADER_LEN))
				continue;

			NetsComm.DecodeHeader(recvHeaderInfo, readBuf);
			inputStream.readFully(readBuf, NetsComm.HEADER_LEN, recvHeaderInfo.dataLen);
			// DispatchMsg gets a buffer over just the payload; true sends its reply at once
			// instead of waiting for the next pass.
			if (m_netCallback.DispatchMsg(recvHeaderInfo, ByteBuffer.wrap(readBuf,
					NetsComm.HEADER_LEN, recvHeaderInfo.dataLen), writeBuffer))
				Send(outputStream, writeBuffer);
		}
	}

	Runnable linkThread = new Runnable() {
		@Override
		public void run() {
			Socket socket = m_socket;
			try {
				LinkThreadFun(socket);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// 不是Stop引起的结束: 链路断开
			synchronized (NetsLink.this) {
				// Only a loss not caused by Stop or a newer Connect reaches this branch, e.g. a
				// read timeout or end of stream.
				if (m_bRunFlag && m_socket == socket) {
					Stop();
					BasicUtils.HandlerMsg(m_handler, 0, 0);
				}
			}
		}
	};
}
