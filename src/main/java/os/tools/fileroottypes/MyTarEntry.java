/*
 * Presents one tar header record, held as a compact TarData, as a MyEntry for the packed-archive
 * browser. String views of the byte fields are decoded on first request and cached in the
 * instance. One static EntryGenerator rebuilds entries from bare TarData objects and orders them
 * by raw name bytes, so an index can keep only the TarData and recreate entries when asked.
 */
package os.tools.fileroottypes;

import org.kamranzafar.jtar.TarEntry;

import os.tools.fileroottypes.FilerootPacked.MyEntry;
import os.tools.fileroottypes.FilerootPacked.MyEntry.EntryGenerator;

class MyTarEntry implements MyEntry {
    final TarData data;
    /**
     * Shared by every MyTarEntry; each method casts its argument to TarData, so it accepts only
     * objects that came from getCompactObject.
     */
    private static EntryGenerator generator=new EntryGenerator() {
        @Override
        public MyEntry getNewEntry(Object data) {
            return new MyTarEntry((TarData) data);
        }

        @Override
        public byte[] getQuickName(Object data) {
            return ((TarData) data).name;
        }

        @Override
        public int compareNames(Object data1, Object data2) {
            byte[] s1=((TarData) data1).name;
            byte[] s2=((TarData) data2).name;
            int len=s1.length<s2.length? s1.length : s2.length;
            for(int i=0,j=0;i<len;i++,j++){
                // Java bytes are signed, so a name byte of 0x80 or above sorts before any ASCII
                // byte; when one name is a prefix of the other, the shorter one sorts first.
                int test=s1[i]-s2[j];
                if(test!=0) return test;
            }
            return s1.length-s2.length;
        }
    };

    public String getName() {
        if(name==null) name = new String(data.name);
        return name;
    }

    public long getSize() {
        return data.size;
    }

    public boolean isDirectory() {
        // Either the tar type flag '5' or a trailing '/' in the name counts as a directory.
        return data.linkFlag=='5' || data.name[data.name.length-1]=='/';
    }

    public long getTime() {
        // The header stores seconds, and this returns milliseconds: a stored 1000 becomes 1000000.
        return data.modTime*1000;
    }

    public EntryGenerator getEntryGenerator() {
        return generator;
    }

    public Object getCompactObject() {
        return data;
    }

    public long getOffset(){
        return data.offset;
    }

    MyTarEntry(TarData data){
        this.data=data;
    }

    public MyTarEntry(TarEntry e, long offset) {
        data = new TarData(e.getHeader(), offset);
    }

    protected String getLinkName(){
        if(linkName==null) linkName = new String(data.linkName);
        return linkName;
    }

    protected String getUserName(){
        if(userName==null) userName = new String(data.userName);
        return userName;
    }

    protected String getGroupName(){
        if(groupName==null) groupName = new String(data.groupName);
        return groupName;
    }

    protected String getMagic(){
        if(magic==null) magic = new String(data.magic);
        return magic;
    }

    private String linkName;
    private String userName;
    private String groupName;
    private String magic;
    private String name;

}
