/*
 * Uploads one image or file to a server as a first package followed by data packages of up to
 * 60000 bytes. Each load method calls Init and then stages the content: images become JPEG bytes
 * in m_imageData, while other files are read chunk by chunk through a RandomAccessFile. There are
 * two sending paths over that shared state. UploadThreadFun runs on the thread started by Start
 * and does blocking writes and 12-byte reads through NetsUploadClient. DispatchWriteMsg and
 * DispatchMsg build the same packages into a ByteBuffer as outside code delivers replies. Progress
 * and outcome reach the handler as HANDLE_MSG1_* messages.
 */
package Nets;

import Utils.BasicUtils;
import Utils.CommDefs;
import Utils.FileUtils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NetsControlUpload {
	// 上传文件
	private static class SingletonHolder {
		static final NetsControlUpload INSTANCE = new NetsControlUpload();
	}

	/**
	 * Starting size of m_imageData; LoadImage replaces the array with a larger one when content
	 * exceeds it.
	 */
	public final static int UPLOAD_IMAGE_SIZE_MAX = 1024 * 1024;

	public static NetsControlUpload getInstance() {
		return SingletonHolder.INSTANCE;
	}

	private Object readResolve() {
		return getInstance();
	}

	private NetsControlUpload() {
		m_bThreadRunFlag = false;

		m_client = new NetsUploadClient();

		m_imageData = new byte[UPLOAD_IMAGE_SIZE_MAX];

		// 60012 is the 12-byte header plus the 60000-byte maximum chunk that EncodeDataReqPackage
		// writes.
		m_writeBuffer = new byte[60012];
		m_readBuffer = new byte[60012];

		m_recvHeaderInfo = new NetsComm.PacketHeaderInfo();

		Init();
	}

	private Handler m_handler = null;
	private NetsUploadClient m_client;

	public void SetHandler(Handler handler) {
		m_handler = handler;
	}

	// 服务器文件的session编号
	private int m_curSessionId;

	// 当前数据包的位置
	private int m_curPackageIndex;

	// 上传类型
	private boolean m_isUploadImage;// 是否上传图片

	// 当前上传或下载的文件或图片的大小
	private int m_dataSize;
	/**
	 * Bytes already placed into data packages. Each EncodeDataReqPackage call advances it, and the
	 * upload is finished when it reaches m_dataSize.
	 */
	private int m_dataPos;

	// 图片,接收/发送时的缓冲区
	private byte[] m_imageData;
	// 文件名
	private String m_fileName;// 要上传或下载的文件名
	// 控制文件发送
	private boolean m_reqBase;
	// 图片质量
	private byte m_imageQuality = 90;
	/**
	 * When true, LoadFile sends jpg, bmp, png and gif files through LoadImage so they are
	 * re-encoded as JPEG.
	 */
	private boolean m_isCompressImageFile = true;
	private boolean m_isCompressImageCamera = true;
	// 读取文件数据
	private RandomAccessFile m_fileHandle = null;

	// 读写数据缓冲区
	private byte[] m_writeBuffer = null;
	private byte[] m_readBuffer = null;
	/**
	 * Number of bytes of m_writeBuffer to send, as set by the byte-array encoders.
	 */
	private int m_writeBufferLen = 0;

	private NetsComm.PacketHeaderInfo m_recvHeaderInfo = null;

	/**
	 * Resets the per-upload state and clears the cancel flag. It does not close m_fileHandle or
	 * change the buffers or quality settings. Setting m_reqBase to true makes the next
	 * DispatchWriteMsg emit the first package.
	 */
	public void Init() {
		m_bCancel = false;
		m_curSessionId = 0;
		m_curPackageIndex = 0;
		m_fileName = null;
		m_isUploadImage = true;
		m_dataSize = 0;
		m_dataPos = 0;
		m_writeBufferLen = 0;
		m_reqBase = true;
	}

	/**
	 * The flag is set here, before the thread starts, so a call right after this one returns
	 * false.
	 */
	public boolean Start() {
		if (true == m_bThreadRunFlag) {
			return false;
		}
		m_bThreadRunFlag = true;

		Thread t = new Thread(uploadThread);
		t.start();

		return true;
	}

	/**
	 * Both flags are volatile because the caller's thread writes them and the upload thread reads
	 * them.
	 */
	private volatile boolean m_bCancel = false;
	private volatile boolean m_bThreadRunFlag = false;

	public void CancelUpload() {
		m_bCancel = true;
	}

	public void SetImageFileCompress(boolean bFlag) {
		m_isCompressImageFile = bFlag;
	}

	public void SetImageCameraCompress(boolean bFlag) {
		m_isCompressImageCamera = bFlag;
	}

	/**
	 * Clamps the quality: 5 becomes 10, and 100 becomes 95.
	 */
	public void SetImageQuality(byte quality) {
		m_imageQuality = quality;
		if (m_imageQuality < 10) {
			m_imageQuality = 10;
		} else if (m_imageQuality > 95) {
			m_imageQuality = 95;
		}
	}

	// 加载文件(支持图片),返回文件大小
	public long LoadFile(String fileName) {
		// For an image suffix this returns the compressed JPEG size, not the file length. It
		// returns 0 when the file cannot be opened.
		long fileLen = 0;

		Init();

		m_isUploadImage = false;
		m_fileName = FileUtils.getFileName(fileName);
		String fileSuffix = FileUtils.getFileSuffix(fileName);

		// The suffix check is case-sensitive, so "JPG" takes the raw-file path.
		if (true == m_isCompressImageFile
				&& (fileSuffix.compareTo("jpg") == 0
						|| fileSuffix
								.compareTo("bmp") == 0
						|| fileSuffix
								.compareTo("png") == 0 || fileSuffix
							.compareTo("gif") == 0)) {
			fileLen = LoadImage(fileName);
		} else {
			try {
				// Closes the handle from any earlier LoadFile before opening a new one.
				if (null != m_fileHandle) {
					m_fileHandle.close();
					m_fileHandle = null;
				}

				m_fileHandle = new RandomAccessFile(fileName, "r");
				m_dataPos = 0;

				fileLen = m_fileHandle.length();
				m_dataSize = (int) fileLen;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				fileLen = 0;
			} catch (IOException e) {
				e.printStackTrace();
				fileLen = 0;
			}
		}

		return fileLen;
	}

	/**
	 * The bounds pass reads only the dimensions. inSampleSize is outHeight / 1080, truncated, with
	 * 1 as the minimum. For example, height 3000 gives 2 and height 800 gives 0, which becomes 1.
	 */
	int LoadImage(String fileName) {
		Init();

		m_isUploadImage = true;
		m_fileName = FileUtils.getFileName(fileName);

		BitmapFactory.Options options = new BitmapFactory.Options();
		// 声明只是解析bitmap的边际信息并不需要解析bitmap对象，以此节约内存
		options.inJustDecodeBounds = true;
		// 获取待传文件的边际信息，存储在options对象中
		BitmapFactory.decodeFile(fileName, options);
		// 按高度1080计算缩放比例
		int be = (int) (options.outHeight / 1080f);
		if (be <= 0)
			be = 1;

		options.inSampleSize = be;
		// options的inJustDecodeBounds设为false,因为需要利用BitmapFactory解析图片
		options.inJustDecodeBounds = false;

		Bitmap bmp = BitmapFactory.decodeFile(fileName, options);

		// Each LoadImage overload calls Init again, so the name and flags are set once more in the
		// next call.
		return LoadImage(bmp, m_fileName);
	}

	// 装载图片数据,压缩为JPEG
	public int LoadImage(Bitmap bmp, String fileName) {
		Init();

		m_isUploadImage = true;
		m_fileName = fileName;
		// A file that does not decode loads nothing.
		if (null == bmp)
			return 0;

		ByteArrayOutputStream bmpOutStream = new ByteArrayOutputStream();
		// The quality is the value kept between 10 and 95 by SetImageQuality, 90 by default.
		bmp.compress(Bitmap.CompressFormat.JPEG, m_imageQuality, bmpOutStream);

		return LoadImage(bmpOutStream, m_fileName);
	}

	public int LoadImage(ByteArrayOutputStream bmpOutStream, String fileName) {
		Init();

		m_isUploadImage = true;
		m_fileName = fileName;

		if (bmpOutStream.size() > m_imageData.length)
			m_imageData = new byte[bmpOutStream.size()];

		// The buffer only grows: file chunks are staged through it as well.
		System.arraycopy(bmpOutStream.toByteArray(), 0, m_imageData, 0, bmpOutStream.size());
		m_dataPos = 0;
		m_dataSize = bmpOutStream.size();

		return m_dataSize;
	}

	// 装入图片数据,缓冲区不足时重新分配
	public void LoadImage(byte[] data, int size) {
		Init();

		Date date = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");

		m_isUploadImage = true;
		// The name is the local time written as 14 digits, followed by ".jpg".
		m_fileName = format.format(date) + ".jpg";

		if (size > m_imageData.length)
			m_imageData = new byte[size];

		System.arraycopy(data, 0, m_imageData, 0, size);
		m_dataPos = 0;
		m_dataSize = size;
	}

	/*
	 * 组装首包
	 * 
	 * 偏移 名称 类型 长度 说明 0~11 package_header 无 12 包头 12 total_size Inter 4 待传内容大小
	 * 16 padding char 6 保留 22 file_type char 1 待传内容类型，1 - 图片、2 - 文件 23 name_len Inter
	 * 2 名称长度 25 name char ~ 名称
	 */
	boolean EncodeFirstPackage(long fileSize, String fileName) {
		// Writes the low 32 bits of the size, least significant byte first. For example, 70000
		// (0x11170) becomes 0x70, 0x11, 0x01, 0x00.
		m_writeBuffer[12] = (byte) (fileSize & 0xFF);
		m_writeBuffer[13] = (byte) (fileSize >> 8 & 0xFF);
		m_writeBuffer[14] = (byte) (fileSize >> 16 & 0xFF);
		m_writeBuffer[15] = (byte) (fileSize >> 24 & 0xFF);

		if (true == m_isUploadImage) {
			m_writeBuffer[22] = 1;
		} else {
			m_writeBuffer[22] = 2;
		}

		m_writeBufferLen = 23;

		try {
			byte[] nameBytes = fileName.getBytes("UTF-8");
			int nameLen = nameBytes.length;

			m_writeBuffer[23] = (byte) (nameLen & 0xFF);
			m_writeBuffer[24] = (byte) (nameLen >> 8 & 0xFF);

			if (nameLen > 0)
				System.arraycopy(nameBytes, 0, m_writeBuffer, 25, nameLen);

			// The 2 length bytes are added to the length. For the name "a.jpg" (5 bytes),
			// m_writeBufferLen becomes 30 and the header's body length 18.
			nameLen += 2;
			m_writeBufferLen += nameLen;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}

		// sessionId赋为0
		NetsComm.EncodeHeader(m_writeBuffer, 17,
				1,
				0, 0, m_writeBufferLen - 12);

		return true;
	}

	/*
	 * 组装数据包
	 * 
	 * 偏移 名称 类型 长度 说明 0~11 header char 12 头部信息 12 data char ~ 文件数据
	 * 范围[0~60000]
	 */
	void EncodeDataReqPackage(int sessionId, int packageIndex) {
		int packageSize;

		// Example: 130000 bytes go out as packages 0, 1 and 2 of 60000, 60000 and 10000 bytes.
		if (m_dataSize - m_dataPos > 60000)
			packageSize = 60000;
		else
			packageSize = m_dataSize - m_dataPos;

		NetsComm.EncodeHeader(m_writeBuffer, 17,
				2, sessionId, packageIndex,
				packageSize);

		if (true == m_isUploadImage)
			System.arraycopy(m_imageData, m_dataPos, m_writeBuffer,
					12, packageSize);
		else {
			try {
				// File chunks are read straight into the write buffer after the 12-byte header.
				m_fileHandle.seek(m_dataPos);
				m_fileHandle.read(m_writeBuffer, 12,
						packageSize);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		m_writeBufferLen = packageSize + 12;

		m_dataPos += packageSize;
	}

	void EncodeFirstPackage(ByteBuffer writeBuffer, long fileSize,
			String fileName) {
		// The limit is opened first because earlier calls leave it at the previous packet's
		// length.
		writeBuffer.limit(writeBuffer.capacity());
		writeBuffer.position(12);
		// 12
		writeBuffer.put((byte) (fileSize & 0xFF));
		writeBuffer.put((byte) (fileSize >> 8 & 0xFF));
		writeBuffer.put((byte) (fileSize >> 16 & 0xFF));
		writeBuffer.put((byte) (fileSize >> 24 & 0xFF));

		writeBuffer.position(22);
		if (true == m_isUploadImage) {
			writeBuffer.put((byte) 1);
		} else {
			writeBuffer.put((byte) 2);
		}

		int packageLen = 23;

		try {
			byte[] nameBytes = fileName.getBytes("UTF-8");
			int nameLen = nameBytes.length;

			writeBuffer.put((byte) (nameLen & 0xFF));
			writeBuffer.put((byte) (nameLen >> 8 & 0xFF));

			if (nameLen > 0) {
				writeBuffer.put(nameBytes, 0, nameLen);
			}

			packageLen += 2 + nameLen;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// sessionId赋为0
		NetsComm.EncodeHeader(writeBuffer, 17,
				1,
				0, 0, packageLen - 12);
		// The header is encoded last because the body length is known only after the name is
		// written. The buffer is then left with position 0 and limit equal to the packet length,
		// ready to be sent.
		writeBuffer.position(0);
		writeBuffer.limit(packageLen);
	}

	void EncodeDataReqPackage(ByteBuffer writeBuffer, int sessionId,
			int packageIndex) {
		int packageSize;

		if (m_dataSize - m_dataPos > 60000) {
			packageSize = 60000;
		} else {
			packageSize = m_dataSize - m_dataPos;
		}

		NetsComm.EncodeHeader(writeBuffer, 17,
				2, sessionId, packageIndex,
				packageSize);
		// Reopens the limit, which the previous package left at its own length.
		writeBuffer.limit(writeBuffer.capacity());

		if (true == m_isUploadImage) {
			writeBuffer.put(m_imageData, m_dataPos, packageSize);
		} else {
			try {
				// 数据量太大,采用分割传送
				m_fileHandle.seek(m_dataPos);
				m_fileHandle.read(m_imageData, 0, packageSize);

				writeBuffer.put(m_imageData, 0, packageSize);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Exposes exactly the header plus this chunk for sending.
		writeBuffer.position(0);
		writeBuffer.limit(12 + packageSize);
		m_dataPos += packageSize;
	}

	/*************************************************************************
	 * 消息响应
	 *************************************************************************/
	public void DispatchWriteMsg(ByteBuffer writeBuffer) {
		// Does nothing when nothing is loaded or after a finished upload, because success sets
		// m_dataSize to 0. m_reqBase limits the first package to once per load, and DispatchMsg
		// produces later packages.
		if (0 == m_dataSize)
			return;

		Log.e("Upload", "Write: " + m_dataSize);
		if (true == m_reqBase) {
			EncodeFirstPackage(writeBuffer, m_dataSize, m_fileName);
			BasicUtils.HandlerMsg(m_handler,
					CommDefs.HANDLE_MSG1_BEGIN, 0);
			m_reqBase = false;
		}
	}

	public boolean DispatchMsg(NetsComm.PacketHeaderInfo header, ByteBuffer readBuffer,
			ByteBuffer writeBuffer) {
		Log.e("Upload", "Read: " + header.subCmd + " "
				+ header.packageIndex + " " + header.dataLen);
		// subCmd 1 answers the first package: a dataLen of 0 means it was accepted, and the header
		// carries the session id. subCmd 2 acknowledges one data package.
		switch (header.subCmd) {
		case 1:
			if (0 == header.dataLen) {// 首包
				m_curSessionId = header.sessionId;
				m_curPackageIndex = 0;
				m_dataPos = 0;

				BasicUtils.HandlerMsg(
						m_handler,
						CommDefs.HANDLE_MSG1_PROGRESS,
						1);

				// 返回真,填充数据包
				EncodeDataReqPackage(writeBuffer, m_curSessionId,
						m_curPackageIndex);
				return true;
			} else {
				BasicUtils.HandlerMsg(m_handler,
						CommDefs.HANDLE_MSG1_ERROR, 0);
			}
			break;
		case 2:
			// Only an acknowledgement matching the current session and index advances the upload.
			// Anything else reports HANDLE_MSG1_ERROR, then HANDLE_MSG1_ABORT, and runs Init.
			if (m_curSessionId == header.sessionId
					&& m_curPackageIndex == header.packageIndex) {
				m_curPackageIndex++;

				// Tracing 130000 bytes: the ack for index 0 reports 46 (60000 / 130000) and the
				// ack for index 1 reports 92. The ack for index 2 finds m_dataPos at 130000 and
				// reports success.
				if (m_dataPos < m_dataSize) {
					BasicUtils.HandlerMsg(m_handler,
							CommDefs.HANDLE_MSG1_PROGRESS,
							Float.valueOf(100f * m_dataPos / m_dataSize)
									.intValue());

					// 返回真,填充数据包
					EncodeDataReqPackage(writeBuffer, m_curSessionId,
							m_curPackageIndex);
					return true;
				} else {
					BasicUtils.HandlerMsg(m_handler,
							CommDefs.HANDLE_MSG1_SUCCESS, 0);

					// Setting this to 0 keeps DispatchWriteMsg idle until the next load.
					m_dataSize = 0;
					return true;
				}
			} else
				BasicUtils.HandlerMsg(m_handler,
						CommDefs.HANDLE_MSG1_ERROR, 0);
			break;
		default:
			break;
		}
		// 出错直接退出处理
		BasicUtils.HandlerMsg(m_handler,
				CommDefs.HANDLE_MSG1_ABORT, 0);
		Init();

		// Every path returns true, including the abort path.
		return true;
	}

	public void UploadThreadFun() {
		// Blocking path: it returns on the first failure after one error message. Neither this
		// method nor uploadThread closes the connection.
		if (m_dataSize <= 0
				|| false == EncodeFirstPackage(m_dataSize, m_fileName)) {
			BasicUtils.HandlerMsg(m_handler,
					CommDefs.HANDLE_MSG1_ERROR, 0);
			return;
		}

		BasicUtils.HandlerMsg(m_handler, CommDefs.HANDLE_MSG1_BEGIN,
				0);

		if (false == m_client.TryConnect()) {
			BasicUtils.HandlerMsg(m_handler, CommDefs.HANDLE_MSG1_FAIL,
					0);
			return;
		}

		if (false == m_client.Write(m_writeBuffer, m_writeBufferLen)) {
			BasicUtils.HandlerMsg(m_handler, CommDefs.HANDLE_MSG1_FAIL, 0);
			return;
		}

		// The first reply, a 12-byte header, is decoded only for its session id. Chunk replies are
		// read as 12 bytes and not decoded.
		if (false == m_client.Read(m_readBuffer, 12)) {
			BasicUtils.HandlerMsg(m_handler, CommDefs.HANDLE_MSG1_FAIL, 0);
			return;
		}

		NetsComm.DecodeHeader(m_recvHeaderInfo, m_readBuffer);// CM_FILE_REQ

		// m_dataPos starts at 0 from the load, so chunk 0 begins at the start of the content.
		m_curPackageIndex = 0;
		// Cancel is checked once per chunk, so the current write/read pair completes. Leaving the
		// loop this way reports HANDLE_MSG1_ABORT.
		while (true != m_bCancel) {
			if (m_dataPos >= m_dataSize) {
				BasicUtils.HandlerMsg(m_handler, CommDefs.HANDLE_MSG1_SUCCESS, 0);

				m_dataSize = 0;
				return;
			}

			// The session id comes from the first reply, decoded into m_recvHeaderInfo.
			EncodeDataReqPackage(m_recvHeaderInfo.sessionId, m_curPackageIndex);
			if (false == m_client.Write(m_writeBuffer, m_writeBufferLen)) {
				BasicUtils.HandlerMsg(m_handler, CommDefs.HANDLE_MSG1_FAIL, 0);
				return;
			}

			if (false == m_client.Read(m_readBuffer, 12)) {
				BasicUtils.HandlerMsg(m_handler, CommDefs.HANDLE_MSG1_FAIL, 0);
				return;
			}

			// Progress is reported after the reply is read, so the last chunk reports 100 before
			// the loop reports success.
			BasicUtils.HandlerMsg(
					m_handler,
					CommDefs.HANDLE_MSG1_PROGRESS,
					Float.valueOf(100f * m_dataPos / m_dataSize).intValue());

			m_curPackageIndex += 1;
		}

		BasicUtils.HandlerMsg(m_handler,
				CommDefs.HANDLE_MSG1_ABORT, 0);
	}

	Runnable uploadThread = new Runnable() {
		@Override
		public void run() {
			// The flag clears only when UploadThreadFun returns, so Start refuses new uploads
			// until then.
			m_bThreadRunFlag = true;
			UploadThreadFun();
			m_bThreadRunFlag = false;
		}
	};
}
