/*
 * Plugin callback that expandArgs passes to PluginManager.parseUri; when it runs, it posts a toast
 * task to the browser's activity so that the toast is shown on the UI thread.
 */
package os.tools.console;

import android.app.Activity;

import os.tools.browser.Fileroot;
import os.tools.plugins.FileBrowserExecutor;
import os.tools.plugins.PluginInterface$OnSubFileroot;

final class GUIFragmentControler$4 implements PluginInterface$OnSubFileroot {
	final FileBrowserExecutor browser;
	
	GUIFragmentControler$4(FileBrowserExecutor browser) {
		this.browser = browser;
	}
	
	/**
	 * @see os.tools.plugins.PluginInterface$OnSubFileroot#run(os.tools.browser.Fileroot)
	 */
	@Override
	public final void run(Fileroot fileroot) {
		final Activity activity=browser.getActivity();
		activity.runOnUiThread(new GUIFragmentControler$4$1(this,activity,fileroot));
	}
}
