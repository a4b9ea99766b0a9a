package os.tools.utils;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream over a daemon socket descriptor, with a line reader that keeps the bytes read past
 * a line for the next call. Closing the stream leaves the descriptor to Exec.close.
 */
public class BufferingIOStream extends InputStream {

	private final FileDescriptor fd;
	private final FileInputStream in;

	public BufferingIOStream(FileDescriptor fd) {
		this.fd = fd;
		this.in = new FileInputStream(fd);
	}

	@Override
	public int read() throws IOException {
		return in.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return in.read(b, off, len);
	}

	public FileDescriptor getFD() {
		return fd;
	}

	@Override
	public void close() throws IOException {
		// The descriptor is shared with the daemon connection and is closed by Exec.close
	}

	/**
	 * Returns the next line without its '\n', blocking until one is complete. Bytes read beyond
	 * the line stay in pending (one char per byte) so a multi-byte character split across reads is
	 * decoded whole. At end of stream the unfinished line is returned, or null when nothing is
	 * left.
	 */
	public static String readLine(byte[] buf, StringBuilder pending, InputStream in) throws IOException {
		while (true) {
			int nl = pending.indexOf("\n");
			if (nl >= 0) {
				String line = decode(pending, nl);
				pending.delete(0, nl + 1);
				return line;
			}
			int r = in.read(buf, 0, buf.length);
			if (r < 0) {
				if (pending.length() == 0) {
					return null;
				}
				String line = decode(pending, pending.length());
				pending.setLength(0);
				return line;
			}
			for (int i = 0; i < r; i++) {
				pending.append((char) (buf[i] & 0xFF));
			}
		}
	}

	private static String decode(StringBuilder pending, int len) {
		byte[] bytes = new byte[len];
		for (int i = 0; i < len; i++) {
			bytes[i] = (byte) pending.charAt(i);
		}
		return new String(bytes);
	}
}
