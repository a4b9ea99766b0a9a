package os.tools.utils;

import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import os.tools.main.SMFragment;
import os.tools.scriptmanager.R;

/**
 * This class extends {@link floatingDialog floatingDialog}
 *
 */
public abstract class InputDialog extends floatingDialog {
	private final static int ID_BL2 = 9998;
	/**
	 * Request code for the scan result, which comes back to the fragment that started it.
	 */
	public final static int RQ_BARCODE = 9999;

	EditText input;
	/**
	 * Class Constructor.
	 * @param f
	 * @param title
	 * @param message
	 */
	public InputDialog(SMFragment f, int title, int message) {
		this(f, title, message, null, false);
	}
	/**
	 * Class Constructor.
	 * @param f
	 * @param title
	 * @param message
	 * @param showQRbutton
	 */
	public InputDialog(SMFragment f, int title, int message, boolean showQRbutton) {
		this(f, title, message, null, showQRbutton);
	}
	/**
	 * Class Constructor.
	 * @param f
	 * @param title
	 * @param message
	 * @param defaultInput
	 */
	public InputDialog(SMFragment f, int title, int message, String defaultInput) {
		this(f, title, message, defaultInput, false);
	}
	
	/**
	 * Class Constructor.<br>
	 * Builds a vertical layout with the message, the text input and optionally a QR code button.
	 * OK runs {@link #OnOKAction(String)} and dismisses the dialog on success; CANCEL dismisses it.
	 * @param f
	 * @param title
	 * @param message
	 * @param defaultInput
	 * @param showQRButton
	 */
	public InputDialog(SMFragment f, int title, int message, String defaultInput, boolean showQRButton ){
		// Every other constructor delegates here: no default text and no QR button unless given.
		super(f.getBaseContext());
		Context ctx = f.getBaseContext();
		TextView label;
		LinearLayout layout;

		setTitle(title);

		label = new TextView(ctx);
		label.setText(message);

		layout = new LinearLayout(ctx);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(label);

		input = new EditText(ctx);
		if (defaultInput != null){
			input.setText(defaultInput);
		}
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		// The keyboard's Go action runs the same check as OK but never dismisses the dialog. Its
		// return value tells the editor whether the action was handled.
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_GO) {
					return OnOKAction(v.getText().toString());
				}
				return false;
			}
		});
		layout.addView(input);

		if (showQRButton){
			Button bqr = new Button(ctx);
			bqr.setText(R.string.qrcode);
			bqr.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog is cancelled after launching the barcode scanner, so its SCAN_RESULT
					// must be handled by the fragment, not by this dialog.
					f.startActivityForResultRooted("com.google.zxing.client.android.SCAN", RQ_BARCODE);
					cancel();
				}
			});
			layout.addView(bqr);
		}
		setView(layout);

		// The dialog stays open while OnOKAction returns false, so the user can correct the input.
		setPositiveButtonNoDismiss(R.string.ok, new View.OnClickListener() {
			public void onClick(View v) {
				boolean success;

				success = OnOKAction(input.getText().toString());
				if (success){
					dismiss();
				}
			}
		});
		// A null listener means Cancel only closes the dialog.
		setNegativeButton(R.string.cancel, null);
	}

	public void setHint(int hint){
		input.setHint(hint);
	}

	public void setText(String text){
		input.setText(text);
	}

	public String getText(){
		return input.getText().toString();
	}

	/**
	 * Return true to accept the text and close the dialog, false to keep it open.
	 */
	protected abstract boolean OnOKAction(String t);

}
