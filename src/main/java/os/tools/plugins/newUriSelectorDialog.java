/*
 * Dialog for choosing where to browse. It lists saved connections from PluginManager in sorted
 * order, followed by storage and system folders that are not already listed. It reports the choice
 * through onUriSelected, together with the state of an open-in-new-tab checkbox. Buttons can add a
 * connection, bookmark the current folder or jump to the base directory. A long press on an entry
 * offers delete, edit or open, and deleting rebuilds the dialog to refresh the list. Subclasses
 * implement onUriSelected and may narrow the list through filterUris.
 */
package os.tools.plugins;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import os.tools.fileroottypes.FilerootFile;
import os.tools.main.SManagerApp;
import os.tools.manager.Preferences;
import os.tools.scriptmanager.R;
import os.tools.utils.Misc$Environment;
import os.tools.utils.floatingDialog;

public abstract class newUriSelectorDialog extends floatingDialog
{
	final FileBrowserExecutor mBrowser;
	CheckBox newBrowse;
	final boolean allowAdd;
	final boolean allowNewBrowse;
	
	public newUriSelectorDialog(FileBrowserExecutor browser)
	{
		this(browser,true,true);
	}

	public newUriSelectorDialog(FileBrowserExecutor browser, boolean allowAdd, boolean allowNewBrowse)
	{
		super(browser.getActivity());
		
		mBrowser = browser;
		final Activity app = mBrowser.getActivity();
		
			ArrayList<PluginManager$connectionInfo> al = PluginManager.getUris(app);
			
			// Sorting happens before addSystemDirs, so the extra folders stay after all
			// connections, in the order they were added.
			Collections.sort(al);
			
			addSystemDirs(al);
			
			newBrowse = new CheckBox(app);
			newBrowse.setText(R.string.openinnewtab);
			// The checkbox is measured so the dialog is at least as wide as its label.
			newBrowse.measure(0, 0);
			setMinimumWidth(newBrowse.getMeasuredWidth());
			if(allowNewBrowse) setView(newBrowse);
			setViewWeight(0);
			// The box is ticked only when the option is allowed and the saved preference is on;
			// toggling it writes the preference back.
			newBrowse.setChecked(allowNewBrowse && Preferences.getBookmarksOnNewBrowse(app));
			this.allowAdd = allowAdd;
			this.allowNewBrowse = allowNewBrowse;
			
			newBrowse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
				{
					Preferences.setBookmarksOnNewBrowse(app, isChecked);
				}
			});
			
			
			UrisAdapter adapter = new UrisAdapter(app,al) 
			{
				@Override
				public void onClick(PluginManager$connectionInfo el) 
				{
					newUriSelectorDialog.this.onUriSelected(el.uri, newBrowse.isChecked());
					newUriSelectorDialog.this.dismiss();
				}

				@Override
				public boolean onLongClick(final PluginManager$connectionInfo el) 
				{
					return longClickItem(el);
				}
			};
			
			adapter = filterUris(adapter);
			// The list is attached only when the adapter, after filterUris, has entries.
			if(adapter.getCount() > 0) setAdapter(adapter,  null);
			
			DialogInterface.OnClickListener o = new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					switch(which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							addConnection();
							break;
						}
						case DialogInterface.BUTTON_NEUTRAL:
						{
							mBrowser.bookmarkCurrent();
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						{
							// HOME opens the configured base directory as a file URI and honours
							// the checkbox.
							newUriSelectorDialog.this.onUriSelected(Uri.parse("file://" + Preferences.getBaseDir(app)), newUriSelectorDialog.this.newBrowse.isChecked());
							break;
						}
					}
				}
			};
			
			if(allowAdd)
			{
				setPositiveButton(R.string.addconnection, o);
				setNeutralButton(R.string.addthisfolder, o);	
			}
			
			setNegativeButton("HOME", o);
	}

    private boolean containsUri(Uri uri, ArrayList<PluginManager$connectionInfo> al)
    {
        // Entries are compared by their string forms, so paths must be normalised the same way,
        // with a trailing slash, to count as equal.
        for(PluginManager$connectionInfo ci : al)
            if(ci.uri.toString().equals(uri.toString()))
                return true;
        return false;
    }

	@TargetApi(Build.VERSION_CODES.FROYO)
	private void addSystemDirs(ArrayList<PluginManager$connectionInfo> al) 
	{
		if(System.getenv("SECONDARY_STORAGE") != null)
		{
			Uri uri = Uri.parse("file://" + System.getenv("SECONDARY_STORAGE"));
			
			if(!uri.toString().endsWith("/")) uri = Uri.parse(uri.toString() + "/");

            if(!containsUri(uri,al))
			    al.add(new PluginManager$connectionInfo("Sec. Storage", uri, FilerootFile.getBitmap()));
		}
		
		{		
			// This is the parent of the files directory; it is listed only if it exists.
			String[] directories = new String[] {SManagerApp.getContext().getFilesDir().getParent()};
			String[] directoriesDesc = new String[] {"DATA home"};
	
			for(int i = 0 ; i < directories.length; ++i)
			{
				File aux = new File(directories[i]);
				if(aux.exists())
				{	
					Uri uri = Uri.fromFile(new File(Misc$Environment.convertExternalStorageToShell(aux.getAbsolutePath())));
					
					if(!uri.toString().endsWith("/")) uri = Uri.parse(uri.toString() + "/");

                    if(!containsUri(uri,al))
					    al.add(new PluginManager$connectionInfo(directoriesDesc[i], uri, FilerootFile.getBitmap()));
				}
			}
			
			// directories and directoriesDesc are parallel arrays; a length mismatch throws, but
			// only after the loop has used them.
			if(directories.length != directoriesDesc.length) throw new RuntimeException("Bad implementation");
		}
		
		// Public media folders need API level 8. Each existing one is converted to its shell path
		// and labelled with its directory name string. It is added unless already present.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
		{
			 String[] systemDirs = {
					 Environment.DIRECTORY_ALARMS,
					 Environment.DIRECTORY_DCIM,
					 Environment.DIRECTORY_DOWNLOADS,
					 Environment.DIRECTORY_MOVIES,
					 Environment.DIRECTORY_MUSIC,
					 Environment.DIRECTORY_NOTIFICATIONS,
					 Environment.DIRECTORY_PICTURES,
					 Environment.DIRECTORY_PODCASTS,
					 Environment.DIRECTORY_RINGTONES 
			    };
				
				for(int i = 0 ; i < systemDirs.length; ++i)
				{
					File aux = Environment.getExternalStoragePublicDirectory(systemDirs[i]);
					if(aux.exists())
					{	
						Uri uri = Uri.fromFile(new File(Misc$Environment.convertExternalStorageToShell(aux.getAbsolutePath())));
						
						if(!uri.toString().endsWith("/")) uri = Uri.parse(uri.toString() + "/");

                        if(!containsUri(uri,al))
	 					    al.add(new PluginManager$connectionInfo(systemDirs[i], uri, FilerootFile.getBitmap()));
					}
				}
		}		
	}

	/**
	 * A hook for subclasses to replace or narrow the list; the default keeps every entry.
	 */
	protected UrisAdapter filterUris(UrisAdapter adapter)
	{
		return adapter;
	}

	public abstract void onUriSelected(Uri uri, boolean newTab);
	
	/**
	 * Replaces this dialog with a fresh one that forwards selections here, passing the new
	 * dialog's own checkbox state.
	 */
	final void relaunch()
	{
		// Rebuild the dialog so the connection list reflects the change
		newUriSelectorDialog newDialog = new newUriSelectorDialog(mBrowser) 
		{
			public void onUriSelected(Uri uri, boolean newTab) 
			{
				newUriSelectorDialog.this.onUriSelected(uri, newBrowse.isChecked());
			}
		};
		dismiss();
		newDialog.show();
	}
	
	protected boolean longClickItem(final PluginManager$connectionInfo el)
	{
		final Activity app = mBrowser.getActivity();
		
		String items[] = new String[] {app.getString(R.string.delete),app.getString(R.string.edit),
									  app.getString(R.string.open)};
		
		floatingDialog del = new floatingDialog(app);
		
		del.setItems(items, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				// Index 0 deletes the entry and rebuilds the dialog. Index 1 edits it and selects
				// the URI the plugin reports back. Index 2 opens the entry directly.
				if(which == 0)
				{
					PluginManager.removeConfig(mBrowser, el.uri);
					relaunch();
				}
				else if(which == 1)
				{
					PluginManager.editConfig(mBrowser, el.uri, new PluginInterface$onCreateConectionListener()
					{
						@Override
						public void onCreateConnection(Uri uri) 
						{
							onUriSelected(uri, newBrowse.isChecked());
						}
					});
				}
				else
				{
					onUriSelected(el.uri, newUriSelectorDialog.this.newBrowse.isChecked());
					dismiss();
				}
			}
		});
		
		del.show();		
		// Returning true consumes the long press, so it is not also handled as a click.
		return true;
	}
	
	final void addConnection() 
	{
		// The URI the connection dialog creates goes straight to this dialog's onUriSelected, with
		// the current checkbox state.
		new PluginManager$newConnectionDialog(mBrowser) 
		{
			public void onCreateConnection(Uri uri) 
			{
				onUriSelected(uri, newUriSelectorDialog.this.newBrowse.isChecked());
			}
		}.show();
	}

}
