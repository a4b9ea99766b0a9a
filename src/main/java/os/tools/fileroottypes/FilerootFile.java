/*
 * Wraps a local filesystem path as a Fileroot, filling its type, owner, permission, size, date and
 * MIME fields from one listing line of the path. That line comes from the native initFileroot or
 * from SMDaemon ls. The static initFilerrot must succeed once before any instance is built,
 * because every constructor calls testInit. Symbolic links are followed recursively up to a depth
 * limit, so a link entry carries its target's attributes while keeping its own name and link text.
 * Changes such as delete, move, copy, chmod and chown go through SMDaemon. Streams open the file
 * directly when possible, and in root mode fall back to daemon-attached streams.
 */
package os.tools.fileroottypes;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import os.tools.browser.Fileroot;
import os.tools.browser.FilerootException;
import os.tools.browser.FilerootException$PermissionDenied;
import os.tools.browser.ProgressStatus;
import os.tools.fileroottypes.randominputstream.RandomFileInputStream;
import os.tools.main.SManagerApp;
import os.tools.manager.Preferences;
import os.tools.plugins.FileBrowserExecutor;
import os.tools.plugins.PluginFileroot;
import os.tools.plugins.PluginInterface;
import os.tools.plugins.PluginInterface$OnSubFileroot;
import os.tools.plugins.PluginManager;
import os.tools.scriptmanager.R;
import os.tools.utils.Exec;
import os.tools.utils.Exec$AttachedFileInputStream;
import os.tools.utils.Exec$AttachedFileOutputStream;
import os.tools.utils.Misc;
import os.tools.utils.RootInfo;
import os.tools.utils.SMDaemon;
import os.tools.utils.SMsg;
import os.tools.utils.SystemTools;
import os.tools.utils.Unpacker;

public class FilerootFile extends Fileroot implements Comparable {
	private final static long serialVersionUID = 1L;
	private final static String LOG_TAG = FilerootFile.class.getName();
	/**
	 * Index of chmod in SH_NEEDED_COMMANDS and commandPaths, for use with getCommand.
	 */
	public static final int chmod_IDX = 0;
	static private boolean isInited = false;
	static private String[] SH_NEEDED_COMMANDS = {
			"chmod"
	};
	/**
	 * Filled by the static block with an absolute path, a "busybox <cmd>" string, or null.
	 */
	static private String[] commandPaths = new String[SH_NEEDED_COMMANDS.length];
	/**
	 * Decoded once by initFilerrot and shared by all instances through the icon getters.
	 */
	private static Bitmap bitmap, rootFolderBitmap;
	private static boolean installedOnExternalSDCARD;
	
	// resolve each needed command, falling back to busybox when it is not found directly
	static {
		String busybox = findExecutable("busybox");
		for (int ii = 0; ii < SH_NEEDED_COMMANDS.length; ii++){
			commandPaths[ii] = findExecutable(SH_NEEDED_COMMANDS[ii]);
			// Only index 0 (chmod) may stay null when neither the command nor busybox is found;
			// any later command would make class loading throw.
			if (commandPaths[ii] == null){
				if (busybox != null)
					commandPaths[ii] = busybox + " " + SH_NEEDED_COMMANDS[ii];
				else if (ii != 0)
					throw new RuntimeException("Command not found" + SH_NEEDED_COMMANDS[ii]);
			}
		}
	}
	
	@Override
	public int compareTo(Object o) {
		return compareTo((Fileroot) o);
	}
	
	public static String getCommand(int idx)
	{
		return commandPaths[idx];
	}
	
	/**
	 * Returns null for a null intent or for a scheme other than file or content, so callers must
	 * check the result.
	 */
	public static Fileroot parseIntent(FileBrowserExecutor executor, Intent intent, 
			PluginInterface$OnSubFileroot onSubFileroot) throws FilerootException$PermissionDenied
	{
		FilerootFile fileroot = null;
		if (intent != null){
			String scheme = intent.getData().getScheme();
			if (scheme.equals("file") || scheme.equals("content")){
				fileroot = new FilerootFile(SManagerApp.getContext(), intent);
			}
			else
				fileroot = null;
		}
		return fileroot;
	}
	
	/**
	 * Searches the four directories in order and returns the first hit, so /system/bin wins over
	 * /system/xbin. Returns null when none holds the name.
	 */
	static private String findExecutable(String sh)
	{
		String ret = null;
		String[] pp = {"/system/bin/", "/system/xbin/", "/bin/", "/sbin/"}; 
		for (int ii = 0;ii < pp.length;ii++){
			File ff = new File(pp[ii] + sh);
			if (ff.exists()){
				ret = ff.getAbsolutePath();
				break;
			}
		}
		return ret;		
	}
	
	
	private native String initFileroot(String uid, String gid);
	
	/**
	 * Same as initFilerrot(Context), but turns a false result into a RuntimeException when
	 * exceptionIfFalse is set.
	 */
	public static boolean initFilerrot(Context context,boolean exceptionIfFalse)
	{
		boolean rc = initFilerrot(context);
		if (!rc){
			if (exceptionIfFalse)
				throw new RuntimeException("Unable reinit");
		}
		return rc;
	}
	
	public static boolean isInstalledOnExternalSDCARD() {
		testInit();
		return installedOnExternalSDCARD;
	}
	
	public static void setInstalledOnExternalSDCARD(boolean istalledOnExSdC) {
		installedOnExternalSDCARD = istalledOnExSdC;
	}
	
	/**
	 * Runs the setup only until it succeeds once. A false return leaves isInited unset, so a later
	 * call retries from the start. The steps run in this order: daemon version probe (its failure
	 * is only logged), SD card flag, icons, errno table, plugin registration, bin directory check,
	 * then unpacking the smd and smc binaries.
	 */
	synchronized public  static boolean initFilerrot(Context context)
	{
		if (!isInited){
			try {
				Exec.version();
			} catch (Exception e) {
				e.printStackTrace();
			}			
			installedOnExternalSDCARD = Misc.isInstalledOnSdCard(context,context.getPackageName());
			bitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon);
			rootFolderBitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.file_folder);
			FilerootException.fillErrno(context);
			PluginManager.registerAddOns(context);
			String pp = context.getApplicationContext().getFilesDir().getParent();
			if (!Unpacker.checkDirs(pp, 
				new String[]{"bin"})){
				return false;
			}
			String[] ff = new String[]{"smd","smc"};			
			int[] ids = new int[]{R.raw.smd, R.raw.smc};
			int[] ids_x86 = new int[]{R.raw.smd_x86,R.raw.smc_x86};
			int[] ids_mips = new int[]{R.raw.smd_mips,R.raw.smc_mips};
			// unknown ABIs fall back to the ARM binaries
			int[] ids_o = ids;
			if (!Build.CPU_ABI.startsWith("armeabi")){
				if (Build.CPU_ABI.startsWith("x86")){
					ids_o = ids_x86;
				}else if (Build.CPU_ABI.startsWith("mips")){
					ids_o = ids_mips;
				}
			}
			// ff and every ids array pair up by position, so ff[0] gets the smd resource and ff[1]
			// the smc resource.
			for (int ii = 0; ii < ids_o.length; ii++)
			{
				String err = Unpacker.copyFile(context,pp+"/bin/"+ff[ii], ids_o[ii]);
				if (err != null){
					SMsg.d(LOG_TAG, "copy error " + err);
					return false;
				}
			}
			// isInited is set before root mode is applied, so constructors may run even if
			// setRootMode has side effects that fail later.
			isInited = true;
			File myls = new File(pp+"/bin","myls");
			if (myls.exists())
				myls.delete();
			setRootMode(Preferences.getBrowseAsRoot());
		}
		return true;		
	}
	
	public static void setRootMode(boolean rootmode)
	{
		SMDaemon.setRootMode(rootmode);
	}
	
	private static void testInit()
	{
		if (!isInited){
			throw new RuntimeException("Fileroot uninit");
		}
	}
	
	/**
	 * Prepares text for use inside single quotes in a shell command: it's becomes it'\''s, which
	 * closes the quote, adds an escaped quote, and reopens.
	 */
	public static String validNameForShell(String str)
	{
		return str.replace("'", "'\\''");
	}
	
	/**
	 * Always throws, so string concatenation or logging of an instance fails at run time; use
	 * getRealPath for text output.
	 */
	public String toString()
	{
		throw new RuntimeException("Quien me llama");
	}
	
	/**
	 * Resets every parsed field, including the cached resolvedRealpath, so a reload never mixes
	 * old and new attributes.
	 */
	private void clearThis()
	{
		isFifo = isSocket = isBlock = isChar = false; 
		isLink = isDirectory = exists = deadlink = false;
		clearMime();
		perms = gid =  uid = link = date = baseDir = name = resolvedRealpath = null;
		minor = major = -1;
		size = -1;
		lDate = 0;
	}
	
	/**
	 * The native call returns the listing line. An empty string leaves the object cleared with
	 * exists false. Null switches to SMDaemon ls -l -d, and any nonzero code or any count of
	 * non-empty lines other than exactly one also leaves it cleared. For the root path a trailing
	 * slash is appended to the line before parsing.
	 */
	private void initFileroot(int level)
	{
		String out = initFileroot(getPath(), "");
		if (out != null){
			if (out.length() <= 0)
				return;
		}
		else {
			ArrayList<String> ret = new ArrayList<String>();
			int rc = SMDaemon.ls(ret, "-l","-d", getPath());
			if(rc != 0)
				return;
			int ln = 0;
			for (String s : ret) {
				if (s.length() != 0){
					out = s;
					ln++;
				}
			}			
			if (ln != 1)
				return;
		}
		parseLSout((getPath().equals("/") && 
				!out.endsWith("/")) ?out+"/":out, 
						level);
	}
	
	/**
	 * The first character picks the type. 'd' falls through to share the size reset of '-' and
	 * 'S', and any other character throws. The date field has the form "text&number": "abc&1234"
	 * leaves date "abc" and lDate 1234, and a field without '&' makes dd[1] throw.
	 */
	private void parseLSout(String ret,int level)
	{
		if (ret == null || ret.length() == 0)
			return;
		byte cc = ret.getBytes()[0];
		exists = true;
		switch (cc){
			case 'd':isDirectory = true;
			case '-':
			case 'S':size = 0;
				break;
			case 'c':isChar = true;
				size = 0;
				break;
			case 'b':isBlock = true;
				size = 0;
				break;
			case 'l':isLink  = true;
				size = 0;
				break;
			case 'p':isFifo = true;
				size = 0;
				break;
			case 's':isSocket = true;
				size = 0;
				break;
			default:throw new RuntimeException("Unknown file "+ret);
		}
	    if (isChar || isBlock){
			//maj:min, date(lDate), mime, name
			parseDevice(ret);
		}
		else if (isLink){
			parseLink(ret, level);
		}
		else{
			parseStandard(ret);
		}
		String[] dd = date.split("&",2);
		date = dd[0];
		lDate = Long.parseLong(dd[1]);
		updateLsInfo();
	}
	
	/**
	 * Device lines carry 8 tab-separated fields: perms, uid, gid, major, minor, date, mime, name.
	 */
	private void parseDevice(String ret)
	{
		String[] ee = ret.split("\t");
		perms = ee[0];
		uid = ee[1];
		gid = ee[2];
		major = Integer.parseInt(ee[3]);
		minor = Integer.parseInt(ee[4]);
		date = ee[5];
		setMime(ee[6]);
		name = unEsc(ee[7]);
	}
	
	/**
	 * Link lines carry 7 fields: perms, uid, gid, date, mime, name, link target. Size is then
	 * forced to 0.
	 */
	private void parseLink(String ret,int level)
	{
		String[] ee = ret.split("\t");
		perms = ee[0];
		uid = ee[1];
		gid = ee[2];
		date = ee[3];
		setMime(ee[4]);
		name = unEsc(ee[5]);
		link = unEsc(ee[6]);
		size = 0;
		followlink(link, level);
	}
	
	/**
	 * Up to depth 10 it strips trailing slashes ("/a/b//" becomes "/a/b", "/" stays), builds the
	 * target at level+1 and copies its type flags and MIME. At level 0 isLink stays true; deeper
	 * levels take the target's flag. Past depth 10 the entry is marked dead and logged, which
	 * stops loops between links.
	 */
	private void followlink(final String path,final int level)
	{
		String linkTo = path;		
		if (level <= 10){
			while (linkTo.endsWith("/")){
				int l = linkTo.length();
				if (l <= 1)
					break;
				linkTo = linkTo.substring(0,l-1);
			}
			FilerootFile lf;
			if (link.startsWith("/"))
				lf = new FilerootFile(linkTo,level+1);
			else
				lf = new FilerootFile(baseDir + "/" + linkTo,level+1);				
			deadlink = lf.deadlink;
			isDirectory = lf.isDirectory;
			if (level != 0)
				isLink = lf.isLink;
			isChar = lf.isChar; 
			isBlock = lf.isBlock;
			isFifo = lf.isFifo;
			isSocket = lf.isSocket;
			setMime(lf.getMime());
		}
		else {
			deadlink = true;
			SMsg.e(LOG_TAG, "deadLink Depth="+level);
		}
	}
	
	/**
	 * Regular entries need at least 7 fields: perms, uid, gid, size, date, mime, name. Fewer make
	 * it throw with the raw line.
	 */
	private void parseStandard(String ret)
	{
		//uid,gid,size,time
		String[] ee = ret.split("\t");		
		if (ee == null || ee.length < 7)
			throw new RuntimeException("Unable parse X" + ret +"X");
		perms = ee[0];
		uid = ee[1];
		gid = ee[2];
		size = Long.parseLong(ee[3]);
		date = ee[4];
		setMime(ee[5]);
		name = unEsc(ee[6]);				
	}
	
	/**
	 * Undoes the listing's escape scheme with ESC (char 27): ESC t becomes a tab, ESC n a newline,
	 * ESC ESC one ESC. Strings without ESC are returned unchanged.
	 */
	private String unEsc(String orig)
	{
		if (orig.indexOf(27) >= 0){
			String[] k = {"\u001bt","\t","\u001bn","\n","\u001b\u001b",String.valueOf((char)27)};
			for (int ii = 0; ii < k.length;ii+=2){
				orig = orig.replaceAll(k[ii], k[ii+1]);
			}
		}
		return orig;
	}
	
	/**
	 * Splits a path with no trailing slash: "/a/b" gives baseDir "/a" and name "b", and "/a" gives
	 * baseDir "/" and name "a".
	 */
	private void computeDirAndName(String dir)
	{
		if (dir.equals("/")) {
			baseDir = "/";				
			name = "/";
		} else {
			int l = dir.lastIndexOf('/'); 
			if (l > 0)
				baseDir = dir.substring(0, l);
			else
				baseDir = "/";
			name = dir.substring(l + 1);
		}
		if (name == null || name == "" || baseDir == "") {
			throw new RuntimeException(
					"null name");
		}
	}
	
	/**
	 * Trailing slashes are trimmed first ("/x/" becomes "/x"). For a live link the object is
	 * reinitialized from the undotted target at level 0, so size, perms and date describe the
	 * target. Then name, baseDir, exists, link and isLink are restored so the object still reports
	 * the link's own path.
	 */
	private void init(final String dir,int level)
	{
		clearThis();
		String realdir = dir;		
		while (realdir.endsWith("/") && realdir.length()!=1)
			realdir = realdir.substring(0,realdir.length()-1);
		computeDirAndName(realdir);		
		initFileroot(level);
		if (isLink && !deadlink){
			boolean savedExists = exists;
			String savedLink = link;
			init(undotPath(link.startsWith("/") ?link:baseDir+"/"+link), 0);
			computeDirAndName(realdir);
			exists = savedExists;
			link = savedLink;
			isLink = true;
		}
	}
	
	@Override
	protected void clearMime() {
		super.clearMime();
	}
	
	public void implReload()
	{
		init(getRealPath(),0);
	}
	
	public FilerootFile(String dir) {
		testInit();
		init(dir,0);
	}
	
	private FilerootFile(String dir,int level) {
		testInit();
		init(dir,level);
	}

	/**
	 * Builds an entry straight from one line of a directory listing without querying the path
	 * again. baseDir is the listed directory and name comes from the line.
	 */
	private FilerootFile(String newBaseDir, String ls_str) {
		testInit();
		clearThis();
		baseDir = newBaseDir;
		parseLSout(ls_str,0);		
	}
	
	/**
	 * Content URIs are resolved to a filesystem path through Misc; file URIs use their path. Any
	 * other scheme, or an unresolved path, throws before testInit.
	 */
	FilerootFile(Context context,Intent intent) throws FilerootException$PermissionDenied {
		String dir = null;
		String scheme = intent.getData().getScheme();
		if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			dir = Misc.getRealPathFromURI(context,intent.getData());
		}
		else if (ContentResolver.SCHEME_FILE.equals(scheme)){
			dir = intent.getData().getPath();
		}
		if (dir == null)
			throw new RuntimeException("Unable parse "+intent.getData().getEncodedPath());
		testInit();
		init(dir,0);
	}

	@Override
	public boolean exists() {
		return exists;
	}

	/**
	 * Cache for isDeadlink, so the target is looked up at most once per object.
	 */
	private boolean unexistedLinkChecked = false;
	private boolean unexistedLink = false;
	
	/**
	 * Synchronized so the lazy check runs only once. It treats a link as dead if followlink
	 * already marked it, or if a fresh FilerootFile of the absolute or baseDir-relative target
	 * does not exist.
	 */
	public synchronized boolean isDeadlink() {
		if (!unexistedLinkChecked) {
			unexistedLinkChecked = true;
			unexistedLink = deadlink
					? true
							:
						!(link.startsWith("/") 
								? (new FilerootFile(link)).exists
									:(new FilerootFile(baseDir+"/"+link)).exists
											);
		}
		return deadlink || unexistedLink;
	}

	/**
	 * Requires an absolute path. It first collapses "//" and "/./", then repeatedly drops "/.."
	 * with the component before it. "/ab/cd/.." gives hist "/ab/c", cut after its last slash to
	 * "/ab/", then trimmed to "/ab". A "/.." at index 0 makes the whole result "/".
	 */
	static String undotPath(String path_o) 
	{
		if (!path_o.startsWith("/"))
			throw new RuntimeException("Path must start with /");
		String path = path_o.replace("//", "/");
		while(true) {
			final String path_c = path.replace("/./", "/");
			if (path_c.equals(path))
				break;
			path = path_c;
		}			
		while(true) {
			final int l = path.indexOf("/..");
			if (l < 0)
				break;
			else if (l == 0) {
				path = "/";
				break;
			}
			final String hist = path.substring(0,l-1);
			int h = hist.lastIndexOf('/');
			path = hist.substring(0, h+1)+path.substring(l+3);				
		}
		if (path.endsWith("/") && !path.equals("/"))
			path = path.substring(0,path.length()-1);
		return path;
	}
	
	/**
	 * Returns null for the root. Otherwise it appends "/.." and undots, so "/ab/cd" yields "/ab"
	 * and "/ab" yields "/".
	 */
	public String getParentTest()
	{
		String ret = null;
		if (!name.equals("/")){
			final String ppi = undotPath(getRealPath());
			if (!ppi.equals("/"))
				ret = undotPath(ppi + "/..");
		}
		return ret;
	}

	public FilerootFile getParentFile() {
		String path = getParentTest();
		return path == null ? null : new FilerootFile(path);
	}

	/**
	 * Joins baseDir and name without undotting; the root is special-cased so it does not become
	 * "//".
	 */
	private String getPath()
	{
		return name.equals("/")?"/":baseDir + "/" + name;
	}
	
	synchronized public String getRealPath()
	{
		return name.equals("/")?"/":undotPath(getPath());
	}

	public boolean isDirectory() {
		return isDirectory;
	}

	/**
	 * Directories get a trailing slash so ls lists their entries rather than the entry itself. A
	 * nonzero code is turned into a FilerootException, and empty output lines are dropped.
	 */
	private String[] privateList() throws FilerootException
	{
		ArrayList<String> ret = new ArrayList<String>();
		String dir = getRealPath();
		int err = SMDaemon.ls(ret, "-l", "-a",
				isDirectory?dir+"/":dir);
		FilerootException.checkException(err);
		String[] names = new String[ret.size()];
		int ln = 0;
		for (String s : ret) {
			if (s.length() != 0)
				names[ln++] = s;
		}
		String[] fin = new String[ln];
		System.arraycopy(names, 0, fin, 0, ln);			
		return fin;
	}

	/**
	 * The first pass builds every entry and counts directories, so with dirOnly the second pass
	 * can size the result exactly.
	 */
	public FilerootFile[] listFiles(boolean dirOnly) throws FilerootException
	{
		String[] listNames = privateList();
		FilerootFile[] ret = null;
		if (listNames != null){
			FilerootFile[] tmp = new FilerootFile[listNames.length];
			int dd = 0,ss = 0;
			String dir = getRealPath();
			for (String s : listNames){
				tmp[ss] = new FilerootFile(dir,s);
				if (tmp[ss].isDirectory)
					dd++;
				ss++;
			}
			if (dirOnly){
				ret = new FilerootFile[dd];
				dd = 0;
				for (int ii = 0 ; ii < tmp.length; ++ii) {
					if (tmp[ii].isDirectory())
						ret[dd++] = tmp[ii];
				}
			}
			else
				ret = tmp;
		}
		return ret;
	}

	public String getName() {
		return name.equals("/")?"/":name;
	}
	
	public void mkdir() throws IOException
	{
		mkdirs(false);
	}
	
	public void mkdirs() throws IOException
	{
		mkdirs(true);
	}

	/**
	 * In root mode the Java call is tried first and any exception is ignored; on failure it falls
	 * back to SMDaemon mkdir, adding -p for parents. Without root mode only the Java call is used.
	 * Each path ends in reload when it does not throw, so exists and isDirectory reflect the new
	 * directory.
	 */
	private void mkdirs(boolean parent) throws IOException
	{
		if (SMDaemon.getRootMode()){
			File dd = new File(getRealPath());
			try {
				if (parent){
					if (dd.mkdirs())
						return;
				}
				else if (dd.mkdir())
					return;
			} catch (Exception e) {
			}

			String[] aa = new String[(parent?2:1)];
			if (parent)
				aa[0] = "-p";
			aa[aa.length - 1] = getRealPath(); 
			int rc = SMDaemon.mkdir(aa);
			if (rc != 0)
				throw new IOException("Unable create "
						+ getRealPath());
		}
		else{
			File tt = new File(getRealPath());
			if (parent){
				if (!tt.mkdirs())
					throw new IOException("Unable create "
							+ getRealPath());
			}
			else{
				if (!tt.mkdir())
					throw new IOException("Unable create2 "
							+ getRealPath());
			}
		}
		this.reload();
	}	
	public String getLink() {
		return link;
	}

	public boolean isLink() {
		return isLink;
	}

	synchronized public boolean deleteReal() {
		return delete(getRealPath());
	}

	/**
	 * Refuses null, empty, relative and "/" paths before running a recursive background rm.
	 * Returns true only for exit code 0.
	 */
	private static boolean delete(final String delete) {
		testInit();
		if (delete == null || delete.equals("/") 
				|| delete.length() <= 0 || !delete.startsWith("/"))
			throw new RuntimeException("Strange remove "+delete);
		int err = SMDaemon.bg_rm("-r", delete);
		return err != 0 ? false: true;
	}
	
	/**
	 * Only moves between FilerootFile paths, using a background mv; true means exit code 0.
	 */
	public boolean renameTo(Fileroot dest)
			throws FilerootException 
	{
		if (!(dest instanceof FilerootFile))
			throw new FilerootException("Unable cross machines");	
		return SMDaemon.bg_mv(getRealPath(), dest.getRealPath()) != 0 ? false : true; 
	}
	@Override
	protected boolean copyToSameClass(Fileroot filerootRepresentation,
			boolean changeToRegularFile, ProgressStatus progress) {
		if (!(filerootRepresentation instanceof FilerootFile))
			throw new RuntimeException("Copying to other class "+
					String.valueOf(filerootRepresentation.getClass()));
		// changeToRegularFile adds -f to the archive copy; the result is true only for exit code
		// 0.
		int rc = SMDaemon.bg_cp(changeToRegularFile?"-af":"-a",getRealPath(), 
							filerootRepresentation.getRealPath());
		return rc == 0 ? true : false;		
	}
	public boolean linkTo(Fileroot filerootRepresentation, boolean resolveLink)
			throws FilerootException {
		if (!(filerootRepresentation instanceof FilerootFile))
			throw new FilerootException("Unable cross machines");
		// Creates a symbolic link at the destination path pointing to this path; -f is added when
		// resolveLink is set.
		int rc = SMDaemon.ln(resolveLink?"-sf":"-s",getRealPath(), 
							filerootRepresentation.getRealPath());
		return rc == 0 ? true : false;
	}
	/**
	 * Another Fileroot type goes through copyTo with overwrite; the same type is overwritten by
	 * the daemon's cat of this file into the destination.
	 */
	public boolean forceReplaceToFile(Fileroot filerootRepresentation)
			throws FilerootException {
		boolean ret = true;
		if (!(filerootRepresentation instanceof FilerootFile)){
			ret = copyTo(filerootRepresentation, true);
		}
		else {
			int rc = SMDaemon.docat(getRealPath(),
					filerootRepresentation.getRealPath());
			if (rc != 0)
				ret = false;
		}
		return ret;
	}
	/**
	 * Formats the mode as four octal digits, so 0755 becomes "0755" and 04751 becomes "4751".
	 */
	public boolean chmod(int perms) {
		String perm = String.format("%04o",perms);
		int rc = SMDaemon.chmod(perm,getRealPath());
		return rc == 0 ? true : false;
	}
	
	/**
	 * A group change is sent as ":gid" (":1000") and an owner change as the bare number ("1000").
	 * -R is added when recursive.
	 */
	private boolean doChgroupChown(int uidgid,boolean recursive,boolean isGid) 
	{		
		String cc = (isGid?":":"")+uidgid;
		int rc = recursive?SMDaemon.chown("-R", cc, getRealPath()):
				SMDaemon.chown(cc, getRealPath());
		return rc == 0 ? true : false;
	}
	
	public boolean chown(int uid, boolean recursive) 
	{
		return doChgroupChown(uid,recursive,false);
	}
	
	public boolean chgrp(int gid, boolean recursive) 
	{
		return doChgroupChown(gid,recursive,true);
	}
	
	/**
	 * Bytes use the platform default charset; the stream is closed even when the write throws.
	 */
	public void createWithTextImpl(String text) throws IOException
	{
		OutputStream os = getOutputStream();
		try {
			os.write(text.getBytes());
		} finally {
			os.close();
		}
	}
	
	/**
	 * Each byte read becomes one char with value 0 to 255, so multibyte text is not decoded.
	 */
	public String readText() throws IOException
	{
		StringBuffer buff = new StringBuffer("");
		InputStream is = getInputStream();
		int c;
		while ((c = is.read()) != -1)
			buff.append((char) c);
		is.close();
		return buff.toString();
	}

	/**
	 * Directories sort before non-directories and ties order by real path; any other Fileroot type
	 * always compares as -1.
	 */
	public int compareTo(Fileroot another) {
		int rc = -1;
		if (another instanceof FilerootFile) {
			final boolean isdir = isDirectory();
			if (isdir ^ another.isDirectory())
				rc = isdir?-1:1;
			else{
				rc = getRealPath().compareTo(another.getRealPath());
			}
		}
		return rc;
	}
	
	public String getUid() {
		return uid;
	}

	public String getGid() {
		return gid;
	}

	public String getDate() {
		return date;
	}
	
	public long getLDate() {
		return lDate;
	}
	
	public boolean canOthersRW() {
		boolean ret = false;
		// Characters 7 and 8 are the others read/write bits. The parent must also be readable and
		// writable by this process; the root stands as its own parent.
		if (perms.substring(7, 9).equals("rw")){
			File ff = new File(getParentTest() == null ? "/" : getParentTest());
			ret = ff.canRead() && ff.canWrite(); 
		}
		return ret;
	}

	public boolean canOthersR() {
		return perms.substring(7, 8).equals("r") && (new File(getParentTest() == null ? "/" : getParentTest())).canRead();
	}

	public boolean canOthersW() {
		return perms.substring(8, 9).equals("w") && (new File(getParentTest() == null ? "/" : getParentTest())).canWrite();
	}
	
	public String getPermisionsStr() {
		return perms;		
	}
	
	/**
	 * Takes the first tab field of the single du -sL line and shifts it by 10: "12\t/x" gives
	 * 12288. Any other line count returns -1.
	 */
	public long du()
	{
		ArrayList<String> ret = new ArrayList<String>();
		SMDaemon.du(ret,"-sL",getRealPath());
		return ret.size() == 1 ? (Long.parseLong(ret.get(0).split("\t",2)[0]) << 10) : -1;
	}

	public String[] find()
	{
		return find(getResolvedRealpath());
	}
	
	/**
	 * Uses du -a and keeps the second tab field of each line, so the result lists the root and
	 * every entry below it.
	 */
	public static String[] find(String root)
	{
		ArrayList<String> ret = new ArrayList<String>();
		SMDaemon.du(ret, "-a",root);
		String ll[] = new String[ret.size()];
		int ii = 0;
		for (String s : ret) {
			ll[ii++] = s.split("\t",3)[1];
		}
		return ll;
	}
	
	/**
	 * Cached until clearThis. Non-links ask the daemon's realpath, falling back to getRealPath
	 * when the path exists or is the root. Otherwise only the parent is resolved and the name
	 * appended, or the unresolved path is used.
	 */
	synchronized public String getResolvedRealpath()
	{
		if (resolvedRealpath == null){
			ArrayList<String> ret = new ArrayList<String>();
			if (!isLink)
				SMDaemon.realpath(ret, getRealPath());
			if (ret.size() == 1)
				resolvedRealpath = ret.get(0);
			else if (!isLink && (exists || isRoot()))
				resolvedRealpath = getRealPath();
			if (resolvedRealpath == null){
				if (baseDir.equals("/"))
					resolvedRealpath = "/" + name;
				else {
					ret.clear();
					SMDaemon.realpath(ret, baseDir);
					if (ret.size() == 1)
						resolvedRealpath = ret.get(0)+"/"+name;
					else
						resolvedRealpath = getRealPath();
				}
			}
		}
		return resolvedRealpath;			
	}

	/**
	 * Converts the ls mode string to octal bits, including setuid, setgid and sticky. "-rwsr-x--x"
	 * gives 0700|04000|050|01 = 04751. Returns -1 when perms was never parsed.
	 */
	public int getPermisions() {
		int perm = 0;
		if (perms == null)
			return -1;
		if (perms.charAt(1) == 'r')
			perm = 0400;
		if (perms.charAt(2) == 'w')
			perm |= 0200;
		char pc = perms.charAt(3);
		if (pc == 'x' || pc == 's')
			perm |= 0100;
		if (pc == 'S' || pc == 's')
			perm |= 04000;
		if (perms.charAt(4) == 'r')
			perm |= 040;
		if (perms.charAt(5) == 'w')
			perm |= 020;
		pc = perms.charAt(6);
		if (pc == 'x' || pc == 's')
			perm |= 010;
		if (pc == 'S' || pc == 's')
			perm |= 02000;
		if (perms.charAt(7) == 'r')
			perm |= 04;
		if (perms.charAt(8) == 'w')
			perm |= 02;
		pc = perms.charAt(9);
		if (pc == 'x' || pc == 't')
			perm |= 01;
		if (pc == 'T' || pc == 't')
			perm |= 01000;
		return perm;
	}
	
	protected String getEncodedPathImpl()
	{
		return "file://"+Uri.fromFile(new File(getRealPath())).getEncodedPath();
	}

	@Override
	public RootInfo getMountInfo() {
		return SystemTools.getMountInfo(getRealPath());
	}

	public FilerootFile newChild(String child) 
	{
		return new FilerootFile(getRealPath()+"/"+child);
	}
	
	/**
	 * Accepts only absolute paths without a trailing slash.
	 */
	public Fileroot newObject(String newPath) 
	{
		if (!newPath.startsWith("/"))
			throw new RuntimeException("Must start /");
		if (newPath.endsWith("/"))
			throw new RuntimeException("Cant end /");
		return new FilerootFile(newPath);
	}

	public boolean isRoot() {
		return getRealPath().equals("/");
	}
	
	synchronized public void cancelIOEvents()
	{
		super.cancelIOEvents();
		cancelSubprocesses();
	}
	
	/**
	 * Blocks the caller, polling every 100 ms until the daemon reports no background jobs left.
	 */
	synchronized private static void cancelSubprocesses()
	{
		SMDaemon.kill_bg_jobs();
		while (SMDaemon.getBg_jobs().size() > 0){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {					}
		}
	};
	
	/**
	 * Opens the file directly outside root mode, when it is writable, or when it is new and its
	 * parent is writable. In root mode a failed direct open, or a file that fails those checks,
	 * gets a daemon-attached stream instead. Outside root mode the FileNotFoundException
	 * propagates.
	 */
	public OutputStream getOutputStream() throws IOException {
		OutputStream os;
		File ff = new File(getRealPath());
		boolean rootMode = SMDaemon.getRootMode();
		if (!rootMode || ff.canWrite()
				|| 
					(!ff.exists() && ff.getParentFile().canWrite()))
			try{
				os = new FileOutputStream(ff);
			}
			catch (FileNotFoundException e) {
				if (rootMode)
					os = new Exec$AttachedFileOutputStream(getRealPath());
				else 
					throw e;
			}			
		else 
			os = new Exec$AttachedFileOutputStream(getRealPath());
		return os;
	}
		
	/**
	 * Queries the external images table with a LIKE match on the data path, where startsWith adds
	 * "%" for a prefix match. It returns one content Uri per row, built by appending the row id.
	 */
	private static ArrayList getVideoIdFromFilePath(String filePath, ContentResolver contentResolver, boolean startsWith) {

		ArrayList al = new ArrayList();
		long videoId;
		Uri uri = MediaStore.Images.Media.getContentUri("external");
		String[] projection = { MediaStore.Images.ImageColumns._ID };

		Cursor cursor = contentResolver.query(uri, projection, MediaStore.Images.ImageColumns.DATA
				+ " LIKE ?", new String[] { filePath + (startsWith ?"%":"") }, null); 
		
		
		if (cursor.moveToFirst()) {

			do
			{

			int columnIndex = cursor.getColumnIndex(projection[0]);
			videoId = cursor.getLong(columnIndex);
			Uri args = Uri.parse(uri+"/"+videoId);
			al.add(args);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return al;
	}		
	
	/**
	 * Reads directly outside root mode or when the file is readable; otherwise, or when the direct
	 * open fails in root mode, it reads through the daemon.
	 */
	public InputStream getInputStream() throws IOException {
		InputStream is;
		File ff = new File(getRealPath());
		boolean rootMode = SMDaemon.getRootMode();
		if (!rootMode || ff.canRead())
			try{
				is = new RandomFileInputStream(ff);
			}
			catch (FileNotFoundException e) {
				if  (rootMode)
					is = new Exec$AttachedFileInputStream(getRealPath());
				else 
					throw e;
			}			
		else 
			is = new Exec$AttachedFileInputStream(getRealPath());
		return is;
	}

	/**
	 * Display part of the listing date; the numeric part after '&' goes to lDate.
	 */
	private String date;

	private String gid;

	private String uid;

	private String link;

	private String perms;

	private String name;

	private String resolvedRealpath;

	/**
	 * Device numbers, set only for character and block entries; -1 otherwise.
	 */
	private int minor;
	
	private int major;

	/**
	 * -1 until a listing line is parsed; 0 for directories, devices, links, FIFOs and sockets.
	 */
	private long size;
	
	private boolean isLink, isDirectory, exists, deadlink, isFifo,
		isSocket, isBlock, isChar;

	private String baseDir;

	private long lDate;

	public long getSize() {
		return size;
	}

	public static Bitmap getBitmap() {
		return FilerootFile.bitmap;
	}
	
	public Bitmap getRootFolderIcon()
	{
		return rootFolderBitmap;
	}
	
	public static Bitmap getRootFolderIconStatic()
	{
		return rootFolderBitmap;
	}
	
	public String getScheme()
	{
		return ContentResolver.SCHEME_FILE;
	}

	@Override
	public boolean isNetworkFile() {
		return false;
	}

	@Override
	public PluginInterface getPluginInstance() {
		return PluginFileroot.getInstance();
	}
}
