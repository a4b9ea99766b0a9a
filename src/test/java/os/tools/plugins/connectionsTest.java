package os.tools.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import os.tools.fileroottypes.FilerootFile;
import os.tools.main.launcherActivityReal;
import os.tools.manager.scriptManagerActivity;
import os.tools.scriptmanager.R;
import os.tools.scriptmanager.launcherActivity;
import os.tools.utils.floatingDialog;

/**
 * Job 24: home > "add this folder" saves a bookmark, the Uri selector lists it, and picking it
 * opens that folder.
 */
@RunWith(RobolectricTestRunner.class)
public class connectionsTest {
	private scriptManagerActivity sma;

	private void waitFor(String name) throws Exception {
		for (int n = 0; n < 1000; n++) {
			ShadowLooper.idleMainLooper();
			if (sma.getCurrentExecutor().getCurrentFile() != null && sma.getCurrentExecutor().getCurrentFile().getName().equals(name))
				return;
			Thread.sleep(10);
		}
		throw new AssertionError(name + " not opened");
	}

	@Test
	public void bookmark() throws Exception {
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
		launcherActivityReal a = Robolectric.buildActivity(launcherActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		ShadowLooper.idleMainLooper();
		sma = (scriptManagerActivity) a.getActiveFragment();
		File dir = new File(a.getFilesDir(), "bm");
		dir.mkdirs();
		sma.getCurrentExecutor().readDirectory(new FilerootFile(dir.getPath()));
		waitFor("bm");

		sma.onClick(sma.findViewById(R.id.home));
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button3).performClick();
		ShadowLooper.idleMainLooper();
		// the bookmark dialog proposes the folder's name
		Dialog b = ShadowDialog.getLatestDialog();
		b.findViewById(android.R.id.button1).performClick();
		Uri saved = Uri.parse(Uri.fromFile(dir) + "/");
		boolean listed = false;
		for (PluginManager$connectionInfo c : PluginManager.getUris(a))
			listed |= c.uri.equals(saved) && c.name.equals("bm");
		assertTrue(listed);

		sma.getCurrentExecutor().readDirectory(new FilerootFile(a.getFilesDir().getPath()));
		waitFor(a.getFilesDir().getName());
		sma.onClick(sma.findViewById(R.id.home));
		ListView list = ((floatingDialog) ShadowDialog.getLatestDialog()).getListView();
		ListAdapter ad = list.getAdapter();
		for (int i = 0; i < ad.getCount(); i++)
			if (((PluginManager$connectionInfo) ad.getItem(i)).uri.equals(saved))
				ad.getView(i, null, list).performClick();
		waitFor("bm");
		assertEquals(dir.getCanonicalPath(), new File(sma.getCurrentExecutor().getCurrentFile().getRealPath()).getCanonicalPath());
	}
}
