/*
 * Builds the complete entry list of a yaffs2 image up front, then hands out entries and lazy file
 * streams. initToFirstEntry must run before getSiguienteEntry. It detects the page geometry
 * (pageSize and chunkSize, which the streams also use), keeps the newest header per object and the
 * newest data chunk per object and chunkId, resolves paths with a shared memo, then patches
 * hardlinks. Streams from getInputStream read through the chunk tables stored on each entry,
 * sharing raf through readAt.
 */
package os.tools.fileroottypes.yaffs2;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import os.tools.fileroottypes.FilerootPacked.MyEntry;
import os.tools.fileroottypes.FilerootPackedRootFileInterface;
import os.tools.fileroottypes.randominputstream.RandomInputStream;

/**
 * Reads the objects of a yaffs2 image: a run of chunks, each a data page followed by its spare
 * area. The spare starts with the packed tags (sequence number, objectId, chunkId, byteCount); a
 * chunk with chunkId 0 holds an object header. All headers are scanned first, since a parent may
 * follow its children, then the entries are handed out.
 */
public class Yaffs2InputStream implements FilerootPackedRootFileInterface
{
	/**
	 * Pairs of page size and spare size, tried in this order; the first that fits wins, e.g.
	 * 2048+64 gives 2112-byte chunks.
	 */
	private static final int[][] GEOMETRIES={{2048,64},{4096,128},{512,16},{8192,256}};
	private static final int TYPE_FILE=1,TYPE_SYMLINK=2,TYPE_DIRECTORY=3,TYPE_HARDLINK=4,TYPE_SPECIAL=5;
	private static final int OBJECTID_ROOT=1,OBJECTID_UNLINKED=3,OBJECTID_DELETED=4;
	private static final long EXTRA_HEADER_INFO_FLAG=0x80000000L;
	/**
	 * Bytes read per header, up to the end of the alias field (300+160).
	 */
	private static final int HEADER_SIZE=460;

	private final RandomInputStream raf;
	private int pageSize;
	private int chunkSize;
	/**
	 * Null until initToFirstEntry runs, so getSiguienteEntry returns null before that.
	 */
	private Iterator<Yaffs2Entry> next;

	public Yaffs2InputStream(RandomInputStream raf)
	{
		this.raf=raf;
	}

	private static class Header
	{
		long seq;
		long offset;
		int type,parent,mode,uid,gid;
		long mtime,size;
		int equivId;
		String name,alias;
	}
	private static class Chunk
	{
		long seq;
		long offset;
		int bytes;
	}

	@Override
	public RandomInputStream getRootStream() {return raf;}

	@Override
	public void initToFirstEntry() throws IOException
	{
		raf.seek(0);
		detectGeometry();
		HashMap<Integer,Header> headers=new HashMap<Integer,Header>();
		HashMap<Integer,TreeMap<Integer,Chunk>> chunks=new HashMap<Integer,TreeMap<Integer,Chunk>>();
		long length=raf.length();
		byte[] tags=new byte[16];
		byte[] hdr=new byte[HEADER_SIZE];
		// A trailing piece shorter than a whole chunk is never scanned.
		for(long pos=0;pos+chunkSize<=length;pos+=chunkSize)
		{
			// The tags sit at the start of the spare area, right after the data page.
			readAt(pos+pageSize,tags);
			long seq=le32(tags,0);
			long objectId=le32(tags,4);
			long chunkId=le32(tags,8);
			long byteCount=le32(tags,12);
			// erased or unused chunk
			if(seq==0xFFFFFFFFL || seq==0 || objectId==0xFFFFFFFFL || objectId==0) {continue;}
			if(chunkId==0 || (chunkId&EXTRA_HEADER_INFO_FLAG)!=0)
			{
				// the extra header info packs the object type into the top bits of objectId
				int id=(int)(objectId&0x0FFFFFFFL);
				readAt(pos,hdr);
				Header h=new Header();
				h.seq=seq;
				h.offset=pos;
				h.type=(int)le32(hdr,0);
				h.parent=(int)le32(hdr,4);
				h.name=cString(hdr,10,256);
				h.mode=(int)le32(hdr,268);
				h.uid=(int)le32(hdr,272);
				h.gid=(int)le32(hdr,276);
				h.mtime=le32(hdr,284);
				h.size=le32(hdr,292);
				h.equivId=(int)le32(hdr,296);
				h.alias=cString(hdr,300,160);
				// With <=, an equal sequence number lets the copy found later in the image win.
				Header old=headers.get(id);
				// a later header of the same object replaces the earlier one
				if(old==null || old.seq<=seq) {headers.put(id,h);}
			}
			else
			{
				int id=(int)objectId;
				TreeMap<Integer,Chunk> fileChunks=chunks.get(id);
				if(fileChunks==null) {chunks.put(id,fileChunks=new TreeMap<Integer,Chunk>());}
				Chunk old=fileChunks.get((int)chunkId);
				if(old==null || old.seq<=seq)
				{
					Chunk c=new Chunk();
					c.seq=seq;
					c.offset=pos;
					// Caps a corrupt byte count so a read cannot run into the spare area.
					c.bytes=(int)Math.min(byteCount,pageSize);
					fileChunks.put((int)chunkId,c);
				}
			}
		}
		// Memo of resolved paths, shared by every getPath call, including the hardlink pass.
		HashMap<Integer,String> paths=new HashMap<Integer,String>();
		HashMap<Integer,Yaffs2Entry> byId=new HashMap<Integer,Yaffs2Entry>();
		ArrayList<Yaffs2Entry> entries=new ArrayList<Yaffs2Entry>();
		for(Map.Entry<Integer,Header> he:headers.entrySet())
		{
			int id=he.getKey();
			Header h=he.getValue();
			// Root is skipped because it is the empty path itself; unknown types are dropped.
			if(id==OBJECTID_ROOT || h.type<TYPE_FILE || h.type>TYPE_SPECIAL) {continue;}
			String path=getPath(id,headers,paths,0);
			if(path==null) {continue;}
			boolean isDir=h.type==TYPE_DIRECTORY;
			// Only files carry a size; directories get a trailing '/'.
			Yaffs2Entry e=new Yaffs2Entry(isDir ? path+"/" : path,isDir,h.mode,h.uid,h.gid,h.type==TYPE_FILE ? h.size : 0,h.mtime,h.offset);
			if(h.type==TYPE_FILE) {setChunks(e,chunks.get(id),h.size);}
			else if(h.type==TYPE_SYMLINK)
			{
				e.isLink=true;
				e.linkName=h.alias;
			}
			byId.put(id,e);
			entries.add(e);
		}
		// a hardlink shows the path of the object it shares, and reads that object's data
		for(Map.Entry<Integer,Header> he:headers.entrySet())
		{
			Header h=he.getValue();
			Yaffs2Entry e=byId.get(he.getKey());
			// e is null when the hardlink's own path could not be resolved.
			if(e==null || h.type!=TYPE_HARDLINK) {continue;}
			e.isLink=true;
			String target=getPath(h.equivId,headers,paths,0);
			e.linkName=target==null ? null : "/"+target;
			Yaffs2Entry eq=byId.get(h.equivId);
			if(eq!=null && eq.chunkOffsets!=null)
			{
				// Only a link to a file gets a replacement entry that shares the target's size and
				// chunk tables; other hardlinks stay size 0 without data.
				Yaffs2Entry linked=new Yaffs2Entry(e.name,false,e.mode,e.uid,e.gid,eq.size,e.mtime,e.offset);
				linked.isLink=true;
				linked.linkName=e.linkName;
				linked.chunkOffsets=eq.chunkOffsets;
				linked.chunkBytes=eq.chunkBytes;
				// Replaces the entry in place, so the list order is unchanged.
				entries.set(entries.indexOf(e),linked);
			}
		}
		// Entries come out in HashMap iteration order of object ids, not sorted by path.
		next=entries.iterator();
	}

	/**
	 * Path of an object without leading '/', or null when it hangs from the unlinked or deleted
	 * pseudo-folders or from an object the image does not hold.
	 */
	private static String getPath(int id,HashMap<Integer,Header> headers,HashMap<Integer,String> paths,int depth)
	{
		// Root yields "" so its children get bare names with no leading '/'.
		if(id==OBJECTID_ROOT) {return "";}
		// containsKey rather than a null check, because failed lookups are memoized as null too.
		if(paths.containsKey(id)) {return paths.get(id);}
		Header h=headers.get(id);
		String path=null;
		// depth<1000 cuts off cyclic or very deep parent chains, which then resolve to null.
		if(h!=null && depth<1000 && id!=OBJECTID_UNLINKED && id!=OBJECTID_DELETED && h.parent!=OBJECTID_UNLINKED && h.parent!=OBJECTID_DELETED && h.name.length()>0)
		{
			String parent=getPath(h.parent,headers,paths,depth+1);
			if(parent!=null) {path=parent.length()==0 ? h.name : parent+"/"+h.name;}
		}
		// The result is cached before returning, null included.
		paths.put(id,path);
		return path;
	}

	private void setChunks(Yaffs2Entry e,TreeMap<Integer,Chunk> fileChunks,long size)
	{
		// Rounds up: size 5000 with 2048-byte pages gives (5000+2047)/2048 = 3 chunks. Data
		// chunkIds start at 1, so index i looks up i+1.
		int n=(int)((size+pageSize-1)/pageSize);
		e.chunkOffsets=new long[n];
		e.chunkBytes=new int[n];
		for(int i=0;i<n;i++)
		{
			Chunk c=fileChunks==null ? null : fileChunks.get(i+1);
			// a missing chunk reads as zeros
			e.chunkOffsets[i]=c==null ? -1 : c.offset;
			// A missing chunk stands for a full page of zeros.
			e.chunkBytes[i]=c==null ? pageSize : c.bytes;
		}
	}

	/**
	 * Finds the page and spare sizes: the first chunk is an object header, so its tags must name
	 * a header chunk of a real object.
	 */
	private void detectGeometry() throws IOException
	{
		long length=raf.length();
		byte[] tags=new byte[16];
		byte[] hdr=new byte[12];
		for(int[] g:GEOMETRIES)
		{
			// The image length must be a whole number of chunks for this geometry.
			if(length<g[0]+g[1] || length%(g[0]+g[1])!=0) {continue;}
			readAt(g[0],tags);
			long seq=le32(tags,0);
			// The top bits may hold the extra header info type, so they are masked off.
			long objectId=le32(tags,4)&0x0FFFFFFFL;
			long chunkId=le32(tags,8);
			if(seq==0 || seq==0xFFFFFFFFL || objectId==0 || (chunkId!=0 && (chunkId&EXTRA_HEADER_INFO_FLAG)==0)) {continue;}
			readAt(0,hdr);
			long type=le32(hdr,0);
			// The type must be a known one and header bytes 8 and 9 must both be 0xFF.
			if(type<TYPE_FILE || type>TYPE_SPECIAL || (le32(hdr,8)&0xFFFF)!=0xFFFF) {continue;}
			pageSize=g[0];
			chunkSize=g[0]+g[1];
			return;
		}
		throw new IOException("Not a yaffs2 image");
	}

	private void readAt(long pos,byte[] b) throws IOException
	{
		readAt(pos,b,0,b.length);
	}

	private void readAt(long pos,byte[] b,int off,int len) throws IOException
	{
		// Seek and read must not interleave with another stream's, since all share raf.
		synchronized(raf)
		{
			raf.seek(pos);
			int end=off+len;
			while(off<end)
			{
				int r=raf.read(b,off,end-off);
				if(r<0) {throw new IOException("Unexpected end of image");}
				off+=r;
			}
		}
	}

	private static long le32(byte[] b,int off)
	{
		// Unsigned, in a long, so all-ones tags compare equal to 0xFFFFFFFFL instead of -1.
		return (b[off]&0xffL)|((b[off+1]&0xffL)<<8)|((b[off+2]&0xffL)<<16)|((b[off+3]&0xffL)<<24);
	}
	private static String cString(byte[] b,int off,int max)
	{
		int len=0;
		// Stops at the first NUL or at max bytes, decoding with the platform charset.
		while(len<max && b[off+len]!=0) {len++;}
		return new String(b,off,len);
	}

	@Override
	public MyEntry getSiguienteEntry() throws IOException
	{
		return next!=null && next.hasNext() ? next.next() : null;
	}

	@Override
	public InputStream getInputStream(MyEntry me) throws IOException
	{
		final Yaffs2Entry e=(Yaffs2Entry)me;
		if(e.chunkOffsets==null) {throw new IOException("Not a regular file");}
		return new InputStream() {
			private long pos=0;
			@Override
			public int read() throws IOException
			{
				byte[] b=new byte[1];
				// The inner read returns 1 until the end, since len is clamped to at least one
				// readable byte.
				return read(b,0,1)==1 ? b[0]&0xff : -1;
			}
			@Override
			public int read(byte[] b,int off,int len) throws IOException
			{
				if(pos>=e.size) {return -1;}
				// A read never crosses a page: at pos 2000 with 2048-byte pages, chunk 0, inChunk
				// 2000, len at most 48.
				int chunk=(int)(pos/pageSize);
				int inChunk=(int)(pos%pageSize);
				len=(int)Math.min(len,Math.min(e.size-pos,pageSize-inChunk));
				// Bytes of a missing chunk, or past its byte count, read as zeros.
				if(e.chunkOffsets[chunk]<0 || inChunk>=e.chunkBytes[chunk])
				{
					for(int i=0;i<len;i++) {b[off+i]=0;}
				}
				else
				{
					len=Math.min(len,e.chunkBytes[chunk]-inChunk);
					readAt(e.chunkOffsets[chunk]+inChunk,b,off,len);
				}
				pos+=len;
				return len;
			}
			@Override
			public long skip(long n)
			{
				// Clamped to what remains; a negative n skips nothing.
				n=Math.max(0,Math.min(n,e.size-pos));
				pos+=n;
				return n;
			}
		};
	}

	@Override
	public MyEntry getNewDirEntry(String name)
	{
		if(!name.endsWith("/")) {name+="/";}
		// A directory made up for a path with no header; 040755 is octal directory mode, offset -1
		// marks no position in the image.
		return new Yaffs2Entry(name,true,040755,0,0,0,0,-1);
	}

	@Override
	public void close()
	{
		// Closes the image stream shared by every open entry stream.
		raf.close();
	}
}
