package os.tools.manager;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import os.tools.fileroottypes.FilerootFile;
import os.tools.main.launcherActivityReal;
import os.tools.scriptmanager.R;
import os.tools.scriptmanager.launcherActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

/**
 * Job 3: folders opened in new tabs from the long-press menu, switched and closed; unlicensed,
 * a fourth tab is refused; the tabs survive a rotation.
 */
@RunWith(RobolectricTestRunner.class)
public class tabsTest extends managerTestBase {

	/** Taps the entry of the latest item dialog that reads label. */
	static void pick(String label) {
		ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.items);
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (label.equals(items.getAdapter().getItem(i).toString())) {
				items.performItemClick(null, i, i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no entry " + label);
	}

	static void newTab(scriptManagerActivity sma, File dir) {
		sma.onLongSelected(new FilerootFile(dir.getPath()));
		ShadowLooper.idleMainLooper();
		pick(sma.getString(R.string.openinnewtab));
	}

	/** The tabs' folder names, the selected one in brackets. */
	static String tabs(final scriptManagerActivity sma) throws Exception {
		waitFor(new cond() {
			public boolean holds() {
				return sma.selectedPwdButton.dir != null && sma.myArrayAdapter.getCount() > 0;
			}
		});
		String s = "";
		for (int i = 0; i < sma.openedPwdButtons.getChildCount(); i++) {
			PwdButton p = (PwdButton) sma.openedPwdButtons.getChildAt(i);
			String n = p.dir.getName();
			s += p == sma.selectedPwdButton ? "[" + n + "]" : n;
			s += " ";
		}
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
		for (String n : new String[] {"a", "b", "c"})
			write(new File(base, n + "/f"), n);
		sma.selectedPwdButton.readDirectory(new FilerootFile(base.getPath()), sma.Files);
		assertEquals("[tabs]", tabs(sma));

		newTab(sma, new File(base, "a"));
		assertEquals("tabs [a]", tabs(sma));
		newTab(sma, new File(base, "b"));
		assertEquals("tabs a [b]", tabs(sma));
		// unlicensed: no fourth tab, the current one goes there instead
		newTab(sma, new File(base, "c"));
		assertEquals(sma.getString(R.string.maxopenedtabsinads), ShadowToast.getTextOfLatestToast());
		assertEquals("tabs a [c]", tabs(sma));

		sma.openedPwdButtons.getChildAt(0).performClick();
		assertEquals("[tabs] a c", tabs(sma));
		assertEquals(3, sma.myArrayAdapter.getCount());

		Configuration land = new Configuration(sma.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		c.configurationChange(land);
		ShadowLooper.idleMainLooper();
		scriptManagerActivity old = sma;
		sma = (scriptManagerActivity) ((launcherActivityReal) c.get()).getActiveFragment();
		assertNotSame(old, sma);
		assertEquals("[tabs] a c", tabs(sma));

		sma.findViewById(R.id.close_pwd).performClick();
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
		sma.openedPwdButtons.getChildAt(1).performClick();
		assertEquals("tabs [a] b", tabs(sma));

		Bundle saved = new Bundle();
		c.pause().saveInstanceState(saved).stop();
		ActivityController<launcherActivity> c2 =
				Robolectric.buildActivity(launcherActivity.class, new Intent(Intent.ACTION_MAIN)).setup(saved);
		ShadowLooper.idleMainLooper();
		assertEquals("tabs [a] b", tabs((scriptManagerActivity) c2.get().getActiveFragment()));
	}
}
