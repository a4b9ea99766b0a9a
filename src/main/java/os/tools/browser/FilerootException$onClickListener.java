/*
 * Callback handed a FileBrowserExecutor on a click, returning a boolean.
 */
package os.tools.browser;

import os.tools.plugins.FileBrowserExecutor;

public interface FilerootException$onClickListener {
	public boolean onClick(FileBrowserExecutor fbe);
}
