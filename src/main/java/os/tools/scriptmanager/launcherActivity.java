package os.tools.scriptmanager;

import android.app.Activity;
import android.content.DialogInterface;

import os.tools.main.SManagerApp;
import os.tools.main.launcherActivityReal;
import os.tools.utils.Misc;
import os.tools.utils.SystemTools;
import os.tools.utils.floatingDialog;

/**
 * The application's launcher: the three pages of launcherActivityReal.
 */
public class launcherActivity extends launcherActivityReal {

	/**
	 * Boot scripts of an app installed on the SD card need the helper application, which starts
	 * them once the card is mounted: it is activated when installed, otherwise its market page
	 * is offered.
	 */
	public static void checkExternalInstall(final Activity activity) {
		if (Misc.isInstalled(activity, SManagerApp.SMEXTERNALSD_APP_PKG)) {
			SManagerApp.activateSMEXTERNAL(activity);
			return;
		}
		floatingDialog dialog=new floatingDialog(activity);
		dialog.setTitle(R.string.sdexternal_title);
		dialog.setMessage(activity.getString(R.string.sdexternal_needed, SManagerApp.SMEXTERNALSD_APP_PKG));
		dialog.setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				SystemTools.launchMarket(activity, SManagerApp.SMEXTERNALSD_APP_PKG);
			}
		});
		dialog.setNegativeButton(R.string.cancel, null);
		dialog.show();
	}
}
