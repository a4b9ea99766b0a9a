package os.tools.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import os.tools.fileroottypes.FilerootFile;

/**
 * The real smd daemon through SMDaemon: FilerootFile's file operations as the user and through
 * su.
 */
@RunWith(RobolectricTestRunner.class)
public class SMDaemonTest {
	private Context ctx;
	private File dir;

	@Before
	public void init() {
		// the daemon built here is for the host, the raw resource FilerootFile picks for x86
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
		ctx = RuntimeEnvironment.getApplication();
		// every test has its own data dir: smd and smc go there, and the daemons start anew
		ReflectionHelpers.setStaticField(FilerootFile.class, "isInited", false);
		for (SMDaemon$SMDaemonBase d : new SMDaemon$SMDaemonBase[]{SMDaemon.userDaemon, SMDaemon.rootDaemon}) {
			if (ReflectionHelpers.getField(d, "Fd") != null) {
				ReflectionHelpers.callInstanceMethod(d, "stop");
			}
		}
		assertTrue(FilerootFile.initFilerrot(ctx));
		dir = new File(ctx.getFilesDir(), "work");
		dir.mkdirs();
	}

	private void fileOperations() throws Exception {
		String d = dir.getAbsolutePath();
		FileOutputStream o = new FileOutputStream(d + "/a.sh");
		o.write("#!/bin/sh\necho hi\n".getBytes());
		o.close();
		FilerootFile a = new FilerootFile(d + "/a.sh");
		assertTrue(a.exists());
		assertEquals(18, a.getSize());
		assertEquals("text/script", a.getMime());
		FilerootFile sub = new FilerootFile(d + "/sub");
		sub.mkdir();
		assertTrue(new FilerootFile(d + "/sub").isDirectory());
		assertTrue(a.copyTo(new FilerootFile(d + "/sub/b.sh")));
		assertTrue(a.linkTo(new FilerootFile(d + "/sub/l"), false));
		assertTrue(a.chmod(0750));
		a.reload();
		assertEquals("-rwxr-x---", a.getPermisionsStr());
		FilerootFile[] list = new FilerootFile(d + "/sub").listFiles(false);
		String[] names = {list[0].getName(), list[1].getName()};
		Arrays.sort(names);
		assertArrayEquals(new String[]{"b.sh", "l"}, names);
		FilerootFile l = new FilerootFile(d + "/sub/l");
		assertTrue(l.isLink());
		assertEquals(d + "/a.sh", l.getLink());
		assertTrue(sub.renameTo(new FilerootFile(d + "/moved")));
		assertTrue(new File(d + "/moved/b.sh").exists());
		assertTrue(new FilerootFile(d + "/moved").deleteReal());
		assertFalse(new File(d + "/moved").exists());
		assertFalse(new FilerootFile(d + "/moved").exists());
	}

	@Test
	public void filesAsUserAndRoot() throws Exception {
		SMDaemon.setRootMode(false);
		fileOperations();
		// through su: this host runs the tests as root, so su gives the root daemon
		new File(dir, "a.sh").delete();
		SMDaemon.setRootMode(true);
		try {
			fileOperations();
			assertTrue(SMDaemon.getRootMode());
			// file contents through the fifo workers (is / os)
			OutputStream os = new Exec$AttachedFileOutputStream(dir + "/root.txt");
			os.write("through a fifo".getBytes());
			os.close();
			InputStream is = new Exec$AttachedFileInputStream(dir + "/root.txt");
			byte[] b = new byte[64];
			int n = is.read(b);
			is.close();
			assertEquals("through a fifo", new String(b, 0, n));
		} finally {
			SMDaemon.setRootMode(false);
		}
	}
}
