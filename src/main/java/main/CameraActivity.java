/*
 * Goes through camera permission, the system capture app and NetsControlUpload in that order,
 * finishing on any refusal or missing result. The captured thumbnail is compressed to JPEG in
 * memory and handed to the upload along with this activity's handler, which the upload uses for
 * progress and completion. The cancel button calls CancelUpload.
 */
package main;

import Nets.NetsControlUpload;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.fitcom.R;

import java.io.ByteArrayOutputStream;

/**
 * Takes a photo with the system camera app and uploads it as a JPEG under a time name, showing
 * the percent with a cancel button; it finishes when the upload ends.
 */
public class CameraActivity extends Activity implements View.OnClickListener {
	private static final int CAPTURE_CODE = 1;
	private static final int JPEG_QUALITY = 90;

	private View m_progressRelative;
	private ProgressBar m_progressBar;
	private TextView m_showPercent;

	/**
	 * arg1 0 shows the progress, 10 carries the percent in arg2; any other code ends the upload.
	 */
	Handler handlerUpload = new Handler() {
		// Runs on the main thread's looper, since the Handler was created there without an
		// explicit looper.
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case 0:
				m_progressRelative.setVisibility(View.VISIBLE);
				break;
			case 10:
				m_progressBar.setProgress(msg.arg2);
				m_showPercent.setText(msg.arg2 + "%");
				break;
			default:
				finish();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_activity);
		m_progressRelative = findViewById(R.id.progressBarUploadRelative);
		m_progressBar = (ProgressBar) findViewById(R.id.progressBarUploadCameraImage);
		m_showPercent = (TextView) findViewById(R.id.showPercent);
		findViewById(R.id.progressCancel).setOnClickListener(this);
		m_progressRelative.setVisibility(View.INVISIBLE);

		// After a recreation, the capture is already under way and its result still arrives in
		// onActivityResult, so the camera is not launched again.
		if (savedInstanceState != null)
			return;
		// The camera app refuses an app that declares the camera permission without holding it.
		if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
			requestPermissions(new String[] { Manifest.permission.CAMERA }, CAPTURE_CODE);
		else
			TakePhoto();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty grantResults, as when the request is interrupted, also finishes.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			TakePhoto();
		else
			finish();
	}

	private void TakePhoto() {
		try {
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAPTURE_CODE);
		} catch (ActivityNotFoundException e) {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null || data.getExtras() == null
				|| !(data.getExtras().get("data") instanceof Bitmap)) {
			finish();
			return;
		}

		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG,
				JPEG_QUALITY, jpeg);
		NetsControlUpload upload = NetsControlUpload.getInstance();
		upload.LoadImage(jpeg.toByteArray(), jpeg.size());
		// The handler is set before Start so the first progress message can reach it.
		upload.SetHandler(handlerUpload);
		upload.Start();
	}

	@Override
	public void onClick(View view) {
		NetsControlUpload.getInstance().CancelUpload();
	}
}
