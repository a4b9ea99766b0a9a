package os.tools.utils;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import os.tools.browser.ProgressStatus;
import os.tools.filterscript.scriptsAdapter;
import os.tools.main.SManagerApp;

/**
 * This class contains all the system calls
 */
public class Exec {

	/** variable for log outputs*/ 
	private static final String LOG_TAG = Exec.class.getName();

	public static native int version();
	public static native int openguisocket(int sdcardpid);
	
	/** Opens a controlled filesystem socket
	 * 
	 * @param socketpath path to the controlled filesystem socket
	 * @return socket fd
	 */
	public static native int openfilesocket(String socketpath);

	/** Connects to the filesystem socket
	 * 
	 * @param socketpath path to the filesystem socket
	 * @return returns the socket fd
	 */
	public static native int connectfilesocket(String socketpath);

	/** Waits for a connection on the specified socket
	 * 
	 * @param fd socket fd
	 * @param flags connection flags
	 * @return connection fd
	 */
	public static native int acceptfilesocket(int fd, int flags);

	/** Closes the specified socket
	 * 
	 * @param fd socket fd
	 */
	public static native int closefilesocket(int fd);

	public static native int socketpair(int fds[]);
	public static native FileDescriptor createFd(int fd);
	public static native int close(FileDescriptor fd);
	public static native int close(int fd);
	public static native int getFd(FileDescriptor fd);

	/** Copies one stream to another.
	 * 
	 * @param in input stream
	 * @param out ouput stream
	 * @param mProgressStatus receives the copy progress
	 */
	public static native int copyStreams(InputStream in, OutputStream out, ProgressStatus mProgressStatus);

	public static native int chmod(String path, int mode);

	/**
	 * Maps the device ABI to the library path inside the APK. The "armeabi" prefix also matches
	 * names such as "armeabi-v7a". An unknown ABI throws, with e attached as the cause when one is
	 * given.
	 */
	private static String getOrgLibName(UnsatisfiedLinkError e) {
		String libPath;

		if (Build.CPU_ABI.startsWith("armeabi")){
			libPath = "lib/armeabi/";
		} else if (Build.CPU_ABI.startsWith("x86")){
			libPath = "lib/x86/";
		} else if (Build.CPU_ABI.startsWith("mips")){
			libPath = "lib/mips/";
		} else {
			if (e != null){
				throw new RuntimeException("NO ABI FOUND " + Build.CPU_ABI, e);
			} else {
				throw new RuntimeException("NO ABI FOUND " + Build.CPU_ABI);
			}
		}

		return libPath + "libsm.so";
	}

	private static String getUpdatedLibMd5(File f){
		return Unpacker.getMd5File(f);
	}

	/**
	 * Checksum of the library packaged in the APK, read through the class loader. A missing
	 * resource or a failed read ends in RuntimeException, so callers never see null.
	 */
	private static String getOrgLibMd5(){
		InputStream is = scriptsAdapter.class.getClassLoader().getResourceAsStream(getOrgLibName(null));
		String md5;

		try {
			if (is == null){
				throw new RuntimeException("Unexpected");
			}

			md5 = Unpacker.getMd5(is);
			if (md5 == null){
				throw new RuntimeException("Unexpected");
			}
		} catch (IOException e1) {
			try {
				is.close();
			} catch (IOException e) {
			}
			throw new RuntimeException("Unexpected");
		}

		try {
			is.close();
		} catch (IOException e) {
		}
		return md5;
	}

	/**
	 * Overwrites the private copy with the packaged library. e only feeds the error raised for an
	 * unknown ABI.
	 */
	private static void updateUpdatedLibrary(File updated, UnsatisfiedLinkError e){
		InputStream is = scriptsAdapter.class.getClassLoader().getResourceAsStream(getOrgLibName(e));

		try {
			Unpacker.copyStream(is, updated);
		} catch (IOException e1) {
			throw new RuntimeException("Unexpected " + updated.getAbsolutePath() + " " + getOrgLibName(e), e1);
		}

		try {
			is.close();
		} catch (IOException e2) {
		}
	}

	/**
	 * Brings the private copy in line with the packaged library before loading it. The copy is
	 * rewritten when it is absent or its checksum differs, so a stale copy is never loaded.
	 */
	private static void loadLib(File updated, UnsatisfiedLinkError e){
		String origMd5;

		if (updated.exists()){
			origMd5 = getOrgLibMd5();
			String updatedMd5 = getUpdatedLibMd5(updated);

			if (!origMd5.equals(updatedMd5)){
				updateUpdatedLibrary(updated, null);
			}
		} else {
			updateUpdatedLibrary(updated, e);
		}

		System.load(updated.getAbsolutePath());
	}

	static {	
		// fail set to true means "use System.loadLibrary". It is set when the installed library
		// matches the packaged one or the check itself threw.
		boolean fail = false;
		Context ctx = SManagerApp.getContext();
		File updated = new File(ctx.getFilesDir(), "libsm.so");

		// If the installed library differs from the packaged one, load a private copy instead
		try{
			File f1 = new File(ctx.getApplicationInfo().dataDir + "/lib/" + "libsm.so");
			String origMd5 = getOrgLibMd5();
			String existingMd5 = getUpdatedLibMd5(f1);

			// A mismatch loads the private copy in files/ instead, and the system loader is
			// skipped.
			if (!origMd5.equals(existingMd5)){
				Toast.makeText(ctx, "Library corruption", Toast.LENGTH_LONG).show();
				Toast.makeText(ctx, "Please reinstall SManager", Toast.LENGTH_LONG).show();
				loadLib(updated, null);
				fail = false;
			} else {
				fail = true;
			}
		} catch (Exception e){
			new Exception("Devwom Unexpected Exception", e).printStackTrace();
			fail = true;
		}

		if (fail == true){
			try{	
				// Try load the normal library on first stage
				System.loadLibrary("sm");

				// Once the system library loads, a leftover private copy is removed so a later
				// mismatch always starts from a fresh copy.
				if (updated.exists()){
					updated.delete();
				}
			} catch (UnsatisfiedLinkError es){
				es.printStackTrace();
				// If the system library cannot be linked, fall back to the private copy.
				loadLib(updated, es);
			}
		}
	}

}
