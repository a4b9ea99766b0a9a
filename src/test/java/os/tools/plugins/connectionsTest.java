/*
 * Exercises folder bookmarks under Robolectric. A folder is read into the current executor, and
 * the home button opens a selector dialog. The selector's neutral button adds a bookmark, its
 * negative button opens the baseDirPref folder, and its rows open saved Uris.
 * PluginManager.getUris and Bookmarks are queried to see what was stored. Each test first calls
 * start, which keeps the active browser fragment in sma. Reads run off the main thread, so every
 * step that opens a folder is followed by waitFor, which polls until the executor's current file
 * has the expected name.
 */
package os.tools.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import os.tools.fileroottypes.FilerootFile;
import os.tools.main.launcherActivityReal;
import os.tools.manager.advancedOptionsDialog;
import os.tools.manager.scriptManagerActivity;
import os.tools.scriptmanager.R;
import os.tools.scriptmanager.launcherActivity;
import os.tools.utils.floatingDialog;

/**
 * Job 24: home > "add this folder" saves a bookmark, the Uri selector lists it, and picking it
 * opens that folder. more(): manage add-ons offers the market, a bookmark is edited, and the
 * selector's HOME Uri opens. bookmarkUnread(): a tab with no folder has nothing to add.
 */
@RunWith(RobolectricTestRunner.class)
public class connectionsTest {
	/**
	 * start sets this field and every helper reads it, so start must run first in each test.
	 */
	private scriptManagerActivity sma;

	/**
	 * Polls up to 1000 times, idling the main looper and sleeping 10 ms each time, which gives
	 * roughly ten seconds at most.
	 */
	private void waitFor(String name) throws Exception {
		for (int n = 0; n < 1000; n++) {
			ShadowLooper.idleMainLooper();
			// The current file stays null until a read succeeds, hence the null check before
			// getName.
			if (sma.getCurrentExecutor().getCurrentFile() != null && sma.getCurrentExecutor().getCurrentFile().getName().equals(name))
				return;
			Thread.sleep(10);
		}
		throw new AssertionError(name + " not opened");
	}

	private launcherActivityReal start() {
		// The static Build.CPU_ABI is set by reflection before the activity is built.
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
		launcherActivityReal a = Robolectric.buildActivity(launcherActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		ShadowLooper.idleMainLooper();
		sma = (scriptManagerActivity) a.getActiveFragment();
		return a;
	}

	/**
	 * lng chooses a long press or a plain item click. Either way, a fresh row view is built from
	 * the adapter for position i.
	 */
	private static void click(floatingDialog d, int i, boolean lng) {
		ListView l = d.getListView();
		if (lng)
			l.getAdapter().getView(i, null, l).performLongClick();
		else
			l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void bookmark() throws Exception {
		launcherActivityReal a = start();
		File dir = new File(a.getFilesDir(), "bm");
		dir.mkdirs();
		sma.getCurrentExecutor().readDirectory(new FilerootFile(dir.getPath()));
		// readDirectory returns before the read ends, so this blocks until the current file is
		// named bm.
		waitFor("bm");

		sma.onClick(sma.findViewById(R.id.home));
		// The selector's neutral button opens the bookmark dialog for the current folder.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button3).performClick();
		ShadowLooper.idleMainLooper();
		// the bookmark dialog proposes the folder's name
		Dialog b = ShadowDialog.getLatestDialog();
		// Accepts the proposed name, which the check below expects to be bm.
		b.findViewById(android.R.id.button1).performClick();
		// The stored Uri is the folder's file Uri plus a trailing slash, so comparing without the
		// slash would fail.
		Uri saved = Uri.parse(Uri.fromFile(dir) + "/");
		boolean listed = false;
		for (PluginManager$connectionInfo c : PluginManager.getUris(a))
			listed |= c.uri.equals(saved) && c.name.equals("bm");
		assertTrue(listed);

		// Moving to the files directory first means that reaching bm again can only come from the
		// bookmark.
		sma.getCurrentExecutor().readDirectory(new FilerootFile(a.getFilesDir().getPath()));
		waitFor(a.getFilesDir().getName());
		sma.onClick(sma.findViewById(R.id.home));
		ListView list = ((floatingDialog) ShadowDialog.getLatestDialog()).getListView();
		ListAdapter ad = list.getAdapter();
		for (int i = 0; i < ad.getCount(); i++)
			if (((PluginManager$connectionInfo) ad.getItem(i)).uri.equals(saved))
				ad.getView(i, null, list).performClick();
		waitFor("bm");
		// Canonical paths are compared because the real path and the File path may differ in form.
		assertEquals(dir.getCanonicalPath(), new File(sma.getCurrentExecutor().getCurrentFile().getRealPath()).getCanonicalPath());
	}

	/** A zip URL the server lacks leaves its tab with no folder: "add this folder" has nothing to add. */
	@Test
	public void bookmarkUnread() throws Exception {
		start();
		// The server has no handlers, so /gone.zip gets a not-found reply and the read ends with
		// an exception.
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		try {
			sma.getCurrentExecutor().readDirectory(Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/gone.zip"));
			// Polls, for about ten seconds at most, until the executor reports an exception.
			for (int n = 0; n < 1000 && sma.getCurrentExecutor().getException() == null; n++) {
				ShadowLooper.idleMainLooper();
				Thread.sleep(10);
			}
			assertEquals(null, sma.getCurrentExecutor().getCurrentFile());
			sma.onClick(sma.findViewById(R.id.home));
			Dialog selector = ShadowDialog.getLatestDialog();
			selector.findViewById(android.R.id.button3).performClick();
			ShadowLooper.idleMainLooper();
			// The selector is still the latest dialog, which shows that the neutral button opened
			// no bookmark dialog when there was no folder.
			assertEquals(selector, ShadowDialog.getLatestDialog());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void more() throws Exception {
		launcherActivityReal a = start();
		// manage add-ons: none installed, so each is offered from the market
		floatingDialog adv = new advancedOptionsDialog(sma);
		adv.show();
		// The advanced options dialog is built directly on the fragment, and its last entry opens
		// the add-ons list.
		click(adv, adv.getListView().getCount() - 1, false);
		floatingDialog addons = (floatingDialog) ShadowDialog.getLatestDialog();
		// Six entries are expected. Entry 1 must start a market details intent for the ssh add-on.
		assertEquals(6, addons.getListView().getCount());
		click(addons, 1, false);
		Intent market = shadowOf(a).getNextStartedActivity();
		assertEquals("market://details?id=os.devwom.smanager.ssh", market.getDataString());

		// a bookmark renamed through long press > edit, then opened
		File dir = new File(a.getFilesDir(), "ed");
		dir.mkdirs();
		Uri u = Uri.parse(Uri.fromFile(dir) + "/");
		// The bookmark is stored directly under the name "old", without going through the dialog.
		Bookmarks.setConection(a, u, "old");
		sma.onClick(sma.findViewById(R.id.home));
		floatingDialog sel = (floatingDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < sel.getListView().getCount(); i++)
			if (((PluginManager$connectionInfo) sel.getListView().getAdapter().getItem(i)).uri.equals(u))
				click(sel, i, true);
		// A long press on the matching row opens that bookmark's menu, and entry 1 of that menu
		// opens the edit dialog.
		click((floatingDialog) ShadowDialog.getLatestDialog(), 1, false);
		Dialog b = ShadowDialog.getLatestDialog();
		// an empty name is refused; the dialog stays
		((TextView) b.findViewById(R.id.name)).setText("");
		b.findViewById(android.R.id.button1).performClick();
		assertEquals(a.getString(R.string.setname), ShadowToast.getTextOfLatestToast());
		assertTrue(b.isShowing());
		((TextView) b.findViewById(R.id.name)).setText("new");
		b.findViewById(android.R.id.button1).performClick();
		// Saving renames the bookmark and also opens its folder, which the following waitFor
		// checks.
		assertEquals("new", Bookmarks.getConectionName(a, u));
		waitFor("ed");

		// the selector's HOME opens the base folder's file:// Uri
		File home = new File(a.getFilesDir(), "hm");
		home.mkdirs();
		// commit writes at once, so the selector reads the new baseDirPref.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putString("baseDirPref", home.getPath()).commit();
		sma.onClick(sma.findViewById(R.id.home));
		// The selector's negative button is the HOME action.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
		waitFor("hm");
		assertEquals(home.getCanonicalPath(), new File(sma.getCurrentExecutor().getCurrentFile().getRealPath()).getCanonicalPath());
	}
}
