package os.tools.manager;

import os.tools.utils.ConfirmDialog;

/**
 * "Save changes?" on leaving: saves, and closes once saved when asked to (a remount dialog may
 * take over the save).
 */
class textEditor$textEditorFragment$2 extends ConfirmDialog {
	private final textEditor$textEditorFragment fragment;
	private final String newText;
	private final boolean exitOnAction;

	textEditor$textEditorFragment$2(textEditor$textEditorFragment fragment, textEditor context,
			int title, String message, String newText, boolean exitOnAction) {
		super(context, title, message);
		this.fragment = fragment;
		this.newText = newText;
		this.exitOnAction = exitOnAction;
	}

	protected void onOKAction() {
		if (fragment.save(newText) && exitOnAction) {
			fragment.finish();
		}
	}
}
