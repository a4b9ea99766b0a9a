/*
 * Handles the button that discards changes; it closes the editor only when the dialog was shown
 * for leaving.
 */
package os.tools.manager;

import android.content.DialogInterface;

/**
 * Discards the changes, closing the editor when it was leaving.
 */
class textEditor$textEditorFragment$3 implements DialogInterface.OnClickListener {
	private final textEditor$textEditorFragment fragment;
	private final boolean exitOnAction;

	textEditor$textEditorFragment$3(textEditor$textEditorFragment fragment, boolean exitOnAction) {
		this.fragment = fragment;
		this.exitOnAction = exitOnAction;
	}

	/**
	 * The button pressed is ignored; when exitOnAction is false, this handler does nothing.
	 */
	public void onClick(DialogInterface dialog, int which) {
		if (exitOnAction) {
			fragment.finish();
		}
	}
}
