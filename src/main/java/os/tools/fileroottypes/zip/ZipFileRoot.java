package os.tools.fileroottypes.zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import os.tools.fileroottypes.FilerootPacked.MyEntry;
import os.tools.fileroottypes.FilerootPackedRootFileInterface;
import os.tools.fileroottypes.randominputstream.RandomInputStream;

/**
 * This class represents a Zip archive.  You can ask for the contained
 * entries, or get an input stream for a file entry.  The entry is
 * automatically decompressed as necessary.
 */
public class ZipFileRoot implements FilerootPackedRootFileInterface,ZipConstants {
   
	/**
     * Opens a Zip file reading the given file.
	 * @param shared the InputStream where the zipfile is read
     */
    public ZipFileRoot(RandomInputStream shared) {
        mRaf = shared;
    }
 
    @Override
    protected void finalize() {
        close();
    }

    
    @Override

    public void close()  {
        RandomInputStream raf = mRaf;
        if (raf != null) { // Only close initialized instances
			synchronized (raf) {
			    raf.close();
			}
        }
    }

    public InputStream getInputStream(MyEntry e) throws IOException {
		ZipEntry entry=(ZipEntry)e;
        if ((entry.isEncripted())){
           throw new IOException("Encrypted file");
        }
        final RandomInputStream underlyingRaf = mRaf;
        if (underlyingRaf == null) {
            throw new IllegalStateException("Zip File closed");
        }
		InputStream is;
        // The random stream is shared and every read seeks, so setting up the entry stream holds
        // its lock.
        synchronized (underlyingRaf) {
            // The local file header keeps the extra-field length at offset 28 and its data starts
            // at offset 30. The name length comes from the central directory name bytes. For
            // example, a header at 100 with an 8-byte name and 4 extra bytes has its data at 100 +
            // 30 + 8 + 4 = 142.
            RAFStream rafStrm = new RAFStream(underlyingRaf, entry.mLocalHeaderRelOffset + ZipFile.LOCEXT);
            int extraFieldLength = ler.readShortLE(rafStrm);
            int entryNameLength=entry.nameB.length;
            rafStrm.skip(extraFieldLength + entryNameLength);
            // Bounding the stream to the compressed size keeps the inflater or raw reader from
            // running into the next entry's header.
            rafStrm.mLength = rafStrm.mOffset + entry.compressedSize;
            if (entry.compressionMethod == java.util.zip.ZipEntry.DEFLATED) {
                // Zip stores raw deflate data without a zlib header, so the Inflater runs in
                // nowrap mode.
                is= new InflaterInputStream(rafStrm,new Inflater(true)){
                    // A given Inflater is not ended by InflaterInputStream.close.
                    @Override public void close() throws IOException {super.close();inf.end();}
                };
            }else{
            	is=rafStrm;
            }
        }
        return is;
    }
    
	ZipEntry.LittleEndianReader ler=new ZipEntry.LittleEndianReader();

	// The Zip's File
	private RandomInputStream mRaf;
	RAFStream rafs;
	// endOfCD Headers
	int numEntries; 
	int lastReadEntry;

	private void readCentralDir() throws IOException {   
		// Scan back, looking for the End Of Central Directory field.  If
		// the zip file doesn't have an overall comment (unrelated to any
		// per-entry comments), we'll hit the EOCD on the first try.
		// ENDHDR, 22, is the size of the EOCD record without comment.
		long scanOffset = mRaf.length() - ZipFile.ENDHDR;
		if (scanOffset < 0) {
			throw new ZipException("too short to be Zip");
		}

		// Scans back at most 64 KiB so that an archive comment of up to 65535 bytes can sit after
		// the EOCD record.
		long stopOffset = scanOffset - 65536;
		if (stopOffset < 0) {
			stopOffset = 0;
		}

		while (true) {
			mRaf.seek(scanOffset);

	        if (ZipEntry.readIntLE(mRaf) == ZipFile.ENDSIG)
	            break;

			scanOffset--;
			if (scanOffset < stopOffset) {
				throw new ZipException("EOCD not found; not a Zip archive?");
			}
		}

		// Found it, read the EOCD.
        rafs = new RAFStream(mRaf,mRaf.getFilePointer());
        int diskNumber             = ler.readShortLE(rafs);
        int diskWithCentralDir     = ler.readShortLE(rafs);
        numEntries                 = ler.readShortLE(rafs);
        int totalNumEntries        = ler.readShortLE(rafs);
        ler.readIntLE(rafs);       // central directory size
        long centralDirOffset       = ler.readIntLE(rafs);
        ler.readShortLE(rafs);     // comment length

        if (numEntries != totalNumEntries ||
            diskNumber != 0 ||
            diskWithCentralDir != 0)
        {
            throw new ZipException("spanned archives not supported");
        }
		// The entry stream now sits at the start of the central directory, and getSiguienteEntry
		// reads entries from it one after another.
		rafs=new RAFStream(mRaf,centralDirOffset);
			}


  
    @Override
	public void initToFirstEntry() throws IOException {
		lastReadEntry=0;
		readCentralDir();
	}

	@Override
	public MyEntry getSiguienteEntry() throws IOException {
				// Returns null once numEntries entries have been handed out, and drops the
				// directory stream.
				if (lastReadEntry<numEntries){
					lastReadEntry++;
		            // Read the entry header
		            return new ZipEntry(ler,rafs);
				}else{
					rafs=null;
				    return null;
				}
	}

    @Override
	public MyEntry getNewDirEntry(String name) { 
       // Directory entry names always end in "/".
       return (name.endsWith("/")) ? new ZipEntry(name):new ZipEntry(name + "/");
	}

    @Override
	public RandomInputStream  getRootStream() {
		return mRaf;
	}

    static class RAFStream extends InputStream {
        
    	RandomInputStream mSharedRaf;
        
    	long mOffset;
        long mLength;
        private byte[] singleByteBuf=new byte[1];
        public RAFStream(RandomInputStream raf, long offset) {
            mSharedRaf = raf;
            mOffset = offset;
            mLength = raf.length();
        }
        
        @Override public int available() {
            // Reports only whether bytes remain, not how many.
            return mOffset < mLength ? 1 : 0;
        }
        
        @Override public int read() throws IOException {
            // Masking stops a 0xFF byte from reading as -1, which would mean end of stream.
            return (read(singleByteBuf, 0, 1) == 1) ? singleByteBuf[0] & 0xff : -1;
        }

        @Override public int read(byte[] b, int offset, int length) throws IOException {
            synchronized (mSharedRaf) {
                // Other streams may move the shared position, so every read seeks to this stream's
                // own offset first.
                mSharedRaf.seek(mOffset);
                if (length > mLength - mOffset) {
                    length = (int) (mLength - mOffset);
                }
                int count = mSharedRaf.read(b, offset, length);
                if (count > 0) {
                    mOffset += count;
                    return count;
                } else {
                    return -1;
                }
            }
        }

        /**
         * Only moves the offset, clamped to the bound, without touching the underlying stream.
         */
        @Override public long skip(long byteCount) {
            if (mOffset + byteCount > mLength) {
                byteCount = mLength - mOffset;
            }
            mOffset += byteCount;
            return byteCount;
        }
    }


}
