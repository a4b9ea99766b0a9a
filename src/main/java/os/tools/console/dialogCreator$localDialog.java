/*
 * Floating dialog whose cancel writes a bare newline as the reply, so a cancelled request still
 * answers with an empty line; dismissing writes nothing.
 */
package os.tools.console;

import android.content.Context;

import os.tools.main.SMFragment;

class dialogCreator$localDialog extends SMFragment.floatingDialogCancelableDismissable {

    final dialogCreator creator;

    public dialogCreator$localDialog(dialogCreator dialogCreator,Context mContext) {
        super(mContext);
        creator = dialogCreator;
    }

    @Override
    public void onDismissIface() {
    }

    @Override
    public void onCancelIface() {
        GUIFragmentControler.writeResponse(creator.mGuiOut, "\n", creator.guiDataThread);
    }
}
