/*
 * Holds one shared heartbeat packet that is built once by the lazily created singleton. The packet
 * is handed out for sending, and Compare matches received packets against it byte by byte.
 */
package Nets;

/**
 * 心跳包处理类
 *
 */
public class NetsTimer {
    private byte[] m_timerPacket = null;
    private int m_timerPacketLen = 0;

    /**
     * 构造心跳包
     */
    private NetsTimer() {
        m_timerPacket = new byte[NetsComm.HEADER_LEN];
        m_timerPacketLen = NetsComm.HEADER_LEN;
        // The header is encoded with the two 0xffff values and three zeros. Compare accepts only
        // packets whose bytes equal exactly this HEADER_LEN-byte result.
        NetsComm.EncodeHeader(m_timerPacket, 0xffff, 0xffff, 0, 0, 0);
    }

    private static class SingletonHolder {
        static final NetsTimer INSTANCE = new NetsTimer();
    }

    /**
     * @return 返回单例
     */
    public static NetsTimer getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private Object readResolve() {
        return getInstance();
    }

    /**
     * @return 获取心跳包
     */
    public byte[] GetPacket() {
        return m_timerPacket;
    }

    /**
     * @return 获取心跳包大小
     */
    public int GetPacketLen() {
        return m_timerPacketLen;
    }

    /**
     * 比较是否为心跳包
     *
     * @return true: 是，false：否
     */
    public boolean Compare(byte[] packet, int len) {
        boolean boRet = false;
        // A length mismatch returns false without reading packet. On a length match, packet must
        // hold at least len bytes for the loop to finish.
        if (len == m_timerPacketLen) {
            for (int i = 0; i < len; i++) {
                if (packet[i] != m_timerPacket[i]) {
                    return boRet;
                }
            }
            boRet = true;
        }
        return boRet;
    }

}
