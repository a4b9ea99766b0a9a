package os.tools.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import os.tools.browser.Fileroot;
import os.tools.main.SManagerApp;

/**
 * Installs the files the app carries (helper executables from res/raw) and checksums files.
 */
public class Unpacker {

	/**
	 * Makes each base/dir with mode 0755. False when one cannot be made.
	 */
	public static boolean checkDirs(String base, String[] dirs) {
		for (String dir : dirs) {
			File d = new File(base, dir);
			if (!d.isDirectory() && !d.mkdirs()) {
				return false;
			}
			if (Exec.chmod(d.getAbsolutePath(), 0755) != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Installs raw resource rawId as an executable at destPath, unless the same content is already
	 * there. The new copy is written beside it and renamed over it, since a running executable
	 * cannot be overwritten in place. Returns null on success, else the error.
	 */
	public static String copyFile(Context context, String destPath, int rawId) {
		File dest = new File(destPath);
		try {
			InputStream raw = context.getResources().openRawResource(rawId);
			String rawMd5;
			try {
				rawMd5 = getMd5(raw);
			} finally {
				raw.close();
			}
			if (dest.exists() && rawMd5.equals(getMd5File(dest))) {
				return null;
			}
			File tmp = new File(destPath + ".tmp");
			raw = context.getResources().openRawResource(rawId);
			try {
				copyStream(raw, tmp);
			} finally {
				raw.close();
			}
			int err = Exec.chmod(tmp.getAbsolutePath(), 0755);
			if (err != 0) {
				tmp.delete();
				return "chmod " + tmp.getAbsolutePath() + ": " + err;
			}
			if (!tmp.renameTo(dest)) {
				tmp.delete();
				return "Unable rename " + tmp.getAbsolutePath() + " to " + destPath;
			}
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return destPath + ": " + e.getMessage();
		}
	}

	/**
	 * md5 of the rest of the stream as 32 lowercase hex digits. The stream is left open.
	 */
	public static String getMd5(InputStream is) throws IOException {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
		byte[] buf = new byte[8192];
		int n;
		while ((n = is.read(buf)) > 0) {
			md.update(buf, 0, n);
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : md.digest()) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * md5 of a local file, null when it cannot be read.
	 */
	public static String getMd5File(File f) {
		try {
			InputStream is = new FileInputStream(f);
			try {
				return getMd5(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	public static String getMd5File(Fileroot f) throws IOException {
		InputStream is = f.getInputStream();
		try {
			return getMd5(is);
		} finally {
			is.close();
		}
	}

	public static void copyStream(InputStream is, File dest) throws IOException {
		OutputStream os = new FileOutputStream(dest);
		try {
			copy(is, os);
		} finally {
			os.close();
		}
	}

	static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = is.read(buf)) > 0) {
			os.write(buf, 0, n);
		}
	}

	/**
	 * Folder of the app's native libraries.
	 */
	public static String getMyLibrariesPath() {
		ApplicationInfo ai = SManagerApp.getContext().getApplicationInfo();
		if (ai.nativeLibraryDir != null) {
			return ai.nativeLibraryDir;
		}
		return ai.dataDir + "/lib";
	}
}
