/*
 * Presents tar archives, plain or compressed with gzip or bzip2, as browsable file roots. The
 * compression kind comes from the file name suffix (parseFile, catchFilerootStatic) or from the
 * URI scheme (parseIntent). The matching random-access stream is wrapped in a
 * TarInputStreamFileroot and handed to FilerootPacked. Child nodes come from the two newObject
 * overloads, which copy the kind, so every node of one archive shows the same root icon. Link
 * state, mode and owner names are read from the current tar entry held in the inherited me field.
 */
package os.tools.fileroottypes;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.IOException;

import os.tools.browser.Fileroot;
import os.tools.fileroottypes.randominputstream.BZip2RandomInputStream;
import os.tools.fileroottypes.randominputstream.GzipRandomInputStream;
import os.tools.fileroottypes.randominputstream.RandomInputStream;
import os.tools.plugins.FileBrowserExecutor;
import os.tools.plugins.PluginInterface$MalformedUri;
import os.tools.plugins.PluginInterface$OnSubFileroot;
import os.tools.plugins.PluginManager;
import os.tools.scriptmanager.R;
import os.tools.utils.Bitmaps;

public class FilerootTar extends FilerootPacked {

  /**
   * Delegates to the Fileroot overload; an argument that is not a Fileroot throws
   * ClassCastException.
   */
  public int compareTo(Object o) {
    return compareTo((Fileroot)o);
  }

  private final static Bitmap folderIconTAR = Bitmaps.getBitmapResource(R.drawable.file_tar);
  private final static Bitmap folderIconTGZ = Bitmaps.getBitmapResource(R.drawable.file_tgz);
  private final static Bitmap folderIconTBZ = Bitmaps.getBitmapResource(R.drawable.file_tbz);
  /**
   * Compression kind, fixed at construction and copied into every child node.
   */
  private final Schemes tipo;
  
  private FilerootTar(FileBrowserExecutor ctx, Fileroot file, Schemes tipo) throws IOException {
    // Picks the stream from tipo: tar reads the file as is, while tgz and tbz2 wrap it in a gzip
    // or bzip2 decoder; any other scheme passes a null stream.
    this(ctx,(tipo==Schemes.tar ? file.getRandomInputStream() : tipo==Schemes.tgz ? new GzipRandomInputStream(file.getRandomInputStream()):tipo==Schemes.tbz2 ? new BZip2RandomInputStream(file.getRandomInputStream()) : null),tipo);
  }
  private FilerootTar(FileBrowserExecutor ctx, RandomInputStream in, Schemes tipo) {
    super(ctx, new TarInputStreamFileroot(in), tipo);
    this.tipo = tipo;
  }
  private FilerootTar(FilerootTar p) {
    super(p);
    this.tipo = p.tipo;
  }
  private FilerootTar(FilerootTar p, MyEntry e) {
    super(p, e);
    this.tipo = p.tipo;
  }

  public int compareTo(Fileroot another) {
    // Directories sort before files, and nodes of the same kind sort by real path; any non-tar
    // Fileroot gives -2. Example: a directory against a file returns -1, and the file against the
    // directory returns 1.
    return another instanceof FilerootTar == false ? -2 :
          this.isDirectory() && another.isDirectory() || !this.isDirectory() && !another.isDirectory() ? this.getRealPath().compareTo(another.getRealPath()) :
          this.isDirectory() ? -1 : 1;
  }
  public Bitmap getRootFolderIcon() {
    return getRootFolderIconStatic(tipo);
  }
  public static Bitmap getRootFolderIconStatic(Schemes tipo) {
    switch (tipo) {
      case tar :
        return folderIconTAR;
      case tgz :
        return folderIconTGZ;
      case tbz2 :
        return folderIconTBZ;
      default: throw new RuntimeException("Unexpected");
    }
  }
  private MyTarEntry currentTarEntry() {
    // Only isLink checks for a null entry before this cast; the other accessors use it directly.
    return (MyTarEntry)me;
  }
  public boolean isLink() {
    if( me != null ) {
      byte b = currentTarEntry().data.linkFlag;
      // In a tar header, '1' marks a hard link and '2' a symbolic link; both count as links.
      return b == '2' || b == '1';
    } 
    return false;
  }
  public String getLink() {
    return currentTarEntry().getLinkName();
  }
  public boolean isDeadlink() {
    return false;
  }
  public void implReload() {}
  /**
   * Maps the header type byte to the first character of an ls-style mode string; a NUL byte counts
   * as a regular file, like '0'.
   */
  private static final char linkFlag2kind(byte linkFlag) {
    switch (linkFlag) {
      case 0:
      case '0':  return '-';   // Normal file type
      case '1':  return 'L';   // Hard link file type
      case '2':  return 'l';   // Symbolic link file type
      case '3':  return 'c';   // Character device file type
      case '4':  return 'b';   // Block device file type
      case '5':  return 'd';   // Directory file type
      case '6':  return 'p';   // FIFO (pipe) file type
      default:   return '?';
    }
  }
  public String getPermisionsStr() {
    int mode = ((MyTarEntry)me).data.mode;
    char[] out = new char[10];
    mode2str(mode,out);
    // Whatever mode2str wrote at index 0 is replaced by the entry type, so flag '5' puts 'd'
    // there.
    out[0] = linkFlag2kind(((MyTarEntry)me).data.linkFlag);
    return new String(out);
  }
  public String getUid() {
    return new String(((MyTarEntry)me).data.userName);
  }
  public String getGid() {
    return new String(((MyTarEntry)me).data.groupName);
  }
  public boolean chmod(int perm) {
    return false;
  }
  public int getPermisions () {
    return 0;
  }
  public long du() { return 0; }
  protected FilerootPacked newObject(FilerootPacked me) {
    return new FilerootTar((FilerootTar)me);
  }
  protected FilerootPacked newObject(FilerootPacked father, MyEntry child) {
    return new FilerootTar((FilerootTar)father,(MyTarEntry)child);
  }
  public static boolean parsesUri(Uri uri) {
    boolean parsed = false;
    String scheme = uri.getScheme();
    // A URI is claimed when its scheme equals the string form of tar, tbz2 or tgz; the path is not
    // examined.
    for(Schemes s:new Schemes[] { Schemes.tar,Schemes.tbz2,Schemes.tgz }) if( s.toString().equals(scheme) ) { parsed = true; break; }
    return parsed;
  }
  private static Schemes getTipo(Uri uri) {
    // The whole URI is lower-cased, so suffixes match in any case, and bzip2 forms are tested
    // first. Example: "Backup.TAR.GZ" yields tgz; a name with no listed suffix yields null.
    String ext = uri.toString().toLowerCase();
    if( ext.endsWith(".tar.bz2") || 
        ext.endsWith(".tbz2")   ||
        ext.endsWith(".tbz")    ||
        ext.endsWith(".tb2")    ) return Schemes.tbz2;
    else if(    
        ext.endsWith(".tar.gz") || 
        ext.endsWith(".tgz")    ||
        ext.endsWith(".tar.gzip")  ) return Schemes.tgz;
    else if ( ext.endsWith(".tar") ||
        ext.endsWith(".gtar") ) return Schemes.tar;
    return null;
  }
  public static Fileroot parseIntent(FileBrowserExecutor cont, Intent i, PluginInterface$OnSubFileroot parent) throws IOException, PluginInterface$MalformedUri {
    Fileroot prev = null;
    Uri uri = i.getData();
    String scheme = uri.getScheme();
    for(Schemes s:new Schemes[] { Schemes.tar,Schemes.tbz2,Schemes.tgz }) if( s.toString().equals(scheme) ) {
      String childPath = uri.toString().substring(s.toString().length()+1);
      int sep = childPath.lastIndexOf("!//");
      if( sep < 0 ) throw new PluginInterface$MalformedUri();
      String filepath = childPath.substring(sep+2);
      // Splitting at the last separator leaves any earlier "!//" in the outer URI for
      // PluginManager to resolve.
      prev = PluginManager.parseUri(cont,Uri.parse(childPath.substring(0, sep)), parent);
      prev = new FilerootTar(cont, prev, s);
      if( !filepath.equals("/") ) {
        // The root is passed to the callback before the inner path is opened, and only when a path
        // below "/" was asked for.
        parent.run(prev);
        prev = prev.newObject(filepath);
      }
      break;
    }
    return prev;
  }
  public static Fileroot parseFile(FileBrowserExecutor cont, Fileroot file) throws IOException {
    // A directory here is treated as a programming error, so callers must pass a regular file.
    if( file.isDirectory() ) throw new RuntimeException("Unexpected");
    Schemes s = getTipo(Uri.parse(file.getEncodedPath()));
    if( s != null ) return new FilerootTar(cont,file,s);
    return null;
  }
  public static boolean catchFilerootStatic(FileBrowserExecutor browser, Fileroot file) {
    Schemes s = getTipo(Uri.parse(file.getEncodedPath()));
    if( s != null ) {
      if( file.isDirectory() ) throw new RuntimeException("Unexpected");
      try {
        // An I/O failure while opening is printed, and the method then reports the file as not
        // handled.
        browser.readDirectory(new FilerootTar(browser,file,s));
        return true;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return false;
  }
}
