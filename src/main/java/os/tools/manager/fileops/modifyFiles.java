package os.tools.manager.fileops;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import os.tools.browser.AutoRW_RO_Manager;
import os.tools.browser.Fileroot;
import os.tools.browser.FilerootException;
import os.tools.browser.ProgressStatus;
import os.tools.fileroottypes.FilerootFile;
import os.tools.filterscript.configScriptDB;
import os.tools.main.SMFragment;
import os.tools.manager.externalROModifierIface;
import os.tools.scriptmanager.R;
import os.tools.utils.floatingDialog;

/**
 * Copies, moves, links and deletes lists of files for the browser and for a script's smc cp, mv
 * and rm. The operation is recorded by a set* call and started by show(): the parent shows the
 * remount question when a target lies on a read-only mount, then the progress dialog, whose
 * onPrepareDialog calls start(). The instance is kept across recreation of the parent; setParent
 * binds it to the live one, and the worker always reports to the current parent.
 * A script's smc command (script mode, or any show() called off the UI thread) waits in show()
 * until the operation has ended, may overwrite files as cp and mv do, and leaves the refresh of
 * the browser to its file watchers.
 */
public class modifyFiles implements ProgressStatus {
	private static final int OP_NONE = 0;
	private static final int OP_COPY = 1;
	private static final int OP_MOVE = 2;
	private static final int OP_LINK = 3;
	private static final int OP_DELETE = 4;
	private static final int OP_COPYRESTORE = 5;

	private final boolean scriptDriven;
	private boolean byScript;
	private volatile modifyFiles$Parent parent;

	private int operation = OP_NONE;
	private ArrayList files;
	private Fileroot dest;
	private boolean removeConfig;
	private externalROModifierIface.onReadableFile after;
	private boolean recursive;

	private AutoRW_RO_Manager rwManager;
	private boolean remount;
	private Thread worker;
	private volatile boolean modifing = false;
	private volatile boolean cancelled = false;
	private volatile Fileroot processingFile;
	private int retCode = 0;
	private final Object endLock = new Object();
	private boolean ended = true;

	// progress shown in the dialog
	private TextView fileText;
	private ProgressBar bar;
	private volatile String processingName = "";
	private volatile long expected;
	private volatile long copied;
	private volatile int nDone;
	private int lastShown = -1;

	public modifyFiles(boolean scriptDriven) {
		this.scriptDriven = scriptDriven;
	}

	public void setParent(modifyFiles$Parent p) {
		parent = p;
	}

	public void setCopy(ArrayList files, Fileroot dest) {
		set(OP_COPY, files, dest);
	}

	public void setMove(ArrayList files, Fileroot dest) {
		set(OP_MOVE, files, dest);
	}

	public void setLink(ArrayList files, Fileroot dest) {
		set(OP_LINK, files, dest);
	}

	public void setDelete(ArrayList files, Fileroot dirToRefresh, boolean removeConfig) {
		set(OP_DELETE, files, dirToRefresh);
		this.removeConfig = removeConfig;
	}

	/**
	 * Copies each file into cacheDir under its own name, made rw for everybody; after gets the
	 * copies in the same order, or null on failure or cancel.
	 */
	public void setCopyRestore(ArrayList files, FilerootFile cacheDir, externalROModifierIface.onReadableFile after) {
		set(OP_COPYRESTORE, files, cacheDir);
		this.after = after;
	}

	/**
	 * smc -r/-a; without it directories are refused in script mode. The GUI always recurses.
	 */
	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	private synchronized void set(int op, ArrayList files, Fileroot dest) {
		if (modifing)
			throw new RuntimeException("Already modifing");
		this.operation = op;
		this.files = new ArrayList(files);
		this.dest = dest;
		this.removeConfig = false;
		this.after = null;
		this.recursive = !scriptDriven;
	}

	public boolean isModifing() {
		return modifing;
	}

	public int getRetCode() {
		return retCode;
	}

	/**
	 * Starts the recorded operation through the parent's dialogs.
	 */
	public void show() {
		ArrayList targets = new ArrayList();
		if (operation == OP_DELETE || operation == OP_MOVE)
			targets.addAll(files);
		if (operation != OP_DELETE && dest != null)
			targets.add(dest);
		rwManager = new AutoRW_RO_Manager(targets, null, null);
		remount = false;
		cancelled = false;
		retCode = 0;
		synchronized (this) {
			worker = null;
		}
		final boolean ro = rwManager.needsRemounting();
		byScript = scriptDriven || Looper.myLooper() != Looper.getMainLooper();
		if (!byScript) {
			ended = false;
			if (ro)
				parent.showDialogRO();
			else
				parent.showDialogProgress();
			return;
		}
		synchronized (endLock) {
			ended = false;
			parent.runOnUiThread(new Runnable() {
				public void run() {
					if (ro)
						parent.showDialogRO();
					else
						parent.showDialogProgress();
				}
			});
			while (!ended) {
				try {
					endLock.wait();
				} catch (InterruptedException e) {
					throw new RuntimeException("Unexpected", e);
				}
			}
		}
	}

	/**
	 * Progress dialog for the parent's DLG_PROGRESS: current file and bytes, and a cancel button.
	 */
	public Dialog onCreate() {
		Context ctx = parent.getSMFragment().getBaseContext();
		floatingDialog dialog = new floatingDialog(ctx);
		dialog.setTitle(getTitle());
		LinearLayout ll = new LinearLayout(ctx);
		ll.setOrientation(LinearLayout.VERTICAL);
		fileText = new TextView(ctx);
		fileText.setSingleLine(true);
		bar = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
		bar.setMax(1000);
		ll.addView(fileText);
		ll.addView(bar);
		dialog.setView(ll);
		dialog.setCancelable(false);
		dialog.setNegativeButtonNoDismiss(R.string.cancel, new View.OnClickListener() {
			public void onClick(View v) {
				cancel();
			}
		});
		lastShown = -1;
		updateDialog();
		return dialog;
	}

	private int getTitle() {
		switch (operation) {
			case OP_MOVE:
				return R.string.move;
			case OP_LINK:
				return R.string.linkto;
			case OP_DELETE:
				return R.string.delete;
			default:
				return R.string.copy;
		}
	}

	/**
	 * Remount question for DLG_PROGRESS_RO_ALERT: CANCEL aborts, SAFE goes on without remounting,
	 * BRICK mounts rw, runs and mounts ro again.
	 */
	public Dialog onCreateRoAlert() {
		return new AutoRW_RO_Manager.Alert(parent.getSMFragment().getBaseContext()) {
			protected void onClick(AutoRW_RO_Manager.AlertResponse response) {
				switch (response) {
					case BRICK:
						remount = true;
						parent.showDialogProgress();
						break;
					case SAFE:
						parent.showDialogProgress();
						break;
					default:
						cancelled = true;
						ArrayList none = new ArrayList();
						end(1, null, none, null);
						break;
				}
			}
		};
	}

	/**
	 * Called each time the progress dialog is (re)shown: the worker starts only once.
	 */
	public synchronized void start() {
		if (worker != null) {
			updateDialog();
			return;
		}
		modifing = true;
		worker = new Thread() {
			public void run() {
				doWork();
			}
		};
		worker.start();
	}

	private void cancel() {
		cancelled = true;
		final Fileroot f = processingFile;
		if (f != null) {
			// FilerootFile waits for the daemon's jobs to end: not on the UI thread
			new Thread() {
				public void run() {
					f.cancelIOEvents();
				}
			}.start();
		}
	}

	private void doWork() {
		final ArrayList changed = new ArrayList();
		final ArrayList done = new ArrayList();
		final StringBuilder errors = new StringBuilder();
		Activity act = parent.getSMFragment().getActivity();
		Context ctx = parent.getSMFragment().getBaseContext();
		nDone = 0;
		if (remount)
			rwManager.mount(true, act);
		try {
			for (Iterator it = files.iterator(); it.hasNext() && !cancelled; ) {
				Fileroot f = (Fileroot) it.next();
				processingFile = f;
				setProcessingFile(f.getRealPath());
				String err;
				try {
					err = process(ctx, f, changed, done);
				} catch (FilerootException e) {
					err = e.getMessage() == null ? f.getRealPath() : e.getMessage();
				} catch (IOException e) {
					err = e.getMessage() == null ? f.getRealPath() : e.getMessage();
				}
				if (err != null)
					errors.append(errors.length() > 0 ? "\n" : "").append(err);
				nDone++;
				final int perThousand = nDone * 1000 / files.size();
				parent.runOnUiThread(new Runnable() {
					public void run() {
						parent.setProgressValue(perThousand);
					}
				});
			}
		} finally {
			processingFile = null;
			if (remount)
				rwManager.mount(false, act);
		}
		boolean failed = errors.length() > 0 || cancelled;
		end(failed ? 1 : 0, errors.length() > 0 ? errors.toString() : null, changed,
			operation == OP_COPYRESTORE && !failed ? done : null);
	}

	/**
	 * One source file; returns an error text or null.
	 */
	private String process(Context ctx, Fileroot f, ArrayList changed, ArrayList done)
			throws FilerootException, IOException {
		if (operation == OP_DELETE) {
			if (f.isDirectory() && !f.isLink() && !recursive)
				return ctx.getString(R.string.mf_isdirectory, f.getRealPath());
			String path = f.getRealPath();
			if (!f.delete())
				return ctx.getString(R.string.mf_unabledelete, path);
			changed.add(f);
			if (removeConfig)
				configScriptDB.delete(ctx, path);
			return null;
		}
		Fileroot target;
		if (operation == OP_COPYRESTORE) {
			if (f.isNetworkFile())
				return ctx.getString(R.string.unableopennetworkfiles);
			target = dest.newChild(f.getName());
			if (target.exists())
				target.delete();
		} else {
			dest.reload();
			target = dest.isDirectory() ? dest.newChild(f.getName()) : dest;
			if (target.equals(f) || (f.isDirectory() && f.contains(target)))
				return ctx.getString(R.string.unableprocessfileswithssamename, f.getRealPath(), target.getRealPath());
			// a script overwrites files as cp/mv do; the browser never replaces anything
			if (target.exists() && (!byScript || target.isDirectory()))
				return ctx.getString(R.string.mf_alreadyexists, target.getRealPath());
		}
		boolean ok;
		switch (operation) {
			case OP_COPY:
			case OP_COPYRESTORE:
				if (f.isDirectory() && !recursive)
					return ctx.getString(R.string.mf_isdirectory, f.getRealPath());
				ok = f.copyTo(target, byScript, this);
				if (ok && operation == OP_COPYRESTORE) {
					target.reload();
					// make the copy writable for owner, group and others
					int perms = target.getPermisions();
					if ((perms & 0x92) != 0x92) {
						target.chmod(perms | 0x92);
						target.reload();
					}
				}
				break;
			case OP_MOVE:
				ok = move(f, target);
				if (ok && f instanceof FilerootFile && target instanceof FilerootFile) {
					if (f.isDirectory())
						configScriptDB.renameDirectory(ctx, f.getRealPath(), target.getRealPath());
					else
						configScriptDB.rename(ctx, f.getRealPath(), target.getRealPath());
				}
				if (ok)
					changed.add(f);
				break;
			case OP_LINK:
				ok = f.linkTo(target, false);
				break;
			default:
				throw new RuntimeException("Unexpected " + operation);
		}
		if (!ok)
			return cancelled ? null : ctx.getString(R.string.mf_unableprocess, f.getRealPath(), target.getRealPath());
		target.reload();
		changed.add(target);
		done.add(target);
		return null;
	}

	/**
	 * rename where the fileroot can, else copy and delete the source.
	 */
	private boolean move(Fileroot f, Fileroot target) throws FilerootException {
		boolean ok;
		try {
			ok = f.renameTo(target);
		} catch (FilerootException e) {
			ok = false;
		}
		if (!ok && !cancelled)
			ok = f.copyTo(target, byScript, this) && f.delete();
		return ok;
	}

	/**
	 * Ends the operation: removes the progress dialog, reports errors, refreshes the changed
	 * folders, hands the copies to after, and releases a waiting script.
	 */
	private void end(final int rc, final String error, final ArrayList changed, final ArrayList restored) {
		retCode = rc;
		final externalROModifierIface.onReadableFile afterCall = after;
		final Fileroot refresh = operation == OP_COPYRESTORE ? null : dest;
		parent.runOnUiThread(new Runnable() {
			public void run() {
				modifyFiles$Parent p = parent;
				p.removeDialogProgress();
				if (error != null)
					SMFragment.Toast.makeText(p.getSMFragment(), error, android.widget.Toast.LENGTH_LONG).show();
				for (Iterator it = changed.iterator(); it.hasNext(); )
					p.notifyUpdatedFile((Fileroot) it.next());
				// a script's changes reach the browser through notifyUpdatedFile and its watchers
				if (!byScript && refresh != null && changed.size() > 0)
					p.readDirectory(refresh, p.getCurrentExecutor());
				modifing = false;
				if (afterCall != null)
					afterCall.onReadableFileDone(restored);
			}
		});
		synchronized (endLock) {
			if (byScript)
				modifing = false;
			ended = true;
			endLock.notifyAll();
		}
	}

	private void postProgress() {
		int now = expected > 0 ? (int) (copied * 1000 / expected) : 0;
		if (now == lastShown && copied != 0)
			return;
		lastShown = now;
		modifyFiles$Parent p = parent;
		if (p != null)
			p.runOnUiThread(new Runnable() {
				public void run() {
					updateDialog();
				}
			});
	}

	private void updateDialog() {
		if (fileText == null)
			return;
		fileText.setText(processingName);
		if (expected > 0) {
			bar.setProgress((int) (copied * 1000 / expected));
		} else {
			bar.setProgress(files == null || files.size() == 0 ? 0 : nDone * 1000 / files.size());
		}
	}

	public void setProcessingFile(String filename) {
		setProcessingFile(filename, 0);
	}

	public void setProcessingFile(String filename, long bytes) {
		processingName = filename;
		expected = bytes;
		copied = 0;
		postProgress();
	}

	public void incDataCopied(long bytes) {
		copied += bytes;
		postProgress();
	}
}
