package os.tools.manager;

import android.content.Context;

import os.tools.browser.AutoRW_RO_Manager;
import os.tools.browser.Fileroot;

/**
 * Remount question before a rename on a read-only mount; the rename runs once an operation is
 * chosen, nothing happens on cancel.
 */
class scriptManagerActivity$19 extends AutoRW_RO_Manager.AutoRW_RO_Dialog {
	private final scriptManagerActivity activity;
	private final Fileroot fromFile;
	private final Fileroot toFile;
	private final String fromName;
	private final String toName;

	scriptManagerActivity$19(scriptManagerActivity activity, Context context, AutoRW_RO_Manager manager,
			Fileroot fromFile, Fileroot toFile, String fromName, String toName) {
		super(context, manager);
		this.activity = activity;
		this.fromFile = fromFile;
		this.toFile = toFile;
		this.fromName = fromName;
		this.toName = toName;
	}

	public void onRWOperation(AutoRW_RO_Manager manager, AutoRW_RO_Manager.AutoRWOperation selected) {
		if (selected != null) {
			activity.executeRenameFull(fromFile, toFile, fromName, toName);
		}
	}
}
