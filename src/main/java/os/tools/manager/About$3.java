/*
 * Dialog button listener that, when clicked, has LicenseManager uninstall the license using the
 * context captured at construction.
 */
package os.tools.manager;

import android.content.Context;
import android.content.DialogInterface;

import os.tools.scriptmanager.LicenseManager;

final class About$3 implements DialogInterface.OnClickListener {
		final Context context;

		About$3(Context context) {
			this.context = context;

		}

		@Override
		public final void onClick(DialogInterface dialog, int which) {
			LicenseManager.uninstallLicense(context);

		}
	}
