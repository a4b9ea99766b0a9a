package os.tools.filterscript;

import android.support.v4.app.Fragment;

import os.tools.scriptmanager.AuxFragmentActivity;

/**
 * The screen the widgets app opens to pick and run scripts: extras "scripts" (';'-separated
 * record ids), "bg" and "hideOutput".
 */
public class scriptsLauncherActivity extends AuxFragmentActivity {
	@Override
	protected Fragment getFragmentInstance() {
		return new scriptsLauncherActivity$scriptsLauncherActivityFragment(this);
	}
}
