/*
 * Drives the browser's modifyFiles on real files under the app's files directory. gui() reuses the
 * page's filesModifier for copy, move, link, a refused overwrite and delete, running each one
 * through run(), which calls show() and idles the main looper until isModifing turns false. smc()
 * calls show() on a separate thread and reads the return code afterwards, and seven() checks the
 * selection limit across two folders.
 */
package os.tools.manager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import os.tools.fileroottypes.FilerootFile;
import os.tools.manager.fileops.modifyFiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 4: copy, move, link and delete real files through the browser's modifyFiles, and a
 * script's smc cp through the same object.
 */
@RunWith(RobolectricTestRunner.class)
public class modifyFilesTest extends managerTestBase {

	/**
	 * Wraps each File as a FilerootFile built from its path, in the raw ArrayList the setters
	 * take.
	 */
	static ArrayList list(File... files) {
		ArrayList l = new ArrayList();
		for (File f : files)
			l.add(new FilerootFile(f.getPath()));
		return l;
	}

	static FilerootFile fr(File f) {
		return new FilerootFile(f.getPath());
	}

	static void run(final modifyFiles m) throws Exception {
		// show() starts the operation, and the wait then polls for at most 10 s.
		m.show();
		waitFor(new cond() {
			public boolean holds() {
				return !m.isModifing();
			}
		});
	}

	/** copy, move, link and delete from the browser */
	@Test
	public void gui() throws Exception {
		scriptManagerActivity sma = startBrowser();
		File base = new File(sma.getBaseContext().getFilesDir(), "mf");
		File a = write(new File(base, "src/a.txt"), "hello");
		File sub = write(new File(base, "src/sub/b.txt"), "bee").getParentFile();
		File dst = new File(base, "dst");
		File dst2 = new File(base, "dst2");
		dst.mkdirs();
		dst2.mkdirs();
		modifyFiles m = sma.filesModifier;

		// Copying a file and a directory brings the directory's contents along and leaves the
		// sources; the latest toast is the failure message should the code not be 0.
		m.setCopy(list(a, sub), fr(dst));
		run(m);
		assertEquals(ShadowToast.getTextOfLatestToast(), 0, m.getRetCode());
		assertEquals("hello", read(new File(dst, "a.txt")));
		assertEquals("bee", read(new File(dst, "sub/b.txt")));
		assertTrue(a.exists());

		m.setMove(list(new File(dst, "a.txt")), fr(dst2));
		run(m);
		assertFalse(new File(dst, "a.txt").exists());
		assertEquals("hello", read(new File(dst2, "a.txt")));

		// The link in dst is a symbolic link to a, and reading through it gives a's content.
		m.setLink(list(a), fr(dst));
		run(m);
		assertTrue(Files.isSymbolicLink(new File(dst, "a.txt").toPath()));
		assertEquals("hello", read(new File(dst, "a.txt")));

		// the browser never replaces a file of the same name
		write(a, "new");
		// dst2 already holds a.txt with "hello", so the copy ends with code 1 and the old content
		// stays.
		m.setCopy(list(a), fr(dst2));
		run(m);
		assertEquals(1, m.getRetCode());
		assertEquals("hello", read(new File(dst2, "a.txt")));

		// Deleting dst removes it together with the link inside it, while a, the link's target,
		// remains.
		m.setDelete(list(dst), fr(base), false);
		run(m);
		assertFalse(dst.exists());
		assertTrue(a.exists());
	}

	/** a script's smc cp waits for the copy and needs -r for directories */
	@Test
	public void smc() throws Exception {
		scriptManagerActivity sma = startBrowser();
		File base = new File(sma.getBaseContext().getFilesDir(), "smc");
		File dir = write(new File(base, "d/x.txt"), "x").getParentFile();
		final File out = new File(base, "out");
		out.mkdirs();
		final modifyFiles m = sma.getModifyFiles();

		// Without recursion, copying a directory returns 1 and creates nothing; with recursion it
		// returns 0 and the tree is copied.
		assertEquals(1, smcCopy(m, list(dir), fr(out), false));
		assertFalse(new File(out, "d").exists());
		assertEquals(0, smcCopy(m, list(dir), fr(out), true));
		assertEquals("x", read(new File(out, "d/x.txt")));
		// like cp, a script may overwrite a file given as the destination
		File y = write(new File(base, "y.txt"), "why");
		// When the destination is an existing file, its content is replaced by the source's.
		assertEquals(0, smcCopy(m, list(y), fr(new File(out, "d/x.txt")), false));
		assertEquals("why", read(new File(out, "d/x.txt")));
	}

	/** unlicensed: at most 7 selected unless all are in the current folder */
	@Test
	public void seven() throws Exception {
		final scriptManagerActivity sma = startBrowser();
		File files = sma.getBaseContext().getFilesDir();
		for (int i = 0; i < 7; i++)
			write(new File(files, "seven/f" + i), "");
		File f7 = write(new File(files, "eight/f7"), "");
		// The folder is shown in the list before any selection is made.
		show(sma, new File(files, "seven"), 7);
		sma.enableMultiSelection(true);
		for (int i = 0; i < 7; i++)
			assertTrue(sma.doSelection(fr(new File(files, "seven/f" + i)), false));
		show(sma, f7.getParentFile(), 1);
		// In another folder the eighth selection is refused, and the count stays at 7.
		assertFalse(sma.doSelection(fr(f7), false));
		assertEquals(7, sma.selectedFiles.size());
	}

	/**
	 * Reads dir into the list, then waits until the path button points at dir and the adapter has
	 * at least n rows.
	 */
	private static void show(final scriptManagerActivity sma, final File dir, final int n) throws Exception {
		sma.selectedPwdButton.readDirectory(fr(dir), sma.Files);
		waitFor(new cond() {
			public boolean holds() {
				return dir.getPath().equals(sma.selectedPwdButton.dir.getRealPath())
					&& sma.myArrayAdapter.getCount() >= n;
			}
		});
	}

	/**
	 * show() runs on its own thread here and returns after the copy, so getRetCode is the final
	 * code. Meanwhile the test thread keeps idling the main looper until the thread ends; rc stays
	 * at -1 if the thread dies before setting it.
	 */
	private static int smcCopy(final modifyFiles m, final ArrayList src, final FilerootFile dst,
			final boolean recursive) throws Exception {
		final int[] rc = {-1};
		final Thread t = new Thread() {
			public void run() {
				m.setCopy(src, dst);
				m.setRecursive(recursive);
				m.show();
				rc[0] = m.getRetCode();
			}
		};
		t.start();
		waitFor(new cond() {
			public boolean holds() {
				return !t.isAlive();
			}
		});
		return rc[0];
	}
}
