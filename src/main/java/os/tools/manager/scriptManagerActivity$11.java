/*
 * Confirmation handler that acts on the positive button only. It first removes already selected
 * entries that the chosen file contains, then passes the file and the force flag to the activity's
 * selection step and redraws the views.
 */
package os.tools.manager;

import android.content.DialogInterface;

import os.tools.browser.Fileroot;

class scriptManagerActivity$11 implements DialogInterface.OnClickListener {
    private final scriptManagerActivity activity;
    private final Fileroot fic;
    private final boolean forceSelection;

    scriptManagerActivity$11(scriptManagerActivity activity, Fileroot fic,
                             boolean forceSelection) {
        this.activity = activity;
        this.fic = fic;
        this.forceSelection = forceSelection;
    }

    public void onClick(DialogInterface dialog, int which) {
        // Any button other than the positive one leaves the selection unchanged.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Drop already selected entries that lie inside the chosen file
            for (int i = 0; i < this.activity.selectedFiles.size(); ++i) {
                if (this.fic
                        .contains((Fileroot) this.activity.selectedFiles
                                .get(i))) {
                    this.activity.selectedFiles.remove(i);
                    // Stepping i back makes up for the shift after remove, so the entry that moved
                    // into slot i is still checked; e.g. removing index 2 of 5 rechecks the new
                    // index 2.
                    --i;
                }
            }

            // This runs after the pruning loop, so the list it sees holds no entries inside this
            // file.
            this.activity.doSelection(this.fic, this.forceSelection);
            this.activity.invalidateViews();
        }
    }
}
