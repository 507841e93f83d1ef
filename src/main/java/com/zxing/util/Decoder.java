/*
 * Binarizes the frame with HybridBinarizer and runs one decode, resetting the reader afterwards.
 */
package com.zxing.util;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * 用zxing的Reader解码一帧亮度数据, 没有找到条码时返回null
 */
public class Decoder {
	private final Reader mReader;

	public Decoder(Reader reader) {
		mReader = reader;
	}

	public Result decode(LuminanceSource source) {
		try {
			return mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			return null;
		} finally {
			// reset runs on success and failure alike, so no state carries into the next frame.
			mReader.reset();
		}
	}
}
