/*
 * Handles clicks in the add-on list built by advancedOptionsDialog.manageAddons. Position 0
 * installs or uninstalls the widgets package. Position n acts on plugin n-1, uninstalling it
 * unless it is a DummyPlugin, in which case it is installed instead.
 */
package os.tools.manager;

import android.content.DialogInterface;

import java.util.ArrayList;

import os.tools.plugins.DummyPlugin;
import os.tools.plugins.PluginInterface;

class manageAddonsListener
    implements DialogInterface.OnClickListener
{
 final advancedOptionsDialog owner;
 final ArrayList plugins;
 manageAddonsListener(advancedOptionsDialog owner, ArrayList plugins)
 {
  this.owner = owner;
  this.plugins = plugins;
 }

 public void onClick(DialogInterface dialog, int which)
 {
  if (which == 0)
  {
   owner.launcInstallUninstall(owner.widgetsInstalled, "os.tools.smwidgets");
  }
  else
  {
   PluginInterface p = (PluginInterface) plugins.get(which - 1);
   owner.launcInstallUninstall( !(p instanceof DummyPlugin), p.getPackageName());
  }
 }
}
