/*
 * Exercises native socket and copy helpers through Exec. The first test opens a one-shot file
 * socket, writes three lines over it and reads them back with BufferingIOStream through a 3-byte
 * buffer. The second runs copyStreams with a progress counter, first with the cancel flag cleared,
 * then set, then cleared again.
 */
package os.tools.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.util.Random;

import os.tools.browser.ProgressStatus;
import os.tools.fileroottypes.FilerootJavaFile;

/**
 * libsm through its Java callers: the daemon sockets, the copy loop.
 */
@RunWith(RobolectricTestRunner.class)
public class execTest {

	@Test
	public void oneShotSocketCarriesLinesAndIsRemoved() throws Exception {
		// The socket path lies beside the app's files dir, in its parent.
		String path = RuntimeEnvironment.getApplication().getFilesDir().getParent() + "/.socket_t";
		int listener = Exec.openfilesocket(path);
		assertTrue(listener >= 0);
		int client = Exec.connectfilesocket(path);
		int server = Exec.acceptfilesocket(listener, 1);
		assertTrue(client >= 0 && server >= 0);
		// one-shot: the listener is gone, nobody can connect any more
		assertFalse(new File(path).exists());
		assertEquals(-1, Exec.connectfilesocket(path));

		FileDescriptor out = Exec.createFd(client);
		FileOutputStream os = new FileOutputStream(out);
		// The last line, *0, has no newline, so readLine has to return it at end of stream.
		os.write("ls /\n\u00e9t\u00e9\n*0".getBytes("UTF-8"));
		os.flush();
		// Closing the same descriptor a second time returns -1.
		assertEquals(0, Exec.close(out));
		assertEquals(-1, Exec.close(out));

		BufferingIOStream in = new BufferingIOStream(Exec.createFd(server));
		// a 3-byte buffer splits the UTF-8 characters across reads
		byte[] buf = new byte[3];
		// pending carries decoded text left over from one readLine call into the next.
		StringBuilder pending = new StringBuilder();
		assertEquals("ls /", BufferingIOStream.readLine(buf, pending, in));
		assertEquals("\u00e9t\u00e9", BufferingIOStream.readLine(buf, pending, in));
		assertEquals("*0", BufferingIOStream.readLine(buf, pending, in));
		// Once the stream is drained, readLine returns null.
		assertNull(BufferingIOStream.readLine(buf, pending, in));
		assertEquals(0, Exec.close(in.getFD()));
	}

	@Test
	public void copyStreamsReportsProgressAndStopsOnCancel() throws Exception {
		byte[] data = new byte[200000];
		new Random(1).nextBytes(data);
		// A one-element array lets the anonymous listener add to a total the test can read.
		final long[] copied = {0};
		ProgressStatus ps = new ProgressStatus() {
			public void setProcessingFile(String filename) {
			}

			public void setProcessingFile(String filename, long bytes) {
			}

			public void incDataCopied(long bytes) {
				copied[0] += bytes;
			}
		};
		// the browser's cancel flag starts set; a Fileroot delete clears it, as before any copy
		FilerootJavaFile f = new FilerootJavaFile(RuntimeEnvironment.getApplication().getFilesDir() + "/none");
		f.delete();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A finished copy returns 0, and the chunk sizes reported to incDataCopied add up to all
		// 200000 bytes.
		assertEquals(0, Exec.copyStreams(new ByteArrayInputStream(data), out, ps));
		assertArrayEquals(data, out.toByteArray());
		assertEquals(data.length, copied[0]);

		// a cancel stops the copy before the next chunk
		f.cancelIOEvents();
		out.reset();
		// With the flag set, the copy returns 1 before writing any bytes.
		assertEquals(1, Exec.copyStreams(new ByteArrayInputStream(data), out, ps));
		assertEquals(0, out.size());
		f.delete();
		// A null progress listener is accepted, and the copy still returns 0.
		assertEquals(0, Exec.copyStreams(new ByteArrayInputStream(data), out, null));
	}
}
