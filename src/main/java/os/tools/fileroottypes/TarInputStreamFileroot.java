package os.tools.fileroottypes;

import b.a.a.b_2;
import b.a.a.d;

import java.io.IOException;
import java.io.InputStream;

import os.tools.fileroottypes.FilerootPacked.MyEntry;
import os.tools.fileroottypes.randominputstream.RandomInputStream;

class TarInputStreamFileroot extends d implements FilerootPackedRootFileInterface {
    public TarInputStreamFileroot(RandomInputStream in) {
        super(in);
        setDefaultSkip(true);
    }

    @Override
    public InputStream getInputStream(MyEntry entry) throws IOException {
        long offset = ((MyTarEntry)entry).data.offset;
        // the stored offset points past the 512-byte header block
        offset -= 512;
        // An offset below 512, such as the -1 of a built directory entry, gives -513 and has no
        // header to seek back to.
        if (offset < 0) throw new RuntimeException("Unexpected");
        ((RandomInputStream) in).seek(offset);
        // A separate stream reads the header at the seek position before it is returned.
        b.a.a.d tarStream = new b.a.a.d((RandomInputStream) in);
        tarStream.setDefaultSkip(true);
        tarStream.getNextEntry();
        return tarStream;
    }

    @Override
    public void initToFirstEntry() throws IOException {
        ((RandomInputStream) in).seek(0);
    }

    @Override
    public MyEntry getNewDirEntry(String name) {
        // Directory names must end in '/', which isDirectory and the tree builder rely on.
        if (!name.endsWith("/")) name += "/";

        // An empty source whose reads always report end of stream, so the built directory carries
        // no data.
        TarInputStream source = new TarInputStream(name) {
            @Override
            protected int read0(byte[] b, int off, int len) throws IOException {
                return -1;
            }

            @Override
            protected void close0() throws IOException {
            }

            @Override
            public boolean markSupported() {
                return false;
            }

            @Override
            protected void mark0(int readlimit) {
            }

            @Override
            protected void reset0() throws IOException {
            }
        };
        b_2 ent = new b_2(source,name);
        // -1 marks an entry that has no place in the archive.
        return new MyTarEntry(ent,-1);
    }

    @Override
    public RandomInputStream getRootStream() {
        return (RandomInputStream) in;
    }

    @Override
    public MyEntry getSiguienteEntry() throws IOException {
        MyTarEntry e;
        b_2 ent = null;
        ent = getNextEntry();
        if (ent == null) e=null;
        else {
            boolean isDirectory=ent.d();
            // The path is normalised with a leading '/' that is then stripped, and the trailing
            // '/' is put back for directories.
            if(ent.a().h<65 ||  ent.a().h>90)
                ent.a((FilerootFile.undotPath("/"+ent.b()).substring(1))+(isDirectory?"/":""));
            // This file pointer is kept so getInputStream can later seek back to the entry.
            e = new MyTarEntry(ent, ((RandomInputStream) in).getFilePointer());
        }
        return e;
    }

}
