package os.tools.console;

import android.content.DialogInterface;

/**
 * "Hide" of a script's dialog: nothing is answered, the request stays pending and is shown again
 * on a tap on the terminal or when the console comes to the front.
 */
class dialogCreatorHideListener implements DialogInterface.OnClickListener {
	final dialogCreator creator;

	dialogCreatorHideListener(dialogCreator creator) {
		this.creator = creator;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		creator.guiDataThread.hideGUI();
	}
}
