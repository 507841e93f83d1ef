/*
 * Ranks camera preview sizes by closeness to a desired size, penalizing aspect distortion most,
 * and always stretches the preview over the whole viewfinder.
 */
package com.zxing.camera;

import android.graphics.Rect;

import com.zxing.util.Size;

public class FitXYStrategy extends PreviewScalingStrategy{
	private static final String TAG = FitXYStrategy.class.getSimpleName();

	
	private static float absRatio(float ratio) {
		return ratio < 1.0f ? 1.0f / ratio : ratio;
	}
	
	@Override
	protected float getScore(Size size, Size desired) {
		float score = 0.0f;
		if (size.width > 0 && size.height > 0) {
			float scaleX = absRatio(1.0f * size.width / desired.width);
			float scaleY = absRatio(1.0f * size.height / desired.height);
			score = (1.0f / scaleX / scaleY);

			// Distortion counts cubed. For 1280x720 against 1920x1080, both scales fold to 1.5,
			// giving a score of 1/2.25 ≈ 0.44; the ratios match, so distortion is 1 and the score
			// stays 0.44.
			float ratioSize = 1.f * size.width / size.height;
			float ratioDesired = (1.f * desired.width) / desired.height;
			float distortion = absRatio(ratioSize/ratioDesired);
			score *= ((1.0f / distortion / distortion) / distortion);
		}

		return score;
	}

	@Override
	public Rect scalePreview(Size previewSize, Size viewfinderSize) {
		return new Rect(0, 0, viewfinderSize.width, viewfinderSize.height);
	}

}
