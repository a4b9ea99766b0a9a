/*
 * Hosts the text editor fragment and acts as the FileBrowserExecutor that the fragment passes to
 * PluginManager.parseIntent. Only getActivity and getFragmentInstance do work; every other
 * executor method throws a RuntimeException marked either Unexpected or Unimplemented, so any
 * plugin path that reaches them fails at runtime.
 */
package os.tools.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;

import os.tools.browser.Fileroot;
import os.tools.browser.FilerootException;
import os.tools.plugins.FileBrowserExecutor;
import os.tools.plugins.FileBrowserExecutor$onActivityResultListener;
import os.tools.scriptmanager.AuxFragmentActivity;

public class textEditor extends AuxFragmentActivity implements
		FileBrowserExecutor {

	/**
	 * The activity is its own executor, so it returns itself.
	 */
	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void readDirectory(Uri uri) {
		throw new RuntimeException("Unexpected");

	}

	@Override
	public void readDirectory(Fileroot file) {
		throw new RuntimeException("Unimplemented");
	}

	@Override
	public void setSortOrder(Fileroot.Sort how) {
		throw new RuntimeException("Unexpected");
	}

	@Override
	public Fileroot.Sort getShortOrder() {
		throw new RuntimeException("Unexpected");
	}

	@Override
	public void reload() {
		throw new RuntimeException("Unexpected");
	}

	@Override
	public void showDialog(Dialog dialog) {
		throw new RuntimeException("Unimplemented");
	}

	@Override
	public void close() {
		throw new RuntimeException("Unexpected");
	}

	@Override
	public void bookmarkCurrent() {
		throw new RuntimeException("Unexpected");
	}

	@Override
	public Fileroot getCurrentFile() {
		throw new RuntimeException("Unimplemented");
	}

	@Override
	public void showWaiting(Fileroot pwd) {
		throw new RuntimeException("Unexpected");
	}

	@Override
	public FilerootException getException() {
		throw new RuntimeException("Unexpected");
	}

	@Override
	public Fileroot[] getChildren() {
		throw new RuntimeException("Unexpected");
	}

	@Override
	public void startActivityForResult(Intent intent,
			FileBrowserExecutor$onActivityResultListener listener) {
		throw new RuntimeException("Unimplemented");
	}

	@Override
	public Bitmap getRootFolderIcon() {
		throw new RuntimeException("Unexpected");
	}

	@Override
	public String getProcesingDir() {
		throw new RuntimeException("Unexpected");
	}

	/**
	 * Each call creates a new fragment bound to this activity, which the fragment later passes as
	 * the executor when parsing its intent.
	 */
	@Override
	protected Fragment getFragmentInstance() {
		return new textEditor$textEditorFragment(this);
	}

}
