/*
 * A single shared control link whose outgoing data comes from the NetsControlRemote command queue.
 * Touch and key calls only enqueue packets, which the link thread sends on its next pass.
 */
package Nets;

import android.os.Handler;

/**
 * 控制链路: 把触摸与按键命令交给NetsControlRemote发送, 并负责上传文件的启动
 */
public class NetsControlMain implements NetCmdCallback {
	/**
	 * The link thread drains NetsControlRemote through this callback, so commands queued while
	 * disconnected wait until the next Connect, which clears them.
	 */
	private final NetsLink m_link = new NetsLink(NetsControlRemote.getInstance());

	private NetsControlMain() {
	}

	private static class SingletonHolder {
		static final NetsControlMain INSTANCE = new NetsControlMain();
	}

	public static NetsControlMain getInstance() {
		return SingletonHolder.INSTANCE;
	}

	private Object readResolve() {
		return getInstance();
	}

	// 链路状态通知: arg1 1 已连接, 0 已断开
	public void SetHandlerCtrl(Handler handler) {
		m_link.SetHandler(handler);
	}

	public boolean Connect() {
		return m_link.Connect();
	}

	public void Stop() {
		m_link.Stop();
	}

	@Override
	public void AddMouseCmdData(byte idx, int x, int y) {
		NetsControlRemote.getInstance().AddMouseCmdData(idx, x, y);
	}

	@Override
	public void AddKeyBoardCmdData(byte[] keyData, byte count) {
		NetsControlRemote.getInstance().AddKeyBoardCmdData(keyData, count);
	}

	// 加载文件并启动上传(独立的上传链路, 可取消), 返回文件大小
	public long LoadFile(String path) {
		long fileLen = NetsControlUpload.getInstance().LoadFile(path);
		NetsControlUpload.getInstance().Start();
		return fileLen;
	}
}
