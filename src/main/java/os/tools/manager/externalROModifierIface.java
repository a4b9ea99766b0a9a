/*
 * A fragment base class that lets a subclass open files in an external app even when it cannot
 * read or write them directly. A launch method creates an externalROModifier, which sorts the
 * files by access, optionally copies the unreachable ones into the cache directory and hashes each
 * copy, then starts a chooser under the reserved request code. When that result comes back,
 * restore() re-hashes the copies, asks about each changed one through the DLG_ASK_RESTORE dialog,
 * and writes the kept ones back, remounting first if needed. The modifier is the shared state and
 * survives recreation, either through the retain holder or through the saved bundle.
 */
package os.tools.manager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import os.tools.browser.AutoRW_RO_Manager;
import os.tools.browser.FileBrowserActivityInterface;
import os.tools.browser.Fileroot;
import os.tools.browser.FilerootException;
import os.tools.fileroottypes.FilerootFile;
import os.tools.main.SMFragment;
import os.tools.main.SMFragment.Toast;
import os.tools.plugins.FileBrowserExecutor;
import os.tools.plugins.PluginInterface$MalformedUri;
import os.tools.plugins.PluginManager;
import os.tools.scriptmanager.R;
import os.tools.scriptmanager.launcherActivity;
import os.tools.utils.ConfirmDialog;
import os.tools.utils.Unpacker;
import os.tools.utils.floatingDialog;
import os.tools.utils.packageSelector;

public abstract class externalROModifierIface extends SMFragment {
	private static final String LOG_TAG=externalROModifierIface.class.getName();
	
	public externalROModifierIface() {
		super();
	}

	/**
	 * Reserved for the copy-and-restore round trip; startActivityForResult rejects it, so
	 * onActivityResult can send it straight to onActivityResultCopyRestore.
	 */
	private static final int RQ_ACTIVITY_COPYRESTORE=1000;

	/**
	 * The operation in progress, or null when there is none; each launch method replaces it, and
	 * the restore path sets it back to null once nothing is left to write.
	 */
	externalROModifier externarModifier=null; 

	///// retain
	private Bundle creationArgs=null;
	// support-v4 r7's FragmentManager has no isStateSaved(): set by onSaveInstanceState, cleared by onResume
	private boolean stateSaved=false;
	
	
	/**
	 * HAS_RESTORE plus the modifier's arrays let a new instance rebuild the modifier in
	 * onActivityResultCopyRestore; stateSaved=true makes continueRestoring poll instead of showing
	 * dialogs.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		stateSaved=true;
		
		savedInstanceState.putBoolean("HAS_RESTORE", (externarModifier!=null));
		if (externarModifier!=null)
			externarModifier.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * Holder returned by onRetainNonConfigurationInstance, pairing the live modifier with whatever
	 * the subclass chooses to retain.
	 */
	class retain {
		externalROModifier externarModifier=null; 
		Object ChildData=null;
	}
	/**
	 * Final so that subclasses retain their data only through
	 * onRetainNonConfigurationInstanceChild, while the base class keeps its modifier alive across
	 * the change.
	 */
	protected final Object onRetainNonConfigurationInstance() {
		retain retainData=new retain();
		retainData.externarModifier=externarModifier;
		retainData.ChildData=onRetainNonConfigurationInstanceChild();
		
		return retainData;
	}
	/**
	 * Subclass hook; the default retains nothing.
	 */
	public Object onRetainNonConfigurationInstanceChild() {
		return null;
	}
	
	/**
	 * Unwraps the holder so a subclass gets back only its own object; the base class reads the
	 * whole holder through super.
	 */
	protected final Object getLastNonConfigurationInstance() {
		retain retainData=(retain) super.getLastNonConfigurationInstance();
		return (retainData!=null)?retainData.ChildData:null;
	}
	
	@Override
	public final void onCreateViewSMFragment(LayoutInflater inflater, ViewGroup container, final Bundle creationArgs) {
		// With retained data the modifier is reused and pointed at this fragment; otherwise the
		// bundle is kept for a later rebuild from its HAS_RESTORE entries.
		retain retainData=(retain) super.getLastNonConfigurationInstance();
		if (retainData!=null) {
			this.externarModifier=retainData.externarModifier;
			// the old page stays saved for good: a pending restore goes on in this one
			if (externarModifier!=null) externarModifier.mParent=this;
		} else {
			this.creationArgs=creationArgs;
			this.externarModifier=null;
		}
		
		// Called after the base state is settled, so the subclass can rely on externarModifier
		// being set or null.
		onCreateViewSMFragment2(inflater, container, creationArgs);
	}
	
	public void onCreateViewSMFragment2(LayoutInflater inflater, ViewGroup container, final Bundle creationArgs) {};

	/**
	 * The modifier copies the file if needed, then opens a chooser for this MIME type under the
	 * reserved code.
	 */
	protected final void launchExternalActivity(final Fileroot file, String mimeType) {
		externarModifier=new externalROModifier(this);
		Intent it=new Intent(Intent.ACTION_VIEW);
		it.setType(mimeType);
		externarModifier.launchBase(file, it, RQ_ACTIVITY_COPYRESTORE);
	}
	
	@Override
	public final void startActivityForResult(Intent intent, int requestCode) {
		// A subclass launch under the reserved code would be taken for a restore, so it fails
		// fast; every launch path calls setAllowLeave(false), and onResume sets it back to true.
		if (requestCode==RQ_ACTIVITY_COPYRESTORE) {
			throw new RuntimeException("Same RQ SManager");
		}
		setAllowLeave(false);
		super.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Lets the modifier use the reserved code, bypassing the check in startActivityForResult.
	 */
	final void super_startActivityForResult(Intent intent, int requestCode) {
		setAllowLeave(false);
		super.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Lets the modifier show the reserved dialog ids that the public showDialog rejects.
	 */
	private void super_showDialog(int id) {
		super.showDialog(id);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Cleared before resuming, so a stalled restore below can now show its dialog.
		stateSaved=false;
		setAllowLeave(true);
		// a restore that stopped polling while the state stayed saved
		if (externarModifier!=null && externarModifier.nLaunchs>50)
			externarModifier.continueRestoring(externarModifier.toRestoreAskIndex);
	}
	
	@Override
	public void startActivity(Intent intent) {
		setAllowLeave(false);
		super.startActivity(intent);
	}
	/**
	 * Uses the reserved code directly, so on return the result is handled by
	 * onActivityResultCopyRestore like an editor launch.
	 */
	public void startActivityCheckRedables(Intent intent) {
		//////// faking external editor
		setAllowLeave(false);
		super.startActivityForResult(intent,RQ_ACTIVITY_COPYRESTORE);
	}
	
	/**
	 * Like launchExternalActivity, but targets a text editor chosen by launchEditor.
	 */
	final void launchExternalEditor(final Fileroot file) {
		externarModifier=new externalROModifier(this);
		externarModifier.launchEditor(file,RQ_ACTIVITY_COPYRESTORE);
	}
	
	
	/**
	 * A live modifier restores at once. If it is null but the saved bundle says one existed, it is
	 * rebuilt on a worker thread, and either restore or an error dialog is then posted to the UI
	 * thread. Otherwise a programerror toast is shown.
	 */
	private void onActivityResultCopyRestore() {
		if (externarModifier!=null) {
			externarModifier.restore();
		} else {
			final Bundle creationArgs=this.creationArgs;
			if (creationArgs!=null && creationArgs.getBoolean("HAS_RESTORE")) {
				new Thread() {
					public void run() {
						Runnable toShow;
						try {
							externarModifier=new externalROModifier(
									externalROModifierIface.this,
									creationArgs);
							toShow=new Runnable() {
								public void run() {
									externarModifier.restore();
								};
							};
						} catch (final IOException e) {
							e.printStackTrace();
							// The dialog's OK opens the launcher activity at the cache directory,
							// where the edited copies remain.
							toShow=new Runnable() {
								public void run() {
									final Context baseContext=getBaseContext();
									floatingDialog dlg=new floatingDialog(baseContext);
									dlg.setMessage(baseContext.getString(R.string.unablecontinuerestoreduefollowing,e.getMessage()));
									dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											Intent it=new Intent(baseContext, launcherActivity.class);
											it.setAction(Intent.ACTION_VIEW);
											it.setData(Uri.parse("file://" + getCacheDirectory()));
											baseContext.startActivity(it);
										}
									});
									dlg.show();
								}
							};
						}
						runOnUiThread(toShow);
					}
				}.start();
			} else {
				Toast.makeText(this, getString(R.string.programerror)+":12", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The reserved code goes to the restore path; every other code goes to
		// onActivityResultParent, which subclasses may override.
		switch(requestCode) {  
		case RQ_ACTIVITY_COPYRESTORE:
			onActivityResultCopyRestore();
			break;
			
		default:
			onActivityResultParent(requestCode, resultCode, intent);
		}
	}
	
	protected void onActivityResultParent(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}
		
	
	/**
	 * Same path that getCachedFileCopy builds under /sdcard/.
	 */
	final String getCacheDirectory() {
		return "/sdcard/Android/data/"+
		getBaseContext().getPackageName()+
		"/cache";
	}
	
	/**
	 * Creates the cache directory and deletes earlier copies with the same names, so copyTo's
	 * exists check passes; then copyTo delivers the result to after.
	 */
	final void getCachedFileCopy(ArrayList/*<Fileroot>*/ files, onReadableFile after) {
		File sdcardRoot=new File("/sdcard/");
		if (!sdcardRoot.isDirectory()) sdcardRoot.mkdirs();
		
		FilerootFile cachedFile=new FilerootFile(
				sdcardRoot.getAbsolutePath()+
				"/Android/data/"+
				getBaseContext().getPackageName()+
				"/cache");
		if (!cachedFile.isDirectory()) {
			try {
				cachedFile.mkdirs();
			} catch (IOException e) {
				// A directory that cannot be created ends the operation with an unchecked
				// exception.
				throw new RuntimeException(e);
			}
		}
		for(final Iterator it=files.iterator();it.hasNext();) {
			Fileroot fileroot=(Fileroot) it.next();
			FilerootFile f=cachedFile.newChild(fileroot.getName());
			if (f.exists()) f.delete();
		}
		
		externalROModifierIface.this.copyTo(files, cachedFile, after);
	}
	
	/**
	 * Copies in input order, so index i of the result matches index i of files, which
	 * reallyLaunch's callback relies on. A network file or a FilerootException yields null, never
	 * a partial list.
	 */
	protected void copyTo(ArrayList/*<Fileroot>*/ files, FilerootFile cachedFile, onReadableFile after) {
		ArrayList/*<FilerootFile>*/ cachedFiles=new ArrayList();
		for(final Iterator it=files.iterator();it.hasNext();) {
			Fileroot fileroot=(Fileroot) it.next();

			if (fileroot.isNetworkFile()) {
				Toast.makeText(this, R.string.unableopennetworkfiles, Toast.LENGTH_LONG).show();
				cachedFiles=null;
			} else {
				try {
					FilerootFile cachedFile2=cachedFile.newChild(fileroot.getName());
					// getCachedFileCopy removed any same-named copy, so one here means two inputs
					// share a name.
					if (cachedFile2.exists()) throw new RuntimeException("Unexpected");
					fileroot.copyTo(cachedFile2);
					// Reloaded so that the permission read below sees the new copy.
					cachedFile2.reload();

					// make the copy writable for owner, group and others
					int perms=cachedFile2.getPermisions();
					if ((perms & 0x92)!=0x92) {
						cachedFile2.chmod(perms|0x92);
						cachedFile2.reload();
					}

					cachedFiles.add(cachedFile2);
				} catch (FilerootException e) {
					e.printStackTrace();
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
					cachedFiles=null;
				}
			}
			
			// Stops at the first failure, leaving later files uncopied.
			if (cachedFiles==null) break;
		}

		after.onReadableFileDone(cachedFiles);
	}
	/**
	 * Single-file form of getReadableFiles.
	 */
	public void getReadableFile(Fileroot file, onReadableFile after) {
		ArrayList/*<Fileroot>*/ lst=new ArrayList();
		lst.add(file);
		getReadableFiles(lst, after);
	}
	public void getReadableFiles(ArrayList/*<Fileroot>*/ files, onReadableFile after) {
		// A new modifier each time, because launchBase throws if its lists are already set.
		externarModifier=new externalROModifier(this);
		externarModifier.launchBase(files, after);
	}
	
	/**
	 * Receives null when copying failed.
	 */
	public interface onReadableFile {
		public void onReadableFileDone(ArrayList/*<Fileroot>*/ files);
	}
	
	
	
	
	/*************** DIALOGUES *************************/
	

	private static final int DLG_ASK_REMOUNT=1001;
	
	/**
	 * Both ids fall in the 1000–2000 range that showDialog rejects, so only super_showDialog can
	 * open them.
	 */
	private static final int DLG_ASK_RESTORE=1000;
	public void showDialog(int id) {
		if (id>=1000 && id<=2000) throw new RuntimeException("Reserved value");
		super.showDialog(id);
	}

	/**
	 * The created ConfirmDialog has no file name, so each preparation titles it with the file at
	 * toRestoreAskIndex.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
		case DLG_ASK_RESTORE:
			ConfirmDialog cDnf=(ConfirmDialog)dialog;
			cDnf.setTitle(((externalROModifier.fileAction) externarModifier.toRestore.get(externarModifier.toRestoreAskIndex)).selectedArchive.getName());
			break;
		default:
			super.onPrepareDialog(id, dialog);
		}
	}
	
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DLG_ASK_RESTORE:
			// With nothing to restore no dialog is built and null is returned.
			if (externarModifier.toRestore!=null && externarModifier.toRestore.size()>0) {
				ConfirmDialog cDnf=new ConfirmDialog(getBaseContext(), R.string.filemodified, R.string.askupdate) {
					// OK keeps the file and moves the index forward; cancel and the negative
					// button remove the entry, so the same index then points at the next file.
					// Example: [a,b,c] at index 0; cancel a gives [b,c] at 0 and asks b; OK on b
					// moves to 1 and asks c; OK on c makes idx equal size, so the kept files are
					// written back.
					protected void onOKAction() {
						externarModifier.toRestoreAskIndex++;
						externarModifier.continueRestoring(externarModifier.toRestoreAskIndex);
					}
				};
				dialog=cDnf;

				cDnf.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						externarModifier.toRestore.remove(externarModifier.toRestoreAskIndex);
						externarModifier.continueRestoring(externarModifier.toRestoreAskIndex);
					}
				});
				cDnf.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						externarModifier.toRestore.remove(externarModifier.toRestoreAskIndex);
						externarModifier.continueRestoring(externarModifier.toRestoreAskIndex);
					}
				});
			} else {
				dialog=null;
			}
			break;
		case DLG_ASK_REMOUNT:
			// CANCEL drops the operation and leaves the copies in the cache. SAFE writes back
			// without remounting. BRICK calls mount(true) on the files' locations, writes back,
			// then calls mount(false).
			dialog=new AutoRW_RO_Manager.Alert(getBaseContext()) {
				protected void onClick(AutoRW_RO_Manager.AlertResponse response) {
					switch(response) {
					case CANCEL:
						externarModifier=null;
						break;
					case SAFE:
						externarModifier.restoreToRestore();
						externarModifier=null;
						break;
					case BRICK:
						ArrayList/*<Fileroot>*/ files=new ArrayList();
						for(int i=0;i<externarModifier.toRestore.size();i++) {
							files.add(((externalROModifier.fileAction) externarModifier.toRestore.get(i)).selectedArchive);
						}
						
						AutoRW_RO_Manager ar=new AutoRW_RO_Manager(files, null, null);
						ar.mount(true, getActivity());
						externarModifier.restoreToRestore();
						externarModifier=null;
						ar.mount(false, getActivity());
						break;
					}
				}
			}; break;
		default:
			dialog=super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 *  This class allows to edit the copy of a file as if it where a normal editor
	 *  
	 *  once on edit it allows two behaviors: discard it or save it
	 *  
	 *  This class automatically takes care of the reentrancy
	 * **/
	static class externalROModifier {
		private static final String LOG_TAG=externalROModifier.class.getName();
		
		/**
		 * Set by reallyLaunch to true when copies were made; restore() compares hashes only when
		 * it is true.
		 */
		private boolean mustCheckRestore;
		/**
		 * Rebound to the new fragment when a retained modifier is reused.
		 */
		externalROModifierIface mParent;
		
		/**
		 * A file reached through a copy: selectedArchive is the original, destArchive the cached
		 * copy, and origMd5 the copy's hash taken right after copying, which restore() compares
		 * against.
		 */
		class fileAction {
			Fileroot destArchive;
			Fileroot selectedArchive;
			String origMd5;
		}
		/**
		 * Files that lacked read or write access.
		 */
		ArrayList/*<FileAction>*/ restorableFiles=null;
		
		/**
		 * The restorable files whose copy changed; filled by restore() and shortened by the
		 * dialog's cancel actions.
		 */
		ArrayList/*<FileAction>*/ toRestore=null;
		/**
		 * Position of the file being asked about; launchBase sets it to -1 and restore() sets it
		 * to 0.
		 */
		int toRestoreAskIndex=0;
			
		/**
		 * Files handed to the external app as they are.
		 */
		ArrayList/*<Fileroot>*/ accesableFiles=null;

		
		

		externalROModifier(externalROModifierIface parent) {
			this.mParent=parent;
			// Stays false until reallyLaunch records the user's choice.
			this.mustCheckRestore=false;
		}
		
		///////// Retain behavior 
		externalROModifier(externalROModifierIface parent, Bundle savedInstanceState) throws IOException {
			// Rebuilds from the three index-aligned arrays written by onSaveInstanceState, parsing
			// each URI with the parent's current executor, so the parent must implement
			// FileBrowserActivityInterface. accesableFiles and toRestore remain null.
			this.mParent=parent;
			
			this.mustCheckRestore=savedInstanceState.getBoolean("ERM_mustCheckRestore");
			
			String[] MD5s=savedInstanceState.getStringArray("ERM_MD5");
			String[] selecteds=savedInstanceState.getStringArray("ERM_SELECTED");
			String[] dests=savedInstanceState.getStringArray("ERM_DEST");
			
			this.restorableFiles=new ArrayList();
			FileBrowserExecutor executor=((FileBrowserActivityInterface)mParent).getCurrentExecutor();
			for(int i=0;i<MD5s.length;i++) {
				fileAction action=new fileAction();
				action.origMd5=MD5s[i];
				
				try {
					action.destArchive=PluginManager.parseIntent(executor, 
						new Intent().setData(Uri.parse(dests[i])),null);
					action.selectedArchive=PluginManager.parseIntent(executor, 
						new Intent().setData(Uri.parse(selecteds[i])),null);
					
					this.restorableFiles.add(action);
				} catch (PluginInterface$MalformedUri e) {
					throw new RuntimeException("Unexpected exception",e);
				}
			}
		}
		
		public void onSaveInstanceState(Bundle outState) {
			// With no restorable files, empty arrays are written, and the rebuilding constructor
			// then makes an empty list.
			int size=(this.restorableFiles!=null)?this.restorableFiles.size():0;
			String[] MD5s=new String[size];
			String[] selecteds=new String[size];
			String[] dests=new String[size];
			
			int idx=0;
			if (size>0)
			for(final Iterator it=restorableFiles.iterator();it.hasNext();) {
				fileAction action=(fileAction)it.next();
				
				MD5s[idx]=action.origMd5;
				selecteds[idx]=action.selectedArchive.getEncodedPath();
				dests[idx]=action.destArchive.getEncodedPath();
				idx++;
			}
			
			outState.putBoolean("ERM_mustCheckRestore", this.mustCheckRestore);
			outState.putStringArray("ERM_MD5", MD5s);
			outState.putStringArray("ERM_SELECTED", selecteds);
			outState.putStringArray("ERM_DEST", dests);
		}
		
		/******************* LEAVE BEHAVIOR ********************* */
		final void reallyLaunch(final ArrayList/*<Fileroot>*/ files, boolean mustCheckRestore, final onReadableFile after) {
			// Without copies, the files go straight to after. With copies, the restorable
			// originals are copied into the cache, each copy and its hash are recorded, and after
			// receives the accessible originals followed by the copies.
			if (mustCheckRestore) {
				Toast.makeText(mParent, R.string.norwaccesusecopy, Toast.LENGTH_LONG).show();
				
				if(restorableFiles!=null && restorableFiles.size()>0 && accesableFiles!=null) {
					ArrayList/*<Fileroot> */restorables=new ArrayList();

					// Check for duplicates because the cache copy of the file will be
					// a copy of only the name and we can loose the real relation between
					// the source  and the ext editor.
					for(int i=0;i<restorableFiles.size();i++) {
						// Every pair of names is compared, since the cache keeps only the name:
						// /a/x.conf and /b/x.conf would both become cache/x.conf, so the launch is
						// refused.
						for(int j=i+1;j<restorableFiles.size();j++) {
							if (
									((fileAction) restorableFiles.get(i)).selectedArchive.getName().equals(
									((fileAction) restorableFiles.get(j)).selectedArchive.getName()
							)) {
								AlertDialog.Builder builder = new AlertDialog.Builder(mParent.getBaseContext());
								builder.setTitle(R.string.error);
								builder.setMessage(mParent.getString(
										R.string.unableprocessfileswithssamename,
										((fileAction) restorableFiles.get(i)).selectedArchive.getEncodedPath(),
										((fileAction) restorableFiles.get(j)).selectedArchive.getEncodedPath()
								));
								builder.show();
								return;
							}
						}
					}
					
					for(final Iterator it=restorableFiles.iterator();it.hasNext();) {
						fileAction action=(fileAction) it.next();
						restorables.add(action.selectedArchive);
					}
					onReadableFile lOnFile=new onReadableFile() {
						public void onReadableFileDone(ArrayList/*<Fileroot>*/ files) {
							if (files==null || files.size()<0) return; // copy aborted
							// The copies arrive in the order of restorables, so entry i of files
							// belongs to restorableFiles entry i, as the name check confirms.
							if (restorableFiles.size()!=files.size()) return;
							
							// stores the copy
							for(int i=0;i<restorableFiles.size();i++) {
								if (!((fileAction) restorableFiles.get(i)).selectedArchive.getName().
										equals(((Fileroot) files.get(i)).getName())) throw new RuntimeException("Unexpected");
								
								// Each action gets a copy and a hash exactly once; an already set
								// value means this action was handled before.
								if (((fileAction) restorableFiles.get(i)).destArchive!=null) throw new RuntimeException("Unexpected");
								((fileAction) restorableFiles.get(i)).destArchive=(Fileroot) files.get(i);
								
								if (((fileAction) restorableFiles.get(i)).origMd5!=null) throw new RuntimeException("Unexpected");
								((fileAction) restorableFiles.get(i)).origMd5=Unpacker.
									getMd5File(new File(((Fileroot) files.get(i)).getRealPath()));
							}
							
							accesableFiles.addAll(files);
							after.onReadableFileDone(accesableFiles);
						}
					};

					mParent.getCachedFileCopy(restorables,lOnFile);

				} else {
					Toast.makeText(mParent,mParent.getString(R.string.programerror)+":2", Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				after.onReadableFileDone(files);
			}
			// Reached only when the launch went ahead; the early returns above leave the previous
			// value.
			this.mustCheckRestore=mustCheckRestore;
		}
		
		/**
		 * Counts the 500 ms polls in continueRestoring; once it exceeds 50, polling stops and
		 * onResume takes over.
		 */
		private int nLaunchs=0;
		final void launchEditor(final Fileroot file, final int reqCode) {
			Intent it = new Intent(Intent.ACTION_VIEW);
			// A stored editor package is used only if it still handles a sample text/plain view
			// intent; otherwise a toast is shown and the intent falls back to one without a
			// package.
			String packageEditor=Preferences.getDefaultEditor(mParent.getBaseContext());
			if (packageEditor.length()>0) {
				it.setPackage(packageEditor);
				// check again the existence by a tricky way
				it.setDataAndType(Uri.parse("file://blabla.txt"), "text/plain");
				if (!packageSelector.existApplications(mParent.getBaseContext(), it)) {
					Toast.makeText(mParent,R.string.defaulteditorremoved, Toast.LENGTH_LONG).show();
					it=new Intent(Intent.ACTION_VIEW);
				}
			}
			// setType also clears the probe data set above; launchBase supplies the real data
			// later.
			it.setType("text/plain");
			launchBase(file, it, reqCode);
		}
		
		
		/**
		 * Single-file launch: once the file is readable, the copy's hash is taken again and
		 * recorded when the file was copied, then a chooser opens under the reserved code.
		 */
		final void launchBase(final Fileroot file, final Intent it, final int reqCode) {
			onReadableFile OnFile=new onReadableFile() {
				public void onReadableFileDone(ArrayList/*<Fileroot>*/ files) {
					if (files==null || files.size()<0) return; // copy aborted
					if (files.size()>1) throw new RuntimeException("unexpected");
					Fileroot fileCopy=(Fileroot)files.get(0);
					
					
					if (restorableFiles.size()>0) {
						if (restorableFiles.size()>1) throw new RuntimeException("unexpected");
						fileAction action=(fileAction) restorableFiles.get(0);
						
						// TODO: Any better criterion ??
						if (!fileCopy.getName().equals(action.selectedArchive.getName()))
							throw new RuntimeException("Unexpected");

						action.origMd5=Unpacker.getMd5File(new File(fileCopy.getRealPath()));
						// Without a hash no later comparison is possible, so nothing is launched.
						if (action.origMd5==null) {
							Exception e=new Exception(mParent.getString(R.string.programerror)+":1");
							e.printStackTrace();
							Toast.makeText(mParent,
									mParent.getString(R.string.programerror)+":1",
									Toast.LENGTH_LONG).show();
							return;
						}
						
						action.destArchive=fileCopy;
					} 

					// Copied from the base intent so any package and the type are kept, with the
					// data pointing at the copy.
					final Intent toLaunch=new Intent(it);
					toLaunch.setDataAndType(Uri.parse(fileCopy.getEncodedPath()), it.getType());
					
					mParent.super_startActivityForResult(Intent.createChooser(
							toLaunch,
							mParent.getString(R.string.openwith)
	                        ),
	                        reqCode);
				}
			};
			ArrayList/*<Fileroot>*/ files=new ArrayList();
			files.add(file);
			
			launchBase(files,OnFile);
		}
		
		/**
		 * Files under the app's own data directory are judged by their "others" permission bits,
		 * other FilerootFiles by File.canRead and canWrite, and any other Fileroot counts as
		 * neither readable nor writable. Files with both kinds of access are accessible; the rest
		 * become fileActions. If all files have both, launching starts at once; otherwise the user
		 * chooses between copies and direct opening.
		 */
		final void launchBase(final ArrayList/*<Fileroot>*/ files, final onReadableFile after) {
			String programRoot="/data/data/"+mParent.getBaseContext().getPackageName();
			
			// Each modifier is launched only once.
			if (restorableFiles!=null) throw new RuntimeException();
			if (accesableFiles!=null) throw new RuntimeException();

			final ArrayList/*<FileAction>*/ restorableLst=new ArrayList();
			final ArrayList/*<Fileroot>*/ accesableLst=new ArrayList();
		
			toRestore=null;
			toRestoreAskIndex=-1;
			boolean allReadable=true;
			boolean allWritable=true;
			for(final Iterator it=files.iterator();it.hasNext();) {
				Fileroot fileroot=(Fileroot) it.next();

				boolean canRead=false;
				boolean canWrite=false;

				if (fileroot.getRealPath().startsWith(programRoot) && 
					(fileroot instanceof FilerootFile)
				) {
					// Internal data. If we are rooted we may be able to access
					// them
					canRead=fileroot.canOthersR();
					canWrite=fileroot.canOthersW();
					
				} else if (fileroot instanceof FilerootFile){
					File realFile=new File(fileroot.getRealPath());
					canRead=realFile.canRead();
					canWrite=realFile.canWrite();
				}

				if (!canRead) allReadable=false;
				if (!canWrite) allWritable=false;
				
				if (canRead && canWrite) {
					accesableLst.add(fileroot);
				} else {
					fileAction action=new fileAction();
					action.selectedArchive=fileroot;
					restorableLst.add(action);
				}
			}

			if (allReadable && allWritable) {
				this.restorableFiles=restorableLst;
				this.accesableFiles=accesableLst;
				reallyLaunch(files,false,after);
			} else {
				floatingDialog Dnf = new floatingDialog(mParent.getBaseContext());
				Dnf.setTitle(R.string.action);
				if (allReadable) {
					// The message depends on whether every file is at least readable.
					Dnf.setMessage(R.string.onlyreadpermision);
				} else {
					Dnf.setMessage(R.string.norwaccesaskusecopy);
				}
				
				DialogInterface.OnClickListener DnlClick=new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
						case DialogInterface.BUTTON_NEUTRAL: // createcopy
							restorableFiles=restorableLst;
							accesableFiles=accesableLst;
							
							reallyLaunch(files,true,after);
							break;
						case DialogInterface.BUTTON_POSITIVE: // opendirectly
							// Opening directly moves everything into the accessible list and
							// empties the restorable one, so restore() has nothing to write back.
							for(final Iterator it=restorableLst.iterator();it.hasNext();) {
								accesableLst.add(((fileAction)it.next()).selectedArchive);
							}

							restorableLst.clear();
							
							restorableFiles=restorableLst;
							accesableFiles=accesableLst;
							
							reallyLaunch(files,false,after);
							break;
						}
					};
				};
				
				Dnf.setPositiveButton(R.string.opendirectly, DnlClick);
				Dnf.setNeutralButton(R.string.createcopy, DnlClick);
				Dnf.show();
			}
		}
		
	/*********************** PUT BACK ************************/
		final void restore() {
			// Without copies there is nothing to write back, so the modifier is simply released.
			if (!mustCheckRestore) {
				mParent.externarModifier=null;
				return;
			}

			Context ctx=mParent.getBaseContext();

			toRestoreAskIndex=0;
			toRestore=new ArrayList();

			// A changed hash queues the file for the dialog; an unchanged copy is deleted. If
			// either hash is null, a toast is shown and the copy is neither queued nor deleted.
			for(final Iterator it=this.restorableFiles.iterator();it.hasNext();) {
				fileAction action=(fileAction) it.next();

				Fileroot file=action.destArchive;
				String origMd5=action.origMd5;
				Fileroot backup=action.selectedArchive;

				String newMd5=Unpacker.getMd5File(new File(file.getRealPath()));
				if (newMd5!=null && origMd5!=null) {
					if (!newMd5.equalsIgnoreCase(origMd5)) {
						// add to restore list
						toRestore.add(action);
					} else {
						file.delete();
					}
				} else {
					Toast.makeText(ctx,
							ctx.getString(R.string.programerror)+": "+newMd5+"  "+origMd5,
							Toast.LENGTH_LONG).show();
				}
			}
			if (toRestore.size()>0) {
				continueRestoring(0);
			} else {
				toRestore=null;
				mParent.externarModifier=null;
			}
		}
		
		protected void continueRestoring(final int idx) {
			// Dialogs cannot be shown while state is saved, so the call reschedules itself every
			// 500 ms through a worker thread and then the UI thread, up to 51 times; after that
			// onResume resumes from toRestoreAskIndex.
			if (mParent.stateSaved) {
				// Polls for about 25 s; after that onResume goes on with the restore.
				if (nLaunchs>50) return;
				nLaunchs++;
				new Thread() {
					public void run() {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
						mParent.runOnUiThread(new Runnable() {
							public void run() {
								continueRestoring(idx);
							}
						});
					};
				}.start();
				return;
			}
			// Resets the count so that a later saved state gets the full polling budget again.
			nLaunchs=0;
			
			// Asks about the file at idx; past the end, the kept files are written back, first
			// through the remount dialog if AutoRW_RO_Manager reports that remounting is needed.
			if (idx<toRestore.size()) {
				mParent.super_showDialog(externalROModifierIface.DLG_ASK_RESTORE);
			}else if (mParent.externarModifier.toRestore.size()>0) {
				final ArrayList/*<Fileroot>*/ files=new ArrayList();
				for(int i=0;i<mParent.externarModifier.toRestore.size();i++) {
					files.add(((fileAction) mParent.externarModifier.toRestore.get(i)).selectedArchive);
				}
				
				AutoRW_RO_Manager ar=new AutoRW_RO_Manager(files,null,null);
				if (ar.needsRemounting()) {
					mParent.super_showDialog(externalROModifierIface.DLG_ASK_REMOUNT);
				} else {
					restoreToRestore();
					mParent.externarModifier=null;	
				}
			} else {
				mParent.externarModifier=null;	
			}
		}
		/**
		 * Each kept original is replaced by its edited copy; a failure shows a toast and leaves
		 * the copy in the cache.
		 */
		final void restoreToRestore() {
			for(final Iterator it=mParent.externarModifier.toRestore.iterator();it.hasNext();) {
				fileAction action=(fileAction) it.next();
				Fileroot file=action.destArchive;
				
				try {
					boolean ok=file.forceReplaceToFile(action.selectedArchive);
					// The edited copy is dropped only once it is back in place; else it stays in
					// the cache directory.
					if (!ok)
						Toast.makeText(mParent.getBaseContext(), R.string.errorwhilecopying, Toast.LENGTH_SHORT).show();
					else
						file.delete();
				} catch (FilerootException e) {
					Toast.makeText(mParent.getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}

		}
	}
}
