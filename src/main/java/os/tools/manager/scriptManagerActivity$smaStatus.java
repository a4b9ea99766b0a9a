/*
 * Holds per-activity state for a scriptManagerActivity on top of the browser's fbaiStatus:
 * selected files, a file modifier, input box text, a URL to save, opened directories, a plugin
 * dialog and a plugin result listener. Only the owning activity and the interface passed to super
 * are set here; the rest are package-private and start null.
 */
package os.tools.manager;

import android.app.Dialog;

import java.net.URL;
import java.util.ArrayList;

import os.tools.browser.FileBrowserActivityInterface;
import os.tools.browser.FileBrowserActivityInterface$fbaiStatus;
import os.tools.manager.fileops.modifyFiles;
import os.tools.plugins.FileBrowserExecutor$onActivityResultListener;

class scriptManagerActivity$smaStatus extends FileBrowserActivityInterface$fbaiStatus {

	scriptManagerActivity commingActivity;
	ArrayList selectedFiles;
	modifyFiles filesModifier;
	final scriptManagerActivity activity;
	String inputBoxText = null;
	URL UrlToSave = null;
	ArrayList openedPWD = null;
	scriptManagerActivity$thisStatus status = null;

	public scriptManagerActivity$smaStatus(scriptManagerActivity activity,
			FileBrowserActivityInterface fbai) {
		super(fbai);
		this.activity = activity;
	}

	Dialog dialogPlugin = null;

	FileBrowserExecutor$onActivityResultListener pluginOnActivityResultListener = null;

	
	
}
