/*
 * Shows a picker of all registered plugins except filesystem roots. Picking a current plugin
 * starts its connection setup, with this dialog as the listener that receives the new URI. Picking
 * one that is not current opens its market page instead. Subclasses supply onCreateConnection.
 */
package os.tools.plugins;

import android.content.DialogInterface;

import os.tools.utils.SystemTools;
import os.tools.utils.floatingDialog;

public abstract class PluginManager$newConnectionDialog extends floatingDialog implements PluginInterface$onCreateConectionListener
{
	public PluginManager$newConnectionDialog(final FileBrowserExecutor browser) 
	{
		super(browser.getActivity());
		setNegativeButton(android.R.string.cancel, null);
		
		String items[] = null; 
		final PluginInterface arr[];
		int l = 0;
		synchronized(PluginManager.plugins)
		{
			items = new String[PluginManager.plugins.size()];
			arr = new PluginInterface[PluginManager.plugins.size()];
			for(PluginInterface i : PluginManager.plugins)
			{
				if(i instanceof PluginFilerootBase) continue;
				items[l] = i.getSortDescription(browser.getActivity());
				arr[l] = i;
				
				if(items[l] == null) items[l] = "<NULL>";
				++l;
			}
		}
		
		// Both arrays were sized for every plugin, so items is cut to the l filled entries. That
		// keeps each position aligned with arr[which].
		String itemsaux[] = new String[l];
		System.arraycopy(items, 0, itemsaux, 0, l);
		items = itemsaux;
		
		setItemsLarge(items, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				PluginInterface el = arr[which];
				if(el.isUpdated())
				{
					el.createConnection(browser, PluginManager$newConnectionDialog.this);
				}
				else
				{
					// Plugin not installed or outdated: send the user to the market
					SystemTools.launchMarket(browser.getActivity(), el.getPackageName());
				}
			}
		});
	}
	
}
