/*
 * Presents zip-format archives (zip, apk, jar) as browsable roots backed by ZipFileRoot over a
 * random-access stream. An archive is recognised by the zip: scheme, by its extension, or by an
 * application/zip intent type on an http, https, file or content URI. Web sources are read through
 * HttpRandomInputStream, and file and content URIs through FilerootFile. Children come from the
 * FilerootPacked newObject overloads. Entries carry no owner or mode here, so the permissions
 * column shows the compressed size and ratio instead.
 */
package os.tools.fileroottypes;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.IOException;

import os.tools.browser.FileUtils;
import os.tools.browser.Fileroot;
import os.tools.fileroottypes.randominputstream.HttpRandomInputStream;
import os.tools.fileroottypes.randominputstream.RandomInputStream;
import os.tools.fileroottypes.zip.ZipEntry;
import os.tools.fileroottypes.zip.ZipFileRoot;
import os.tools.plugins.FileBrowserExecutor;
import os.tools.plugins.PluginInterface$MalformedUri;
import os.tools.plugins.PluginInterface$OnSubFileroot;
import os.tools.plugins.PluginManager;
import os.tools.scriptmanager.R;
import os.tools.utils.Bitmaps;

public class FilerootZip extends FilerootPacked {
  public int compareTo(Object o) {
    return compareTo((Fileroot)o);
  }
  
  /**
   * Package-private, unlike the other constructors, so classes in this package can open a zip over
   * any RandomInputStream.
   */
  FilerootZip(FileBrowserExecutor ctx,RandomInputStream i) {
    super(ctx,new ZipFileRoot(i),Schemes.zip);
  }
  private FilerootZip(FilerootZip me) {
    super(me);
  }
  private FilerootZip(FilerootZip father, MyEntry e) {
    super(father, e);
  }
  public int compareTo(Fileroot another) {
    return another instanceof FilerootZip == false ? -2 :
          this.isDirectory() && another.isDirectory() || !this.isDirectory() && !another.isDirectory() ? this.getRealPath().compareTo(another.getRealPath()) :
          this.isDirectory() ? -1 : 1;
  }
  protected FilerootPacked newObject(FilerootPacked me) {
    return new FilerootZip((FilerootZip)me);
  }
  protected FilerootPacked newObject(FilerootPacked father, MyEntry child) {
    // The child entry must be a ZipEntry, or this cast fails.
    return new FilerootZip((FilerootZip)father,(ZipEntry)child);
  }

  private final static Bitmap rootFolderBitmap = Bitmaps.getBitmapResource(R.drawable.file_zip);
  public Bitmap getRootFolderIcon() {
    return rootFolderBitmap;
  }

  
  public static Bitmap getRootFolderIconStatic() {
    return rootFolderBitmap;
  }

  public boolean isLink() {
    return false;
  }
  public String getLink() {
    return null;
  }
  public boolean isDeadlink() {
    return false;
  }
  public void implReload() {}
  public String getPermisionsStr() {
    long size = getSize();
    long comp = ((ZipEntry)me).getCompressedSize();
    // Shown only when the sizes differ and the original size is non-zero, which also rules out
    // dividing by zero. Example: size 1000 and compressed 250 give the display size of 250
    // followed by " (25%)"; an encrypted entry shows "+".
    if( size != comp && size != 0) {
      return !((ZipEntry)me).isEncripted() ? " "+FileUtils.byteCountToDisplaySize(comp) + " ("+(comp*100/size)+"%)" : "+";
    } else return "";
  }
  @Override
  public String getUid() {
    return "UID";
  }
  @Override
  public String getGid() {
    return "GID";
  }
  @Override
  public boolean chmod(int perm) {
    return false;
  }
  @Override
  public int getPermisions () {
    return 0;
  }
  public long du() { return 0; }
  public static boolean parsesUri(Uri uri) {
    String scheme = uri.getScheme();
    return Schemes.zip.toString().equals(scheme);
  }
  private static boolean isZip(Uri uri) {
    boolean ret = false;
    String scheme = uri.getScheme();
    String pathSegment;
    // For web URIs only the last path segment is checked, so a query string cannot hide the
    // extension; other URIs use the whole string.
    if( "http".equals(scheme) || "https".equals(scheme) ) {
      pathSegment = uri.getLastPathSegment();
    } else {
      pathSegment = uri.toString();
    }
    // A URI with no path segment falls back to its full string.
    pathSegment = pathSegment == null ? uri.toString() : pathSegment;
    String ext = Fileroot.getExtension(pathSegment);
    // Example: "APP.APK" gives "apk", which matches EXTENSIONS.
    ext = ext.toLowerCase(); 
    for(String sext:EXTENSIONS) if( ext.equals(sext) ) {ret=true;break;}
    return ret;
  }
  private final static String[] EXTENSIONS = new String[] {"zip","apk","jar"};
  public static Fileroot parseIntent(FileBrowserExecutor cont, Intent i, PluginInterface$OnSubFileroot parent) throws IOException, PluginInterface$MalformedUri {
    Fileroot prev = null;
    if( isZip(i) ) {
      Uri uri = i.getData();
      String scheme = uri.getScheme();
      if( "http".equals(scheme) || "https".equals(scheme) ) {
        // A remote archive is read directly over HTTP, without a PluginManager lookup.
        prev = new FilerootZip(cont,new HttpRandomInputStream(uri.toString()));
      } else if( "file".equals(scheme) || "content".equals(scheme) ) {
        FilerootFile ff = new FilerootFile(cont.getActivity(), i);
        // FilerootFile resolves the file or content URI so that its stream can be opened.
        prev = new FilerootZip(cont,ff.getRandomInputStream());
      } else if( Schemes.zip.toString().equals(scheme) ) {
        String uriS = uri.toString();
        String childPath = uriS.substring(FilerootZip.Schemes.zip.toString().length()+1);
        // After "zip:" comes the outer URI, then the last "!//", then the path inside the archive;
        // without the separator MalformedUri is thrown.
        int sep = childPath.lastIndexOf("!//");
        if( sep < 0 ) throw new PluginInterface$MalformedUri();
        String filepath = childPath.substring(sep+2);
        uri = Uri.parse(childPath.substring(0, sep));
        prev = PluginManager.parseUri(cont,uri, parent);
        scheme = uri.getScheme();
        // When the outer URI is http or https, the Fileroot from PluginManager is kept as is and
        // not wrapped in a new FilerootZip.
        if( !"http".equals(scheme) && !"https".equals(scheme) ) 
          prev = new FilerootZip(cont,prev.getRandomInputStream());
        if( !filepath.equals("/") ) {
          parent.run(prev);
          prev = prev.newObject(filepath);
        }
      }
    }
    return prev;
  }
  public static boolean isZip(Intent i) {
    Uri uri = i.getData();
    // The scheme must be non-null once the first two tests fail, because getScheme() is
    // dereferenced there.
    return parsesUri(uri) || isZip(uri) || (
          ( uri.getScheme().equals("http") || uri.getScheme().equals("https") || uri.getScheme().equals("file") || uri.getScheme().equals("content") ) && "application/zip".equals(i.getType())
        );
  }
  public static Fileroot parseFile(FileBrowserExecutor cont, Fileroot file) throws IOException {
    if( file.isDirectory() ) 
      throw new RuntimeException("Unexpected");
    // Only the extension of the encoded path is checked here; intent MIME types play no part.
    return isZip(Uri.parse(file.getEncodedPath())) ? new FilerootZip(cont,file.getRandomInputStream()) : null;
  }
  public static boolean catchFilerootStatic(FileBrowserExecutor browser, Fileroot file) {
    if( isZip(Uri.parse(file.getEncodedPath())) ) {
      if( file.isDirectory() ) throw new RuntimeException("Unexpected");
      try {
        // An I/O failure while opening is printed, and the method then returns false.
        browser.readDirectory(new FilerootZip(browser, file.getRandomInputStream()));
        return true;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return false;
  }
}
