/*
 * Worker thread for smc_cp: the last argument is the destination uri, and every earlier argument
 * is a source uri or glob. It validates the destination, expands the sources through expandArgs,
 * sets up the shared modifyFiles operation as a copy and shows it. It then writes one reply
 * through writeResponse_smc_, where any error text found along the way replaces the code with 1.
 */
package os.tools.console;

import android.net.Uri;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import os.tools.browser.Fileroot;
import os.tools.browser.FilerootException;
import os.tools.manager.fileops.modifyFiles;
import os.tools.manager.fileops.modifyFiles$Parent;
import os.tools.plugins.FileBrowserExecutor;
import os.tools.plugins.PluginInterface$MalformedUri;
import os.tools.plugins.PluginManager;
import os.tools.utils.termProcess$GUIThreadDataControler;

final class GUIFragmentControler$6 extends Thread {
	final ArrayList args;
	final modifyFiles$Parent parent;
	final modifyFiles files;
	final ArrayList options;
	final FileOutputStream stream;
	final termProcess$GUIThreadDataControler guiDataThread;
	
	GUIFragmentControler$6(ArrayList args,modifyFiles$Parent parent,modifyFiles files,ArrayList options,FileOutputStream stream,termProcess$GUIThreadDataControler guiDataThread) {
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
		if(this.args.size() < 3)
			errorMessage="Too few Arguments";
		FileBrowserExecutor browser=this.parent.getCurrentExecutor();
		if(errorMessage == null) {
			try {
				Uri uri=Uri.parse((String)this.args.get(this.args.size() - 1));
				GUIFragmentControler.checkUri(uri);
				Fileroot dst=PluginManager.parseUri(browser,uri,null);
				if(!(
					this.args.size() > 3
					||
					((String)this.args.get(this.args.size() - 1)).endsWith("/")
				) || dst.isDirectory()) {
					ArrayList list=GUIFragmentControler.expandArgs(browser,this.args,1,this.args.size()-1,true);
					// A glob can expand one source into several files, so the directory check is
					// repeated on the expanded list.
					if(list.size() > 1 && !dst.isDirectory())
						errorMessage="Destination is not a directory";
					if(errorMessage == null && list.size() <= 0)
						errorMessage="No match origin files";
					if(errorMessage == null) {
						files.setCopy(list,dst);
						// Both -r and -a turn on recursion.
						files.setRecursive(this.options.contains("-r") || this.options.contains("-a"));
						files.show();
						retCode=files.getRetCode();
					}
				} else
					errorMessage="Destination is not a directory";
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
		}
		GUIFragmentControler.writeResponse_smc_(browser.getActivity(),this.parent,retCode,errorMessage,this.stream,this.guiDataThread);
	}
}
