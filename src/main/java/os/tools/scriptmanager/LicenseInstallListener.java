/*
 * Dialog button handler that writes the given license text to license.dat in the app's files
 * directory, replacing any earlier file. It then kills the process, so LicenseManager, which
 * caches its check per process, reads the file again on the next start. A failed write only shows
 * a toast.
 */
package os.tools.scriptmanager;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Process;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

final class LicenseInstallListener implements DialogInterface.OnClickListener {
	final Activity activity;
	final String tmp;
	LicenseInstallListener(Activity activity,String tmp){
		this.activity=activity;
		this.tmp=tmp;
	}
	@Override
	public final void onClick(DialogInterface dialog,int which){
		try{
			File f= new File(activity.getFilesDir(),"license.dat");
			BufferedWriter bw=new BufferedWriter(new FileWriter(f));
			bw.write(tmp);
			bw.close();
			Process.killProcess(Process.myPid());
		}catch (IOException e){
			Toast.makeText(activity, "Unable install file",Toast.LENGTH_SHORT).show();
		}
	}
}
