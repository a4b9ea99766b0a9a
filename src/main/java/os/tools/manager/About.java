package os.tools.manager;

import android.content.Context;
import android.content.pm.PackageManager;

import os.tools.scriptmanager.LicenseManager;
import os.tools.scriptmanager.R;
import os.tools.utils.floatingDialog;

/**
 * The about dialog: application name and version, and the licence state with a button to
 * uninstall the installed licence or to install a licence file.
 */
public class About {

	public static void show(Context context) {
		String version;
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version = "?";
		}
		floatingDialog dialog = new floatingDialog(context);
		dialog.setTitle(R.string.zt_app_name);
		String message = context.getString(R.string.about_version, version) + "\n\n";
		if (LicenseManager.isLicensed(context)) {
			message += context.getString(R.string.about_licensedto, LicenseManager.getCustomerEmail());
			dialog.setNeutralButton(R.string.uninstalllicense, new About$3(context));
		} else {
			message += context.getString(R.string.about_unlicensed);
			dialog.setNeutralButton(R.string.installlicense, new About$4(context));
		}
		dialog.setMessage(message);
		dialog.setPositiveButton(R.string.ok, null);
		dialog.show();
	}
}
