/*
 * Base for streams whose bytes are a transform of another RandomInputStream. Each reposition asks
 * the subclass for a filtered stream at that offset, while length, path, name, root Fileroot and
 * the network flag come straight from the wrapped stream. Cloning clones the wrapped stream and
 * lets the subclass wrap the copy through getNewObject.
 */
package os.tools.fileroottypes.randominputstream;

import java.io.IOException;
import java.io.InputStream;

import os.tools.browser.Fileroot;

public abstract class FilteredRandomInputStream extends RandomInputStream {

	private volatile boolean isClosed = false;
	private final RandomInputStream stream;
	
	protected FilteredRandomInputStream(RandomInputStream is) throws IOException {
		super(null);
		stream = is;
		resetStream(0);
	}

	public final long length() {
		return stream.length();
	}

	/**
	 * Entrega el filepointer del stream sin filtro
	 */
	public final long getUnfilteredFilePointer(){
		return stream.getFilePointer();
	}
	
	/**
	 * The current stream is ignored because the subclass keeps and repositions its own decoder.
	 */
	protected final InputStream getSeekedStream(InputStream currentStream, long pos) {
		return getFilteredStream(stream, pos);
	}

	protected abstract InputStream getFilteredStream(RandomInputStream is, long pos);

	public final RandomInputStream clonar() throws IOException {
		return getNewObject(stream.clonar());
	}

	protected abstract RandomInputStream getNewObject(RandomInputStream is) throws IOException;

	public final String getEncodedPath() {
		return stream.getEncodedPath();
	}

	public final Fileroot getRootFileroot() {
		return stream.getRootFileroot();
	}

	public final String getName() {
		return stream.getName();
	}

	public final boolean isNetworkStream() {
		return stream.isNetworkStream();
	}
	
	protected final boolean isClosed() {
		Fileroot fr = stream.getRootFileroot();
		// Reports closed when this wrapper was closed, or when the underlying Fileroot exists and
		// reports closed.
		return isClosed || (fr!=null && fr.isClosed());
	}
	
	public final void close(){
		super.close();
		stream.close();
		(new Exception()).printStackTrace();
		isClosed = true;
	}
}
