/*
 * Opens a TCP connection to the server address held by NetsComm and sends the link packet. The
 * link counts as up once a reply of the same length arrives; after that, Write and Read move raw
 * bytes over the same streams. TryConnect runs the connect Runnable on a fresh thread up to three
 * times, polling the shared flags every 100 ms for success or cancellation. The socket and both
 * streams are static, so all instances share one connection. Write and Read need TryConnect to
 * have succeeded first, since until then the streams are null.
 */
package Nets;

import Utils.BasicUtils;
import Utils.CommDefs;

import android.os.Handler;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

/**
 * upload接收
 *
 */
public class NetsUploadClient {
    private Thread m_thread = null;
    private byte m_bRunFlag = CommDefs.THREAD_RUNFLAG_STOPPED;
    private boolean m_bLinkFlag = false;
    /**
     * Checked on each TryConnect poll: when true, TryConnect posts HANDLE_MSG1_ABORT to m_handler
     * and returns false.
     */
    private boolean m_bCancel = false;// 取消连接
    /**
     * tcp相关的
     */
    private static Socket m_socketTcp;//   TCP的socket
    private static InputStream m_inputStream;
    private static OutputStream m_outputStream;
    /**
     * Both values are milliseconds: connecting may take up to 1.8 s, and each blocking read on the
     * socket may wait up to 200 s.
     */
    private static final int TCP_LINK_TIME_OUT = 1800; // TCP链路超时时间
    private static final int TCP_OPR_TIME_OUT = 200000; // TCP操作超时时间


    private Handler m_handler = null;
    private NetsComm.PacketHeaderInfo m_recvHeaderInfo = null;

    private NetCallback m_netCallback = null;// 数据返回

    public NetsUploadClient() {
        m_recvHeaderInfo = new NetsComm.PacketHeaderInfo();
        m_readBuf = new byte[100];
    }

    /**
     * @return true：连接成功，false：连接失败
     * @功能 尝试连接设备服务器
     */
    public boolean TryConnect() {
        m_inputStream = null;
        m_outputStream = null;
        m_bLinkFlag = false;
        {
            // Each attempt waits at least 15 polls of 100 ms (1.5 s), and longer while its thread
            // is alive. Three failed attempts therefore take at least 4.5 s.
            for (int i = 0; i < 3; i++) {
                // A Thread can be started only once, so each attempt wraps the same Runnable in a
                // new Thread.
                Thread t=new Thread(tcpLinkThread);
                t.start();
                // The next attempt starts only after this one has ended, as they share the socket.
                for (int j = 0; j < 15 || t.isAlive(); j++) {
                    if (true == m_bCancel) {
                        BasicUtils.HandlerMsg(m_handler,
                                CommDefs.HANDLE_MSG1_ABORT, 0);
                        return false;
                    }
                    BasicUtils.CustomSleep(100);
                    // The flag is read after the sleep, so a successful link is noticed up to 100
                    // ms after it happens.
                    if (true == m_bLinkFlag) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    Runnable tcpLinkThread = new Runnable() {
        @Override
        public void run() {
            try {
                m_inputStream = null;
                m_outputStream = null;

                // Each attempt replaces the shared static socket, which is why attempts must not
                // overlap.
                m_socketTcp = new Socket();

                // With no server IP the socket is never connected, so isConnected is false below
                // and the attempt fails quietly.
                if (NetsComm.GetServerIp() != null) {
                    SocketAddress remoteAddr = new InetSocketAddress(
                            NetsComm.GetServerIp(), NetsComm.GetServerPort());
                    m_socketTcp.connect(remoteAddr, TCP_LINK_TIME_OUT);

                }
                // This read timeout also bounds the handshake read, so a silent server can hold
                // this thread, and the polling loop in TryConnect, for up to 200 s.
                m_socketTcp.setSoTimeout(TCP_OPR_TIME_OUT);

                // 如果tcp连接成功则发送连接消息
                if (m_socketTcp.isConnected()) {
                    m_outputStream = m_socketTcp.getOutputStream();
                    m_inputStream = m_socketTcp.getInputStream();
                    m_outputStream.write(NetsComm.GetLinkBuf(), 0,
                            NetsComm.GetLinkBufLen());
                    m_outputStream.flush();
                    // The reply's content is not checked, only that as many bytes as the link
                    // packet arrived into the 100-byte m_readBuf before the timeout.
                    if (true == Read(m_readBuf, NetsComm.GetLinkBufLen())) {
                        m_bLinkFlag = true;
                        // Returns with the socket left open and both streams set, ready for Write
                        // and Read.
                        return;
                    }
                }
                m_socketTcp.close();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    m_socketTcp.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            // Reached on every failure path, whether the socket was not connected, the handshake
            // read failed or an exception was caught.
            m_bLinkFlag = false;
        }
    };
    /***
     *  以下为通信处理
     *  *
     * */
    public boolean Write(byte[] writeBuf, int writeBufLen) {
        boolean bRes = false;
        try {
            // Any IOException, such as a broken connection, makes Write return false instead of
            // throwing.
            m_outputStream.write(writeBuf, 0, writeBufLen);
            m_outputStream.flush();
            bRes = true;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bRes;
    }

    /**
     * Scratch buffer of 100 bytes, allocated in the constructor, that receives the handshake
     * reply.
     */
    byte[] m_readBuf = null;

    /**
     * Blocks until dataLength bytes have arrived. A read timeout raises SocketTimeoutException,
     * which is also an IOException, so Read returns false.
     */
    public boolean Read(byte tempBuf[], final int dataLength) {
        boolean bRet = false;
        try {

            // A short answer ends in an EOFException, an IOException.
            new DataInputStream(m_inputStream).readFully(tempBuf, 0, dataLength);
            bRet = true;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bRet;
    }
}
