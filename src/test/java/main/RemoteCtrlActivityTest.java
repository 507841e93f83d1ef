package main;

import static main.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.example.fitcom.R;

import Nets.NetsComm;
import Nets.NetsConnect;
import Nets.NetsDesktopMain;
import Utils.DialogUtil;
import Utils.MultiTouchView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteCtrlActivityTest {
	static final int ID_IMG_SHOWREAL = 0xa0020200, ID_BTN_PLAY = 0xa0020101,
			ID_BTN_CONTROL = 0xa0020102, ID_BTN_RIGHTCLICK = 0xa0020105, ID_BTN_WINDOWSKEY = 0xa0020106;

	/**
	 * Kept in a field so the lifecycle test can pause, stop and restart the same activity.
	 */
	ActivityController<RemoteCtrlActivity> controller;

	@After
	public void tearDown() {
		stopServers();
	}

	/** Links as DetectActivity does, then opens the remote screen. */
	RemoteCtrlActivity connectAndOpen(int port) {
		NetsComm.SetServerInfo("127.0.0.1", port, "666999");
		// The connect thread's run() is called directly, so the link is up before the activity is
		// created.
		new NetsConnect().getConnectThread().run();
		controller = Robolectric.buildActivity(RemoteCtrlActivity.class).setup();
		return controller.get();
	}

	static Bitmap shown(RemoteCtrlActivity activity) {
		ImageView view = activity.findViewById(ID_IMG_SHOWREAL);
		// Stays null until a received frame has been set on the view as a BitmapDrawable.
		return view.getDrawable() instanceof BitmapDrawable
				? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	static int iconOf(RemoteCtrlActivity activity) {
		// getCreatedFromResId returns the drawable resource the icon was loaded from, which tells
		// the stop icon from the play icon.
		return shadowOf(((ImageView) activity.findViewById(ID_BTN_PLAY)).getDrawable())
				.getCreatedFromResId();
	}

	static void waitForFrames(StandInServer server, int more) {
		// Counts from the current total, so the wait can start in the middle of a stream.
		int start = server.framesServed();
		waitFor("frames", 10000, () -> server.framesServed() >= start + more);
	}

	@Test
	public void showsFramesAndPlayPausesAndResumes() throws Exception {
		StandInServer server = startServer("PC-R", 20201, "666999");
		RemoteCtrlActivity activity = connectAndOpen(20201);

		waitFor("a shown frame", 10000, () -> shown(activity) != null);
		assertEquals(640, shown(activity).getWidth());
		assertEquals(400, shown(activity).getHeight());
		assertEquals(R.drawable.remote_stop, iconOf(activity));

		activity.findViewById(ID_BTN_PLAY).performClick();
		assertEquals(R.drawable.remote_play, iconOf(activity));
		// The first sleep lets frames already in transit arrive; after it, the served count must
		// not change for half a second.
		Thread.sleep(300);
		int paused = server.framesServed();
		Thread.sleep(500);
		assertEquals(paused, server.framesServed());

		activity.findViewById(ID_BTN_PLAY).performClick();
		assertEquals(R.drawable.remote_stop, iconOf(activity));
		waitForFrames(server, 3);

		List<String> events = new ArrayList<>();
		// A dynamic Proxy implements every ActivityLifecycleCallbacks method by recording its
		// name, and it is registered only after streaming resumes, so only the pause, stop and
		// restart that follow are recorded.
		activity.getApplication().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy
				.newProxyInstance(Application.class.getClassLoader(), new Class<?>[] { Application.ActivityLifecycleCallbacks.class },
						(proxy, method, args) -> {
							events.add(method.getName());
							return null;
						}));
		controller.pause().stop();
		assertEquals(1, Collections.frequency(events, "onActivityPaused"));
		assertTrue(events.contains("onActivityStopped"));
		// Stopping the activity must set the pause flag on transfer; restarting must clear it, and
		// then frames flow again.
		assertTrue(NetsDesktopMain.getInstance().IsPauseTransferRTData());
		controller.restart().start().resume();
		assertFalse(NetsDesktopMain.getInstance().IsPauseTransferRTData());
		waitForFrames(server, 3);
	}

	@Test
	public void touchesAndButtonsReachTheServer() throws Exception {
		StandInServer server = startServer("PC-T", 20202, "666999");
		RemoteCtrlActivity activity = connectAndOpen(20202);
		MultiTouchView view = activity.findViewById(ID_IMG_SHOWREAL);
		// The tap lands at the view's centre; the width check shows that setup has laid the view
		// out.
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		assertTrue(view.getWidth() > 0);

		long t = SystemClock.uptimeMillis();
		// A down event followed 50 ms later by an up at the same point forms one tap.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// The tap must produce two mouse lines in the log; the test waits for one and then checks
		// for the other.
		waitFor("a tap", 5000, () -> logHas(server, "mouse 1 32767 32767"));
		assertTrue(logHas(server, "mouse 2 32767 32767"));

		server.log.clear();
		// Together the three clicks must produce exactly these five command lines in this order;
		// other log lines, such as heartbeats, are filtered out first.
		activity.findViewById(ID_BTN_CONTROL).performClick();
		activity.findViewById(ID_BTN_RIGHTCLICK).performClick();
		activity.findViewById(ID_BTN_WINDOWSKEY).performClick();
		waitFor("the keys", 5000, () -> logHas(server, "keys 5B 44"));
		java.util.List<String> sent = new java.util.ArrayList<>(server.log);
		sent.removeIf(line -> !line.startsWith("mouse") && !line.startsWith("keys"));
		assertEquals(java.util.Arrays.asList("mouse 2 32767 32767", "mouse 1 32767 32767",
				"mouse 5 32767 32767", "mouse 4 32767 32767", "keys 5B 44"), sent);
	}

	@Test
	public void idleLinkSendsHeartbeatsAndStaysUp() throws Exception {
		StandInServer server = startServer("PC-H", 20203, "666999");
		RemoteCtrlActivity activity = connectAndOpen(20203);
		// Pausing the stream leaves the link otherwise idle for the heartbeat check.
		activity.findViewById(ID_BTN_PLAY).performClick();

		Thread.sleep(3500);
		// 3.5 idle seconds must bring at least four heartbeat lines.
		long beats = server.log.stream().filter("heartbeat"::equals).count();
		assertTrue("heartbeats: " + beats, beats >= 4);
		activity.findViewById(ID_BTN_WINDOWSKEY).performClick();
		// A command must still reach the server after the heartbeats, and no dialog may appear, so
		// the link was never treated as lost.
		waitFor("a command after the echoes", 5000, () -> logHas(server, "keys 5B 44"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void lostLinkAsksToReconnectOrGoBack() throws Exception {
		StandInServer first = startServer("PC-L", 20204, "666999");
		RemoteCtrlActivity activity = connectAndOpen(20204);
		// Stopping the server drops the link, which must make the activity show the abort dialog.
		first.stop();

		waitFor("the abort dialog", 10000, () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing());
		Dialog abort = ShadowDialog.getLatestDialog();
		// A new server on the same port is started before confirming, so the reconnect has
		// something to reach; frames served and shown prove it worked.
		StandInServer again = startServer("PC-L", 20204, "666999");
		abort.findViewById(R.id.dialog_tv_confirm).performClick();
		waitForFrames(again, 2);
		waitFor("a shown frame", 5000, () -> shown(activity) != null);

		again.stop();
		waitFor("the abort dialog again", 10000, () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing());
		// Cancelling the dialog returns to DetectActivity and finishes the remote screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tv_cancle).performClick();
		assertEquals(DetectActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());

		// The next screen that loses its link shows a dialog of its own, not the one closed here.
		Dialog closed = ShadowDialog.getLatestDialog();
		DialogUtil.AbortDlg(Robolectric.buildActivity(RemoteCtrlActivity.class).setup().get(), true);
		assertNotSame(closed, ShadowDialog.getLatestDialog());
	}
}
