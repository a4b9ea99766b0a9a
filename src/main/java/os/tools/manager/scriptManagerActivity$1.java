package os.tools.manager;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;

/**
 * Answer to "let the manager open this http zip": yes opens it in a tab of the instance active
 * now (the dialog may have outlived a configuration change), no drops the intent. The checkbox
 * makes either answer permanent.
 */
class scriptManagerActivity$1 implements DialogInterface.OnClickListener {
	private final scriptManagerActivity activity;
	private final CheckBox dontAsk;
	private final boolean delayIfConfigurationChanges;
	private final Intent intent;

	scriptManagerActivity$1(scriptManagerActivity activity, CheckBox dontAsk,
			boolean delayIfConfigurationChanges, Intent intent) {
		this.activity = activity;
		this.dontAsk = dontAsk;
		this.delayIfConfigurationChanges = delayIfConfigurationChanges;
		this.intent = intent;
	}

	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			if (dontAsk.isChecked()) {
				Preferences.setConfirmedFlag(Preferences.ConfirmationFlag.HTTP);
			}
			intent.putExtra("DO_NOT_RECHECK_HTTP_ZIP", true);
			scriptManagerActivity target = delayIfConfigurationChanges ? activity.activeActivity : activity;
			target.onNewIntent(intent);
		} else if (dontAsk.isChecked()) {
			Preferences.setNOHandleHttp();
		}
	}
}
