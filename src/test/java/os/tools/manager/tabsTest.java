/*
 * Drives the file manager's tab strip under Robolectric. The launcher activity is built, and its
 * active scriptManagerActivity fragment reads a folder tree written into the app's files
 * directory. Folders are opened in new tabs through the long-press item dialog. The tabs helper
 * waits for the background read, then renders the strip as one string with the selected name in
 * brackets, so each check is a single string comparison. The tests cover the tab cap, switching,
 * closing, a configuration change, restoring from saved instance state, and a blocked reader whose
 * tab is closed.
 */
package os.tools.manager;

import android.content.Intent;
import android.app.Dialog;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;

import os.tools.fileroottypes.FilerootFile;
import os.tools.main.launcherActivityReal;
import os.tools.scriptmanager.R;
import os.tools.scriptmanager.launcherActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * Job 3: folders opened in new tabs from the long-press menu, switched and closed; unlicensed,
 * a fourth tab is refused; the tabs survive a rotation; a tab closed while its read waits still
 * ends that read.
 */
@RunWith(RobolectricTestRunner.class)
public class tabsTest extends managerTestBase {

	/** Taps the entry of the latest item dialog that reads label. */
	static void pick(String label) {
		// Only the most recent dialog is searched, so this must run right after the long press
		// that opened the item menu.
		ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.items);
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			// Entries match by toString, so the label must equal the shown text exactly, and the
			// first match wins.
			if (label.equals(items.getAdapter().getItem(i).toString())) {
				items.performItemClick(null, i, i);
				// Idling lets the work posted by the click run before the caller asserts.
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		// If no entry matches, the test fails here rather than silently doing nothing.
		throw new AssertionError("no entry " + label);
	}

	/**
	 * Long-presses dir as a FilerootFile, lets the menu appear, then picks the entry carrying the
	 * openinnewtab string.
	 */
	static void newTab(scriptManagerActivity sma, File dir) {
		sma.onLongSelected(new FilerootFile(dir.getPath()));
		ShadowLooper.idleMainLooper();
		pick(sma.getString(R.string.openinnewtab));
	}

	/** The tabs' folder names, the selected one in brackets. */
	static String tabs(final scriptManagerActivity sma) throws Exception {
		// The read runs off the main thread, so the strip is read only once the selected tab has a
		// folder and the list shows rows. An empty folder would never meet this, which is why
		// every test folder gets a file.
		waitFor(new cond() {
			public boolean holds() {
				return sma.selectedPwdButton.dir != null && sma.myArrayAdapter.getCount() > 0;
			}
		});
		String s = "";
		// Child order is the on-screen tab order. For example, three tabs with the middle one
		// selected render as "tabs [a] b".
		for (int i = 0; i < sma.openedPwdButtons.getChildCount(); i++) {
			PwdButton p = (PwdButton) sma.openedPwdButtons.getChildAt(i);
			String n = p.dir.getName();
			s += p == sma.selectedPwdButton ? "[" + n + "]" : n;
			s += " ";
		}
		// Trimming drops the space left after the last name.
		return s.trim();
	}

	@Test
	public void tabs() throws Exception {
		hostAbi();
		ActivityController<launcherActivity> c =
				Robolectric.buildActivity(launcherActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		ShadowLooper.idleMainLooper();
		scriptManagerActivity sma = (scriptManagerActivity) c.get().getActiveFragment();
		File base = new File(sma.getBaseContext().getFilesDir(), "tabs");
		// Each of a, b and c gets one file f, so each folder lists a row and the tabs wait can
		// end.
		for (String n : new String[] {"a", "b", "c"})
			write(new File(base, n + "/f"), n);
		// The first tab is pointed straight at base, so the starting strip is just "[tabs]".
		sma.selectedPwdButton.readDirectory(new FilerootFile(base.getPath()), sma.Files);
		assertEquals("[tabs]", tabs(sma));

		newTab(sma, new File(base, "a"));
		assertEquals("tabs [a]", tabs(sma));
		newTab(sma, new File(base, "b"));
		assertEquals("tabs a [b]", tabs(sma));
		// unlicensed: no fourth tab, the current one goes there instead
		newTab(sma, new File(base, "c"));
		// The third new tab is refused with the maxopenedtabsinads toast. The next check shows the
		// selected tab b was reused for c, which keeps three tabs.
		assertEquals(sma.getString(R.string.maxopenedtabsinads), ShadowToast.getTextOfLatestToast());
		assertEquals("tabs a [c]", tabs(sma));

		sma.openedPwdButtons.getChildAt(0).performClick();
		// Selecting the base tab lists its three subfolders a, b and c, hence the count of 3.
		assertEquals("[tabs] a c", tabs(sma));
		assertEquals(3, sma.myArrayAdapter.getCount());

		// The current configuration is copied so that only the orientation changes.
		Configuration land = new Configuration(sma.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		c.configurationChange(land);
		ShadowLooper.idleMainLooper();
		scriptManagerActivity old = sma;
		// configurationChange recreates the activity, so the fragment is fetched again.
		// assertNotSame proves it is a new instance that rebuilt the same strip.
		sma = (scriptManagerActivity) ((launcherActivityReal) c.get()).getActiveFragment();
		assertNotSame(old, sma);
		assertEquals("[tabs] a c", tabs(sma));

		sma.findViewById(R.id.close_pwd).performClick();
		// Closing the selected base tab makes the next remaining tab, a, the selected one.
		assertEquals("[a] c", tabs(sma));
	}

	/** A new process gets the tabs back from the saved state, the selected one too. */
	@Test
	public void savedState() throws Exception {
		hostAbi();
		ActivityController<launcherActivity> c =
				Robolectric.buildActivity(launcherActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		ShadowLooper.idleMainLooper();
		scriptManagerActivity sma = (scriptManagerActivity) c.get().getActiveFragment();
		File base = new File(sma.getBaseContext().getFilesDir(), "tabs");
		write(new File(base, "a/f"), "a");
		write(new File(base, "b/f"), "b");
		sma.selectedPwdButton.readDirectory(new FilerootFile(base.getPath()), sma.Files);
		newTab(sma, new File(base, "a"));
		newTab(sma, new File(base, "b"));
		// The middle tab is selected so that the restore must bring back the selection, not just
		// the last tab opened.
		sma.openedPwdButtons.getChildAt(1).performClick();
		assertEquals("tabs [a] b", tabs(sma));

		Bundle saved = new Bundle();
		// The bundle filled during pause, save and stop is handed to a second controller's setup,
		// as a new process would receive it.
		c.pause().saveInstanceState(saved).stop();
		ActivityController<launcherActivity> c2 =
				Robolectric.buildActivity(launcherActivity.class, new Intent(Intent.ACTION_MAIN)).setup(saved);
		ShadowLooper.idleMainLooper();
		assertEquals("tabs [a] b", tabs((scriptManagerActivity) c2.get().getActiveFragment()));
	}

	/**
	 * A tab closed while its read waits behind another tab's, here a zip URL whose reader holds
	 * the readers until its network question is answered: the closed tab's reader still ends.
	 */
	@Test
	public void closedWhileWaiting() throws Exception {
		final scriptManagerActivity sma = startBrowser();
		File dir = new File(sma.getBaseContext().getFilesDir(), "wait");
		write(new File(dir, "f"), "f");
		// Port 0 lets the system pick a free port. Every request to /t.zip gets 200 with the three
		// bytes "zip", and the length header is 3 to match.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/t.zip", new HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				x.sendResponseHeaders(200, 3);
				x.getResponseBody().write("zip".getBytes());
				x.close();
			}
		});
		server.start();
		try {
			sma.selectedPwdButton.readDirectory(Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/t.zip"));
			// parse is the tab's first reader. The wait below requires it to end and be replaced
			// by another reader on the same tab.
			final ReaderThread parse = sma.selectedPwdButton.readingThread;
			final PwdButton zip = sma.selectedPwdButton;
			// the zip's listing waits for the question, holding the readers
			waitFor(new cond() {
				public boolean holds() {
					ReaderThread r = zip.readingThread;
					// The wait holds once the first reader is dead, a different reader sits on the
					// tab, and that reader is BLOCKED on a monitor while the question dialog
					// shows.
					return !parse.isAlive() && r != parse && r.getState() == Thread.State.BLOCKED;
				}
			});
			Dialog question = ShadowDialog.getLatestDialog();
			assertTrue(question.isShowing());
			newTab(sma, dir);
			// The new tab's reader is captured before its tab is closed, because closing changes
			// selectedPwdButton.
			final ReaderThread waiting = sma.selectedPwdButton.readingThread;
			sma.findViewById(R.id.close_pwd).performClick();
			// The question is answered with the negative button only after the tab is closed. This
			// releases the blocked reader so the queued one can run to its end.
			question.findViewById(android.R.id.button2).performClick();
			waitFor(new cond() {
				public boolean holds() {
					return !waiting.isAlive();
				}
			});
			// Besides the thread dying, hasFinish must report true for the closed tab's reader.
			assertTrue(waiting.hasFinish());
		} finally {
			// A zero delay in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}
}
