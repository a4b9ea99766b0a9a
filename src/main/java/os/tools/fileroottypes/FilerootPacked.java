/*
 * Presents an archive (zip, the tar variants or yaffs2) as a read-only Fileroot tree. The root
 * node's constructor starts a reader thread. If the source is a network stream, that thread may
 * first ask the user for confirmation. It then reads every entry through a
 * FilerootPackedRootFileInterface, fills a MyEntryMapper and composes its tree. Child nodes share
 * the mapper, root interface and schema with the root. The reader holds the root's monitor for the
 * whole scan, so the root's synchronized reads wait for it. A failure is stored in
 * generatedExeption for later reads to rethrow. Writing, deleting, renaming and linking are all
 * refused.
 */
package os.tools.fileroottypes;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

import os.tools.browser.DownloadReceiver;
import os.tools.browser.Fileroot;
import os.tools.browser.FilerootException;
import os.tools.browser.ProgressStatus;
import os.tools.fileroottypes.filerootpacked.MyEntryMapper;
import os.tools.fileroottypes.randominputstream.FilteredRandomInputStream;
import os.tools.fileroottypes.randominputstream.RandomInputStream;
import os.tools.main.SMFragment.floatingDialogCancelableDismissable;
import os.tools.manager.Preferences;
import os.tools.plugins.FileBrowserExecutor;
import os.tools.plugins.PluginInterface;
import os.tools.scriptmanager.R;
import os.tools.utils.RootInfo;

public abstract class FilerootPacked extends Fileroot
{
	/**
	 * Copied from the parent into every child, so getScheme and encoded paths use the root's
	 * archive kind.
	 */
	private final Schemes schema;	
	/**
	 * Null only for the root; getParentFile then returns the node itself.
	 */
	protected final FilerootPacked parent;
	/**
	 * Null marks the archive root.
	 */
	protected final MyEntry me;
	final FilerootPackedRootFileInterface rootFile;
	/**
	 * Entry index filled by the reader thread; one instance is shared by the whole tree.
	 */
	final MyEntryMapper mEntries;
	/**
	 * Set by the reader thread when the scan fails, is refused or the node is closed; read through
	 * getGeneratedException.
	 */
	IOException generatedExeption=null;
	/**
	 * Stays false unless settings or the Open button allow reading; while false, the scan throws
	 * FilerootException.Retry instead of reading.
	 */
	boolean canExecute=false;
	/**
	 * Maps a scheme string to that class's static icon; null or an unknown scheme gives null. The
	 * three tar schemes share FilerootTar, which is passed the variant.
	 */
	public static Bitmap getRootFolderIcon(String scheme)
	{
		if(scheme==null) {return null;}
		else if(scheme.equals(Schemes.zip.toString())) {return FilerootZip.getRootFolderIconStatic();}	
		else if(scheme.equals(Schemes.tgz.toString())) {return FilerootTar.getRootFolderIconStatic(Schemes.tgz);}
		else if(scheme.equals(Schemes.tar.toString())) {return FilerootTar.getRootFolderIconStatic(Schemes.tar);}
		else if(scheme.equals(Schemes.tbz2.toString())) {return FilerootTar.getRootFolderIconStatic(Schemes.tbz2);}
		else if(scheme.equals(Schemes.yaffs2.toString())) {return FilerootYaffs2.getRootFolderIconStatic();}
		else {return null;}
	}
	/**
	 * Child constructor: everything except the entry comes from the parent, so all nodes of one
	 * archive share one root interface and one entry index.
	 */
	protected FilerootPacked(final FilerootPacked parent,final MyEntry me)
	{
		this.parent=parent;
		this.me=me;
		rootFile=parent.rootFile;
		schema=parent.schema;
		mEntries=parent.mEntries;
		updateLsInfo();
	}
	/**
	 * Copy constructor, used by listFiles on a file node: the new node has the same entry and
	 * parent as rootOfThis.
	 */
	protected FilerootPacked(FilerootPacked rootOfThis)
	{
		parent=rootOfThis.parent;
		me=rootOfThis.me;
		rootFile=rootOfThis.rootFile;
		schema=rootOfThis.schema;
		mEntries=parent.mEntries;
		updateLsInfo();
	}
	/**
	 * Root constructor: creates the empty index and starts the reader thread. It returns only
	 * after that thread holds this node's monitor, so later synchronized reads on the root wait
	 * for the scan.
	 */
	protected FilerootPacked(final FileBrowserExecutor browser,final FilerootPackedRootFileInterface archivoRoot, final Schemes schema)
	{
		parent=null;
		me=null;
		rootFile=archivoRoot;
		this.schema=schema;
		mEntries=new MyEntryMapper();
		// The constructor holds lock while starting the thread and lets go of it only inside wait,
		// so the thread's notify cannot arrive before that wait.
		final Object lock=new Object();
		// Reads the whole archive in the background, after asking first when the source is a
		// network stream.
		class ReaderThread extends Thread
		{
			final FileBrowserExecutor browser;
			final FilerootPackedRootFileInterface rootFile;
			final Object lock;
			final FilerootPacked packed;
			public ReaderThread(final FilerootPacked packed, String name,final Object lock,final FilerootPackedRootFileInterface rootFile,final FileBrowserExecutor browser)
			{
				super(name);
				this.packed=packed;
				this.lock=lock;
				this.rootFile=rootFile;
				this.browser=browser;
			}
			@Override
			public void run()
			{
				// Held for the whole scan, including any wait on the dialog, so the root's
				// synchronized methods block until the entries are ready.
				synchronized (packed)
				{
					synchronized (lock) {lock.notify();}
					boolean isNetwork=rootFile.getRootStream().isNetworkStream();
					ConnectivityManager cn=(ConnectivityManager)browser.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo wifiInfo=cn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					// null on a device without wifi.
					boolean wifiConnected=wifiInfo!=null && wifiInfo.isConnected();
					// A network source skips the question only when wifi is connected and the
					// never-ask preference is set; a local source goes straight to reading.
					if(isNetwork && wifiConnected && Preferences.getNeverAskForWifi()) {canExecute=true;}
					else if(isNetwork)
					{
						// The dialog is posted while this thread holds its own monitor, so the
						// dismissal's notify cannot arrive before wait lets go of it. A button
						// sets canExecute, and dismissal ends the wait.
						synchronized (this)
						{
							browser.getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run()
								{
									final floatingDialogCancelableDismissable dialog=new floatingDialogCancelableDismissable(browser.getActivity()) {
										@Override
										public void onDismissIface()
										{
											synchronized (ReaderThread.this) {ReaderThread.this.notify();}
										}
									};
									dialog.setTitle(R.string.warnin_lcase);
									// Lower-cased only to test for the http and https prefixes;
									// the download uses the path as it stands.
									String realUri=packed.getRootEncodedPath().toLowerCase();
									boolean isHttp=realUri.startsWith("http:")||realUri.startsWith("https:");
									String extraText=browser.getActivity().getString(R.string.requestedfileisnetwork_general);
									if(isHttp) {extraText+="\n"+browser.getActivity().getString(R.string.requestedfileisnetwork_forhttp);}
									dialog.setMessage(extraText);
									dialog.setCancelable(false);
									CheckBox nAsk=new CheckBox(browser.getActivity());
									// Ticking the box saves the never-ask preference at once,
									// whichever button is then pressed.
									nAsk.setChecked(Preferences.getNeverAskForWifi());
									nAsk.setText(R.string.neveraskforwifi);
									nAsk.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
										@Override
										public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
										{
											Preferences.setNeverAskForWifi(isChecked);
										}
									});
									dialog.setView(nAsk);
									DialogInterface.OnClickListener listener=
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											// Open allows the scan. Download hands the URI to
											// DownloadReceiver, closes the browser and then falls
											// through to the empty cases. Cancel leaves canExecute
											// false, so the scan ends with Retry.
											switch(which)
											{
											case DialogInterface.BUTTON_POSITIVE:
											{
												canExecute=true;
											}break;
											case DialogInterface.BUTTON_NEUTRAL: {DownloadReceiver.downloadUri(browser.getActivity(), Uri.parse(packed.getRootEncodedPath()), false);//no break;
												browser.close();}

											case DialogInterface.BUTTON_NEGATIVE:
											default:break;
											}
										}
									};
									dialog.setPositiveButton(R.string.open, listener);
									dialog.setNegativeButton(R.string.cancel, listener);
									// The Download button is offered only for http and https
									// sources.
									if(isHttp)
									{
										dialog.setNeutralButton(R.string.download,listener);
									}
									browser.showDialog(dialog);
								}
							});
							try{wait();}catch(InterruptedException e){e.printStackTrace();}
						}
					}
					else {canExecute=true;}
					try
					{
						if(!canExecute) {throw FilerootException.Retry;}
						rootFile.initToFirstEntry();
						MyEntry newEnt;
						// getSiguienteEntry returns null after the last entry. The closed check
						// after each add stops a long scan with an IOException once the root
						// reports it is closed.
						while(null!=(newEnt=rootFile.getSiguienteEntry()))
						{
							mEntries.add(newEnt);
							if(packed.isClosed()) {throw new IOException("closed");}
						}
						// The tree is composed once, after every entry is in the index.
						mEntries.composeTree(rootFile);
					} catch (IOException e) {generatedExeption=e;}
				}//syncronized packed
			}//run
		}//ReaderThread
		final ReaderThread reader=new ReaderThread(this, getClass().getCanonicalName(),lock,rootFile,browser);
		synchronized(lock)
		{
			reader.start();
			// If interrupted, the constructor can return before the thread has taken the node's
			// monitor.
			try {lock.wait();} 
			catch (InterruptedException e){;}
		}
	}//FilerootPacked FileBroser, archivoRoot)
	public final InputStream getInputStream() throws IOException
	{
		// The root and directories have no stream and are refused with PermissionDenied.
		if(me==null || me.isDirectory())
		{
			throw FilerootException.PermissionDenied;
		}
		// On the root this waits for the reader thread to finish.
		synchronized(this)
		{
			if (getGeneratedException()!=null)
			{
				throw getGeneratedException();
			}
			return rootFile.getInputStream(me);
		}
	}
	/**This is a kind of a cheat for read generatedException on the parent
	*/
	private IOException getGeneratedException(){synchronized(getParentFile()) {return ((FilerootPacked)getParentFile()).generatedExeption;}}
	@Override
	public final String getRealPath()
	{
		// Entries are stored without a leading '/' and directories keep a trailing one. So entry
		// a/b/ gives /a/b, and a/c.txt gives /a/c.txt.
		if(me==null) {return "/";}
		else if(isDirectory()) {return "/"+me.getName().substring(0,me.getName().length()-1);}
		else {return "/"+me.getName();}
	}
	@Override
	public final boolean isDirectory()
	{
		if(me==null) {return true;}
		else {return me.isDirectory();}
	}
	@Override
	public final Fileroot[] listFiles(boolean onlyDirectorys) throws FilerootException
	{
		synchronized(this)
		{
			FilerootPacked[] retArray=null;
			// A failed or refused scan makes every listing fail, wrapping the stored exception.
			if(getGeneratedException()!=null)
			{
				IOException e=getGeneratedException();
				if(e instanceof IOException)
				{
					throw new FilerootException(this,e);
				}
				else {FilerootException.checkException(FilerootException.SM_FILE_ERROR);}
			}
			else if(!isDirectory())
			{
				// A file node lists as itself: an empty array when only directories are wanted,
				// otherwise one copy of this node.
				if(onlyDirectorys) {retArray=new FilerootPacked[0];}
				else {retArray=new FilerootPacked[1];retArray[0]=newObject(this);}
			}
			else
			{
				// The root's children are looked up under "/", and any other directory's under its
				// full entry name, such as a/b/.
				ArrayList<MyEntry> childs=isRoot() ? mEntries.getChilds("/") : mEntries.getChilds(me.getName());
				retArray=new FilerootPacked[childs.size()];
				for(int i=0;i<childs.size();i++)
				{
					retArray[i]=newObject(this,childs.get(i));
				}
			}
			return retArray;
		}
	}
	@Override
	public boolean exists() {return true;}
	protected abstract FilerootPacked newObject(FilerootPacked packed);
	protected abstract FilerootPacked newObject(FilerootPacked parent, MyEntry e); 
	public final FilerootPacked newObject(MyEntry e) {return newObject(this, e);}
	@Override
	public final boolean canOthersR() {return false;}
	@Override
	public final boolean canOthersW() {return false;}
	@Override
	protected final boolean deleteReal() {return false;}
	@Override
	public final void createWithTextImpl(String text) throws IOException {throw FilerootException.PermissionDenied;}
	@Override
	public final void mkdir() throws IOException {throw FilerootException.PermissionDenied;}
	@Override
	public final void mkdirs() throws IOException {throw FilerootException.PermissionDenied;}
	@Override
	public final String getDate() {return date_format.format(new Date(me.getTime()));}
	@Override
	public long getLDate() {return me.getTime();}
	@Override
	public final String readText() throws IOException
	{
		// Each byte becomes the char with the same value, as in Latin-1. The finally block closes
		// the stream even when reading fails.
		StringBuffer text=new StringBuffer("");
		InputStream is=getInputStream();
		int i;
		try {while((i=is.read())!=-1)	{text.append((char)i);}}
		finally {is.close();}
		return text.toString();		
	}
	@Override
	public final String getName()
	{
		if(me==null) {return "/";}
		else
		{
			// Drops a directory's trailing '/' and keeps what follows the last '/', so a/b/c/
			// gives c.
			String retVal=isDirectory() ? me.getName().substring(0, me.getName().length()-1) : me.getName();
			int pos=retVal.lastIndexOf('/');
			if(pos>0) {retVal=retVal.substring(pos+1);}
			return retVal;		
		}
	}
	@Override
	public final Fileroot newChild(String newContainer) {throw new RuntimeException("Unexpected");}
	@Override
	public final synchronized Fileroot newObject(final String childPath) throws IOException
	{
		if (getGeneratedException()!=null) {throw getGeneratedException();}
		Fileroot froot;
		if(childPath.equals("/"))
		{
			froot=getParentFile();
		}
			else
		{
			final String path=childPath.substring(1);
			// Folders are stored with their trailing '/', which encoded paths leave out.
			final MyEntry found=mEntries.get(path);
			final MyEntry entry=found!=null ? found : mEntries.get(path+"/");
			// A path that is missing both with and without the slash raises NotFound; it never
			// returns null.
			if(entry==null) {throw FilerootException.NotFound;}
			else {froot=newObject(entry);}
		}
		return froot;
	}
	@Override
	public final boolean isRoot() {return me==null;}
	@Override
	public final boolean renameTo(Fileroot rh) throws FilerootException {FilerootException.checkException(FilerootException.EACCES);return false;}
	@Override
	public final Fileroot getParentFile()
	{
		// The root is its own parent, which also ends any walk upward.
		return parent!=null ? parent : this;
	}
	@Override
	public final boolean linkTo(Fileroot destFile, boolean soft) throws FilerootException {FilerootException.checkException(FilerootException.EACCES);return false;}
	@Override
	public final long getSize() {return me.getSize();}
	@Override
	protected final boolean copyToSameClass(Fileroot destFile, boolean recursive, ProgressStatus progressDialog) throws FilerootException {FilerootException.checkException(FilerootException.EACCES);return false;}
	@Override
	public final OutputStream getOutputStream() throws IOException {throw FilerootException.PermissionDenied;}
	@Override
	public final boolean forceReplaceToFile(Fileroot destFile) throws FilerootException {FilerootException.checkException(FilerootException.EACCES);return false;}
	@Override
	public final String getScheme() {return schema.toString();}
	@Override
	public final PluginInterface getPluginInstance() {return PluginInterfacePacked.getInstance();}
	@Override
	protected final String getEncodedPathImpl() {return schema+":"+rootFile.getRootStream().getEncodedPath()+"!/"+getRealPath();}
	public final Fileroot getRootFile() {return rootFile.getRootStream().getRootFileroot();}
	public final String getRootEncodedPath() {return rootFile.getRootStream().getEncodedPath();}
	@Override
	public final RootInfo getMountInfo() {return new RootInfoFilerootPacked();}
	@Override
	public boolean isNetworkFile() {return rootFile.getRootStream().isNetworkStream();}
	public static boolean catchFileroot(FileBrowserExecutor browser,Fileroot arch)
	{
		// Each archive type is asked in turn, zip, tar, then yaffs2, and the first that accepts
		// arch stops the chain.
		return FilerootZip.catchFilerootStatic(browser, arch) || FilerootTar.catchFilerootStatic(browser, arch) || FilerootYaffs2.catchFilerootStatic(browser, arch);
	}
	public long getOffset() {return me.getOffset();}
	/**
	 * Scan progress in thousandths. A filtered stream compares its position in the unfiltered data
	 * with its length. For any other stream, a length of 0 or less counts as 1, so pointer 250 of
	 * 1000 bytes gives 250.
	 */
	public int getMaxReadedPerThousand()
	{
		RandomInputStream raf=rootFile.getRootStream();
		long max,current;
		if(raf instanceof FilteredRandomInputStream)
		{
			FilteredRandomInputStream fraf=(FilteredRandomInputStream)raf;
			current=fraf.getUnfilteredFilePointer();
			max=fraf.length();
		} else
		{
			max=raf.length();
			if(max<=0) {max=1;}
			current=raf.getFilePointer();
		}
		// current*1000 is computed as a long, so large archives do not overflow before the
		// division.
		return (int)(current*1000/max);
	}
	public MyEntry getEntry() {return me;}
	public Iterable<MyEntry> getEntries(String path) {return mEntries.getEntries(path);}
	/**
	 * rootFile is shared by every node built from the same root, and the browser closes each node
	 * it leaves, so it is closed only when the root is collected, once no node uses it.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		if(isRoot()) rootFile.close();
		super.finalize();
	}
	/**
	 * Mount info for the archive: read-only and fully used, with the archive stream's length as
	 * the size and 0 available.
	 */
	public class RootInfoFilerootPacked implements RootInfo
	{
		protected RootInfoFilerootPacked() {}
		@Override
		public final String getInfo() {return "RO "+FilerootPacked.this.getScheme()+": "+FilerootPacked.this.rootFile.getRootStream().getName();}
		@Override
		public final int getUsedPerThousand() {return 1000;}
		@Override
		public long getSize() {return FilerootPacked.this.rootFile.getRootStream().length();}
		@Override
		public long getUsed() {return getSize();}
		@Override
		public long getAvailable() {return 0;}
		
	}
	/**
	 * Archive kinds; the name of each constant is the URI scheme.
	 */
	enum Schemes {zip, tar, tgz, tbz2, yaffs2}
	/**
	 * One archive entry. getName is the path inside the archive without a leading '/', and
	 * directories end with '/'.
	 */
	public interface MyEntry
	{
		public String getName();
		public boolean isDirectory();
		public long getSize();
		/**
		 * Milliseconds.
		 */
		public long getTime();
		public long getOffset();
		public EntryGenerator getEntryGenerator();
		/**
		 * The small object MyEntryMapper keeps; the generator rebuilds the entry from it.
		 */
		public Object getCompactObject();
		/**
		 * Turns the compact objects kept by the index back into entries, name bytes and an
		 * ordering, so the index need not hold full entries.
		 */
		public interface EntryGenerator
		{
			public MyEntry getNewEntry(Object compact);
			/**
			 * Name bytes as String.getBytes() gives them, with the trailing '/' of directories.
			 */
			public byte[] getQuickName(Object compact);
			public int compareNames(Object compact1, Object compact2);
		}
	}
}//FilerootPacked
