/*
 * Click action that moves the browser to the parent directory. At the root of a packed file with a
 * known root file, it goes to that root file's parent instead, so the listing leaves the archive.
 */
package os.tools.browser;

import os.tools.fileroottypes.FilerootPacked;
import os.tools.plugins.FileBrowserExecutor;

final class UpLoadOnClickListener implements FilerootException$onClickListener {
  public final boolean onClick(FileBrowserExecutor dialog) {
    Fileroot actual=dialog.getCurrentFile(), parent;
    if (actual.isRoot() && actual instanceof FilerootPacked && (parent=((FilerootPacked)actual).getRootFile())!=null)
      parent = parent.getParentFile();
    else
      parent = actual.getParentFile();
    dialog.readDirectory(parent);
    return false;
  }
}
