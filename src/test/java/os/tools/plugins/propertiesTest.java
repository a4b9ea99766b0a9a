/*
 * Checks the properties panel against the real file system under Robolectric. The expected values
 * come from java.nio for POSIX permissions, owner and group, from MessageDigest for the MD5, and
 * from the du command for a folder's size. chmod builds the panel view straight from
 * PluginManager.getPropertiesView, passing a bare Button as apply. panel reaches the same dialog
 * through a long press on a listed row, using the properties helper, which polls the browser list
 * until that row appears. pick drives the owner and group drop-downs through their popup.
 */
package os.tools.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;

import android.app.Dialog;
import android.widget.AbsListView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;
import org.robolectric.shadows.ShadowDialog;

import os.tools.browser.FileBrowserActivityInterface;
import os.tools.browser.FileUtils;
import os.tools.browser.Fileroot;
import os.tools.fileroottypes.FilerootFile;
import os.tools.main.launcherActivityReal;
import os.tools.utils.floatingDialog;
import os.tools.widgets.DWDropDown;
import os.tools.scriptmanager.R;
import os.tools.scriptmanager.launcherActivity;

/**
 * Job 5: the properties panel's permission boxes enable apply only on a change, and apply runs
 * the chmod.
 */
@RunWith(RobolectricTestRunner.class)
public class propertiesTest {
	@Test
	public void chmod() throws Exception {
		// The static Build.CPU_ABI is set by reflection before the launcher is built.
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
		Activity a = Robolectric.buildActivity(launcherActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		ShadowLooper.idleMainLooper();
		File f = new File(a.getFilesDir(), "p.sh");
		Files.write(f.toPath(), "#!/system/bin/sh\n".getBytes());
		// The file starts at rw-r--r--, so ur is checked and ux is not.
		Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rw-r--r--"));
		Button apply = new Button(a);
		View v = PluginManager.getPropertiesView(a, new FilerootFile(f.getPath()), apply);
		assertTrue(((CheckBox) v.findViewById(R.id.ur)).isChecked());
		assertFalse(((CheckBox) v.findViewById(R.id.ux)).isChecked());
		// Apply is enabled only while the boxes differ from the file's mode. Checking ux enables
		// it, and unchecking it again disables it.
		assertFalse(apply.isEnabled());
		((CheckBox) v.findViewById(R.id.ux)).setChecked(true);
		assertTrue(apply.isEnabled());
		((CheckBox) v.findViewById(R.id.ux)).setChecked(false);
		assertFalse(apply.isEnabled());
		((CheckBox) v.findViewById(R.id.ux)).setChecked(true);
		apply.performClick();
		// Applying with ux set gives rwxr--r--. Apply then goes back to disabled because the boxes
		// match the file again.
		assertEquals("rwxr--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath())));
		assertFalse(apply.isEnabled());
	}

	/** Long press > properties: a file's path, size, owner, group, md5, chown, chgrp; a folder's size, free space. */
	@Test
	public void panel() throws Exception {
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
		launcherActivityReal a = Robolectric.buildActivity(launcherActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		ShadowLooper.idleMainLooper();
		FileBrowserActivityInterface b = (FileBrowserActivityInterface) a.getActiveFragment();
		File dir = new File(a.getFilesDir(), "pp"), f = new File(dir, "m.txt");
		new File(dir, "s").mkdirs();
		byte[] data = "some bytes\n".getBytes();
		Files.write(f.toPath(), data);
		// The 70000 zero bytes in s/x give the folder a size that the du check below must agree
		// with.
		Files.write(new File(dir, "s/x").toPath(), new byte[70000]);
		// The read is asynchronous, and properties waits for the row to appear.
		b.getCurrentExecutor().readDirectory(new FilerootFile(dir.getPath()));
		Dialog d = properties(b, "m.txt");
		assertEquals(f.getCanonicalPath(), new File(text(d, R.id.name)).getCanonicalPath());
		// The labels carry a prefix, so only the end is compared. The size uses the same FileUtils
		// formatting as the panel.
		assertTrue(text(d, R.id.size).endsWith(FileUtils.byteCountToDisplaySize(data.length)));
		assertTrue(text(d, R.id.owner).endsWith(": " + Files.getOwner(f.toPath()).getName()));
		assertTrue(text(d, R.id.group).endsWith(": " + Files.readAttributes(f.toPath(), PosixFileAttributes.class).group().getName()));
		d.findViewById(R.id.computemd5).performClick();
		String md5 = "";
		// Each digest byte becomes two lowercase hex digits, so 0x0a gives "0a", matching the
		// panel's text.
		for (byte x : MessageDigest.getInstance("MD5").digest(data))
			md5 += String.format("%02x", x);
		assertEquals("MD5:\n" + md5, text(d, R.id.md5value));
		// to daemon (id 1)
		d.findViewById(R.id.changeownergroup).performClick();
		ShadowLooper.idleMainLooper();
		ChangeOwnerGroupDialog c = (ChangeOwnerGroupDialog) ShadowDialog.getLatestDialog();
		// a typed id that is no number: a message, the owner stays
		((android.widget.EditText) c.v.findViewById(R.id.userid)).setText("x");
		c.v.findViewById(R.id.applyuserid).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(a.getString(R.string.invalidid), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// Both paths were made by this process, so the folder's owner is the file's owner before
		// any change.
		assertEquals(Files.getOwner(dir.toPath()), Files.getOwner(f.toPath()));
		// Positions are looked up in usersId and groupsId, the id lists behind the drop-downs, so
		// id 1 is chosen wherever it sits.
		pick(c, R.id.users, c.usersId.indexOf(1), R.id.applyuserid);
		pick(c, R.id.groups, c.groupsId.indexOf(1), R.id.applygroupid);
		assertEquals("daemon", Files.getOwner(f.toPath()).getName());
		assertEquals("daemon", Files.readAttributes(f.toPath(), PosixFileAttributes.class).group().getName());
		// The already open properties dialog must refresh its owner and group labels after the
		// change.
		assertTrue(text(d, R.id.owner).endsWith(": daemon") && text(d, R.id.group).endsWith(": daemon"));
		d = properties(b, "s");
		d.findViewById(R.id.computemd5).performClick();
		// du -skL follows links and prints the size in kilobytes before a tab. The first field
		// shifted left by 10 (times 1024) gives the expected byte count.
		Process du = new ProcessBuilder("du", "-skL", new File(dir, "s").getPath()).start();
		long k = Long.parseLong(new String(du.getInputStream().readAllBytes()).split("\t")[0]);
		assertEquals("SIZE:\n" + FileUtils.byteCountToDisplaySize(k << 10), text(d, R.id.md5value));
		// available shows the usable space of the folder holding s.
		assertEquals(FileUtils.byteCountToDisplaySize(dir.getUsableSpace()), text(d, R.id.available));
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** Long presses the row of that name and picks properties. */
	private static Dialog properties(FileBrowserActivityInterface b, String name) throws Exception {
		// Polls up to 1000 times with 10 ms sleeps, because rows appear only after the background
		// read.
		for (int n = 0; n < 1000; n++) {
			ShadowLooper.idleMainLooper();
			AbsListView rows = b.Files;
			for (int i = 0; i < rows.getCount(); i++)
				if (name.equals(((Fileroot) rows.getItemAtPosition(i)).getName())) {
					// The long-click listener is called directly, with a null view.
					rows.getOnItemLongClickListener().onItemLongClick(rows, null, i, i);
					ShadowLooper.idleMainLooper();
					ListView items = ((floatingDialog) ShadowDialog.getLatestDialog()).getItems();
					for (int j = 0; j < items.getCount(); j++)
						if (items.getItemAtPosition(j).toString().equals(b.getString(R.string.properties)))
							items.performItemClick(null, j, j);
					ShadowLooper.idleMainLooper();
					return ShadowDialog.getLatestDialog();
				}
			Thread.sleep(10);
		}
		throw new AssertionError(name + " not listed");
	}

	/**
	 * Opens the drop-down, clicks position pos on its popup field read by reflection, then presses
	 * the matching apply button.
	 */
	private static void pick(ChangeOwnerGroupDialog c, int list, int pos, int apply) {
		c.v.findViewById(list).performClick();
		((ListPopupWindow) ReflectionHelpers.getField(c.v.findViewById(list), "popup")).performItemClick(pos);
		c.v.findViewById(apply).performClick();
		ShadowLooper.idleMainLooper();
	}
}
