/*
 * Dialog button handler that deletes license.dat from the app's files directory through
 * FilerootFile. On success it kills the process, so LicenseManager checks again on the next start;
 * when delete returns false, it shows a toast and the process keeps running.
 */
package os.tools.scriptmanager;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Process;
import android.widget.Toast;

import os.tools.fileroottypes.FilerootFile;

final class LicenseUninstallListener implements DialogInterface.OnClickListener {
	final Context context;
	LicenseUninstallListener(Context context){
		this.context=context;
	}
	@Override
	public final void onClick(DialogInterface dialog,int which){
		FilerootFile f= new FilerootFile(context.getFilesDir()+"/license.dat");
		if (!f.delete()){
			Toast.makeText(context, "Unable uninstall file",Toast.LENGTH_SHORT).show();
		}else Process.killProcess(Process.myPid());
	}
}
