/*
 * Callback for the URI selector dialog that wraps the chosen URI in an Intent as its data. Valid
 * URIs go to the activity's open-URI handler; the rest go to the selected button's readDirectory
 * along with the activity's Files.
 */
package os.tools.manager;

import android.content.Intent;
import android.net.Uri;

import os.tools.plugins.FileBrowserExecutor;
import os.tools.plugins.newUriSelectorDialog;

class scriptManagerActivity$13 extends newUriSelectorDialog {
    private final scriptManagerActivity activity;

    scriptManagerActivity$13(scriptManagerActivity activity, FileBrowserExecutor executor) {
        super(executor);
        this.activity = activity;
    }

    public void onUriSelected(Uri uri, boolean isValid) {
        Intent intent = (new Intent()).setData(uri);
        if (isValid) {
            this.activity.onOpenUriSelection(intent);
        } else {
            this.activity.selectedPwdButton.readDirectory(intent, this.activity.Files);
        }

    }
}
