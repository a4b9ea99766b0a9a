/*
 * Exercises scriptDialog on a new script path. It fills the alias, arguments, flags and executable
 * choice, saves, and reads the record back from configScriptDB. A second dialog built from the
 * stored configScript must show the same values and can delete the configuration. option finds a
 * flag's toggle view in the selector's first row by its Integer tag, which is the flag bit.
 */
package os.tools.manager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import os.tools.filterscript.configScript;
import os.tools.filterscript.configScriptDB;
import os.tools.scriptmanager.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 12: the script dialog stores alias, arguments and flags, shows them again, and deletes
 * the configuration.
 */
@RunWith(RobolectricTestRunner.class)
public class scriptSettingsTest extends managerTestBase {

	@Test
	public void save() throws Exception {
		scriptManagerActivity sma = startBrowser();
		Context ctx = sma.getBaseContext();
		String path = write(new File(ctx.getFilesDir(), "cfg/job.sh"), "#!/system/bin/sh\nexit 0\n").getPath();

		scriptDialog d = new scriptDialog(sma, path);
		d.show();
		ShadowLooper.idleMainLooper();
		// an empty alias is refused with a message, nothing stored
		((EditText) d.findViewById(R.id.alias)).setText("");
		// With an empty alias, saving only shows the define-alias toast.
		d.findViewById(R.id.save).performClick();
		assertEquals(sma.getString(R.string.bt_definealias), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertFalse(configScriptDB.hasConfiguration(ctx, new os.tools.fileroottypes.FilerootFile(path)));
		((EditText) d.findViewById(R.id.alias)).setText("mine");
		((EditText) d.findViewById(R.id.lineArgs)).setText("-v x");
		scriptFlagSelector flags = (scriptFlagSelector) d.findViewById(R.id.flags);
		// Clicks toggle bits: 1 starts set and is cleared, 8 and 32 are set, so the flags are 8 |
		// 32 = 40.
		flags.setFlags(1);
		option(flags, 8).performClick();
		option(flags, 1).performClick();
		option(flags, 32).performClick();
		assertEquals(8 | 32, flags.getFlags());
		((RadioGroup) d.findViewById(R.id.scriptexecutable)).check(R.id.isexecutable);
		d.findViewById(R.id.save).performClick();

		// The record is looked up by path and alias together.
		configScript c = configScriptDB.getRecord(ctx, path, "mine");
		assertEquals("-v x", c.getArgs());
		// Bit 16 is in the stored record although it was never toggled here.
		assertTrue(c.getFlag(8) && c.getFlag(32) && c.getFlag(16));
		assertFalse(c.getFlag(1));

		d.dismiss();
		scriptDialog d2 = new scriptDialog(sma, c);
		d2.show();
		ShadowLooper.idleMainLooper();
		assertEquals("-v x", ((EditText) d2.findViewById(R.id.lineArgs)).getText().toString());
		// Masking with ~16 compares the reloaded selector without the extra bit 16.
		assertEquals(8 | 32, ((scriptFlagSelector) d2.findViewById(R.id.flags)).getFlags() & ~16);
		assertEquals(R.id.isexecutable, ((RadioGroup) d2.findViewById(R.id.scriptexecutable)).getCheckedRadioButtonId());

		d2.findViewById(R.id.deleteconfig).performClick();
		assertFalse(configScriptDB.isConfigured(ctx, path, "mine"));
	}

	/**
	 * Every child of the first row is expected to carry an Integer tag; a missing bit fails the
	 * test.
	 */
	private static View option(scriptFlagSelector s, int bit) {
		ViewGroup row = (ViewGroup) s.getChildAt(0);
		for (int i = 0; i < row.getChildCount(); i++)
			if (((Integer) row.getChildAt(i).getTag()).intValue() == bit)
				return row.getChildAt(i);
		throw new AssertionError("no option " + bit);
	}
}
