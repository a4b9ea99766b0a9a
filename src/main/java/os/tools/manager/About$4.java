/*
 * Dialog button listener that, when clicked, passes the context captured at construction to
 * launcherActivityReal.installLicenseFile to install a license file.
 */
package os.tools.manager;

import android.content.Context;
import android.content.DialogInterface;

import os.tools.main.launcherActivityReal;

final class About$4 implements DialogInterface.OnClickListener {
		final Context context;

		About$4(Context context) {
			this.context = context;

		}

		@Override
		public final void onClick(DialogInterface dialog, int which) {
			launcherActivityReal.installLicenseFile(context);

		}
	}
