package os.tools.fileroottypes;

import b.a.a.c;

/**
 * Header fields of one tar entry, with text held as bytes and the stream offset recorded after the
 * header was read.
 */
class TarData {
    final long offset;
    final byte[] name;
    final int mode;
    final int userId;
    final int groupId;
    final long size;
    final long modTime;
    final int checkSum;
    final byte linkFlag;
    final byte[] linkName;
    final byte[] magic;
    final byte[] userName;
    final byte[] groupName;
    final int devMajor;
    final int devMinor;

    public TarData(c e, long offset) {
        this.offset=offset;
        // Text fields use the default charset here; MyTarEntry decodes them the same way.
        name=e.a.getBytes();
        mode=e.b;
        userId=e.c;
        groupId=e.d;
        size=e.e;
        modTime=e.f;
        checkSum=e.g;
        linkFlag=e.h;
        linkName=e.i.getBytes();
        magic=e.j.getBytes();
        userName=e.k.getBytes();
        groupName=e.l.getBytes();
        devMajor=e.m;
        devMinor=e.n;
    }
}
