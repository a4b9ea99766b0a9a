package os.tools.utils;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import os.tools.browser.FilerootException$PermissionDenied;
import os.tools.browser.MimeType.TiposMime;
import os.tools.main.SManagerApp;
import os.tools.scriptmanager.R;

public class Misc {
	/**
	 * Bit 18 (262144) of ApplicationInfo.flags, checked only on API levels above 7.
	 */
	private static final int FLAG_EXTERNAL_STORAGE = 1 << 18;
	public static final String STORAGE = "/storage/";

	@SuppressWarnings("deprecation")
	public static boolean isInstalledOnSdCard(Context context, String packageName) {
		// When the package is unknown, or on older APIs, the files-directory guess below decides.
		if (Build.VERSION.SDK_INT > 7){ 
			try {
				PackageManager pm = context.getPackageManager();
				PackageInfo pi = pm.getPackageInfo(packageName, 0);

				if ((pi.applicationInfo.flags & FLAG_EXTERNAL_STORAGE) == FLAG_EXTERNAL_STORAGE){
					return true;
				} else {
					return false;
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
		}

		// Fall back to guessing from the files directory path
		try{
			String dir = context.getFilesDir().getAbsolutePath();

			// Internal storage wins first. Otherwise only a path containing "/sdcard/" counts as
			// external, and any failure gives false.
			if (dir.startsWith("/data/")){
				return false;
			} else {
				if (dir.contains("/sdcard/")){
					return true;
				} else {
					return false;
				}
			}
		} catch (Throwable th){
			return false;
		}
	}
	
	/**
	 * Method <code>getPixelToDip</code> converts a pixel value to density independent.
	 * @param context
	 * @param px
	 * @return	int
	 */
	public static int getPixelToDip(final Context context, final int px) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Truncates, e.g. 100 px at density 1.5 gives 66.
		return (int) (px / scale);
	}

	/**
	 * Method <code>getDipToPixel</code> converts a density independent value to a pixel value.
	 * @param context
	 * @param dp
	 * @return	int
	 */
	public static int getDipToPixel(final Context context, final int dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Rounds half up, e.g. 7 dp at density 1.5 gives 10.5 + 0.5 = 11 px.
		return (int) (dp * scale + 0.5f);
	}
	
	/**
	 * Method <code>getSpToPixel</code> converts a value in scale independent to pixels value.
	 * @param context
	 * @param sp
	 * @return
	 */
	public static int getSpToPixel(final Context context, final int sp) {
		// scaledDensity also includes the user's font scale, unlike density.
		final float scale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (sp * scale + 0.5f);
	}
	
	/**
	 * Method <code>getPixelToSp</code> convert pixels into a scale independent value.
	 * @param context
	 * @param px
	 * @return	int
	 */
	public static int getPixelToSp(final Context context, final int px) {
		final float scale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (px / scale);
	}
	
	/**
	 * Method <code>countOccurrences</code> counts occurences of a specified character in the string
	 * @param strg string for searching 
	 * @param c character for searching 
	 * @return number of occurences of the character
	 */
	public static int countOccurrences(final String strg, final char c) {
		int count = 0;
		// Returns 0 for an empty string; a null string throws.
		for (int i=0;i<strg.length();i++) {
			if (strg.charAt(i) == c) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Method <code>isInstalled</code> determines if the package corresponding to the specified <code>packageName</code>
	 * is installed on the device
	 * @param context
	 * @param packageName
	 * @return 
	 * <ul>
	 * <li><b>true</b> if the package is installed</li>
	 * <li><b>false</b> if the package is not installed</li>
	 * </ul>
	 */
	public static boolean isInstalled(Context context, String packageName) {
		final PackageManager pm = context.getPackageManager();
		// Linear scan over every installed application, stopping at the first name match.
		final List<ApplicationInfo> l = pm.getInstalledApplications(0);
		boolean rv = false;
		for (int i=0;i<l.size();i++) {
			String pack = l.get(i).packageName;
			if (pack.equals(packageName)) {
				rv = true;
				break;
			}
		}
		return rv;
	}
	
	/**
	 * Method <code>getRealPathFromURI</code> obtains the path of the specified <code>contentUri</code>.
	 * @param context
	 * @param contentUri 
	 * @return real path of uri
	 * @throws FilerootException$PermissionDenied
	 */
	public static String getRealPathFromURI(Context context, Uri contentUri) throws FilerootException$PermissionDenied {
		try{
			// Takes the first row. A missing DATA column throws RuntimeException, and a
			// SecurityException is rethrown as PermissionDenied. The cursor is closed either way.
			Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
			try {
				cursor.moveToFirst(); 
				int idx = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				if (idx < 0) {
					throw new RuntimeException("Unable parse "+contentUri);
				}
				return cursor.getString(idx); 
			} finally {
				cursor.close();
			}
		} catch (SecurityException e){
			e.printStackTrace();
			throw new FilerootException$PermissionDenied(contentUri+"");
		}
	}

	/**
	 * Appends one content Uri per matching row, formed as contentUri/id.
	 */
	private static void add(Uri contentUri, ContentResolver resolver, String path, boolean extend, ArrayList<Uri> targets) {
		String[] columns = {BaseColumns._ID};
		// The path's own backslash, '%' and '_' are escaped. With extend, "/%" is appended so
		// everything under the directory matches; otherwise the path must match exactly.
		String like = path.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
		Cursor c = resolver.query(contentUri, columns, MediaStore.MediaColumns.DATA + " LIKE ? ESCAPE '\\'", new String[]{extend?(like.endsWith("/")?like:like+"/")+"%":like}, null);
		if (c.moveToFirst()) {
			do {
				targets.add(Uri.parse(contentUri + "/" + c.getLong(c.getColumnIndex(columns[0]))));
			} while (c.moveToNext());
		}
		c.close();
	}

	public static ArrayList<Uri> getContentUriFromFilerootFile(String file, ContentResolver resolver, TiposMime t, boolean isDirectory) {
		ArrayList<Uri> targets = new ArrayList<Uri>();
		String vol;

		// Paths under the primary external storage go to the "external" volume, all others to
		// "internal".
		if (file.startsWith(Environment.getExternalStorageDirectory().getPath())){
			vol = "external";
		} else {
			vol = "internal";
		}

		// Directories are searched in all three media tables. Files are searched only in the table
		// for their type.
		if (isDirectory || TiposMime.T_AUDIO == t) {
			add(MediaStore.Audio.Media.getContentUri(vol), resolver, file, isDirectory, targets);
		}
		if (isDirectory || TiposMime.T_VIDEO == t) {
			add(MediaStore.Video.Media.getContentUri(vol), resolver, file, isDirectory, targets);
		}
		if (isDirectory || TiposMime.T_IMAGE == t) {
			add(MediaStore.Images.Media.getContentUri(vol), resolver, file, isDirectory, targets);
		}
		return targets;
	}
	
	/**
	 * Method <code>getDisplayWidth</code> obtains the width of the display
	 * @return
	 * <ul>
	 * <li><code>int</code> with the display width</li>
	 * </ul>
	 */
	public static int getDisplayWidth() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) SManagerApp.getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displaymetrics);
		return displaymetrics.widthPixels;
	}
	
	/**
	 * Method <code>getDisplayHeight</code> obtains the height in pixels
	 * @return
	 * <ul>
	 * 	<li><code>int</code> with the height</li>
	 * </ul>
	 */
	public static int getDisplayHeight() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)SManagerApp.getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displaymetrics);
		return displaymetrics.heightPixels;
	}

	/**
	 * Method <code>disableOverscroll</code> disables the overscroll effect through reflection.
	 * @param view 
	 */
	public static void disableOverscroll(final View view) {
		// Reflection makes this a silent no-op where the method or constant is missing.
		final Class<?> c = view.getClass( );		
		try	{
			final Method m = c.getMethod("setOverScrollMode", Integer.TYPE);
			final Class<?> vc = view.getClass( );
			final Field f = vc.getField("OVER_SCROLL_NEVER");
			final int value = f.getInt(view);
			m.invoke( view, value );
		} catch (Exception e)	{
		}
	}
	
	@TargetApi(11)
	public static void addNotification(Context context, int icon, int iconLarge, String title, String msg, boolean autoCancel, long when, PendingIntent pendingIntent, int notifyid, boolean isOngoing) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    final String appName = context.getString(R.string.app_name);
		// The two paths place text differently. The old one shows title as the ticker and msg as
		// content; the Builder uses title as content text and msg as the ticker.
		if (Build.VERSION.SDK_INT <= 10) {
			//Notification.Builder is supported from 3.0, use older method
			Notification notification = new Notification(icon, title, when);
			if (autoCancel) {
				notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
			}
			if (isOngoing) {
				notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT;
			}
			notification.setLatestEventInfo(context, appName, msg, pendingIntent);
			notificationManager.notify(notifyid, notification);
		} else {
			notificationManager.notify(notifyid, 
					new Notification.Builder(context)
					.setContentTitle(appName)
					.setContentText(title)
					.setAutoCancel(autoCancel)
					.setLargeIcon(Bitmaps.getBitmapResource(iconLarge))
					.setSmallIcon(icon)
					.setTicker(msg)
					.setContentIntent(pendingIntent)
					.setWhen(when)
					.setOngoing(isOngoing)
					.getNotification());
		}
	}
	
	/**
	 * Same as the String overload, with title and msg resolved from resources.
	 */
	public static void addNotification(Context context, int icon, int iconLarge, int title, int msg, boolean autoCancel, long when, PendingIntent pendingIntent, int notifyid, boolean isOngoing) {
		addNotification(context, icon, iconLarge, context.getString(title), context.getString(msg), autoCancel, when, pendingIntent, notifyid, isOngoing);
	}
	
	static public void cancelNotification(Context context, int notifyid) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(notifyid);
	}

	/** Decodes ESC-prefixed sequences: ESC s = space, ESC n = newline, ESC t = tab, ESC ESC = ESC */
	static public String unEsc(String msg) {
		int pos = msg.indexOf(27);
		if (pos >= 0) {
			final char[] msgArray = msg.toCharArray();
			final StringBuilder strBuilder = new StringBuilder(msg.length());
			strBuilder.append(msgArray, 0, pos);
			for (; pos < msgArray.length; pos++) {
				if (msgArray[pos] == 27) {
					pos++;
					char c = msgArray[pos];
					switch (c) {
					case 's':
						c = ' ';
						break;
					case 'n':
						c = '\n';
						break;
					case 't':
						c = '\t';
						break;
					case '\u001B':
						c = '\u001B';
						break;
					}
					strBuilder.append(c);
				} else {
					strBuilder.append(msgArray[pos]);
				}
			}
			msg = strBuilder.toString();
		}
		return msg;
	}
	
	/**
	 * Only paths at or below the external storage directory are rewritten, e.g. with target
	 * /storage/emulated: "/storage/emulated/0/x" becomes "/data/media/0/x". Other paths are
	 * returned as given.
	 */
	static public String getUnemulatedPath(String f) {
		if (isStorageEmulated() && f.startsWith("/storage/")) {
			String emulated_target = System.getenv("EMULATED_STORAGE_TARGET");
			String emulated_source = System.getenv("EMULATED_STORAGE_SOURCE");
			String external_storage = System.getenv("EXTERNAL_STORAGE");
			String myDir = Environment.getExternalStorageDirectory().toString();
			if (f.startsWith(myDir+"/") || f.equals(myDir)) {
				// need to translate
				if (!f.startsWith(emulated_target+"/")) {
					// The external directory must lie under EMULATED_STORAGE_TARGET, otherwise the
					// prefix cut below would be wrong.
					throw new RuntimeException("Unexpected "+emulated_target+" "+myDir);
				}
				f = "/data/media/"+f.substring((emulated_target+"/").length());
			}				
		}
		return f;
	}

	@TargetApi(11)
	static public boolean isStorageEmulated() {
		// Needs API 17 or higher, emulated storage and a non-empty EMULATED_STORAGE_TARGET.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && 
					android.os.Environment.isExternalStorageEmulated() && 
					!TextUtils.isEmpty(System.getenv("EMULATED_STORAGE_TARGET")));
	}
	
	/**
	 * Most significant byte first, e.g. 0x01020304 is written as 01 02 03 04.
	 */
	public static void writeBigEndian(OutputStream out, int val) throws IOException {
		out.write((val >> 24)&0xFF);
		out.write((val >> 16)&0xFF);
		out.write((val >> 8)&0xFF);
		out.write((val)&0xFF);
	}

	/**
	 * Reads data[pos..pos+3]; the caller must provide 4 bytes from pos.
	 */
	public static int getBigEndianInt(byte[] data, int pos) {
		int rv = 0x00;
		rv |= (data[pos++] & 0xFF) << 24;
		rv |= (data[pos++] & 0xFF) << 16;
		rv |= (data[pos++] & 0xFF) << 8;
		rv |= (data[pos++] & 0xFF) << 0;
		return rv;
	}

	public static long getBigEndianLong(byte[] data, int pos) {
		long rv = 0;
		// Builds the value from 8 bytes, most significant first.
		for (int i=0;i<Long.BYTES;i++) {
			rv <<= 8;
			rv |= (data[pos+i] & 0xFF);
		}
		return rv;
	}

	public static long getBigEndianLong(InputStream inputStream) throws IOException {
		byte[] tmp = new byte[Long.BYTES];
		readAll(inputStream, tmp, 0, tmp.length);
		return getBigEndianLong(tmp, 0);
	}
	
	public static int getBigEndianInt(InputStream is) throws IOException {
		byte[] tmp = new byte[4];
		readAll(is, tmp, 0, 4);
		return getBigEndianInt(tmp, 0);
	}

	public static void putBigEndianInt(byte[] dst, int pos, int val) {
		dst[pos++] = (byte)((val >> 24)&0xFF);
		dst[pos++] = (byte)((val >> 16)&0xFF);
		dst[pos++] = (byte)((val >> 8)&0xFF);
		dst[pos++] = (byte)((val >> 0)&0xFF);
	}

	public static void writeStr(OutputStream out, String val) throws IOException {
		// The length prefix counts bytes in the platform default encoding, not chars.
		byte[] data = val.getBytes();
		writeBigEndian(out, data.length);
		out.write(data);
	}

	public static void writeStrs(OutputStream out, String[] val) throws IOException {
		// Count first, then each string with its own length prefix; readString reads one such
		// string.
		writeBigEndian(out, val.length);
		for (int i=0;i<val.length;i++) {
			writeStr(out, val[i]);
		}
	}

	/**
	 * read may return fewer bytes than asked, so this loops until len bytes arrive. A 0 or -1
	 * result throws; len 0 returns at once.
	 */
	public static void readAll(InputStream input, byte[] data, int pos, int len) throws IOException {
		int totalRead = 0;
		while (totalRead != len) {
			int read = input.read(data, pos+totalRead, len-totalRead);
			if (read <= 0) {
				throw new IOException("Unexpected EOF");
			}
			totalRead += read;
		}
	}

	public static String readString(InputStream input) throws IOException {
		// The length comes from the stream. A negative value fails on array creation, and a short
		// stream fails in readAll.
		int len = getBigEndianInt(input);
		byte[] data = new byte[len];
		readAll(input, data, 0, len);
		return new String(data);
	}
}
