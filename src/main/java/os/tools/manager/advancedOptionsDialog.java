/*
 * Builds the advanced-options menu shown from an SMFragment and carries out each choice. The
 * constructor checks the mount mode of /system, whether the widgets package is installed and
 * whether another edition's package is present, then fills in the item labels. onClick compares
 * the chosen label against those same strings. The add-ons entry opens a second list whose clicks
 * go to manageAddonsListener, which calls back into launcInstallUninstall using the plugin list
 * built here.
 */
package os.tools.manager;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.ArrayList;

import os.tools.batch.batchListActivity;
import os.tools.filterscript.configScriptDB;
import os.tools.main.SMFragment;
import os.tools.plugins.DummyPlugin;
import os.tools.plugins.PluginFilerootBase;
import os.tools.plugins.PluginInterface;
import os.tools.plugins.PluginManager;
import os.tools.scheduler.schedulerActivity;
import os.tools.scriptmanager.R;
import os.tools.utils.SystemTools;
import os.tools.utils.floatingDialog;

public class advancedOptionsDialog
    extends floatingDialog
    implements DialogInterface.OnClickListener
{
 SMFragment mActivity;
 static public final int RQ_ACTIVITY_PREFERENCES = 3;
 private String[] items;
 boolean widgetsInstalled;
 String remount;
 public advancedOptionsDialog(SMFragment a)
 {
  super(a.getBaseContext());

  mActivity = a;
  // A database-migration entry is added, making six items, only when getOtherPackageProAds finds
  // something.
  boolean haveOtherPackage = scriptManagerActivity.getOtherPackageProAds(mActivity.getBaseContext()) != null;
  widgetsInstalled = scriptManagerActivity.isInstalled(mActivity.getBaseContext(), "os.tools.smwidgets");
  items = new String[haveOtherPackage ? 6 : 5];

  // The mount mode is read once, here. Both the remount label and the later remount call use this
  // value, so the menu does not follow mount changes made while it is open.
  systemMountModeRW = SystemTools.isMountedRW("/system");
  // The label names the mode to switch to: a read-write /system shows "ro", otherwise "rw".
  remount = mActivity.getString(R.string.remountsystem, systemMountModeRW ? "ro" : "rw");
  otherPackageMigration = mActivity.getString(R.string.migrateDB, scriptManagerActivity.getOtherPackageNemonic(mActivity.getBaseContext()));

  items[0] = mActivity.getString(R.string.configuration);
  items[1] = mActivity.getString(R.string.viewlogs);
  items[2] = mActivity.getString(R.string.scheduler);
  items[3] = remount;
  if (haveOtherPackage)
   items[4] = otherPackageMigration;
  // Manage add-ons always takes the last slot: index 5 with the migration entry, 4 without it.
  items[haveOtherPackage ? 5 : 4] = mActivity.getString(R.string.manageaddons);
  setItemsLarge(items, this);
 }

 boolean systemMountModeRW;

 private String otherPackageMigration;

 @Override
 public void onClick(DialogInterface dialog, int which)
 {
  // Choices are matched by label rather than by position, because the migration entry shifts the
  // index of the add-ons item.
  if (which < items.length)
  {
   {
    if (items[which].equals(mActivity.getString(R.string.configuration)))
    {
     mActivity.startActivityForResult(new Intent(mActivity.getBaseContext(), Preferences.class), RQ_ACTIVITY_PREFERENCES);
    }
    else if (items[which].equals(mActivity.getString(R.string.viewlogs)))
    {
     batchListActivity.selectLog(mActivity.getBaseContext());
    }
    else if (items[which].equals(mActivity.getString(R.string.scheduler)))
    {
     schedulerActivity.launch(mActivity.getBaseContext());
    }
    else if (items[which].equals(otherPackageMigration))
    {
     configScriptDB.migrateDB(mActivity.getActivity());
    }
    else if (items[which].equals(mActivity.getString(R.string.manageaddons)))
    {
     manageAddons();
    }
    else if (items[which].equals(remount))
    {
     // Remounting is offered only when browsing as root is enabled; otherwise the user is sent to
     // the preferences screen to turn it on.
     if (Preferences.getBrowseAsRoot())
     {
      new floatingDialog(mActivity.getBaseContext(), R.string.remount, remount + "?")
      {
       @Override
       protected void action()
       {
        // This runs on confirmation. A false result is reported with the command name and the mode
        // flag that was passed.
        if (!SystemTools.remountSystem("/system", systemMountModeRW))
        {
         failedCmd(mActivity.getBaseContext(),SystemTools.REMOUNT_SYSTEM + "(" + systemMountModeRW + ")");
        }
       }
      }.show();
     }
     else
     {
      Toast.makeText(mActivity.getBaseContext(), R.string.browseasrootrequired, Toast.LENGTH_SHORT).show();
      mActivity.startActivityForResult(new Intent(mActivity.getBaseContext(), Preferences.class), RQ_ACTIVITY_PREFERENCES);
     }
    }
   }
  }
 }

 final void launcInstallUninstall(boolean uninstall, String packageName)
 {
  // Uninstalling sends ACTION_DELETE with a package: URI, and FLAG_ACTIVITY_NEW_TASK starts the
  // uninstaller in its own task; installing opens the market page for the package instead.
  if (uninstall)
  {
   Uri packageURI = Uri.parse("package:" + packageName);
   Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
   uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
   mActivity.startActivity(uninstallIntent);
  }
  else
  {
   SystemTools.launchMarket(mActivity.getBaseContext(), packageName);
  }
 }

 private void manageAddons()
 {
  ArrayList<PluginInterface> ld = PluginManager.getPlugins();
  ArrayList<PluginInterface> inst = new ArrayList<PluginInterface>();
  for (PluginInterface pi: ld)
  {
   // Fileroot plugins are left out, so inst holds only the entries that can be installed or
   // uninstalled from this list.
   if ( !(pi instanceof PluginFilerootBase))
    inst.add(pi);
  }
  {
   String[] addons = new String[inst.size() + 1];
   int idx = 0;
   // Slot 0 toggles the widgets package. Plugin entries follow from slot 1 in inst order, and
   // manageAddonsListener relies on this when it subtracts one from the clicked position.
   addons[idx++] = mActivity.getString(widgetsInstalled ? R.string.uninstallsmwidgets : R.string.installsmwidgets);
   for (PluginInterface pi: inst)
   {
    // A DummyPlugin shows its own description; any other plugin gets an uninstall label that wraps
    // its description.
    addons[idx++] = pi instanceof DummyPlugin ? pi.getSortDescription(mActivity.getBaseContext()) : mActivity.getString(R.string.uninstall_p,
      pi.getSortDescription(mActivity.getBaseContext()));
   }

   floatingDialog adb = new floatingDialog(mActivity.getBaseContext());
   adb.setTitle(R.string.manageaddons);
   adb.setNegativeButton(android.R.string.cancel, null);
   adb.setItems(addons, new manageAddonsListener(this, inst));
   adb.show();
  }
 }
}
