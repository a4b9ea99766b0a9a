package os.tools.utils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import os.tools.browser.FilerootException;
import os.tools.fileroottypes.FilerootFile;
import os.tools.main.SManagerApp;

/**
 * Output stream that writes a file through a fifo read by a background command.<br> 
 * The class extends {@link java.io.OutputStream OutputStream}
 */
public class Exec$AttachedFileOutputStream extends OutputStream{
	/** fifo stream bridging the background command */
	private final OutputStream output;
	/** background command reading from the fifo */
	private final SMDaemon$BgCommand command;
	/**
	 * Stays true until the constructor finishes, so finalize skips close() on a partly built
	 * stream.
	 */
	private boolean closed = true;
	/** 
	 * Constructor AttachedFileOutputStream of Exec.<br>
	 * This constructor initializes command variable and output = new OutputStream
	 * @param file path of the file to write */
	public Exec$AttachedFileOutputStream(String file) throws IOException{
		String dataDir = SManagerApp.getContext().getApplicationInfo().dataDir;
		command = new SMDaemon$BgCommand();
		// The pid in the name keeps fifos of concurrent commands apart. The "_os_" tag differs
		// from the input stream's "_is_".
		String fifo = dataDir + "/.smfifo_os_"+command.getPid();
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
		command.sendCommand("os", file, fifo);
		
		// Opening a fifo for writing blocks until a reader opens it, so the command must be sent
		// first.
		output = new FileOutputStream(fifo);
		// remove 
		f.deleteReal();
		closed = false;
	}
	/** 
	 * Method write of Exec.<br>
	 * This method writes one byte of information on this output stream 
	 * @param  b int value
	 * @return void*/
	@Override
	public void write(int b) throws IOException {
		// Only the low 8 bits of b are written, e.g. 0x1FF writes 0xFF.
		byte[] barray = new byte[]{(byte)b};
		write(barray, 0, 1);
	}
	/** 
	 * Method write of Exec.<br>
	 * This method writes len bytes from a fragment of bytes defined by the bytes array b starting at the offset. 
	 * @param  b array of bytes
	 * @param  off offset in the array
	 * @param  len number of bytes to write
	 * @return void*/
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		output.write(b, off, len);
	}
	/**
	 * Method close of Exec.<br>
	 * This method flushes and closes the output stream and waits for the command to exit; a
	 * command that failed to write the file ends in IOException.
	 * A successive close will cause an IOException*/
	@Override
	public synchronized void close() throws IOException {
		if(closed){
			throw new IOException("Already closed");
		}
		// Marked closed before flushing, so a failed flush cannot cause a second close attempt.
		closed = true;
		flush();
		// Closing gives the reading command end of file. Waiting before this would leave both
		// sides waiting on each other.
		output.close();
		// A failed write of the file (full disk, no permission) is the command's status
		int status = command.waitExit();
		if (status != 0) {
			throw new IOException(FilerootException.getErrnoString(status));
		}
		
	}
	/** 
	 * Method flush of Exec.<br>
	 * Ensures that the output stream is out*/
	@Override
	public void flush() throws IOException {
		output.flush();
		
	}
	/** 
	 * Method finalize of Exec.<br>
	 * Closes the stream if it is still open
	 * @return void*/
	@Override
	protected synchronized void finalize() throws Throwable {
		if(!closed){
			close();
		}
		super.finalize();
	}

}
