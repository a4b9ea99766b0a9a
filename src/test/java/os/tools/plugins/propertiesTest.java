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
import java.nio.file.attribute.PosixFilePermissions;

import os.tools.fileroottypes.FilerootFile;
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
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
		Activity a = Robolectric.buildActivity(launcherActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		ShadowLooper.idleMainLooper();
		File f = new File(a.getFilesDir(), "p.sh");
		Files.write(f.toPath(), "#!/system/bin/sh\n".getBytes());
		Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rw-r--r--"));
		Button apply = new Button(a);
		View v = PluginManager.getPropertiesView(a, new FilerootFile(f.getPath()), apply);
		assertTrue(((CheckBox) v.findViewById(R.id.ur)).isChecked());
		assertFalse(((CheckBox) v.findViewById(R.id.ux)).isChecked());
		assertFalse(apply.isEnabled());
		((CheckBox) v.findViewById(R.id.ux)).setChecked(true);
		assertTrue(apply.isEnabled());
		((CheckBox) v.findViewById(R.id.ux)).setChecked(false);
		assertFalse(apply.isEnabled());
		((CheckBox) v.findViewById(R.id.ux)).setChecked(true);
		apply.performClick();
		assertEquals("rwxr--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath())));
		assertFalse(apply.isEnabled());
	}
}
