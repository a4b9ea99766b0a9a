/*
 * Placeholder PluginInterface that carries only a package name and a short description; every
 * other query returns null, false or 0, and every action does nothing. Callers therefore get null
 * rather than empty arrays from getConnections and getOnLongPressOptions. Because parsesUri is
 * always false, it never claims a URI.
 */
package os.tools.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import os.tools.browser.FileBrowserActivityInterface;
import os.tools.browser.Fileroot;

public class DummyPlugin implements PluginInterface {
	private String packageName;
	private String sortDescription;

	/**
	 * Package-private, so only code in os.tools.plugins can create one.
	 */
	DummyPlugin(String packageName,String sortDescription) {
		this.sortDescription=sortDescription;
		this.packageName=packageName;
	}
	
	@Override
	public Uri[] getConnections(Context c) {
		// Returns null, not an empty array, so callers iterating connections must check for it.
		return null;
	}

	@Override
	public Uri[] getPreferredConnections(Context c) {
		return null;
	}
	@Override
	public boolean editConnections(Activity act) {
		return false;
	}

	@Override
	public boolean parsesUri(Uri uri) {
		return false;
	}

	@Override
	public String getDescription(Context c) {
		return null;
	}

	@Override
	public String getSortDescription(Context c) {
		return sortDescription;
	}

	@Override
	public int getVersion() {
		return 0;
	}

	@Override
	public String getUriDescription(Context c, Uri uri) {
		return null;
	}

	@Override
	public String getUriDescriptionSort(Context c, Uri uri) {
		return null;
	}

	@Override
	public View getUriView(Context c, Uri uri) {
		return null;
	}

	@Override
	public View getUriDescriptionView(Context c, Uri uri) {
		return null;
	}

	@Override
	public Bitmap getIcon(Context c) {
		return null;
	}

	@Override
	public boolean isUpdated() {
		return false;
	}

	@Override
	public String getPackageName() {
		return packageName;
	}


	@Override
	public void createConnection(FileBrowserExecutor fbas, PluginInterface$onCreateConectionListener l) {
		
	}

	/**
	 * Returns null instead of a Fileroot and never calls onSub.
	 */
	@Override
	public Fileroot parseIntent(FileBrowserExecutor act, Intent future,
			PluginInterface$OnSubFileroot onSub)  {
		return null;
	}

	@Override
	public void removeConnection(FileBrowserExecutor act, Uri uri) {
		
	}

	@Override
	public void editConnection(FileBrowserExecutor act, Uri uri, PluginInterface$onCreateConectionListener l) {
		
	}

	/**
	 * Gives no properties view and leaves scriptsButton untouched.
	 */
	@Override
	public View getPropertiesView(Activity act, Fileroot fileroot,
			Button scriptsButton) {
		return null;
	}

	@Override
	public CharSequence[] getOnLongPressOptions(Context c, Fileroot f) {
		return null;
	}

	@Override
	public void onSelectedItem(FileBrowserActivityInterface act, Fileroot f, int id) {
		
	}

	/**
	 * Gives no folder icon for any URI, unlike PluginFileroot, which returns one for file URIs.
	 */
	@Override
	public Bitmap getFolderIcon(Uri uri) {
		return null;
	}

}
