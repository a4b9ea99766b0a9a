/*
 * Classifies files into a fixed set of kinds and picks the icon, drawable id or MIME string to
 * show for each. A file's MIME from getMime is matched against the ordered tipos table, whose
 * entries hold preloaded icons and their link variants; the first match wins, and the unknown
 * entry is the fallback. Files of unknown kind are resolved by extension through the system MIME
 * map and the package manager, and that result is cached in extIconPair under a lock until
 * updateMimes clears it. The extensions map, filled in the static block, gives the coarse MIME
 * used by getExtensionMimetype and by the path-based icon lookup.
 */
package os.tools.browser;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import os.tools.fileroottypes.FilerootFile;
import os.tools.manager.Preferences;
import os.tools.scriptmanager.R;
import os.tools.utils.Bitmaps;
import os.tools.utils.SMsg;

public class MimeType {

  /**
   * Kinds a file can be classified as; each has one row in tipos holding its MIME pattern and
   * icon.
   */
  public enum TiposMime {
    T_UNKNOWN,   // 0
    T_SCRIPT,    // 1  script
    T_ELF,       // 2  executable
    T_FOLDER,    // 3  directory
    T_AUDIO,     // 4  music
    T_IMAGE,     // 5  images
    T_VIDEO,     // 6  videos
    T_APK,       // 7  android package
    T_COMPRESS,  // 8  compressed archives
    T_YAFFS2,    // 9  yaffs2 flash image
    T_UNDEFINED  // 10  Undefined
  }
  /**
   * MIME patterns for the kinds; a trailing "*" turns a pattern into a prefix match, while UNK and
   * UND are markers rather than real MIME types.
   */
  private final static String M_UNK = "UNK", M_FOLDER = "application/x-directory", M_SCRIPT = "text/script",
                       M_ELF = "application/x-executable", M_AUDIO = "audio/*", M_IMAGE = "image/*",
                       M_VIDEO = "video/*", M_COMPRESS = "SMWPRcompressed/*", M_APK = "application/apk",
                       M_YAFFS2 = "application/x-yaffs2-flashimage", M_UND= "UND";

  /**
   * Per-extension results, guarded by synchronizing on the list itself; entries stay until
   * updateMimes clears them.
   */
  private static ArrayList<ExtIconPair> extIconPair = new ArrayList<ExtIconPair>();

  final static String LOG_TAG = MimeType.class.getName();

  /**
   * Icons found for one extension: the default app's icon when there is one, else the unknown
   * type's icon.
   */
  static class ExtIconPair {
    String ext;
    Bitmap icon;
    Bitmap linkicon;
    /**
     * True when a viewing activity was found for the extension's MIME type.
     */
    boolean hasApp;
  }

  /**
   * One row of the type table: the kind, its MIME pattern, and the icon, link icon and drawable id
   * loaded once at construction.
   */
  static class structTiposMime {
    private boolean englobaMultiple = false;
    TiposMime Tipo;
    String Mime;
    private Bitmap icon;
    private Bitmap linkIcon;
    /**
     * Drawable id, also returned by the icon-resource lookups without loading any bitmap.
     */
    private int res;
    
    private structTiposMime(TiposMime Tipo, String Mime) {
      this.Tipo = Tipo;
      this.Mime = Mime;
      if (Mime.endsWith("*")) {
        this.englobaMultiple = true;
        this.Mime = Mime.substring(0,Mime.indexOf('*'));
      }
      this.linkIcon = this.icon = null;
    }

    structTiposMime(TiposMime Tipo, String Mime, int res) {
      this(Tipo, Mime);
      this.res = res;
      try {
        // The link variant is derived from the plain bitmap here, once per type, so later lookups
        // only return stored bitmaps.
        this.icon = Bitmaps.getBitmapResource(res);
        this.linkIcon = Bitmaps.convertToLink(this.icon);
      } catch (OutOfMemoryError e) {
        SMsg.e(LOG_TAG, "Out of memmory for "+Tipo+" "+Mime);
        e.printStackTrace();
        this.icon = tipos[0].icon;
        this.linkIcon = tipos[0].linkIcon;
      }
    }

    /**
     * Wildcard rows match any type with the stored prefix, and the audio row also accepts
     * "application/ogg"; other rows need an exact match. Example: "audio/" matches "audio/mpeg".
     */
    public boolean engloba(String tipo) {
      if (this.englobaMultiple)
        // es el caso de que el tipo contenga la raiz definida en we String Mime
        return (tipo.startsWith(this.Mime) || (this.Tipo==TiposMime.T_AUDIO && tipo.equals("application/ogg")));
      else
        return tipo.equals(this.Mime);
    }

    public Bitmap getIcon(boolean link) {
      return (link)?this.linkIcon:this.icon;
    }
  }

  /**
   * Order matters: getTipo returns the first row that matches, and index 0 is the unknown fallback
   * used throughout the class.
   */
  static structTiposMime[] tipos = { new structTiposMime(TiposMime.T_UNKNOWN, M_UNK, R.drawable.file_default),
                                     new structTiposMime(TiposMime.T_FOLDER, M_FOLDER,  R.drawable.file_folder),
                                     new structTiposMime(TiposMime.T_SCRIPT, M_SCRIPT,  R.drawable.file_script),
                                     new structTiposMime(TiposMime.T_ELF, M_ELF, R.drawable.file_executable),
                                     new structTiposMime(TiposMime.T_AUDIO, M_AUDIO, R.drawable.file_audio),
                                     new structTiposMime(TiposMime.T_IMAGE, M_IMAGE, R.drawable.file_image),
                                     new structTiposMime(TiposMime.T_VIDEO, M_VIDEO,  R.drawable.file_video),
                                     new structTiposMime(TiposMime.T_COMPRESS, M_COMPRESS, R.drawable.file_compress),
                                     new structTiposMime(TiposMime.T_YAFFS2, M_YAFFS2, R.drawable.file_yaffs2),
                                     new structTiposMime(TiposMime.T_APK, M_APK, R.drawable.file_apk),
                                     new structTiposMime(TiposMime.T_UNDEFINED, M_UND, R.drawable.file_default)};

  /**
   * Linear scan in table order; returns the unknown row when nothing matches, so the result is
   * never null.
   */
  private static structTiposMime getTipo(Fileroot file) {
    String itemp = file.getMime();
    for (int i=0; i<tipos.length; i++)
      if (tipos[i].engloba(itemp)) {
        return tipos[i];
      }
    return tipos[0];
  }

  public static TiposMime getType(Fileroot file) {
    return getTipo(file).Tipo;
  }

  private static Bitmap getIcon(TiposMime tipo, boolean isLink) {
    int i;
    for (i=0; i<tipos.length && (tipos[i].Tipo!=tipo) ; i++);
    return (i<tipos.length)?tipos[i].getIcon(isLink):tipos[0].getIcon(isLink);
  }

  /**
   * Reads package data from the archive at path; if it cannot be parsed, the unknown icon is
   * returned.
   */
  private static Bitmap getApkIcon(Context ctx, String path, boolean isLink) {
    PackageManager pm = ctx.getPackageManager();
    PackageInfo pi = pm.getPackageArchiveInfo(path, 0);
    if (pi==null)
      return tipos[0].getIcon(isLink);
    else {
      ApplicationInfo ai = pi.applicationInfo;
      // Pointing both source dirs at the archive lets the package manager load the icon from that
      // file, since the package is not installed.
      ai.sourceDir = path;
      ai.publicSourceDir = path;
      Drawable d = pm.getApplicationIcon(ai);

      Bitmap b;
      // Bitmap drawables use their bitmap directly, others are rasterized first; both are squared
      // to the DPI32 size.
      if (d instanceof BitmapDrawable)
        b = Bitmaps.getZoomSquaredBitmap(((BitmapDrawable)d).getBitmap(), Bitmaps.Sizes.DPI32);
      else
        b = Bitmaps.getZoomSquaredBitmap(Bitmaps.drawableToBitmap(d), Bitmaps.Sizes.DPI32);
      if (isLink)
        b = Bitmaps.convertToLink(b);
      return b;
    }
  }

  /**
   * Cheap icon: the table icon by kind, with the extension lookup only for unknown kinds; no image
   * decoding or archive reads happen here.
   */
  public static Bitmap getQuickIcon(Context ctx, Fileroot file) {
    if (file.isDirectory()) {
      return getIcon(TiposMime.T_FOLDER, file.isLink());
    } else {
      structTiposMime tmp = getTipo(file);
      return (tmp.Tipo == TiposMime.T_UNKNOWN)?serchPorExtension(ctx, file):tmp.getIcon(file.isLink());
    }
  }

  /**
   * Richer icon that may read the file: local APKs show their own icon, and local images and
   * videos show a thumbnail when the preference is on. Any case that yields no bitmap falls
   * through to the table icon at the end.
   */
  @TargetApi(Build.VERSION_CODES.FROYO)
  public static Bitmap getDepthIcon(Context ctx, Fileroot file) {
    if (file.isDirectory()) {
      return getIcon(TiposMime.T_FOLDER, file.isLink());
    } else {
      structTiposMime tmp = getTipo(file);
      if (tmp.Tipo == TiposMime.T_APK) {
        // APKs that are not FilerootFile instances skip the archive read and get the generic APK
        // icon below.
        if (file instanceof FilerootFile)
          return getApkIcon(ctx, file.getRealPath(), file.isLink());
      } else if (tmp.Tipo == TiposMime.T_UNKNOWN) {
        return serchPorExtension(ctx, file);
      } else if (Preferences.smb_showthumbnail &&
                 (file instanceof FilerootFile) &&
                 (tmp.Tipo == TiposMime.T_IMAGE || tmp.Tipo == TiposMime.T_VIDEO)) {
        Bitmap b;
        Bitmaps.Sizes s = Bitmaps.Sizes.DPI16;
        if (tmp.Tipo == TiposMime.T_IMAGE) {
          // Images go through the sampled decoder at the DPI16 pixel size.
          b = Bitmaps.decodeSquaredSampledBitmap(file.getRealPath(), Bitmaps.getPxSize(s));
        } else if (tmp.Tipo == TiposMime.T_VIDEO && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
          b = ThumbnailUtils.createVideoThumbnail(file.getRealPath(), android.provider.MediaStore.Images.Thumbnails.MICRO_KIND);
        } else
          throw new RuntimeException("Unexpected");
        // A null thumbnail falls through to the table icon.
        if (b != null) {
          // Video thumbnails are squared to DPI16 and get the overlay drawn on top.
          if (tmp.Tipo == TiposMime.T_VIDEO) {
            Bitmap overlay = Bitmaps.getZoomSquaredBitmapResource(R.drawable.video_overlay, s);
            b = Bitmaps.overlay(Bitmaps.getZoomSquaredBitmap(b, s), overlay);
          }
          return b;
        }
      }
      return tmp.getIcon(file.isLink());
    }
  }

  private static Bitmap serchPorExtension (Context ctx, Fileroot file) {
    ExtIconPair ret = getPorExtensions(ctx, file);
    return file.isLink()?ret.linkicon:ret.icon;
  }

  /**
   * Returns the cached entry for the extension or builds one; lookup and insertion both run under
   * the lock, so one extension is never added twice.
   */
  private static ExtIconPair getPorExtensions(Context ctx, Fileroot file) {
    String extension = file.getExtension();
    String mimeType;
    synchronized (extIconPair) {
      for (ExtIconPair tmp : extIconPair)
        if (extension.equals(tmp.ext))
          return tmp;
      // Extensions unknown to the system map skip the query and end up with no app and the unknown
      // icon.
      mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

      ResolveInfo app = null;
      PackageManager pm = ctx.getPackageManager();
      if (mimeType != null) {
        Intent intent = new Intent(Intent.ACTION_VIEW, null);
        intent.setDataAndType(Uri.parse("file://" + file.getName()), mimeType);
        // This app's own activity wins if it handles the type; otherwise the first activity in the
        // result is kept and later ones ignored. Example: [A, this app] gives this app; [A, B]
        // gives A.
        for (ResolveInfo i : pm.queryIntentActivities(intent, 0)) {
          if (i.activityInfo.packageName.equals(ctx.getPackageName())) {
            app = i;
            break;
          } else if (app!=null) {} // more than one application
          else app = i; // first default application return
        }
      }

      ExtIconPair tmp = new ExtIconPair();
      tmp.ext = extension;
      if (app == null) {
        tmp.icon = tipos[0].getIcon(false);
        tmp.linkicon = tipos[0].getIcon(true);
        tmp.hasApp = false;
      } else {
        // loadIcon may return a non-bitmap drawable, so it is rasterized; bitmaps wider than 72 px
        // are squared down to 72.
        tmp.icon = Bitmaps.drawableToBitmap(app.activityInfo.loadIcon(pm)); // adaptive icons too
        if (tmp.icon.getWidth() > 72)
          tmp.icon = Bitmaps.getSquaredBitmap(tmp.icon, 72);
        tmp.linkicon = Bitmaps.convertToLink(tmp.icon);
        tmp.hasApp = true;
      }
      extIconPair.add(tmp);
      return tmp;
    }
  }

  /**
   * Shares the cache with the icon lookup, so the first call for an extension may query the
   * package manager.
   */
  public static boolean hasDefaultApp(Context ctx, Fileroot file) {
    return getPorExtensions(ctx, file).hasApp;
  }

  /**
   * The system map wins; otherwise the table row's stored MIME is used, which for wildcard kinds
   * is the bare prefix such as "image/". Unknown and undefined kinds give null.
   */
  public static String getAndroidMimetype(Fileroot file) {
    String ret = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.getExtension());
    if (ret == null) {
      ret = getTipo(file).Mime;
      if (ret.equals(M_UNK) || ret.equals(M_UND))
        ret = null;
    }
    return ret;
  }

  /**
   * Drawable id of the type icon: the folder icon for folders, else the icon of the file's MIME.
   */
  static int getIconResource(Fileroot file) {
    return file.isDirectory() ? getMimeIconResource(M_FOLDER) : getTipo(file).res;
  }

  /**
   * Drawable id of the type icon for a path: the folder icon when it names a local folder, else
   * the icon of the type its extension maps to.
   */
  static int getIconResource(String path) {
    // Only the local filesystem is checked for folders; the map lookup is case-insensitive through
    // toLowerCase.
    if (new java.io.File(path).isDirectory()) return getMimeIconResource(M_FOLDER);
    String mime = extensions.get(Fileroot.getExtension(path).toLowerCase());
    return getMimeIconResource(mime == null ? M_UNK : mime);
  }

  private static int getMimeIconResource(String mime) {
    for (structTiposMime t : tipos)
      if (t.engloba(mime)) return t.res;
    return tipos[0].res;
  }

  /**
   * Lowercase extension to coarse MIME pattern, filled once in the static block and only read
   * afterwards.
   */
  private static Map<String, String> extensions;
  public static String getExtensionMimetype(Fileroot file) {
    String extension = file.getExtension().toLowerCase();
    // An empty extension skips the map; UNK means no known mapping. Returned values keep their
    // trailing "*".
    String mime = (extension.length()>0)?extensions.get(extension):null;
    return (mime==null)?M_UNK:mime;
  }

  /**
   * Clears the per-extension cache so the next lookup queries the system map and package manager
   * again.
   */
  public static void updateMimes() {
    synchronized (extIconPair) {
    extIconPair.clear();
    }
  }

  static {
    // Keys must be lowercase because both lookups lowercase the extension before reading the map.
    extensions = new HashMap<String, String>(){{
      // audio
      put("mp3", M_AUDIO);
      put("wav", M_AUDIO);
      // images
      put("jpg", M_IMAGE);
      put("jpeg", M_IMAGE);
      put("bmp", M_IMAGE);
      put("png", M_IMAGE);
      put("gif", M_IMAGE);
      // videos
      put("3gp", M_VIDEO);
      put("mp4", M_VIDEO);
      put("m4v", M_VIDEO);
      put("avi", M_VIDEO);
      put("mpeg", M_VIDEO);
      put("mov", M_VIDEO);
      // compress
      put("rar", M_COMPRESS);
      put("gz", M_COMPRESS);
      put("tgz", M_COMPRESS);
      put("tar", M_COMPRESS);
      put("gtar", M_COMPRESS);
      put("gzip", M_COMPRESS);
      put("bz2", M_COMPRESS);
      put("tbz", M_COMPRESS);
      put("tbz2", M_COMPRESS);
      put("tb2", M_COMPRESS);
      put("zip", M_COMPRESS);
      put("arj", M_COMPRESS);
      put("jar", M_COMPRESS);
      // packages
      put("apk", M_APK);
    }};
  }
}
