/*
 * Callback handed a FileBrowserExecutor on a long click, returning a boolean.
 */
package os.tools.browser;

import os.tools.plugins.FileBrowserExecutor;

public interface FilerootException$onLongClickListener {
	public boolean onLongClick(FileBrowserExecutor fbe);
}
