package os.tools.fileroottypes.yaffs2;

import os.tools.fileroottypes.filerootpacked.MyEntryMapper;
import os.tools.fileroottypes.FilerootPacked.MyEntry;

/**
 * One object of a yaffs2 image: its full path, the fields of its header chunk and, for files,
 * where its data chunks lie. The entry is its own compact object.
 */
public class Yaffs2Entry implements MyEntry
{
	/**
	 * A symlink, or a hardlink shown as a link to the object it shares.
	 */
	public boolean isLink;
	public int mode;
	public int uid;
	public int gid;
	final String name;
	private byte[] quickName;
	final boolean isDir;
	final long size;
	final long mtime;
	final long offset;
	String linkName;
	/**
	 * Data chunk offsets and byte counts, in chunkId order; null for anything but files.
	 */
	long[] chunkOffsets;
	int[] chunkBytes;

	private static final EntryGenerator generator=new EntryGenerator() {
		@Override
		public MyEntry getNewEntry(Object compact) {return (Yaffs2Entry)compact;}
		@Override
		public byte[] getQuickName(Object compact) {return ((Yaffs2Entry)compact).getQuickName();}
		@Override
		public int compareNames(Object compact1, Object compact2)
		{
			return MyEntryMapper.compareBytes(getQuickName(compact1),getQuickName(compact2));
		}
	};

	Yaffs2Entry(String name,boolean isDir,int mode,int uid,int gid,long size,long mtime,long offset)
	{
		this.name=name;
		this.isDir=isDir;
		this.mode=mode;
		this.uid=uid;
		this.gid=gid;
		this.size=size;
		this.mtime=mtime;
		this.offset=offset;
	}
	public String getLinkName() {return linkName;}
	private byte[] getQuickName()
	{
		if(quickName==null) {quickName=name.getBytes();}
		return quickName;
	}
	@Override
	public String getName() {return name;}
	@Override
	public boolean isDirectory() {return isDir;}
	@Override
	public long getSize() {return size;}
	@Override
	public long getTime() {return mtime*1000;}
	@Override
	public long getOffset() {return offset;}
	@Override
	public EntryGenerator getEntryGenerator() {return generator;}
	@Override
	public Object getCompactObject() {return this;}
}
