package os.tools.console;

import android.content.DialogInterface;

/**
 * Single choice list of a script's dialog: the answer is the 1-based index of the chosen row.
 */
class dialogCreatorSingleChoiceListener implements DialogInterface.OnClickListener {
	final dialogCreator creator;

	dialogCreatorSingleChoiceListener(dialogCreator creator) {
		this.creator = creator;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		creator.composedResponese = "" + (which + 1);
	}
}
