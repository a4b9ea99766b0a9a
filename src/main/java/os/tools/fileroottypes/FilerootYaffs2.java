/*
 * Opens YAFFS2 flash images as browsable roots. A random-access stream of the image is wrapped in
 * a Yaffs2InputStream and given to FilerootPacked. Children come from the newObject overloads, and
 * link state, mode, uid and gid are read from the Yaffs2Entry in the inherited me field. An image
 * is recognised by its MIME type or a yaffs2: URI scheme. A network file ending in img is
 * recognised when possibleImage finds a valid first-chunk header.
 */
package os.tools.fileroottypes;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.IOException;

import os.tools.browser.Fileroot;
import os.tools.browser.MimeType.TiposMime;
import os.tools.fileroottypes.randominputstream.FilerootRandomInputStream;
import os.tools.fileroottypes.randominputstream.RandomInputStream;
import os.tools.fileroottypes.yaffs2.Yaffs2Entry;
import os.tools.fileroottypes.yaffs2.Yaffs2InputStream;
import os.tools.plugins.FileBrowserExecutor;
import os.tools.plugins.PluginInterface$MalformedUri;
import os.tools.plugins.PluginInterface$OnSubFileroot;
import os.tools.plugins.PluginManager;
import os.tools.scriptmanager.R;
import os.tools.utils.Bitmaps;

public class FilerootYaffs2 extends FilerootPacked {
  public int compareTo(Object o) {
    return compareTo((Fileroot)o);
  }
  
  private FilerootYaffs2(FileBrowserExecutor ctx,RandomInputStream i) {
    super(ctx,new Yaffs2InputStream(i),Schemes.yaffs2);
  }
  public int compareTo(Fileroot another) {
    // Uses the same ordering as the tar root: directories first, then by real path; other Fileroot
    // types give -2.
    return another instanceof FilerootYaffs2 == false ? -2 :
          this.isDirectory() && another.isDirectory() || !this.isDirectory() && !another.isDirectory() ? this.getRealPath().compareTo(another.getRealPath()) :
          this.isDirectory() ? -1 : 1;
  }
  private FilerootYaffs2(FilerootYaffs2 me) {
    super(me);
  }
  private FilerootYaffs2(FilerootYaffs2 father, MyEntry e) {
    super(father, e);
  }
  protected FilerootPacked newObject(FilerootPacked me) {
    return new FilerootYaffs2((FilerootYaffs2)me);
  }

  protected FilerootPacked newObject(FilerootPacked father, MyEntry child) {
    return new FilerootYaffs2((FilerootYaffs2)father,child);
  }

  private final static Bitmap folderIcon = Bitmaps.getBitmapResource(R.drawable.file_yaffs2);
  public Bitmap getRootFolderIcon() {
    return folderIcon;
  }
  public static Bitmap getRootFolderIconStatic() {
    return folderIcon;
  }
  private Yaffs2Entry currentYaffs2Entry() {
    return (Yaffs2Entry)me;
  }
  public boolean isLink() {
    // The root node has no entry and is never a link.
    return me == null ? false : currentYaffs2Entry().isLink;
  }
  public String getLink() {
    return currentYaffs2Entry().getLinkName();
  }
  public boolean isDeadlink() {
    return false;
  }
  public void implReload() {}

  public String getPermisionsStr() {
    int mode = ((Yaffs2Entry)me).mode;
    char[] out = new char[10];
    // The string is returned as mode2str wrote it; unlike the tar root, no type character is set
    // afterwards.
    mode2str(mode,out);
    return new String(out);
  }
  public String getUid() {
    // Numeric ids become decimal strings, so uid 1000 shows as "1000".
    return ""+((Yaffs2Entry)me).uid;
  }
  public String getGid() {
    return ""+((Yaffs2Entry)me).gid;
  }
  public boolean chmod(int perm) {
    return false;
  }
  public int getPermisions () {
    return 0;
  }
  public long du() { return 0; }
  
  public static Fileroot parseFile(FileBrowserExecutor cont, Fileroot file) throws IOException {
    // Only the T_YAFFS2 MIME type is accepted here; the img header probe runs only in
    // catchFilerootStatic.
    return file.getTipoMime() == TiposMime.T_YAFFS2 ? new FilerootYaffs2(cont,new FilerootRandomInputStream(file)) : null;
  }
  
  
  /**
   * Header check for the first chunk. The first little-endian int must be in 0..5, the second must
   * be 1, then a 16-bit all-ones value, then a zero byte. Evaluation stops at the first test that
   * fails. The stream is closed unless it holds an image.
   */
  private static boolean possibleImage(FilerootRandomInputStream rfi) throws IOException {
    // checks the header of the first yaffs2 chunk
    int type;
    boolean ret;
    try {
      if( (type=rfi.readIntLE()) < 0 || type > 5 || rfi.readIntLE() != 1 || (0xFFFF & rfi.readShortLE()) != 0xFFFF || rfi.read() != 0x00 ) ret=false;
      else {
        ret = true;
        // After a header match the stream moves to offset 512 and is read in 4-byte words up to
        // 2048, stopping at the first word that is not all ones.
        rfi.seek(512);
        int pos;
        for(pos=512;pos<2048;pos+=4) {
          if( (rfi.readIntLE() &0xFFFFFFFF) != 0xFFFFFFFF ) {
            break;
          }
        }
      }
    } catch (IOException e) {
      // The stream is closed before the exception propagates, because the caller never receives
      // it.
      rfi.close();
      throw e;
    }
    // An image stays open: the caller reads it.
    if(!ret) rfi.close();
    return ret;
    
  }
  
  public static boolean catchFilerootStatic(FileBrowserExecutor browser, Fileroot file) {
    try {
      FilerootRandomInputStream rfi;
      if( file.getTipoMime() == TiposMime.T_YAFFS2 ) {
        browser.readDirectory(new FilerootYaffs2(browser,new FilerootRandomInputStream(file)));
      } else if( file.getExtension().equals("img") && file.isNetworkFile() && possibleImage(rfi=file.getRandomInputStream()) ) {
        // possibleImage leaves the stream past the header, so it is rewound to offset 0 before
        // parsing.
        rfi.seek(0);
        browser.readDirectory(new FilerootYaffs2(browser,rfi));
      } else return false;
      return true;
    } catch (IOException e) {
      e.printStackTrace();
    }
    return false;
  }
  
  
  public static Fileroot parseIntent(FileBrowserExecutor cont, Intent i, PluginInterface$OnSubFileroot parent) throws IOException, PluginInterface$MalformedUri {
    Fileroot prev = null;
    Uri uri = i.getData();
    String scheme = uri.getScheme();
    if( Schemes.yaffs2.toString().equals(scheme) ) {
      String uriS = uri.toString();
      // Same split as the tar root: after "yaffs2:" comes the outer URI, then the last "!//", then
      // the path inside the image; without the separator MalformedUri is thrown.
      String childPath = uriS.substring(FilerootYaffs2.Schemes.yaffs2.toString().length()+1);
      int sep = childPath.lastIndexOf("!//");
      if( sep < 0 ) throw new PluginInterface$MalformedUri();
      String filepath = childPath.substring(sep+2);
      prev = PluginManager.parseUri(cont,Uri.parse(childPath.substring(0, sep)), parent);
      // The image is read through the stream of whatever Fileroot PluginManager returned for the
      // outer URI.
      prev = new FilerootYaffs2(cont,prev.getRandomInputStream());
      if( !filepath.equals("/") ) {
        // The root goes to the callback only when a path below "/" was asked for.
        parent.run(prev);
        prev = prev.newObject(filepath);
      }
    }
    return prev;
  }
  public static boolean parsesUri(Uri uri) {
    String scheme = uri.getScheme();
    return Schemes.yaffs2.toString().equals(scheme);
  }
}
