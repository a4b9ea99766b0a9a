/*
 * Uses the Robolectric package manager and the app's receivers to check two reactions.
 * packageChange shows that a viewer lookup stays cached until a package-added broadcast, which
 * also rebuilds the add-on list. bootLoop sends boot broadcasts a few milliseconds apart, expects
 * no started activity for the first three and a quick-reboot request on the fourth. It then
 * answers that request through the launcher's dialog and counts the boot script's runs.
 */
package os.tools.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import os.tools.broadcasts.OnBootUpReceiver;
import os.tools.browser.MimeType;
import os.tools.filterscript.configScript;
import os.tools.filterscript.configScriptDB;
import os.tools.fileroottypes.FilerootFile;
import os.tools.plugins.PluginManager;
import os.tools.scriptmanager.R;
import os.tools.scriptmanager.launcherActivity;

/**
 * Job 28: a package change refreshes the viewer (mime) and add-on tables; a fourth boot within
 * ten minutes of the first asks about quick reboots instead of running the boot work.
 */
@RunWith(RobolectricTestRunner.class)
public class pkgBootTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void hostAbi() {
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
	}

	@Test
	public void packageChange() throws Exception {
		FilerootFile.initFilerrot(app);
		FilerootFile doc = new FilerootFile(app.getFilesDir() + "/a.pdf");
		assertFalse(MimeType.hasDefaultApp(app, doc));
		// Kept to compare with the list after the package broadcast.
		ArrayList addOns = PluginManager.getPlugins();

		// a pdf viewer is installed
		ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
		f.addDataType("application/pdf");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, f);
		// The new activity can already be resolved here, so false shows the answer still comes
		// from a cache.
		assertFalse("cached until told", MimeType.hasDefaultApp(app, doc));

		new onBroadcastReceiver().onReceive(app,
				new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.viewer")));
		assertTrue(MimeType.hasDefaultApp(app, doc));
		// A new list object of the same size: the add-on table was rebuilt, while its contents
		// stay the same.
		assertNotSame(addOns, PluginManager.getPlugins());
		assertEquals(addOns.size(), PluginManager.getPlugins().size());
	}

	@Test
	public void bootLoop() throws Exception {
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		for (int i = 1; i <= 3; i++) {
			// The first three boots, a few milliseconds apart, must start nothing.
			Thread.sleep(5);
			new OnBootUpReceiver().onReceive(app, boot);
			assertNull("boot " + i, shadowOf(app).getNextStartedActivity());
		}
		Thread.sleep(5);
		new OnBootUpReceiver().onReceive(app, boot);
		Intent ask = shadowOf(app).getNextStartedActivity();
		assertEquals("os.devwom.smanager.QUICK_REBOOT", ask.getAction());

		// the launcher answers it with the quick reboot question
		android.content.pm.ActivityInfo to = app.getPackageManager().resolveActivity(ask, 0).activityInfo;
		ask.setClassName(to.packageName, to.name);
		Robolectric.buildActivity(launcherActivity.class, ask).setup();
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.fastreboot),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());

		// "yes" sends the after-boot broadcast once: a boot script runs once
		File count = new File(app.getFilesDir(), "count");
		File sh = new File(app.getFilesDir(), "boot.sh");
		// Each run appends one x line, so a single run leaves exactly x and a newline.
		Files.write(sh.toPath(), ("echo x >> " + count + "\n").getBytes());
		configScriptDB.putRecord(app, new configScript(sh.getPath(), "boot", 8, "", "/", Integer.MAX_VALUE, false));
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		ShadowLooper.idleMainLooper();
		// Waits for the background runs to end before the file is read.
		bgRunTest.waitRunsEnded();
		assertEquals("x\n", new String(Files.readAllBytes(count.toPath())));
	}
}
