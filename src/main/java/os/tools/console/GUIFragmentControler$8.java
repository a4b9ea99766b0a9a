/*
 * Worker thread for smc_rm: every argument after the command name is a uri or glob to delete,
 * expanded through expandArgs. The shared modifyFiles operation is then set up as a delete and
 * shown. Only the -r option is read, to make the delete recursive. The reply goes out through
 * writeResponse_smc_, with the code from getRetCode, or 1 when an error text was set.
 */
package os.tools.console;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import os.tools.browser.FilerootException;
import os.tools.fileroottypes.FilerootFile;
import os.tools.manager.fileops.modifyFiles;
import os.tools.manager.fileops.modifyFiles$Parent;
import os.tools.plugins.FileBrowserExecutor;
import os.tools.plugins.PluginInterface$MalformedUri;
import os.tools.utils.termProcess$GUIThreadDataControler;

final class GUIFragmentControler$8 extends Thread {
	final ArrayList args;
	final modifyFiles$Parent parent;
	final modifyFiles files;
	final ArrayList options;
	final FileOutputStream stream;
	final termProcess$GUIThreadDataControler guiDataThread;
	
	GUIFragmentControler$8(ArrayList args,modifyFiles$Parent parent,modifyFiles files,ArrayList options,FileOutputStream stream,termProcess$GUIThreadDataControler guiDataThread) {
		this.args=args;
		this.parent=parent;
		this.files=files;
		this.options=options;
		this.stream=stream;
		this.guiDataThread=guiDataThread;
	}
	
	@Override
	public final void run() {
		String errorMessage=null;
		int retCode=-2;
		if(this.args.size() < 2)
			errorMessage="Too few Arguments";
		// The executor is fetched even when arguments are missing, because the reply uses its
		// activity as context.
		FileBrowserExecutor browser=this.parent.getCurrentExecutor();
		if(errorMessage == null)
			try {
				ArrayList list=GUIFragmentControler.expandArgs(browser,args,1,args.size(),true);
				// A glob that matches nothing yields an empty list and is reported as an error
				// rather than as a silent success.
				if(list.size() <= 0)
					errorMessage="No match origin files";
				if(errorMessage == null) {
					files.setDelete(list,new FilerootFile("/"),true);
					files.setRecursive(options.contains("-r"));
					files.show();
					retCode=files.getRetCode();
				}
			} catch(PluginInterface$MalformedUri e) {
				errorMessage=e.getMessage();
				if(errorMessage == null || errorMessage.length() <= 0)
					errorMessage="MalformedUri";
			} catch(IOException e) {
				e.printStackTrace();
				errorMessage=e.getMessage();
				if(errorMessage == null || errorMessage.length() <= 0)
					errorMessage="IOException";
			} catch(FilerootException e) {
				e.printStackTrace();
				errorMessage=e.getMessage();
				if(!(errorMessage != null && errorMessage.length() > 0))
					errorMessage="FilerootException";
			}
		GUIFragmentControler.writeResponse_smc_(browser.getActivity(),this.parent,retCode,errorMessage,this.stream,this.guiDataThread);
	}
}
