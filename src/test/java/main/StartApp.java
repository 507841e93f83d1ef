/*
 * main runs this class through JUnit and exits with 0 when the run passes and with 1 otherwise.
 * The single test starts DetectActivity, runs the main looper for a set time so that scan results
 * can arrive, and then prints the version label and each listed server's name and address, or a
 * line saying that none was found.
 */
package main;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.example.fitcom.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric: DetectActivity through the manifest's launcher entry, its main
 * looper run for some seconds (system property seconds, 8 by default), then prints the list.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws InterruptedException {
		DetectActivity activity = Robolectric.buildActivity(DetectActivity.class,
				AppTestSupport.launchIntent()).setup().get();
		// Integer.getInteger reads the system property seconds; -Dseconds=20 runs the looper for
		// 20000 ms, and without the property it runs for 8000 ms.
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 8);
		while (System.currentTimeMillis() < end) {
			// Idling every 50 ms applies the scan results that are posted to the main thread while
			// the time runs.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		System.out.println(((TextView) activity.findViewById(R.id.detect_version)).getText());
		ListView list = activity.findViewById(R.id.listView);
		// The not-found line is printed only when the adapter is empty.
		if (list.getAdapter().getCount() == 0)
			System.out.println("No server found (listView_img shows)");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			System.out.println("Server: " + ((TextView) row.findViewById(R.id.device_name)).getText()
					+ "  " + ((TextView) row.findViewById(R.id.ipAddress)).getText());
		}
	}
}
