/*
 * UI-thread task that shows a long toast built from the opening string resource and the encoded
 * path of a file a plugin is opening.
 */
package os.tools.console;

import android.app.Activity;
import android.widget.Toast;

import os.tools.browser.Fileroot;
import os.tools.main.SMFragment;
import os.tools.scriptmanager.R;

class GUIFragmentControler$4$1 implements Runnable {
	GUIFragmentControler$4$1(GUIFragmentControler$4 listener, Activity activity, Fileroot fileroot) {
		file = fileroot;
		this.activity = activity;
	}

	@Override
	public void run() {
		SMFragment.Toast.makeText(activity,activity.getString(R.string.opening,file.getEncodedPath()),Toast.LENGTH_LONG).show();
	}

	private Fileroot file;
	final Activity activity;
}
