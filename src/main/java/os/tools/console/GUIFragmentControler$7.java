/*
 * Worker thread for smc_mv, following the same steps as the copy thread. The last argument is the
 * destination uri, and earlier arguments are source uris or globs expanded by expandArgs. The
 * shared modifyFiles operation is set up as a move and shown, and options are not read. The reply
 * goes out through writeResponse_smc_, where any error text forces the code to 1; otherwise the
 * code comes from getRetCode.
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

final class GUIFragmentControler$7 extends Thread {
	final ArrayList args;
	final modifyFiles$Parent parent;
	final modifyFiles files;
	final FileOutputStream stream;
	final termProcess$GUIThreadDataControler guiDataThread;
	
	GUIFragmentControler$7(ArrayList args,modifyFiles$Parent parent,modifyFiles files,FileOutputStream stream,termProcess$GUIThreadDataControler guiDataThread) {
		this.args = args;
		this.parent = parent;
		this.files = files;
		this.stream = stream;
		this.guiDataThread = guiDataThread;
	}
	
	@Override
	public final void run() {
		String errorMessage=null;
		// The code stays -2 only when no move ran, and each such path also sets an error text, so
		// the script sees 1.
		int retCode=-2;
		if(this.args.size() < 3)
			errorMessage="Too few Arguments";
		FileBrowserExecutor browser=this.parent.getCurrentExecutor();
		if(errorMessage == null) {
			try {
				Uri uri=Uri.parse((String)this.args.get(this.args.size() - 1));
				GUIFragmentControler.checkUri(uri);
				Fileroot dst=PluginManager.parseUri(browser,uri,null);
				// Several sources, or a trailing slash on the destination, require the destination
				// to be a directory; a single source moved to a name without a trailing slash
				// skips that check.
				if(!(
					this.args.size() > 3
					||
					((String)this.args.get(this.args.size() - 1)).endsWith("/")
				) || dst.isDirectory()) {
					// The sources are arguments 1 through size-2; the last argument is kept out as
					// the destination.
					ArrayList list=GUIFragmentControler.expandArgs(browser,this.args,1,this.args.size()-1,true);
					if(list.size() > 1 && !dst.isDirectory())
						errorMessage="Destination is not a directory";
					if(errorMessage == null && list.size() <= 0)
						errorMessage="No match origin files";
					if(errorMessage == null) {
						files.setMove(list,dst);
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
