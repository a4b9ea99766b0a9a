package os.tools.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import os.tools.main.InfiniteViewPager;
import os.tools.scriptmanager.R;
import os.tools.scriptmanager.launcherActivity;

/**
 * Jobs 13 and 15 through the console page: a script runs under smd in a pty, its coloured output
 * is drawn by the terminal view, typed text reaches it, a dialog asked with smc is answered and
 * its exit code is shown.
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

	@Test
	public void job13() throws Exception {
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
		File script = new File(RuntimeEnvironment.getApplication().getFilesDir(), "job13.sh");
		FileOutputStream o = new FileOutputStream(script);
		o.write(("#!/bin/sh\nprintf '\\033[31mRED\\033[0m\\n'\nread line\necho \"got $line\"\n"
				+ "echo A$(smc showYesNoDialog Title Sure)Z\nexit 3\n").getBytes());
		o.close();
		Intent in = new Intent("os.tools.scriptmanager.action.LAUNCH_SCRIPT", Uri.fromFile(script));
		in.setClass(RuntimeEnvironment.getApplication(), launcherActivity.class);
		launcherActivity a = Robolectric.buildActivity(launcherActivity.class, in).setup().get();
		ShadowLooper.idleMainLooper();
		InfiniteViewPager pager = (InfiniteViewPager) a.findViewById(R.id.pager);
		assertEquals(2, pager.getCurrentItem());
		final ConsoleActivity console = (ConsoleActivity) pager.getAdapter().instantiateItem(pager, 2);
		final EmulatorView v = (EmulatorView) console.getView().findViewById(R.id.out);
		waitFor(new cond() {
			public boolean holds() {
				return v.getTranscriptText().contains("RED");
			}
		});
		assertEquals(v.getTranscriptText(), EmulatorView.PALETTE[1], colorOf(v, "RED"));

		// typed text reaches the script
		v.onCreateInputConnection(new EditorInfo()).commitText("hello\n", 1);
		waitFor(new cond() {
			public boolean holds() {
				return v.getTranscriptText().contains("got hello");
			}
		});
		assertTrue(v.getTranscriptText(), v.getTranscriptText().contains("got hello"));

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
}
