/*
 * Handles the OK button of the dialog shown before sharing; sharing follows only a successful
 * save.
 */
package os.tools.manager;

import os.tools.utils.ConfirmDialog;

/**
 * "Save changes?" before sharing: shares once the text is saved.
 */
class textEditor$textEditorFragment$5 extends ConfirmDialog {
	private final textEditor$textEditorFragment fragment;
	private final String newText;

	textEditor$textEditorFragment$5(textEditor$textEditorFragment fragment, textEditor context,
			int title, String message, String newText) {
		super(context, title, message);
		this.fragment = fragment;
		this.newText = newText;
	}

	protected void onOKAction() {
		// When save returns false, as when the save is handed to a remount dialog, nothing is
		// shared from here.
		if (fragment.save(newText)) {
			fragment.shareScript();
		}
	}
}
