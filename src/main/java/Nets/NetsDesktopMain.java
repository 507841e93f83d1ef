/*
 * Owns the desktop link, plus the pause flag and display handler that NetsDesktopRemote reads from
 * the link thread; that is why both are volatile.
 */
package Nets;

import android.os.Handler;

/**
 * 桌面链路: 连接后由NetsDesktopRemote逐帧请求远程桌面, 可暂停与继续
 */
public class NetsDesktopMain {
	private final NetsLink m_link = new NetsLink(NetsDesktopRemote.getInstance());
	/**
	 * Starts paused, so no frame is requested after Connect until StartTransferRTData. Pausing
	 * mid-frame still lets that frame finish.
	 */
	private volatile boolean m_bPause = true;
	private volatile Handler m_handlerShow = null;

	private NetsDesktopMain() {
	}

	private static class SingletonHolder {
		static final NetsDesktopMain INSTANCE = new NetsDesktopMain();
	}

	public static NetsDesktopMain getInstance() {
		return SingletonHolder.INSTANCE;
	}

	private Object readResolve() {
		return getInstance();
	}

	public boolean Connect() {
		return m_link.Connect();
	}

	public void Stop() {
		m_link.Stop();
	}

	public void StartTransferRTData() {
		m_bPause = false;
	}

	public void PauseTransferRTData() {
		m_bPause = true;
	}

	public boolean IsPauseTransferRTData() {
		return m_bPause;
	}

	// 每显示一帧发送一个消息
	public void SetHandlerShowRemoteDesktop(Handler handler) {
		m_handlerShow = handler;
	}

	Handler GetHandlerShowRemoteDesktop() {
		return m_handlerShow;
	}
}
