/*
 * Shared behaviour for local-folder plugins: connections are bookmarks kept by Bookmarks, editing
 * them goes through a BookmarkDialog, and long-press actions act on a scriptManagerActivity.
 * Subclasses such as PluginFileroot supply URI parsing, and createConnection cannot be used to
 * make new connections.
 */
package os.tools.plugins;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import os.tools.browser.FileBrowserActivityInterface;
import os.tools.browser.Fileroot;
import os.tools.fileroottypes.FilerootFile;
import os.tools.manager.Preferences;
import os.tools.manager.scriptManagerActivity;
import os.tools.scriptmanager.R;

public abstract class PluginFilerootBase implements PluginInterface {
	@Override
	public String getUriDescription(Context c, Uri uri) {
		return null;
	}

	@Override
	public String getUriDescriptionSort(Context c, Uri uri) {
		// Returns the bookmark's stored name, or "" when the URI has none.
		return Bookmarks.getConectionName(c,uri);
	}

	@Override
	public Uri[] getConnections(Context c) {
		// PluginFileroot instances get only file-scheme bookmarks; any other subclass gets every
		// non-file bookmark.
		return Bookmarks.getConections(c, this instanceof PluginFileroot);
	}

	@Override
	public Uri[] getPreferredConnections(Context c) {
		return getConnections(c);
	}
	
	@Override
	public void removeConnection(FileBrowserExecutor act, Uri uri) {
		Bookmarks.removeConnection(act.getActivity(), uri);
	}

	@Override
	public void createConnection(FileBrowserExecutor act, PluginInterface$onCreateConectionListener l) {
		// Always throws, so callers must not offer connection creation for this plugin.
		throw new RuntimeException("Unexpected");
	}

	@Override
	public boolean editConnections(Activity act) {
		return false;
	}

	@Override
	public String getDescription(Context c) {
		return c.getString(R.string.localfolders);
	}

	@Override
	public String getSortDescription(Context c) {
		return c.getString(R.string.localfolders);
	}

	@Override
	public int getVersion() {
		return 0;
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
		return FilerootFile.getBitmap();
	}

	@Override
	public boolean isUpdated() {
		return true;
	}

	@Override
	public void editConnection(FileBrowserExecutor act, final Uri uri,
			PluginInterface$onCreateConectionListener l) {
		// The dialog saves under the slash-terminated URI: the entry for that key is removed and
		// the new name stored.
		new BookmarkDialog(act,l,uri) {
			@Override
			protected void updateConnection(Context c, Uri uri, String name) {
				Bookmarks.removeConnection(c,uri);
				Bookmarks.setConection(c, uri, name);
			}

			@Override
			protected String getConectionName(Context c, Uri uri) {
				return Bookmarks.getConectionName(c, uri);
			}
		}.show();
		
	}

	@Override
	public View getPropertiesView(Activity act, Fileroot fileroot,
			Button scriptsButton) {
		return propertiesSMFileroot.getNewPropertiesSMFileroot(act, fileroot, scriptsButton);
	}

	@Override
	public CharSequence[] getOnLongPressOptions(Context c, Fileroot f) {
		// Order matters: onSelectedItem maps index 0 to moving into the base directory, 1 to
		// linking and 2 to copying the path.
		return new CharSequence[]{c.getString(R.string.movetohome),c.getString(R.string.link),c.getString(R.string.copypathclipboard)}; 
	}

	@Override
	public void onSelectedItem(FileBrowserActivityInterface iact, Fileroot f, int id) {
		// The cast requires the activity passed in to be a scriptManagerActivity, or a
		// ClassCastException follows.
		scriptManagerActivity act=(scriptManagerActivity)iact;
		switch(id) {
		case 0:
			// The target is the child of the Preferences base directory that has the item's name.
			Fileroot to=new FilerootFile(Preferences.getBaseDir(act)).newChild(f.getName());
			act.renameFull(f, to, false);
			break;
		case 1:act.linkTo(f);
			break;
		case 2:
			// Copies the real path, not the URI, to the clipboard and confirms it in a short
			// toast.
			String text=f.getRealPath();
			ClipboardManager clipboard = (ClipboardManager) act.getBaseContext().getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE); 
	        clipboard.setText(text);
	        Toast.makeText(act.getBaseContext(),act.getBaseContext().getString(R.string.strcopied,text),Toast.LENGTH_SHORT).show();
			break;
		// Any id outside 0 to 2 throws.
		default:throw new RuntimeException("unexpected");
		}
	}

}
