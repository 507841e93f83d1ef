/*
 * Subclasses supply scoring and placement; the base class runs the selection.
 */
package com.zxing.camera;

import android.graphics.Rect;

import com.zxing.util.Size;

import java.util.List;

/**
 * 按得分从相机支持的预览尺寸中选择最合适的一个, 并给出预览在取景框中的位置
 */
public abstract class PreviewScalingStrategy {
	// 得分越高越合适
	protected abstract float getScore(Size size, Size desired);

	public abstract Rect scalePreview(Size previewSize, Size viewfinderSize);

	public Size getBestPreviewSize(List<Size> sizes, Size desired) {
		Size best = null;
		float bestScore = -1;
		// Strictly greater keeps the earlier size on a tie; an empty list, or scores all at or
		// below -1, give null.
		for (Size size : sizes) {
			float score = getScore(size, desired);
			if (score > bestScore) {
				best = size;
				bestScore = score;
			}
		}
		return best;
	}
}
