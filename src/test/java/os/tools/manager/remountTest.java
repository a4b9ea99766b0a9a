package os.tools.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import os.tools.browser.AutoRW_RO_Manager;
import os.tools.fileroottypes.FilerootFile;
import os.tools.manager.fileops.modifyFiles;
import os.tools.scriptmanager.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 11: on read-only tmpfs mounts the test makes (the JVM runs as root here; elsewhere the
 * tests are skipped): a copy there asks the remount question and, answered, remounts rw, writes
 * and goes back to ro; advanced > remount switches /system, browsing as root only; a file there
 * opened through a copy keeps the edited copy when it cannot be put back.
 */
@RunWith(RobolectricTestRunner.class)
public class remountTest extends managerTestBase {

	static int sh(String... cmd) throws Exception {
		return new ProcessBuilder(cmd).redirectErrorStream(true).start().waitFor();
	}

	/** The options of the mount at path, as /proc/mounts lists them. */
	static String options(String path) throws IOException {
		String opts = null;
		for (String l : Files.readAllLines(Paths.get("/proc/mounts"))) {
			String[] f = l.split(" ");
			if (f[1].equals(path))
				opts = f[3];
		}
		return opts;
	}

	static void root(scriptManagerActivity sma, boolean on) {
		Preferences.setBrowseAsRoot(sma.getBaseContext(), on);
		FilerootFile.setRootMode(on);
	}

	static void run(final modifyFiles m) throws Exception {
		waitFor(new cond() {
			public boolean holds() {
				return !m.isModifing();
			}
		});
	}

	@Test
	public void question() throws Exception {
		scriptManagerActivity sma = startBrowser();
		File files = sma.getBaseContext().getFilesDir();
		File src = write(new File(files, "src.txt"), "data");
		File ro = new File(files, "ro");
		ro.mkdirs();
		assertTrue(sh("mount", "-t", "tmpfs", "-o", "ro,size=1m", "smtest", ro.getPath()) == 0);
		try {
			modifyFiles m = sma.filesModifier;
			// as the user there is no question, and the write fails
			m.setCopy(modifyFilesTest.list(src), modifyFilesTest.fr(ro));
			m.show();
			run(m);
			assertEquals(1, m.getRetCode());
			assertFalse(new File(ro, "src.txt").exists());

			root(sma, true);
			m.setCopy(modifyFilesTest.list(src), modifyFilesTest.fr(ro));
			m.show();
			ShadowLooper.idleMainLooper();
			Dialog d = ShadowDialog.getLatestDialog();
			assertTrue(d instanceof AutoRW_RO_Manager.Alert);
			d.findViewById(android.R.id.button1).performClick();
			run(m);
			assertEquals(ShadowToast.getTextOfLatestToast(), 0, m.getRetCode());
			assertEquals("data", read(new File(ro, "src.txt")));
			assertTrue(options(ro.getPath()).startsWith("ro,"));
			// the record of mounts left rw is gone once they are ro again
			assertFalse(new File("/dev/.SMmountlog").exists());
		} finally {
			root(sma, false);
			sh("umount", ro.getPath());
		}
	}

	/**
	 * A file on a read-only mount opened through a copy: the viewer edits the copy, and when it
	 * cannot be put back the edited copy stays.
	 */
	@Test
	public void editedCopy() throws Exception {
		scriptManagerActivity sma = startBrowser();
		File ro = new File(sma.getBaseContext().getFilesDir(), "ro");
		ro.mkdirs();
		// the copy goes to /sdcard's cache folder, which the host lacks
		boolean sdcard = new File("/sdcard").exists();
		assertTrue(sh("mount", "-t", "tmpfs", "-o", "size=1m", "smtest", ro.getPath()) == 0);
		try {
			File song = write(new File(ro, "song.mp3"), "ID3");
			assertTrue(sh("mount", "-o", "remount,ro", ro.getPath()) == 0);
			sma.onSelectedFile(new FilerootFile(song.getPath()));
			ShadowLooper.idleMainLooper();
			// no write access: open a copy, which the browser makes with its progress dialog
			ShadowDialog.getLatestDialog().findViewById(android.R.id.button3).performClick();
			final ShadowActivity shown = shadowOf(sma.getActivity());
			waitFor(new cond() {
				public boolean holds() {
					return shown.peekNextStartedActivityForResult() != null;
				}
			});
			ShadowActivity.IntentForResult viewer = shown.getNextStartedActivityForResult();
			File copy = new File(((Intent) viewer.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getPath());
			write(copy, "edited");
			shadowOf(sma.getActivity()).receiveResult(viewer.intent, Activity.RESULT_OK, null);
			ShadowLooper.idleMainLooper();
			// put the modified file back: yes
			ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
			ShadowLooper.idleMainLooper();
			assertEquals(sma.getString(R.string.errorwhilecopying), ShadowToast.getTextOfLatestToast());
			assertEquals("ID3", read(song));
			assertEquals("edited", read(copy));
		} finally {
			sh("umount", ro.getPath());
			if (!sdcard)
				sh("rm", "-r", "/sdcard");
		}
	}

	/** Menu > advanced > "Remount /system as ..." and its OK. */
	static void advanced(scriptManagerActivity sma, String mode, boolean ok) {
		sma.onOptionsItemSelected(new RoboMenuItem(R.id.advanced));
		ShadowLooper.idleMainLooper();
		tabsTest.pick(sma.getString(R.string.remountsystem, mode));
		if (ok) {
			ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void advanced() throws Exception {
		File sys = new File("/system");
		// the host has no /system: the test makes it and a read-only tmpfs on it
		assertTrue(!sys.exists() && sys.mkdir());
		try {
			assertTrue(sh("mount", "-t", "tmpfs", "-o", "ro,size=1m", "smtest", "/system") == 0);
			scriptManagerActivity sma = startBrowser();
			try {
				advanced(sma, "rw", false);
				assertEquals(sma.getString(R.string.browseasrootrequired), ShadowToast.getTextOfLatestToast());
				Intent prefs = shadowOf(sma.getActivity()).getNextStartedActivity();
				assertEquals(Preferences.class.getName(), prefs.getComponent().getClassName());

				root(sma, true);
				advanced(sma, "rw", true);
				assertTrue(options("/system").startsWith("rw,"));
				write(new File(sys, "x"), "x");
				advanced(sma, "ro", true);
				assertTrue(options("/system").startsWith("ro,"));
				assertEquals("x", read(new File(sys, "x")));
				assertFalse(sys.canWrite());
			} finally {
				root(sma, false);
				sh("umount", "/system");
			}
		} finally {
			sys.delete();
		}
	}
}
