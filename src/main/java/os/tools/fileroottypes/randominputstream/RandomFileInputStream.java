/*
 * Adapts a read-only RandomAccessFile to SeekableInputStream, so a caller that checks for that
 * type can reposition it in place instead of reopening. Reads, skips and seeks all go to the
 * file's own pointer.
 */
package os.tools.fileroottypes.randominputstream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import os.tools.plugins.SeekableInputStream;

public class RandomFileInputStream extends SeekableInputStream {

	private RandomAccessFile randomFile = null;
	
	public RandomFileInputStream(File f) throws  FileNotFoundException{
		randomFile = new RandomAccessFile(f, "r");
	}
	
	/**
	 * The given file is used as is, and close() closes it.
	 */
	public RandomFileInputStream(RandomAccessFile oldFile){
		randomFile = oldFile;
	}
	
	public RandomFileInputStream(String f) throws FileNotFoundException{
		randomFile = new RandomAccessFile(f, "r"); 
	}
	
	@Override
	public int read() throws IOException{
		return randomFile.read();
	}
	
	@Override
	public void close() throws IOException{
		randomFile.close();
	}
	
	@Override
	public long skip(long byteCount) throws IOException {
		// Skip is a seek relative to the file pointer. The count returned is how far the pointer
		// actually moved; for example, from pointer 100 with byteCount 50 it moves to 150 and
		// returns 50.
		long pos = randomFile.getFilePointer();
		randomFile.seek(pos+byteCount);
		byteCount = randomFile.getFilePointer() - pos;
		return byteCount;
	}
	public int read(byte buffer[]) throws IOException{
		return randomFile.read(buffer);
	}
	
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException{
		return randomFile.read(buffer, byteOffset, byteCount);
	}
	
	public void seek(long pos) throws IOException{
		randomFile.seek(pos);
	}
}
