/*
 * Reads an HTTP resource and repositions it by reopening the connection with a Range request. The
 * first connection records the length, Last-Modified and ETag, and the last two can back an
 * If-Range header. pos follows the bytes consumed, and each seek restarts from the absolute target
 * offset. A seek succeeds only when the server's Content-Range starts at the target and ends at
 * the last byte; otherwise each other request type is tried.
 */
package os.tools.fileroottypes.randominputstream;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class HttpRandomInputStreamImpl extends InputStream {

	HttpURLConnection connection;
	private boolean closed = false;
	final String request;
	RequestTypes preferedRequest = RequestTypes.SIMPLE;
	private final long length;
	private final String lastModif;
	final String eTag;
	private InputStream stream;
	private long pos;
	
	HttpRandomInputStreamImpl(String downloadRequest) throws IOException{
		request = downloadRequest;
		
		connection = getNewConnection();
		connection.connect();
		// HttpURLConnection gives -1 when the server sends no content length.
		length = connection.getContentLength();
		lastModif = connection.getHeaderField("Last-Modified");
		eTag = connection.getHeaderField("ETag");
		stream = connection.getInputStream();
		pos = 0;
	};
	
	public long length(){ return length; }
	
	public InputStream getNewInputStream(long seek){
		if(pos != seek){
			// Rewinding pos to 0 makes skip request the absolute offset seek, so the same path
			// serves both forward and backward moves.
			pos = 0;
			skip(seek);
		}
		return this;
	}
	
	public int read() throws IOException{
		int r = stream.read();
		if(r>=0)
			pos+=1;
		return r;
	}
	
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException{
		int read;
		try{
			read = stream.read(buffer, byteOffset, byteCount);
		}catch(IOException e){
			e.printStackTrace();
			throw e;
		}
		if(read>0)
			pos+=read;
		return read;
	}

	private HttpURLConnection getNewConnection() throws IOException{
		HttpURLConnection connection = (HttpURLConnection)((new URL(request)).openConnection());
		// Timeout for reading InputStream set to 10 seconds
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(10000);
		return connection;
	}
	
	private IOException skip(long byteCount, RequestTypes type){
		IOException errno = null;
		try {
			// The old response is dropped first; a failure here is only logged, so the new request
			// still goes ahead.
			stream.close();
			connection.disconnect();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			connection = getNewConnection();
			long newpos = pos + byteCount;
			// An open-ended range, for example bytes=2048- for newpos 2048.
			connection.setRequestProperty("Range", "bytes=" + newpos + "-");
			
			switch(type){
			case IFRANGE_DATE: 
				connection.setRequestProperty("If-Range", lastModif);
				break;
			case IFRANGE_TAG:
				connection.setRequestProperty("If-Range", eTag);
				break;
				default:break;
			}
			
			stream = connection.getInputStream();
			
			String contentRange = connection.getHeaderField("Content-Range");
			// For a file of 10000 bytes and newpos 2048, the header bytes 2048-9999/10000 becomes
			// 2048-9999 and 10000, and then 2048 and 9999, which match newpos and length-1 and so
			// accept the seek.
			if(contentRange!=null && contentRange.startsWith("bytes ")){
				String data[] = contentRange.substring(6).split("/");
				if(data.length!=2)
					errno = HttpRandomInputStream.HTTPUnseekableException;
				else{
					data = data[0].split("-");
					if(!(""+newpos).equals(data[0]))
						errno = HttpRandomInputStream.HTTPUnseekableException;
					else if(!(""+(length-1)).equals(data[1]))
						errno = HttpRandomInputStream.HTTPUnseekableException;
					else{
						pos = newpos;
						// Later skips try first the request type that worked here.
						preferedRequest = type;
					}
				}
			}else
				errno = HttpRandomInputStream.HTTPUnseekableException;
		} catch (IOException e) {
			e.printStackTrace();
			errno = e;
		}
		return errno;
	}
	
	public long skip(long byteCount){
		try{
			// Rejects targets past the recorded length before any connection is made.
			if(length<pos+byteCount)
				throw new IOException("File overflow");
			
			IOException errno = skip(byteCount, preferedRequest);
			if(errno != null){
				if(!HttpRandomInputStream.HTTPUnseekableException.equals(errno))
					throw errno;
				
				// Only the shared unseekable error leads to retries, with each other request type
				// tried in enum order; the first success ends the loop and the last error is
				// rethrown.
				for(RequestTypes t : RequestTypes.values()){
					if(t!=preferedRequest){
						errno = skip(byteCount, t);
						if(errno==null)
							break;
					}
				}
			}
			
			if(errno != null)
				throw errno;
			
			return byteCount;
		}catch(IOException e){
			// skip cannot declare IOException, so the checked error is rethrown unchecked.
			throw sneakyThrow(e);
		}
	}
	
	public synchronized void close() throws IOException {
		closed = true;
		stream.close();
		connection.disconnect();
		super.close();
	}
	
	enum RequestTypes{ SIMPLE, IFRANGE_DATE, IFRANGE_TAG };
	boolean isClosed() { return closed; }

	// Rethrows a checked exception from a method that does not declare it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
