/*
 * Keeps at most one frame request outstanding: a request sets m_bWaitFrame, and only a fully
 * assembled frame or a new connect clears it. The size packet allocates the frame buffer, chunk
 * packets fill it in arrival order, and the last chunk decodes and publishes the bitmap.
 */
package Nets;

import Utils.BasicUtils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.ByteBuffer;

/**
 * 桌面链路的数据处理: 请求一帧(cmd 18 subCmd 1), 收到大小(subCmd 1)与分包数据(subCmd 2)后拼成JPEG并解码,
 * 通知NetsDesktopMain的显示handler; 未暂停时再请求下一帧
 */
public class NetsDesktopRemote implements NetCallback {
	private static final int CMD_DESKTOP = 18;

	private volatile Bitmap m_bmp = null;
	private boolean m_bWaitFrame = false;
	private byte[] m_frameData = null;
	private int m_framePos = 0;

	private NetsDesktopRemote() {
	}

	private static class SingletonHolder {
		static final NetsDesktopRemote INSTANCE = new NetsDesktopRemote();
	}

	public static NetsDesktopRemote getInstance() {
		return SingletonHolder.INSTANCE;
	}

	private Object readResolve() {
		return getInstance();
	}

	// 最后一帧完整的画面
	public Bitmap GetBmp() {
		return m_bmp;
	}

	@Override
	public void InitAfterConnect() {
		m_bWaitFrame = false;
		m_frameData = null;
	}

	@Override
	public boolean DispatchMsg(NetsComm.PacketHeaderInfo headerinfo,
			ByteBuffer readBuffer, ByteBuffer writeBuffer) {
		if (CMD_DESKTOP != headerinfo.cmd)
			return false;

		if (1 == headerinfo.subCmd) {
			// The payload wrapper shares readBuf, so array() with position() points at the first
			// payload byte; the size is read as 4 bytes little-endian.
			m_frameData = new byte[NetsComm.GetLenFromBuf(readBuffer.array(),
					readBuffer.position(), 4)];
			m_framePos = 0;
		} else if (2 == headerinfo.subCmd && m_frameData != null) {
			// Bytes past the announced size are dropped; chunks that arrive with no size packet
			// before them are ignored.
			int len = Math.min(readBuffer.remaining(), m_frameData.length - m_framePos);
			readBuffer.get(m_frameData, m_framePos, len);
			m_framePos += len;
			if (m_framePos == m_frameData.length) {
				// decodeByteArray gives null for data it cannot decode, so GetBmp can return null
				// after a frame.
				m_bmp = BitmapFactory.decodeByteArray(m_frameData, 0, m_frameData.length);
				m_frameData = null;
				m_bWaitFrame = false;
				BasicUtils.HandlerMsg(NetsDesktopMain.getInstance().GetHandlerShowRemoteDesktop(), 0, 0);
			}
		}
		return false;
	}

	@Override
	public void DispatchWriteMsg(ByteBuffer writeBuffer) {
		if (!m_bWaitFrame && !NetsDesktopMain.getInstance().IsPauseTransferRTData()) {
			NetsComm.EncodeHeader(writeBuffer, CMD_DESKTOP, 1, 0, 0, 0);
			writeBuffer.flip();
			m_bWaitFrame = true;
		}
	}
}
