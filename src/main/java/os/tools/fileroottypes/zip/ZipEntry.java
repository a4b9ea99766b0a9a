package os.tools.fileroottypes.zip;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.zip.ZipException;

import os.tools.fileroottypes.filerootpacked.MyEntryMapper;
import os.tools.fileroottypes.FilerootPacked.MyEntry;
import os.tools.fileroottypes.randominputstream.RandomInputStream;

/**
 * One record of the central directory of a zip archive. The entry is its own compact object.
 */
public class ZipEntry implements MyEntry,ZipConstants
{
	private static final Charset UTF8=Charset.forName("UTF-8");
	/**
	 * Raw name bytes as stored in the archive; the local header repeats them with the same length.
	 */
	byte[] nameB;
	/**
	 * The name as getName().getBytes() gives it, which is how MyEntryMapper looks names up.
	 */
	private byte[] quickName;
	private String name;
	long compressedSize;
	private long size;
	int compressionMethod;
	private int flags;
	private int dosTime;
	private int dosDate;
	private long crc;
	long mLocalHeaderRelOffset;

	private static final EntryGenerator generator=new EntryGenerator() {
		@Override
		public MyEntry getNewEntry(Object compact) {return (ZipEntry)compact;}
		@Override
		public byte[] getQuickName(Object compact) {return ((ZipEntry)compact).getQuickName();}
		@Override
		public int compareNames(Object compact1, Object compact2)
		{
			return MyEntryMapper.compareBytes(getQuickName(compact1),getQuickName(compact2));
		}
	};

	/**
	 * Reads the central directory header at the position of in and leaves in at the next one.
	 */
	ZipEntry(LittleEndianReader ler, InputStream in) throws IOException
	{
		byte[] hdr=new byte[CENHDR];
		readFully(in,hdr,0,CENHDR);
		if(le32(hdr,0)!=CENSIG) {throw new ZipException("Central Directory Entry not found");}
		// version made by @4, version needed @6
		flags=le16(hdr,8);
		compressionMethod=le16(hdr,10);
		dosTime=le16(hdr,12);
		dosDate=le16(hdr,14);
		crc=le32(hdr,16);
		compressedSize=le32(hdr,20);
		size=le32(hdr,24);
		int nameLength=le16(hdr,28);
		int extraLength=le16(hdr,30);
		int commentLength=le16(hdr,32);
		// disk @34, internal attributes @36, external attributes @38
		mLocalHeaderRelOffset=le32(hdr,42);
		nameB=new byte[nameLength];
		readFully(in,nameB,0,nameLength);
		skipFully(in,extraLength+commentLength);
	}
	/**
	 * A directory the archive does not list; dirName already ends with '/'.
	 */
	ZipEntry(String dirName)
	{
		name=dirName;
		nameB=dirName.getBytes();
		quickName=nameB;
		mLocalHeaderRelOffset=-1;
	}
	public boolean isEncripted() {return (flags&1)!=0;}
	public long getCompressedSize() {return compressedSize;}
	public long getCrc() {return crc;}
	@Override
	public String getName()
	{
		if(name==null) {name=(flags&0x800)!=0 ? new String(nameB,UTF8) : new String(nameB);}
		return name;
	}
	private byte[] getQuickName()
	{
		if(quickName==null) {quickName=getName().getBytes();}
		return quickName;
	}
	@Override
	public boolean isDirectory() {return getName().endsWith("/");}
	@Override
	public long getSize() {return size;}
	@Override
	public long getTime()
	{
		if(dosDate==0 && dosTime==0) {return 0;}
		GregorianCalendar cal=new GregorianCalendar();
		cal.set(Calendar.MILLISECOND,0);
		cal.set(1980+((dosDate>>9)&0x7f),((dosDate>>5)&0xf)-1,dosDate&0x1f,(dosTime>>11)&0x1f,(dosTime>>5)&0x3f,(dosTime&0x1f)<<1);
		return cal.getTimeInMillis();
	}
	@Override
	public long getOffset() {return mLocalHeaderRelOffset;}
	@Override
	public EntryGenerator getEntryGenerator() {return generator;}
	@Override
	public Object getCompactObject() {return this;}

	/**
	 * Unsigned little-endian 32-bit value at the position of raf.
	 */
	static long readIntLE(RandomInputStream raf) throws IOException
	{
		long result=0;
		for(int i=0;i<4;i++)
		{
			int b=raf.read();
			if(b<0) {throw new EOFException();}
			result|=((long)b)<<(i*8);
		}
		return result;
	}
	private static int le16(byte[] b,int off) {return (b[off]&0xff)|((b[off+1]&0xff)<<8);}
	private static long le32(byte[] b,int off) {return (le16(b,off)|((long)le16(b,off+2))<<16);}
	private static void readFully(InputStream in,byte[] b,int off,int len) throws IOException
	{
		while(len>0)
		{
			int r=in.read(b,off,len);
			if(r<0) {throw new EOFException();}
			off+=r;
			len-=r;
		}
	}
	private static void skipFully(InputStream in,long n) throws IOException
	{
		while(n>0)
		{
			long s=in.skip(n);
			if(s<=0) {throw new EOFException();}
			n-=s;
		}
	}
	/**
	 * Reads unsigned little-endian values from any stream.
	 */
	static class LittleEndianReader
	{
		LittleEndianReader() {}
		int readShortLE(InputStream in) throws IOException
		{
			byte[] b=new byte[2];
			readFully(in,b,0,2);
			return le16(b,0);
		}
		long readIntLE(InputStream in) throws IOException
		{
			byte[] b=new byte[4];
			readFully(in,b,0,4);
			return le32(b,0);
		}
	}
}
