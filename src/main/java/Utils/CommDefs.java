/*
 * Constants shared across the app: byte codes for a worker thread's run state, int work-status
 * codes, and message codes sent through a Handler. NetsUploadClient, for example, posts
 * HANDLE_MSG1_ABORT when a connect is cancelled.
 */
package Utils;

/**
 * 通信相关定义
 *
 */
public class CommDefs {
    /**
     * NetsUploadClient initialises its run flag to this stopped value.
     */
    public static final byte THREAD_RUNFLAG_STOPPED = 0x11;
    // 线程停止标志
    public static final byte THREAD_RUNFLAG_STOPPING = 0x10;
    // 线程停止中标志
    public static final byte THREAD_RUNFLAG_RUNNING = 0x01;
    // 线程运行中标志
    public static final byte THREAD_RUNFLAG_PAUSE = 0x02;
    // 线程暂停中标志

    public static final int WORK_STATUS_PROCESS = 1;// 状态，运行
    public static final int WORK_STATUS_PAUSE = 2;// 状态，暂停
    public static final int WORK_STATUS_ERROR= 3;// 状态，故障

    /**
     * handle消息类型：开始，成功，失败，终止
     */
    public static final int HANDLE_MSG1_BEGIN = 0;
    public static final int HANDLE_MSG1_SUCCESS = 1;
    public static final int HANDLE_MSG1_FAIL = -1;
    public static final int HANDLE_MSG1_ABORT = 2;
    public static final int HANDLE_MSG1_PROGRESS = 10;
    public static final int HANDLE_MSG1_ERROR = -10;
}
