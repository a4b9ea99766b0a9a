package os.tools.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import os.tools.main.InfiniteViewPager;
import os.tools.main.SMFragment;
import os.tools.main.launcherActivityReal;
import os.tools.manager.androidShellPty;
import os.tools.manager.FileBrowser;
import os.tools.manager.managerTestBase;
import os.tools.scriptmanager.R;
import os.tools.scriptmanager.launcherActivity;
import os.tools.utils.SMDaemon;

/**
 * Jobs 13-15 through the console page: a script runs under smd in a pty, its coloured output is
 * drawn by the terminal view, typed text and extra keys reach it, a dialog asked with smc is
 * answered, its exit code is shown; font size and transcript sharing.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsoleJobTest {

	interface cond {
		boolean holds();
	}

	/** Runs the main looper until c holds (20 s at most). */
	static void waitFor(cond c) throws Exception {
		for (int i = 0; i < 2000 && !c.holds(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		ShadowLooper.idleMainLooper();
	}

	static int colorOf(EmulatorView v, String text) {
		EmulatorViewTest.RecordingCanvas c = new EmulatorViewTest.RecordingCanvas();
		v.draw(c);
		int i = c.texts.indexOf(text);
		return i < 0 ? 0 : c.colors.get(i);
	}

	static File scriptFile(String name, String text) throws Exception {
		File script = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		FileOutputStream o = new FileOutputStream(script);
		o.write(text.getBytes());
		o.close();
		return script;
	}

	/** Runs the script in the console, the way another app asks it (LAUNCH_SCRIPT). */
	static ConsoleActivity launch(File script) {
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
		Intent in = new Intent("os.tools.scriptmanager.action.LAUNCH_SCRIPT", Uri.fromFile(script));
		in.setClass(RuntimeEnvironment.getApplication(), launcherActivity.class);
		launcherActivity a = Robolectric.buildActivity(launcherActivity.class, in).setup().get();
		ShadowLooper.idleMainLooper();
		InfiniteViewPager pager = (InfiniteViewPager) a.findViewById(R.id.pager);
		assertEquals(2, pager.getCurrentItem());
		return (ConsoleActivity) pager.getAdapter().instantiateItem(pager, 2);
	}

	static void waitText(final EmulatorView v, final String text) throws Exception {
		waitFor(new cond() {
			public boolean holds() {
				return v.getTranscriptText().contains(text);
			}
		});
		assertTrue(v.getTranscriptText(), v.getTranscriptText().contains(text));
	}

	@Test
	public void job13() throws Exception {
		File script = scriptFile("job13.sh", "#!/bin/sh\nprintf '\\033[31mRED\\033[0m\\n'\nread line\necho \"got $line\"\n"
				+ "echo A$(smc showYesNoDialog Title Sure)Z\nexit 3\n");
		final ConsoleActivity console = launch(script);
		final EmulatorView v = (EmulatorView) console.getView().findViewById(R.id.out);
		waitText(v, "RED");
		assertEquals(EmulatorView.PALETTE[1], colorOf(v, "RED"));

		// typed text reaches the script
		v.onCreateInputConnection(new EditorInfo()).commitText("hello\n", 1);
		waitText(v, "got hello");

		// smc asks a yes/no dialog; "yes" goes back to the script
		waitFor(new cond() {
			public boolean holds() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue("the script's dialog is shown", d != null && d.isShowing());
		d.findViewById(android.R.id.button1).performClick();
		final TextView exitcode = (TextView) console.getView().findViewById(R.id.exitcode);
		waitFor(new cond() {
			public boolean holds() {
				return exitcode.getText().length() > 0;
			}
		});
		assertTrue(v.getTranscriptText(), v.getTranscriptText().contains("AyZ"));
		assertEquals("3", exitcode.getText().toString());
	}

	/** An interpreter that does not exist: the console says so and runs the script with the default shell. */
	@Test
	public void job13Sh() throws Exception {
		EmulatorView v = (EmulatorView) launch(scriptFile("nosh.sh", "#!/no/sh\necho RAN$((6*7))\n")).getView().findViewById(R.id.out);
		waitText(v, "RAN42");
		assertTrue(v.getTranscriptText().contains("Error resolving interpreter:/no/sh does not exist"));
	}

	/** A run of a script whose settings were deleted: the console says so and gives a shell. */
	@Test
	public void job13Deleted() throws Exception {
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
		((java.util.Vector) ReflectionHelpers.getStaticField(androidShellPty.class, "ejecutando")).clear();
		Activity from = Robolectric.setupActivity(Activity.class);
		ConsoleActivity.launch(from, 999L);
		Intent run = Shadows.shadowOf(from).getNextStartedActivity();
		InfiniteViewPager pager = (InfiniteViewPager) Robolectric.buildActivity(launcherActivity.class, run).setup().get().findViewById(R.id.pager);
		ShadowLooper.idleMainLooper();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.scriptconfigdeleted, 999L), ShadowToast.getTextOfLatestToast());
		final EmulatorView v = (EmulatorView) ((ConsoleActivity) pager.getAdapter().instantiateItem(pager, 2)).getView().findViewById(R.id.out);
		shellEvaluates(v);
	}

	/**
	 * Leave a running script (back > leave in background), reattach it from the favorites menu,
	 * reattach it again from a new app process, and kill it.
	 */
	@Test
	public void job13Re() throws Exception {
		// the daemon starts anew in this test's data dir, where a new process looks for it
		ReflectionHelpers.setStaticField(os.tools.fileroottypes.FilerootFile.class, "isInited", false);
		dropDaemons();
		ConsoleActivity console = launch(scriptFile("re.sh", "#!/bin/sh\necho UP$((6*7))\nread x\necho \"got $x\"\nread y\n"));
		waitText((EmulatorView) console.getView().findViewById(R.id.out), "UP42");
		int pid = androidShellPty.getPreferredToReatach();
		console.onBackPressed();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(console.getActivity().isFinishing());
		assertTrue(androidShellPty.getScript(pid).getShell().isRunning());

		// favorites menu > console lists it; picking it reattaches
		reattachFromMenu(Robolectric.buildActivity(launcherActivity.class, new Intent(Intent.ACTION_MAIN)).setup(), 1, "re.sh", "UP42");

		// a new process: its daemon connections, running list and listeners start empty; the
		// class loading of SMDaemon and ConsoleActivity gathers the daemon's scripts
		dropDaemons();
		((java.util.Vector) ReflectionHelpers.getStaticField(androidShellPty.class, "ejecutando")).clear();
		((java.util.Vector) ReflectionHelpers.getStaticField(androidShellPty.class, "listeners")).clear();
		ConsoleActivity.shownConsole = null;
		java.util.Vector z = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getStaticField(SMDaemon.class, "rootDaemon"), "reattach");
		z.addAll((java.util.Vector) ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getStaticField(SMDaemon.class, "userDaemon"), "reattach"));
		ReflectionHelpers.setStaticField(SMDaemon.class, "zombiesScripts", z);
		androidShellPty.captureZombies();
		assertEquals(pid, androidShellPty.getPreferredToReatach());

		// the running notification's intent shows the console, which takes the script back
		Intent sw = launcherActivityReal.getSwitchToIntent(RuntimeEnvironment.getApplication(), launcherActivityReal.TypeFragment.CONSOLE, false);
		InfiniteViewPager pager = (InfiniteViewPager) Robolectric.buildActivity(launcherActivity.class, sw).setup().get().findViewById(R.id.pager);
		ShadowLooper.idleMainLooper();
		console = (ConsoleActivity) pager.getAdapter().instantiateItem(pager, 2);
		waitText((EmulatorView) console.getView().findViewById(R.id.out), "got hi");

		// kill: the killed code is shown
		console.getView().findViewById(R.id.imgkill_close).performClick();
		final TextView exitcode = (TextView) console.getView().findViewById(R.id.exitcode);
		waitFor(new cond() {
			public boolean holds() {
				return exitcode.getText().length() > 0;
			}
		});
		assertEquals("" + Integer.MIN_VALUE, exitcode.getText().toString());
	}

	/** Taps the script in the browser page and runs it from its script dialog; the launcher gets the run intent. */
	static ConsoleActivity runFromBrowser(ActivityController<launcherActivity> c, File script) throws Exception {
		InfiniteViewPager pager = (InfiniteViewPager) c.get().findViewById(R.id.pager);
		ListView files = (ListView) ((SMFragment) pager.getAdapter().instantiateItem(pager, 0)).getView().findViewById(R.id.Files_expanded);
		int row = managerTestBase.row(files, script.getName());
		files.performItemClick(null, row, row);
		ShadowLooper.idleMainLooper();
		ShadowDialog.getLatestDialog().findViewById(R.id.run).performClick();
		c.newIntent(Shadows.shadowOf(c.get()).getNextStartedActivity());
		ShadowLooper.idleMainLooper();
		assertEquals(2, pager.getCurrentItem());
		return (ConsoleActivity) pager.getAdapter().instantiateItem(pager, 2);
	}

	/**
	 * Two runs in a row from the browser page, the first closed with the console's close button;
	 * the second left in the background and reattached from the browser page's menu.
	 */
	@Test
	public void job13Browser() throws Exception {
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
		// no other test's script is running in this app, or closing a run would show that one
		((java.util.Vector) ReflectionHelpers.getStaticField(androidShellPty.class, "ejecutando")).clear();
		File one = scriptFile("one.sh", "#!/bin/sh\necho ONE$((6*7))\n");
		File two = scriptFile("two.sh", "#!/bin/sh\necho TWO$((6*7))\nread x\necho \"got $x\"\n");
		ActivityController<launcherActivity> c = Robolectric.buildActivity(launcherActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(one.getParentFile()))).setup();
		ShadowLooper.idleMainLooper();
		InfiniteViewPager pager = (InfiniteViewPager) c.get().findViewById(R.id.pager);
		final ConsoleActivity console = runFromBrowser(c, one);
		waitText((EmulatorView) console.getView().findViewById(R.id.out), "ONE42");
		waitFor(new cond() {
			public boolean holds() {
				return !console.ejecutando.getShell().isRunning();
			}
		});
		console.getView().findViewById(R.id.imgkill_close).performClick();
		c.newIntent(Shadows.shadowOf(c.get()).getNextStartedActivity());
		ShadowLooper.idleMainLooper();
		assertEquals(0, pager.getCurrentItem());

		ConsoleActivity second = runFromBrowser(c, two);
		waitText((EmulatorView) second.getView().findViewById(R.id.out), "TWO42");
		second.onBackPressed();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		c.newIntent(Shadows.shadowOf(c.get()).getNextStartedActivity());
		ShadowLooper.idleMainLooper();
		assertEquals(0, pager.getCurrentItem());

		reattachFromMenu(c, 0, "two.sh", "TWO42");
	}

	/** The page's menu > console lists the running script; picking it reattaches it, with its output, to typed text. */
	static void reattachFromMenu(ActivityController<launcherActivity> c, int page, String name, String shown) throws Exception {
		InfiniteViewPager pager = (InfiniteViewPager) c.get().findViewById(R.id.pager);
		((SMFragment) pager.getAdapter().instantiateItem(pager, page)).onOptionsItemSelected(new RoboMenuItem(R.id.console));
		floatingDialogPick(ShadowDialog.getLatestDialog(), name);
		c.newIntent(Shadows.shadowOf(c.get()).getNextStartedActivity());
		ShadowLooper.idleMainLooper();
		ConsoleActivity console = (ConsoleActivity) pager.getAdapter().instantiateItem(pager, 2);
		EmulatorView v = (EmulatorView) console.getView().findViewById(R.id.out);
		assertTrue(v.getTranscriptText().contains(shown));
		v.onCreateInputConnection(new EditorInfo()).commitText("hi\n", 1);
		waitText(v, "got hi");
	}

	/** Closes the app's daemon connections, as the end of its process does. */
	static void dropDaemons() {
		for (String d : new String[] { "userDaemon", "rootDaemon" }) {
			Object daemon = ReflectionHelpers.getStaticField(SMDaemon.class, d);
			if (ReflectionHelpers.getField(daemon, "Fd") != null)
				ReflectionHelpers.callInstanceMethod(daemon, "stop");
		}
	}

	/** A script's smc requests: a toast, a file pick answered by the browser, a mkdir that partly fails. */
	@Test
	public void job15() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		File script = scriptFile("job15.sh", "#!/bin/sh\nsmc showToastShort hi\necho \"P=$(smc pick -f " + dir + ")\"\n"
				+ "smc mkdir file://" + dir + "/new file://" + dir + "/no/sub 2>&1; echo \"MK=$?\"\n");
		final ConsoleActivity console = launch(script);
		final EmulatorView v = (EmulatorView) console.getView().findViewById(R.id.out);
		waitFor(new cond() {
			public boolean holds() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals("hi", ShadowToast.getTextOfLatestToast());

		// pick -f opens the file browser; its result goes back to the script
		final ShadowActivity act = Shadows.shadowOf(console.getActivity());
		waitFor(new cond() {
			public boolean holds() {
				return act.peekNextStartedActivityForResult() != null;
			}
		});
		Intent pick = act.getNextStartedActivityForResult().intent;
		assertEquals(FileBrowser.class.getName(), pick.getComponent().getClassName());
		assertEquals(dir.getPath(), pick.getStringExtra("DIR"));
		act.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(dir, "a.txt"))));
		waitText(v, "P=" + dir + "/a.txt");

		// mkdir makes what it can; a missing parent comes back as an ERROR line and code 1
		waitText(v, "MK=");
		assertTrue(v.getTranscriptText(), v.getTranscriptText().contains("Unable create file://" + dir + "/no/sub\nMK=1"));
		assertTrue(new File(dir, "new").isDirectory());
	}

	/** Dialogs asked without their text: the script gets the error line. */
	@Test
	public void job15NoText() throws Exception {
		EmulatorView v = (EmulatorView) launch(scriptFile("notext.sh", "#!/bin/sh\necho \"[$(smc showOkDialog '')][$(smc showYesNoDialog '' '')]\"\n"))
				.getView().findViewById(R.id.out);
		waitText(v, "[processOkDialog too few arguments][processYesNoDialog too few arguments]");
	}

	/** A file request while the user is on the favorites page: the script gets an error, it does not wait for ever. */
	@Test
	public void job15Away() throws Exception {
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
		android.app.Application app = RuntimeEnvironment.getApplication();
		File dir = app.getFilesDir();
		File script = scriptFile("away.sh", "#!/bin/sh\necho READY\nread x\nsmc mkdir file://" + dir + "/away 2>&1; echo \"MK=$?\"\n");
		Intent in = new Intent("os.tools.scriptmanager.action.LAUNCH_SCRIPT", Uri.fromFile(script));
		in.setClass(app, launcherActivity.class);
		ActivityController<launcherActivity> c = Robolectric.buildActivity(launcherActivity.class, in).setup();
		ShadowLooper.idleMainLooper();
		InfiniteViewPager pager = (InfiniteViewPager) c.get().findViewById(R.id.pager);
		EmulatorView v = (EmulatorView) ((ConsoleActivity) pager.getAdapter().instantiateItem(pager, 2)).getView().findViewById(R.id.out);
		waitText(v, "READY");
		c.newIntent(launcherActivityReal.getSwitchToIntent(app, launcherActivityReal.TypeFragment.FAVORITES, false));
		assertEquals(1, pager.getCurrentItem());
		v.onCreateInputConnection(new EditorInfo()).commitText("\n", 1);
		waitText(v, "MK=");
		assertTrue(v.getTranscriptText(), v.getTranscriptText().contains("Unable execute smc commands in bg\nMK=1"));
	}

	@Test
	public void job14() throws Exception {
		File script = scriptFile("job14.sh", "#!/bin/sh\necho READY\nIFS= read -r line\n"
				+ "[ \"$line\" = \"$(printf '\\033[2~')\" ] && echo INSOK\nread line\necho \"size $(stty size)\"\n");
		ConsoleActivity console = launch(script);
		final EmulatorView v = (EmulatorView) console.getView().findViewById(R.id.out);
		waitText(v, "READY");

		// an extra key of the bar (Ins) sends its sequence
		LinearLayout bar = (LinearLayout) console.getView().findViewById(R.id.extrakeys);
		String ins = console.getString(R.string.key_ins);
		for (int i = 0; i < bar.getChildCount(); i++)
			if (ins.equals(((Button) bar.getChildAt(i)).getText().toString())) {
				bar.getChildAt(i).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
				bar.getChildAt(i).dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
			}
		v.onCreateInputConnection(new EditorInfo()).commitText("\n", 1);
		waitText(v, "INSOK");

		// the font menu: a size is picked, and the script's pty has the view's size
		console.onOptionsItemSelected(new RoboMenuItem(R.id.font));
		floatingDialogPick(ShadowDialog.getLatestDialog(), "28 (");
		assertEquals(28, console.ejecutando.getFontSize());
		v.onCreateInputConnection(new EditorInfo()).commitText("\n", 1);
		waitText(v, "size " + v.getRows() + " " + v.getCols());

		// the ended script's transcript is shared as text
		final TextView exitcode = (TextView) console.getView().findViewById(R.id.exitcode);
		waitFor(new cond() {
			public boolean holds() {
				return exitcode.getText().length() > 0;
			}
		});
		console.onOptionsItemSelected(new RoboMenuItem(R.id.sharelog));
		Intent chooser = Shadows.shadowOf(console.getActivity()).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("INSOK"));

		// the key size changed on the settings screen: portrait has no split keyboard to resize
		os.tools.manager.Preferences p = Robolectric.buildActivity(os.tools.manager.Preferences.class).setup().get();
		p.findPreference(os.tools.manager.Preferences.CON_KEYSIZE).performClick(p.getPreferenceScreen());
		int width = os.tools.manager.Preferences.getConsoleKeyWidth(p);
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.ancho)).getChildAt(1).performClick();
		assertEquals(width + 1, os.tools.manager.Preferences.getConsoleKeyWidth(p));
	}

	/** An interactive shell (ConsoleActivity.runShell) evaluates what is typed. */
	@Test
	public void job14Shell() throws Exception {
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
		ActivityController<launcherActivity> c =
				Robolectric.buildActivity(launcherActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		launcherActivity a = c.get();
		ShadowLooper.idleMainLooper();
		// the app is running: the shell intent comes as a new intent
		ConsoleActivity.runShell(a, "/");
		c.newIntent(Shadows.shadowOf(a).getNextStartedActivity());
		ShadowLooper.idleMainLooper();
		InfiniteViewPager pager = (InfiniteViewPager) a.findViewById(R.id.pager);
		ConsoleActivity console = (ConsoleActivity) pager.getAdapter().instantiateItem(pager, 2);
		final EmulatorView v = (EmulatorView) console.getView().findViewById(R.id.out);
		shellEvaluates(v);
	}

	/** Waits until v is attached to a shell, which evaluates a typed line; then kills it. */
	static void shellEvaluates(final EmulatorView v) throws Exception {
		waitFor(new cond() {
			public boolean holds() {
				return v.mTermOut != null;
			}
		});
		v.onCreateInputConnection(new EditorInfo()).commitText("echo SH$((6*7))\n", 1);
		waitText(v, "SH42");
		v.mTermOut.kill();
	}

	/** The split keyboard of landscape: a touch on a key types its character. */
	@Test
	@Config(qualifiers = "land")
	public void job14Landscape() throws Exception {
		ConsoleActivity console = launch(scriptFile("land.sh", "#!/bin/sh\necho READY\nread line\necho \"got[$line]\"\n"));
		EmulatorView v = (EmulatorView) console.getView().findViewById(R.id.out);
		waitText(v, "READY");
		LinearLayout left = (LinearLayout) console.getView().findViewById(R.id.left_keys);
		for (String c : new String[] { "w", "e" }) {
			View key = keyLabelled(left, c);
			int[] l = new int[2], k = new int[2];
			left.getLocationOnScreen(l);
			key.getLocationOnScreen(k);
			float x = k[0] - l[0] + key.getWidth() / 2f, y = k[1] - l[1] + key.getHeight() / 2f;
			left.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
			left.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		}
		v.onCreateInputConnection(new EditorInfo()).commitText("\n", 1);
		waitText(v, "got[we]");
		// keys made smaller than the smallest size stay at it (24)
		console.onOptionsItemSelected(new RoboMenuItem(R.id.configkeyboard));
		ViewGroup width = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.ancho);
		for (int i = 0; i < 12; i++)
			width.getChildAt(0).performClick();
		assertEquals(24, os.tools.manager.Preferences.getConsoleKeyWidth(console.getActivity()));
	}

	/** The key of the split keyboard whose main label is text. */
	static View keyLabelled(ViewGroup board, String text) {
		for (int r = 0; r < board.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) board.getChildAt(r);
			for (int i = 0; i < row.getChildCount(); i++) {
				ViewGroup key = (ViewGroup) row.getChildAt(i);
				if (text.equals(((TextView) key.getChildAt(1)).getText().toString()))
					return key;
			}
		}
		throw new AssertionError("no key " + text);
	}

	/** Clicks the row of a floatingDialog list that starts with prefix. */
	static void floatingDialogPick(Dialog d, String prefix) {
		ListView lv = ((os.tools.utils.floatingDialog) d).getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().getItem(i).toString().startsWith(prefix)) {
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
				return;
			}
		throw new AssertionError("no row " + prefix);
	}
}
