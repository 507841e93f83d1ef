/*
 * Keeps the process-wide server target and the connect packet built from it, and encodes and
 * decodes the 12-byte little-endian packet header used on every link. SetServerInfo has to run
 * before a link connects, since NetsLink reads the address, port and connect packet from here.
 * EncodeHeader and DecodeHeader mirror each other through PutLenToBuf and GetLenFromBuf. The
 * remaining helpers store numbered server entries in SharedPreferences and compare addresses by
 * the local interface's prefix length.
 */
package Nets;

import android.content.SharedPreferences;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Collections;

/**
 * 通信公共定义: 服务器信息, 包头编解码(小端), 当前服务器与连接包
 */
public class NetsComm {
	// 白板服务器信息
	public static class WBSInfo {
		public String appName;
		public String addr;
		public int port;
		public String serverPasswd;
		public String strVerify;
	}

	// 包头: cmd u16, subCmd u16, sessionId u32, packageIndex u16, dataLen u16
	public static class PacketHeaderInfo {
		public int cmd;
		public int subCmd;
		public int sessionId;
		public int packageIndex;
		public int dataLen;
	}

	public static final int HEADER_LEN = 12;
	/**
	 * Longer passwords are cut to this many bytes; shorter ones stay zero-padded.
	 */
	private static final int LINK_PASSWD_LEN = 8;

	private static String m_serverIp = null;
	private static int m_serverPort = 0;
	private static String m_serverPasswd = "";
	private static byte[] m_linkBuf = new byte[HEADER_LEN + LINK_PASSWD_LEN];

	// 小端无符号整数
	public static int GetLenFromBuf(byte[] buf, int offset, int len) {
		// Reads from the highest byte down, so bytes 0x34 0x12 with len 2 give 0x1234; with len 4,
		// a set top bit gives a negative int.
		int value = 0;
		for (int i = len - 1; i >= 0; i--) {
			value = (value << 8) | (buf[offset + i] & 0xFF);
		}
		return value;
	}

	/**
	 * Low byte first, and bits beyond len bytes are dropped, e.g. 0x1234 with len 2 writes 0x34
	 * 0x12.
	 */
	private static void PutLenToBuf(byte[] buf, int offset, int len, int value) {
		for (int i = 0; i < len; i++) {
			buf[offset + i] = (byte) (value >> (8 * i));
		}
	}

	public static void EncodeHeader(byte[] buf, int cmd, int subCmd,
			int sessionId, int packageIndex, int dataLen) {
		PutLenToBuf(buf, 0, 2, cmd);
		PutLenToBuf(buf, 2, 2, subCmd);
		PutLenToBuf(buf, 4, 4, sessionId);
		PutLenToBuf(buf, 8, 2, packageIndex);
		PutLenToBuf(buf, 10, 2, dataLen);
	}

	// 写入0~11字节, 位置停在12
	public static void EncodeHeader(ByteBuffer buf, int cmd, int subCmd,
			int sessionId, int packageIndex, int dataLen) {
		byte[] header = new byte[HEADER_LEN];
		EncodeHeader(header, cmd, subCmd, sessionId, packageIndex, dataLen);
		// clear drops earlier contents, and the caller must flip before sending.
		buf.clear();
		buf.put(header);
	}

	public static void DecodeHeader(PacketHeaderInfo info, byte[] buf) {
		info.cmd = GetLenFromBuf(buf, 0, 2);
		info.subCmd = GetLenFromBuf(buf, 2, 2);
		info.sessionId = GetLenFromBuf(buf, 4, 4);
		info.packageIndex = GetLenFromBuf(buf, 8, 2);
		info.dataLen = GetLenFromBuf(buf, 10, 2);
	}

	// 设置服务器, 并组装连接包: cmd 1, 密码补零到8字节
	public static void SetServerInfo(String ip, int port, String passwd) {
		m_serverIp = ip;
		m_serverPort = port;
		m_serverPasswd = passwd;

		// A fresh array, so no bytes of a longer earlier password remain; the header is cmd 1 with
		// dataLen 8. E.g. "abc" fills bytes 12 to 14 and leaves 15 to 19 zero.
		m_linkBuf = new byte[HEADER_LEN + LINK_PASSWD_LEN];
		EncodeHeader(m_linkBuf, 1, 0, 0, 0, LINK_PASSWD_LEN);
		byte[] passwdBytes = passwd.getBytes();
		System.arraycopy(passwdBytes, 0, m_linkBuf, HEADER_LEN,
				Math.min(passwdBytes.length, LINK_PASSWD_LEN));
	}

	public static String GetServerIp() {
		return m_serverIp;
	}

	public static int GetServerPort() {
		return m_serverPort;
	}

	public static String GetServerPasswd() {
		return m_serverPasswd;
	}

	/**
	 * This is the stored array itself; NetsLink sends it and compares the server's echo against
	 * it.
	 */
	public static byte[] GetLinkBuf() {
		return m_linkBuf;
	}

	public static int GetLinkBufLen() {
		return m_linkBuf.length;
	}

	public static void GetServerInfoFromConfig(SharedPreferences share,
			int index, WBSInfo info) {
		// Keys end in the index, e.g. index 2 reads "addr2"; absent keys give "" or port 0.
		info.appName = share.getString("appName" + index, "");
		info.addr = share.getString("addr" + index, "");
		info.port = share.getInt("port" + index, 0);
		info.serverPasswd = share.getString("serverPasswd" + index, "");
		info.strVerify = share.getString("strVerify" + index, "");
	}

	public static void SaveServerInfoToConfig(SharedPreferences share,
			int index, WBSInfo info) {
		share.edit().putString("appName" + index, info.appName)
				.putString("addr" + index, info.addr)
				.putInt("port" + index, info.port)
				.putString("serverPasswd" + index, info.serverPasswd)
				.putString("strVerify" + index, info.strVerify).commit();
	}

	// 第一个非回环的IPv4地址, 没有时返回null
	public static String getLocalIpv4Addr() {
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface
					.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return null;
	}

	// 按本机网卡的前缀长度比较是否同一子网
	public static boolean isSameSubNet(String localAddr, String otherAddr) {
		try {
			InetAddress local = InetAddress.getByName(localAddr);
			InetAddress other = InetAddress.getByName(otherAddr);
			NetworkInterface nif = NetworkInterface.getByInetAddress(local);
			if (nif == null || !(other instanceof Inet4Address))
				return false;
			for (InterfaceAddress ifAddr : nif.getInterfaceAddresses()) {
				if (ifAddr.getAddress().equals(local)) {
					int prefix = ifAddr.getNetworkPrefixLength();
					int mask = prefix == 0 ? 0 : -1 << (32 - prefix);
					return (ToInt(local) & mask) == (ToInt(other) & mask);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	private static int ToInt(InetAddress addr) {
		byte[] b = addr.getAddress();
		return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16)
				| ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
	}
}
