package os.tools.manager;

import android.content.Intent;
import android.os.Build;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import android.widget.AbsListView;

import os.tools.browser.Fileroot;
import os.tools.main.launcherActivityReal;
import os.tools.scriptmanager.launcherActivity;

/**
 * Shared steps: host ABI (the daemon built here is x86), the launcher with the browser page in
 * front, real files, and waiting for work done on other threads.
 */
public abstract class managerTestBase {

	static void hostAbi() {
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
	}

	public static scriptManagerActivity startBrowser() {
		hostAbi();
		Intent i = new Intent(Intent.ACTION_MAIN);
		launcherActivityReal a = Robolectric.buildActivity(launcherActivity.class, i).setup().get();
		ShadowLooper.idleMainLooper();
		return (scriptManagerActivity) a.getActiveFragment();
	}

	static File write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream o = new FileOutputStream(f);
		o.write(text.getBytes());
		o.close();
		return f;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	interface cond {
		boolean holds();
	}

	/** Runs the main looper until c holds (10 s at most). */
	static void waitFor(cond c) throws Exception {
		for (int i = 0; i < 1000 && !c.holds(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		ShadowLooper.idleMainLooper();
	}

	/** Position of the row named name once the list shows it with its type loaded (its icon), as the user sees it. */
	public static int row(final AbsListView files, final String name) throws Exception {
		final int[] at = { -1 };
		waitFor(new cond() {
			public boolean holds() {
				for (int i = 0; i < files.getCount(); i++) {
					Fileroot f = (Fileroot) files.getItemAtPosition(i);
					if (f.getName().equals(name) && !f.getMime().equals("UND"))
						at[0] = i;
				}
				return at[0] >= 0;
			}
		});
		if (at[0] < 0)
			throw new AssertionError(name + " not shown");
		return at[0];
	}
}
