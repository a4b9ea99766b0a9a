package os.tools.manager;

import android.view.View;

/**
 * Close button of the editor: closes at once when nothing changed, else asks to save first.
 */
class textEditor$textEditorFragment$1 implements View.OnClickListener {
	private final textEditor$textEditorFragment fragment;

	textEditor$textEditorFragment$1(textEditor$textEditorFragment fragment) {
		this.fragment = fragment;
	}

	public void onClick(View v) {
		if (!fragment.isModified(true)) {
			fragment.finish();
		}
	}
}
