/*
 * Hosts a file and directory picker fragment and returns the user's choice to the calling activity
 * as its result. The static launch helpers build an intent whose extras the fragment reads in
 * onCreateViewSMFragment2. A recognised intent action then overrides those extras and, for the
 * multi-pick actions, switches on multi-select by giving multiselectFiles a list. readDirectory
 * lists pwd, fills the view and points a file observer at it; the observer's events reload the
 * listing on the UI thread. A single pick returns the file's URI and MIME type, a multi-pick
 * returns a URI list, and leaving without picking returns RESULT_CANCELED.
 */
package os.tools.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import os.tools.browser.FileBrowserActivityInterface;
import os.tools.browser.FileBrowserActivityInterface$fbaiStatus;
import os.tools.browser.Fileroot;
import os.tools.browser.FilerootException;
import os.tools.browser.MyProgressBar;
import os.tools.browser.myFileObserver;
import os.tools.fileroottypes.FilerootFile;
import os.tools.fileroottypes.FilerootPacked;
import os.tools.main.SMFragment;
import os.tools.manager.utilclass.ViewedDirs;
import os.tools.plugins.FileBrowserExecutor;
import os.tools.plugins.FileBrowserExecutor$onActivityResultListener;
import os.tools.plugins.PluginInterface$MalformedUri;
import os.tools.plugins.PluginManager;
import os.tools.scriptmanager.AuxFragmentActivity;
import os.tools.scriptmanager.R;
import os.tools.utils.Misc$Environment;

public final class FileBrowser extends AuxFragmentActivity {
	/**
	 * Intent actions matched in onCreateViewSMFragment2 to choose the picking mode;
	 * PICK_DIRECTORIES, PICK_FILES and PICK_ALL turn on multi-select.
	 */
	public static final String ACTION_SM_PICK_DIRECTORY = "os.devwom.smanager.PICK_DIRECTORY";
	public static final String ACTION_OI_PICK_DIRECTORY = "org.openintents.action.PICK_DIRECTORY";

	public static final String ACTION_OI_PICK_DIRECTORIES = "org.openintents.action.PICK_DIRECTORIES";
	public static final String ACTION_SM_PICK_FILES = "os.devwom.smanager.PICK_FILES";
	public static final String ACTION_SM_PICK_ALL = "os.devwom.smanager.PICK_ALL";

	/**
	 * Does the browsing and picking; it also acts as its own FileBrowserExecutor, since
	 * getCurrentExecutor returns this.
	 */
	final class FileBrowserFragment extends FileBrowserActivityInterface implements
			View.OnClickListener, FileBrowserExecutor {

		/**
		 * Directory on screen; readDirectory reads this.pwd before replacing it, so it must be
		 * non-null before the first listing (onCreateViewSMFragment2 falls back to "/").
		 */
		Fileroot pwd = null;
		private myFileObserver fileObserverr = null;
		/**
		 * Scroll positions per directory, saved on leaving one and restored after the next is
		 * filled.
		 */
		private ViewedDirs lastDirs = new ViewedDirs();
		private boolean filesSelectable;
		private boolean directoriesSelectable;
		/**
		 * Null means single-pick mode, where a pick returns at once; a list means multi-select,
		 * collecting entries until "select this" is pressed.
		 */
		private ArrayList multiselectFiles;
		/**
		 * Reset to NAME_ASC whenever readDirectory moves to a different path, so a reload of the
		 * same directory keeps the chosen order.
		 */
		private Fileroot.Sort sortMode = Fileroot.Sort.NAME_ASC;
		/**
		 * Outcome of the last listing: on a FilerootException, children is an empty array and the
		 * exception is kept for getException.
		 */
		private FilerootException exception = null;
		private Fileroot[] children = null;

		@Override
		public Object onRetainNonConfigurationInstanceChild() {
			// Only pwd survives a configuration change; onCreateViewSMFragment2 reads it back
			// through getLastNonConfigurationInstance.
			smaStatus sma = new smaStatus(this);
			sma.pwd = pwd;
			return sma;
		}

		/**
		 * Start directory for the action-based modes: a file: URI in the intent data, mapped
		 * through convertExternalStorageToShell, else Preferences.getBaseDir. Trailing slashes are
		 * stripped, e.g. "/sdcard/Download//" becomes "/sdcard/Download".
		 */
		private FilerootFile getPWDFromIntent() {
			String convertedStart = null;
			if (getIntent().getData() != null) {
				// Any other scheme, such as content:, throws a RuntimeException and aborts setup.
				if (!getIntent().getData().getScheme().equals("file")) {
					throw new RuntimeException("Unexpected scheme "
							+ getIntent().getData().getScheme());
				}
				convertedStart = Misc$Environment
						.convertExternalStorageToShell(getIntent().getData()
								.getPath());
			} else {
				convertedStart = Preferences.getBaseDir(this);
			}
			FilerootFile pwd = null;
			// Stays null when there is no start path; the caller then falls back to "/".
			if (convertedStart != null) {
				while (convertedStart.endsWith("/")) {
					convertedStart = convertedStart.substring(0,
							convertedStart.length() - 1);
				}
				pwd = new FilerootFile(convertedStart);
			}
			return pwd;
		}

		class smaStatus extends FileBrowserActivityInterface$fbaiStatus {
			Fileroot pwd;

			public smaStatus(FileBrowserActivityInterface context) {
				super(context);
			}
		}

		/**
		 * Accepts every intent; the intent is actually read in onCreateViewSMFragment2.
		 */
		@Override
		protected boolean parseIntent(Intent getIntent) {

			return true;
		}

		@Override
		public void onCreateViewSMFragment2(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {

			// Defaults from the launch extras; the action branches below can override each of
			// them.
			String sOK = getString(R.string.selectdir);
			String startpwd = getIntent().getStringExtra("DIR");
			FilerootFile.initFilerrot(FileBrowser.this);
			showFiles = getIntent().getBooleanExtra("SHOWFILES", true);
			filesSelectable = getIntent().getBooleanExtra("FILESSELECTABLE",
					false);
			directoriesSelectable = getIntent().getBooleanExtra(
					"DIRECTORIESSELECTABLE", false);
			String title = getIntent().getStringExtra("TITLE");
			int tcolor = getIntent().getIntExtra("TITLECOLOR",
					Color.WHITE);
			// Set up front, so closing or backing out returns a cancel unless a pick later sets
			// RESULT_OK.
			FileBrowser.this.setResult(RESULT_CANCELED);
			// An empty DIR is treated like a missing one, which leaves pwd null and ends at "/".
			if (startpwd != null && startpwd.length() > 0) {

				pwd = new FilerootFile(startpwd);
			} else {
				pwd = null;
			}
			String action = getIntent().getAction();
			multiselectFiles = null;
			// GET_CONTENT picks one file, PICK_DIRECTORY picks one directory, and the other three
			// give multi-select. Each branch starts from getPWDFromIntent, not DIR. The branches
			// other than GET_CONTENT replace the title with the OpenIntents title extra, which may
			// be null.
			if (action != null) if (action.equals(Intent.ACTION_GET_CONTENT)) {
				showFiles = true;
				filesSelectable = true;
				directoriesSelectable = false;
				pwd = getPWDFromIntent();
			} else if (action.equals(ACTION_OI_PICK_DIRECTORY)
					|| action.equals(ACTION_SM_PICK_DIRECTORY)) {
				pwd = getPWDFromIntent();
				showFiles = true;
				directoriesSelectable = true;
				filesSelectable = false;
				title = getIntent().getStringExtra("org.openintents.extra.TITLE");
				String sext = getIntent().getStringExtra(
						"org.openintents.extra.BUTTON_TEXT");

				// In single-directory mode the button keeps R.string.selectdir unless a text is
				// given; the multi-select branches default to R.string.done.
				if (sext != null) sOK = sext;

			} else if (action.equals(FileBrowser.ACTION_OI_PICK_DIRECTORIES)) {
				multiselectFiles = new ArrayList();
				pwd = getPWDFromIntent();
				showFiles = true;
				directoriesSelectable = true;
				filesSelectable = false;
				title = getIntent().getStringExtra("org.openintents.extra.TITLE");
				String sext = getIntent().getStringExtra(
						"org.openintents.extra.BUTTON_TEXT");
				sOK = sext != null ? sext : getBaseContext()
						.getString(R.string.done);

			}

			else if (action.equals(FileBrowser.ACTION_SM_PICK_FILES)) {
				multiselectFiles = new ArrayList();
				pwd = getPWDFromIntent();
				showFiles = true;
				directoriesSelectable = false;
				filesSelectable = true;
				title = getIntent().getStringExtra("org.openintents.extra.TITLE");
				String sext = getIntent().getStringExtra(
						"org.openintents.extra.BUTTON_TEXT");
				sOK = sext != null ? sext : getBaseContext()
						.getString(R.string.done);

			}

			else if (action.equals(FileBrowser.ACTION_SM_PICK_ALL)) {
				multiselectFiles = new ArrayList();
				pwd = getPWDFromIntent();
				showFiles = true;
				directoriesSelectable = true;
				filesSelectable = true;
				title = getIntent().getStringExtra("org.openintents.extra.TITLE");
				String sext = getIntent().getStringExtra(
						"org.openintents.extra.BUTTON_TEXT");

				sOK = sext != null ? sext : getBaseContext()
						.getString(R.string.done);

			}
			// E.g. SHOWFILES false with no title gives "Browse directories"; the action branches
			// always force "Browse files".
			if (title == null) title = "Browse "
					+ (showFiles ? "files" : "directories");
			super.onCreateViewSMFragment2(inflater, container, savedInstanceState);

			// After a configuration change the retained pwd wins over the intent; ACTION_VIEW is
			// only handled on first creation.
			if (getLastNonConfigurationInstance() != null) {
				pwd = ((smaStatus) getLastNonConfigurationInstance()).pwd;
			} else {

				// catchActionView returns false on every path, so this never returns early; it
				// only swaps pwd for the viewed location.
				if (action != null)
					if (action.equals(Intent.ACTION_VIEW) && catchActionView())
						return;
			}

			setTitleColor(tcolor);
			setTitle(title);

			// The "select this" button appears when a directory can be picked or when multi-select
			// is on; its clicks go to this fragment.
			if (directoriesSelectable || multiselectFiles != null) {

				findViewById(R.id.selectthis).setVisibility(View.VISIBLE);

				findViewById(R.id.selectthis)
						.setOnClickListener(FileBrowserFragment.this);
				((Button) findViewById(R.id.selectthis)).setText(sOK);
				if (directoriesSelectable) {
					SMFragment.Toast.makeText(this,
							"Long press to select directory", Toast.LENGTH_LONG)
							.show();
				}
			}

			// Both events are moved to the UI thread with runOnUiThread before touching the list.
			// A single event counts only if it is for the current directory's real path. The
			// adapter then tries an in-place update, and a full re-read follows if updater returns
			// false. A multi event always re-reads.
			fileObserverr = new myFileObserver() {

				@Override
				public void onEvent(final String obsPath, final String path) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (pwd instanceof FilerootFile) {
								FilerootFile pwdf = (FilerootFile) pwd;
								if (obsPath.equals(pwdf.getRealPath())) {
									if (!myArrayAdapter.updater(pwd, path)) {
										readDirectory(pwd);
									} else {
										Files.invalidateViews();
									}
								}
							}
						}
					});
				}

				@Override
				public void onMultiEvent(String path) {

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							readDirectory(pwd);
						}
					});

				}

			};
			// No start directory from extras, intent or retained state means the root is shown.
			if (pwd == null) pwd = new FilerootFile("/");
			readDirectory(pwd);
			((MyProgressBar) findViewById(R.id.loading)).stop();

		}

		/**
		 * Resolves the intent data through PluginManager. A malformed URI or an IOException shows
		 * a toast and leaves pwd null, so the caller falls back to "/". A file target opens its
		 * parent, e.g. "/sdcard/a.txt" opens "/sdcard".
		 */
		protected boolean catchActionView() {
			if (getIntent().getData() != null) {

				try {
					pwd = PluginManager.parseIntent(FileBrowserFragment.this,
							getIntent(), null);
				} catch (PluginInterface$MalformedUri e) {
					SMFragment.Toast.makeText(getBaseContext(), "Malformed Uri",
							Toast.LENGTH_SHORT).show();
					pwd = null;
				} catch (IOException e) {
					SMFragment.Toast.makeText(FileBrowserFragment.this, e.getMessage(), Toast.LENGTH_SHORT)
							.show();
					pwd = null;
				}

				if (pwd != null && !pwd.isDirectory()) pwd = pwd
						.getParentFile();
			}
			return false;
		}

		@Override
		public void readDirectory(Uri pwd) {
			Fileroot rpwd = null;
			try {
				rpwd = PluginManager.parseIntent(FileBrowserFragment.this,
						new Intent().setData(pwd), null);
			} catch (PluginInterface$MalformedUri e) {
				SMFragment.Toast.makeText(getBaseContext(), "Malformed Uri",
						Toast.LENGTH_SHORT).show();
				rpwd = null;
			} catch (IOException e) {
				SMFragment.Toast.makeText(FileBrowserFragment.this, e.getMessage(), Toast.LENGTH_SHORT)
						.show();
				rpwd = null;
			}
			if (rpwd == null) return;
			if (rpwd != null && !rpwd.isDirectory()) rpwd = rpwd
					.getParentFile();
			readDirectory(rpwd);
		}

		/**
		 * A tap goes through the same checks as a long press.
		 */
		@Override
		protected void onSelectedFile(Fileroot file) {
			// The tap has toggled the row already; undo it, so that switchFile's toggle is the only one.
			if (multiselectFiles != null) toggleSelection(file);
			onLongSelected(file);

		}

		/**
		 * Rejects with a toast any entry whose kind is not selectable. In single mode the callback
		 * returns the pick; only GET_CONTENT routes the file through getReadableFile first, while
		 * other actions hand over the file itself. In multi mode the entry is toggled in the list.
		 */
		@Override
		protected void onLongSelected(final Fileroot file) {
			final Fileroot thisfile = file;
			if (!file.isDirectory() && !filesSelectable) {
				SMFragment.Toast.makeText(FileBrowserFragment.this, R.string.filesarenotselectable,
						Toast.LENGTH_SHORT).show();

			} else if (file.isDirectory() && !directoriesSelectable) {
				SMFragment.Toast.makeText(FileBrowserFragment.this, R.string.directoriesarenotselectable,
						Toast.LENGTH_SHORT).show();

			} else {
				final Intent intent = getIntent();
				if (multiselectFiles == null) {
					externalROModifierIface.onReadableFile returnPicked = new externalROModifierIface.onReadableFile() {

						@Override
						public void onReadableFileDone(ArrayList ret) {
							// Null from getReadableFile means the file could not be read; the
							// picker stays open.
							if (ret == null) {
								SMFragment.Toast.makeText(FileBrowser.this,
										"No file access, are you root?",
										Toast.LENGTH_SHORT).show();
								return;
							}
							// One file was requested, so any other count throws a
							// RuntimeException.
							if (ret.size() != 1) {
								throw new RuntimeException("Unexpected");
							}
							Fileroot file = (Fileroot) ret.get(0);
							String contentype = file.getMime();
							// The incoming intent is reused as the result, its data set to the
							// file's encoded path and MIME type.
							intent.setDataAndType(
									Uri.parse(file.getEncodedPath()),
									contentype);
							FileBrowser.this.setResult(RESULT_OK, intent);
							finish();

						}

					};
					ArrayList al = new ArrayList();
					al.add(thisfile);
					if (getIntent().getAction() != null
							&& getIntent().getAction().equals(
									Intent.ACTION_GET_CONTENT))
						getReadableFile(file, returnPicked);
					else {
						returnPicked.onReadableFileDone(al);
					}
				} else {
					switchFile(file);

				}

			}

		}

		/**
		 * Keeps multiselectFiles free of duplicate encoded paths. For the current directory,
		 * presence in the list decides: present removes every match, absent adds it. For other
		 * entries the list follows toggleSelection's flag: all copies are removed, then one is
		 * re-added if the flag is true. E.g. [A] with a false flag for A becomes [].
		 */
		private void switchFile(Fileroot file) {
			if (file.getEncodedPath().equals(pwd.getEncodedPath())) {
				// The current directory itself: toggle its own entry
				boolean remove = false;
				for (int i = 0; i < multiselectFiles.size(); i++) {
					Fileroot childfile = (Fileroot) multiselectFiles.get(i);
					if (childfile.getEncodedPath().equals(
							file.getEncodedPath())) {
						remove = true;
						multiselectFiles.remove(i);
						i--;
					}
				}
				if (!remove) multiselectFiles.add(file);
			} else {
				// Toggle select the file/folder
				boolean removing = toggleSelection(file);
				// Always remove it in case it is there
				for (int i = 0; i < multiselectFiles.size(); i++) {
					Fileroot childfile = (Fileroot) multiselectFiles.get(i);
					if (childfile.getEncodedPath().equals(
							file.getEncodedPath())) {
						multiselectFiles.remove(i);
						i--;
					}
				}
				if (removing) multiselectFiles.add(file);
			}
			// Redraws so the row marks match the list.
			invalidateViews();
		}

		@Override
		protected void OnCurrentSelected() {
			onLongSelected(pwd);
		}

		@Override
		public synchronized void readDirectory(final Fileroot pwd) {
			if (!this.pwd.getEncodedPath().equals(pwd.getEncodedPath())) sortMode = Fileroot.Sort.NAME_ASC;
			// The Error view also serves as the path label: cleared here, set to the real path
			// once the directory is opened.
			Error.setText("");
			if (!pwd.isDirectory()) {

				if (pwd.getRealPath().equals(
						Misc$Environment.getExternalStorageDirectory()
								.toString())) {
					Error.setText("Unable read " + pwd.getRealPath());

				} else {
					readDirectory(new FilerootFile(Misc$Environment
							.getExternalStorageDirectory()));
				}

			} else {
				// Remember the scroll position of the directory being left
				lastDirs.addDir(this.pwd, Files);

				Error.setText(pwd.getRealPath());
				try {
					this.children = getParsedFiles(pwd);
					exception = null;
				} catch (FilerootException e) {
					exception = e;
					children = new Fileroot[0];
				}
				this.pwd = pwd;
				fillDirectoryContent(this);

				lastDirs.restoreDir(this.pwd, Files);
				fileObserverr.startWatching(this.pwd);

			}
		}

		@Override
		protected void pauseFileWatcher() {
			// Pausing and resuming only forward to the observer; resuming re-targets whatever pwd
			// is at that moment.
			fileObserverr.pauseFileWatcher();
		}

		@Override
		protected void resumeFileWatcher() {

			fileObserverr.resumeFileWatcher(pwd);

		}

		@Override
		protected ArrayList getSelectedFiles() {
			return multiselectFiles;
		}

		@Override
		protected void onSelectThisPressed() {
			if (multiselectFiles == null) {
				OnCurrentSelected();
			} else {
				returnFiles();
			}

		}

		/**
		 * An empty list cancels. Otherwise getReadableFiles processes every entry and the callback
		 * returns an ACTION_SEND_MULTIPLE intent whose EXTRA_STREAM holds one Uri per file, e.g.
		 * two selected entries give two Uris.
		 */
		private void returnFiles() {
			final int size = multiselectFiles.size();
			if (size <= 0) {
				FileBrowser.this.setResult(RESULT_CANCELED);
				finish();
			} else {
				// Read every file receiving only local files
				ArrayList files = multiselectFiles;
				externalROModifierIface.onReadableFile al = new externalROModifierIface.onReadableFile() {

					@Override
					public void onReadableFileDone(ArrayList retals) {
						// A count different from the selection throws instead of returning a
						// partial list.
						if (retals.size() != size) {
							throw new RuntimeException("Unexpected");
						}
						Intent intreturn = new Intent(
								Intent.ACTION_SEND_MULTIPLE);

						ArrayList uris = new ArrayList();
						for (Object objfile : retals) {

							Fileroot file = (Fileroot) objfile;
							Uri uri = Uri.parse(file.getEncodedPath());
							uris.add(uri);
						}
						intreturn.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
						FileBrowser.this.setResult(RESULT_OK, intreturn);
						finish();

					}

				};
				getReadableFiles(multiselectFiles, al);
			}

		}

		@Override
		public Fileroot getCurrentFile() {
			return pwd;
		}

		@Override
		public FileBrowserExecutor getCurrentExecutor() {
			return this;
		}

		@Override
		public FilerootException getException() {
			return exception;
		}

		@Override
		public Fileroot[] getChildren() {
			return children;
		}

		@Override
		public void reload() {
			readDirectory(pwd);
		}

		@Override
		public void showDialog(Dialog dialog) {
			dialog.show();
		}

		@Override
		public void startActivityForResult(Intent intent,
				FileBrowserExecutor$onActivityResultListener onActivityResultListener) {
			// The picker does not support this executor call; reaching it throws.
			throw new RuntimeException("Unimplemented");
		}

		@Override
		public void showWaiting(Fileroot fileroot) {
			// Not supported here either; calling it throws.
			throw new RuntimeException("Unnedeed");
		}

		@Override
		public Bitmap getRootFolderIcon() {

			return pwd.getRootFolderIcon();
		}

		@Override
		public String getProcesingDir() {
			// FilerootPacked roots report their encoded path; other roots report their real path.
			return pwd instanceof FilerootPacked ? pwd.getEncodedPath() : pwd
					.getRealPath();
		}

		@Override
		public void setSortOrder(Fileroot.Sort sortMode) {
			this.sortMode = sortMode;
		}

		@Override
		public Fileroot.Sort getShortOrder() {
			return sortMode;
		}

		@Override
		public void close() {
			// the close button leaves the picker; the result stays RESULT_CANCELED
			finish();
		}

		@Override
		public void bookmarkCurrent() {
			// Bookmarking is not supported in the picker; calling this throws.
			throw new RuntimeException("Unexpected");
		}

	}

	@Override
	protected Fragment getFragmentInstance() {

		return new FileBrowserFragment();
	}

	/**
	 * No colour is given, so usetcolor is false, no TITLECOLOR extra is written, and the picker
	 * uses Color.WHITE.
	 */
	public static void launch(SMFragment SMFragment, int resultfs,
			String dir, boolean showFiles, boolean filesselectable,
			boolean directoriesselectable, String title) {
		launch(SMFragment, resultfs, dir, showFiles, filesselectable,
				directoriesselectable, title, 0, false);

	}

	public static void launch(
            Activity OwnerActivity,
			int resultfs, String dir, boolean showFiles, boolean filesselectable,
			boolean directoriesselectable, String title, int tcolor) {
		OwnerActivity.startActivityForResult(
				getLaunchIntent(OwnerActivity, dir, showFiles,
						filesselectable, directoriesselectable, title, tcolor,
						false), resultfs);
	}

	public static void launch(SMFragment SMFragment, int resultfs,
			String dir, boolean showFiles, boolean filesselectable,
			boolean directoriesselectable, String title, int tcolor) {
		launch(SMFragment, resultfs, dir, showFiles, filesselectable,
				directoriesselectable, title, tcolor, true);

	}

	private static void launch(SMFragment SMFragment, int resultfs,
			String dir, boolean showFiles, boolean filesselectable,
			boolean directoriesselectable, String title, int tcolor,
			boolean usetcolor) {
		SMFragment.startActivityForResult(
				getLaunchIntent(SMFragment.getBaseContext(), dir, showFiles,
						filesselectable, directoriesselectable, title, tcolor,
						usetcolor), resultfs);

	}

	/**
	 * A null dir or title is left out, so the picker starts at "/" with a "Browse …" title.
	 * TITLECOLOR is written only when usetcolor is set; otherwise white applies.
	 */
	public static Intent getLaunchIntent(Context context, String dir,
			boolean showFiles, boolean filesselectable,
			boolean directoriesselectable, String title, int tcolor,
			boolean usetcolor) {
		Intent launcher = new Intent(context, FileBrowser.class);
		Bundle bundle = new Bundle();

		if (dir != null) bundle.putString("DIR", dir);
		bundle.putBoolean("SHOWFILES", showFiles);
		bundle.putBoolean("FILESSELECTABLE", filesselectable);
		bundle.putBoolean("DIRECTORIESSELECTABLE", directoriesselectable);
		if (title != null) bundle.putString("TITLE", title);
		if (usetcolor) bundle.putInt("TITLECOLOR", tcolor);
		launcher.putExtras(bundle);
		return launcher;
	}

}
