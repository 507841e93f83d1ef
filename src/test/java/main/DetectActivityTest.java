package main;

import static main.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.fitcom.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DetectActivityTest {
	private ActivityController<DetectActivity> controller;

	@After
	public void tearDown() {
		stopServers();
		if (controller != null)
			controller.pause().stop().destroy();
	}

	private DetectActivity startApp() {
		controller = Robolectric.buildActivity(DetectActivity.class, launchIntent()).setup();
		return controller.get();
	}

	private static String rowText(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsEachAnnouncedServer() throws Exception {
		startServer("PC-A", 20101, "666999");
		startServer("PC-B", 20102, "1234");
		DetectActivity activity = startApp();
		ListView list = activity.findViewById(R.id.listView);

		waitFor("two rows", 15000, () -> list.getAdapter().getCount() == 2);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.listView_img).getVisibility());
		java.util.Set<String> names = new java.util.HashSet<>();
		for (int i = 0; i < 2; i++) {
			names.add(rowText(list, i, R.id.device_name));
			assertEquals("127.0.0.1", rowText(list, i, R.id.ipAddress));
		}
		assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("PC-A", "PC-B")), names);
	}

	@Test
	public void emptyScanShowsNotFoundImage() throws Exception {
		DetectActivity activity = startApp();
		ListView list = activity.findViewById(R.id.listView);
		View notFound = activity.findViewById(R.id.listView_img);

		startServer("PC-C", 20103, "666999");
		activity.findViewById(R.id.detectFluse).performClick();
		waitFor("a row after refresh", 15000, () -> list.getAdapter().getCount() == 1);
		assertEquals(View.INVISIBLE, notFound.getVisibility());

		stopServers();
		Thread.sleep(1500);
		activity.findViewById(R.id.detectFluse).performClick();
		waitFor("an empty list", 15000, () -> list.getAdapter().getCount() == 0
				&& notFound.getVisibility() == View.VISIBLE);
	}

	@Test
	public void versionLabelShowsVersionName() {
		DetectActivity activity = startApp();
		assertEquals("Version: 1.0",
				((TextView) activity.findViewById(R.id.detect_version)).getText().toString());
	}
}
