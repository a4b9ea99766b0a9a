/*
 * Turns one-line text commands into toasts and dialogs and answers each with a line written to the
 * GUI output through GUIFragmentControler.writeResponse. processData splits off the command name
 * and dispatches to one builder; builders split arguments with parseArgs and either return a
 * dialog for the caller to show or call returnError and return null. input, isOptions and
 * composedResponese are shared with the button and list listeners: a builder sets them, list
 * listeners update composedResponese as the user picks, and the positive button reads them when
 * the reply is written. They live on this object, so each processData call resets them.
 */
package os.tools.console;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import os.tools.scriptmanager.R;
import os.tools.utils.termProcess$GUIThreadDataControler;

class dialogCreator {

    private final Context mContext;
    /**
     * Single reply handler for the buttons of every dialog built here; it reads input, isOptions
     * and composedResponese from this object.
     */
    dialogCreator$yesNoValidateDialogButton dialogButton=new dialogCreator$yesNoValidateDialogButton(this);
    /**
     * Text box of the current input dialog, or null for other dialogs; when set, the positive
     * button replies with the typed text.
     */
    EditText input;
    FileOutputStream mGuiOut;
    final termProcess$GUIThreadDataControler guiDataThread;
    /**
     * Selection of the current list dialog as 1-based positions; in multiselect each is preceded
     * by a space, e.g. " 1 3", while a preselected single choice is stored bare, such as "2".
     */
    String composedResponese="";
    /**
     * True only for a list dialog, making the positive button reply with composedResponese.
     */
    boolean isOptions = false;
    private DialogInterface.OnClickListener dialogHide=new dialogCreatorHideListener(this);

    public dialogCreator(Context context,FileOutputStream guiOut,termProcess$GUIThreadDataControler guiDataThread) {
        mContext=context;
        input=null;
        mGuiOut = guiOut;
        this.guiDataThread=guiDataThread;
    }

    /**
     * Format is the command name, one space, then its arguments (none when the space is
     * missing). Returns null for toasts and errors, because those reply immediately.
     */
    public Dialog processData(final String data) {
        // The reply reads only what this request's dialog sets.
        input=null;
        isOptions=false;
        // A command with no space gets one appended so split always yields two parts:
        // "showToastShort" gives that name and an empty argument string, while "showOkDialog a b"
        // gives "showOkDialog" and "a b".
        final String[] cuantas= (data.indexOf(' ')<0 ? data+" " : data).split(" ", 2);
        Dialog dialog=null;
        if (cuantas[0].equals("showToastLong")) {
            processToast(true, cuantas[1]);
        } else if (cuantas[0].equals("showToastShort")) {
            processToast(false, cuantas[1]);
        } else if (cuantas[0].equals("showYesNoDialog")) {
            dialog= processYesNoDialog(cuantas[1]);
        } else if (cuantas[0].equals("showOkDialog")) {
            dialog=processOkDialog(cuantas[1]);
        } else if (cuantas[0].equals("showSpinnerDialog")) {
            dialog=processshowSpinnerDialogBase(cuantas[1],false);
        } else if (cuantas[0].equals("showSpinnerMultiselectDialog")) {
            dialog=processshowSpinnerDialogBase(cuantas[1],true);
        } else if (cuantas[0].equals("showInputDialog")) {
            dialog=processInputDialog(cuantas[1],false);
        } else if (cuantas[0].equals("showInputPasswordDialog")) {
            dialog=processInputDialog(cuantas[1],true);
        } else {
            returnError("unrecognized command "+cuantas[0]);
        }
        return dialog;
    }

    // Splits on spaces, keeping double-quoted arguments together
    private static final Pattern argsPattern = Pattern.compile(
            "\"([^\"]*)\"|(?<= |^)([^ ]*)(?: |$)");

    /**
     * Each match yields either the text inside a quoted pair, without the quotes, or one unquoted
     * token; empty results are dropped and the rest trimmed. Example: "My title" a, two spaces,
     * then b gives My title, a and b, the empty token between the two spaces being dropped. An
     * empty quoted argument is dropped too, shifting later positions, and blank input gives an
     * empty array.
     */
    static String[] parseArgs(String user) {
        final Matcher m = argsPattern.matcher(user);
        final ArrayList<String> out = new ArrayList<>();
        while (m.find())
            if (m.group(1) != null)
                out.add(m.group(1));
            else
                out.add(m.group(2));
        List<String> outTmp = new ArrayList<>();
        for (int i=0;i<out.size();i++)
            if (! out.get(i).equals(""))
                outTmp.add(out.get(i).trim());
        return (outTmp.size()>0) ? outTmp.toArray(new String[outTmp.size()]) : new String[]{};
    }

    private dialogCreator$localDialog processshowSpinnerDialogBase(final String paramters, final boolean multiselect) {
        isOptions=true;
        String[] cuantos= parseArgs(paramters);
        int count=0;
        boolean[] state=null;
        String toc="";
        // Leading -s pairs are consumed two at a time: position count<<1 holds the flag and
        // (count<<1)|1 its value, and the values gather in toc, each followed by a space. A -s
        // with nothing after it is an error.
        while ((count<<1) < cuantos.length && cuantos[(count<<1)].equals("-s")) {
            if (((count<<1)|1) < cuantos.length)
                toc+=cuantos[((count<<1)|1)]+" ";
            else {
                returnError("processshowSpinnerDialogBase invalid arguments");
                return null;
            }
            count++;
        }
        // Drops the 2*count consumed arguments, leaving the title first and the items after it.
        if (count>0) {
            String[] cuantos2=new String[cuantos.length - (count << 1)];
            System.arraycopy(cuantos, count << 1, cuantos2, 0, cuantos.length - (count << 1));
            cuantos = cuantos2;
        }
        // At least a title and one item are required.
        if (cuantos.length<=1) {
            returnError("processshowSpinnerDialogBase too few arguments");
            return null;
        }
        final String head=cuantos[0];
        final String[] data=new String[cuantos.length-1];
        System.arraycopy(cuantos, 1, data, 0, cuantos.length - 1);

        dialogCreator$localDialog alert = new dialogCreator$localDialog(this,mContext);
        alert.setTitle(head);

        // OK replies with composedResponese, the neutral Cancel with an empty line, and the hide
        // button goes to dialogHide.
        alert.setPositiveButton(R.string.ok, dialogButton);
        alert.setNeutralButton(R.string.cancel, dialogButton);
        alert.setNegativeButton(R.string.hide, dialogHide);
        // Without any -s the selection starts empty and no item is checked.
        composedResponese="";
        if (multiselect) {
            if (count>0) {
                String erro = null;
                state = new boolean[data.length];
                for (int i = 0; i < state.length; i++)
                    state[i] = false;
                // Example: -s 2 -s 3 Pick a b c gives toc "2 3 ", items a, b and c, the second and
                // third checked and composedResponese " 2 3". A value below 1 stops with the
                // start-at-1 error; a value past the last item throws, and the catch turns that,
                // or a non-number, into the invalid-arguments error.
                String[] ele = toc.split(" ");
                try {
                    int indexTmp = 0;
                    while ((indexTmp < ele.length) && (erro == null)) {
                        int index = Integer.parseInt(ele[indexTmp]) - 1;
                        if (index+1 <= 0)
                            erro = "processshowSpinnerDialogBase ERROR: index start at 1";
                        else
                            state[index] = true;
                        indexTmp++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    erro = "processshowSpinnerDialogBase invalid arguments";
                }
                if (erro != null) {
                    returnError(erro);
                    return null;
                }
                composedResponese="";
                for (int i = 0; i < state.length; i++)
                    if (state[i]) composedResponese+=" "+(i+1);
            }
            alert.setMultiChoiceItems(data,
                    state /* checkedItems */,
                    new dialogCreatorMultiChoiceListener(this));
        } else {
            int index = -1;
            if (count>0) {
                String erro = null;
                try {
                    // A single-choice list accepts exactly one -s: two values make toc "2 3",
                    // which does not parse. The value must lie between 1 and the item count, and
                    // -s 2 preselects the second item with composedResponese "2".
                    index = Integer.parseInt(toc.trim()) - 1;
                    if (index + 1 <= 0)
                        erro = "processshowSpinnerDialogBase ERROR: index start at 1";
                    else if (index + 1 > data.length)
                        erro = "processshowSpinnerDialogBase invalid arguments";
                } catch (Exception e) {
                    e.printStackTrace();
                    erro = "processshowSpinnerDialogBase invalid arguments";
                }
                if (erro != null) {
                    returnError(erro);
                    return null;
                }
                composedResponese=""+(index+1);
            }
            // index stays -1 when no -s was given, so nothing starts checked.
            alert.setSingleChoiceItems(data, index,
                    new dialogCreatorSingleChoiceListener(this));
        }
        return alert;
    }

    /**
     * The error is shown as a long toast and also written, with a newline, as the reply, so the
     * requester reads the message in place of a user answer.
     */
    private void returnError(final String erro) {
        Toast.makeText(mContext, erro, Toast.LENGTH_LONG).show();
        GUIFragmentControler.writeResponse(mGuiOut, erro + "\n", guiDataThread);
    }

    /**
     * With one argument it is the message. With two or more, the first is the title and the second
     * the message, and any further arguments are ignored. None is an error.
     */
    private dialogCreator$localDialog processYesNoDialog(final String paramters) {
        final String[] cuantos= parseArgs(paramters);
        int offset=0;
        dialogCreator$localDialog alert = new dialogCreator$localDialog(this,mContext);

        if (cuantos.length<=0) {
            returnError("processYesNoDialog too few arguments");
            return null;
        }
        if (cuantos.length>1) {
            alert.setTitle(cuantos[0]);
            offset=1;
        }
        // Yes replies "y" and no "n" through dialogButton, since input is null and isOptions false
        // for this dialog.
        alert.setMessage(cuantos[0+offset]);
        alert.setPositiveButton(R.string.yes, dialogButton);
        alert.setNegativeButton(R.string.no, dialogButton);
        alert.setNeutralButton(R.string.hide, dialogHide);

        return alert;
    }

    /**
     * Same title and message rules as processYesNoDialog. OK is the neutral button, so pressing it
     * replies with an empty line, and the negative slot holds the hide button.
     */
    private dialogCreator$localDialog processOkDialog(final String paramters) {
        final String[] cuantos= parseArgs(paramters);
        int offset=0;
        dialogCreator$localDialog alert = new dialogCreator$localDialog(this,mContext);

        if (cuantos.length<=0) {
            returnError("processOkDialog too few arguments");
            return null;
        }
        if (cuantos.length>1) {
            alert.setTitle(cuantos[0]);
            offset=1;
        }
        alert.setMessage(cuantos[0+offset]);
        alert.setNeutralButton(R.string.ok, dialogButton);
        alert.setNegativeButton(R.string.hide, dialogHide);

        return alert;
    }

    /**
     * After an optional leading -d value, the arguments are the message, or title and message,
     * then a hint, then default text. Example: -d abc Name, then a quoted Enter name, gives title
     * Name, message Enter name and initial text abc. Default text given both by -d and as a fourth
     * argument is an error.
     */
    private dialogCreator$localDialog processInputDialog(final String paramters, final boolean isPassword) {
        String[] cuantos= parseArgs(paramters);
        int offset=0;
        dialogCreator$localDialog alert = new dialogCreator$localDialog(this,mContext);
        final String defText;
        final String[] cuantosTmp;
        // -d counts as the flag only when something follows it; a lone -d is taken as the message.
        if ((cuantos.length>1) && cuantos[0].equals("-d")) {
            defText = cuantos[1];
            cuantosTmp=new String[cuantos.length-2];
            System.arraycopy(cuantos, 2, cuantosTmp, 0, cuantosTmp.length);
        } else {
            defText=null;
            cuantosTmp=cuantos;
        }
        if (cuantosTmp.length<=0) {
            returnError("processInputBoxDialog too few arguments");
            return null;
        }
         if (cuantosTmp.length>1) {
            alert.setTitle(cuantosTmp[0]);
            offset=1;
        }
        alert.setMessage(cuantosTmp[0+offset]);
        alert.setPositiveButton(R.string.ok, dialogButton);
        alert.setNeutralButton(R.string.hide, dialogHide);
        // Set an EditText view to get user input
        input = new EditText(mContext);
        if (cuantosTmp.length>2)
            input.setHint(cuantosTmp[2]);
        if (cuantosTmp.length>3) {
            if (defText != null) {
                returnError("processInputBoxDialog Default text assigned twice");
                return null;
            } else
                input.setText(cuantosTmp[3]);
        }
        if (defText != null)
            input.setText(defText);

        // Password mode only masks the characters on screen; the reply still carries the typed
        // text.
        input.setInputType(isPassword?(android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD):(android.text.InputType.TYPE_CLASS_TEXT));
        input.setOnEditorActionListener(new dialogCreatorEditorActionListener(this,alert));

        alert.setView(input);

        return alert;
    }

    /**
     * A toast needs no user answer, so it replies at once with a null response.
     */
    private void processToast(boolean isLong,String data) {
        int mode=Toast.LENGTH_SHORT;
        if (isLong)
            mode=Toast.LENGTH_LONG;
        Toast.makeText(mContext, data, mode).show();
        GUIFragmentControler.writeResponse(mGuiOut,null,guiDataThread);
    }
}
