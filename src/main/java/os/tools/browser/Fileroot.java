/*
 * Models one entry of a browsable file system as an abstract base that concrete back ends extend.
 * It supplies shared logic on top of abstract primitives such as getName, getEncodedPath,
 * listFiles and the stream getters: mime caching, ls-style listing text, path arithmetic, glob
 * filtering, sorting and recursive copying. Copying dispatches on the destination's concrete
 * class: same-class copies go to copyToSameClass, while others fall back to copyUsingStreams or
 * copyDirectory. A single static cancel flag is shared by every instance; copyTo and delete clear
 * it before starting, and cancelIOEvents sets it so running copies stop.
 */
package os.tools.browser;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Locale;

import os.tools.browser.MimeType.TiposMime;
import os.tools.fileroottypes.randominputstream.FilerootRandomInputStream;
import os.tools.manager.Preferences;
import os.tools.plugins.FileBrowserExecutor;
import os.tools.plugins.PluginInterface;
import os.tools.utils.Exec;
import os.tools.utils.RootInfo;
import os.tools.utils.SMsg;

/**
 * Representa el concepto de sistema de ficheros raíz
 */
public abstract class Fileroot implements Comparable {

    private static final String LOG_TAG=Fileroot.class.getName();
    public static final String USER_CANCELLED = "User cancelled";
    protected static DateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    private String mime="UND";
    private TiposMime tipoMime=TiposMime.T_UNDEFINED;
    private Bitmap icon=null;
    private String lsInfo;
    /**
     * Static, so one cancel request affects copies running on every instance; it starts true, but
     * each copyTo or delete resets it to false before doing any work.
     */
    private static boolean CancelledIO=true;
    /**
     * Set on a destination by copyUsingStreams before its output stream is opened, so
     * getOutputStream can read the source size through getExpectedSize.
     */
    private long expectedSize;

    /**
     * Octal literals for the file-type field of a Unix mode; they are compared after masking with
     * S_IFMT, not tested as single bits.
     */
    public static final int S_IFIFO = 00010000;
    public static final int S_IFCHR = 00020000;
    public static final int S_IFDIR = 00040000;
    public static final int S_IFBLK = 00060000;
    public static final int S_IFREG = 00100000;
    public static final int S_IFLNK = 00120000;
    public static final int S_IFSOCK = 00140000;
    public static final int S_IFMT = 00170000;

    public static final int S_ISUID = 0004000; //set user id on execution
    public static final int S_ISGID = 0002000;//set group id on execution
    public static final int S_ISVTX = 0001000;//sticky bit

    public static final int S_IRUSR = 0400;//(read by owner)
    public static final int S_IWUSR = 0200;//(write by owner)
    public static final int S_IXUSR = 0100;//(execute/search by owner)
    public static final int S_IRGRP = 0040;//(read by group)
    public static final int S_IWGRP = 0020;//(write by group)
    public static final int S_IXGRP = 0010;//(execute/search by group)
    public static final int S_IROTH = 0004;//(read by others)
    public static final int S_IWOTH = 0002;//(write by others)
    public static final int S_IXOTH = 0001;//(execute/search by others)

    /**
     * True when any bit of perm is set in mode, so it only suits the single-bit permission
     * constants below.
     */
    private static boolean hasPerm(int mode, int perm) {
        return (mode & perm) != 0;
    }

    public static boolean isS_ISUID(int mode) {
        return hasPerm(mode, S_ISUID);
    }

    public static boolean isS_ISGID(int mode) {
        return hasPerm(mode, S_ISGID);
    }

    public static boolean isS_ISVTX(int mode) {
        return hasPerm(mode, S_ISVTX);
    }

    public static boolean isS_IRUSR(int mode) {
        return hasPerm(mode, S_IRUSR);
    }

    public static boolean isS_IWUSR(int mode) {
        return hasPerm(mode, S_IWUSR);
    }

    public static boolean isS_IXUSR(int mode) {
        return hasPerm(mode, S_IXUSR);
    }

    public static boolean isS_IRGRP(int mode) {
        return hasPerm(mode, S_IRGRP);
    }

    public static boolean isS_IWGRP(int mode) {
        return hasPerm(mode, S_IWGRP);
    }

    public static boolean isS_IXGRP(int mode) {
        return hasPerm(mode, S_IXGRP);
    }

    public static boolean isS_IROTH(int mode) {
        return hasPerm(mode, S_IROTH);
    }

    public static boolean isS_IWOTH(int mode) {
        return hasPerm(mode, S_IWOTH);
    }

    public static boolean isS_IXOTH(int mode) {
        return hasPerm(mode, S_IXOTH);
    }

    public enum Sort {
        NAME_ASC, NAME_DES, SIZE_ASC, SIZE_DES, DATE_ASC, DATE_DES
    };

    /**
     * Runs close when the object is collected, so closeImpl in a subclass also runs for objects
     * that were never closed explicitly.
     */
    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    /**
     * Computes the type lazily and caches it; setMime and clearMime reset it to T_UNDEFINED so the
     * next call recomputes it.
     */
    public synchronized TiposMime getTipoMime(){
        if(tipoMime==TiposMime.T_UNDEFINED)
            tipoMime=MimeType.getType(this);
        return tipoMime;
    }

    /**
     * Obtiene el tipo de fichero
     */
    public synchronized String getMime() {
        return mime;
    }

    private void checkMime(){
        // A zip whose name ends in ".apk", in any case, is reported as "application/apk"; any other
        // zip takes the type its extension names, so .zip and .jar open as archives.
        if(mime.equals("application/zip")){
            if(getName().toLowerCase().endsWith(".apk")){
                mime="application/apk";
            } else mime=MimeType.getExtensionMimetype(this);
        }
    }

    /**
     * Drops any parameters after ';', so "text/plain; charset=utf-8" is stored as "text/plain".
     * The cached type is then cleared, and checkMime may rewrite zip types.
     */
    public synchronized void setMime(String mime) {
        this.mime = mime.split(";")[0];
        tipoMime=TiposMime.T_UNDEFINED;
        checkMime();
    }

    public final synchronized void reload() {
        implReload();
    }

    protected synchronized void clearMime() {
        this.mime = "UND";
        tipoMime=TiposMime.T_UNDEFINED;
    }

    /**
     * Obtiene el icono
     */
    public Bitmap getIcon() {
        return icon;
    }

    public synchronized void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    /**
     * Actualiza el campo lsInfo con la información de fichero
     */
    public final void updateLsInfo() {
        // Only the "." and ".." entries get an empty line, because the condition requires a
        // leading dot together with a length of one or the exact name "..".
        if (getName().startsWith(".") && (getName().length() == 1 || getName().equals(".."))) {
            lsInfo = "";
        } else {
            StringBuilder lsBuf = new StringBuilder();

            char[] fill = "          ".toCharArray();//10 spaces

            String permisionsStr = getPermisionsStr();
            String size = getFormatedSize();
            // Pads the size to a width of about seven columns; for example, "4 KB" (length 4) gets
            // 7-4=3 spaces, and any size of length 6 or more gets a single space. Seven never
            // exceeds the ten-space fill buffer.
            int fillLen = size.length() < 6 ? 7 - size.length() : 1;
            String date = getDate();

            lsBuf.append(permisionsStr).append(fill, 0, fillLen).append(size).append(' ').append(date);
            lsInfo = lsBuf.toString();
        }
    }

    /**
     * Obtiene la información tabulada
     */
    public final String getLsInfo() {
        return lsInfo;
    }

    /**
     * Clears the shared cancel flag first, so a deletion is not skipped because of an earlier
     * cancel request.
     */
    public final boolean delete() {
        setCancelIOEvents(false);
        return deleteReal();
    }

    protected abstract boolean deleteReal();

    public abstract boolean forceReplaceToFile(Fileroot destino) throws FilerootException;

    public final String getFormatedSize() {
        return FileUtils.byteCountToDisplaySize(getSize());
    }
    
    public abstract void createWithTextImpl(String text) throws IOException;

    /**
     * Reloads after writing, so size, date and existence reflect the new content.
     */
    public final void createWithText(String text) throws IOException {
		createWithTextImpl(text);
		reload();
	}

    public final String getDirName() {
        String path = getRealPath();
        // Keeps everything up to and including the last '/'; for example, "/a/b/c" gives "/a/b/".
        // Root stays "/", and a path without '/' gives an empty string.
        return !path.equals("/") ? path.substring(0, path.lastIndexOf('/') + 1) : path;
    }

    public final String getEncodedPath() {
        String ret = getEncodedPathImpl();
        // Every path except root must come back without a trailing '/'; contains, isParent and
        // equals rely on this when they join paths.
        if(!isRoot() && ret.endsWith("/")){
            throw new RuntimeException("Cant end in / "+this);
        }
        return ret;
    }

    protected abstract String getEncodedPathImpl();

    public abstract Fileroot newObject(String absolutePath) throws IOException;

    public abstract Fileroot newChild(String name);

    public abstract Fileroot[] listFiles(boolean dirOnly) throws FilerootException;

    public abstract boolean chmod(int r);

    public abstract RootInfo getMountInfo();

    public abstract Fileroot getParentFile();

    public abstract void implReload();

    public abstract String getDate();

    public abstract String getLink();

    // Checkers --------------------------------------------------------------
    public abstract boolean isLink();

    public abstract boolean isDirectory();

    public abstract boolean isDeadlink();

    public abstract boolean isRoot();

    public abstract boolean renameTo(Fileroot newName) throws FilerootException;

    public abstract boolean linkTo(Fileroot jumpTo, boolean rebuild) throws FilerootException;

    public boolean isCopiable(Fileroot ft,FileBrowserExecutor fileManager) {
        return true;
    }

    public abstract boolean exists();

    public abstract long getLDate();

    public abstract long getSize();

    protected abstract boolean copyToSameClass(Fileroot destino, boolean overwrite, ProgressStatus ps) throws FilerootException;

    public boolean contains(Fileroot sel) {
        if (isDirectory() && (sel.getClass().equals(this.getClass()))) {
            // Appending '/' keeps "/a/bc" from counting as inside "/a/b"; the root already ends in
            // '/'. Only objects of the same concrete class are compared.
            String path = this.getEncodedPath();
            return (sel.getEncodedPath().startsWith(path.endsWith("/") ? path : path + "/"));
        }
        return false;
    }

    public abstract String getScheme();

    public abstract Bitmap getRootFolderIcon();

    /**
     * An image file the application shows as this entry's icon; null when there is none.
     */
    public String getIconFilePath() {
        return null;
    }

    /**
     * Drawable id of the type icon of a file.
     */
    public static int getFileIcons(Fileroot file) {
        return MimeType.getIconResource(file);
    }

    /**
     * Drawable id of the type icon of a path.
     */
    public static int getFileIcons(String path) {
        return MimeType.getIconResource(path);
    }

    @Override
    public final boolean equals(Object obj) {
        // Compares names first as a cheap filter, then encoded paths. The concrete class is not
        // compared, so two back ends with the same name and path count as equal.
        if (obj instanceof Fileroot) {
            Fileroot f = (Fileroot) obj;
            if (this.getName().equals(f.getName())) {
                return this.getEncodedPath().equals(f.getEncodedPath());
            }
        }
        return false;
    }

    public final boolean copyTo(Fileroot destino) throws FilerootException {
        return copyTo(destino, false);
    }

    // External invocations

    /**
     * Fase previa a la copia
     */
    public final boolean copyTo(Fileroot destino, boolean overwrite) throws FilerootException {
        return copyTo(destino, overwrite, null);
    }

    /**
     * Fase previa a la copia
     */
    public final boolean copyTo(Fileroot destino, boolean overwrite, ProgressStatus ps)
			throws FilerootException {
        // Resets the shared cancel flag before the copy, so a cancel from a previous operation
        // does not abort this one.
        setCancelIOEvents(false);
        return copyToReal(destino, overwrite, ps);
    }

    /**
     * Copia el contenido del fichero al destino usando streams.
     * Si la copia falla se borra el destino.
     */
    private final boolean copyUsingStreams(Fileroot destino, ProgressStatus ps) throws FilerootException {
        boolean ret = true;
        InputStream in = null;
        OutputStream out;
        try {
            in = getInputStream();
            // Must be set before getOutputStream, because the destination reads it from there.
            destino.expectedSize = getSize();
            out = destino.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            ret = false;
            // An open failure with a message is reported as a FilerootException; one without a
            // message just returns false.
            if (e.getMessage() != null) {
                throw new FilerootException(e.getMessage());
            }
            return ret;
        }

        try {
            copy(in, out,ps);
        } catch (IOException e) {
            // A cancellation arrives as an IOException carrying USER_CANCELLED and is not printed;
            // any other copy error is.
            if (e.getMessage() == null || !e.getMessage().equals(USER_CANCELLED)) {
                e.printStackTrace();
            }
            ret = false;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                // A failure while closing the output also marks the copy failed, since buffered
                // data may not have been written.
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
                ret = false;
            }
        }

        // The partial destination is removed on any failure. Because delete also clears the shared
        // cancel flag, this happens after a user cancel as well.
        if (!ret) {
            destino.delete();
        }
        return ret;
    }

    /**
     * Copia hacia un destino de otra clase de Fileroot
     */
    protected final boolean copyToDifferentClass(Fileroot destino, boolean overwrite, ProgressStatus ps) throws FilerootException {
        boolean ret = false;
        // Reloads the destination so the exists and isDirectory checks below see its current state
        // rather than cached values.
        destino.reload();
        // With overwrite, only a directory destination is refused; without it, any existing
        // destination is refused and nothing is copied.
        if (overwrite) {
            if (destino.isDirectory()) {
                SMsg.e(LOG_TAG,"Unable overwrite directories");
                return ret;
            }
        } else {
            if (destino.exists()) {
                return ret;
            }
        }
        // Directories report progress with no size and are copied recursively; files report their
        // size for the progress bar and are copied as streams.
        if (isDirectory()) {
            if(ps!=null) ps.setProcessingFile(getRealPath());
            ret = copyDirectory(destino,ps);
        } else {
            if(ps!=null) ps.setProcessingFile(getRealPath(),getSize());
            ret = copyUsingStreams(destino,ps);
        }
        return ret;
    }

    private final boolean copyToReal(Fileroot destino, boolean overwrite, ProgressStatus ps) throws FilerootException {
        boolean ret = false;
        if (isCancelledIO()) {
            return ret;
        }

        // Classes are compared through their string form, so only the exact concrete class takes
        // the copyToSameClass path; subclasses of one another take the stream path.
        if (destino.getClass().toString().equals(this.getClass().toString())) {
            ret = copyToSameClass(destino, overwrite, ps);
        } else {
            ret = copyToDifferentClass(destino, overwrite, ps);
        }
        return ret;
    }

    private boolean copyDirectory(Fileroot destino,ProgressStatus ps) throws FilerootException {
        boolean ret = false;
        if (isCancelledIO()) {
            return ret;
        }

        try {
            // The destination directory is created before listing, so an empty source still
            // produces an empty directory and returns true.
            destino.mkdir();
        } catch (IOException e) {
            e.printStackTrace();
            return ret;
        }
        Fileroot fts[];
        try {
            fts = listFiles(false);
        } catch (FilerootException e) {
            e.printStackTrace();
            return ret;
        }
        // Each child goes back through copyToReal, which checks the cancel flag and picks same- or
        // different-class copying per entry. Children never overwrite, and the first failure stops
        // the whole directory, leaving already-copied children in place.
        for (int n = 0; n < fts.length; n++) {
            Fileroot nf = fts[n];
            Fileroot ndestino = destino.newChild(nf.getName());
            if (!nf.copyToReal(ndestino, false, ps)) {
                return ret;
            }
        }
        ret = true;
        return ret;
    }

    public InputStream getIndependentInputStream() throws IOException {
        return getInputStream();
    }

    public abstract InputStream getInputStream() throws IOException;

    public abstract OutputStream getOutputStream() throws IOException;

    public abstract String getRealPath();
    
    /**
    * Gets permisions
    */
    public abstract int getPermisions();

    public abstract String getPermisionsStr();
    
    public abstract boolean canOthersR();
    
    public abstract boolean canOthersW();
    
    /**************************************************************************/

    private static final void copy(InputStream in, OutputStream out,ProgressStatus ps) throws IOException {
        // A result of 1 from Exec.copyStreams is treated as a user cancel and turned into an
        // IOException with USER_CANCELLED, which copyUsingStreams recognises.
        int ret = Exec.copyStreams(in, out,ps);
        if (ret == 1) {
            throw new IOException(USER_CANCELLED);
        }
    }

    /**
     * Sets the static flag, so it cancels copies started from any instance, not just this one.
     */
    public synchronized void cancelIOEvents() {
        setCancelIOEvents(true);
    }

    protected static synchronized boolean isCancelledIO() {
        return CancelledIO;
    }

    private static final synchronized void setCancelIOEvents(boolean cancelledIO) {
        CancelledIO = cancelledIO;
    }

    public String toStringMio() {
        return super.toString();
    }

    public abstract String getName();

    public abstract PluginInterface getPluginInstance();

    public abstract void mkdir() throws IOException;

    public abstract void mkdirs() throws IOException;

    public final boolean isParent(Fileroot ft) {
        if (!isDirectory()) {
            return false;
        }

        String txt1 = getEncodedPath();
        String txt2 = ft.getEncodedPath();
        // The root's path is used as it is, while other directories get a trailing '/'. The
        // child's path is cut back to its directory with the '/' kept; for example, "/a" becomes
        // "/a/", and "/a/b" gives "/a/", which matches, while "/a/b/c" gives "/a/b/", which does
        // not.
        txt1 = isRoot() ? txt1 : txt1 + "/";
        txt2 = txt2.substring(0, txt2.lastIndexOf('/') + 1);
        return (txt1.equals(txt2));
    }

    /**
     * Gets file extension
     */
    public final String getExtension() {
        return getNameExtension(getName());
    }

    private static final String getNameExtension(String fileName) {
        // Takes the text after the last '.', so "archive.tar.gz" gives "gz"; no dot or a null name
        // gives "".
        int i = fileName == null ? -1 : fileName.lastIndexOf('.');
        return i < 0 ? "" : fileName.substring(i + 1);
    }

    public static final String getExtension(String file) {
        // Cuts the path at the last '/' before looking for a dot, so "/dir.d/file" becomes "/file"
        // and yields "" instead of "d/file".
        int off = file.lastIndexOf('/');
        if (off >= 0) {
            file = file.substring(off);
        }
        return getNameExtension(file);
    }

    public abstract String getGid();

    public abstract String getUid();

    public abstract long du();

    public static boolean isGlob(String expresion) {
        // A '*' or '?' counts as a wildcard only when preceded by an even number of backslashes;
        // for example, "a\*" has one backslash and is escaped, while "a\\*" has two and is a glob.
        byte b[] = expresion.getBytes();
        int len = b.length;
        for (int i = 0; i < len; i++) {
            if (b[i] == '*' || b[i] == '?') {
                int rebound = 0;
                for (int n = i - 1; n >= 0; n--) {
                    if (b[n] == '\\') {
                        rebound++;
                    } else {
                        break;
                    }
                }
                if ((rebound & 1) == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public static Comparator getSorter(Sort type) {
        Comparator comp = null;
        switch (type) {
            case NAME_ASC:
                // The preference is read on every call, so a changed case setting affects the next
                // sort without recreating anything.
                if (Preferences.getCaseSensitiveOrder()) {
                    comp = NAME_COMPARATOR_ASC;
                } else {
                    comp = NAME_COMPARATOR_IG_CASE_ASC;
                }
                break;
            case NAME_DES:
                if (Preferences.getCaseSensitiveOrder()) {
                    comp = NAME_COMPARATOR_DES;
                } else {
                    comp = NAME_COMPARATOR_IG_CASE_DES;
                }
                break;
            case DATE_ASC:
                comp = DATE_COMPARATOR_ASC;
                break;
            case DATE_DES:
                comp = DATE_COMPARATOR_DES;
                break;
            case SIZE_ASC:
                comp = SIZE_COMPARATOR_ASC;
                break;
            case SIZE_DES:
                comp = SIZE_COMPARATOR_DES;
                break;
            default:
                throw new RuntimeException("Unexpected");
        }
        return comp;
    }

    private static Comparator NAME_COMPARATOR_ASC = new Comparator<Fileroot>() {
        public final int compare(Fileroot left, Fileroot right) {
            boolean ldir = left.isDirectory();
            // Directories sort before files in both directions; only entries of the same kind are
            // ordered by name.
            return ldir ^ right.isDirectory() ? ldir ? -1 : 1 : left.getName().compareTo(right.getName());
        }
    };

    private static Comparator NAME_COMPARATOR_DES = new Comparator<Fileroot>() {
        public final int compare(Fileroot left, Fileroot right) {
            boolean ldir = left.isDirectory();
            return ldir ^ right.isDirectory() ? ldir ? -1 : 1 : right.getName().compareTo(left.getName());
        }
    };

    private static Comparator NAME_COMPARATOR_IG_CASE_ASC = new Comparator<Fileroot>() {
        public final int compare(Fileroot left, Fileroot right) {
            boolean ldir = left.isDirectory();
            return ldir ^ right.isDirectory() ? ldir ? -1 : 1 : left.getName().compareToIgnoreCase(right.getName());
        }
    };

    private static Comparator NAME_COMPARATOR_IG_CASE_DES = new Comparator<Fileroot>() {
        public final int compare(Fileroot left, Fileroot right) {
            boolean ldir = left.isDirectory();
            return ldir ^ right.isDirectory() ? ldir ? -1 : 1 : right.getName().compareToIgnoreCase(left.getName());
        }
    };

    private static final Comparator DATE_COMPARATOR_ASC = new Comparator<Fileroot>() {
        public final int compare(Fileroot left, Fileroot right) {
            int ret = 0;
            boolean ldir = left.isDirectory();
            if (!(ldir ^ right.isDirectory())) {
                // The long difference is mapped to -1, 0 or 1 instead of being cast to int, which
                // could drop high bits and flip the sign. Equal dates fall back to ascending name
                // order, even in the descending comparators.
                long diff = (left.getLDate()) - (right.getLDate());
                ret = (diff > 0 ? 1 : (diff < 0 ? -1 : left.getName().compareTo(right.getName())));
            } else {
                ret = ldir ? -1 : 1;
            }
            return ret;
        }
    };

    private static final Comparator DATE_COMPARATOR_DES = new Comparator<Fileroot>() {
        public final int compare(Fileroot left, Fileroot right) {
            int ret = 0;
            boolean ldir = left.isDirectory();
            if (!(ldir ^ right.isDirectory())) {
                long diff = (right.getLDate()) - (left.getLDate());
                ret = (diff > 0 ? 1 : (diff < 0 ? -1 : left.getName().compareTo(right.getName())));
            } else {
                ret = ldir ? -1 : 1;
            }
            return ret;
        }
    };

    private static final Comparator SIZE_COMPARATOR_ASC = new Comparator<Fileroot>() {
        public final int compare(Fileroot left, Fileroot right) {
            int ret = 0;
            boolean ldir = left.isDirectory();
            if (!(ldir ^ right.isDirectory())) {
                long diff = (left.getSize()) - (right.getSize());
                ret = (diff > 0 ? 1 : (diff < 0 ? -1 : left.getName().compareTo(right.getName())));
            } else {
                ret = ldir ? -1 : 1;
            }
            return ret;
        }
    };

    private static final Comparator SIZE_COMPARATOR_DES = new Comparator<Fileroot>() {
        public final int compare(Fileroot left, Fileroot right) {
            int ret = 0;
            boolean ldir = left.isDirectory();
            if (!(ldir ^ right.isDirectory())) {
                long diff = (right.getSize()) - (left.getSize());
                ret = (diff > 0 ? 1 : (diff < 0 ? -1 : left.getName().compareTo(right.getName())));
            } else {
                ret = ldir ? -1 : 1;
            }
            return ret;
        }
    };

    public boolean isNetworkFile() {
        return true;
    }

    protected static String getParentDir(String absolutePath) {
        // Collapses doubled slashes and trailing slashes before cutting at the last '/'; for
        // example, "//a//b/" becomes "/a/b" and then "/a", while "/a" becomes "/" because its only
        // slash is at index 0.
        absolutePath = absolutePath.replaceAll("//", "/");
        if (!absolutePath.equals("/")) {
            while (absolutePath.endsWith("/")) {
                absolutePath = absolutePath.substring(0, absolutePath.length() - 1);
            }
            int idx = absolutePath.lastIndexOf('/');
            if (idx == 0) {
                absolutePath = "/";
            } else {
                absolutePath = absolutePath.substring(0, idx);
            }
        }
        return absolutePath;
    }
    
    public static Fileroot[] filterFilesroot(Fileroot subfiles[],String orgExp,boolean showHidden,boolean caseSensitive,boolean dirOnly){
    	int nOutRes=0;
    	int offset=0;
    	String begin=dirOnly?".*":"";
    	String end=dirOnly?".*":"";
    	String flags=caseSensitive?"":"i";
    	// The single-character wildcard '?' is parked as character 27 so that '?' can temporarily
    	// stand for an escaped "\*"; both are restored after regex escaping.
    	String exp=orgExp.replace('?',(char)27).replace("\\*","?");
    	// Leading and trailing '*' are covered by the ".*" added around the expression
    	while(dirOnly && exp.startsWith("*")){
    		exp=exp.substring(1);
    	}
    	while(dirOnly && exp.endsWith("*")){
    		exp=exp.substring(0, exp.length()-1);
    	}
    	// The backslash is escaped first, so the backslashes added for the other metacharacters
    	// are not doubled again.
    	String replace[]=new String[]{"\\",".","(",")","[","]","{","}","+","^","$","|"};
    	for(int n=0;n<replace.length;n++){
    		exp=exp.replace(replace[n],"\\"+replace[n]);
    	}
    	// Builds the final regex; for example, "*.txt", case-insensitive and not dirOnly, becomes
    	// "(?ims).*\.txt", which matches "a.TXT". With dirOnly, ".*" on both sides makes the
    	// pattern match anywhere in the name.
    	exp="(?"+flags+"ms)"+begin+exp.replace("**","*").replace("*",".*").replace("?","\\*").replace((char)27,'.')+end;
    	boolean include[]=new boolean[subfiles.length];
    	for(int n=0;n<subfiles.length;n++){
    		// An entry is kept when its name matches the whole pattern, or when showHidden is
    		// false and the entry is a directory.
    		if((!showHidden && subfiles[n].isDirectory()) || subfiles[n].getName().matches(exp)){
    			nOutRes++;
    			include[n]=true;
    		}else include[n]=false;
    	}
    	// The first pass counts matches so the result array can be sized exactly; the second pass
    	// fills it in input order.
    	Fileroot outFiles[]=new Fileroot[nOutRes];
    	for(int n=0;n<subfiles.length;n++){
    		if(include[n]){
    			outFiles[offset++]=subfiles[n];
    		}
    	}
    	return outFiles;
    }

    public long getExpectedSize(){
        return expectedSize;
    }

    public final FilerootRandomInputStream getRandomInputStream() throws IOException {
        return new FilerootRandomInputStream(this);
    }

    /**
     * Gets the first character for the file type specified in m.
     */
    private static final char mode2kind(int m) {
        char c;
        // Only the type bits selected by S_IFMT decide the letter; a value outside the seven known
        // types gives '?'.
        switch (m&S_IFMT) {
            case S_IFREG: c = '-'; break;  // Regular file
            case S_IFDIR: c = 'd'; break;  // Directory
            case S_IFLNK: c = 'l'; break;  // Symbolic link
            case S_IFSOCK: c = 's'; break;  // socket
            case S_IFBLK: c = 'b'; break;  // Block special file
            case S_IFCHR: c = 'c'; break;  // Character special file
            case S_IFIFO: c = 'p'; break;  // FIFO
            default: c = '?'; break;  // Unknown file type
        }
        return c;
    }

    /**
     * Fills buffer with the mode to a string.
     */
    protected static final void mode2str(int m, char[] buffer) {
        // Writes ten characters, so the buffer must hold at least ten. For example, mode 0104755
        // (a regular file with set-user-id and owner execute) gives "-rwsr-xr-x".
        buffer[0] = mode2kind(m);
        buffer[1] = (m & S_IRUSR) != 0 ? 'r' : '-';
        buffer[2] = (m & S_IWUSR) != 0 ? 'w' : '-';
        // The special bits share a position with the execute bit; a lowercase letter means execute
        // is also set, and an uppercase one means it is not.
        if ((m & S_ISUID) != 0)
            buffer[3] = (m&S_IXUSR) != 0 ? 's' : 'S';
        else
            buffer[3] = (m&S_IXUSR) != 0 ? 'x' : '-';
        buffer[4] = (m&S_IRGRP) != 0  ? 'r' : '-';
        buffer[5] = (m&S_IWGRP) != 0 ? 'w' : '-';
        if ((m&S_ISGID) != 0)
            buffer[6] = (m&S_IXGRP) != 0 ? 's' : 'S';
        else
            buffer[6] = (m&S_IXGRP) != 0 ? 'x' : '-';
        buffer[7] = (m&S_IROTH) != 0 ? 'r' : '-';
        buffer[8] = (m&S_IWOTH) != 0 ? 'w' : '-';
        if ((m&S_ISVTX) != 0)
            buffer[9] = (m&S_IXOTH) != 0 ? 't' : 'T';
        else
            buffer[9] = (m&S_IXOTH) != 0 ? 'x' : '-';
    }

    private volatile boolean isClosed=false;

    public final boolean isClosed(){
        return isClosed;
    }

    /**
     * Marks the object closed only after closeImpl returns, so if closeImpl throws, isClosed stays
     * false.
     */
    public final void close() {
        closeImpl();
        isClosed=true;
    }

    protected void closeImpl(){
        /* pass */
    }

    public abstract String readText() throws IOException;

}
