package os.tools.manager.fileops;

import os.tools.browser.Fileroot;
import os.tools.main.SMFragment;
import os.tools.plugins.FileBrowserExecutor;

/**
 * Host of a modifyFiles: shows its progress and remount dialogs (DLG_PROGRESS calls
 * modifyFiles.start from onPrepareDialog) and refreshes the folders it changed.
 */
public interface modifyFiles$Parent {
	public SMFragment getSMFragment();
	public void showDialogProgress();
	public void showDialogRO();
	public void removeDialogProgress();
	public modifyFiles getModifyFiles();
	public void readDirectory(Fileroot dir, FileBrowserExecutor requester);
	public FileBrowserExecutor getCurrentExecutor();
	public void notifyUpdatedFile(Fileroot f);
	public void setProgressValue(int value);
	public void runOnUiThread(Runnable r);
}
