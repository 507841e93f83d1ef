/*
 * Keeps one WindowManager.LayoutParams for the whole process, so each getMywmParams caller reads
 * and changes the same object.
 */
package remote;

import android.app.Application;
import android.view.WindowManager;

/**
 * 应用类: 保存悬浮窗参数, 供FloatView在应用的生命周期内使用
 */
public class MyApplication extends Application {
	private static MyApplication s_instance;
	private WindowManager.LayoutParams m_wmParams = new WindowManager.LayoutParams();

	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance returns null until this runs.
		s_instance = this;
	}

	public static MyApplication getInstance() {
		return s_instance;
	}

	public WindowManager.LayoutParams getMywmParams() {
		return m_wmParams;
	}
}
