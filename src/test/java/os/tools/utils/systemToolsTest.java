package os.tools.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import os.tools.scriptmanager.R;

/**
 * The help dialog of a page, the market intent and the mount table.
 */
@RunWith(RobolectricTestRunner.class)
public class systemToolsTest {

	@Test
	public void helpShowsThePageText() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		Help.showHelp(a, Help.ht.FAVORITES);
		floatingDialog d = (floatingDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(a.getString(R.string.help_favorites), ((TextView) d.findViewById(R.id.message)).getText().toString());
	}

	@Test
	public void marketPageIntent() {
		Application app = RuntimeEnvironment.getApplication();
		SystemTools.launchMarket(app, "os.tools.smwidgets");
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("market://details?id=os.tools.smwidgets", i.getDataString());
	}

	@Test
	public void mountOfTheAppFolder() {
		String files = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
		RootInfo info = SystemTools.getMountInfo(files);
		assertTrue(info.getInfo(), info.getInfo().startsWith("RW "));
		assertTrue(info.getSize() > 0 && info.getUsed() <= info.getSize() && info.getAvailable() <= info.getSize());
		assertTrue(SystemTools.isMountedRW(files));
		assertEquals(0x0a, SystemTools.hexStringToByteArray("0aff")[0]);
		assertEquals((byte) 0xff, SystemTools.hexStringToByteArray("0aff")[1]);
	}
}
