/*
 * Makes the keyboard's Done action on an input dialog act as its OK button: it runs the shared
 * reply handler with BUTTON_POSITIVE, so the typed text is sent, then dismisses the dialog. Other
 * actions return false and keep their default handling.
 */
package os.tools.console;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class dialogCreatorEditorActionListener implements TextView.OnEditorActionListener {
    final dialogCreator creator;
    final dialogCreator$localDialog alert;

    dialogCreatorEditorActionListener(dialogCreator dialogCreator, dialogCreator$localDialog alert) {
        creator = dialogCreator;
        this.alert=alert;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId,
                                  KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            creator.dialogButton.onClick(alert, DialogInterface.BUTTON_POSITIVE);
            alert.dismiss();
            return true;
        } else return false;
    }
}
