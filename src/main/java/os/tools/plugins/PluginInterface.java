/*
 * Contract that every storage plugin implements: claiming URIs, describing itself and its URIs,
 * and listing, editing and removing bookmarked connections. It also covers turning an Intent into
 * a Fileroot and supplying properties and long-press actions. PluginFilerootBase and DummyPlugin
 * return null from many of these methods, so callers should expect null.
 */
package os.tools.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import java.io.IOException;

import os.tools.browser.FileBrowserActivityInterface;
import os.tools.browser.Fileroot;

public interface PluginInterface {

	/**
	 * PluginFileroot answers true only for non-null file-scheme URIs.
	 */
	boolean parsesUri(Uri uri);

	String getDescription(Context c);

	String getSortDescription(Context c);

	String getPackageName();

	Uri[] getConnections(Context c);

	Uri[] getPreferredConnections(Context c);

	void createConnection(FileBrowserExecutor act, PluginInterface$onCreateConectionListener l);

	boolean editConnections(Activity c);

	String getUriDescription(Context c, Uri uri);

	String getUriDescriptionSort(Context c, Uri uri);

	View getUriView(Context c, Uri uri);

	View getUriDescriptionView(Context c, Uri uri);

	Bitmap getIcon(Context c);

	int getVersion();

	boolean isUpdated();

	Fileroot parseIntent(FileBrowserExecutor act, Intent future,
			PluginInterface$OnSubFileroot onSub) throws IOException, PluginInterface$MalformedUri;

	void removeConnection(FileBrowserExecutor act, Uri uri);

	void editConnection(FileBrowserExecutor act, Uri uri,
			PluginInterface$onCreateConectionListener l);

	View getPropertiesView(Activity act, Fileroot fileroot,
			Button scriptsButton);

	CharSequence[] getOnLongPressOptions(Context c, Fileroot f);

	/**
	 * PluginFilerootBase treats id as an index into the array from getOnLongPressOptions.
	 */
	void onSelectedItem(FileBrowserActivityInterface act,Fileroot f,int id);

	Bitmap getFolderIcon(Uri uri);

}
