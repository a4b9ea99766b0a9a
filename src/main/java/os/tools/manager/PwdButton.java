/*
 * A fixed-width tab button that owns one browsing location: either a resolved Fileroot in dir or,
 * while a URI is still being resolved, an Intent with dir left null. Reads go to a ReaderThread,
 * which either lists children (READ) or resolves the intent (PARSE). The caller waits up to 500 ms
 * for a quick result before showing the waiting view, and the reader later calls restoreContent on
 * the UI thread. Locks are taken in the order parentActivity, this button, then the reader. A file
 * observer reports changes in the watched directory to the activity, and lastDirs keeps list
 * positions for each visited directory.
 */
package os.tools.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.Toast;

import java.io.IOException;

import os.tools.browser.Fileroot;
import os.tools.browser.Fileroot.Sort;
import os.tools.browser.FilerootException;
import os.tools.browser.myFileObserver;
import os.tools.fileroottypes.FilerootPacked;
import os.tools.fileroottypes.PluginInterfacePacked;
import os.tools.manager.utilclass.ViewedDirs;
import os.tools.plugins.FileBrowserExecutor;
import os.tools.plugins.FileBrowserExecutor$onActivityResultListener;
import os.tools.plugins.PluginInterface;
import os.tools.plugins.PluginManager;
import os.tools.scriptmanager.R;
import os.tools.utils.RootInfo;

class PwdButton extends Button implements OnClickListener, FileBrowserExecutor {
	private static final String LOG_TAG = PwdButton.class.getName();
	private myFileObserver fileObserverr = null;
	/**
	 * Reset to NAME_ASC whenever readDirectory moves to a different directory; kept when the same
	 * path is reread.
	 */
	private Sort sortMode = Sort.NAME_ASC; // Default sort mode
	scriptManagerActivity parentActivity;
	int color_text;
	/**
	 * Current location; null while only intent describes it. The reader thread also writes it,
	 * always under this button's lock.
	 */
	Fileroot dir;
	/**
	 * Latest reader; replaced on every read or parse, and set to null by stopReading and
	 * parseIntent. A reader carried over from a copied button keeps running for this one.
	 */
	ReaderThread readingThread;
	/**
	 * When true, restoreContent starts a fresh read instead of just redisplaying the reader's
	 * result; readDirectoryBG clears it.
	 */
	private boolean needReload;
	/**
	 * Shared with the button this one was copied from, so saved list positions carry over.
	 */
	private final ViewedDirs lastDirs;
	/**
	 * URI being resolved while dir is null; in that case it also supplies the label and the paths.
	 */
	Intent intent; 
	
	/**
	 * Host of the tabs: told when a tab is pressed and when a tab's content is ready.
	 */
	interface pwdButtonListener {
		void onSelected(PwdButton b);
		void onUpdateContent(PwdButton b);
	}
	
	public PwdButton(scriptManagerActivity activity, Intent intent) {
		this(activity, null, null, null, intent);
	}

	/**
	 * With a reader (the copy case), the given root is taken as is, nothing new is read, and an
	 * intent is rejected. Otherwise an intent starts a parse and wins over a root if both are
	 * given, while a root alone starts a read. Passing neither throws.
	 */
	private PwdButton(scriptManagerActivity activity, Fileroot fileroot, ReaderThread thread, ViewedDirs vd, Intent intent) {
		super(activity.getBaseContext());
		parentActivity = activity;
		Resources res = getResources();
		color_text = res.getColor(R.color.button_flat_text);
		setBackgroundResource(R.drawable.button_tab);
		setTextColor(color_text);
		setLines(1);
		setOnClickListener(this);
		setEllipsize(TextUtils.TruncateAt.END);
		// 100 dp converted to pixels for the screen density, e.g. 200 px at density 2.0.
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, res.getDisplayMetrics());
		setLayoutParams(new LayoutParams(size, LayoutParams.WRAP_CONTENT));
		readingThread = thread;
		if (vd == null) {
			lastDirs = new ViewedDirs();
		} else {
			lastDirs = vd;
		}

		// Notifies the activity about changes in the watched directory
		fileObserverr = new myFileObserver() {
			@Override
			public void onEvent(String path, String name) {
				// name tells the activity which entry changed, unlike onMultiEvent, which passes
				// null.
				parentActivity.notifyUpdatedPwdButton(PwdButton.this, name);
			}

			@Override
			public void onMultiEvent(String path) {
						// Bulk changes trigger a full reread, posted to the UI thread since the
						// observer calls in from its own thread.
						parentActivity.notifyUpdatedPwdButton(PwdButton.this, null);
			}
		};

		if (readingThread != null) {
			dir = fileroot;
			if (intent != null) {
				throw new RuntimeException("Unexpected");
			}
		} else {
			if (fileroot == null && intent == null) {
				throw new RuntimeException("Unexpected");
			} else if (intent != null) {
				parseIntent(intent);
			} else {
				readDirectory(fileroot, null);
			}
		}
	}

	public PwdButton(scriptManagerActivity activity, Fileroot fileroot) {
		this(activity, fileroot, null, null, null);
	}

	/**
	 * Rebuilds a tab for a new activity from an existing one, sharing its dir, reader and position
	 * history. While the old button's lock is held, the reader is pointed at this button so its
	 * results land here, and the old button is switched to the new activity too.
	 */
	public PwdButton(scriptManagerActivity activity, PwdButton pwdButton) {
		this(activity, pwdButton.dir, pwdButton.readingThread, pwdButton.lastDirs, null);
		synchronized (pwdButton) {
			setEnabled(pwdButton.isEnabled());
			if (readingThread != null) {
				readingThread.updateParent(this);
			}
			setTextColor(pwdButton.getCurrentTextColor());
			setText(pwdButton.getText());
			pwdButton.parentActivity = activity;
			intent = pwdButton.intent;
		}
	}

	private void setText(Intent intent) {
		// Label is the URI's last path segment, e.g. a URI ending in /music/rock shows rock.
		setText(intent.getData().getLastPathSegment());
	}

	@Override
	public final void onClick(View v) {
		((PwdButton) v).setTextColor(color_text);
		parentActivity.onSelected((PwdButton) v);
	}

	/**
	 * Resumes watching dir. reload is stored in needReload so the next restoreContent decides
	 * whether to reread.
	 */
	protected synchronized void resumeFileWatcher(boolean reload) {
		needReload = reload;
		fileObserverr.resumeFileWatcher(dir);
	}

	protected void pauseFileWatcher() {
		if (fileObserverr != null)
			fileObserverr.pauseFileWatcher();
	}

	// The reader is asked outside this button's lock, so these getters never hold both.
	private synchronized ReaderThread getReadingThread() {
		return readingThread;
	}

	@Override
	public Fileroot[] getChildren() {
		ReaderThread reader = getReadingThread();
		// Returns an empty array, not null, when no reader exists yet.
		return reader == null ? ReaderThread.NULL_CHILDS : reader.getChildren();
	}

	@Override
	public FilerootException getException() {
		ReaderThread reader = getReadingThread();
		return reader == null ? null : reader.getException();
	}

	// is need to reload when restore?
	public void setNeedReload() {
		needReload = true;
	}

	/**
	 * Called when the tab is shown again and by the reader once it finishes. While a reader is
	 * still running, only the label and the waiting view are updated. Otherwise needReload chooses
	 * between a fresh read and asking the activity to redisplay the current result, and that read
	 * starts after all locks are released.
	 */
	public void restoreContent() {
		boolean reload;
		synchronized (parentActivity) {
			synchronized (this) {
				if (readingThread != null) {
					synchronized (readingThread) {
						if (!readingThread.hasFinish()) {
							if (dir != null) {
								setText(dir.getName());
							} else {
								setText(intent);
							}
							showWaiting(dir);
							return;
						}
					}
				}
				reload = needReload;
			}
		}
		if (reload) {
			readDirectory(dir, null);
		} else {
			parentActivity.onUpdateContent(this);
		}
	}

	public void readDirectory() {
		readDirectory(dir);
	}

	public void readDirectory(AbsListView listView) {
		readDirectory(dir, listView);
	}

	/**
	 * Saves the list position of the directory being left before resolving the new URI.
	 */
	public void readDirectory(Intent intent, AbsListView listView) {
		synchronized (this) {
			lastDirs.addDir(dir, listView);
		}
		parseIntent(intent);
	}

	/**
	 * A plain file is first tried as a packed root that can be browsed as a directory. If that
	 * fails and the file is not a link, its parent folder is opened instead. The parameter shadows
	 * the field dir, which keeps the previous location until it is assigned below.
	 */
	void readDirectory(Fileroot dir, AbsListView listView) {
		if (dir != null && !dir.isDirectory()) {
			Fileroot subFileroot = null;
			try {
				subFileroot = PluginInterfacePacked.parseFile(this, dir);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (subFileroot != null && subFileroot.isDirectory()) {
				dir = subFileroot;
			} else if (!dir.isLink()) {
				dir = dir.getParentFile();
			}
		}
		// A failed last read of the same path, or a call with no target, is not retried. The label
		// is refreshed, and restoreContent redisplays the stored error because needReload was
		// cleared.
		if (getException() != null) {
			boolean removeException;
			synchronized (this) {
				String currentEncodedPath = getEncodedPath();
				removeException = (dir == null || dir.getEncodedPath().equals(currentEncodedPath));
				if (removeException) {
					needReload = false;
					if (this.dir != null) {
						setText(this.dir.getName());
					} else {
						setText(intent);
					}
				}
			}
			if (removeException) {
				restoreContent();
				return;
			}
		}
		synchronized (parentActivity) {
			synchronized (this) {
				if (readingThread != null) {
					synchronized (readingThread) {
						// A read in progress is not interrupted; the new request only shows the
						// waiting view and is dropped.
						if (!readingThread.hasFinish()) {
							if (readingThread.parsingIntent) {
								setText(intent);
								showWaiting();
							} else {
								setText(dir.getName());
								showWaiting(dir);
							}
							return;
						}
					}
				}
				if (listView != null) {
					// Saves the position in the directory being left, which this.dir still holds.
					lastDirs.addDir(this.dir, listView);
				}
				// Null on either side counts as the same directory, so the sort mode is kept.
				if (this.dir == null || dir == null || this.dir.getEncodedPath().equals(dir.getEncodedPath())) {
					// same dir
				} else {
					sortMode = Sort.NAME_ASC;
				}
				this.dir = dir;
			}
		}
		setText(dir.getName());

		// readDirectoryBG returns once the reader signals or 500 ms pass, so the waiting view
		// appears only for slower reads.
		readDirectoryBG();
		if (!readingThread.hasFinish()) {
			showWaiting(this.dir);
		}

	}

	@Override
	public void reload() {
		// A running reader is never restarted. The toast must be shown from the main thread, so
		// off that thread it is posted.
		synchronized (parentActivity) {
			synchronized (this) {
				if (readingThread != null) {
					synchronized (readingThread) {
						if (!readingThread.hasFinish()) {
							if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
								Toast.makeText(parentActivity.getBaseContext(), "Already reading", Toast.LENGTH_SHORT).show();
							} else {
								parentActivity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										Toast.makeText(parentActivity.getBaseContext(), "Already reading", Toast.LENGTH_SHORT).show();
									}
								});
							}
							return;
						}
					}
				}
				// A packed root is reread from scratch: its encoded path becomes the intent's URI
				// and dir is cleared, so the code below takes the parse branch.
				if (dir instanceof FilerootPacked) {
					intent = new Intent().setData(Uri.parse(dir.getEncodedPath()));
					dir = null;
				}
				// Label changes touch the view, so off the main thread they are posted to it.
				if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
					if (dir != null) {
						setText(dir.getName());
					} else {
						setText(intent);
					}
				} else {
					parentActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (dir != null) {
								setText(dir.getName());
							} else {
								setText(intent);
							}

						}
					});
				}
			}
		}
		if (dir == null) {
			parseIntent(intent);
		} else {
			readDirectoryBG();
			if (!readingThread.hasFinish()) {
				showWaiting(this.dir);
			}
		}
	}

	/**
	 * Starts a READ reader reporting to the button the previous reader reported to, or to this one
	 * if there was none. The local monitor is locked before start, so the reader's notify can only
	 * run once wait has released the monitor and cannot be missed. The wait ends early when the
	 * reader finishes or delivers a result.
	 */
	private void readDirectoryBG() {
		synchronized (parentActivity) {
			synchronized (this) {
				needReload = false;
				readingThread = new ReaderThread((readingThread != null) ? readingThread.parentButton : this, ReaderThread.Type.READ);
				fileObserverr.startWatching(dir);
			}
		}
		Object waiter_loc = new Object();
		synchronized (waiter_loc) {
			readingThread.setWaiter(waiter_loc);
			readingThread.start();
			try {
				waiter_loc.wait(500);
			} catch (InterruptedException e) {
				throw new RuntimeException("Unexpected", e);
			}
		}
	}

	/**
	 * Resolving the URI the tab already shows does nothing. A running reader is stopped, which
	 * also detaches it so its late results are ignored; then a PARSE reader starts with dir
	 * cleared.
	 */
	void parseIntent(Intent intent) {
		synchronized (parentActivity) {
			synchronized (this) {
				if (readingThread != null) {
					synchronized (readingThread) {
						if (dir != null) {
							if (dir.getEncodedPath().equals(intent.getData().toString())) {
								return;
							}
						}
						if (!readingThread.hasFinish()) {
							stopReading();
						}
						readingThread = null;

					}
				}
				this.intent = intent;
				dir = null;
				readingThread = new ReaderThread(this, ReaderThread.Type.PARSE);
				readingThread.parsingIntent = true;
				fileObserverr.startWatching(dir);
			}
		}
		// Parses always show the waiting view, even when they finish within the 500 ms wait.
		showWaiting();
		Object waiter_loc = new Object();
		synchronized (waiter_loc) {
			readingThread.setWaiter(waiter_loc);
			readingThread.start();
			try {
				waiter_loc.wait(500);
			} catch (InterruptedException e) {
				throw new RuntimeException("Unexpected", e);
			}
		}
	}

	public void saveFilesPosition(AbsListView listView) {
		if (dir != null) {
			lastDirs.addDir(dir, listView);
		}
	}

	public void saveFilesPosition(int position) {
		if (dir != null) {
			lastDirs.addDir(dir, position);
		}
	}

	public void restoreFilesPosition(AbsListView listView) {
		if (dir != null) {
			lastDirs.restoreDir(dir, listView);
		}
	}

	/**
	 * Closes the current root, stops the observer and detaches the reader, so a read still running
	 * finishes without posting results to this tab.
	 */
	public void stopReading() {
		if (dir != null)
			dir.close();
		fileObserverr.stopWatching();
		synchronized (this) {
			if (readingThread != null)
				readingThread.clear();
			readingThread = null;
		}
	}

	@Override
	public void readDirectory(Fileroot file) {
		parentActivity.readDirectory(file, this);
	}

	@Override
	public void readDirectory(Uri uri) {
		parseIntent(new Intent().setData(uri));
	}

	@Override
	public Activity getActivity() {
		return parentActivity.getActivity();
	}

	@Override
	public void showDialog(Dialog ad) {
		parentActivity.showDialog(ad);
	}

	@Override
	public Fileroot getCurrentFile() {
		return dir;
	}

	@Override
	public void startActivityForResult(Intent intent, FileBrowserExecutor$onActivityResultListener listener) {
		parentActivity.startActivityForResult(intent, listener);
	}

	@Override
	public void showWaiting(Fileroot dir) {
		parentActivity.showWaiting(dir, this);
	}

	private void showWaiting() {
		parentActivity.showWaiting(this);
	}

	/**
	 * With only an intent, returns placeholder read-only info labelled with the text after the
	 * URI's last '/', e.g. a URI ending in /share/docs gives "RO docs". Sizes are -1 and usage is
	 * 0.
	 */
	public RootInfo getMountInfo() {
		if (dir != null)
			return dir.getMountInfo();
		return new RootInfo() {

			@Override
			public String getInfo() {
				return "RO "
						+ intent.getData().toString().substring(intent.getData().toString().lastIndexOf('/') + 1);
			}

			@Override
			public int getUsedPerThousand() {
				return 0;
			}

			@Override
			public long getUsed() {
				return -1;
			}

			@Override
			public long getSize() {
				return -1;
			}

			@Override
			public long getAvailable() {
				return -1;
			}
		};
	}

	@Override
	public Bitmap getRootFolderIcon() {
		if (dir != null)
			return dir.getRootFolderIcon();
		else {
			return PluginManager.getFolderIcon(intent.getData());
		}
	}

	/**
	 * Packed roots report their encoded URI, other roots their real path, and an unresolved tab
	 * its intent URI.
	 */
	@Override
	public String getProcesingDir() {
		if (dir != null) {
			if (dir instanceof FilerootPacked)
				return dir.getEncodedPath();
			return dir.getRealPath();
		} else {
			return intent.getData().toString();
		}
	}

	public String getEncodedPath() {
		if (dir != null)
			return dir.getEncodedPath();
		return intent.getData().toString();
	}

	@Override
	public void setSortOrder(Sort sort) {
		sortMode = sort;
	}

	@Override
	public Sort getShortOrder() {
		return sortMode;
	}

	@Override
	public void close() {
		parentActivity.close(this);

	}

	@Override
	public void bookmarkCurrent() {
		PluginInterface pluginInstance;
		Uri uri;
		// Plugin and URI are taken under this button's lock, which every change of dir holds, so
		// they come from the same dir; the dialog opens after it is released. A tab whose URI is
		// still being parsed, or failed to parse, has no dir to bookmark yet.
		synchronized (this) {
			if (dir == null)
				return;
			pluginInstance = this.dir.getPluginInstance();
			uri = Uri.parse(dir.getEncodedPath());
		}
		pluginInstance.editConnection(this, uri, null);
	}
}
