package main;

import static main.AppTestSupport.*;
import static main.ShortcutsTest.linkedServer;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ProgressBar;

import Nets.NetsControlMain;
import Nets.NetsControlUpload;
import Nets.NetsDesktopMain;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	static final int ID_BTN_UPLOADFILE = 0xa0020103, ID_BTN_CAMERA = 0xa0020104,
			ID_PROGRESS_VIEW = 0xa0020302, ID_PROGRESS_CANCEL = 0xa0020303;

	@After
	public void tearDown() {
		stopServers();
	}

	static File file(String name, int size) throws Exception {
		File file = new File(Files.createTempDirectory("picked").toFile(), name);
		byte[] bytes = new byte[size];
		// The generator is seeded with the size, so a file of a given size always has the same
		// contents.
		new Random(size).nextBytes(bytes);
		Files.write(file.toPath(), bytes);
		return file;
	}

	static void pick(RemoteCtrlActivity activity, File file) {
		pick(activity, Uri.fromFile(file));
	}

	static void pick(RemoteCtrlActivity activity, Uri uri) {
		activity.findViewById(ID_BTN_UPLOADFILE).performClick();
		// The upload button must start a chooser for a result; the picked Uri is then delivered as
		// that result, and idling runs the upload start the activity posts.
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().setData(uri));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pickedFileUploadsWithProgressThenTheStreamResumes() throws Exception {
		StandInServer server = linkedServer(20401);
		RemoteCtrlActivity activity = Robolectric.buildActivity(RemoteCtrlActivity.class).setup().get();
		ProgressBar bar = activity.findViewById(ID_PROGRESS_VIEW);
		File picked = file("report.bin", 150000);

		pick(activity, picked);
		// The bar is hidden when the upload ends; by then it must read 100, and the stored file
		// must match the picked one byte for byte.
		waitFor("the end of the upload", 10000, () -> bar.getVisibility() == View.GONE);
		assertEquals(100, bar.getProgress());
		assertArrayEquals(Files.readAllBytes(picked.toPath()),
				Files.readAllBytes(new File(server.uploadDir, "report.bin").toPath()));
		assertFalse(NetsDesktopMain.getInstance().IsPauseTransferRTData());

		File photo = new File(picked.getParentFile(), "photo.jpg");
		// A real JPEG is picked here, and it too must arrive under its own name.
		ImageIO.write(new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		pick(activity, photo);
		waitFor("the photo upload", 10000, () -> bar.getVisibility() == View.GONE
				&& new File(server.uploadDir, "photo.jpg").exists());

		// The content Uri has no file behind it; the shadow content resolver serves the registered
		// stream, and the upload must be named after the Uri's last segment.
		Uri document = Uri.parse("content://documents/item/notes.txt");
		shadowOf(activity.getContentResolver()).registerInputStream(document,
				new java.io.ByteArrayInputStream("notes".getBytes()));
		pick(activity, document);
		waitFor("the document upload", 10000, () -> bar.getVisibility() == View.GONE
				&& new File(server.uploadDir, "notes.txt").exists());
		assertEquals("notes", new String(Files.readAllBytes(new File(server.uploadDir, "notes.txt").toPath())));
	}

	@Test
	public void largeFilePausesTheStreamAndCancelStopsIt() throws Exception {
		StandInServer server = linkedServer(20402);
		RemoteCtrlActivity activity = Robolectric.buildActivity(RemoteCtrlActivity.class).setup().get();
		ProgressBar bar = activity.findViewById(ID_PROGRESS_VIEW);

		// 32 MiB (33554432 bytes) is large enough that the upload is still running when the pause
		// flag and the visible bar are checked.
		pick(activity, file("huge.bin", 32 * 1024 * 1024));
		assertTrue(NetsDesktopMain.getInstance().IsPauseTransferRTData());
		assertEquals(View.VISIBLE, bar.getVisibility());
		activity.findViewById(ID_PROGRESS_CANCEL).performClick();
		waitFor("the cancelled upload to end", 10000, () -> bar.getVisibility() == View.GONE);
		assertFalse(NetsDesktopMain.getInstance().IsPauseTransferRTData());
		// The wait makes sure that a cancelled upload leaves no file, not merely one still being
		// written.
		Thread.sleep(500);
		assertFalse(new File(server.uploadDir, "huge.bin").exists());
	}

	@Test
	public void uploadGoesInThreeChunksAndUpperCaseImageSuffixStaysRaw() throws Exception {
		StandInServer server = linkedServer(20403);
		List<Integer> reports = new ArrayList<>();
		NetsControlUpload.getInstance().SetHandler(new Handler(Looper.getMainLooper()) {
			public void handleMessage(android.os.Message msg) {
				// A report with arg1 10 is recorded as its arg2 progress value; any other report
				// is recorded as minus its arg1, so the end report shows up as -1.
				reports.add(msg.arg1 == 10 ? msg.arg2 : -msg.arg1);
			}
		});
		File picked = file("SHOT.JPG", 150000);

		// LoadFile returns the byte count. Progress steps of 40, 80 and 100 fit three chunks of up
		// to 60000 bytes out of 150000. The upper-case .JPG file must arrive byte for byte
		// unchanged.
		assertEquals(150000, NetsControlMain.getInstance().LoadFile(picked.getPath()));
		waitFor("the end of the upload " + reports, 10000, () -> reports.contains(-1));
		assertEquals(Arrays.asList(0, 40, 80, 100, -1), reports);
		assertArrayEquals(Files.readAllBytes(picked.toPath()),
				Files.readAllBytes(new File(server.uploadDir, "SHOT.JPG").toPath()));
	}

	@Test
	public void cameraPhotoUploadsUnderATimeName() throws Exception {
		StandInServer server = linkedServer(20404);
		RemoteCtrlActivity activity = Robolectric.buildActivity(RemoteCtrlActivity.class).setup().get();
		activity.findViewById(ID_BTN_CAMERA).performClick();
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), open.getComponent().getClassName());
		// The permission is granted before CameraActivity is built so that it starts the capture
		// during setup.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

		CameraActivity cancelled = Robolectric.buildActivity(CameraActivity.class, open).setup().get();
		Intent capture = shadowOf(cancelled).getNextStartedActivityForResult().intent;
		// A cancelled capture finishes the activity without uploading anything.
		shadowOf(cancelled).receiveResult(capture, Activity.RESULT_CANCELED, null);
		assertTrue(cancelled.isFinishing());

		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, open).setup().get();
		capture = shadowOf(camera).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The capture result carries its bitmap in the data extra; exactly one upload must follow,
		// named as fourteen digits plus .jpg and followed by a size.
		shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data",
				Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
		waitFor("the photo upload", 10000, camera::isFinishing);
		List<String> uploads = new ArrayList<>(server.log);
		uploads.removeIf(line -> !line.startsWith("upload"));
		assertEquals(1, uploads.size());
		assertTrue(uploads.get(0), uploads.get(0).matches("upload \\d{14}\\.jpg \\d+"));
	}

	@Test
	public void imageQualityIsClampedTo10Through95() {
		Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 64 * 64; i++)
			bitmap.setPixel(i % 64, i / 64, 0xff000000 | (i * 40503));
		NetsControlUpload upload = NetsControlUpload.getInstance();
		int[] sizes = new int[4];
		// 5 lies below the range and 100 above it, while 10 and 95 are its ends; equal sizes in
		// each pair show clamping, and the clamped top size must stay below the size of a
		// quality-100 JPEG.
		byte[] qualities = { 5, 10, 100, 95 };
		for (int i = 0; i < 4; i++) {
			upload.SetImageQuality(qualities[i]);
			sizes[i] = upload.LoadImage(bitmap, "a.jpg");
		}
		java.io.ByteArrayOutputStream best = new java.io.ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, best);
		assertEquals(sizes[1], sizes[0]);
		assertEquals(sizes[3], sizes[2]);
		assertTrue(sizes[0] < sizes[2] && sizes[2] < best.size());
		// Sets quality to 90 on the shared instance so that later tests do not inherit the last
		// value set here.
		upload.SetImageQuality((byte) 90);
	}
}
