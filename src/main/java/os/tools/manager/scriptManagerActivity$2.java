/*
 * Click listener that asks the activity to close its current pwd entry, whichever view was
 * clicked.
 */
package os.tools.manager;

import android.view.View;

class scriptManagerActivity$2 implements View.OnClickListener {
    private final scriptManagerActivity activity;

    scriptManagerActivity$2(scriptManagerActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        this.activity.closeCurrentPwd();
    }
}
