/*
 * Checks the mount entry for the app's files dir: it must be read-write, and its size figures must
 * be consistent.
 */
package os.tools.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The mount table.
 */
@RunWith(RobolectricTestRunner.class)
public class systemToolsTest {

	@Test
	public void mountOfTheAppFolder() {
		String files = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
		RootInfo info = SystemTools.getMountInfo(files);
		// The info string serves as the failure message, so a wrong mount line is shown in full.
		assertTrue(info.getInfo(), info.getInfo().startsWith("RW "));
		assertTrue(info.getSize() > 0 && info.getUsed() <= info.getSize() && info.getAvailable() <= info.getSize());
		assertTrue(SystemTools.isMountedRW(files));
	}
}
