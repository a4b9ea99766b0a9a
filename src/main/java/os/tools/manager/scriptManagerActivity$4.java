/*
 * Handler for a dialog with a don't-ask-again checkbox. The positive button stores a forced
 * last-boot time in Preferences and broadcasts a fixed action string. When close is set, the
 * activity finishes whichever button was pressed.
 */
package os.tools.manager;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.format.DateUtils;
import android.widget.CheckBox;

class scriptManagerActivity$4 implements DialogInterface.OnClickListener {
    private final scriptManagerActivity activity;
    private final CheckBox dontAskAgain;
    private final boolean close;

    scriptManagerActivity$4(scriptManagerActivity activity, CheckBox dontAskAgain,
                            boolean close) {
        this.activity = activity;
        this.dontAskAgain = dontAskAgain;
        this.close = close;
    }

    public void onClick(DialogInterface d, int id) {
        // Only the positive button records a choice. Checked sets the last boot one hour ahead,
        // unchecked one hour back.
        if (id == DialogInterface.BUTTON_POSITIVE) {
            if (this.dontAskAgain.isChecked()) {
                // E.g. at time T ms the stored value is T + 3,600,000 when checked and T −
                // 3,600,000 when unchecked.
                Preferences.forceLastBoot(System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS);
            } else {
                Preferences.forceLastBoot(System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS);
            }

            // The broadcast is sent only on the positive path, after the preference is stored.
            Intent intent = new Intent();
            intent.setAction("sdexternalapps.EXTERNAL_APPLICATIONS_AVAILABLE_AFTER_BOOT");
            this.activity.getBaseContext().sendBroadcast(intent);
        }

        // Closing does not depend on the button, so a negative press still finishes the activity
        // when close is true.
        if (this.close) {
            this.activity.finish();
        }

    }
}
