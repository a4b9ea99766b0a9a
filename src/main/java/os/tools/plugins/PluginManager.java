/*
 * Keeps the process-wide list of plugins that turn URIs and intents into browsable roots.
 * registerAddOns must run first. It rebuilds the list with the built-in local and packed roots,
 * then tries to load each known add-on from its installed package, adding an install placeholder
 * when that fails. The other methods walk the list in registration order. Some ask each plugin in
 * turn until one answers (parseIntent, getFolderIcon, parsesUri), and others collect from or act
 * on all of them (getUris, returnConnections, removeConfig, editConfig).
 */
package os.tools.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import dalvik.system.DexClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import os.tools.browser.Fileroot;
import os.tools.fileroottypes.FilerootFile;
import os.tools.fileroottypes.PluginInterfacePacked;

public class PluginManager
{
	/**
	 * This is the shared registry; registration order decides which plugin wins in first-match
	 * lookups.
	 */
	static ArrayList<PluginInterface> plugins = new ArrayList<PluginInterface>();
	private static String[] packages = new String[] { "os.devwom.smanager.ssh",
											"os.devwom.smanager.ftp",
											"os.devwom.smanager.cifs",
											"os.devwom.smanager.boxnet",
                                            "os.devwom.smanager.dropbox",};

	private static String[] packages_description = new String[] {"Install ssh/sftp module",
																	"Install ftp module",
																	"Install Windows/cifs/samba module",
																	"Install Box.net module",
                                                                    "Install Dropbox module",};

	public static void registerAddOns(Context app)
	{
		// The two arrays are parallel: index i pairs an add-on package with the text shown when it
		// cannot be loaded.
		if(packages.length != packages_description.length)
		{
			throw new RuntimeException("Unexpected");
		}
		
		synchronized(plugins)
		{
			// A fresh list is built on each call, so registering again does not duplicate entries.
			plugins = new ArrayList<PluginInterface>();
			plugins.add(PluginFileroot.getInstance());
			plugins.add(PluginInterfacePacked.getInstance());
			
			for(int i = 0 ; i < packages.length; ++i)
			{
				try
				{
					// Load the add-on's Plugin class straight from its installed APK
					PackageManager pm = app.getPackageManager();
					// Only packages signed with the same certificate as this app are loaded; the
					// others fall through to the placeholder.
					if(pm.checkSignatures(app.getPackageName(), packages[i]) != PackageManager.SIGNATURE_MATCH)
					{
						throw new Exception("Signature mismatch for " + packages[i]);
					}
					ApplicationInfo appInfo = pm.getApplicationInfo(packages[i],0);
					// Dex output goes to the app's files directory. The app's class loader is the
					// parent, so types the app already has, such as PluginInterface, resolve to
					// the app's own copies and the cast in parseClass can succeed.
					DexClassLoader dexClassLoader = new DexClassLoader(appInfo.sourceDir, app.getFilesDir().getAbsolutePath()   ,null    , app.getClassLoader());
					Class clazz = dexClassLoader.loadClass("os.devwom.smanager.Plugin");
					parseClass(clazz,app,packages[i]);
				}
				catch(Exception ex)
				{
					// Missing or unusable add-on: offer it for installation instead
					plugins.add(new DummyPlugin(packages[i],packages_description[i]));
				}
			}
			
		}
	}

	/**
	 * Calls the add-on's static check(Context, String) to get its plugin object. The object is
	 * registered only if it is non-null and reports version 2 or later. Any rejection throws, so
	 * registerAddOns adds a placeholder instead; an add-on reporting version 1 ends up listed as
	 * its install prompt.
	 */
	private static void parseClass(Class clazz, Context app, String pkg) throws Exception 
	{
		Method checkMethod = clazz.getMethod("check", Context.class,String.class);
		if(checkMethod == null)
		{
			throw new Exception("Unable found check");
		}

		PluginInterface retval = (PluginInterface) checkMethod.invoke(null,app,pkg);			
		if(retval == null)
		{
			throw new Exception("Unable invoque check");
		}
			
		if(retval.getVersion() < 2)
		{
			throw new Exception("Out of version "+retval.getVersion());
		}
			
		plugins.add(retval);
	}

	public static ArrayList<PluginManager$connectionInfo> getUris(Context app)
	{
		ArrayList<PluginManager$connectionInfo> retval = new ArrayList<PluginManager$connectionInfo>();
		synchronized(plugins)
		{
			for(PluginInterface cl : plugins)
			{
				Uri uris[] = cl.getPreferredConnections(app);
				// Plugins with no preferred connections add nothing. Each URI becomes one entry,
				// named by its own plugin, with an icon from getFolderIcon, which may come from a
				// different plugin.
				if(uris == null || uris.length == 0) continue;
				for(int i = 0; i < uris.length; ++i)
				{
					retval.add(new PluginManager$connectionInfo(cl.getUriDescriptionSort(app, uris[i]), uris[i],getFolderIcon(uris[i])));
				}
			}
		}
		return retval;
	}

	public static void removeConfig(FileBrowserExecutor browser, Uri uri)
	{
		if(uri != null)
		{
			synchronized(plugins)
			{
				for(PluginInterface i : plugins)
				{
					// Placeholders are skipped, and every real plugin that claims the URI is
					// asked, not just the first one.
					if((i instanceof DummyPlugin) == false && i.parsesUri(uri))
					{
						i.removeConnection(browser, uri);
					}
				}
			}
		}
	}

	public static void editConfig(FileBrowserExecutor browser, Uri uri,PluginInterface$onCreateConectionListener listener)
	{
		if(uri != null)
		{
			synchronized(plugins)
			{
				for(PluginInterface i : plugins)
				{
					if((i instanceof DummyPlugin) == false && i.parsesUri(uri))
					{
						i.editConnection(browser, uri, listener);
					}
				}
			}
		}
	}
	
	public static boolean parsesUri(Uri uri)
	{
		if(uri != null)
		{
			synchronized(plugins)
			{
				for(PluginInterface i : plugins)
				{
					if((i instanceof DummyPlugin) == false && i.parsesUri(uri))
					{
						return true;
					}
				}
			}
		}
		return false;
	}
	

	public static View getPropertiesView(Activity app, Fileroot fileroot,Button okButton)
	{
		return fileroot.getPluginInstance().getPropertiesView(app,fileroot,okButton);
	}

	public static void returnConnections(Activity app )
	{
		// The result starts as cancelled and becomes OK below only when at least one plugin has
		// connections.
		app.setResult(Activity.RESULT_CANCELED);
		FilerootFile.initFilerrot(app,true);
		Intent retsI = new Intent();
		Bundle bndl = new Bundle();
		
		ArrayList<String> plugins_present = new ArrayList<String>();
		
		synchronized(plugins)
		{
			for(PluginInterface i : plugins)
			{
				ArrayList<String> uris = new ArrayList<String>();
				ArrayList<String> connectionNames = new ArrayList<String>();
				
				// Placeholders and the local file root are left out of the returned data.
				if(i instanceof DummyPlugin) continue;
				if(i instanceof PluginFileroot) continue;
				
				Uri uri[] = i.getConnections(app);
				if(uri != null && uri.length > 0)
				{
					String pluginName = i.getSortDescription(app);
					plugins_present.add(pluginName);
					Bitmap bmp =  i.getIcon(app);
					
					ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
					bmp.compress(Bitmap.CompressFormat.PNG,100,bos2);
					// The bundle is keyed by the plugin's short description: that key holds the
					// icon as PNG bytes, and key_NAMES and key_URIS hold parallel lists. A plugin
					// described as X with two connections adds X, X_NAMES and X_URIS, each list of
					// size two, plus X in PLUGINS.
					bndl.putByteArray(pluginName, bos2.toByteArray());
					
					for(int j = 0 ; j < uri.length; ++j)
					{
						connectionNames.add(i.getUriDescriptionSort(app, uri[j]));
						uris.add(uri[j].toString());
					}
					
					bndl.putStringArrayList(pluginName+"_NAMES", connectionNames);
					bndl.putStringArrayList(pluginName+"_URIS", uris);
				}
			}
		}
		
		if(plugins_present.size() > 0)
		{
			bndl.putStringArrayList("PLUGINS", plugins_present);
			retsI.putExtra("data", bndl);
			app.setResult(Activity.RESULT_OK, retsI);
		}
	}
	
	public static ArrayList getPlugins()
	{
		return plugins;
	}
	
	public static Fileroot parseUri(FileBrowserExecutor browser, Uri initialUri,PluginInterface$OnSubFileroot subroot) throws IOException, PluginInterface$MalformedUri
	{
		// Wraps the URI as intent data, so URI parsing and intent parsing share one path.
		return parseIntent(browser, new Intent().setData(initialUri), subroot);
	}
	
	public static Bitmap getFolderIcon(Uri uri)
	{
		Bitmap retval = null;
		// Returns the first non-null icon in registration order, or null when no plugin supplies
		// one.
		for(int i = 0 ; i < plugins.size(); ++i)
		{
			retval = plugins.get(i).getFolderIcon(uri);
			if(retval != null) return retval;
		}
		return null;
	}
	
	public static Fileroot parseIntent(FileBrowserExecutor browser, Intent i, PluginInterface$OnSubFileroot subroot) throws IOException, PluginInterface$MalformedUri
	{
		if(i != null)
		{
			// The first plugin that returns a root wins; subroot, when given, is run on that root
			// before it is returned.
			for(int j = 0 ; j < plugins.size(); ++j)
			{
				Fileroot retval = plugins.get(j).parseIntent(browser,i,subroot);
				if(retval != null)
				{
					if(subroot != null) subroot.run(retval);
					return retval;
				}
			}
			// A non-null intent that no plugin handles throws rather than giving null; only a null
			// intent returns null.
			throw new RuntimeException("Unexpected scheme "+ i.getScheme()); 
		}
		return null;
	}
	
}
