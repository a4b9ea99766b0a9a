package os.tools.utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import os.tools.browser.FilerootException;
import os.tools.fileroottypes.FilerootFile;
import os.tools.main.SManagerApp;

/**
 * Input stream that reads a file through a fifo fed by a background command.<br> 
 * The class extends {@link java.io.InputStream InputStream}
 */
public class Exec$AttachedFileInputStream extends InputStream{
	/** fifo stream bridging the background command */
	private InputStream input;
	/**
	 * Stays true until the constructor finishes. If construction throws, finalize then skips
	 * close() and never touches a null input.
	 */
	private boolean closed = true;
	/** command writing into the fifo */
	private final SMDaemon$BgCommand command;
	/** 
	 * Constructor AttachedFileInputStream of Exec.<br>
	 * This constructor initializes command variable and input = new InputStream
	 * @param file path of the file to read */
	public Exec$AttachedFileInputStream(String file) throws IOException {
		String dataDir = SManagerApp.getContext().getApplicationInfo().dataDir;
		command = new SMDaemon$BgCommand();
		// The pid in the name keeps fifos of concurrent commands apart.
		String fifo = dataDir + "/.smfifo_is_"+command.getPid();
		// remove it if it's left somehow; deleteReal, since delete() would also clear a user's
		// cancel of the copy this stream serves
		FilerootFile f = new FilerootFile(fifo);
		if (f.exists()) {
			if (!f.deleteReal()) {
				throw new FileNotFoundException(FilerootException.getErrnoString(FilerootException.EACCES));
			}
		}
		if (SMDaemon.mkfifo(fifo, "-m", "0666")!=0) {
			throw new FileNotFoundException(FilerootException.getErrnoString(FilerootException.EACCES));
		}
		
		// send in commandstream
		command.sendCommand("is", file, fifo);
		
		// Opening a fifo for reading blocks until a writer opens it, so the command must be sent
		// first or this open never returns.
		input = new FileInputStream(fifo);
		// remove
		f.deleteReal();
		closed = false;
	}
	/** 
	 * Method read of Exec.<br>
	 * This method reads the next byte of data from the input stream.
	 * @return int*/
	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		int err = read(b,0,1);
		// -1 marks end of stream. Other values are masked to 0..255 so byte 0xFF is not mistaken
		// for EOF.
		if (err < 0) {
			return err;
		}
		return b[0]&0xFF; 
	}
	/** 
	 * Method read of Exec.<br>
	 * This method reads up to len bytes of data from the input stream into an array of bytes.
	 * @param  b Array of bytes of input stream
	 * @param  off Offset
	 * @param  len Length
	 * @return int*/
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return input.read(b, off, len);
	}
	/**
	 * Method finalize of Exec.<br>
	 * Closes the stream if it is still open.*/
	@Override
	protected synchronized void finalize() throws Throwable {
		if(!closed){
			close();
		}
		super.finalize();
	}
	/**
	 * Method close of Exec.<br>
	 * This method closes the input stream and waits for the command to exit. 
	 * A successive close will cause an IOException*/
	@Override
	public synchronized void close() throws IOException {
		if(closed){
			throw new IOException("Already closed");
		}
		closed = true;
		// The fifo is closed before waiting, so the command loses its reader rather than waiting
		// on it.
		input.close();
		command.waitExit();

	}
}
