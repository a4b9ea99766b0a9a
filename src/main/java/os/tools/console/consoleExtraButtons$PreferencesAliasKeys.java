/*
 * Keeps the console bar's user alias keys as string entries of a private SharedPreferences file,
 * with the alias name as key and the typed text as value. getButtons reads every entry back as
 * extraButton objects sorted by name, while the add and edit dialogs write through store. store
 * removes the old name and puts the new one in a single commit, so a rename moves the entry and a
 * null name deletes it. After each write, consoleExtraButtons.updateButtons is called, and refresh
 * updates the alias list when the calling activity is the Preferences screen.
 */
package os.tools.console;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Vector;

import os.tools.manager.Preferences;
import os.tools.scriptmanager.R;
import os.tools.utils.floatingDialog;

/**
 * The user's alias keys of the console bar, stored as name = text in their own preferences file.
 */
public class consoleExtraButtons$PreferencesAliasKeys {
	static final String PREFS_NAME = "console_alias_keys";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** The alias keys sorted by name. */
	public static Vector<consoleExtraButtons$extraButton> getButtons(Context context) {
		// getAll holds every entry of the file; String.valueOf turns each value into the key's
		// text even if it was not stored as a string.
		Map<String, ?> all = prefs(context).getAll();
		ArrayList<String> names = new ArrayList<String>(all.keySet());
		// Plain String order, so it is case-sensitive: "Zed" sorts before "abc".
		Collections.sort(names);
		Vector<consoleExtraButtons$extraButton> ret = new Vector<consoleExtraButtons$extraButton>();
		for (String name : names)
			ret.add(new consoleExtraButtons$extraButton(name, String.valueOf(all.get(name))));
		return ret;
	}

	static void store(Context context, String oldAlias, String alias, String command) {
		SharedPreferences.Editor ed = prefs(context).edit();
		// Removals in one editor are applied before puts, so editing an alias without renaming it
		// still ends up holding the new text.
		if (oldAlias != null)
			ed.remove(oldAlias);
		// A null name only deletes; the neutral Delete button passes null for both name and text.
		if (alias != null)
			ed.putString(alias, command);
		// commit writes synchronously, so the change is stored before updateButtons is called.
		ed.commit();
		consoleExtraButtons.updateButtons();
	}

	public static void addAliasDialog(Activity activity) {
		showDialog(activity, null);
	}

	public static void editAliasDialog(Activity activity, String alias) {
		showDialog(activity, alias);
	}

	private static void refresh(Activity activity) {
		if (activity instanceof Preferences)
			((Preferences) activity).updateAliasKeys();
	}

	/** Name and text fields; OK stores, and when editing, the neutral button deletes. */
	private static void showDialog(final Activity activity, final String oldAlias) {
		final floatingDialog dlg = new floatingDialog(activity);
		dlg.setTitle(oldAlias == null ? R.string.cons_alias_add : R.string.cons_alias_edit);
		LinearLayout ll = new LinearLayout(activity);
		ll.setOrientation(LinearLayout.VERTICAL);
		final EditText name = new EditText(activity);
		name.setHint(R.string.cons_alias_name);
		name.setSingleLine(true);
		final EditText command = new EditText(activity);
		command.setHint(R.string.cons_alias_command);
		if (oldAlias != null) {
			name.setText(oldAlias);
			// Falls back to "" if the entry is gone by the time the dialog opens.
			command.setText(prefs(activity).getString(oldAlias, ""));
		}
		ll.addView(name);
		ll.addView(command);
		dlg.setView(ll);
		dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				// Only the name is trimmed; the text is stored exactly as typed, spaces included.
				String n = name.getText().toString().trim();
				// A name that is blank after trimming stores nothing and shows a short notice.
				if (n.length() <= 0) {
					Toast.makeText(activity, R.string.cons_alias_noname, Toast.LENGTH_SHORT).show();
					return;
				}
				store(activity, oldAlias, n, command.getText().toString());
				refresh(activity);
			}
		});
		// Delete is offered only when editing, since a new alias has nothing to remove yet.
		if (oldAlias != null)
			dlg.setNeutralButton(R.string.cons_delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					store(activity, oldAlias, null, null);
					refresh(activity);
				}
			});
		dlg.setNegativeButton(R.string.cancel, null);
		dlg.show();
	}
}
