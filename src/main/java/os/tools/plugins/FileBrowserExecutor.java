/*
 * Operations a file browser host offers to plugins: navigating by Fileroot or Uri, reloading, and
 * showing dialogs or a waiting state. It also exposes the current directory, its children, the
 * sort order, the last exception and the host Activity. startActivityForResult hands results to a
 * listener instead of a request-code callback.
 */
package os.tools.plugins;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import os.tools.browser.Fileroot;
import os.tools.browser.FilerootException;

public interface FileBrowserExecutor {
	public void bookmarkCurrent();
	public void readDirectory(Fileroot f);
	public void showWaiting(Fileroot f);
	public void showDialog(Dialog d);
	public Fileroot getCurrentFile();
	public Activity getActivity();
	public void close(); 
	public void setSortOrder(Fileroot.Sort sort);
	public FilerootException getException();
	public Fileroot.Sort getShortOrder();
	public Fileroot[] getChildren();
	public void readDirectory(Uri f);
	public void reload();
	public void startActivityForResult(Intent intent,FileBrowserExecutor$onActivityResultListener resultListener);
	public Bitmap getRootFolderIcon();
	public String getProcesingDir();
	
}
