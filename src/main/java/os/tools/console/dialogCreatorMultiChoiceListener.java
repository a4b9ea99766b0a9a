/*
 * Rebuilds the multiselect reply from scratch on every check or uncheck, listing each checked row
 * as a space and its 1-based position, e.g. rows 1 and 3 give " 1 3". The dialog must be a
 * floatingDialog.
 */
package os.tools.console;

import android.content.DialogInterface;
import android.widget.ListView;

import os.tools.utils.floatingDialog;

class dialogCreatorMultiChoiceListener implements DialogInterface.OnClickListener {
    final dialogCreator creator;

    dialogCreatorMultiChoiceListener(dialogCreator dialogCreator) {
        creator = dialogCreator;
    }

    @Override
	public void onClick(DialogInterface dialog, int which) {
		ListView lv=((floatingDialog)dialog).getListView();
        creator.composedResponese="";
        for (int i=0;i<lv.getCount();i++) {
            if (lv.isItemChecked(i)) {
                creator.composedResponese+=" "+(i+1);
            }
        }
	}
}
