/*
 * Rename input dialog for a single file: on OK, the entered name becomes a new child of the item's
 * parent, and the activity renames the item to it.
 */
package os.tools.manager;

import os.tools.browser.Fileroot;
import os.tools.main.SMFragment;
import os.tools.scriptmanager.R;
import os.tools.utils.InputDialog;

class scriptManagerActivity$17 extends InputDialog {
    private final scriptManagerActivity activity;
    private final Fileroot item;

    scriptManagerActivity$17(scriptManagerActivity activity, SMFragment fragment,
                             int title, int message, String text, Fileroot item) {
        super(fragment, title, message, text);
        this.activity = activity;
        this.item = item;
    }

    protected boolean OnOKAction(String path) {
        boolean ret = false;
        // Null or empty input shows a short fill-all-fields toast and returns false without
        // renaming.
        if (path != null && path.length() > 0) {
            // E.g. an item in dir with input b.txt targets dir's child b.txt; renameFull's result
            // is returned.
            ret = this.activity.renameFull(this.item, this.item.getParentFile().newChild(path), true);
        } else {
            SMFragment.Toast.makeText(this.activity, R.string.fillallfields, SMFragment.Toast.LENGTH_SHORT).show();
        }

        return ret;
    }
}
