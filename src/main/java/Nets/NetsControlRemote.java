/*
 * Each packet is built whole at enqueue time with sessionId and packageIndex 0, so the link thread
 * only copies bytes. UI calls fill a concurrent queue, a connect empties it, and received packets
 * are ignored.
 */
package Nets;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 控制链路的命令处理: 鼠标, 键盘与自定义命令按加入的顺序排队, 由链路线程发出(cmd 16, 无应答)
 */
public class NetsControlRemote implements NetCallback {
	private static final int CMD_CONTROL = 16;
	private static final int SUBCMD_MOUSE = 1;
	private static final int SUBCMD_KEYBOARD = 2;
	private static final int SUBCMD_CUSTOM = 3;

	private final ConcurrentLinkedQueue<byte[]> m_cmdQueue = new ConcurrentLinkedQueue<byte[]>();

	private NetsControlRemote() {
	}

	private static class SingletonHolder {
		static final NetsControlRemote INSTANCE = new NetsControlRemote();
	}

	public static NetsControlRemote getInstance() {
		return SingletonHolder.INSTANCE;
	}

	private Object readResolve() {
		return getInstance();
	}

	private void AddCmdData(int subCmd, byte[] data) {
		byte[] packet = new byte[NetsComm.HEADER_LEN + data.length];
		NetsComm.EncodeHeader(packet, CMD_CONTROL, subCmd, 0, 0, data.length);
		System.arraycopy(data, 0, packet, NetsComm.HEADER_LEN, data.length);
		m_cmdQueue.add(packet);
	}

	// 鼠标: idx u8, x u16, y u16 (远端坐标0~65535)
	void AddMouseCmdData(byte idx, int x, int y) {
		// x 300 gives bytes 0x2C 0x01; values above 65535 lose their high bits.
		AddCmdData(SUBCMD_MOUSE, new byte[] { idx, (byte) x, (byte) (x >> 8),
				(byte) y, (byte) (y >> 8) });
	}

	// 键盘: 个数 u8, 随后为虚拟键码
	void AddKeyBoardCmdData(byte[] keyData, byte count) {
		// count is a byte, so at most 127 keys; keyData must hold at least count bytes or
		// arraycopy throws.
		byte[] data = new byte[1 + count];
		data[0] = count;
		System.arraycopy(keyData, 0, data, 1, count);
		AddCmdData(SUBCMD_KEYBOARD, data);
	}

	// 自定义命令, 1: 打开白板
	public void AddCustomCmdData(byte code) {
		AddCmdData(SUBCMD_CUSTOM, new byte[] { code });
	}

	@Override
	public void InitAfterConnect() {
		m_cmdQueue.clear();
	}

	@Override
	public boolean DispatchMsg(NetsComm.PacketHeaderInfo headerinfo,
			ByteBuffer readBuffer, ByteBuffer writeBuffer) {
		return false;
	}

	@Override
	public void DispatchWriteMsg(ByteBuffer writeBuffer) {
		writeBuffer.clear();
		byte[] packet;
		// A packet that no longer fits stays at the head for the next pass, keeping order. The
		// largest packet here is 12 + 1 + 127 = 140 bytes, far under the link buffer.
		while ((packet = m_cmdQueue.peek()) != null
				&& packet.length <= writeBuffer.remaining()) {
			writeBuffer.put(m_cmdQueue.poll());
		}
		// flip leaves position 0 and limit at the bytes written, which Send then transmits. An
		// empty queue gives limit 0, and nothing is sent.
		writeBuffer.flip();
	}
}
