package os.tools.utils;

/**
 * External storage paths as the app sees them and as a shell run by the daemon sees them. They
 * differ only where storage is emulated per process.
 */
public class Misc$Environment {

	/**
	 * A path at or below the app's external storage directory gets the shell's EXTERNAL_STORAGE
	 * in place of that prefix. Other paths, or no shell value, leave the path as given.
	 */
	public static String convertExternalStorageToShell(String path) {
		String shellStorage = SMDaemon.getEXTERNAL_STORAGE();
		if (shellStorage == null) {
			return path;
		}
		String appStorage = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
		if (path.equals(appStorage) || path.startsWith(appStorage + "/")) {
			return shellStorage + path.substring(appStorage.length());
		}
		return path;
	}

	public static String getExternalStorageDirectory() {
		return convertExternalStorageToShell(android.os.Environment.getExternalStorageDirectory().getAbsolutePath());
	}
}
