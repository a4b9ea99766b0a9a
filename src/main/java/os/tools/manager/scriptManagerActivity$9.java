/*
 * Handles taps on the multiselect menu buttons of a scriptManagerActivity by routing each button
 * id to an activity call that acts on the activity's selectedFiles, then either leaving
 * multiselect or keeping it for a later step.
 */
package os.tools.manager;

import android.view.View;

import os.tools.browser.Fileroot;
import os.tools.scriptmanager.R;

class scriptManagerActivity$9 implements View.OnClickListener {
	final scriptManagerActivity activity;

	scriptManagerActivity$9(scriptManagerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.delete:
			// Delete falls through into cancel, so both end by leaving multiselect.
			activity.deleteDialogReal(activity.selectedFiles);
			// fallthrough
		case R.id.cancel:
			activity.setMultiselect(false);
			break;
		case R.id.selectall:
			// Selection stops at the first file for which doSelection returns false, and the views
			// are refreshed afterwards in either case.
			for ( int i=0 ; i<activity.myArrayAdapter.getCount() ; i++) {
				final Fileroot curFile = (Fileroot) activity.myArrayAdapter.getItem(i);
				if (!activity.doSelection(curFile, true))
					break;
			}
			activity.invalidateViews();
			break;
		case R.id.copy:
		case R.id.move:
		case R.id.link:
			// Copy, move and link hide the select menu and allow leaving the directory, then pass
			// the button id on so the destination step knows which operation to run.
			activity.findViewById(R.id.selectmenu).setVisibility(View.GONE);
			activity.setAllowLeave(true);
			activity.startSelectActionDirectory(v.getId());
			break;
		case R.id.share:
			activity.shareFiles(activity.selectedFiles);
			activity.setMultiselect(false);
			break;
		}
		
	}
	
}
