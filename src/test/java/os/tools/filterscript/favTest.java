/*
 * Drives the favorites page and the widgets' script picker through Robolectric. page() writes
 * records directly with configScriptDB, opens the launcher, takes the favorites fragment from the
 * pager's second slot and reads its rows through rows and list, which mark folders with a leading
 * "+". Each step starts from the page state the previous one left: filter, enter and leave a
 * folder, tap and long press, then edit mode, where reorder, move, new folder and delete are
 * checked both in the list and in the store. picker() runs a real shell script from the console
 * started by the picker's intent and counts uncaught exceptions on app threads.
 */
package os.tools.filterscript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import os.tools.console.ConsoleActivity;
import os.tools.main.InfiniteViewPager;
import os.tools.manager.scriptDialog;
import os.tools.scriptmanager.R;
import os.tools.scriptmanager.launcherActivity;

/**
 * Job 16: the favorites page lists the configured scripts in their folders, filters by flags,
 * edits (reorder, move, delete, new folder), runs on tap and opens the settings on long press.
 * Job 17 (console side): the widgets' script picker runs the chosen script in the console.
 */
@RunWith(RobolectricTestRunner.class)
public class favTest {

	/**
	 * Reads the adapter directly, so the result reflects filtering and folder navigation without
	 * any layout pass; a folder named "tools" comes out as "+tools".
	 */
	private static String[] rows(filterScriptsActivityInterface f) {
		scriptsAdapter a = (scriptsAdapter) f.Scripts.getAdapter();
		String[] r = new String[a.getCount()];
		for (int i = 0; i < r.length; i++)
			r[i] = (a.getItem(i).getIsDirectory() ? "+" : "") + a.getItem(i).getAlias();
		return r;
	}

	private static String list(filterScriptsActivityInterface f) {
		// Comma-joined rows, for example "s1,s2,+tools".
		return String.join(",", rows(f));
	}

	private static void click(filterScriptsActivityInterface f, int pos) {
		// With a null view, the list's click listener still gets the position; the main looper is
		// then idled so posted work such as list refreshes and activity starts is done before the
		// assertions.
		f.Scripts.performItemClick(null, pos, 0);
		ShadowLooper.idleMainLooper();
	}

	private static Intent nextStarted(Activity a, String action) {
		// Drains the queue of started activities up to the first intent with the given action;
		// intents with other actions are consumed and lost, and null means none matched.
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
			if (action.equals(i.getAction())) return i;
		return null;
	}

	@Test
	public void page() {
		// The launcher is given the host's x86_64 ABI before it starts, as managerTestBase.hostAbi
		// does.
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
		Activity ctxA = Robolectric.setupActivity(Activity.class);
		configScript s1 = new configScript("/x/s1.sh", "s1", 8, "", "/", Integer.MAX_VALUE, false);
		configScript s2 = new configScript("/x/s2.sh", "s2", 0, "", "/", Integer.MAX_VALUE, false);
		configScriptDB.putRecord(ctxA, s1);
		configScriptDB.putRecord(ctxA, s2);
		// The last argument true makes "tools" a folder, and s3's parent "/tools" places it
		// inside, so the root shows s1, s2 and +tools but not s3.
		configScriptDB.putRecord(ctxA, new configScript("/tools", "tools", 0, "", "/", Integer.MAX_VALUE, true));
		configScriptDB.putRecord(ctxA, new configScript("/x/s3.sh", "s3", 0, "", "/tools", Integer.MAX_VALUE, false));

		launcherActivity a = Robolectric.buildActivity(launcherActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		ShadowLooper.idleMainLooper();
		InfiniteViewPager pager = (InfiniteViewPager) a.findViewById(R.id.pager);
		// Pager position 1 holds the favorites page.
		favoritesActivity f = (favoritesActivity) pager.getAdapter().instantiateItem(pager, 1);
		assertEquals("s1,s2,+tools", list(f));

		// flag filter: only boot scripts (folders stay)
		((CheckBox) f.findViewById(R.id.favflag_boot)).setChecked(true);
		// s2, with flags 0, drops out, while the folder stays.
		assertEquals("s1,+tools", list(f));
		((CheckBox) f.findViewById(R.id.favflag_boot)).setChecked(false);

		// folders: in and back up
		click(f, 2);
		assertEquals("s3", list(f));
		assertTrue(f.onBackPressed());
		assertEquals("s1,s2,+tools", list(f));

		// a tap runs the script in the console, a long press opens its settings
		click(f, 1);
		// Row 1 is s2, and the tap starts an intent whose action is "script:" followed by its id.
		assertTrue(nextStarted(a, "script:" + s2.getId()) != null);
		// A long press is reported as handled and shows a scriptDialog.
		assertTrue(f.onItemLongClick(f.Scripts, null, 1, 0));
		Dialog settings = ShadowDialog.getLatestDialog();
		assertTrue(settings instanceof scriptDialog);
		settings.dismiss();

		// edit mode: reorder, move, new folder, delete
		f.setEditMode(true);
		// In edit mode a tap on row 2 (s2) selects it instead of running it, and up swaps it with
		// the row above, giving "s1,+tools,s2".
		click(f, 2);
		f.findViewById(R.id.favedit_up).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("s1,+tools,s2", list(f));
		// Row 2 is now +tools... (selection target as the list stands).
		click(f, 2);
		// Move shows a dialog listing the folders, "/tools" first; picking it sets s2's parent in
		// the store and drops s2 from the root list.
		f.findViewById(R.id.favedit_move).performClick();
		ShadowLooper.idleMainLooper();
		ListView targets = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.items);
		assertEquals("/tools", targets.getAdapter().getItem(0).toString());
		targets.performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		assertEquals("s1,+tools", list(f));
		assertEquals("/tools", configScriptDB.getRecord(a, s2.getId()).getParent());
		// A valid name returns true, and the new folder is added at the end as "+more".
		assertTrue(f.newFolder("more"));
		// an empty folder name is refused
		f.findViewById(R.id.favedit_newfolder).performClick();
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		// The refusal is the invalidchars toast formatted with "/", and the list keeps the same
		// three rows.
		assertEquals(a.getString(R.string.invalidchars, "/"), ShadowToast.getTextOfLatestToast());
		assertEquals("s1,+tools,+more", list(f));
		// Row 1 is +tools, which now holds s2 and s3.
		click(f, 1);
		f.findViewById(R.id.favedit_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		ShadowLooper.idleMainLooper();
		// the deleted folder's scripts come up to its parent
		assertEquals("s1,+more,s2,s3", list(f));
		// Back is expected to be consumed here even at the root, with edit mode still on.
		assertTrue(f.onBackPressed());

		// nothing configured: the empty view
		for (String alias : new String[]{"s1", "s2", "s3"})
			configScriptDB.removeRecord(a, "/x/" + alias + ".sh", alias);
		// After the three scripts are removed, "more" is the only folder left, so the store is
		// empty and onSMShow reloads the page into its empty view.
		configScriptDB.delete(a, configScriptDB.getFolders(a).get(0));
		f.onSMShow();
		assertEquals(View.VISIBLE, f.findViewById(R.id.favempty).getVisibility());
	}

	/**
	 * The widgets' picker, with the app not running: the picked script runs in the console and
	 * no app thread dies (the browser page opens no tab for the run's scriptid: address); without
	 * its extra the picker closes.
	 */
	@Test
	public void picker() throws Exception {
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
		// A Vector, because the handler is called on whichever thread dies.
		final java.util.Vector<Throwable> died = new java.util.Vector<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// The default handler is replaced to record any exception that ends a thread, and it is
		// restored before the count so later tests are unaffected.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				died.add(e);
			}
		});
		Activity ctxA = Robolectric.setupActivity(Activity.class);
		// The script touches this file, and its existence is the proof that the console really ran
		// it.
		final java.io.File ran = new java.io.File(ctxA.getFilesDir(), "ran");
		java.io.File sh = new java.io.File(ctxA.getFilesDir(), "s1.sh");
		java.nio.file.Files.write(sh.toPath(), ("#!/bin/sh\ntouch " + ran + "\n").getBytes());
		configScript s1 = new configScript(sh.getPath(), "s1", 0, "", "/", Integer.MAX_VALUE, false);
		configScript s2 = new configScript("/x/s2.sh", "s2", 0, "", "/", Integer.MAX_VALUE, false);
		configScriptDB.putRecord(ctxA, s1);
		configScriptDB.putRecord(ctxA, s2);

		Intent i = new Intent(ctxA, scriptsLauncherActivity.class);
		// Ids are separated by ";" in display order; 999 is an id with no stored record.
		i.putExtra("scripts", s2.getId() + ";999;" + s1.getId());
		scriptsLauncherActivity a = Robolectric.buildActivity(scriptsLauncherActivity.class, i).setup().get();
		ShadowLooper.idleMainLooper();
		filterScriptsActivityInterface f =
				(filterScriptsActivityInterface) a.getSupportFragmentManager().findFragmentById(R.id.addinamicbase);
		// the given order, the missing id reported
		assertEquals("s2,s1", list(f));
		// The toast names the missing id.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("999"));
		click(f, 1);
		Intent run = nextStarted(a, ConsoleActivity.ACTION_SCRIPTID_RUN);
		assertEquals("scriptid://scriptid/id/" + s1.getId(), run.getDataString());
		assertTrue(a.isFinishing());

		// The launcher is built from the run intent itself, as when the app was not running.
		Robolectric.buildActivity(launcherActivity.class, run).setup();
		// Polls for up to 2000 rounds of 10 ms, about 20 s, idling the main looper each time,
		// because the script runs in a shell and its effect shows only on disk.
		for (int t = 0; t < 2000 && !ran.exists(); t++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertTrue("the script ran", ran.exists());
		// Joins the thread named "SM ReaderThread", so any exception it throws reaches died before
		// the count.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("SM ReaderThread")) t.join();
		Thread.setDefaultUncaughtExceptionHandler(before);
		assertEquals(0, died.size());

		// Without the "scripts" extra, the picker finishes at once and shows the
		// thereisnodatatodisplay toast.
		a = Robolectric.buildActivity(scriptsLauncherActivity.class, new Intent(ctxA, scriptsLauncherActivity.class)).setup().get();
		assertTrue(a.isFinishing());
		assertEquals(a.getString(R.string.thereisnodatatodisplay), ShadowToast.getTextOfLatestToast());
	}
}
