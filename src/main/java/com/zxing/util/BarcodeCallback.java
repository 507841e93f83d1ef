/*
 * Receives decoded barcode results and candidate result points from a scanner.
 */
package com.zxing.util;

import com.google.zxing.ResultPoint;

import java.util.List;

public interface BarcodeCallback {

	void barcodeResult(BarcodeResult result);

	void possibleResultPoints(List<ResultPoint> resultPoints);


}
