package os.tools.batch;

import android.content.Context;
import android.os.Bundle;

/**
 * The dialog a GUI request broadcast asks for ("dtype" extra). It is shown by guiRequestActivity
 * and answered back as a boolean.
 */
public enum DialogType {
	/** A yes/no question. */
	CONFIRM;

	/**
	 * Shows the dialog and waits for the user's answer; called on a worker thread. store carries
	 * the dialog's texts (its "title").
	 */
	public boolean showDialog(Context context,Bundle store,String message) {
		return guiRequestActivity.ask(context, this, store, message);
	}
}
