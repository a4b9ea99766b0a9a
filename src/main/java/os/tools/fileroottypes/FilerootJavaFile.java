/*
 * Wraps a java.io.File as a Fileroot, so the browser can list, read, write, create, rename and
 * delete plain files through java.io calls. Each node holds one fixed File, and listFiles,
 * getParentFile and newObject build new nodes from child Files or joined paths. Links, ownership,
 * permission strings, dates and disk usage are not read: they return fixed values such as null, 0
 * or false. Renames and replacements work only between two nodes of this class and raise
 * FilerootException otherwise.
 */
package os.tools.fileroottypes;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import os.tools.browser.Fileroot;
import os.tools.browser.FilerootException;
import os.tools.browser.ProgressStatus;
import os.tools.plugins.PluginInterface;
import os.tools.utils.Exec;
import os.tools.utils.RootInfo;
import os.tools.utils.SystemTools;

public class FilerootJavaFile extends Fileroot
{
	/**
	 * The wrapped file is fixed at construction, so any change of path means a new node.
	 */
	private final File me;
	/**
	 * Used by listFiles and getParentFile, which already hold a File.
	 */
	private FilerootJavaFile(File me) {this.me=me;}
	public FilerootJavaFile(String file) {this.me=new File(file);}

	@Override
	public Bitmap getRootFolderIcon() {return FilerootFile.getRootFolderIconStatic();}
	@Override
	public String getRealPath() {return me.getAbsolutePath();}
	@Override
	public boolean isDirectory() {return me.isDirectory();}
	/**
	 * Untyped bridge for Comparable callers; an argument that is not a Fileroot fails the cast
	 * with ClassCastException.
	 */
	public int compareTo(Object o) {return compareTo((Fileroot)o);}
	public int compareTo(Fileroot another)
	{
		// A Fileroot of any other class keeps this default, so it always sorts after this node.
		int lretVal=-1;
		if( another instanceof FilerootJavaFile)
		{
			boolean isDir=isDirectory();
			// Directories sort before files: a directory against a file gives -1, and a file
			// against a directory gives 1. Only two nodes of the same kind are compared by
			// absolute path, so /a/b comes before /a/c.
			if(isDir^another.isDirectory()) {lretVal=isDir?-1:1;}
			else
			{
				lretVal=getRealPath().compareTo(another.getRealPath());
			}
		}
		return lretVal;
				
	}
	@Override
	public Fileroot[] listFiles(boolean onlyDirectorys) throws FilerootException
	{
		// With onlyDirectorys set, the filter keeps subdirectories only; otherwise files and
		// folders are both returned.
		File[] files=onlyDirectorys ? me.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {return pathname.isDirectory();}
		}) : me.listFiles();
		// null when this is no directory, cannot be read or the read fails.
		if(files==null) {throw new FilerootException("Unable list "+me.getAbsolutePath());}
		// Children keep the order java.io returned them in, which has no guaranteed sort.
		Fileroot[] retArr=new Fileroot[files.length];
		for(int i=0;i<retArr.length;i++)
		{
			retArr[i]=new FilerootJavaFile(files[i]);
		}
		return retArr;
	}
	@Override
	public boolean isLink() {return false;}
	@Override
	public String getLink() {return null;}
	@Override
	public boolean isDeadlink() {return false;}
	@Override
	public void implReload() {;}
	@Override
	public boolean exists() {return me.exists();}
	@Override
	public boolean canOthersR() {return me.canRead();}
	@Override
	public boolean canOthersW() {return me.canWrite();}
	@Override
	protected boolean deleteReal() {return me.delete();}
	/**
	 * None of these values is read from the file: permissions, dates, owner and group come back as
	 * null or 0, chmod reports false and du reports 0.
	 */
	@Override
	public String getPermisionsStr() {return null;}
	@Override
	public long getLDate() {return 0;}
	@Override
	public String getDate() {return null;}
	@Override
	public String getUid() {return null;}
	@Override
	public String getGid() {return null;}
	@Override
	public boolean chmod(int mod) {return false;}
	@Override
	public int getPermisions() {return 0;}
	@Override
	public long du() {return 0;}
	@Override
	public void createWithTextImpl(String text) throws IOException
	{
		// Creates or truncates the file and writes the text in the platform default charset. The
		// finally block closes the stream even when the write throws.
		FileOutputStream fos=new FileOutputStream(me);
		try {fos.write(text.getBytes());}
		finally {fos.close();}
	}
	@Override
	public void mkdir() throws IOException {if(!me.mkdir()) {throw new IOException("Unable create "+me.getAbsolutePath());}}
	@Override
	public void mkdirs() throws IOException {if(!me.mkdirs()) {throw new IOException("Unable create "+me.getAbsolutePath());}}

	@Override
	public String readText() {return null;}
	@Override
	public String getName() {return me.getName();}
	@Override
	protected String getEncodedPathImpl() {return "file://"+getRealPath();}
	@Override
	public RootInfo getMountInfo() {return SystemTools.getMountInfo(getRealPath());}
	@Override
	public Fileroot newChild(String name) {return null;}
	/**
	 * Joins with '/' and does no checking, so childPath x under /sdcard gives /sdcard/x.
	 */
	@Override
	public Fileroot newObject(String childPath) {return new FilerootJavaFile(getRealPath()+"/"+childPath);}
	/**
	 * Only the filesystem root counts as root, judged on the absolute path.
	 */
	@Override
	public boolean isRoot() {return me.getAbsolutePath().equals("/");}
	@Override
	public boolean renameTo(Fileroot rh) throws FilerootException
	{
		// Both ends must be java.io files. java.io's renameTo reports a failed move as false
		// rather than throwing.
		if(!(rh instanceof FilerootJavaFile)) {throw new FilerootException("Unable cross machines");}
		else {return me.renameTo(((FilerootJavaFile)rh).me);}
	}
	@Override
	public Fileroot getParentFile() {return new FilerootJavaFile(me.getParentFile());}

	@Override
	public boolean linkTo(Fileroot destFile, boolean soft) {return false;}

	@Override
	public long getSize() {return me.isDirectory() ? 0 : me.length();}

	@Override
	protected boolean copyToSameClass(Fileroot destFile, boolean recursive, ProgressStatus progressDialog) {return false;}

	@Override
	public InputStream getInputStream() throws FileNotFoundException {return new FileInputStream(me);}

	@Override
	public OutputStream getOutputStream() throws FileNotFoundException {return new FileOutputStream(me);}

	@Override
	public boolean forceReplaceToFile(Fileroot destFile) throws FilerootException
	{
		if(destFile instanceof FilerootJavaFile)
		{
			boolean lretVal=false;
			FilerootJavaFile jFile=(FilerootJavaFile)destFile;
			// The destination is deleted first, and the copy runs only when that delete reports
			// success. A failed delete returns false without copying.
			lretVal=destFile.delete();
			if(lretVal)
			{
				try{
				// Success means Exec.copyStreams returned 0. An IOException from opening either
				// stream or from copying is rethrown as FilerootException carrying only its
				// message.
				lretVal= Exec.copyStreams(getInputStream(), jFile.getOutputStream(), null)==0;
				}catch(IOException io) {throw new FilerootException(io.getMessage());}
			}
			return lretVal;
		}else {throw new FilerootException("Unable cross machines");}
	}
	/**
	 * Matches the prefix written by getEncodedPathImpl.
	 */
	@Override
	public String getScheme() {return "file";}
	@Override
	public PluginInterface getPluginInstance() {return null;}
}
