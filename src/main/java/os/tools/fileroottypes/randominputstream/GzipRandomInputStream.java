/*
 * Gives FilteredRandomInputStream decoded data at a requested offset from one native decoder
 * created on first use. Forward targets are reached by skipping from the current decoded position,
 * and earlier targets first reset the decoder to 0.
 */
package os.tools.fileroottypes.randominputstream;

import java.io.IOException;
import java.io.InputStream;

public class GzipRandomInputStream extends FilteredRandomInputStream{
	GZipInputStreamNative stream;
	
	public GzipRandomInputStream(RandomInputStream is) throws IOException{
		super(is);
	}
	
	protected InputStream getFilteredStream(RandomInputStream is, long pos) {
		if(stream==null)
			stream = new GZipInputStreamNative(is);
		if(pos<stream.pos)
			stream.reset();
		stream.skip(pos - stream.pos);
		return stream;
	}
	
	protected RandomInputStream getNewObject(RandomInputStream is) throws IOException{
		return new GzipRandomInputStream(is);
	}
}
