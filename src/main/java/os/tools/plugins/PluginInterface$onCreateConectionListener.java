package os.tools.plugins;

import android.net.Uri;

/**
 * Told the Uri of a connection once it has been saved or edited.
 */
public interface PluginInterface$onCreateConectionListener {
	public void onCreateConnection(Uri uri);
}
