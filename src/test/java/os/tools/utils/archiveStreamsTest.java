/*
 * Builds a tar, a gzip tar and a bzip2 tar of the same 300000 random bytes with the system tar in
 * setup. The plain tar is kept in memory as the reference. Each test wraps one compressed archive
 * in its random-access decoder. check then compares a full read against the reference and two
 * 5000-byte reads after seeks.
 */
package os.tools.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;

import os.tools.fileroottypes.FilerootJavaFile;
import os.tools.fileroottypes.randominputstream.BZip2RandomInputStream;
import os.tools.fileroottypes.randominputstream.FilerootRandomInputStream;
import os.tools.fileroottypes.randominputstream.GzipRandomInputStream;
import os.tools.fileroottypes.randominputstream.RandomInputStream;

/**
 * .tgz and .tbz2 archives made by tar, read back through the native decoders, also with seeks
 * backwards (decoder reset) and forwards (skip).
 */
@RunWith(RobolectricTestRunner.class)
public class archiveStreamsTest {

	private File dir;
	private byte[] tar;

	@Before
	public void makeArchives() throws Exception {
		// Calling Exec first makes its class initialise before any decoder runs.
		Exec.version();
		dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "arch");
		File content = new File(dir, "content");
		content.mkdirs();
		byte[] data = new byte[300000];
		// The fixed seed gives the same bytes on every run.
		new Random(2).nextBytes(data);
		FileOutputStream o = new FileOutputStream(new File(content, "random.bin"));
		o.write(data);
		o.close();
		run("tar", "-cf", "a.tar", "content");
		run("tar", "-czf", "a.tgz", "content");
		run("tar", "-cjf", "a.tbz2", "content");
		tar = readAll(new java.io.FileInputStream(new File(dir, "a.tar")));
	}

	private void run(String... cmd) throws Exception {
		// Runs in the archive dir, so the relative names resolve there. inheritIO shows tar's own
		// output, and a non-zero exit fails setup.
		assertEquals(0, new ProcessBuilder(cmd).directory(dir).inheritIO().start().waitFor());
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[7000];
		int n;
		// The loop ends on any count of zero or less, not only on -1.
		while ((n = in.read(buf, 0, buf.length)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private void check(RandomInputStream in) throws Exception {
		assertArrayEquals(tar, readAll(in));
		// After the full read the stream sits at its end, so 100000 lies behind it and the decoder
		// has to start over.
		in.seek(100000);
		byte[] part = new byte[5000];
		// The read must return all 5000 bytes at once, not a shorter count.
		assertEquals(5000, in.read(part, 0, part.length));
		assertArrayEquals(Arrays.copyOfRange(tar, 100000, 105000), part);
		// 250000 is past the previous position of 105000, so this seek skips forward instead of
		// resetting.
		in.seek(250000);
		assertEquals(5000, in.read(part, 0, part.length));
		assertArrayEquals(Arrays.copyOfRange(tar, 250000, 255000), part);
	}

	@Test
	public void tgz() throws Exception {
		check(new GzipRandomInputStream(new FilerootRandomInputStream(new FilerootJavaFile(dir + "/a.tgz"))));
	}

	@Test
	public void tbz2() throws Exception {
		check(new BZip2RandomInputStream(new FilerootRandomInputStream(new FilerootJavaFile(dir + "/a.tbz2"))));
	}
}
