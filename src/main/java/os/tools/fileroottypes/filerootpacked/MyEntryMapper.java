/*
 * Indexes the entries of one archive as a tree, so folders can be listed without rescanning the
 * archive. Callers add entries and then call composeTree, which adds missing parent folders, sorts
 * every record by name bytes and links the records through the firstChild and broder arrays.
 * getChilds, getEntries and get then walk those links from index 0, the first top-level entry, and
 * wrap stored records back into entries through the generator.
 */
package os.tools.fileroottypes.filerootpacked;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

import os.tools.fileroottypes.FilerootPacked.MyEntry;
import os.tools.fileroottypes.FilerootPacked.MyEntry.EntryGenerator;
import os.tools.fileroottypes.FilerootPackedRootFileInterface;

public class MyEntryMapper {
    /**
     * Holds compact records from getCompactObject, not MyEntry objects; after composeTree they are
     * sorted and the tree arrays index into them.
     */
    private ArrayList dataR;
    /**
     * Set from the first added entry; an empty mapper never reads it.
     */
    EntryGenerator generator;
    public void add(MyEntry newEntry) {
        if(generator==null) generator=newEntry.getEntryGenerator();
        Object o = newEntry.getCompactObject();
        dataR.add(o);
    }

    /**
     * These run parallel to dataR: firstChild[i] is the first entry inside folder i and broder[i]
     * is the next entry in the same folder, with -1 meaning none.
     */
    int[] firstChild;
    int[] broder;

    public MyEntryMapper() {
        dataR=new ArrayList();
    }

    public void composeTree(FilerootPackedRootFileInterface fb) {
        TreeSet dirNames = new TreeSet(new Comparator<byte[]>() {
            @Override
            public int compare(byte[] o1, byte[] o2) {
                int len= o1.length<o2.length? o1.length : o2.length;
                for(int i=0,j=0;i<len;i++,j++){
                    int test= o1[i]-o2[j];
                    if(test!=0) return test;
                }
                return o1.length-o2.length;
            }
        });
        for(int i=0;i<dataR.size();i++) {
            byte[] name = generator.getQuickName(dataR.get(i));
            if(name[name.length-1]=='/') dirNames.add(name);
        }
        // add directory entries for parents that are missing from the archive
        for(int i=0;i<dataR.size();i++) {
            byte[] name = generator.getQuickName(dataR.get(i));
            boolean isDir = name[name.length-1]=='/';
            int x;
            // Finds the last '/' before any trailing one. For "a/b/c.txt", x stops at 3 and the
            // parent is "a/b/". For "a/b/" it stops at 1, giving "a/". For "a/" it reaches -1,
            // which marks a top-level name.
            for(x=name.length- (isDir?2:1);x>=0;x--) if(name[x]=='/') break;
            if(x>0){
                byte[] parent=new byte[x+1];
                System.arraycopy(name,0,parent,0,x+1);
                // The loop re-reads dataR.size(), so added parents are visited too, and a whole
                // missing chain such as "a/" above "a/b/" gets created.
                if(!dirNames.contains(parent)){
                    Object o=fb.getNewDirEntry(new String(parent)).getCompactObject();
                    dataR.add(o);
                    dirNames.add(parent);
                }
            }
        }

        dataR.trimToSize();
        // Byte order places each folder directly before the contiguous run of names that start
        // with it, and createTree depends on that.
        Collections.sort(dataR,new Comparator(){
            public int compare(Object o1,Object o2){
                return compareBytes( generator.getQuickName(o1),generator.getQuickName(o2));
            }
        });

        firstChild=new int[dataR.size()];
        broder=new int[dataR.size()];
        for(int i=0;i<broder.length;i++){
            firstChild[i]=-1;
            broder[i]=-1;
        }

        // With an empty prefix and no parent, the top-level chain starts at index 0 and can be
        // reached only through that index.
        createTree(0, -1,new byte[0]);
    }

    public ArrayList getChilds(String name) {
        ArrayList vals = new ArrayList();
        int i = 0;
        // Names are matched byte for byte, so a folder must be asked for with its trailing '/';
        // "a" does not find "a/".
        if(!name.equals("/")) i=searchFirstChild(0,name.getBytes());


        // The bound check also covers an empty mapper, where i is 0 and generator was never set.
        if(i>=0 && i<dataR.size())
            do {
                vals.add(generator.getNewEntry(dataR.get(i)));
                i = broder[i];
            } while (i >= 0);
        return vals;
    }

    public static int compareBytes(byte[] s1, byte[] s2){
        int len= s1.length<s2.length? s1.length : s2.length;
        for(int i=0,j=0;i<len;i++,j++){
            int test= s1[i]-s2[j];
            if(test!=0) return test;
        }
        return s1.length-s2.length;
    }

    /**
     * Walks down from wh. It skips siblings that are not a prefix of s and descends into a folder
     * that is. It returns -1 if none matches.
     */
    private int getIndex(int wh, byte[] s){
        // For s "a/b/c": "a/" is a prefix and a folder, so the walk enters it, then enters "a/b/",
        // then matches "a/b/c" exactly.
        while(wh>=0 && wh<dataR.size()) {
            byte[] entryName = generator.getQuickName(dataR.get(wh));
            if (compareBytes(entryName,s)==0) {
                return wh;
            }
            // A stored name longer than s can be neither s nor an ancestor of it, so the search
            // moves to the next sibling.
            if(entryName.length>s.length) wh=broder[wh];
            else {
                int i;
                for(i=0;i<entryName.length;i++)
                    if(s[i]!=entryName[i]) {
                        wh = broder[wh];
                        i=-1;
                        break;
                    }
                if(i==-1) continue;
                // Only a folder holds s below it; a file that merely prefixes s is a sibling.
                wh = entryName[entryName.length-1]=='/' ? firstChild[wh] : broder[wh];
            }
        }
        return -1;
    }

    private int searchFirstChild(int wh, byte[] s){
        int wh2=getIndex(wh, s);

        return wh2>=0 ? firstChild[wh2] : wh2;
    }

    /**
     * Links the entries from pos that start with the prefix name into one sibling chain and hangs
     * the first of them under padre. It recurses into each folder with that folder's own name as
     * the prefix and returns the index of the first entry outside the prefix.
     */
    private int createTree(int pos, int padre, byte[] name) {
        int wh = pos;
        int lastWh=-1;

        for (; wh < broder.length; ) {
            Object o= dataR.get(wh);
            if (o == null) break;


            byte[] items = generator.getQuickName(o);


            // A name shorter than the prefix, or one that differs from it in the loop below, ends
            // this folder's range; the caller resumes from the returned index.
            if(name.length>items.length) break;
            for(int i=0;i<name.length;i++)
                if(items[i]!=name[i]) return wh;

            boolean isFolder = items[items.length-1]=='/';
            if(lastWh<0) {
                if(padre >=0){
                    if(firstChild[padre]!=-1) throw new RuntimeException("Unexpected ");
                    firstChild[padre] =pos;
                }
            } else {
                if(broder[lastWh]!=-1) throw new RuntimeException("Unexpected");
                broder[lastWh] =wh;
            }
            lastWh=wh;

            if (isFolder) {

                wh = createTree(
                            wh + 1,
                            wh,items);

            } else wh++;
        }
        return wh;
    }

    /**
     * Appends wh, its whole subtree and then its later siblings, so contents come out depth-first
     * with each folder listed before what it holds.
     */
    private void processHoja(int wh, ArrayList dat) {
        while(wh>=0) {
            dat.add(dataR.get(wh));
            processHoja(firstChild[wh], dat);
            wh = broder[wh];
        }
    }
    private void processDir(int wh, ArrayList dat){
        // Starts at the first child, so the folder itself is not included.
        processHoja(firstChild[wh], dat);
    }

    public Iterable getEntries(String s) {
        final int wh=getIndex(0,s.getBytes());
        ArrayList dat = new ArrayList();
        // "/" walks the top level from index 0, as getChilds does; a name not in the tree lists
        // nothing.
        if(s.equals("/")) {if(!dataR.isEmpty()) processHoja(0,dat);}
        else if(wh>=0) processDir(wh,dat);
        dat.trimToSize();
        return new Iterable(){

            @Override
            public Iterator iterator() {
                return new Iterator() {
                        private int i=0;
                        @Override
                        public boolean hasNext() {
                            return i< dat.size();
                        }

                        @Override
                        public Object next() {
                            Object o = dat.get(i);
                            i++;
                            return generator.getNewEntry(o);
                        }

                        @Override
                        public void remove() {

                        }
                    };
            }
        };
    }

    /**
     * Returns null when no stored name equals name exactly.
     */
    public MyEntry get(String name) {
        int index = getIndex(0, name.getBytes());

        return index<0? null : generator.getNewEntry(dataR.get(index));
    }
}
