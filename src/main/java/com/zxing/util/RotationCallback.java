package com.zxing.util;

/**
 * A callback for listening to rotation changes.
 */
public interface RotationCallback {
	/**
	 * Called when rotation changes.
	 */
	void onRotationChanged(int rotation);

}
