/*
 * Exposes a URL as a RandomInputStream. HttpRandomInputStreamImpl holds the connection and issues
 * range requests, and each reposition just asks it for a stream at the new offset. No Fileroot
 * stands behind it, so getRootFileroot returns null and isNetworkStream returns true.
 */
package os.tools.fileroottypes.randominputstream;

import java.io.IOException;
import java.io.InputStream;

import os.tools.browser.Fileroot;
import os.tools.main.SManagerApp;
import os.tools.scriptmanager.R;

public class HttpRandomInputStream extends RandomInputStream {
	
	/**
	 * One shared instance whose message comes from the app's string resources; the impl compares
	 * errors against it with equals to tell an unseekable server apart from other failures.
	 */
	public static final IOException HTTPUnseekableException = new IOException(SManagerApp.getContext().getString(R.string.errno_sm_httpnotseekable));
	private final HttpRandomInputStreamImpl httpStream;
	
	public HttpRandomInputStream(String downloadRequest) throws IOException {
		super(null);
		httpStream = new HttpRandomInputStreamImpl(downloadRequest);
		resetStream(0);
	}

	public long length() {
		return httpStream.length();
	}

	protected InputStream getSeekedStream(InputStream it, long pos) {
		return httpStream.getNewInputStream(pos);
	}

	public RandomInputStream clonar() throws IOException {
		return new HttpRandomInputStream(httpStream.request);
	}

	public String getEncodedPath() {
		return httpStream.request;
	}

	public Fileroot getRootFileroot() {
		return null;
	}

	public String getName() {
		// The name is the text after the last slash, so a request ending in /dir/file.bin gives
		// file.bin.
		return httpStream.request.substring(httpStream.request.lastIndexOf('/')+1);
	}

	public boolean isNetworkStream() {
		return true;
	}
	
	protected boolean isClosed() {
		return (httpStream.isClosed());
	}
}
