/*
 * Blocks the calling thread for the fetch, then hands only the dialog to the UI thread through the
 * activity.
 */
package Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 检查更新: 从清单meta-data "update_url"的地址读取更新信息
 * (第一行版本号, 第二行下载地址, 其余为更新说明), 版本号高于本应用时显示更新对话框.
 * 在非UI线程调用.
 */
public class UpdateUtil {
	private static final int TIME_OUT = 3000;

	public static void checkUpdate(final Context context, final Activity activity) {
		try {
			// Without meta-data, the lookup throws NullPointerException, and a missing key makes
			// new URL fail; both are caught below.
			String updateUrl = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA).metaData
					.getString("update_url");
			int versionCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;

			HttpURLConnection conn = (HttpURLConnection) new URL(updateUrl).openConnection();
			conn.setConnectTimeout(TIME_OUT);
			conn.setReadTimeout(TIME_OUT);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					conn.getInputStream(), "UTF-8"));
			// An empty response makes readLine return null and trim throw; a non-number makes
			// parseInt throw NumberFormatException. Both are RuntimeExceptions.
			int newVersionCode = Integer.parseInt(reader.readLine().trim());
			final String downloadUrl = reader.readLine().trim();
			StringBuilder notes = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null)
				notes.append(line).append('\n');
			reader.close();
			conn.disconnect();

			// E.g. a server version of 12 against an installed 11 shows the dialog; 11 or lower
			// returns quietly.
			if (newVersionCode <= versionCode)
				return;

			// trim drops the newline added after the last note line.
			final String tipContent = notes.toString().trim();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DialogUtil.UpdateDialog(context, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The first listener opens the download address in whatever app
							// handles ACTION_VIEW for it; the second shows the collected notes.
							context.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse(downloadUrl)));
						}
					}, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							DialogUtil.NewVersionDialog(context, tipContent);
						}
					});
				}
			});
		} catch (PackageManager.NameNotFoundException | IOException | RuntimeException e) {
			// 无应答或格式不符: 不提示
			e.printStackTrace();
		}
	}
}
