/*
 * Small static helpers for sleeping, handler messages, version name, connectivity and orientation.
 */
package Utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.WindowManager;

import remote.MyApplication;

public class BasicUtils {
	public static void CustomSleep(int ms) {
		try {
			// An interrupt ends the sleep early and is only logged; the thread's interrupt flag
			// stays cleared.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	// handler为null时不发送
	public static void HandlerMsg(Handler handler, int arg1, int arg2) {
		if (handler == null)
			return;
		// The message runs on the handler's looper thread, which lets link threads reach the UI
		// this way.
		Message msg = handler.obtainMessage();
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		handler.sendMessage(msg);
	}

	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	public static boolean isNetworkConnected() {
		ConnectivityManager manager = (ConnectivityManager) MyApplication
				.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network gives null, which counts as not connected.
		return info != null && info.isConnected();
	}

	public static boolean isLandScape(WindowManager wm) {
		Display display = wm.getDefaultDisplay();
		// A square display counts as portrait, since only a width greater than the height returns
		// true.
		return display.getWidth() > display.getHeight();
	}
}
