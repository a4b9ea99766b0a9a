/*
 * Feeds RandomInputStream's block buffer from a Fileroot. A SeekableInputStream is moved in place
 * with seek; any other stream is replaced by a fresh independent stream that is skipped forward to
 * the target, and the old stream is then closed.
 */
package os.tools.fileroottypes.randominputstream;

import java.io.IOException;
import java.io.InputStream;

import os.tools.browser.Fileroot;
import os.tools.plugins.SeekableInputStream;

public class FilerootRandomInputStream extends RandomInputStream {

	private final Fileroot file;
	
	public FilerootRandomInputStream(Fileroot f) throws IOException {
		super(null);
		file = f;
		// The super constructor got null, so this opens the first stream at offset 0 before any
		// read.
		resetStream(0);
	}

	protected final InputStream getSeekedStream(InputStream it, long pos) throws IOException {
		if(it instanceof SeekableInputStream){
			((SeekableInputStream)it).seek(pos);
		}else{
			InputStream newIt = file.getIndependentInputStream();
			if(pos>0)
				try {
					forceStreamSkip(newIt, pos);
				} catch (IOException e) {
					// Closing the new stream before rethrowing means a failed skip leaves no extra
					// handle open, and the old stream is left untouched.
					newIt.close();
					throw e;
				}
			if(it!=null)
				try {
					it.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			it = newIt;
		}
		return it;
	}

	public RandomInputStream clonar() throws IOException {
		return new FilerootRandomInputStream(file);
	}

	public final long length() {
		if(file.isDirectory())
			throw new RuntimeException("unexpected");
		return file.getSize();
	}

	public String getEncodedPath() {
		return file.getEncodedPath();
	}

	public Fileroot getRootFileroot() {
		return file;
	}

	public String getName() {
		return file.getName();
	}

	public boolean isNetworkStream() {
		return file.isNetworkFile();
	}

	protected boolean isClosed() {
		return file.isClosed();
	}
}
