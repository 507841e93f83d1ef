/*
 * Runs the two link connects in sequence and reports their combined outcome to the handler set
 * beforehand.
 */
package Nets;

import Utils.BasicUtils;

import android.os.Handler;

/**
 * 连接NetsComm中设置的服务器: 控制与桌面两条链路.
 * handler消息arg1: 0 开始, 1 成功, 2 失败
 */
public class NetsConnect {
	// 是否由扫描列表发起的连接
	private boolean m_bScanConnect = false;
	private Handler m_handlerConnect = null;

	public void setScanConnect(boolean bScanConnect) {
		m_bScanConnect = bScanConnect;
	}

	public void setHandlerConnect(Handler handler) {
		m_handlerConnect = handler;
	}

	public Runnable getConnectThread() {
		return connectThread;
	}

	private Runnable connectThread = new Runnable() {
		@Override
		public void run() {
			BasicUtils.HandlerMsg(m_handlerConnect, 0, 0);
			// Desktop is tried only if control succeeds. Both block on socket I/O with timeouts,
			// so this runs off the main thread.
			if (NetsControlMain.getInstance().Connect()
					&& NetsDesktopMain.getInstance().Connect()) {
				BasicUtils.HandlerMsg(m_handlerConnect, 1, 0);
			} else {
				BasicUtils.HandlerMsg(m_handlerConnect, 2, 0);
			}
		}
	};
}
