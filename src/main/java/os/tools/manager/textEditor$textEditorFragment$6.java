package os.tools.manager;

import android.content.DialogInterface;

/**
 * Shares the file as saved, without the unsaved changes.
 */
class textEditor$textEditorFragment$6 implements DialogInterface.OnClickListener {
	private final textEditor$textEditorFragment fragment;

	textEditor$textEditorFragment$6(textEditor$textEditorFragment fragment) {
		this.fragment = fragment;
	}

	public void onClick(DialogInterface dialog, int which) {
		fragment.shareScript();
	}
}
