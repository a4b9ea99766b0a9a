/*
 * Button handler shared by the request dialogs, turning the pressed button into one reply line.
 * Positive sends the input text, else the composed selection, else "y"; negative sends "n",
 * neutral an empty line, anything else "please report".
 */
package os.tools.console;

import android.content.DialogInterface;

class dialogCreator$yesNoValidateDialogButton implements DialogInterface.OnClickListener {
    final dialogCreator creator;

    dialogCreator$yesNoValidateDialogButton(dialogCreator dialogCreator) {
        creator = dialogCreator;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String res="please report";
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                if (creator.input!=null)
                    res=creator.input.getText().toString();
                else if (creator.isOptions)
                    res=creator.composedResponese;
                else
                    res="y";
                    break;
            case DialogInterface.BUTTON_NEGATIVE:
                res="n";
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                res="";
                break;
        }
        GUIFragmentControler.writeResponse(creator.mGuiOut,res + "\n", creator.guiDataThread);

    }


}
