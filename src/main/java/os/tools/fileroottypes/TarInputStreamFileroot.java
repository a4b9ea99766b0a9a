/*
 * Reads a tar archive from a seekable RandomInputStream and hands its entries to the
 * packed-archive code as MyTarEntry objects. getSiguienteEntry walks the headers in order,
 * normalising each name and recording the stream position just after its header. getInputStream
 * later seeks back to that header and opens a fresh TarInputStream positioned at the entry's data.
 * initToFirstEntry rewinds to the start for a new pass.
 */
package os.tools.fileroottypes;

import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarHeader;
import org.kamranzafar.jtar.TarInputStream;

import java.io.IOException;
import java.io.InputStream;

import os.tools.fileroottypes.FilerootPacked.MyEntry;
import os.tools.fileroottypes.randominputstream.RandomInputStream;

class TarInputStreamFileroot extends TarInputStream implements FilerootPackedRootFileInterface {
    public TarInputStreamFileroot(RandomInputStream in) {
        super(in);
        setDefaultSkip(true);
    }

    @Override
    public InputStream getInputStream(MyEntry entry) throws IOException {
        long offset = ((MyTarEntry)entry).data.offset;
        // the stored offset points past the 512-byte header block
        offset -= 512;
        // Synthetic directory entries carry offset -1, which becomes negative here, so they have
        // no data to open.
        if (offset < 0) throw new RuntimeException("Unexpected");
        ((RandomInputStream) in).seek(offset);
        TarInputStream tarStream = new TarInputStream((RandomInputStream) in) {
            // The archive stream is shared by every entry, so closing one entry leaves it open.
            @Override
            public void close() {}
        };
        tarStream.setDefaultSkip(true);
        // Re-reading the header leaves tarStream positioned at the first data byte of the entry.
        tarStream.getNextEntry();
        return tarStream;
    }

    @Override
    public void initToFirstEntry() throws IOException {
        ((RandomInputStream) in).seek(0);
    }

    @Override
    public MyEntry getNewDirEntry(String name) {
        if (!name.endsWith("/")) name += "/";

        TarEntry ent = new TarEntry(TarHeader.createHeader(name, 0, 0, true, 040755));
        // createHeader trims the trailing '/', which the tree needs.
        ent.setName(name);
        // Offset -1 marks a directory that exists only in the index and not in the archive.
        return new MyTarEntry(ent,-1);
    }

    @Override
    public void close() {
        ((RandomInputStream) in).close();
    }

    @Override
    public RandomInputStream getRootStream() {
        return (RandomInputStream) in;
    }

    @Override
    public MyEntry getSiguienteEntry() throws IOException {
        MyTarEntry e;
        TarEntry ent = getNextEntry();
        if (ent == null) e=null;
        else {
            boolean isDirectory=ent.isDirectory();
            // Names are normalised only when the type flag lies outside 'A' to 'Z'. undotPath runs
            // on a copy with a leading '/', that '/' is then dropped, and a directory gets its
            // trailing '/' back.
            if(ent.getHeader().linkFlag<65 ||  ent.getHeader().linkFlag>90)
                ent.setName((FilerootFile.undotPath("/"+ent.getName()).substring(1))+(isDirectory?"/":""));
            // "./" names the archive root itself, which is no entry of its own.
            if(ent.getName().equals("/")) return getSiguienteEntry();
            e = new MyTarEntry(ent, ((RandomInputStream) in).getFilePointer());
        }
        return e;
    }

}
