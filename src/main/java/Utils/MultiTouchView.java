/*
 * Each touch event is scaled and handed to the callback at once, and only the first pointer's
 * position is used.
 */
package Utils;

import Nets.NetCmdCallback;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 显示远程桌面的图像, 把触摸换算为远端坐标(0~65535)的鼠标命令:
 * 按下 2 (左键按下), 移动 3, 抬起 1 (左键抬起), 并记录最后一次左键抬起的位置
 */
public class MultiTouchView extends ImageView {
	private static final byte MOUSE_LEFT_UP = 1;
	private static final byte MOUSE_LEFT_DOWN = 2;
	private static final byte MOUSE_MOVE = 3;

	private NetCmdCallback m_netCmdCallback = null;
	/**
	 * 32767 is the middle of the 0 to 65535 range, and it is the value reported before any finger
	 * is lifted.
	 */
	private int m_lastLeftUpPointX = 32767;
	private int m_lastLeftUpPointY = 32767;

	public MultiTouchView(Context context) {
		super(context);
		// 画面铺满视图, 视图坐标与远端坐标按比例对应
		setScaleType(ScaleType.FIT_XY);
	}

	public void SetNetCmdCallBack(NetCmdCallback callback) {
		m_netCmdCallback = callback;
	}

	public int GetLastLeftUpPointX() {
		return m_lastLeftUpPointX;
	}

	public int GetLastLeftUpPointY() {
		return m_lastLeftUpPointY;
	}

	private static int ToRemote(float pos, int size) {
		// Before layout the size is 0, and every coordinate becomes 0.
		if (size <= 0)
			return 0;
		// E.g. width 1080 and x 540 give 540 * 65535 / 1080 = 32767.5, truncated to 32767.
		// Positions outside the view clamp to 0 or 65535.
		return (int) Math.max(0, Math.min(65535, pos * 65535 / size));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (m_netCmdCallback == null)
			return true;

		int x = ToRemote(event.getX(), getWidth());
		int y = ToRemote(event.getY(), getHeight());
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			m_netCmdCallback.AddMouseCmdData(MOUSE_LEFT_DOWN, x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			m_netCmdCallback.AddMouseCmdData(MOUSE_MOVE, x, y);
			break;
		case MotionEvent.ACTION_UP:
			m_netCmdCallback.AddMouseCmdData(MOUSE_LEFT_UP, x, y);
			m_lastLeftUpPointX = x;
			m_lastLeftUpPointY = y;
			break;
		default:
			break;
		}
		// Returning true even without a callback keeps the view receiving MOVE and UP after DOWN.
		return true;
	}
}
