/*
 * Finds the read-only mounts holding a set of files and remounts them read/write and back, with
 * two dialogs to ask the user how. The constructor matches each file's resolved path against
 * SystemTools.getMountInfo(); mount() remounts the matches and, while they are writable, records
 * them in the static log file /dev/.SMmountlog. checkUncompleteRemount() must run first, since it
 * creates that log file and mount() throws without it; on finding a leftover log it offers to
 * restore those mounts read-only. The static restoredOK flag is shared by every instance.
 */
package os.tools.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import os.tools.fileroottypes.FilerootFile;
import os.tools.scriptmanager.R;
import os.tools.utils.SMDaemon;
import os.tools.utils.SystemTools;
import os.tools.utils.SystemTools$MountInfoFilerootFile;
import os.tools.utils.floatingDialog;

public class AutoRW_RO_Manager {
	private final SystemTools$MountInfoFilerootFile[] mountInfo = SystemTools.getMountInfo();
	/**
	 * Read-only mount points, without trailing slash, holding at least one of the constructor's
	 * files; mount() acts only on these.
	 */
	private final ArrayList restorableRODirs = new ArrayList();

	/**
	 * While true, later checks return at once; mount() clears it after three failed passes.
	 */
	private static boolean restoredOK = false;
	static FilerootFile logFile = null;

	/**
	 * The dialog cannot be cancelled: yes restores the logged mounts, the other button only marks
	 * the state done and leaves the mounts as they are.
	 */
	public static synchronized void checkUncompleteRemount(final Context context) {
		if(logFile == null) {
			FilerootFile.initFilerrot(context);
			logFile = new FilerootFile("/dev/.SMmountlog");
		} else if(restoredOK) {
			return ;
		}
		
		logFile.reload();
		if(logFile.exists()) {
			floatingDialog dialog = new floatingDialog(context);
			dialog.setTitle(R.string.warning);
			dialog.setMessage(R.string.uncompleteremount);
			final AlertDialog.OnClickListener dclk = new AlertDialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which == AlertDialog.BUTTON_POSITIVE)
						restoreLogFile(context);
					else
						setRestoredOK(true);
				}
			};
			dialog.setPositiveButton(android.R.string.yes, dclk);
			dialog.setNegativeButton(R.string.notrecomended, dclk);
			dialog.setCancelable(false);
			dialog.show();
		} else
			setRestoredOK(true);
	}

	static synchronized void setRestoredOK(final boolean ok) {
		restoredOK = ok;
	}

	/**
	 * Remounts each logged point read-only; split drops the trailing empty string after the last
	 * newline. The log is deleted only when every remount worked; otherwise, or on a read error,
	 * checkUncompleteRemount runs again and, with the log still present, asks again.
	 */
	static synchronized void restoreLogFile(final Context context) {
		boolean ok = true;
		try {
			final String[] mounts = logFile.readText().split("\n");
			for(int i = 0; i < mounts.length; i++) {
				if(!SystemTools.remountDevicesPath(mounts[i], false)) {
					ok = false;
				}
			}
			
			if(ok)
				logFile.delete();
		} catch (IOException e) {
			e.printStackTrace() ;
			Toast.makeText(context, R.string.unablecompleteaction, Toast.LENGTH_SHORT).show() ;
			ok = false;
		}
		setRestoredOK(ok);
		if(!ok)
			checkUncompleteRemount(context);
	}
	
	public AutoRW_RO_Manager(final ArrayList execDirs, final Fileroot env_sm_suFile, final Fileroot env_sm_MediaStuff) {
		this();
		if(SMDaemon.getRootMode()) {
			final boolean[] detected = new boolean[execDirs != null ? execDirs.size() : 0];
			for(int i = 0; i < detected.length; i++)
				detected[i] = false;
			boolean detectedSuFile = false;
			boolean detectedMediaDir = false;
			// Walks the table from the last entry back, and each file is claimed by the first
			// match found, so later entries win over earlier ones like / that prefix the same
			// path. A writable mount also claims its files, keeping them from matching an
			// enclosing read-only mount further back.
			for(int i = mountInfo.length - 1; i >= 0; i--) {
				final String mpoint = mountInfo[i].getMpoint();
				final String infos = mountInfo[i].getInfo();
				final boolean ro = infos.startsWith("RO ") ;
				// The trailing slash keeps matching on path boundaries: /sys becomes /sys/, which
				// does not prefix /system/bin.
				final String mpp = mpoint.equals("/") ? mpoint : mpoint + "/";
				boolean detectedFilesHere = checkAddingToRW_RO_Dirs(mountInfo[i], mpp, ro, execDirs, detected);
				if(!detectedSuFile) {
					if(checkAddingToRW_RO_Dir(mountInfo[i], mpp, ro, env_sm_suFile)) {
						detectedSuFile = true;
						detectedFilesHere = true;
					}
				}
				if(!detectedMediaDir) {
					if(checkAddingToRW_RO_Dir(mountInfo[i], mpp, ro, env_sm_MediaStuff)) {
						detectedMediaDir = true;
						detectedFilesHere = true;
					}
				}
				if(detectedFilesHere)
					if(ro)
						restorableRODirs.add(mountInfo[i].getMpoint()); // getMpoint and not mpp, which has a trailing '/' when not "/"
			}
		}
	}
	private AutoRW_RO_Manager() {
		
	}
	
	/**
	 * detected is indexed in execDirs iteration order, so i advances for every element, claimed or
	 * not.
	 */
	private boolean checkAddingToRW_RO_Dirs(final SystemTools$MountInfoFilerootFile rec, final String mPoint, final boolean ro, final ArrayList execDirs, final boolean[] detected) {
		boolean detectedFilesHere = false;
		if(execDirs != null) {
			int i = 0;
			for(final Iterator it = execDirs.iterator(); it.hasNext();) {
				final Fileroot f = (Fileroot) it.next();
				if(!detected[i]) {
					if(checkFileDirIncludedOn(rec, mPoint, f)) {
						detected[i] = true;
						detectedFilesHere = true;
					}
				}
				i++;
			}
		}
		return detectedFilesHere;
	}

	/**
	 * Only FilerootFile entries can match. The equals test covers a path that is the mount point
	 * itself, which mPoint's trailing slash would miss.
	 */
	private boolean checkFileDirIncludedOn(final SystemTools$MountInfoFilerootFile rec, final String mPoint, final Fileroot f) {
		boolean detectedFilesHere = false;
		if(f instanceof FilerootFile) {
			final FilerootFile file = ((FilerootFile) f);
			final String path = file.getResolvedRealpath();
			if(path.startsWith(mPoint) || path.equals(rec.getMpoint())) {
				detectedFilesHere = true;
			}
		}

		return detectedFilesHere ;
	}

	private boolean checkAddingToRW_RO_Dir(final SystemTools$MountInfoFilerootFile rec, final String mPoint, final boolean ro, final Fileroot f) {
		return (f == null ? false : checkFileDirIncludedOn(rec, mPoint, f));
	}

	// note: remount only the directories that needed to remount (consider case of /etc as symbolic link to /system/etc
	public void mount(final boolean rw, final Activity context) {
		mount(rw, context, 0);
	}
	/**
	 * Up to three passes, count 0 to 2, one second apart, blocking the caller. Each pass remounts
	 * every stored point; read/write rewrites the log with the points that succeeded, read-only
	 * deletes it only when all succeeded, so a failed restore leaves the log for the next check.
	 * After three failures restoredOK is cleared and a toast is posted on the UI thread.
	 */
	private void mount(final boolean rw, final Activity context, int count) {
		for(; count <= 2; count++) {
			if(logFile == null)
				throw new RuntimeException("Unexpected");

			boolean ok = true;
			String logMount = "";
			for(final Iterator it = restorableRODirs.iterator(); it.hasNext();) {
				final String mpoint = (String) it.next();
				if(!SystemTools.remountDevicesPath(mpoint, rw)) {
					ok = false;
				} else {
					logMount += mpoint + "\n";
				}
			}
			if(rw)
				try {
					logFile.createWithText(logMount);
				} catch (final IOException e) {
					throw new RuntimeException("Creating", e);
				}
			else if(ok)
				logFile.delete();

			if(ok)
				return;

			try {
				Thread.sleep(1000);
			} catch (final InterruptedException e2) {
				e2.printStackTrace();
			}
		}
		setRestoredOK(false);
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, R.string.unabletoremountro, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public boolean needsRemounting() {
		return restorableRODirs.size() > 0;
	}

	/**
	 * What to do about the read-only mounts around a write.
	 */
	public enum AutoRWOperation {
		REMOUNT_RW_RESTORE_RO, REMOUNT_RW, NO_REMOUNT
	}

	/**
	 * Asks how to write on a read-only mount, does the remount the choice names, and calls
	 * onRWOperation in between. A null selection means the dialog was cancelled.
	 */
	public static abstract class AutoRW_RO_Dialog extends floatingDialog {
		public AutoRW_RO_Dialog(final Context context, final AutoRW_RO_Manager manager) {
			super(context);
			setTitle(R.string.warning);
			setMessage(R.string.autorwro_readonly);
			setItems(new CharSequence[] {
					context.getString(R.string.autorwro_restore),
					context.getString(R.string.autorwro_leave),
					context.getString(R.string.autorwro_noremount) },
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The clicked index is used as the enum ordinal, so the items must stay in
					// AutoRWOperation order: 0 restores read-only afterwards, 1 leaves the mounts
					// writable, 2 skips remounting.
					final AutoRWOperation selected = AutoRWOperation.values()[which];
					final Activity activity = context instanceof Activity ? (Activity) context : null;
					if(selected != AutoRWOperation.NO_REMOUNT)
						manager.mount(true, activity);
					onRWOperation(manager, selected);
					if(selected == AutoRWOperation.REMOUNT_RW_RESTORE_RO)
						manager.mount(false, activity);
				}
			});
			setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onRWOperation(manager, null);
				}
			});
			setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					onRWOperation(manager, null);
				}
			});
		}

		public abstract void onRWOperation(AutoRW_RO_Manager manager, AutoRWOperation selected);
	}

	public enum AlertResponse {
		CANCEL, SAFE, BRICK
	}

	/**
	 * Only asks: BRICK to remount read/write around the write, SAFE to write without remounting,
	 * CANCEL to do nothing. The caller mounts.
	 */
	public static abstract class Alert extends floatingDialog {
		public Alert(final Context context) {
			super(context);
			setTitle(R.string.warning);
			setMessage(R.string.autorwro_alert);
			final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Alert.this.onClick(which == DialogInterface.BUTTON_POSITIVE ? AlertResponse.BRICK
							: which == DialogInterface.BUTTON_NEUTRAL ? AlertResponse.SAFE : AlertResponse.CANCEL);
				}
			};
			setPositiveButton(R.string.remount, listener);
			setNeutralButton(R.string.autorwro_noremount, listener);
			setNegativeButton(R.string.cancel, listener);
			// Back or touching outside the dialog also reports CANCEL.
			setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					onClick(AlertResponse.CANCEL);
				}
			});
		}

		protected abstract void onClick(AlertResponse response);
	}

}
