package main;

import static main.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.fitcom.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import Nets.NetsComm;
import Nets.NetsConnect;
import Utils.DialogUtil;
import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DetectActivityTest {
	/**
	 * Stays null in tests that never call startApp, such as the NetsConnect test, which is why
	 * tearDown checks it.
	 */
	private ActivityController<DetectActivity> controller;

	@After
	public void tearDown() {
		// Servers and the app's links are stopped before the activity is torn down, so the next
		// test starts with no link.
		stopServers();
		if (controller != null)
			controller.pause().stop().destroy();
	}

	private DetectActivity startApp() {
		// setup() drives create, start, postCreate, resume and visible, so the first server scan
		// is already under way when this returns.
		controller = Robolectric.buildActivity(DetectActivity.class, launchIntent()).setup();
		return controller.get();
	}

	private static String rowText(ListView list, int position, int id) {
		// Builds a fresh row view from the adapter with no recycled view, so the text comes from
		// the adapter's data at that position rather than from whatever the ListView has laid out.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsEachAnnouncedServer() throws Exception {
		// Two servers on different ports and with different passwords must both appear as rows.
		startServer("PC-A", 20101, "666999");
		startServer("PC-B", 20102, "1234");
		DetectActivity activity = startApp();
		ListView list = activity.findViewById(R.id.listView);

		waitFor("two rows", 15000, () -> list.getAdapter().getCount() == 2);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.listView_img).getVisibility());
		java.util.Set<String> names = new java.util.HashSet<>();
		for (int i = 0; i < 2; i++) {
			names.add(rowText(list, i, R.id.device_name));
			assertEquals(lanAddress(), rowText(list, i, R.id.ipAddress));
		}
		// Names are compared as a set because the order of the rows is not fixed.
		assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("PC-A", "PC-B")), names);
	}

	@Test
	public void emptyScanShowsNotFoundImage() throws Exception {
		DetectActivity activity = startApp();
		ListView list = activity.findViewById(R.id.listView);
		View notFound = activity.findViewById(R.id.listView_img);

		// This server starts after the activity's first scan, so only the refresh click
		// (detectFluse) can bring it into the list.
		startServer("PC-C", 20103, "666999");
		activity.findViewById(R.id.detectFluse).performClick();
		waitFor("a row after refresh", 15000, () -> list.getAdapter().getCount() == 1);
		assertEquals(View.INVISIBLE, notFound.getVisibility());

		// The pause lets the stopped server fall silent before the second refresh, which must then
		// leave the list empty and show the not-found image.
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

	private ListView listWithRows(DetectActivity activity, int rows) {
		ListView list = activity.findViewById(R.id.listView);
		waitFor(rows + " rows", 15000, () -> list.getAdapter().getCount() == rows);
		return list;
	}

	/**
	 * peekNextStartedActivity does not consume the intent, so waitFor can call this many times
	 * over; it is true only when the started component is the target class.
	 */
	private static boolean started(DetectActivity activity, Class<?> target) {
		Intent intent = shadowOf(activity).peekNextStartedActivity();
		return intent != null && intent.getComponent().getClassName().equals(target.getName());
	}

	@Test
	public void openServerConnectsFromItsRowWhenThereIsNetwork() throws Exception {
		startServer("PC-O", 20111, "666999");
		DetectActivity activity = startApp();
		ListView list = listWithRows(activity, 1);
		// The row's editText1 view holds the click listener that starts the link.
		View link = list.getAdapter().getView(0, null, list).findViewById(R.id.editText1);

		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The real active network is kept so it can be restored after the no-network check.
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, the click must stop at a toast and start nothing.
		shadowOf(cm).setActiveNetworkInfo(null);
		link.performClick();
		assertEquals("No network connection", ShadowToast.getTextOfLatestToast());

		shadowOf(cm).setActiveNetworkInfo(network);
		link.performClick();
		waitFor("the remote screen", 10000, () -> started(activity, RemoteCtrlActivity.class));
	}

	@Test
	public void otherPasswordIsAskedOnceAndSaved() throws Exception {
		startServer("PC-P", 20112, "1234");
		DetectActivity activity = startApp();
		ListView list = listWithRows(activity, 1);
		View link = list.getAdapter().getView(0, null, list).findViewById(R.id.editText1);

		link.performClick();
		assertTrue(DialogUtil.passwdDialog.isShowing());
		EditText edit = DialogUtil.passwdDialog.findViewById(R.id.dialog_edit);
		View confirm = DialogUtil.passwdDialog.findViewById(R.id.dialog_tv_confirm);
		edit.setText("999");
		// A wrong entry empties the field and leaves the dialog open for another try.
		confirm.performClick();
		assertEquals("", edit.getText().toString());
		assertTrue(DialogUtil.passwdDialog.isShowing());

		edit.setText("1234");
		confirm.performClick();
		waitFor("the remote screen", 10000, () -> started(activity, RemoteCtrlActivity.class));
		// After a successful link, the accepted password is stored in the IPSave preferences under
		// strVerify1.
		assertEquals("1234", activity.getSharedPreferences("IPSave", Context.MODE_PRIVATE)
				.getString("strVerify1", null));

		DialogUtil.passwdDialog.dismiss();
		// Clearing the started activities makes the next wait see only the start caused by the
		// second click, which must use the saved password without showing the dialog.
		shadowOf(activity).clearNextStartedActivities();
		link.performClick();
		assertFalse(DialogUtil.passwdDialog.isShowing());
		waitFor("the remote screen again", 10000, () -> started(activity, RemoteCtrlActivity.class));
	}

	@Test
	public void connectReportsFailureForWrongPasswordOrNoServer() throws Exception {
		StandInServer server = startServer("PC-W", 20113, "1234");
		List<Integer> reports = new ArrayList<>();
		NetsConnect connect = new NetsConnect();
		// The handler runs on the main looper, so reports arrive only while waitFor idles it; each
		// report's arg1 is recorded.
		connect.setHandlerConnect(new Handler(Looper.getMainLooper()) {
			public void handleMessage(android.os.Message msg) {
				reports.add(msg.arg1);
			}
		});

		NetsComm.SetServerInfo("127.0.0.1", 20113, "4321");
		// run() is called directly on the test thread, so the link attempt finishes here and only
		// its reports are still queued.
		connect.getConnectThread().run();
		waitFor("two reports", 5000, () -> reports.size() == 2);
		// A refused password yields the reports 0 then 2, and the server logs the refusal.
		assertEquals(java.util.Arrays.asList(0, 2), reports);
		assertTrue(logHas(server, "link refused"));

		// With nothing listening on the port, even the right password ends in the same two
		// reports, 0 then 2.
		stopServers();
		reports.clear();
		NetsComm.SetServerInfo("127.0.0.1", 20113, "1234");
		connect.getConnectThread().run();
		waitFor("two reports", 5000, () -> reports.size() == 2);
		assertEquals(java.util.Arrays.asList(0, 2), reports);
	}
}
