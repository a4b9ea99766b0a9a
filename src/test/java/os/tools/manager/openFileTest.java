package os.tools.manager;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import os.tools.fileroottypes.FilerootFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 8: tapping a script opens the script dialog; an audio file goes to a viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class openFileTest extends managerTestBase {

	@Test
	public void open() throws Exception {
		scriptManagerActivity sma = startBrowser();
		File dir = new File(sma.getBaseContext().getFilesDir(), "open");
		File sh = write(new File(dir, "run.sh"), "#!/system/bin/sh\necho hi\n");
		sma.onSelectedFile(new FilerootFile(sh.getPath()));
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowDialog.getLatestDialog() instanceof scriptDialog);
		// a configured script whose file is gone: its dialog says so
		os.tools.filterscript.configScript gone = new os.tools.filterscript.configScript(new File(dir, "gone.sh").getPath());
		gone.setAlias("gone");
		os.tools.filterscript.configScriptDB.putRecord(sma.getBaseContext(), gone);
		sma.onSelectedFile(new FilerootFile(gone.getRealpath()));
		ShadowLooper.idleMainLooper();
		assertEquals(sma.getString(os.tools.scriptmanager.R.string.filenotfound),
				((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(os.tools.scriptmanager.R.id.notexists)).getText().toString());

		File mp3 = write(new File(dir, "song.mp3"), "ID3");
		sma.onSelectedFile(new FilerootFile(mp3.getPath()));
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(sma.getActivity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, started.getAction());
		started = started.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("audio/*", started.getType());
		assertTrue(started.getData().getPath().endsWith("song.mp3"));
	}

	/** The viewer's check that others may read a file holds for the root too, which has no parent. */
	@Test
	public void rootReadable() throws Exception {
		startBrowser();
		assertTrue(new FilerootFile("/").canOthersR());
	}
}
