/*
 * Worker thread for smc_mkdir: each argument after the command name is the uri of a directory to
 * create. The uris are taken literally, because expandArgs is called without glob expansion.
 * Creation is tried for every entry even after one fails, and the encoded paths that failed are
 * collected into one error text. The reply goes out through writeResponse_smc_, with code 0 on
 * success or 1 once any error text is set.
 */
package os.tools.console;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import os.tools.browser.Fileroot;
import os.tools.browser.FilerootException;
import os.tools.manager.fileops.modifyFiles$Parent;
import os.tools.plugins.FileBrowserExecutor;
import os.tools.plugins.PluginInterface$MalformedUri;
import os.tools.utils.termProcess$GUIThreadDataControler;

final class GUIFragmentControler$9 extends Thread {
	final ArrayList args;
	final modifyFiles$Parent parent;
	final FileOutputStream stream;
	final termProcess$GUIThreadDataControler guiDataThread;
	
	GUIFragmentControler$9(ArrayList args,modifyFiles$Parent parent,FileOutputStream stream,termProcess$GUIThreadDataControler guiDataThread) {
		this.args = args;
		this.parent=parent;
		this.stream = stream;
		this.guiDataThread = guiDataThread;
	}
	
	@Override
	public final void run() {
		String errorMessage=null;
		// The code starts at 0 because success is the default here; every error path sets -2 next
		// to its message.
		int retCode=0;
		if(this.args.size() < 2)
			errorMessage="Too few Arguments";
		FileBrowserExecutor browser=this.parent.getCurrentExecutor();
		if(errorMessage == null) {
			try {
				ArrayList list=GUIFragmentControler.expandArgs(browser,this.args,1,this.args.size(),false);
				String errMKDIR="";//paths that could not be created
				for(Object _data:list) {
					Fileroot data=(Fileroot)_data;
					try {
						data.mkdir();
					} catch(IOException e) {
						e.printStackTrace();
						errMKDIR+=" "+data.getEncodedPath();
					}
				}
				if(errMKDIR.length() != 0) {
					// For example, failing on /a and /b gives "Unable create /a /b", as each path
					// was appended with a leading space.
					errorMessage="Unable create"+errMKDIR;
					retCode=-2;
				}
			} catch(PluginInterface$MalformedUri e) {
				errorMessage=e.getMessage();
				if(errorMessage == null || errorMessage.length() <= 0)
					errorMessage="MalformedUri";
				retCode=-2;
			} catch(IOException e) {
				e.printStackTrace();
				errorMessage=e.getMessage();
				if(errorMessage == null || errorMessage.length() <= 0)
					errorMessage="IOException";
				retCode=-2;
			} catch(FilerootException e) {
				e.printStackTrace();
				errorMessage=e.getMessage();
				if(!(errorMessage != null && errorMessage.length() > 0))
					errorMessage="FilerootException";
				retCode=-2;
			}
		} else
			retCode=-2;
		GUIFragmentControler.writeResponse_smc_(browser.getActivity(),parent,retCode,errorMessage,this.stream,this.guiDataThread);
	}
}
