/*
 * Finds whiteboard servers by listening on a fixed multicast group and port for a set time.
 * StartDetect waits for any earlier scan to end, then stores the handler and timeout, clears the
 * result list and starts a receiving thread. That thread decodes each datagram into a WBSInfo and
 * adds it to the shared list unless the list already has an entry with the same address, port and
 * password. It posts HANDLE_MSG1_BEGIN at the start of the scan and HANDLE_MSG1_SUCCESS at the
 * end. Callers then copy the results with GetWBSList, which takes the same instance lock as
 * addWBSList.
 */
package Nets;

import Utils.BasicUtils;
import Utils.CommDefs;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;

public class DetectWBS {
	// 多波广播地址与端口
	private static final String WBS_IGMP_ADDR = "230.66.88.11";
	private static final int WBS_IGMP_PORT = 18998;

	/**
	 * Scan length in milliseconds. It is used both as the socket receive timeout and as the total
	 * listen window.
	 */
	private static final int DETECT_TIME_OUT_DEFAULT = 4000;

	private List<NetsComm.WBSInfo> m_wbsInfoList = new ArrayList<NetsComm.WBSInfo>();

	/**
	 * StartDetect's wait loop reads the value stored by the previous call before replacing it. For
	 * example, 4000 ms gives at most 40 polls of 100 ms.
	 */
	private int m_detectScanTimeOut = DETECT_TIME_OUT_DEFAULT;
	private Handler m_handler = null;

	/**
	 * The scan thread sets this to RUNNING and back to STOPPED, and StartDetect reads it to refuse
	 * a scan that would overlap a running one.
	 */
	private byte m_threadRunFlag = CommDefs.THREAD_RUNFLAG_STOPPED;

	private DetectWBS() {
	}

	/**
	 * Holder idiom: the instance is created the first time getInstance runs, and JVM class
	 * initialisation makes that creation thread-safe.
	 */
	private static class SingletonHolder {
		static final DetectWBS INSTANCE = new DetectWBS();
	}

	public static DetectWBS getInstance() {
		return SingletonHolder.INSTANCE;
	}

	private Object readResolve() {
		return getInstance();
	}

	public boolean StartDetect(Handler handler) {
		return StartDetect(handler, DETECT_TIME_OUT_DEFAULT);
	}

	/**
	 * Returns false if the previous scan is still running after the wait. Otherwise it starts a
	 * new scan that uses timeDetect for both the socket timeout and the listen window.
	 */
	public boolean StartDetect(Handler handler, int timeDetect) {
		for (int i = 0; i < m_detectScanTimeOut / 100; i++) {
			if (CommDefs.THREAD_RUNFLAG_STOPPED == m_threadRunFlag) {
				break;
			}
			BasicUtils.CustomSleep(100);
		}

		if (CommDefs.THREAD_RUNFLAG_STOPPED != m_threadRunFlag)
			return false;

		m_handler = handler;
		m_detectScanTimeOut = timeDetect;

		Update(m_detectScanTimeOut);

		return true;
	}

	private void Update(int TimeOut) {
		// Clearing the list before the thread starts means GetWBSList shows only servers found by
		// the new scan.
		m_wbsInfoList.clear();

		Thread t = new Thread(findWhiteBoardServerThread);
		t.start();
	}

	Runnable findWhiteBoardServerThread = new Runnable() {
		@Override
		public void run() {
			BasicUtils.HandlerMsg(m_handler, CommDefs.HANDLE_MSG1_BEGIN,
					0);
			m_threadRunFlag = CommDefs.THREAD_RUNFLAG_RUNNING;
			MulticastSocket datagramSocket = null;
			byte[] recvMessage = new byte[1024];
			DatagramPacket datagramPacket = new DatagramPacket(recvMessage,
					recvMessage.length);

			try {
				datagramSocket = new MulticastSocket(WBS_IGMP_PORT);

				InetAddress group = InetAddress.getByName(WBS_IGMP_ADDR);
				// When no packet arrives within the timeout, receive throws
				// SocketTimeoutException, an IOException, so the catch block below is the usual
				// way a quiet scan ends.
				datagramSocket.setSoTimeout(m_detectScanTimeOut);
				// The interface of the first non-loopback IPv4 address; loopback only when there is none.
				datagramSocket.setNetworkInterface(NetworkInterface
						.getByInetAddress(InetAddress.getByName(NetsComm.getLocalIpv4Addr())));
				datagramSocket.joinGroup(group);
				// Passing true asks the socket to disable local loopback of multicast datagrams.
				datagramSocket.setLoopbackMode(true);

				long startTime = System.currentTimeMillis();
				// The window is checked only between receives, so a scan can run nearly twice the
				// timeout. With 4000 ms, a packet at 3900 ms lets the next receive block until
				// about 7900 ms.
				while (m_detectScanTimeOut + startTime > System
						.currentTimeMillis()) {
					datagramSocket.receive(datagramPacket);

					// DecodeBuf returns null for packets that fail its checks, and addWBSList
					// ignores null.
					addWBSList(DecodeBuf(datagramPacket));
				}
				datagramSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
				if (datagramSocket != null)
					datagramSocket.close();
			}
			// The handler gets HANDLE_MSG1_SUCCESS on every exit, including errors, before the flag
			// is reset. A restart requested from that message may still wait in StartDetect.
			BasicUtils.HandlerMsg(m_handler, CommDefs.HANDLE_MSG1_SUCCESS,
					0);
			m_threadRunFlag = CommDefs.THREAD_RUNFLAG_STOPPED;
		}
	};

	/**
	 * Clears the caller's list, then adds references to the same WBSInfo objects, so later changes
	 * to an entry are visible through both lists.
	 */
	public void GetWBSList(List<NetsComm.WBSInfo> list) {

		synchronized (this) {
			list.clear();
			Log.i("lsp","m_wbsInfoList++++size ::::"+m_wbsInfoList.size());
			int size = m_wbsInfoList.size();
			for (int i = 0; i < size; i++) {
				list.add(m_wbsInfoList.get(i));
			}
		}
	}

	// 解析白板服务器信息包, 格式不符时返回null
	private NetsComm.WBSInfo DecodeBuf(DatagramPacket datagramPacket) {
		// Layout read here: bytes 10–11 hold the packet length, 12–13 the port, 14 the password
		// length with the password from 15, and 22–23 the name length with the UTF-8 name from 24.
		NetsComm.WBSInfo info = new NetsComm.WBSInfo();

		byte[] recvMsg = datagramPacket.getData();

		short packetLen = (short) NetsComm.GetLenFromBuf(recvMsg,
				10, 2);
		short nameLen = (short) NetsComm.GetLenFromBuf(recvMsg,
				22, 2);

		// Example: a 5-byte name must come with a packet length of 29 (5 + 24), and the name then
		// fills bytes 24–28.
		if (nameLen < 1
				|| packetLen != (nameLen + 12 + 10 + 2)
				|| nameLen + 24 > recvMsg.length)
			return null;

		String strName;
		{
			byte[] Name = new byte[nameLen];
			int i;
			for (i = 0; i < nameLen; i++)
				Name[i] = recvMsg[i + 24];

			try {
				strName = new String(Name, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return null;
			}
		}

		// 读取解析第二部分
		short PasswdLen = (short) NetsComm.GetLenFromBuf(recvMsg,
				14, 1);
		// A password length of 0 gives an empty string, not null, so the equals check in
		// addWBSList still works.
		if (PasswdLen < 0 || PasswdLen + 15 > recvMsg.length)
			return null;
		String strPasswd = null;
		{
			char[] Passwd = new char[PasswdLen];
			int i;
			for (i = 0; i < PasswdLen; i++)
				Passwd[i] = (char) recvMsg[i + 15];

			strPasswd = new String(Passwd);
		}

		info.appName = strName;
		// The address comes from the datagram's sender, not from the payload.
		info.addr = datagramPacket.getAddress().getHostAddress();
		info.port = NetsComm.GetLenFromBuf(recvMsg, 12, 2);
		info.serverPasswd = strPasswd;

		return info;
	}

	/**
	 * appName is not compared, so when the same address, port and password come back under another
	 * name, the first entry is kept.
	 */
	private synchronized void addWBSList(NetsComm.WBSInfo info) {
		if (info == null)
			return;

		if (0 == m_wbsInfoList.size()) {
			m_wbsInfoList.add(info);
			return;
		}

		synchronized (this) {
			int size = m_wbsInfoList.size();
			for (int i = 0; i < size; i++) {
				if (info.addr.equals(m_wbsInfoList.get(i).addr)
						&& info.port == m_wbsInfoList.get(i).port
						&& info.serverPasswd
								.equals(m_wbsInfoList.get(i).serverPasswd)) {
					return;
				}
			}

			m_wbsInfoList.add(info);
		}
	}
}
