/*
 * Delete confirmation handler: any button press passes the files, the selected button's directory
 * and the remove-config checkbox state to the activity's file modifier, then shows it.
 */
package os.tools.manager;

import android.content.DialogInterface;
import android.widget.CheckBox;

import java.util.ArrayList;

class scriptManagerActivity$18 implements DialogInterface.OnClickListener {
    private final scriptManagerActivity activity;
    private final ArrayList files;
    private final CheckBox removeConfig;

    scriptManagerActivity$18(scriptManagerActivity activity, ArrayList files,
                             CheckBox removeConfig) {
        this.activity = activity;
        this.files = files;
        this.removeConfig = removeConfig;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.activity.filesModifier
                .setDelete(this.files, this.activity.selectedPwdButton.dir, this.removeConfig.isChecked());
        // setDelete runs before show, so the modifier already holds the files and flag when it
        // appears.
        this.activity.filesModifier.show();
    }
}
