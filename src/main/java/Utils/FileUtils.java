/*
 * Path and name helpers, plus getPath, which turns a content Uri into a file in the cache
 * directory.
 */
package Utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
	// 路径中最后一个'/'之后的文件名
	public static String getFileName(String path) {
		// No '/' gives the whole string; a trailing '/' gives "".
		return path.substring(path.lastIndexOf('/') + 1);
	}

	// 最后一个'.'之后的后缀, 保留大小写; 没有后缀时为空串
	public static String getFileSuffix(String path) {
		String name = getFileName(path);
		int pos = name.lastIndexOf('.');
		// Only the name is searched, e.g. "a/b.tar.gz" gives "gz" and ".rc" gives "rc".
		return pos < 0 ? "" : name.substring(pos + 1);
	}

	// file: 直接取路径; content: 按其显示名复制到缓存目录后返回该路径
	public static String getPath(Context context, Uri uri) {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
			return uri.getPath();

		// This is the fallback when the provider gives no display name.
		String name = uri.getLastPathSegment();
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst() && cursor.getString(0) != null)
				name = cursor.getString(0);
			cursor.close();
		}

		// getFileName strips any '/' in the display name, keeping the copy inside the cache
		// directory; an earlier copy with the same name is overwritten.
		File file = new File(context.getCacheDir(), getFileName(name));
		try (InputStream in = context.getContentResolver().openInputStream(uri);
				OutputStream out = new FileOutputStream(file)) {
			byte[] buf = new byte[65536];
			int len;
			while ((len = in.read(buf)) > 0)
				out.write(buf, 0, len);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return file.getPath();
	}
}
