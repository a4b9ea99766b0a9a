/*
 * Callback taking a Fileroot, passed into PluginInterface.parseIntent.
 */
package os.tools.plugins;

import os.tools.browser.Fileroot;

public interface PluginInterface$OnSubFileroot {
	public void run(Fileroot f);
}
