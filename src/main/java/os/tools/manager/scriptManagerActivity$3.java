/*
 * Click listener that makes the currently selected button read its directory again; the button is
 * looked up at click time, not when the listener was made.
 */
package os.tools.manager;

import android.view.View;

class scriptManagerActivity$3 implements View.OnClickListener {
    private final scriptManagerActivity activity;

    scriptManagerActivity$3(scriptManagerActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        this.activity.selectedPwdButton.readDirectory();
    }
}
