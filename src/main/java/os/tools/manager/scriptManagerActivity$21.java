/*
 * Input dialog whose OK action saves the download of the activity's dialogUrlToSave under the
 * entered path; that field is read at click time, not captured at construction.
 */
package os.tools.manager;

import os.tools.main.SMFragment;
import os.tools.utils.InputDialog;

class scriptManagerActivity$21 extends InputDialog {
    private final scriptManagerActivity activity;

    scriptManagerActivity$21(scriptManagerActivity activity, SMFragment fragment,
                             int title, int message) {
        super(fragment, title, message);
        this.activity = activity;
    }

    protected boolean OnOKAction(String path) {
        return this.activity.downloadAndSave(this.activity.dialogUrlToSave, path);
    }
}
