package os.tools.utils;

import android.util.Log;

/**
 * Log output of the app, one call per level.
 */
public class SMsg {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}
}
