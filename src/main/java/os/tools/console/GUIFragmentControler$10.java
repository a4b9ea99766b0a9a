/*
 * Turns the result of a picker activity into the reply for a script's smc_pick request. Picked
 * entries are read from EXTRA_STREAM or the intent data, converted to shell paths and joined one
 * per line. They are then handed to writeResponse_smc_, which writes each line as a RES: line
 * followed by the code.
 */
package os.tools.console;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.FileOutputStream;
import java.util.ArrayList;

import os.tools.main.SManagerApp;
import os.tools.manager.fileops.modifyFiles$Parent;
import os.tools.plugins.FileBrowserExecutor;
import os.tools.plugins.FileBrowserExecutor$onActivityResultListener;
import os.tools.scriptmanager.R;
import os.tools.utils.Misc$Environment;
import os.tools.utils.termProcess$GUIThreadDataControler;

final class GUIFragmentControler$10 implements FileBrowserExecutor$onActivityResultListener {
	final FileBrowserExecutor browser;
	final modifyFiles$Parent parent;
	final FileOutputStream stream;
	final termProcess$GUIThreadDataControler guiDataThread;
	
	GUIFragmentControler$10(FileBrowserExecutor browser,modifyFiles$Parent parent,FileOutputStream stream,termProcess$GUIThreadDataControler guiDataThread) {
		this.browser = browser;
		this.parent=parent;
		this.stream = stream;
		this.guiDataThread = guiDataThread;
	}
	
	/**
	 * @see os.tools.plugins.FileBrowserExecutor$onActivityResultListener#onActivityResult(int, android.content.Intent)
	 */
	@Override
	public final void onActivityResult(int resultCode,Intent data) {
		String retact=null,error=null;
		if(resultCode == Activity.RESULT_OK) {
			String action=data.getAction();
			// Only a multi-send or directory-pick action, or any intent carrying data, counts as a
			// selection; anything else, including a cancelled picker, leaves retact null.
			if(action != null && (
					action.equals(Intent.ACTION_SEND_MULTIPLE)
					||
					action.equals("org.openintents.action.PICK_DIRECTORY")
					)
				|| data.getData() != null) {
				retact="";
				if(action == null || action.equals("org.openintents.action.PICK_DIRECTORY") || action.equals(Intent.ACTION_SEND)) {//1 data
					Uri u=data.getParcelableExtra(Intent.EXTRA_STREAM);
					if(u == null)
						u=data.getData();
					if(u !=null)
						retact=Misc$Environment.convertExternalStorageToShell(u.getPath());
				} else if(action.equals(Intent.ACTION_SEND_MULTIPLE)) {//Multiple data
					ArrayList<Uri> arr=data.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
					// Each path has its backslashes doubled and its newlines written as
					// backslash-n, so one path can't split into two reply lines; for example a\b
					// becomes a\\b.
					for(Uri u:arr)
						if(u!=null)
							retact+=Misc$Environment.convertExternalStorageToShell(u.getPath()).replace("\\","\\\\").replace("\n", "\\n")+"\n";
					retact=retact.trim();
				}
			}
		}
		// When nothing was picked, the nothingselected text becomes the error, so
		// writeResponse_smc_ reports code 1 instead of the 0 passed below.
		if(retact == null || retact.length() == 0)
			error=SManagerApp.getContext().getString(R.string.nothingselected);
		GUIFragmentControler.writeResponse_smc_(browser.getActivity(),parent,0,error,retact,stream,guiDataThread);
	}
}
