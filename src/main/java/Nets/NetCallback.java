/*
 * Contract for a connection's owner: initialise after connecting, dispatch received packets, and
 * fill the write buffer.
 */
package Nets;

import java.nio.ByteBuffer;

public interface NetCallback {
	// 连接成功后的初始化
	public void InitAfterConnect();

	// 派发网络消息,返回是否需要往写缓存填充数据
	public boolean DispatchMsg(NetsComm.PacketHeaderInfo headerinfo,
			ByteBuffer readBuffer, ByteBuffer writeBuffer);

	/**
	 * 向写缓存填充待发送的数据
	 * @param writeBuffer
	 */
	public void DispatchWriteMsg(ByteBuffer writeBuffer);
}
