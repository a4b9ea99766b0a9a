package os.tools.manager;

import android.content.DialogInterface;
import android.content.Intent;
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
        // Only the positive button (-1) records a choice. Checked sets the last boot one hour
        // (3600000 ms) ahead, unchecked one hour back.
        if (id == -1) {
            if (this.dontAskAgain.isChecked()) {
                Preferences.forceLastBoot(System.currentTimeMillis() + 3600000L);
            } else {
                Preferences.forceLastBoot(System.currentTimeMillis() - 3600000L);
            }

            Intent intent = new Intent();
            intent.setAction("sdexternalapps.EXTERNAL_APPLICATIONS_AVAILABLE_AFTER_BOOT");
            // The broadcast is sent only after the positive button.
            this.activity.getBaseContext().sendBroadcast(intent);
        }

        // The activity finishes on any button when close is set.
        if (this.close) {
            this.activity.finish();
        }

    }
}
