/*
 * Opens the camera in onResume and releases it in onPause, so it is held only while the screen is
 * visible. Every preview frame goes through the QR-only decoder on the callback thread, and the
 * first hit removes the callback and finishes with the text. The surface may appear before or
 * after the camera opens, so both surfaceCreated and onResume attach the preview display,
 * whichever comes second.
 */
package main;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.example.fitcom.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.zxing.camera.FitXYStrategy;
import com.zxing.util.BarcodeCallback;
import com.zxing.util.BarcodeResult;
import com.zxing.util.Decoder;
import com.zxing.util.DefaultDecoderFactory;
import com.zxing.util.Size;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Scans QR codes from the camera preview: each preview frame is decoded until one holds a code,
 * whose text is returned as extra "textMsg" with RESULT_OK. Back returns RESULT_CANCELED.
 */
public class ContinuousCaptureActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {
	private Camera m_camera;
	private Size m_previewSize;
	private Decoder m_decoder;
	private SurfaceHolder m_surfaceHolder;

	private BarcodeCallback m_barcodeCallback = new BarcodeCallback() {
		@Override
		public void barcodeResult(BarcodeResult result) {
			Intent intent = new Intent();
			intent.putExtra("textMsg", result.getText());
			setResult(RESULT_OK, intent);
			finish();
		}

		@Override
		public void possibleResultPoints(List<ResultPoint> resultPoints) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.continuous_scan);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);

		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// Limiting formats to QR makes each frame try a single reader.
		hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
		m_decoder = new DefaultDecoderFactory().createDecoder(hints);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			// After the permission dialog, the activity resumes again and this method reruns with
			// the answer.
			requestPermissions(new String[] { Manifest.permission.CAMERA }, 0);
			return;
		}

		m_camera = Camera.open();
		Camera.Parameters parameters = m_camera.getParameters();
		List<Size> sizes = new ArrayList<Size>();
		for (Camera.Size size : parameters.getSupportedPreviewSizes())
			sizes.add(new Size(size.width, size.height));
		// The preview fills the screen, whose long side matches the camera's width.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		Size desired = new Size(Math.max(metrics.widthPixels, metrics.heightPixels),
				Math.min(metrics.widthPixels, metrics.heightPixels));
		// FitXYStrategy picks among the supported sizes for this landscape target; the chosen
		// dimensions are reused to read each frame.
		m_previewSize = new FitXYStrategy().getBestPreviewSize(sizes, desired);
		parameters.setPreviewSize(m_previewSize.width, m_previewSize.height);
		m_camera.setParameters(parameters);
		m_camera.setPreviewCallback(this);
		if (m_surfaceHolder != null)
			surfaceCreated(m_surfaceHolder);
		m_camera.startPreview();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (m_camera != null) {
			// Removing the callback first keeps frames from reaching the decoder while the camera
			// is released; the null field also stops onPreviewFrame from acting.
			m_camera.setPreviewCallback(null);
			m_camera.stopPreview();
			m_camera.release();
			m_camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The default NV21 preview data starts with the full width by height luminance plane,
		// which is all this source reads; the whole frame is searched.
		Result result = m_decoder.decode(new PlanarYUVLuminanceSource(data,
				m_previewSize.width, m_previewSize.height, 0, 0,
				m_previewSize.width, m_previewSize.height, false));
		if (result != null && m_camera != null) {
			// Cleared before finishing so later frames cannot report a second result.
			m_camera.setPreviewCallback(null);
			m_barcodeCallback.barcodeResult(new BarcodeResult(result));
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		m_surfaceHolder = holder;
		if (m_camera == null)
			return;
		try {
			m_camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Dropped so a later onResume does not attach a destroyed surface.
		m_surfaceHolder = null;
	}
}
