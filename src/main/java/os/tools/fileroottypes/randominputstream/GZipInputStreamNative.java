/*
 * Wraps a native decoder, addressed by the integer handle that init returns for a
 * RandomInputStream source, as a forward-only InputStream. pos tracks the decoded bytes delivered
 * by read and skip, and reset puts both pos and the native state back at the start.
 */
package os.tools.fileroottypes.randominputstream;

import java.io.InputStream;

class GZipInputStreamNative extends InputStream{
	private static final String LOG_TAG = GZipInputStreamNative.class.getName();
	private final int id;
	/**
	 * GzipRandomInputStream compares requested offsets with this to choose between a forward skip
	 * and a reset.
	 */
	long pos;
	
	public GZipInputStreamNative(RandomInputStream inputStream){
		id = init(inputStream);
		pos = 0;
	}
	
	public final int read(){
		byte[] buffer = new byte[1];
		int size = read(buffer, 0, 1);
		return (size != -1) ? (buffer[0] & 0xff) : size;
	}

	public int read(byte[] buffer, int byteOffset, int byteCount){
		int read = read(id, buffer, byteOffset, byteCount);
		if(read>0)
			pos+=read;
		return read;
	}
	
	public long skip(long byteCount){
		long skip_actual = skip(id, byteCount);
		pos+=skip_actual;
		return skip_actual;
	}

	protected void finalize() throws Throwable{
		finalize(id);
		super.finalize();
    }
	
	public synchronized void reset(){
		pos = 0;
		reset(id);
	}

	private static native int init(RandomInputStream inputStream);
    private static native int read(int id, byte[] buffer, int offset, int byteCount);
    private static native long skip(int id, long byteCount);
    private static native void reset(int id);
    private static native void finalize(int id);

	/**
	 * Closing does nothing; the handle reaches native finalize only when the object is finalized.
	 */
	public final void close() {}
}
