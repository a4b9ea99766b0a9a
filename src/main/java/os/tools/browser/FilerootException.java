/*
 * Exception carrying what the file browser needs to show an error: a message, an optional icon,
 * optional click and long-click callbacks, a numeric id and an allowUp flag. Error codes become
 * messages through a static map that fillErrno() fills from string resources, and checkException()
 * throws for any nonzero code. The constructor taking an IOException chooses between an up action
 * and a reload action.
 */
package os.tools.browser;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;
import java.util.HashMap;

import os.tools.fileroottypes.FilerootPacked;
import os.tools.scriptmanager.R;
import os.tools.utils.Bitmaps;

public class FilerootException extends Exception {
	public static final int ENOENT = 2;
	public static final int EACCES = 13;
	public static final int SM_FILE_ERROR = 20000;
	/**
	 * Shared instances compared with equals, which Throwable does not override, so only these same
	 * objects match.
	 */
	public static final IOException PermissionDenied = new IOException("Permission denied");
	public static final IOException Retry = new IOException("Retry");
	public static final IOException NotFound = new IOException("Not found");
	private final FilerootException$onClickListener onClickListener;
	private final FilerootException$onLongClickListener onLongClickListener;
	Bitmap bmp;
	public final int id;
	private static HashMap errnos = new HashMap();
	
	private boolean allowUp = false;
	
	public static void fillErrno(Context c) {
		FilerootException.errnos.put(Integer.valueOf(ENOENT), c.getString(R.string.errno2));
		FilerootException.errnos.put(Integer.valueOf(EACCES), c.getString(R.string.errno13));
		FilerootException.errnos.put(SM_FILE_ERROR, c.getString(R.string.errno_sm_fileerror));
	}
	
	/**
	 * Known codes get their resource message, the up-arrow icon and the code as id, e.g. 13 maps
	 * to errno13; unknown codes, or any code before fillErrno() runs, become Forbidden <code>!!
	 * with id -1 and no icon.
	 */
	private static FilerootException FilerootParseErrno(int se) {
		FilerootException res = null;
		String errno = (String)errnos.get(Integer.valueOf(se));
		if(errno != null) {
			res = new FilerootException(errno, new UpLoadOnClickListener(), null, Bitmaps.getBitmapResource(R.drawable.arrow_up), se);
		}
		return res == null ? new FilerootException("Forbidden " + se + "!!", new UpLoadOnClickListener()) : res;
	}
	
	public static void checkException(int se) throws FilerootException {
		if(se != 0) {
			throw FilerootParseErrno(se);
		}
	}
	
	public static String getErrnoString(int errno) {
		return (String)errnos.get(Integer.valueOf(errno));
	}
	
	/**
	 * Going up is possible for any non-null location except a packed one without a root file.
	 */
	private static boolean allowUp(Fileroot location) {
		 return location != null && (!(location instanceof FilerootPacked) || ((FilerootPacked)location).getRootFile() != null);
	}
	
	/**
	 * Retry yields just its message, the reload listener and refresh icon, and sets allowUp from
	 * the location; any other exception is prefixed with its class name, e.g.
	 * FileNotFoundException: msg, and gets the up listener and arrow when allowUp(location) holds,
	 * else reload. The allowUp field then stays false, and id is -1.
	 */
	@SuppressWarnings("serial")
	public FilerootException(Fileroot location, IOException e) {
		this(
				(e.equals(FilerootException.Retry) ? "" : e.getClass().getSimpleName() + ": ") +
					e.getMessage(),
				!e.equals(FilerootException.Retry) && allowUp(location) ? new UpLoadOnClickListener() : new ReloadOnCLickListener(),
				Bitmaps.getBitmapResource(!e.equals(FilerootException.Retry) && allowUp(location) ? R.drawable.arrow_up : R.drawable.arrow_refresh));
		if(e.equals(FilerootException.Retry)) {
			allowUp = allowUp(location);
		}
	}
	
	public FilerootException(java.lang.String detailMessage) {
		this(detailMessage, null, null, null, -1);
	}
	public FilerootException(java.lang.String detailMessage, Bitmap icon) {
		this(detailMessage, null, null, icon, -1);
	}
	public FilerootException(java.lang.String detailMessage, FilerootException$onClickListener listener) {
		this(detailMessage, listener, null, null, -1);
	}
	public FilerootException(java.lang.String detailMessage, FilerootException$onClickListener listener, Bitmap icon) {
		this(detailMessage, listener, null, icon, -1);
	}
	public FilerootException(java.lang.String detailMessage, FilerootException$onClickListener listener, FilerootException$onLongClickListener longListener) {
		this(detailMessage, listener, longListener, null, -1);
	}
	public FilerootException(java.lang.String detailMessage, FilerootException$onClickListener listener, FilerootException$onLongClickListener longListener, Bitmap icon, int id) {
		super(detailMessage);
		this.onClickListener = listener;
		this.onLongClickListener = longListener;
		this.bmp = icon;
		this.id = id;
	}
	
	
	public Bitmap getIcon() {
		return bmp;
	}
	public FilerootException$onClickListener getOnClickListener() {
		return onClickListener;
	}
	public FilerootException$onLongClickListener getOnLongClickListener() {
		return onLongClickListener;
	}
	public boolean allowUp() {
		return allowUp;
	}

}
