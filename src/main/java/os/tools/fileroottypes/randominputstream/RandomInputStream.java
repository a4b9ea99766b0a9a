/*
 * Gives any source a buffered, seekable read interface. Bytes are read into a block array whose
 * first byte sits at source offset pos, and subclasses only supply getSeekedStream, which returns
 * a source stream positioned at a block-aligned offset. Short moves stay inside the block, longer
 * forward moves skip the source in whole blocks and then refill, and backward seeks call
 * resetStream at the block boundary at or below the target. read, skip and seek are synchronized
 * on the instance so that they share one block state.
 */
package os.tools.fileroottypes.randominputstream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

import os.tools.browser.Fileroot;

public abstract class RandomInputStream extends InputStream{

	private static final boolean IS_BIG_ENDIAN = ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN);  
	private static int DEFAULT_BLOCK_SIZE = 2048;
	/**
	 * A fill reads up to BLOCK_SIZE + 100 bytes, and the surplus is kept so the next block can
	 * again start at block[0] on a boundary.
	 */
	private static int BLOCK_SIZE_OVERREAD = 100;
	private final int BLOCK_SIZE;
	private final byte[] block;
	
	private InputStream stream = null;
	/**
	 * Source offset of block[0].
	 */
	private long pos = 0;
	/**
	 * Index in block of the next byte to return; getFilePointer is pos + blockpos.
	 */
	private int blockpos = 0;
	/**
	 * Size of the current block, at most BLOCK_SIZE.
	 */
	private int blockLastRead = 0;
	/**
	 * Surplus bytes stored at block[BLOCK_SIZE..]. They are still readable, and they become the
	 * start of the next block.
	 */
	private int blockLastOverRead = 0;
	
	public abstract RandomInputStream clonar() throws IOException;
	public abstract String getEncodedPath();
	public abstract Fileroot getRootFileroot();
	public abstract String getName();
	public abstract boolean isNetworkStream();
	public abstract long length();
	
	/////////////////
	//RandomInputStream mechanism
	/////////////////
	
	
	protected abstract InputStream getSeekedStream(InputStream it, long pos) throws IOException;

	protected RandomInputStream(InputStream intputStream, int blockSize){
		BLOCK_SIZE = blockSize;
		block = new byte[BLOCK_SIZE + BLOCK_SIZE_OVERREAD];
		stream = intputStream;
	}
	
	protected RandomInputStream(InputStream intputStream){
		this(intputStream, DEFAULT_BLOCK_SIZE);
	}
	
	public final void resetStream(long pos) throws IOException{
		// Only block-aligned offsets are accepted: with 2048-byte blocks, 4096 passes and 4100
		// throws.
		if(pos%BLOCK_SIZE != 0)
			throw new RuntimeException("Unexpected");
		this.pos = pos;
		blockpos = 0;
		blockLastRead = 0;
		blockLastOverRead = 0;
		// The block is emptied and the previous stream is handed over, so the subclass can reuse,
		// move or close it.
		stream = getSeekedStream(stream, pos);
	}
	
	public void close(){
		// Releases the source stream, e.g. the file handle or the http connection.
		if(stream!=null)
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}
	
	public final int available() throws IOException {
		return stream.available();
	}

	public final void mark(int readlimit) {
		stream.mark(readlimit);
	}

	public final boolean markSupported() {
		return stream.markSupported();
	}
	
	public final int read() throws IOException{
		//Si usamos streams java usamos esta solucion, y el metodo es final
		byte[] buffer = new byte[1];
		int size = read(buffer, 0, 1);
		return (size != -1) ? (buffer[0] & 0xff) : size;
	}

	/**
	 * Calls read until byteCount is filled or the source returns 0 or -1. It returns the total, or
	 * that last result when nothing was read.
	 */
	private int streamRead(byte[] buffer, int byteOffset, int byteCount) throws IOException{
		int accRead = 0;
		int read;
		do{
			read = stream.read(buffer, byteOffset, byteCount);
			if(read>0){
				byteOffset+=read;
				byteCount-=read;
				accRead+=read;
			}
		}while(read>0 && byteCount>0);
		
		return (accRead==0) ? read : accRead;
	}
	
	/**
	 * With 2048-byte blocks, a first fill reading 2148 bytes gives blockLastRead 2048 and
	 * blockLastOverRead 100. The next fill moves those 100 bytes to the front and reads after
	 * them, adds 2048 to pos, and turns a consumed blockpos of 2148 into 100. If the source is at
	 * its end, the counters stay unchanged and 0 or -1 is returned.
	 */
	private int fillBuffer() throws IOException{
		int maxRead;
		
		if(blockLastOverRead>0){
			System.arraycopy(block, BLOCK_SIZE, block, 0, blockLastOverRead);
			
			maxRead = streamRead(block, blockLastOverRead, BLOCK_SIZE + BLOCK_SIZE_OVERREAD - blockLastOverRead);
			if(maxRead>0)
		    	maxRead += blockLastOverRead;
		    
		}else
			maxRead = streamRead(block, 0, BLOCK_SIZE + BLOCK_SIZE_OVERREAD);
	    
	    if(maxRead>0){
	    	pos+= blockLastRead;
	    	blockpos = blockpos > BLOCK_SIZE ? blockpos - BLOCK_SIZE : 0;
	    	if(maxRead > BLOCK_SIZE){
	    		blockLastOverRead = maxRead - BLOCK_SIZE;
	    		blockLastRead = BLOCK_SIZE;
	    		maxRead = BLOCK_SIZE;
	    	}else{
	    		blockLastOverRead = 0;
	    		blockLastRead = maxRead;
	    	}
	    }
	    
	    return maxRead;
	}
	
	/**
	 * Copies from the block and refills it when it is used up. It stops early at source end and
	 * returns -1 only if that end comes before any byte was copied.
	 */
	public final synchronized int read(byte[] buffer, int byteOffset, int byteCount) throws IOException{
		if(isClosed())
			throw new IOException("closed");
		
		int copied = 0;
		while(byteCount>0){
			if(blockpos < blockLastRead + blockLastOverRead){
				int count = Math.min(blockLastRead + blockLastOverRead - blockpos, byteCount);
				System.arraycopy(block, blockpos, buffer, byteOffset, count);
				copied+=count;
				byteOffset += count;
				byteCount-=count;
				blockpos+=count;
				
			}else{
				if(fillBuffer()<0){
					if(copied==0){ 
						copied = -1;
						byteCount = 0;
					}else
						byteCount = 0;
				}
			}
		}
		return copied;
	}
	
	@Override
	public final int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}
	
	/**
	 * Mark is passed to the source, but reset always throws.
	 */
	public final synchronized void reset() throws IOException {
		throw new IOException("Unexpected");
	}
	
	/**
	 * The amount plus the surplus must fill whole blocks. pos then moves past the current block,
	 * the surplus and the skipped bytes; for example 2048 + 100 + 1948 gives 4096.
	 */
	private long doSkip(long byteCount) throws IOException{
		if((blockLastOverRead+byteCount)%BLOCK_SIZE != 0)
			throw new RuntimeException("Unexpected");
		
		long accumSkip = 0;
		do{
			long skipped = stream.skip(byteCount - accumSkip);
			if(skipped<=0)
				return accumSkip;
			pos+=blockLastOverRead + skipped + blockLastRead;
			blockLastRead = 0;
			blockLastOverRead = 0;
			accumSkip+=skipped;
		}while(accumSkip != byteCount);
		return accumSkip;
	}
	
	/**
	 * From pos 0 with blockLastRead 2048, a surplus of 100 and blockpos 10, skip(5000) gives a
	 * target of 5010. It skips one block (1948 source bytes), so pos becomes 4096, then refills
	 * and sets blockpos to 914, returning 2038 + 2048 + 914 = 5000.
	 */
	public final synchronized long skip(long byteCount) throws IOException{
		if(blockLastRead + blockLastOverRead < blockpos)
			throw new RuntimeException("Unexpected");
		
		//Forward
		if(byteCount <= (blockLastRead + blockLastOverRead - blockpos)){
			blockpos+=byteCount;
		}else{
			long target = blockpos + byteCount;
			long skiped_extraBlock = 0 - blockpos;
			blockpos = 0;
			long skip_outBlock = target - blockLastRead;
			long skip_block = skiped_extraBlock + blockLastRead;
			long n_skip_blocks = skip_outBlock/BLOCK_SIZE; 
			
			if(n_skip_blocks>0){ 
				long skip_sub = BLOCK_SIZE*n_skip_blocks - blockLastOverRead;
				long skipped_sub = doSkip(skip_sub);
				if(skipped_sub == skip_sub){
					skip_outBlock-=n_skip_blocks*BLOCK_SIZE;
					skip_block+=n_skip_blocks*BLOCK_SIZE;
				}else
					return skip_block + skipped_sub;
			}
			
			int read_partial = fillBuffer();
			if(read_partial>0){
				// If the refill holds fewer bytes than needed, the position stops at the end of
				// what was read.
				blockpos = read_partial>=skip_outBlock ? (int)skip_outBlock : read_partial;
				skip_block += blockpos;
			}
			
			byteCount = skip_block; 
		}
		return byteCount;
	}
	
	public final synchronized void seek(long position) throws IOException {
		if(position<pos){
			// A backward move restarts at the boundary below the target: position 5000 calls
			// resetStream(4096).
			resetStream((position/BLOCK_SIZE)*BLOCK_SIZE);
		}
		
		// Clearing blockpos makes toSeek count from block[0].
		blockpos = 0; 
		
		long toSeek = position - pos;
		long seeked = skip(toSeek);
		// Any shortfall becomes an IOException that names the file and its size.
		if(toSeek!=seeked)
			throw new IOException("Unable seek seeked=" + seeked + " of " + toSeek + " size=" + length()+" file="+getEncodedPath());
	}
	
	public final long getFilePointer(){
		return pos + blockpos; 
	}
	
	/**
	 * Repeats skip until byteCount is covered, and throws if the stream stops advancing first.
	 */
	protected static void forceStreamSkip(InputStream stream, long byteCount) throws IOException{
		long accumSkip = 0;
		do{
			long skipped = stream.skip(byteCount - accumSkip);
			if(skipped<=0) break;
			accumSkip+=skipped;
		}while(accumSkip != byteCount);
		
		if(accumSkip != byteCount)
			throw new IOException("Unable seek");
	}
	
	protected abstract boolean isClosed();
	
	
	/**
	 * Byte order follows the host: on little-endian hosts the first byte read is the lowest. The end
	 * of the stream before byteCount bytes throws EOFException.
	 */
	private long readLocalEndian(int byteCount) throws IOException{
		long result = 0;
		int b;
		if(IS_BIG_ENDIAN){
			for(int i = 0; i<byteCount; ++i)
				if((b = read())<0) throw new EOFException();
				else result = (result<<8) | b;
		}else
			for(int i = 0; i<byteCount; ++i)
				if((b = read())<0) throw new EOFException();
				else result |= ((long)b)<<(i<<3);
		
		return result;
	}
	
	public short readShortLE() throws IOException {
		// The cast keeps the sign, so bytes FF FF give -1; on a little-endian host, bytes 34 12
		// give 0x1234.
		return (short)(readLocalEndian(2)  & 0xffff);
	}
	
	public int readIntLE() throws IOException {
		return (int)(readLocalEndian(4)  & 0xffffffff);
	}
	
	public long readLongLE() throws IOException {
		return readLocalEndian(8);
	}
}
