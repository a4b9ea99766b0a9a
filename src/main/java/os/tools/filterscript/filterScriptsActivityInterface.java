/*
 * Shows one favorites folder (pwd) of configured scripts from configScriptDB, filtered by the flag
 * checkboxes, and edits that folder tree in place. readScripts is the single refresh path: it
 * queries the children of pwd, keeps folders plus the scripts that carry every filter bit, sorts
 * them, and installs a fresh scriptsAdapter, keeping the selected row when in edit mode.
 * Navigation changes pwd and rereads. Edit actions write through configScriptDB.putRecord, delete
 * or renameFavoritesFolder, then reread. A folder row is addressed by a path built from its parent
 * and alias, so moving a folder renames the parents below it before its own record is stored.
 */
package os.tools.filterscript;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import os.tools.console.ConsoleActivity;
import os.tools.main.SMFragment;
import os.tools.manager.Preferences;
import os.tools.manager.externalROModifierIface;
import os.tools.manager.scriptDialog;
import os.tools.scriptmanager.R;
import os.tools.utils.floatingDialog;

/**
 * A list of configured scripts in their favorites folders (pwd), filtered by flags. A tap runs a
 * script or enters a folder, a long press opens the script's settings; in edit mode a tap selects
 * a row for the edit bar: up, down, move, delete, new folder.
 */
public abstract class filterScriptsActivityInterface extends SMFragment
		implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/** The current favorites folder. */
	protected String pwd="/";
	/**
	 * Null until the views are created; setEditMode, onSMShow and the settings dialog's dismiss
	 * listener check it because they can run earlier.
	 */
	protected ListView Scripts;
	/** The flag filter view. */
	protected View flags;
	/**
	 * The mask every listed script must fully carry. For example, with root (1) and boot (8)
	 * checked it is 9: flags 9 or 11 pass, flags 8 does not.
	 */
	private int flagFilter;
	/**
	 * While set, a tap selects a row instead of running a script or entering a folder, and
	 * readScripts keeps the selection across rereads.
	 */
	private boolean editMode=false;
	private View editBar;
	private View emptyView;

	/**
	 * Pairs each filter checkbox with the flag bit it adds to or clears from flagFilter; the bits
	 * are those listed in configScriptFlags.
	 */
	private static final int[][] FILTERS={
		{R.id.favflag_root,1},{R.id.favflag_boot,8},{R.id.favflag_network,2},
		{R.id.favflag_events,256},{R.id.favflag_notify,64},{R.id.favflag_wakelock,32}};

	/** flagFilter: the bits every listed script must have (0 = all). */
	public filterScriptsActivityInterface(int flagFilter) {
		super();
		this.flagFilter=flagFilter;
	}

	/** Called when the top folder has nothing to list. */
	protected abstract void onEmptyList();

	@Override
	public void onCreateViewSMFragment(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The superclass inflates the favorites layout, which must happen before
		// onCreateViewSMFragment2 looks up views in it.
		super.onCreateViewSMFragment(inflater, container, savedInstanceState, R.layout.favorites);
		onCreateViewSMFragment2(inflater, container, savedInstanceState);
	}

	public void onCreateViewSMFragment2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Scripts=(ListView) findViewById(R.id.favscripts);
		flags=findViewById(R.id.favflags);
		editBar=findViewById(R.id.faveditbar);
		emptyView=findViewById(R.id.favempty);
		Scripts.setOnItemClickListener(this);
		Scripts.setOnItemLongClickListener(this);
		// Each checkbox starts from the constructor's mask, and every change rereads the list at
		// once.
		for (final int[] filter:FILTERS) {
			CheckBox cb=(CheckBox) findViewById(filter[0]);
			cb.setChecked((flagFilter & filter[1])!=0);
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					if (checked) flagFilter|=filter[1];
					else flagFilter&=~filter[1];
					readScripts();
				}
			});
		}
		View.OnClickListener editListener=new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onEditAction(v.getId());
			}
		};
		// All six edit-bar buttons share one listener that dispatches on the view id.
		for (int id:new int[]{R.id.favedit_up,R.id.favedit_down,R.id.favedit_move,R.id.favedit_delete,
				R.id.favedit_newfolder,R.id.favedit_done})
			findViewById(id).setOnClickListener(editListener);
		// editMode can already be set when the views are recreated, so the bar follows it here.
		editBar.setVisibility(editMode?View.VISIBLE:View.GONE);
		readScripts();
	}

	/** Lists the folders and scripts of pwd that pass the filter, in configScript order. */
	protected void readScripts() {
		// Returns folder rows and scripts whose parent is exactly pwd. Folders skip the flag test
		// so they stay reachable under any filter.
		List<configScript> all=configScriptDB.getChildren(getBaseContext(), pwd);
		ArrayList<configScript> shown=new ArrayList<configScript>();
		for (configScript s:all)
			if (s.getIsDirectory() || (s.getFlags() & flagFilter)==flagFilter) shown.add(s);
		Collections.sort(shown);
		// Read from the old adapter before it is replaced, since a new adapter starts with no
		// selection.
		int selected=-1;
		if (Scripts.getAdapter()!=null) selected=((scriptsAdapter)Scripts.getAdapter()).getSelected();
		scriptsAdapter adapter=new scriptsAdapter(getBaseContext(), R.layout.scripts_list_item, R.id.archive,
				shown.toArray(new configScript[shown.size()]));
		setTitle(getResources().getString(R.string.allfavorites)+" "+pwd);
		Scripts.setAdapter(adapter);
		setSelection(editMode?selected:-1);
		// Only an empty top folder calls onEmptyList; an empty subfolder shows the empty view, so
		// the user can still go back out of it.
		if (adapter.getCount()<=0 && pwd.equals("/"))
			onEmptyList();
		else
			setShowEmptyList(adapter.getCount()<=0);
	}

	protected void setShowEmptyList(boolean show) {
		emptyView.setVisibility(show?View.VISIBLE:View.GONE);
		Scripts.setVisibility(show?View.GONE:View.VISIBLE);
	}

	/**
	 * Marks the row in the adapter, but scrolls only to a position inside the list; -1 clears the
	 * mark.
	 */
	protected void setSelection(int selected) {
		scriptsAdapter adapter=(scriptsAdapter) Scripts.getAdapter();
		if (adapter==null) return;
		adapter.setSelected(selected);
		if (selected>=0 && selected<adapter.getCount()) Scripts.setSelection(selected);
	}

	/**
	 * Can run before the views exist, hence the null checks; any mode change drops the selection.
	 */
	protected void setEditMode(boolean edit) {
		editMode=edit;
		if (editBar!=null) editBar.setVisibility(edit?View.VISIBLE:View.GONE);
		if (Scripts!=null) setSelection(-1);
	}

	/** Runs the script in the console. */
	protected void onSelectedScript(configScript config) {
		ConsoleActivity.launch(getBaseContext(), config);
	}

	/**
	 * Opens the script's settings. They are edited by the browser page's script dialog, so this
	 * works where that page is a sibling in the launcher's pager.
	 */
	protected boolean onSelectedLongItem(configScript config) {
		// Returning false for folders or a detached fragment lets onItemLongClick report the press
		// as unhandled.
		if (config.getIsDirectory() || getActivity()==null) return false;
		View pager=getActivity().findViewById(R.id.pager);
		if (pager==null) return false;
		// FragmentPagerAdapter tags its pages so; page 0 is the browser
		Fragment page=getFragmentManager().findFragmentByTag("android:switcher:"+pager.getId()+":0");
		// scriptDialog needs the browser page as an externalROModifierIface; any other page means
		// no settings dialog and false.
		if (!(page instanceof externalROModifierIface)) return false;
		scriptDialog dialog=new scriptDialog((externalROModifierIface) page, config);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				// Rereads after the dialog closes, so the list shows whatever the dialog stored.
				if (Scripts!=null) readScripts();
			}
		});
		dialog.show();
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		scriptsAdapter adapter=(scriptsAdapter) Scripts.getAdapter();
		configScript config=adapter.getItem(position);
		// Edit mode wins over entering a folder, and entering a folder wins over the single-touch
		// preference. With that preference a tap opens settings and a long press runs the script.
		if (editMode) {
			setSelection(position);
		} else if (config.getIsDirectory()) {
			pwd=folderPath(config);
			readScripts();
		} else if (Preferences.getModSingleTouchFavListViewFavorites(this)) {
			onSelectedLongItem(config);
		} else {
			onSelectedScript(config);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		configScript config=((scriptsAdapter) Scripts.getAdapter()).getItem(position);
		// False leaves the press unconsumed in edit mode and on folders.
		if (editMode || config.getIsDirectory()) return false;
		if (Preferences.getModSingleTouchFavListViewFavorites(this)) {
			onSelectedScript(config);
			return true;
		}
		return onSelectedLongItem(config);
	}

	/** Back leaves edit mode, then goes up one folder. */
	@Override
	public boolean onBackPressed() {
		if (editMode) {
			setEditMode(false);
			return true;
		}
		if (!pwd.equals("/")) {
			// Goes up one level, e.g. "/a/b" to "/a", and "/a" to "/".
			pwd=parentOf(pwd);
			readScripts();
			return true;
		}
		return false;
	}

	/** Shown again: the store may have changed meanwhile. */
	@Override
	public void onSMShow() {
		super.onSMShow();
		if (Scripts!=null) readScripts();
	}

	static String folderPath(configScript folder) {
		return folderPath(folder.getParent(), folder.getAlias());
	}

	/**
	 * Collapses doubled slashes: parent "/" and name "x" give "//x", then "/x"; parent "/a" gives
	 * "/a/x".
	 */
	static String folderPath(String parent,String name) {
		String path=parent+"/"+name;
		while (path.contains("//")) path=path.replace("//", "/");
		return path;
	}

	static String parentOf(String path) {
		// A slash at position 0 or none at all means the top folder.
		int pos=path.lastIndexOf('/');
		return pos<=0?"/":path.substring(0, pos);
	}

	/**
	 * Keeps the id so putRecord updates the same row. A folder's path is rebuilt from its new
	 * parent, while a script keeps its file path.
	 */
	private static configScript withPlace(configScript s,String parent,int index) {
		String path=s.getIsDirectory()?folderPath(parent,s.getAlias()):s.getRealpath();
		return new configScript(s.getId(),path,s.getAlias(),s.getFlags(),s.getArgs(),parent,index,s.getIsDirectory());
	}

	private void onEditAction(int id) {
		final scriptsAdapter adapter=(scriptsAdapter) Scripts.getAdapter();
		final int sel=adapter.getSelected();
		if (id==R.id.favedit_done) {
			setEditMode(false);
		} else if (id==R.id.favedit_newfolder) {
			askNewFolder();
		} else if (sel<0) {
			Toast.makeText(this, R.string.nothingselected, Toast.LENGTH_SHORT).show();
		} else if (id==R.id.favedit_up || id==R.id.favedit_down) {
			int other=(id==R.id.favedit_up)?sel-1:sel+1;
			// Moving past either end of the list does nothing.
			if (other<0 || other>=adapter.getCount()) return;
			// every row takes its position as index, then the two swap; rows already there stay
			for (int i=0;i<adapter.getCount();i++) {
				// Example: four rows with sel 2 and other 1 get indexes 0, 2, 1, 3. Only rows
				// whose stored index differs are written, which also replaces the default
				// Integer.MAX_VALUE indexes with real positions.
				int index=(i==sel)?other:(i==other)?sel:i;
				configScript s=adapter.getItem(i);
				if (s.getFavoriteIndex()!=index)
					configScriptDB.putRecord(getBaseContext(), withPlace(s, s.getParent(), index));
			}
			// The selection moves with the row before the reread, so readScripts keeps it on the
			// moved row.
			adapter.setSelected(other);
			readScripts();
		} else if (id==R.id.favedit_delete) {
			final configScript s=adapter.getItem(sel);
			floatingDialog dlg=new floatingDialog(getBaseContext());
			dlg.setTitle(R.string.delete);
			dlg.setMessage(getString(R.string.favdeleteask, s.getAlias()));
			dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the direct children are rehomed, each placed under the deleted folder's
					// parent with index Integer.MAX_VALUE.
					if (s.getIsDirectory()) {
						// its contents go up to the folder's parent
						String path=folderPath(s);
						for (configScript child:configScriptDB.getChildren(getBaseContext(), path))
							configScriptDB.putRecord(getBaseContext(), withPlace(child, s.getParent(), Integer.MAX_VALUE));
					}
					configScriptDB.delete(getBaseContext(), s);
					adapter.setSelected(-1);
					readScripts();
				}
			});
			dlg.setNegativeButton(R.string.cancel, null);
			dlg.show();
		} else if (id==R.id.favedit_move) {
			askMove(adapter.getItem(sel));
		}
	}

	private void askMove(final configScript s) {
		final ArrayList<String> targets=new ArrayList<String>();
		// A folder must not move into itself or any folder below it, so those paths are skipped.
		String own=s.getIsDirectory()?folderPath(s):null;
		targets.add("/");
		for (configScript f:configScriptDB.getFolders(getBaseContext())) {
			String path=folderPath(f);
			if (own!=null && (path.equals(own) || path.startsWith(own+"/"))) continue;
			targets.add(path);
		}
		// The current parent is dropped so a move to the same place is not offered; with nothing
		// left, no dialog opens.
		targets.remove(s.getParent());
		if (targets.isEmpty()) return;
		Collections.sort(targets);
		floatingDialog dlg=new floatingDialog(getBaseContext());
		dlg.setTitle(R.string.moveto);
		dlg.setItems(targets.toArray(new String[targets.size()]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				moveTo(s, targets.get(which));
			}
		});
		dlg.show();
	}

	final void moveTo(configScript s,String folder) {
		configScript moved=withPlace(s, folder, Integer.MAX_VALUE);
		// renameFavoritesFolder needs the old path to find the folder row and its contents, so it
		// runs before putRecord writes the folder row by id.
		if (s.getIsDirectory())
			configScriptDB.renameFavoritesFolder(getBaseContext(), folderPath(s), moved.getRealpath());
		configScriptDB.putRecord(getBaseContext(), moved);
		((scriptsAdapter) Scripts.getAdapter()).setSelected(-1);
		readScripts();
	}

	private void askNewFolder() {
		final EditText name=new EditText(getBaseContext());
		name.setSingleLine(true);
		floatingDialog dlg=new floatingDialog(getBaseContext());
		dlg.setTitle(R.string.newdir);
		dlg.setView(name);
		dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				newFolder(name.getText().toString().trim());
			}
		});
		dlg.setNegativeButton(R.string.cancel, null);
		dlg.show();
	}

	final boolean newFolder(String name) {
		// A slash would split the name into folder levels, so it and empty names are rejected.
		if (name.length()==0 || name.contains("/")) {
			Toast.makeText(this, getString(R.string.invalidchars, "/"), Toast.LENGTH_SHORT).show();
			return false;
		}
		// Without an id, putRecord reuses any folder row of the same path and alias. Reusing a
		// name in the same folder therefore updates that row and resets its index rather than
		// adding a second one.
		configScript folder=new configScript(folderPath(pwd,name), name, 0, "", pwd, Integer.MAX_VALUE, true);
		configScriptDB.putRecord(getBaseContext(), folder);
		readScripts();
		return true;
	}
}
