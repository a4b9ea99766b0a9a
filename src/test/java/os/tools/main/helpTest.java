/*
 * Opens the launcher on favorites and sends the help menu item to each of the three pages taken
 * from the pager, then compares the shown message with that page's help string. The browser and
 * favorites messages are read from the dialog's R.id.message view. The console's is compared with
 * help_console, formatted with the close label and rendered from HTML.
 */
package os.tools.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import os.tools.main.launcherActivityReal.TypeFragment;
import os.tools.scriptmanager.R;
import os.tools.scriptmanager.launcherActivity;

/**
 * Job 26: menu > help on the browser, favorites and console pages shows that page's help text.
 */
@RunWith(RobolectricTestRunner.class)
public class helpTest {

	@Test
	public void helpOfEachPage() {
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
		ActivityController<launcherActivity> c =
				Robolectric.buildActivity(launcherActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		launcherActivity a = c.get();
		ShadowLooper.idleMainLooper();
		// Index i matches the pager position, and only the first two pages have a plain text to
		// compare.
		int[] texts = {R.string.help_browser, R.string.help_favorites};
		c.newIntent(launcherActivityReal.getSwitchToIntent(a, TypeFragment.FAVORITES, false));
		ShadowLooper.idleMainLooper();
		InfiniteViewPager pager = (InfiniteViewPager) a.findViewById(R.id.pager);
		for (int i = 0; i < 3; i++) {
			// the console page is asked without being shown (showing it starts a shell)
			((SMFragment) pager.getAdapter().instantiateItem(pager, i)).onOptionsItemSelected(new RoboMenuItem(R.id.help));
			// The console, at i = 2, is checked after the loop through the latest AlertDialog
			// instead.
			if (i < 2)
				assertEquals(a.getString(texts[i]),
						((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
		}
		// help_console takes the close label as its argument and is rendered from HTML to plain
		// text, as the dialog shows it.
		String console = Html.fromHtml(a.getString(R.string.help_console, a.getString(R.string.close))).toString();
		assertEquals(console, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
