/*
 * Favorites screen built on filterScriptsActivityInterface, adding its own options menu and intent
 * handling. The view-creation hook turns on the options menu so that onCreateOptionsMenu fills it
 * from menufavorites, and onOptionsItemSelected maps each item to an action: toggling the flags
 * filter, edit mode, help, reattaching the console, switching to the script manager, advanced
 * options or about. Unmatched items go to the superclass.
 */
package os.tools.filterscript;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import os.tools.main.launcherActivityReal;
import os.tools.manager.About;
import os.tools.manager.Preferences;
import os.tools.manager.advancedOptionsDialog;
import os.tools.manager.androidShellPty;
import os.tools.scriptmanager.R;
import os.tools.utils.Help;

public class favoritesActivity extends filterScriptsActivityInterface {

	public favoritesActivity() {
		super(0);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu,final MenuInflater inflater) {
		// Clearing first leaves the menu holding only the menufavorites items.
		menu.clear();
		inflater.inflate(R.menu.menufavorites, menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
	
		switch (item.getItemId()) {
		case R.id.filter:
			// Flips the flags view between VISIBLE and GONE on each press.
			flags.setVisibility(flags.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
			result=true;
			break;
		case R.id.edit:
			setEditMode(true);
			result=true;
			break;
		case R.id.help:
			Help.showHelp(getBaseContext(), Help.ht.FAVORITES);
			result=true;
			break;
		case R.id.console:
			androidShellPty.reatachToScript(getBaseContext(), Preferences.getBaseDir(this));
			result=true;
			break;
		case R.id.obrowser:
			launcherActivityReal.switchTo(getActivity(),  launcherActivityReal.TypeFragment.SCRIPT_MANAGER, true);
			result=true;
			break;
		case  R.id.advanced:
			new advancedOptionsDialog(this).show();
			result=true;
			break;
		case  R.id.about:
			About.show(getBaseContext());	
			result=true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}	
		return result;
	}
	@Override
	protected void onEmptyList() {
		// With no entries, the empty-list view is shown instead of leaving the screen blank.
		setShowEmptyList(true);
	}
	
	@Override
	public void onCreateViewSMFragment2(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		super.onCreateViewSMFragment2( inflater,  container, savedInstanceState);
		// Required for onCreateOptionsMenu to be called for this screen.
		setHasOptionsMenu(true);
	}
	@Override
	protected boolean parseIntent(Intent intent) {
		// Accepts only ACTION_MAIN intents; any other action returns false.
		return (intent.getAction().equals(Intent.ACTION_MAIN));
		
	}		
}
