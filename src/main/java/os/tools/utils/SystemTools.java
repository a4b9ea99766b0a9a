package os.tools.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import os.tools.browser.Fileroot;

/**
 * System helpers: the mount table and remounting, market and mail intents, downloads.
 */
public class SystemTools {

	/** The command remountSystem runs, named in its failure report. */
	public static final String REMOUNT_SYSTEM = "mount -o remount";

	private static final String MOUNTS = "/proc/mounts";

	/**
	 * Every entry of the mount table, in its order (later mounts last).
	 */
	public static SystemTools$MountInfoFilerootFile[] getMountInfo() {
		ArrayList<SystemTools$MountInfoFilerootFile> list = new ArrayList<SystemTools$MountInfoFilerootFile>();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(MOUNTS));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// device mountpoint type options dump pass; only the mount point and options are kept
					String[] f = line.split(" ");
					if (f.length >= 4) {
						list.add(new SystemTools$MountInfoFilerootFile(unOctal(f[1]), f[3]));
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return list.toArray(new SystemTools$MountInfoFilerootFile[list.size()]);
	}

	/** The table writes space, tab, newline and backslash as \ooo. */
	private static String unOctal(String s) {
		if (s.indexOf('\\') < 0) {
			return s;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && isOctal(s, i + 1)) {
				sb.append((char) Integer.parseInt(s.substring(i + 1, i + 4), 8));
				i += 3;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static boolean isOctal(String s, int from) {
		if (from + 3 > s.length()) {
			return false;
		}
		for (int i = from; i < from + 3; i++) {
			if (s.charAt(i) < '0' || s.charAt(i) > '7') {
				return false;
			}
		}
		return true;
	}

	/**
	 * The mount holding path: the longest mount point that contains it, the later one on a tie.
	 */
	private static SystemTools$MountInfoFilerootFile findMount(String path) {
		SystemTools$MountInfoFilerootFile found = null;
		for (SystemTools$MountInfoFilerootFile m : getMountInfo()) {
			String mp = m.getMpoint();
			boolean contains = mp.equals("/") || path.equals(mp) || path.startsWith(mp + "/");
			if (contains && (found == null || mp.length() >= found.getMpoint().length())) {
				found = m;
			}
		}
		return found;
	}

	public static RootInfo getMountInfo(String path) {
		RootInfo info = findMount(path);
		if (info != null) {
			return info;
		}
		return new RootInfo() {
			public String getInfo() {
				return "";
			}

			public long getAvailable() {
				return -1;
			}

			public long getSize() {
				return -1;
			}

			public long getUsed() {
				return -1;
			}

			public int getUsedPerThousand() {
				return 0;
			}
		};
	}

	public static boolean isMountedRW(String path) {
		SystemTools$MountInfoFilerootFile m = findMount(path);
		return m != null && m.isRW();
	}

	/**
	 * Remounts to the mode opposite to currentlyRW.
	 */
	public static boolean remountSystem(String mpoint, boolean currentlyRW) {
		return remountDevicesPath(mpoint, !currentlyRW);
	}

	public static boolean remountDevicesPath(String mpoint, boolean rw) {
		return SMDaemon.mount("-o", rw ? "remount,rw" : "remount,ro", mpoint) == 0;
	}

	/**
	 * Opens the market page of a package, or its web page when no market app is there.
	 */
	public static void launchMarket(Context context, String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
			context.startActivity(intent);
		}
	}

	/**
	 * Lets the user send a mail with this subject and text, and a file when attachment is given.
	 */
	public static void SendMail(Activity activity, String subject, String body, Uri attachment) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		if (attachment != null) {
			intent.putExtra(Intent.EXTRA_STREAM, attachment);
		}
		activity.startActivity(Intent.createChooser(intent, subject));
	}

	/**
	 * Fetches url and writes its content to dest.
	 */
	public static void downloadAndSave(Context context, URL url, Fileroot dest) throws IOException {
		URLConnection conn = url.openConnection();
		if (conn instanceof HttpURLConnection) {
			int code = ((HttpURLConnection) conn).getResponseCode();
			if (code >= 400) {
				throw new IOException(url + ": " + code + " " + ((HttpURLConnection) conn).getResponseMessage());
			}
		}
		InputStream in = conn.getInputStream();
		try {
			OutputStream out = dest.getOutputStream();
			try {
				Unpacker.copy(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/** "0aFF" gives {0x0a, 0xff}. */
	public static byte[] hexStringToByteArray(String s) {
		byte[] data = new byte[s.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}
}
