package main;

import static main.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.example.fitcom.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	static final int UPDATE_PORT = 18999; // the manifest's update_url

	@After
	public void tearDown() {
		stopServers();
	}

	static StandInServer offer(int versionCode) throws Exception {
		// This server is never started as a link server; it only answers update checks.
		StandInServer server = new StandInServer("PC-U", 20601, "666999",
				Files.createTempDirectory("uploads").toFile());
		servers.add(server);
		server.serveUpdate(UPDATE_PORT, versionCode, "http://127.0.0.1/app.apk", "Faster uploads");
		return server;
	}

	static boolean dialogShows() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing();
	}

	@Test
	public void newerVersionOffersNotesAndDownload() throws Exception {
		// Code 2 counts as newer, while offer(1) in the other test counts as the app's own
		// version.
		offer(2);
		DetectActivity activity = Robolectric.buildActivity(DetectActivity.class, launchIntent()).setup().get();
		waitFor("the update dialog", 10000, UpdateTest::dialogShows);
		Dialog update = ShadowDialog.getLatestDialog();

		// Clicking the title opens a second dialog that holds the notes.
		update.findViewById(R.id.title_tip).performClick();
		TextView notes = ShadowDialog.getLatestDialog().findViewById(R.id.title_tip);
		assertEquals("Faster uploads", notes.getText().toString());
		ShadowDialog.getLatestDialog().dismiss();

		// Confirming starts a VIEW intent on the download link.
		update.findViewById(R.id.confirm).performClick();
		Intent download = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://127.0.0.1/app.apk", download.getDataString());

		update.findViewById(R.id.cancle).performClick();
		assertFalse(update.isShowing());
	}

	@Test
	public void sameVersionOrNoAnswerShowsNoDialog() throws Exception {
		StandInServer server = offer(1);
		Robolectric.buildActivity(DetectActivity.class, launchIntent()).setup();
		// After the server logs that it answered, the sleep and idle let the app handle the answer
		// before the test checks that no dialog appeared.
		waitFor("the update check", 10000, () -> logHas(server, "update served"));
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialogShows());

		stopServers();
		// With no server on the port, the check gets no answer and must still show nothing.
		Robolectric.buildActivity(DetectActivity.class, launchIntent()).setup();
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialogShows());
	}
}
