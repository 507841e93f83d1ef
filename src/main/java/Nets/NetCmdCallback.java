package Nets;

// 白板命令回调
public interface NetCmdCallback {
	// 触摸屏操作
	public void AddMouseCmdData(byte idx, int x, int y);

	// 键盘操作
	public void AddKeyBoardCmdData(byte[] keyData, byte modifier);
}
