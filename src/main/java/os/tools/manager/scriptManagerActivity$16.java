/*
 * Handles the open-as choice list for one file by comparing the picked label with string
 * resources. Script-executable opens the script dialog unless the item is a directory. The text
 * and media labels launch an external viewer with a wildcard MIME type, and directory reads the
 * item in the current executor.
 */
package os.tools.manager;

import android.content.DialogInterface;

import os.tools.browser.Fileroot;
import os.tools.main.SMFragment;
import os.tools.scriptmanager.R;

class scriptManagerActivity$16 implements DialogInterface.OnClickListener {
    private final scriptManagerActivity activity;
    private final CharSequence[] items;
    private final Fileroot item;

    scriptManagerActivity$16(scriptManagerActivity activity, CharSequence[] items,
                             Fileroot item) {
        this.activity = activity;
        this.items = items;
        this.item = item;
    }

    public void onClick(DialogInterface dialog, int which) {
        // Matching is by label text, and a label equal to none of the resources does nothing.
        String s = this.items[which].toString();
        if (s.equals(this.activity.getString(R.string.scriptexecutable))) {
            // A directory cannot be opened as a script, so it gets a long error toast instead of
            // the script dialog.
            if (this.item.isDirectory()) {
                SMFragment.Toast.makeText(this.activity, R.string.errorselectedfileisdirectory, SMFragment.Toast.LENGTH_LONG).show();
            } else {
                this.activity.openScriptDialog(this.item);
            }
        } else if (s.equals(this.activity.getString(R.string.text))) {
            this.activity.launchExternalActivity(this.item, "text/*");
        } else if (s.equals(this.activity.getString(R.string.audio))) {
            this.activity.launchExternalActivity(this.item, "audio/*");
        } else if (s.equals(this.activity.getString(R.string.image))) {
            this.activity.launchExternalActivity(this.item, "image/*");
        } else if (s.equals(this.activity.getString(R.string.video))) {
            this.activity.launchExternalActivity(this.item, "video/*");
        } else if (s.equals(this.activity.getString(R.string.directory))) {
            this.activity.getCurrentExecutor().readDirectory(this.item);
        }

    }
}
