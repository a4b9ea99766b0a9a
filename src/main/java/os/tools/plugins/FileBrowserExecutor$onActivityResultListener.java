/*
 * Receives the results of activities started through FileBrowserExecutor.startActivityForResult.
 */
package os.tools.plugins;

import android.content.Intent;

public interface FileBrowserExecutor$onActivityResultListener {
	void onActivityResult(int requestCode, Intent data);
}
