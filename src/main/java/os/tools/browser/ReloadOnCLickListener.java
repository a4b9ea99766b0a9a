/*
 * Click action that asks the browser dialog to reload its current listing, then returns false.
 */
package os.tools.browser;

import os.tools.plugins.FileBrowserExecutor;

final class ReloadOnCLickListener implements FilerootException$onClickListener {
  public final boolean onClick(FileBrowserExecutor dialog) {
    dialog.reload();
    return false;
  }
}
