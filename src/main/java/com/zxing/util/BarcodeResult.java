/*
 * Wraps a zxing Result; getText reads the text from it, so the result must not be null.
 */
package com.zxing.util;

import com.google.zxing.Result;

/**
 * 解码结果: zxing的Result及其文本
 */
public class BarcodeResult {
	private final Result mResult;

	public BarcodeResult(Result result) {
		mResult = result;
	}

	public Result getResult() {
		return mResult;
	}

	public String getText() {
		return mResult.getText();
	}
}
