/*
 * Runs one background job for a tab: it either lists the children of the button's dir (READ) or
 * resolves the button's intent into a Fileroot (PARSE). A static lock lets only one reader in the
 * process run its job at a time. Results and the hasFinish flag are kept under the reader's own
 * monitor. When done, the reader wakes the thread waiting in the button and posts OnLoadedFiles to
 * the UI thread, which calls the button's restoreContent. After clear() detaches the button, the
 * job still finishes but publishes and posts nothing.
 */
package os.tools.manager;

import android.content.Intent;

import java.io.IOException;

import os.tools.browser.Fileroot;
import os.tools.browser.FilerootException;
import os.tools.browser.FilerootException$onClickListener;
import os.tools.fileroottypes.PluginInterfacePacked;
import os.tools.plugins.FileBrowserExecutor;
import os.tools.plugins.PluginInterface$MalformedUri;
import os.tools.plugins.PluginInterface$OnSubFileroot;
import os.tools.plugins.PluginManager;
import os.tools.scriptmanager.R;
import os.tools.utils.Bitmaps;

class ReaderThread extends Thread {
	/**
	 * Shared empty result, returned until a read succeeds, and also when a listing fails.
	 */
	protected final static Fileroot[] NULL_CHILDS = new Fileroot[0];
	private static final String LOG_TAG = ReaderThread.class.getName();
	/**
	 * One lock for every ReaderThread, so reads and parses of all tabs run one after another.
	 */
	private static Object lock = new Object();
	/**
	 * Set by the button for parses and reset on the UI thread once results are delivered;
	 * readDirectory uses it to show the URI label while waiting.
	 */
	public boolean parsingIntent = false;
	private Fileroot[] children = NULL_CHILDS;
	private FilerootException exception;
	PwdButton parentButton;
	/**
	 * Set at the end of either job whether or not a button is still attached, so a detached reader
	 * also reports finished.
	 */
	private boolean hasFinish;
	final ReaderThread.Type tipo;

	public ReaderThread(PwdButton parent, ReaderThread.Type tipo) {
		super("SM ReaderThread");
		setPriority(MAX_PRIORITY);
		hasFinish = false;
		parentButton = parent;
		this.tipo = tipo;
	}

	synchronized void clear() {
		parentButton = null;
	}

	synchronized FilerootException getException() {
		return exception;
	}

	synchronized Fileroot[] getChildren() {
		return children;
	}

	/**
	 * Monitor the starting thread waits on; it is notified and then cleared.
	 */
	Object waiter = null;

	public synchronized void setWaiter(Object waiter) {
		this.waiter = waiter;

	}

	public synchronized boolean hasFinish() {
		return hasFinish;
	}

	@Override
	public void run() {
		synchronized (lock) {
			switch (tipo) {
			case READ:
				runRead();
				break;
			case PARSE:
				runParse();
				break;
			}
		}
	}

	private void runParse() {
		FilerootException error = null;
		// Delivers a resolved root to the button, whether the plugin calls it or the code below
		// does. The button takes it as dir and is marked for reload, the waiting thread is woken
		// early, and the UI is told.
		PluginInterface$OnSubFileroot requestReaded = new PluginInterface$OnSubFileroot() {

			@Override
			public void run(Fileroot subFileroot) {
				// Never holds the reader and the button together: UI paths take them in either order.
				PwdButton button;
				synchronized (ReaderThread.this) {
					button = parentButton;
				}
				if (button != null) {
					synchronized (button) {
						button.dir = subFileroot;
						button.setNeedReload();
					}
					synchronized (ReaderThread.this) {
						// A reader cleared in between neither notifies nor posts, as when one block held both.
						if (parentButton != null) {
							if (waiter != null) {
								synchronized (waiter) {
									waiter.notify();
								}
							}
							waiter = null;
							parentButton.parentActivity.runOnUiThread(new OnLoadedFiles(ReaderThread.this));
						}
					}
				}
			}
		};
		Intent localIntent = null;
		PwdButton localPwdButton = null;
		synchronized (ReaderThread.this) {
			if (parentButton != null) {
				localIntent = parentButton.intent;
				localPwdButton = parentButton;
			}
		}
		if (localIntent != null && localPwdButton != null) {
			try {
				// If the resolved root is a file, it is tried as a packed root; when that gives a
				// directory, it is handed to the button through requestReaded.
				Fileroot froot = PluginManager.parseIntent(localPwdButton, localIntent, requestReaded);
				if (!froot.isDirectory()) {

					Fileroot subFileroot = PluginInterfacePacked.parseFile(localPwdButton, froot);
					if (subFileroot != null) {
						if (subFileroot.isDirectory()) {
							requestReaded.run(subFileroot);
							froot = subFileroot;
						}
					}
				}
				if (!froot.isDirectory()) {
					froot = froot.getParentFile();
				}

			} catch (PluginInterface$MalformedUri e) {
				// The error's action closes the tab.
				error = new FilerootException("MalformedUri: " + localIntent.getData(),
						new FilerootException$onClickListener() {

							@Override
							public boolean onClick(FileBrowserExecutor app) {
								parentButton.close();
								return false;
							}
						}, Bitmaps.getBitmapResource(R.drawable.ic_menu_close_clear_cancel));
			} catch (IOException e) {
				error = new FilerootException(null, e);
			}
		}
		PwdButton button;
		synchronized (this) {
			button = parentButton;
		}
		// After a successful parse, a dir that is still a file is replaced by its parent folder.
		if (button != null && error == null) {
			synchronized (button) {
				if (!button.dir.isDirectory()) {
					button.dir = button.dir.getParentFile();
				}
			}
		}
		synchronized (this) {
			if (parentButton != null) {
				if (error != null) {
					exception = error;
				}
				hasFinish = true;
				parentButton.parentActivity.runOnUiThread(new OnLoadedFiles(ReaderThread.this));
			} else {
				hasFinish = true;
			}
			if (waiter != null) {
				synchronized (waiter) {
					waiter.notify();
				}
			}
			waiter = null;
		}
	}

	private class OnLoadedFiles implements Runnable {
		final ReaderThread reader;

		private OnLoadedFiles(ReaderThread read) {
			reader = read;
		}

		@Override
		public void run() {
			synchronized (reader) {
				reader.parsingIntent = false;
				// parentButton here is the enclosing reader's field, the same reader as reader.
				if (parentButton != null) {
					parentButton.restoreContent();
				}
			}
		}
	}

	/**
	 * Lists through the activity outside the reader's monitor, and only the result is published
	 * under it. A listing error is kept as exception with an empty child list.
	 */
	private void runRead() {
		FilerootException error = null;
		Fileroot[] localChildren = NULL_CHILDS;
		// clear() may detach the button on the UI thread at any time; a detached reader lists
		// nothing.
		PwdButton localPwdButton;
		synchronized (this) {
			localPwdButton = parentButton;
		}
		try {
			if (localPwdButton != null)
				localChildren = localPwdButton.parentActivity.getParsedFiles(localPwdButton.dir);
		} catch (FilerootException e) {
			error = e;
			e.printStackTrace();
		}
		synchronized (this) {
			if (parentButton != null) {
				children = localChildren;
				exception = error;
				hasFinish = true;
				parentButton.parentActivity.runOnUiThread(new OnLoadedFiles(ReaderThread.this));
			} else {
				hasFinish = true;
			}

			if (waiter != null) {
				synchronized (waiter) {
					waiter.notify();
				}
			}
			waiter = null;
		}
	}

	public static enum Type {
		READ, PARSE;
	};

	/**
	 * Lets a copied button take over this reader's results.
	 */
	synchronized void updateParent(PwdButton pwdButton) {
		parentButton = pwdButton;

	}
}
