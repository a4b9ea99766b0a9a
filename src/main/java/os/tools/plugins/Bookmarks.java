/*
 * Stores bookmarks in the private "bookmarks" SharedPreferences file, each entry mapping a URI
 * string to its display name. Writes are committed synchronously, and getConections splits the
 * bookmarks into file-scheme URIs and all other URIs.
 */
package os.tools.plugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Iterator;
import java.util.Map;

public class Bookmarks {
	private static final String PREFS_NAME = "bookmarks";

	public static boolean setConection(Context c, Uri uri,String name) {
		SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Saving the same URI string again overwrites its previous name.
		editor.putString(uri.toString(), name);
		editor.commit();
		return true;
	}

	public static Uri[] getConections(Context c, boolean fs) {
		SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		Map<String,?> all = settings.getAll();
		int size = 0;
		// Sized for every entry, then trimmed to the matches; the order follows the preferences
		// map and is unspecified.
		Uri[] t = new Uri[all.size()];
		Uri temp;
		for (Iterator<String> i = all.keySet().iterator(); i.hasNext();) {
			temp = Uri.parse(i.next());
			if (fs) {
				if ("file".equals(temp.getScheme())) {
					t[size++] = temp;
				}
			} else {
				if (!"file".equals(temp.getScheme())) {
					t[size++] = temp;
				}
			}
		}
		Uri[] result = new Uri[size];
		System.arraycopy(t, 0, result, 0, size);
		return result;
	}

	public static String getConectionName(Context c, Uri uri) {
		SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Returns "" for an unknown URI, which BookmarkDialog treats as having no name.
		return settings.getString(uri.toString(), "");
	}
	
	public static void removeConnection(Context c, Uri uri) {
		SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(uri.toString());
		editor.commit();
	}
	
	

}
