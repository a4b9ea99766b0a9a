package os.tools.manager;

import android.content.Context;

import os.tools.browser.AutoRW_RO_Manager;

/**
 * Remount question before saving on a read-only mount: the text is written once an operation is
 * chosen.
 */
class textEditor$textEditorFragment$4 extends AutoRW_RO_Manager.AutoRW_RO_Dialog {
	private final textEditor$textEditorFragment fragment;
	private final String newText;

	textEditor$textEditorFragment$4(textEditor$textEditorFragment fragment, Context context,
			AutoRW_RO_Manager manager, String newText) {
		super(context, manager);
		this.fragment = fragment;
		this.newText = newText;
	}

	public void onRWOperation(AutoRW_RO_Manager manager, AutoRW_RO_Manager.AutoRWOperation selected) {
		if (selected != null) {
			fragment.doSave(newText);
		}
	}
}
