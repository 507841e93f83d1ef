package main;

import static main.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.example.fitcom.R;

import Nets.NetsComm;
import Nets.NetsConnect;
import remote.FloatView;
import remote.MyApplication;
import remote.ShotCut;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest {
	@After
	public void tearDown() {
		stopServers();
	}

	static StandInServer linkedServer(int port) throws Exception {
		StandInServer server = startServer("PC-S", port, "666999");
		NetsComm.SetServerInfo("127.0.0.1", port, "666999");
		new NetsConnect().getConnectThread().run();
		return server;
	}

	static List<String> commands(StandInServer server, int count) {
		// Waits until at least count commands are logged and returns all of them, so the tests'
		// comparison of the whole list also catches any extra command.
		waitFor(count + " commands", 5000, () -> commandsOf(server).size() >= count);
		return commandsOf(server);
	}

	static List<String> commandsOf(StandInServer server) {
		List<String> lines = new ArrayList<>(server.log);
		// matches needs the whole line to fit, so only lines that begin with mouse, keys or custom
		// followed by a space are kept.
		lines.removeIf(line -> !line.matches("(mouse|keys|custom) .*"));
		return lines;
	}

	static void touch(View view, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are the same, and the event has one pointer at (x, y) with no
		// meta state.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	@Test
	public void shortcutPanelButtonsSendTheirCommands() throws Exception {
		StandInServer server = linkedServer(20301);
		// The panel gets a mouse position of (100, 200) through extras, and the first four
		// expected commands carry these coordinates.
		Intent intent = new Intent().putExtra("CurMousePosX", 100).putExtra("CurMousePosY", 200);
		ShotCut shotCut = Robolectric.buildActivity(ShotCut.class, intent).setup().get();

		// The nine buttons are clicked in this order and must yield thirteen commands, so some
		// buttons send more than one line.
		int[] ids = { -1610415613, -1610415615, -1610415611, -1610415614, -1610415612,
				-1610415610, -1610415609, -1610415608, -1610415616 };
		for (int id : ids)
			shotCut.findViewById(id).performClick();
		assertEquals(Arrays.asList("mouse 2 100 200", "mouse 1 100 200", "mouse 2 100 200",
				"mouse 1 100 200", "keys 74", "keys 1B", "keys 5B 44", "mouse 5 32767 32767",
				"mouse 4 32767 32767", "keys 21", "keys 22", "keys 5B", "custom 1"), commands(server, 13));

		int width = shotCut.getResources().getDisplayMetrics().widthPixels;
		// The panel's window is a third of the screen width under integer division; for a
		// 1080-pixel screen that is 360.
		assertEquals(width / 3, shotCut.getWindow().getAttributes().width);
	}

	@Test
	public void floatingButtonDragsWithinTheScreenAndOpensShortcuts() throws Exception {
		linkedServer(20302);
		RemoteCtrlActivity activity = Robolectric.buildActivity(RemoteCtrlActivity.class).setup().get();
		View picture = activity.findViewById(RemoteCtrlActivityTest.ID_IMG_SHOWREAL);
		// After this tap on the picture, the floating button is looked up among the views the
		// window manager holds.
		touch(picture, MotionEvent.ACTION_DOWN, picture.getWidth() / 4f, picture.getHeight() / 4f);
		touch(picture, MotionEvent.ACTION_UP, picture.getWidth() / 4f, picture.getHeight() / 4f);

		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
		FloatView floatView = (FloatView) windows.stream().filter(v -> v instanceof FloatView).findFirst().get();
		// The application object holds the layout params the floating button is placed with, so
		// their x and y show where a drag has moved it.
		android.view.WindowManager.LayoutParams params = ((MyApplication) activity.getApplication()).getMywmParams();
		android.view.Display display = activity.getWindowManager().getDefaultDisplay();

		touch(floatView, MotionEvent.ACTION_DOWN, 50, 50);
		// A move far past the screen edge must pin x and y at the display size minus 70, and a
		// move back near the origin must pin them at 0.
		touch(floatView, MotionEvent.ACTION_MOVE, 5000, 5000);
		assertEquals(display.getWidth() - 70, params.x);
		assertEquals(display.getHeight() - 70, params.y);
		touch(floatView, MotionEvent.ACTION_MOVE, 20, 20);
		assertEquals(0, params.x);
		assertEquals(0, params.y);
		touch(floatView, MotionEvent.ACTION_UP, 20, 20);
		// A touch that ended a drag must not open the shortcuts.
		assertNull(shadowOf(activity).getNextStartedActivity());

		touch(floatView, MotionEvent.ACTION_DOWN, 30, 30);
		// A move of one pixel between down and up counts as a tap, which must open ShotCut with
		// 16383 in both position extras.
		touch(floatView, MotionEvent.ACTION_UP, 31, 31);
		Intent shortcuts = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShotCut.class.getName(), shortcuts.getComponent().getClassName());
		assertEquals(16383, shortcuts.getIntExtra("CurMousePosX", -1));
		assertEquals(16383, shortcuts.getIntExtra("CurMousePosY", -1));
	}

	@Test
	public void menuKeyShowsControlDialogWhoseItemsAct() throws Exception {
		StandInServer server = linkedServer(20303);
		RemoteCtrlActivity activity = Robolectric.buildActivity(RemoteCtrlActivity.class).setup().get();
		KeyEvent menu = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);

		// The menu key toggles the dialog: the first press shows it and the second hides it.
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, menu);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, menu);
		assertFalse(dialog.isShowing());

		activity.onKeyDown(KeyEvent.KEYCODE_MENU, menu);
		dialog = ShadowDialog.getLatestDialog();
		TextView nextPage = dialog.findViewById(R.id.ll_2_tv2);
		assertEquals("Next page", nextPage.getText().toString());
		// The "Next page" item must close the dialog and send a single keys command.
		nextPage.performClick();
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList("keys 22"), commands(server, 1));

		// The first item is checked by the class it starts and the second by its intent action,
		// since it opens a chooser.
		String[] opened = { CameraActivity.class.getName(), Intent.ACTION_CHOOSER };
		int[] items = { R.id.ll_3_tv2, R.id.ll_3_tv3 };
		for (int i = 0; i < items.length; i++) {
			activity.onKeyDown(KeyEvent.KEYCODE_MENU, menu);
			ShadowDialog.getLatestDialog().findViewById(items[i]).performClick();
			Intent next = shadowOf(activity).getNextStartedActivity();
			assertEquals(opened[i], i == 0 ? next.getComponent().getClassName() : next.getAction());
		}

		activity.onKeyDown(KeyEvent.KEYCODE_MENU, menu);
		// This item returns to DetectActivity and finishes the remote screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_3_tv4).performClick();
		assertEquals(DetectActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());

		// Closed by a touch outside, the dialog is not the one the next screen shows.
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, menu);
		Dialog closed = ShadowDialog.getLatestDialog();
		// cancel() closes the dialog the way a touch outside it does.
		closed.cancel();
		RemoteCtrlActivity next = Robolectric.buildActivity(RemoteCtrlActivity.class).setup().get();
		next.onKeyDown(KeyEvent.KEYCODE_MENU, menu);
		assertNotSame(closed, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
