/*
 * Immutable copy of a jtar TarHeader, plus the stream offset where the entry was read, kept as the
 * compact per-entry record that MyTarEntry wraps.
 */
package os.tools.fileroottypes;

import org.kamranzafar.jtar.TarHeader;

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

    public TarData(TarHeader e, long offset) {
        this.offset=offset;
        // Text fields are stored as bytes in the platform default charset, and MyTarEntry decodes
        // them with new String, which uses the same charset.
        name=e.name.toString().getBytes();
        mode=e.mode;
        userId=e.userId;
        groupId=e.groupId;
        size=e.size;
        modTime=e.modTime;
        checkSum=e.checkSum;
        linkFlag=e.linkFlag;
        linkName=e.linkName.toString().getBytes();
        magic=e.magic.toString().getBytes();
        userName=e.userName.toString().getBytes();
        groupName=e.groupName.toString().getBytes();
        devMajor=e.devMajor;
        devMinor=e.devMinor;
    }
}
